package com.tortador;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SyncAlarmReceiver extends BroadcastReceiver {
	/**
	 * This is static for the process. It keeps sync launches at least 10 seconds apart across
	 * broadcasts.
	 */
	private static long lastTriggerTime = 0;

	public void onReceive(final Context context, Intent intent) {
		final String papername = intent.getStringExtra("papername");
		// Alarms without a paper name start nothing.
		if (papername == null || papername.length() == 0) {
			return;
		}
		new Thread() {
			public void run() {
				Log.d(null, "SyncAlarm received sync " + papername);

				// Waits in 10-second steps while the last launch is under 10 s old. An interrupt
				// is ignored and the wait goes on. One alarm at a time checks and takes its turn.
				synchronized (SyncAlarmReceiver.class) {
					while (System.currentTimeMillis() - lastTriggerTime < 10000) {
						try {
							Thread.sleep(10000);
						} catch (Exception e) {
						}
					}

					lastTriggerTime = System.currentTimeMillis();
				}

				// 获取唤醒锁
				SyncWakeLock.acquireCpuWakeLock(context);
				SyncWakeLock.acquireScreenWakeLock(context);

				// 关闭状态栏菜单
				Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
				context.sendBroadcast(intent);

				// 强制关闭屏幕锁定
				KeyguardManager km = (KeyguardManager) context
						.getSystemService(Context.KEYGUARD_SERVICE);
				KeyguardManager.KeyguardLock kl = km
						.newKeyguardLock("keyguard");
				kl.disableKeyguard();

				// 启动同步
				Intent fireSync = new Intent(context, Cover.class);
				fireSync.setAction(Intent.ACTION_SYNC);
				// NEW_TASK is required to start an activity from a receiver context.
				fireSync.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
						| Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				fireSync.putExtra("papername", papername);
				fireSync.putExtra("time", System.currentTimeMillis());
				context.startActivity(fireSync);
			}
		}.start();
	}
}
