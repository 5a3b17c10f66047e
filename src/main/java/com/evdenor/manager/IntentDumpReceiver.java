/*
 * Logs each intent it receives and passes that same intent to ConnectivityChecker's
 * onConnectivityChanged.
 */
package com.evdenor.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dl.Logger;

public class IntentDumpReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Logger.debug("PIOCR oR Dumping Intent...");
		PushUtils.logIntent(intent);
		ConnectivityChecker.INSTANCE.onConnectivityChanged(intent);
	}
}
