/*
 * Sets a bitmap from a url on each ImageView, working on a pool of three background threads. A url
 * is downloaded into the FileCache only when its file is missing, and every later call decodes
 * from that file. DisplayImage records the url for the view before it queues the work. The
 * callback posted to the main thread checks that record, so only the newest request for a view is
 * applied. A failed download or decode deletes the file and sets nothing.
 */
package com.jalsazo.android.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.jalsazo.android.rest.RestClient;
import com.jalsazo.engagelibrary.FileCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from urls: each is downloaded off the main thread into the FileCache and read from
 * there the next time.
 */
public class ImageLoader {
	private final FileCache fileCache;
	/**
	 * Weak keys let views that are gone be collected. The map is synchronized because pool threads
	 * and the main thread both read it.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService executorService = Executors.newFixedThreadPool(3);
	/**
	 * Views may only be changed on the main thread, so results are posted through this handler.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		imageViews.put(imageView, url);
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A recycled view may since have been given another url.
						if (bitmap != null && url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		File file = fileCache.getFile(url);
		try {
			// The network is used only on a cache miss. A file that exists is trusted and decoded
			// as it is.
			if (!file.exists()) {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				RestClient.copy(in, out);
				out.close();
				in.close();
				connection.disconnect();
			}
			// decodeFile returns null for data it cannot decode, and the posted callback then
			// leaves the view unchanged.
			return BitmapFactory.decodeFile(file.getPath());
		} catch (Exception ex) {
			// Removes a partly written file, so the next call downloads again instead of decoding
			// a broken cache entry.
			file.delete();
			EngageLog.LogError(ex);
			return null;
		}
	}
}
