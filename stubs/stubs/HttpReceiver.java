// Stand-in for the web receiver of signed data that HttpTransportHandler posts to: an HTTP server
// on 127.0.0.1:18084 that keeps the body posted to each path (with the Cookie header it came with)
// and serves the last one back on a GET of the same path (404 before any post).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpReceiver implements HttpHandler {

	public static final int PORT = 18084;

	private static final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
	private static final Map<String, String> cookies = new ConcurrentHashMap<String, String>();

	/** Starts the receiver; stop it with stop(0). */
	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", new HttpReceiver());
		server.start();
		return server;
	}

	/** The Cookie header of the last post to the path, "" when it had none. */
	public static String cookie(String path) {
		return cookies.get(path);
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] answer;
		int status = 200;
		if ("POST".equals(ex.getRequestMethod())) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			bodies.put(path, body.toByteArray());
			cookies.put(path, cookie == null ? "" : cookie);
			answer = ("received " + body.size() + " bytes\n").getBytes("UTF-8");
		} else if (bodies.containsKey(path)) {
			answer = bodies.get(path);
		} else {
			answer = "nothing posted here\n".getBytes("UTF-8");
			status = 404;
		}
		ex.sendResponseHeaders(status, answer.length);
		OutputStream out = ex.getResponseBody();
		out.write(answer);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("HTTP receiver on http://127.0.0.1:" + PORT + "/ (POST to keep, GET to read back)");
	}
}
