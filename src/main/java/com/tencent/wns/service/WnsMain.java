package com.tencent.wns.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tencent.base.Global;

import ralraro.account.BizServant;
import ralraro.push.LogUploadHandler;
import ralraro.push.PushManager;
import ralraro.speedtest.IpSpeedTest;

/**
 * The service the app binds to; it runs in its own process.
 */
public class WnsMain extends Service {

	private WnsBinder binder;

	@Override
	public void onCreate() {
		super.onCreate();
		Global.init(this);
		SuicideWatchdog.setEnabled(true);
		// Built here on the main thread: its phone-state listener needs a Looper.
		IpSpeedTest.getInstance();

		binder = new WnsBinder();
		// The servant saved by WnsBinder.onServantChanged, else a new one with no user yet.
		String saved = getSharedPreferences("wns_data", MODE_PRIVATE).getString("servant", null);
		BizServant recovered = saved == null ? null : BizServant.recover(binder, saved);
		final BizServant servant = recovered != null ? recovered : BizServant.create(binder, 0, false);
		binder.setServant(servant);

		// Pushes go to the app; a log upload asked by the server sends the log file.
		PushManager.getInstance().setListener((uin, items) -> servant.pushDataList(items));
		LogUploadHandler.getInstance().setListener((uin, req) -> {
			WnsBinder.sendLog(uin, "");
			return true;
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		WnsBinder.setBound(true);
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		WnsBinder.setBound(false);
		// true: a later bind comes through onRebind.
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		WnsBinder.setBound(true);
	}
}
