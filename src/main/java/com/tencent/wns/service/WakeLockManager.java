/*
 * Shares one partial wake lock among many callers. Each acquire takes the lock once more and
 * returns a sequence number for it. Each sequence also posts a delayed main-thread message keyed
 * by that number. The timeout message and an explicit releaseWakeLock race to remove the number
 * from heldSeqs, and only the winner releases. This keeps each acquire paired with exactly one
 * release.
 */
package com.tencent.wns.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import ralraro.log.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 条件触发 Wake locker
 * 
 */
public class WakeLockManager implements Handler.Callback {

	/**
	 * Starts at 0, so the first sequence handed out is 1. The value -1 is kept to mean "not
	 * acquired".
	 */
	private AtomicInteger sequence = new AtomicInteger(0);
	private Handler handler;
	private volatile PowerManager.WakeLock wakeLock;
	// The seqs still holding the lock: whoever removes a seq releases for it, once.
	private final Set<Integer> heldSeqs = Collections.synchronizedSet(new HashSet<Integer>());

	private static WakeLockManager instance = new WakeLockManager();

	/**
	 * Bound to the main looper, so timeout releases always run on the main thread, whichever
	 * thread acquired the lock.
	 */
	private WakeLockManager() {
		if (handler == null)
			handler = new Handler(Looper.getMainLooper(), this);
	}

	public static WakeLockManager getInstance() {
		return instance;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// remove returns true only for the first remover. A timeout that arrives after an explicit
		// release therefore finds nothing and returns false.
		if (msg.what != -1 && heldSeqs.remove(msg.what)) {
			releaseHeld();
			Logger.info("WakeLockManager", "wakeLock seq=" + msg.what + " released");
			return true;
		}
		return false;
	}
	
	public int acquireWakeLock(Context context,long timeout) {
		createWakeLock(context);
		if (wakeLock != null) {
			wakeLock.acquire();
			int seq = sequence.incrementAndGet();
			heldSeqs.add(seq);
			// Example: acquireWakeLock(ctx, 5000) returns 3. Five seconds later, handleMessage
			// releases for seq 3, unless releaseWakeLock(3) has already removed it and cancelled
			// the message.
			handler.sendEmptyMessageDelayed(seq, timeout);
			Logger.info("WakeLockManager", "wakeLock seq=" + seq + " acquired");
			return seq;
		}

		return -1;
	}

	public int acquireWakeLock(Context context) {

		// Default timeout is 1000 ms.
		return acquireWakeLock(context,1000);
	}
	
	public void releaseWakeLock(int seq) {
		// Acts only while the seq still holds the lock. If the timeout already fired,
		// handleMessage has released for it, and this avoids a second release.
		if (seq != -1 && heldSeqs.remove(seq)) {
			handler.removeMessages(seq);
			releaseHeld();
			Logger.info("WakeLockManager", "wakeLock seq=" + seq + " released");
		}
	}

 

	/**
	 * The isHeld check skips release when no acquire is outstanding. If release throws, the lock
	 * object is dropped, so the next acquire builds a new one.
	 */
	private void releaseHeld() {
		if (wakeLock != null && wakeLock.isHeld()) {
			try {
				wakeLock.release();
			} catch (Exception e) {
				Logger.infoWithException("WakeLockManager", "wakeLock realRelease failed", e);
				wakeLock = null;
			}
		}
	}

	/**
	 * Synchronized so that concurrent first acquires create only one lock. A null context, or a
	 * failure here, leaves wakeLock null, and acquireWakeLock then returns -1.
	 */
	private synchronized void createWakeLock(Context context) {
		try {
			if (context != null && wakeLock == null) {
				PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLockManager");
			}
		} catch (Exception e) {
			Logger.infoWithException("WakeLockManager", "instance exception", e);
			wakeLock = null;
		}
	}
}
