/*
 * Holds downloaded images in an "images" folder under the app cache directory. Each url maps to
 * one file.
 */
package com.jalsazo.engagelibrary;

import android.content.Context;

import java.io.File;

/**
 * The folder where ImageLoader keeps the images it downloaded, one file per url.
 */
public class FileCache {
	private final File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public File getFile(String url) {
		// Named by the url's hashCode, so urls with equal hash codes map to the same file.
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	public void clear() {
		File[] files = cacheDir.listFiles();
		// Null when the folder cannot be listed, and then nothing is deleted.
		if (files == null) return;
		for (File f : files) f.delete();
	}
}
