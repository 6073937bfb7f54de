/*
 * STAND-IN, not part of the app: a small in-memory message board on 127.0.0.1 that util/BBS talks to
 * in place of the real users' board (whose address is not known). Posts live in memory only, newest
 * first, each dated when it is posted.
 *   GET  .../list?start=S&count=N  posts S..S+N-1, one a line: title, date, user, message,
 *                                  each URL-encoded (UTF-8), tab-separated; empty past the end.
 *   POST .../insert                form-encoded user, title, message.
 * Run: java jp.melvono.hiron.TimeTableUniv.stubs.BoardStandIn [port]   (default 8081, the port in res/values/bbs.xml)
 */
package jp.melvono.hiron.TimeTableUniv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoardStandIn {
	private final List<String[]> posts = new ArrayList<>(); // newest first: title, date, user, message
	private final HttpServer server;

	private BoardStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static BoardStandIn start(int port) throws IOException {
		BoardStandIn board = new BoardStandIn(port);
		board.server.start();
		return board;
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void add(String user, String title, String message) {
		String date = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
		posts.add(0, new String[] { title, date, user, message });
	}

	public synchronized int size() {
		return posts.size();
	}

	private synchronized String list(int start, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = Math.max(start, 0); i < Math.min(start + count, posts.size()); i++) {
			String[] post = posts.get(i);
			for (int j = 0; j < post.length; j++)
				sb.append(j == 0 ? "" : "\t").append(URLEncoder.encode(post[j], StandardCharsets.UTF_8));
			sb.append('\n');
		}
		return sb.toString();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = null;
		if (path.endsWith("/list") && "GET".equals(ex.getRequestMethod())) {
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			body = list(Integer.parseInt(q.getOrDefault("start", "0")), Integer.parseInt(q.getOrDefault("count", "10")));
		} else if (path.endsWith("/insert") && "POST".equals(ex.getRequestMethod())) {
			try (InputStream in = ex.getRequestBody()) {
				Map<String, String> f = form(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				add(f.getOrDefault("user", ""), f.getOrDefault("title", ""), f.getOrDefault("message", ""));
			}
			body = "OK\n";
		}
		byte[] bytes = (body == null ? "not found\n" : body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> form(String s) {
		Map<String, String> map = new HashMap<>();
		if (s != null)
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return map;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		start(port);
		System.out.println("board stand-in on http://127.0.0.1:" + port + "/bbs");
	}
}
