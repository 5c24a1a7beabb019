/*
 * Handles push-message callbacks from the GCM client library: each incoming message becomes a
 * status-bar notification, registration hands the id to RegisterAndroidDeviceTask, and errors
 * appear in a Toast. onMessage reads message, heading, action, item and title from the extras. It
 * builds the notification with the platform Notification class before Honeycomb and with
 * NotificationCompat.Builder afterwards. In both branches a tap opens NotifyActivity with those
 * extras, and the static count gives each notification its own id.
 */
package com.jalsazo.engagelibrary;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService  extends GCMBaseIntentService {
	
	/**
	 * Notification id for the next message; it starts at 8 and grows by one per message, so each
	 * message gets its own notification instead of replacing the previous one.
	 */
	static int count = 8;
		
	@Override
	protected void onError(Context context, String errorId) {
		String message = errorId;
		// Replaces the ACCOUNT_MISSING code with advice for the user; any other code is shown as
		// received.
		if (errorId.equals("ACCOUNT_MISSING")) {
			message = "Open the account manager on the device and add a Google account.";
		}
		
		final String messageFinal = message;
		
		// Posted through a Handler on the main looper so the Toast is created on the UI thread
		// rather than the service's worker thread.
		Handler h = new Handler(Looper.getMainLooper());

        h.post(new Runnable() {

                public void run() {
                        Toast.makeText(GCMIntentService.this.getApplication(), "Cannot register for notifications." + messageFinal, Toast.LENGTH_LONG).show();
                }
        });		
	}

	@Override
	protected void onMessage(Context context, Intent intent) {

		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = intent.getExtras().getString("message");
		String message = intent.getExtras().getString("message");
    	String contentTitle = intent.getExtras().getString("heading");
    	String contentAction = intent.getExtras().getString("action");
    	String contentItem = intent.getExtras().getString("item");
    	String contentActionTitle = intent.getExtras().getString("title");
    	// Messages without a heading fall back to the app name as the notification title.
    	if (contentTitle == null) contentTitle = this.getResources().getString(
				R.string.app_name);
    	NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	if (intent != null) 
    	{
    		CharSequence contentText = tickerText;
    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
    	    {
        		Intent resultIntent = new Intent(this, MainActivity.class);
        		TaskStackBuilder stackBuilder = TaskStackBuilder.from(this);
        		stackBuilder.addParentStack(MainActivity.class);
        		stackBuilder.addNextIntent(resultIntent);
        		PendingIntent resultPendingIntent =
        		stackBuilder.getPendingIntent(
        		0,
        		PendingIntent.FLAG_UPDATE_CURRENT
    			);
				
    			Intent clickIntent = new Intent(this, NotifyActivity.class);
    			clickIntent.putExtra("text", message);
    			clickIntent.putExtra("action", contentAction);
    			clickIntent.putExtra("item", contentItem);
    			clickIntent.putExtra("title", contentActionTitle);
    			
    			long when = System.currentTimeMillis();

        		Notification notification = new Notification(icon, tickerText, when);
        		notification.setLatestEventInfo(context, contentTitle, contentText, resultPendingIntent);
        		// Every message uses request code 12123 and the same target, so
        		// FLAG_UPDATE_CURRENT rewrites the extras of one shared PendingIntent with this
        		// message's text, action, item and title.
        		PendingIntent contentIntent = PendingIntent.getActivity(this, 12123, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        		// Overrides the content intent set by setLatestEventInfo, so tapping opens
        		// NotifyActivity with the message extras.
        		notification.contentIntent = contentIntent;

        		mNotificationManager.notify(count, notification);
    	    }
    	    else
    	    {
        		Intent resultIntent = new Intent(this, MainActivity.class);
        		TaskStackBuilder stackBuilder = TaskStackBuilder.from(this);
        		stackBuilder.addParentStack(MainActivity.class);
        		stackBuilder.addNextIntent(resultIntent);
        		
        		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
    			builder.setContentTitle(contentTitle);
    			builder.setContentText(message);
    			builder.setSmallIcon(icon, 0);
    			builder.setAutoCancel(false);
    			
    			Intent clickIntent = new Intent(this, NotifyActivity.class);
    			clickIntent.putExtra("text", message);
    			clickIntent.putExtra("action", contentAction);
    			clickIntent.putExtra("item", contentItem);
    			clickIntent.putExtra("title", contentActionTitle);
    			PendingIntent contentIntent = PendingIntent.getActivity(this, 12123, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    			
    			builder.setContentIntent(contentIntent);
    	    	NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    		notificationManager.notify(count, builder.getNotification());
    	    }
	    	count++;
    	}

	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// Hands the new registration id to RegisterAndroidDeviceTask, which receives the context
		// first and then the id through execute.
		RegisterAndroidDeviceTask worker = new RegisterAndroidDeviceTask(); 
		worker.SetContext(context);
		worker.execute(registrationId);
	}
    
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		
	}

}
