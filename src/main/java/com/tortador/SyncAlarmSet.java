/*
 * Schedules or cancels a daily repeating wakeup alarm per paper that broadcasts to
 * SyncAlarmReceiver with the paper name as an extra. resetAll and removeAll apply this to the
 * current paper and to the paper list saved in SysParam. That list is a "^"-separated string whose
 * first segment is skipped and whose items are ";"-separated, beginning with the name.
 */
package com.tortador;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Date;

public class SyncAlarmSet {
	/**
	 * 设置定时同步函数
	 * 
	 * @param context
	 *            上下文
	 * @param papername
	 *            报纸名
	 * @param time
	 *            同步时间，格式为"hh:mm"
	 * @param enabled
	 *            true启用，false禁用
	 */
	public static void set(Context context, String papername, String time,
			boolean enabled) {
		Intent intent = new Intent(context, SyncAlarmReceiver.class);
		// PendingIntent matching ignores extras, so the name is put in the action; each paper then
		// gets its own alarm, and setting the same paper again replaces its alarm.
		intent.setAction(context.getPackageName() + ".pnp_sync_" + papername);
		intent.putExtra("papername", papername);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		if (enabled) {
			Calendar c = Calendar.getInstance();
			// Needs a two-digit hour with the minutes after index 2: "07:30" gives hour 7 and
			// minute 30, while "7:30" makes parseInt fail.
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
			c.set(Calendar.MINUTE, Integer.parseInt(time.substring(3)));
			c.set(Calendar.SECOND, 0);
			// Example: at 09:00 a time of "07:30" has passed, so the first alarm is tomorrow at
			// 07:30.
			if (c.getTime().before(new Date())) {
				c.add(Calendar.DATE, 1);
			}
			am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY, sender);
		} else {
			am.cancel(sender);
		}

	}

	/**
	 * 设置全部报纸的定时器
	 * 
	 * @param context
	 *            上下文
	 */
	public static void resetAll(Context context) {
		SysParam sysParam = new SysParam(context);
		// The current paper first: only the group edition saves a paper list.
		PaperParam currentParam = sysParam.getPaperParam();
		SyncAlarmSet.set(context, currentParam.getPapername(), currentParam.getAutoTime(), currentParam.isAutoDownload());
		String resultData = sysParam.getPaperListData();
		// The "^" is escaped because split takes a regex. Example: "x^a;A;1^b;B;0" gives
		// ["x","a;A;1","b;B;0"]; only "a" is scheduled.
		String[] subArray = resultData.split("\\^");
		if (subArray.length > 1) {
			for (int i = 1; i < subArray.length; i++) {
				String item = subArray[i];
				// Items lacking the ";1" flag are neither scheduled nor cancelled, so their
				// earlier alarms remain.
				if (item.endsWith(";1")) {
					String[] fields = item.split(";");
					String papername = fields[0];
					String papertitle = fields[1];
					PaperParam paperParam = sysParam.getPaperParam(papername, papertitle);
					SyncAlarmSet.set(context, papername, paperParam.getAutoTime(), paperParam.isAutoDownload());
				}
			}
		}
	}

	/**
	 * 取消全部报纸的定时器
	 * 
	 * @param context
	 *            上下文
	 */
	public static void removeAll(Context context) {
		SysParam sysParam = new SysParam(context);
		// The current paper first: only the group edition saves a paper list.
		SyncAlarmSet.set(context, sysParam.getPapername(), "00:00", false);
		String resultData = sysParam.getPaperListData();
		String[] subArray = resultData.split("\\^");
		if (subArray.length > 1) {
			for (int i = 1; i < subArray.length; i++) {
				String item = subArray[i];
				// Cancels every listed item, whatever its flag, unlike resetAll.
				String[] fields = item.split(";");
				String papername = fields[0];
				SyncAlarmSet.set(context, papername, "00:00", false);
			}
		}
	}
}
