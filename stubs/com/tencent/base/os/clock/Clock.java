// Stand-in for the outside base library's Clock: a timer handed to its OnClockListener.
package com.tencent.base.os.clock;

public abstract class Clock {
}
