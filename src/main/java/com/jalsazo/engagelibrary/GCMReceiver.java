/*
 * Points the GCM library's broadcast receiver at GCMIntentService, which then handles the
 * delivered intents.
 */
package com.jalsazo.engagelibrary;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver{

	@Override
    protected String getGCMIntentServiceClassName(Context context) {
            return GCMIntentService.class.getName();
    }

}
