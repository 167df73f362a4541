// Stand-in for the outside base library's OnClockListener.
package com.tencent.base.os.clock;

public interface OnClockListener {
    /**
     * Returns true to keep the clock running.
     */
    boolean onClockArrived(Clock clock);
}
