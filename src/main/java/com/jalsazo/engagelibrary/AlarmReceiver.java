/*
 * Each broadcast this receiver gets starts UploadService through an explicit intent carrying no
 * extras.
 */
package com.jalsazo.engagelibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent myIntent = new Intent(context, UploadService.class);
		context.startService(myIntent);
	}
}
