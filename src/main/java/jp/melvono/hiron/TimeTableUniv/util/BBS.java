/*
 * Talks to the board over plain HttpURLConnection, calling open() to build each request's URL from
 * the resource and set timeouts. list parses the plain-text response line by line into maps keyed
 * by KEYS. insert sends one form-encoded POST. Both call permitNetwork first, print any exception,
 * and report the result as a boolean instead of throwing.
 */
package jp.melvono.hiron.TimeTableUniv.util;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.melvono.hiron.TimeTableUniv.R;

/**
 * ユーザー掲示板とのやりとり。掲示板のアドレスは文字列リソース bbs_url。
 * 一覧: GET bbs_url/list?start=S&count=N。1 行に 1 件、新しい順。
 * 項目は KEYS の順に URL エンコードしてタブで区切る。
 * 書き込み: POST bbs_url/insert に user, title, message をフォーム形式で送る。
 */
public class BBS {
	/**
	 * Field order on each response line; the number of keys is also the exact field count a line
	 * must have to be used.
	 */
	private static final String[] KEYS = { "title", "date", "user", "message" };
	/**
	 * Milliseconds, applied separately to connect and to each read, so one request can take longer
	 * than 10 seconds in total.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * start 件目から count 件を posts の後ろに追加する。1 件でも追加できたら true。
	 */
	public boolean list(Context context, ArrayList<Map<String, Object>> posts, int start, int count) {
		permitNetwork();
		HttpURLConnection con = null;
		boolean added = false;
		try {
			con = open(context, "/list?start=" + start + "&count=" + count);
			// Any status other than 200 returns false before reading, leaving posts unchanged.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// The -1 limit keeps trailing empty fields, so "t\td\tu\t" still gives 4 fields
				// with an empty message instead of 3.
				String[] fields = line.split("\t", -1);
				// Lines with the wrong field count are skipped silently instead of failing the
				// whole list.
				if (fields.length != KEYS.length)
					continue;
				Map<String, Object> map = new HashMap<String, Object>();
				for (int i = 0; i < KEYS.length; i++)
					map.put(KEYS[i], URLDecoder.decode(fields[i], "UTF-8"));
				posts.add(map);
				added = true;
			}
		} catch (Exception e) {
			// Posts added before an error stay in the list, and the method still returns true if
			// at least one was added.
			e.printStackTrace();
		} finally {
			if (con != null)
				con.disconnect();
		}
		return added;
	}

	/**
	 * 1 件書き込む。掲示板が受け付けたら true。
	 */
	public boolean insert(Context context, String user, String title, String message) {
		permitNetwork();
		HttpURLConnection con = null;
		try {
			// Each value is URL-encoded so "&" or "=" inside a field cannot split the form; for
			// example, "a b&c" is sent as "a+b%26c".
			byte[] body = ("user=" + URLEncoder.encode(user, "UTF-8")
					+ "&title=" + URLEncoder.encode(title, "UTF-8")
					+ "&message=" + URLEncoder.encode(message, "UTF-8")).getBytes("UTF-8");
			con = open(context, "/insert");
			// Turning on output makes HttpURLConnection send the request as a POST.
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = con.getOutputStream();
			try {
				out.write(body);
			} finally {
				// The body stream is closed before reading the response code, which is what sends
				// the request.
				out.close();
			}
			return con.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (con != null)
				con.disconnect();
		}
	}

	private HttpURLConnection open(Context context, String path) throws Exception {
		// The path is appended directly, so bbs_url must not end with "/".
		HttpURLConnection con = (HttpURLConnection) new URL(context.getString(R.string.bbs_url) + path).openConnection();
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		return con;
	}

	private void permitNetwork() {
		//API 10以上ならStrictModeの制限を解除する
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			// UIスレッドから呼ばれるので、Tweet と同じく制限を外す
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			// The relaxed policy stays on the calling thread after this method returns.
			StrictMode.setThreadPolicy(policy);
		}
	}
}
