/*
 * Sends a background GET to the service URL plus "/RegisterAndroidDevice/" and the first task
 * argument, with the stored "username" preference as the deviceid header, and returns the response
 * text. SetContext must be called before execute.
 */
package com.jalsazo.engagelibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.jalsazo.android.helper.EngageLog;
import com.jalsazo.android.rest.RestClient;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint("NewApi")
public class RegisterAndroidDeviceTask extends AsyncTask<String, Void, String>
{
	private Context context;

	public void SetContext(Context context)
	{
		this.context = context;
	}

	@Override
	protected String doInBackground(String... params)
	{
		String responseValue = null;

		try
		{
			RestClient restClient = null;
			try
			{
				restClient = new RestClient(60000);
				String hostUrl = context.getResources().getString(R.string.service_url) ;
				// An empty string is sent when no username is stored.
				String deviceId = PreferenceManager.getDefaultSharedPreferences(context).getString("username", "");
				
				ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
				headers.add(new BasicNameValuePair("deviceid", deviceId));
				restClient.Execute(RestClient.RequestMethod.GET, hostUrl + "/RegisterAndroidDevice/" + params[0], headers,null);
				responseValue = restClient.response;
				
			}
			catch (Exception e)
			{
				// Any failure, including an unset context or a call with no task argument, is
				// logged and swallowed, leaving responseValue null.
				EngageLog.LogError(e);
			}

		}
		catch (Throwable ex)
		{
			throw ex;
		}

		return (responseValue);
	}

	/**
	 * The response is ignored once the task completes.
	 */
	@Override
	protected void onPostExecute(String string)
	{
	}	
}
