/*
 * Test HTTP server bound to 127.0.0.1. It stores canned answers by path prefix and records each
 * request's method, path, raw query, lowercased headers and body. The longest matching prefix
 * chooses the answer, and a path with no match gets a 404 with "{}". requests is added to and
 * searched while holding the instance lock.
 */
package com.jalsazo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A local HTTP server on service_url's port that answers each path with what a test gives it and
 * records the requests it got.
 */
public class FakeService {
	public static class Request {
		public String method, path, query, body;
		public Map<String, String> headers = new HashMap<String, String>();

		/** A value of the url-encoded body. */
		public String form(String name) throws Exception {
			// For example, body "query=a+b%26c" gives "a b&c" for form("query").
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv[0].equals(name)) return URLDecoder.decode(kv[1], "UTF-8");
			}
			return null;
		}
	}

	public final List<Request> requests = new ArrayList<Request>();
	private final Map<String, Object[]> answers = new HashMap<String, Object[]>();
	private final HttpServer server;

	public FakeService(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// One root context receives every path, and prefix matching happens in handle.
		server.createContext("/", this::handle);
		server.start();
	}

	/** Answers requests whose path starts with prefix; the longest matching prefix wins. */
	public FakeService answer(String prefix, int code, String body) {
		return answer(prefix, code, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	public FakeService answer(String prefix, int code, byte[] body) {
		// Registering the same prefix again replaces its earlier answer.
		answers.put(prefix, new Object[] { code, body });
		return this;
	}

	/**
	 * Searches newest first, so repeated calls to a path return the latest one.
	 */
	public synchronized Request last(String prefix) {
		for (int i = requests.size() - 1; i >= 0; i--)
			if (requests.get(i).path.startsWith(prefix)) return requests.get(i);
		return null;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws java.io.IOException {
		Request request = new Request();
		request.method = exchange.getRequestMethod();
		request.path = exchange.getRequestURI().getPath();
		// The raw query keeps its percent-encoding, so tests can check the exact encoding.
		request.query = exchange.getRequestURI().getRawQuery();
		for (String name : exchange.getRequestHeaders().keySet())
			request.headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads the body to the end before answering.
		for (int n; (n = in.read(buffer)) > 0;) bytes.write(buffer, 0, n);
		request.body = bytes.toString("UTF-8");
		synchronized (this) {
			requests.add(request);
		}
		Object[] answer = null;
		int best = -1;
		for (Map.Entry<String, Object[]> entry : answers.entrySet()) {
			// For example, "/engage" and "/engage/GetSubscriptions" both match
			// "/engage/GetSubscriptions/x", and the longer one wins.
			if (request.path.startsWith(entry.getKey()) && entry.getKey().length() > best) {
				answer = entry.getValue();
				best = entry.getKey().length();
			}
		}
		byte[] out = answer == null ? "{}".getBytes("UTF-8") : (byte[]) answer[1];
		// HttpServer takes -1 to mean no body, which is used for empty answers.
		exchange.sendResponseHeaders(answer == null ? 404 : (Integer) answer[0], out.length == 0 ? -1 : out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}
}
