// Stand-in for the outside base library's BitUtil.
package com.tencent.base.util.bits;

public final class BitUtil {
    private BitUtil() {
    }

    public static boolean hasFlag(int value, int flag) {
        return (value & flag) == flag;
    }
}
