/*
 * Sends GET or POST requests over HttpURLConnection and keeps the status and body text on the
 * instance. It also manages a small file store under the app's private "rest" directory: one
 * folder per name, unique names, oldest-first listing, and an age check against a refresh time.
 * The store's root and the refresh time are static, so all instances and callers share them.
 * ClearFiles acts only after some folder call has recorded the root.
 */
package com.jalsazo.android.rest;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Calls the web service and keeps its answers as files, one folder per name under the app's
 * private storage.
 */
public class RestClient {

	public enum RequestMethod {
		GET, POST
	}

	/**
	 * 0 and null when nothing answered within the time given.
	 */
	public int responseCode;
	public String response;

	private final int timeout;

	/**
	 * Files saved before this time are aged; 0 until the first SetRefresh.
	 */
	private static long refreshTime = 0;
	/**
	 * The store's root as last seen, for ClearFiles, which gets no Context.
	 */
	private static File root = null;

	public RestClient(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Headers go as request headers; params go as the query of a GET or the form body of a POST.
	 */
	public void Execute(RequestMethod method, String url, List<NameValuePair> headers, List<NameValuePair> params) throws Exception {
		String query = encode(params);
		if (method == RequestMethod.GET && query.length() > 0) {
			url += (url.contains("?") ? "&" : "?") + query;
		}
		// A malformed url throws here, outside the try, so Execute throws instead of leaving the
		// code at 0.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setRequestMethod(method.name());
		if (headers != null) {
			for (NameValuePair header : headers) {
				connection.setRequestProperty(header.getName(), header.getValue());
			}
		}
		try {
			if (method == RequestMethod.POST) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			// Sends the request and waits for the status line. A refused connection or timeout
			// throws IOException and is caught below.
			int code = connection.getResponseCode();
			// From 400 up, the body comes from the error stream, which can be null, and then the
			// response is "". For example, a 500 with "broken" sets response to "broken".
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			response = in == null ? "" : read(in);
			// Set only after the body has been read, so a failure while reading leaves the code at
			// 0.
			responseCode = code;
		} catch (IOException e) {
			// nothing answered in time: responseCode stays 0 and response null
		} finally {
			connection.disconnect();
		}
	}

	private static String encode(List<NameValuePair> params) throws IOException {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (NameValuePair param : params) {
				if (query.length() > 0) query.append('&');
				// Names and values are UTF-8 form-encoded, and a null value is sent as empty. For
				// example, "a b&c" becomes "a+b%26c".
				query.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
			}
		}
		return query.toString();
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		in.close();
		return out.toString("UTF-8");
	}

	/**
	 * Copies what is left of in to out; closes neither.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}

	private static File folder(String folder, Context ctx) {
		// Records the root on every call, which is what later lets ClearFiles find the store.
		root = ctx.getApplicationContext().getDir("rest", Context.MODE_PRIVATE);
		File dir = new File(root, folder);
		dir.mkdirs();
		return dir;
	}

	public static File GetFile(String name, String folder, Context ctx) {
		return new File(folder(folder, ctx), name);
	}

	/**
	 * The folder's files, oldest first; empty when there are none.
	 */
	public static File[] GetFiles(String folder, Context ctx) {
		File[] files = folder(folder, ctx).listFiles();
		// listFiles gives null when the path is not a readable directory.
		if (files == null) return new File[0];
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				int order = Long.compare(a.lastModified(), b.lastModified());
				// Files with equal modification times are ordered by name, so the order stays
				// stable. For example, Report.json and Report_1.json saved together list in name
				// order.
				return order != 0 ? order : a.getName().compareTo(b.getName());
			}
		});
		return files;
	}

	/**
	 * A file named after name (".json" when it has no extension) that is not yet taken, e.g.
	 * Report.json, then Report_1.json.
	 */
	public static File GetUniqueFile(String folder, String name, Context ctx) {
		int dot = name.lastIndexOf('.');
		// A dot at index 0 does not count as an extension, so ".x" becomes ".x.json".
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : ".json";
		File dir = folder(folder, ctx);
		File file = new File(dir, base + extension);
		// Nothing is created here, so two calls made before a save return the same name.
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, base + "_" + i + extension);
		}
		return file;
	}

	/**
	 * The file's text, or null when it cannot be read.
	 */
	public static String LoadFile(File file) {
		try {
			// A missing file throws FileNotFoundException, an IOException, and so gives null.
			return read(new FileInputStream(file));
		} catch (IOException e) {
			return null;
		}
	}

	public static void SaveFile(File file, String text, Context ctx) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	public static void copyfile(File src, File dst) throws IOException {
		// Copies the source as UTF-8 text through read and SaveFile.
		SaveFile(dst, read(new FileInputStream(src)), null);
	}

	/**
	 * Deletes every file stored, in every folder.
	 */
	public static void ClearFiles() {
		// Root stays null until a folder call, so calling this first does nothing.
		if (root == null) return;
		File[] folders = root.listFiles();
		if (folders == null) return;
		for (File folder : folders) {
			// Only one level is cleared. The files go, but the folders stay.
			File[] files = folder.listFiles();
			if (files != null) {
				for (File file : files) file.delete();
			}
		}
	}

	public static void SetRefresh() {
		refreshTime = System.currentTimeMillis();
	}

	public static boolean FileAged(File file) {
		// For example, a file saved 60 s before SetRefresh is aged. Before any SetRefresh,
		// refreshTime is 0 and no file is aged.
		return file.lastModified() < refreshTime;
	}

	public static long Date_to_MilliSeconds(Date date) {
		return date.getTime();
	}
}
