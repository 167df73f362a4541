/*
 * Runs a repeating 30-second check that ends the WNS service after it has been idle too long. Each
 * tick asks isExpired, which combines the enabled flag, the idle limit and WnsBinder's idle time
 * and permission. When the check expires, it first sends event 4 with this process id through
 * WnsNotify. If that send fails, it calls System.exit.
 */
package com.tencent.wns.service;

import com.tencent.base.os.clock.Clock;
import com.tencent.base.os.clock.OnClockListener;
import com.tencent.base.os.clock.SimpleClock;

import ralraro.log.Logger;

/**
 * 用于维护多个WNS客户端，一段时间内无活动后，自动退出WNS服务
 * 
 * 
 */
public class SuicideWatchdog {

	private static boolean enabled;
	private static long maxIdleMs;

	static {
		enabled = true;
		// 12 * 3600 * 1000 = 43,200,000 ms, which is 12 hours. It fits in int arithmetic before
		// being widened to long.
		maxIdleMs = 12 * 3600 * 1000;
	}

	private static SimpleClock clock = null;
	/**
	 * Returns true on both branches. The clock's handling of the return value is outside this
	 * code.
	 */
	private static OnClockListener checkCallback = new OnClockListener() {
		public boolean onClockArrived(Clock arrivedClock) {
			if (SuicideWatchdog.isExpired()) {
				// 通知客户端退出，通知失败则直接退出进程
				if (!WnsNotify.sendEvent(4, android.os.Process.myPid())) {
					System.exit(0);
				}
				return true;
			} else {
				return true;
			}
		}
	};

	/**
	 * 启用自杀服务监控
	 */
	public static final void setEnabled(boolean enable) {
		enabled = enable;

		// Cancels the earlier clock first, so that repeated enable calls never leave two timers
		// running. Disabling therefore also stops the checks.
		if (clock != null)
			SimpleClock.cancel(clock);
		if (enable) {
			clock = SimpleClock.set(30 * 1000, 30 * 1000, checkCallback);
			Logger.verbose("WnsBinder", "Suicide Clock Enabled :) ");
		}
	}

	/**
	 * 设置最大空闲时长，超过后自杀
	 */
	public static final void setMaxIdleMs(long maxIdleMs) {
		SuicideWatchdog.maxIdleMs = maxIdleMs;
	}

	public static boolean isExpired() {
		// Expired only when all three conditions hold: the watchdog is enabled, the idle time is
		// strictly greater than maxIdleMs, and WnsBinder allows suicide.
		if (!enabled || WnsBinder.getIdleMillis() <= maxIdleMs || !WnsBinder.isSuicideAllowed())
			return false;
		return true;
	}
}
