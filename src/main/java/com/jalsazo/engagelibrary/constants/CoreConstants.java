/*
 * Static values that screens read and write. They start again from these values whenever the
 * process restarts.
 */
package com.jalsazo.engagelibrary.constants;

/**
 * Values the library's screens share.
 */
public class CoreConstants {
	/**
	 * The organisation's name in titles and dialogs; MainActivity sets it from orgRef.
	 */
	public static String orgRef = "Engage";
	public static int headerColor = 0;
	/**
	 * When the drawer last loaded; 0 until the first load in this process.
	 */
	public static long refreshTime = 0;
}
