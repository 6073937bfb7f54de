/*
 * Static getters and setters over the default SharedPreferences, each with a fixed string key and
 * a built-in default. Every write uses commit, which saves to disk before returning. setRestore is
 * the only instance method.
 */
package jp.melvono.hiron.TimeTableUniv.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import twitter4j.auth.AccessToken;

/**
 * アプリの設定値（SharedPreferences）の読み書き。
 */
public class MyPref {

	private static SharedPreferences pref(Context context) {
		// Looked up on every call instead of cached, so each accessor works with any Context.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static void putBoolean(Context context, String key, boolean value) {
		// commit blocks until the value is on disk.
		pref(context).edit().putBoolean(key, value).commit();
	}

	private static void putString(Context context, String key, String value) {
		pref(context).edit().putString(key, value).commit();
	}

	//表示中の時間割
	public static int getTableNo(Context context) {
		// Timetable 1 is used until a number is saved.
		return pref(context).getInt("TableNo", 1);
	}

	public static void saveTableNo(Context context, int no) {
		pref(context).edit().putInt("TableNo", no).commit();
	}

	//時間割のロック
	public static boolean isLockTable(Context context) {
		return pref(context).getBoolean("LockTable", false);
	}

	public static void lockTable(Context context, boolean lock) {
		putBoolean(context, "LockTable", lock);
	}

	//ツイートのON/OFF
	public static boolean getTweetPresence(Context context) {
		// Every tweet flag defaults to false, so tweeting is off until it is turned on.
		return pref(context).getBoolean("TweetPresence", false);
	}

	public static void saveTweetPresence(Context context, boolean on) {
		putBoolean(context, "TweetPresence", on);
	}

	public static boolean getTweetAbsent(Context context) {
		return pref(context).getBoolean("TweetAbsent", false);
	}

	public static void saveTweetAbsent(Context context, boolean on) {
		putBoolean(context, "TweetAbsent", on);
	}

	public static boolean getTweetLate(Context context) {
		return pref(context).getBoolean("TweetLate", false);
	}

	public static void saveTweetLate(Context context, boolean on) {
		putBoolean(context, "TweetLate", on);
	}

	public static boolean getTweetNoClass(Context context) {
		return pref(context).getBoolean("TweetNoClass", false);
	}

	public static void saveTweetNoClass(Context context, boolean on) {
		putBoolean(context, "TweetNoClass", on);
	}

	public static boolean getTweetEarly(Context context) {
		return pref(context).getBoolean("TweetEarly", false);
	}

	public static void saveTweetEarly(Context context, boolean on) {
		putBoolean(context, "TweetEarly", on);
	}

	public static boolean getTweetAuthorized(Context context) {
		return pref(context).getBoolean("TweetAuthorized", false);
	}

	public static void saveTweetAuthorized(Context context, boolean on) {
		putBoolean(context, "TweetAuthorized", on);
	}

	//ツイート末尾の文字列
	public static String loadTweetTermination(Context context) {
		// "" when unset.
		return pref(context).getString("TweetTermination", "");
	}

	public static void saveTweetTermination(Context context, String termination) {
		putString(context, "TweetTermination", termination);
	}

	//Twitterのアクセストークン（未認証ならnull）
	public static AccessToken loadOAuthToken(Context context) {
		// Both parts must be present; if either is missing, null means not signed in.
		String token = pref(context).getString("OAuthToken", null);
		String secret = pref(context).getString("OAuthTokenSecret", null);
		if (token == null || secret == null)
			return null;
		return new AccessToken(token, secret);
	}

	public static void saveTweetParam(Context context, String token, String secret) {
		// Token and secret are written in one edit, so loadOAuthToken finds both or neither.
		pref(context).edit().putString("OAuthToken", token).putString("OAuthTokenSecret", secret).commit();
	}

	//掲示板のユーザー名
	public static String loadUser(Context context) {
		// "" when no user name has been saved.
		return pref(context).getString("User", "");
	}

	public static void saveUserAndPass(Context context, String user, String pass) {
		// User and "Pass" are written together in one commit.
		pref(context).edit().putString("User", user).putString("Pass", pass).commit();
	}

	//DBのバックアップを設定する
	public static void setBackup(Context context) {
		// Only ever sets the flag to true.
		putBoolean(context, "Backup", true);
	}

	//起動時のリストアを設定する
	public void setRestore(Context context) {
		// Needs a MyPref instance, unlike every other method here.
		putBoolean(context, "Restore", true);
	}
}
