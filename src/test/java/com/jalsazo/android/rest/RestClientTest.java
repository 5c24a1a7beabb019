/*
 * Exercises RestClient against real files and a local FakeService. It checks the resource values,
 * unique naming and clearing across folders, the age check, the GET query and POST form encoding,
 * error bodies, and the zero code when nothing listens.
 */
package com.jalsazo.android.rest;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.jalsazo.FakeService;
import com.jalsazo.engagelibrary.R;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void committedIdsNameTheBuiltResources() {
		// FakeService is started on this url's port below.
		assertEquals("http://localhost:8085/engage", context.getString(R.string.service_url));
		assertEquals("Outbox", context.getString(R.string.folder_outbox));
		assertEquals(0xFFADD8E6, context.getResources().getColor(R.color.lightblue));
	}

	@Test
	public void uniqueFilesAreListedAndCleared() throws Exception {
		// With no extension, ".json" is added. Because the first file is saved before the second
		// call, the second gets the "_1" suffix.
		File first = RestClient.GetUniqueFile("Outbox", "Site_Report", context);
		RestClient.SaveFile(first, "one", context);
		File second = RestClient.GetUniqueFile("Outbox", "Site_Report", context);
		RestClient.SaveFile(second, "two", context);
		// A file in another folder, used to show that ClearFiles reaches every folder.
		RestClient.SaveFile(RestClient.GetFile("0.json", "Engagehome", context), "[]", context);

		assertNotEquals(first, second);
		assertEquals("two", RestClient.LoadFile(second));
		assertEquals(2, RestClient.GetFiles("Outbox", context).length);
		// A folder never written to is created empty and lists no files.
		assertEquals(0, RestClient.GetFiles("History", context).length);

		// Works because the GetUniqueFile and GetFile calls above recorded the store's root.
		RestClient.ClearFiles();
		assertEquals(0, RestClient.GetFiles("Outbox", context).length);
		assertFalse(RestClient.GetFile("0.json", "Engagehome", context).exists());
		// The cleared file no longer exists, so LoadFile gives null.
		assertNull(RestClient.LoadFile(first));
	}

	@Test
	public void filesSavedBeforeTheRefreshAreAged() throws Exception {
		File file = RestClient.GetFile("drawer.json", "FeedItems", context);
		RestClient.SaveFile(file, "[]", context);
		RestClient.SetRefresh();
		// Times are set a minute before and a minute after the refresh, so the comparison cannot
		// tie.
		file.setLastModified(System.currentTimeMillis() - 60000);
		assertTrue(RestClient.FileAged(file));
		file.setLastModified(System.currentTimeMillis() + 60000);
		assertFalse(RestClient.FileAged(file));
	}

	@Test
	public void executeSendsHeadersQueryAndFormBody() throws Exception {
		// Port 8085 matches service_url's port.
		FakeService service = new FakeService(8085).answer("/engage/GetSubscriptions", 200, "[1]")
				.answer("/engage/SubmitWizard", 500, "broken");
		try {
			ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair("deviceid", "d1")));
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair("query", "a b&c")));
			RestClient get = new RestClient(5000);
			get.Execute(RestClient.RequestMethod.GET, "http://127.0.0.1:8085/engage/GetSubscriptions", headers, params);
			assertEquals(200, get.responseCode);
			assertEquals("[1]", get.response);
			FakeService.Request request = service.last("/engage/GetSubscriptions");
			assertEquals("d1", request.headers.get("deviceid"));
			// The space is encoded as "+" and "&" as "%26".
			assertEquals("query=a+b%26c", request.query);

			RestClient post = new RestClient(5000);
			post.Execute(RestClient.RequestMethod.POST, "http://127.0.0.1:8085/engage/SubmitWizard", null, params);
			// The 500 body is read through the error stream.
			assertEquals(500, post.responseCode);
			assertEquals("broken", post.response);
			// The POST form body decodes back to the original value.
			assertEquals("a b&c", service.last("/engage/SubmitWizard").form("query"));
		} finally {
			service.stop();
		}
	}

	@Test
	public void nothingAnsweringLeavesCodeZero() throws Exception {
		// Takes a free port and closes it, so the request is refused and no status is ever set.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		RestClient client = new RestClient(1000);
		client.Execute(RestClient.RequestMethod.GET, "http://127.0.0.1:" + port + "/engage/GetDeviceId", null, null);
		assertEquals(0, client.responseCode);
		assertNull(client.response);
	}
}
