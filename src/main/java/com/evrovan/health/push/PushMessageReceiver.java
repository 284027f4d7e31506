/*
 * Only logs the action of each broadcast it receives; a null intent is ignored.
 */
package com.evrovan.health.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrovan.health.utils.SogouLog;

public class PushMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			SogouLog.debug("PushMessageReceiver -> onReceive action : "	+ action);
		}
	}
}
