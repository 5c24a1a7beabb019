/*
 * Uploads saved forms from the outbox folder to the server, one file per handled intent, and
 * reports each outcome in a status-bar notification. onHandleIntent reads the first file of the
 * outbox and passes its text and path to SubmitWizardTask, then polls until the task ends, so the
 * worker thread does not return early. The task posts the form to the SubmitWizard endpoint and
 * moves the file to the history folder on success, or to the error folder when the server answers
 * "false". It returns a result string that onPostExecute turns into a notification, using the
 * count and failCount fields that persist across tasks within one service instance.
 */
package com.jalsazo.engagelibrary;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.jalsazo.android.data.MobileForm;
import com.jalsazo.android.helper.EngageLog;
import com.jalsazo.android.helper.MobileFormHelper;
import com.jalsazo.android.rest.RestClient;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UploadService extends IntentService {

	boolean mAllowRebind;
	IBinder mBinder;
	int mStartMode;
	/**
	 * Notification id for the next posted notification; it grows by one after each post, so
	 * notifications stack instead of replacing each other.
	 */
	int count = 1;
	/**
	 * Run of consecutive null results; only the first null of a run triggers a failure
	 * notification, and any non-null result resets it to zero.
	 */
	int failCount = 0;

	public UploadService() {
		super("UploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A null array or an empty outbox makes the intent a no-op.
		File[] files = RestClient.GetFiles(getResources().getString(R.string.folder_outbox), UploadService.this);

		if (files != null) {
			if (files.length > 0) {
				try {
					SubmitWizardTask submitWizardTask = new SubmitWizardTask();

					// Get the next file to process
					String file_string = RestClient.LoadFile(files[0]);

					// Submit Wizard
					submitWizardTask.execute(file_string, files[0].getPath());

					// Polling every two seconds holds the worker thread until the status is
					// FINISHED, which AsyncTask sets only after onPostExecute has run, so the
					// notification is posted before this intent completes.
					while (submitWizardTask.getStatus() != AsyncTask.Status.FINISHED) {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {

							e.printStackTrace();
						}
					}
				} catch (Exception ex) {
					// Failures here, such as reading the file, are logged and the file is left in
					// the outbox.
					EngageLog.LogError(ex);
				}
			}
		}

	}

	/**
	 * Takes the form text as params[0] and the file path as params[1]. It yields null when nothing
	 * usable came back (a non-200 code, no SaveWizardResult key, or an exception before the result
	 * was read), "false" when the server rejects the form, and "caseNumber::text" on success.
	 */
	@SuppressLint("NewApi")
	private class SubmitWizardTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("form", params[0]));

			// Working response
			String response = null;

			try {
				// Create instance of RestClient
				RestClient mClient = new RestClient(60000); // 1 minute

				// Get server url;
				String url = getResources().getString(R.string.service_url);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String username = prefs.getString("username", "");

				ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
				// The stored username is sent as the deviceid header, or an empty string if none
				// was saved.
				headers.add(new BasicNameValuePair("deviceid", username));

				// Submit wizard
				mClient.Execute(RestClient.RequestMethod.POST, url + "/SubmitWizard", headers, postParameters);

				if (mClient.responseCode == 200) {

					JSONObject json_obj = new JSONObject(mClient.response);

					if (json_obj.has("SaveWizardResult")) {
						response = json_obj.getString("SaveWizardResult");

						// For a result of 1234 and a file form.json, the copy is named "1234
						// form.json" in the history or error folder, adjusted by GetUniqueFile to
						// avoid a clash.
						File oldfile = new File(params[1]);
						if (!response.equals("false")) {
							// Get unique name in directory
							File newFile = RestClient.GetUniqueFile(getResources().getString(R.string.folder_history), response + " " + oldfile.getName(),
									getApplicationContext());

							// Copy form to history
							RestClient.copyfile(oldfile, newFile);

							// Delete old file
							oldfile.delete();

							// The history copy is read back, given the case number and rewritten.
							// The result then becomes "caseNumber::text".
							String json_form = RestClient.LoadFile(newFile);

							MobileForm cf = MobileFormHelper.BuildForm(new JSONObject(json_form));
							cf.CaseNumber = response;

							Gson gson = new Gson();
							json_form = gson.toJson(cf);

							RestClient.SaveFile(newFile, json_form, getBaseContext());

							response += "::" + cf.Text;
						}
						else {
							File newFile = RestClient.GetUniqueFile(getResources().getString(R.string.folder_error), response + " " + oldfile.getName(),
									getApplicationContext());
							// Copy form to error
							RestClient.copyfile(oldfile, newFile);

							// Delete old file
							oldfile.delete();
						}
					}
				}
			} catch (Exception ce) {
				// ignored, the response is returned as it stands
			}
			// An exception after SaveWizardResult was read leaves only the bare case number here,
			// and onPostExecute then shows it as the whole text.
			return response;
		}

		@Override
		protected void onPostExecute(String m) {
			CharSequence title = getResources().getString(R.string.app_name);
			String text = null;
			int icon = R.drawable.ic_launcher;

			if (m == null) {
				// Server isnt up, error
				failCount++;
				// With failCount at 1 a failure notice is built; on later consecutive nulls text
				// stays null and nothing is shown.
				if (failCount == 1) {
					text = getResources().getString(R.string.uploadservice_failed);
					icon = android.R.drawable.stat_notify_error;
				}
			}
			else {
				if (m.equals("false")) {
					text = getResources().getString(R.string.uploadservice_serverproblem);
					icon = android.R.drawable.stat_notify_error;
				}
				else {
					// ok success
					String[] resp = m.split("::");
					// number::text - split on colon, use number in title, text in details
					
					if (resp.length == 2) {
						// For "1234::Site visit" the title becomes "1234" and the text "Site
						// visit" plus the success string; a text that itself contains "::" gives
						// more than two parts, and the whole result is shown instead.
						title = resp[0];
						text = resp[1];
					}
					else {
						text = m; 
					}
					text += " " + getResources().getString(R.string.uploadservice_success);
				}
				failCount = 0;
			}

			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			Context context = getApplicationContext();

			if (text != null) {
				// Below API 11 the deprecated Notification constructor and setLatestEventInfo
				// build the notice; from API 11 NotificationCompat.Builder does.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					/** Below APIv11 */
					Intent resultIntent = new Intent(context, MainActivity.class);

					TaskStackBuilder stackBuilder = TaskStackBuilder.from(context);
					stackBuilder.addParentStack(MainActivity.class);

					// Adds the Intent that starts the Activity to the top of the
					// stack
					stackBuilder.addNextIntent(resultIntent);
					PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);					

					Intent notintent = new Intent(context, NotifyActivity.class);
					notintent.putExtra("text", text);

					long when = System.currentTimeMillis();

					@SuppressWarnings("deprecation")
					Notification notification = new Notification(icon, text, when);
					notification.flags = Notification.FLAG_AUTO_CANCEL;

					notification.setLatestEventInfo(context, title, text, resultPendingIntent);					

					PendingIntent pendingNotIntent = PendingIntent.getActivity(context, 12123, notintent, PendingIntent.FLAG_UPDATE_CURRENT);
					// Assigning contentIntent afterwards replaces the MainActivity stack intent,
					// so a tap opens NotifyActivity with the text.
					notification.contentIntent = pendingNotIntent;					

					mNotificationManager.notify(count, notification);
				}
				else {
					/** APIv11 and above */

					Intent resultIntent = new Intent(context, MainActivity.class);

					TaskStackBuilder stackBuilder = TaskStackBuilder.from(context);
					stackBuilder.addParentStack(MainActivity.class);

					// Adds the Intent that starts the Activity to the top of the
					// stack
					stackBuilder.addNextIntent(resultIntent);

					NotificationCompat.Builder builderCompat = new NotificationCompat.Builder(context);
					builderCompat.setContentTitle(title);
					builderCompat.setContentText(text);
					builderCompat.setSmallIcon(icon,0);
					builderCompat.setAutoCancel(true);	

					Intent notintent = new Intent(context, NotifyActivity.class);
					notintent.putExtra("text", text);

					// The fixed request code makes every notification share one PendingIntent, and
					// FLAG_UPDATE_CURRENT rewrites its "text" extra with the newest text.
					PendingIntent pendingNotIntent = PendingIntent.getActivity(context, 12123, notintent, PendingIntent.FLAG_UPDATE_CURRENT);
					builderCompat.setContentIntent(pendingNotIntent);

					NotificationManager NM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					NM.notify(count, builderCompat.getNotification());
				}
				count++;
			}
		}
	}
}
