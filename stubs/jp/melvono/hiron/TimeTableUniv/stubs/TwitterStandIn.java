/*
 * STAND-IN, not the real service: a small local imitation of the Twitter API and its OAuth 1.0a
 * sign-in, for runs and tests only. It is an HTTP server on 127.0.0.1 (ephemeral port) serving
 *   POST /oauth/request_token      -> oauth_token, oauth_token_secret (remembers oauth_callback)
 *   GET  /oauth/authorize          -> 302 to the callback with oauth_token and oauth_verifier, as
 *                                     when the user approves; after refuse(true) with denied=token,
 *                                     as when the user cancels
 *   POST /oauth/access_token       -> checks token and verifier; oauth_token, oauth_token_secret,
 *                                     user_id, screen_name
 *   POST /1.1/statuses/update.json -> for an issued access token, records the status text and
 *                                     returns it as a minimal status JSON (401 otherwise)
 * OAuth signatures are not checked. pointTwitter4j() sets twitter4j's own system properties to
 * these addresses, so the app's code stays unchanged.
 */
package jp.melvono.hiron.TimeTableUniv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterStandIn {
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	/** Status texts posted so far, oldest first. */
	public final List<String> statuses = new CopyOnWriteArrayList<String>();
	/** Access tokens issued so far. */
	public final List<String> accessTokens = new CopyOnWriteArrayList<String>();

	private final HttpServer server;
	// request token -> {callback, verifier}
	private final Map<String, String[]> requests = new ConcurrentHashMap<String, String[]>();
	private volatile boolean refuse = false;
	private int serial = 0;

	public TwitterStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/oauth/request_token", ex -> {
			String token = "request-" + next();
			requests.put(token, new String[] {params(ex).get("oauth_callback"), "verifier-" + next()});
			reply(ex, 200, "oauth_token=" + token + "&oauth_token_secret=secret-" + token + "&oauth_callback_confirmed=true");
		});
		server.createContext("/oauth/authorize", ex -> {
			String token = params(ex).get("oauth_token");
			String[] request = requests.get(String.valueOf(token));
			if (request == null) {
				reply(ex, 400, "unknown oauth_token");
				return;
			}
			ex.getResponseHeaders().set("Location", request[0] + "?" + (refuse ? "denied=" + token
					: "oauth_token=" + token + "&oauth_verifier=" + request[1]));
			reply(ex, 302, "");
		});
		server.createContext("/oauth/access_token", ex -> {
			Map<String, String> p = params(ex);
			String[] request = requests.remove(String.valueOf(p.get("oauth_token")));
			if (request == null || !request[1].equals(p.get("oauth_verifier"))) {
				reply(ex, 401, "Invalid request token or verifier");
				return;
			}
			String token = "1-access-" + next();
			accessTokens.add(token);
			reply(ex, 200, "oauth_token=" + token + "&oauth_token_secret=secret-" + token + "&user_id=1&screen_name=standin");
		});
		server.createContext("/1.1/statuses/update.json", ex -> {
			Map<String, String> p = params(ex);
			if (!accessTokens.contains(p.get("oauth_token"))) {
				reply(ex, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
				return;
			}
			String text = p.get("status");
			statuses.add(text);
			String json = text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
			reply(ex, 200, "{\"id\":" + next() + ",\"text\":\"" + json + "\",\"created_at\":\"Mon Apr 01 00:00:00 +0000 2013\","
					+ "\"user\":{\"id\":1,\"name\":\"standin\",\"screen_name\":\"standin\"}}");
		});
		server.start();
	}

	/** Points twitter4j at this stand-in; call before twitter4j builds its first configuration. */
	public void pointTwitter4j() {
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		System.setProperty("twitter4j.restBaseURL", base + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
	}

	/** true: the user cancels on the authorization page. */
	public void refuse(boolean refuse) {
		this.refuse = refuse;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized int next() {
		return ++serial;
	}

	// the parameters of the query, the form body and the OAuth Authorization header together
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : (ex.getRequestURI().getRawQuery() + "&" + body).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) p.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		Matcher m = OAUTH_PARAM.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
		while (m.find()) p.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		return p;
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
