/*
 * STAND-IN, not the real service: a small local imitation of the Google Drive v3 API, for runs and
 * tests only. It is an HTTP server on 127.0.0.1 (ephemeral port) serving what GoogleDriveActivity
 * calls through the real Drive client, files kept in memory:
 *   POST /upload/drive/v3/files?uploadType=multipart  -> file create (JSON metadata + content)
 *   GET  /drive/v3/files?q=...&orderBy=...&pageSize=N -> file list; q understands
 *        "name contains '...'" and "trashed = false" joined by "and"; orderBy "createdTime desc"
 *   GET  /drive/v3/files/{id}?alt=media               -> file download
 * Every call must carry "Authorization: Bearer <token>" with the token given to the constructor
 * (401 otherwise). Point the app at it with System.setProperty(GoogleDriveActivity.ROOT_URL_PROPERTY,
 * standIn.url()).
 */
package jp.melvono.hiron.TimeTableUniv.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class DriveStandIn {
	/** Files created so far, oldest first: {id, name} with their content in contents. */
	public final List<String[]> files = Collections.synchronizedList(new ArrayList<String[]>());
	private final Map<String, byte[]> contents = Collections.synchronizedMap(new HashMap<String, byte[]>());
	private final HttpServer server;
	private final String token;

	public DriveStandIn(String token) throws IOException {
		this.token = token;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (RuntimeException e) {
				reply(ex, 400, error(400, e.toString()));
			}
		});
		server.start();
	}

	/** Root URL for Drive.Builder.setRootUrl. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			reply(ex, 401, error(401, "Invalid Credentials"));
			return;
		}
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		String method = ex.getRequestMethod();
		if (method.equals("POST") && path.equals("/upload/drive/v3/files") && "multipart".equals(query.get("uploadType"))) {
			create(ex);
		} else if (method.equals("GET") && path.equals("/drive/v3/files")) {
			list(ex, query);
		} else if (method.equals("GET") && path.startsWith("/drive/v3/files/") && "media".equals(query.get("alt"))) {
			byte[] content = contents.get(path.substring("/drive/v3/files/".length()));
			if (content == null) {
				reply(ex, 404, error(404, "File not found"));
				return;
			}
			ex.sendResponseHeaders(200, content.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(content);
			}
		} else {
			reply(ex, 404, error(404, "Not served by the stand-in"));
		}
	}

	// multipart/related: first part JSON metadata, second part the content
	private void create(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		InputStream in = ex.getRequestBody();
		if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		String[] parts = body.split("--" + java.util.regex.Pattern.quote(boundary));
		JsonObject meta = JsonParser.parseString(new String(content(parts[1]).getBytes(StandardCharsets.ISO_8859_1),
				StandardCharsets.UTF_8)).getAsJsonObject();
		// Ids here are the serial string "file" plus the count of files, unlike the opaque ids
		// that Drive issues.
		String id = "file" + (files.size() + 1);
		String name = meta.has("name") ? meta.get("name").getAsString() : "Untitled";
		contents.put(id, content(parts[2]).getBytes(StandardCharsets.ISO_8859_1));
		files.add(new String[] {id, name});
		reply(ex, 200, file(id, name).toString());
	}

	private static String content(String part) {
		String data = part.substring(part.indexOf("\r\n\r\n") + 4);
		return data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data;
	}

	private void list(HttpExchange ex, Map<String, String> query) throws IOException {
		List<String[]> found = new ArrayList<String[]>();
		String q = query.getOrDefault("q", "");
		synchronized (files) {
			for (String[] f : files) {
				boolean match = true;
				for (String term : q.isEmpty() ? new String[0] : q.split(" and ")) {
					term = term.trim();
					if (term.startsWith("name contains '") && term.endsWith("'")) {
						match &= f[1].contains(term.substring(15, term.length() - 1));
					} else if (!term.equals("trashed = false")) {
						throw new IllegalArgumentException("q not understood: " + term);
					}
				}
				if (match) {
					found.add(f);
				}
			}
		}
		// Any orderBy other than "createdTime desc" keeps creation order in this stub, while Drive
		// sorts by the requested field.
		if ("createdTime desc".equals(query.get("orderBy"))) {
			Collections.reverse(found);
		}
		// The list stops at pageSize and never returns a nextPageToken, so further matches cannot
		// be paged to, unlike Drive.
		int size = Integer.parseInt(query.getOrDefault("pageSize", "100"));
		StringBuilder json = new StringBuilder("{\"kind\":\"drive#fileList\",\"files\":[");
		for (int i = 0; i < found.size() && i < size; i++) {
			json.append(i > 0 ? "," : "").append(file(found.get(i)[0], found.get(i)[1]));
		}
		reply(ex, 200, json.append("]}").toString());
	}

	private static JsonObject file(String id, String name) {
		JsonObject file = new JsonObject();
		file.addProperty("kind", "drive#file");
		file.addProperty("id", id);
		file.addProperty("name", name);
		return file;
	}

	private static String error(int code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject json = new JsonObject();
		json.add("error", error);
		return json.toString();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	private static void reply(HttpExchange ex, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
