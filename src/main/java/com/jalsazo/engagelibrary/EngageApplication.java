/*
 * Application class holding one flag that lasts for the whole process.
 */
package com.jalsazo.engagelibrary;

import android.app.Application;

public class EngageApplication extends Application {
	/**
	 * Set once the no-connection feedback has been shown, so it shows once per process.
	 */
	public static boolean failedConnection = false;
}
