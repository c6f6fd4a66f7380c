/*
 * Re-registers the sync alarms through SyncAlarmSet.resetAll on any broadcast it receives, without
 * checking the intent.
 */
package com.tortador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SyncAlarmInitReceiver extends BroadcastReceiver
{
    @Override 
    public void onReceive(Context context, Intent intent) 
    {
    	// 重置全部的定时器
    	SyncAlarmSet.resetAll(context);
    }
}
