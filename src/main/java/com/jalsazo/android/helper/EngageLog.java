package com.jalsazo.android.helper;

import android.util.Log;

/**
 * {@link EngageLog} is a general logging class. Writes to Android Log.
 *
 */
public class EngageLog {

	
	private static String TAG = "EngageEvents";
	
	/**
	 * Logs exception. Writes exception message to {@link Log.e}
	 * @param ex exception to be logged
	 */
	public static void LogError(Exception ex)
	{
		try{ 
			
			// A null exception or a null message writes nothing, so Log.e never gets a null
			// message from here.
			if((ex!=null) && (ex.getMessage()!=null))
			{
				Log.e(TAG, ex.getMessage());
			}
			
		}catch(Throwable tr){throw tr;}
		

	}

	/**
	 * Logs a string. Writes string to {@link Log.e}
	 * @param msg message to be logged
	 */
	public static void LogError(String msg)
	{	
		// Unlike the exception overload, msg is passed through without a null check.
		Log.e(TAG, msg);

	}
}
