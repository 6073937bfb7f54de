/*
 * Robolectric tests of Twitter login and the attendance tweet, run against a TwitterStandIn that
 * is started once for the class and stopped after the last test. login() walks the whole flow: the
 * settings screen starts TwitterLogin for a result, and TwitterLogin opens a browser VIEW intent.
 * The test then fetches that URL itself without following redirects and hands the 302 Location
 * back to TwitterLogin as a new intent, before delivering TwitterLogin's result to the settings
 * screen. attend() chooses today's weekday and a subject, fills today's first cell on a new main
 * screen and counts it up. The tests then compare the cell's counter line and the statuses
 * TwitterStandIn recorded.
 */
package jp.melvono.hiron.TimeTableUniv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import jp.melvono.hiron.TimeTableUniv.stubs.TwitterStandIn;
import jp.melvono.hiron.TimeTableUniv.util.MyPref;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Twitter login and the attendance tweet, against stubs' TwitterStandIn. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
	private static TwitterStandIn twitter;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// One instance serves every test in the class, so the per-test state is reset in reset().
		twitter = new TwitterStandIn();
		twitter.pointTwitter4j();
	}

	@AfterClass
	public static void stopStandIn() {
		twitter.stop();
	}

	@Before
	public void reset() {
		// The recorded statuses and the refusal switch persist between tests, so each test starts
		// with no statuses and with refusal off.
		twitter.statuses.clear();
		twitter.refuse(false);
	}

	@Test
	public void loginStoresTokenAndScreenSaysSo() throws Exception {
		SettingTwitterActivity setting = login();
		// The stored token must be one that TwitterStandIn issued, and both the screen text and
		// the toast report success.
		assertTrue(twitter.accessTokens.contains(MyPref.loadOAuthToken(setting).getToken()));
		assertEquals("認証済みです。", text(setting.findViewById(R.id.tweetLogin_explain)));
		assertEquals(setting.getString(R.string.auth_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedLoginClearsToken() throws Exception {
		login();
		// The first login stores a token. With refusal on, the second login must clear it rather
		// than keep the old one.
		twitter.refuse(true);
		SettingTwitterActivity setting = login();
		assertNull(MyPref.loadOAuthToken(setting));
		assertEquals(setting.getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void presenceTodayIsTweeted() throws Exception {
		login();
		settings(true, "です");
		assertEquals("1/0/0", attend(R.id.presence));
		// The tweet is the subject, then に出席, then the suffix, then the tag with a trailing space.
		assertEquals(List.of("線形代数に出席です #大学生の時間割！ "), twitter.statuses);
	}

	@Test
	public void switchOffTweetsNothing() throws Exception {
		login();
		settings(false, "です");
		assertEquals("1/0/0", attend(R.id.presence));
		assertTrue(twitter.statuses.isEmpty());
	}

	@Test
	public void twoCountersTweetNothing() throws Exception {
		login();
		settings(true, "");
		// Counting presence and absence in a single OK tweets nothing, even with the switch on.
		assertEquals("1/1/0", attend(R.id.presence, R.id.absent));
		assertTrue(twitter.statuses.isEmpty());
	}

	// login button -> TwitterLogin -> authorization page as a browser opens it -> callback
	private SettingTwitterActivity login() throws Exception {
		SettingTwitterActivity setting = Robolectric.buildActivity(SettingTwitterActivity.class).setup().get();
		setting.findViewById(R.id.tweetLogin).performClick();
		// The request intent is kept so that receiveResult can match it later.
		Intent request = shadowOf(setting).getNextStartedActivityForResult().intent;
		ActivityController<TwitterLogin> login = Robolectric.buildActivity(TwitterLogin.class, request).setup();
		Intent browser = shadowOf(login.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// The 302 is not followed, so its Location, the callback a browser would open next, can be
		// handed to TwitterLogin.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		// newIntent delivers the callback to the running TwitterLogin, which must then finish.
		login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
		assertTrue(login.get().isFinishing());
		shadowOf(setting).receiveResult(request, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
		return setting;
	}

	private void settings(boolean presence, String suffix) {
		SettingTwitterActivity setting = Robolectric.buildActivity(SettingTwitterActivity.class).setup().get();
		CheckBox box = setting.findViewById(R.id.presence);
		// performClick toggles the box, so it is clicked only when its state differs from the one
		// wanted.
		if (box.isChecked() != presence) box.performClick();
		((EditText) setting.findViewById(R.id.TweetTermination)).setText(suffix);
		setting.findViewById(R.id.TweetTerminationButton).performClick();
	}

	// puts a subject into today's first period, then counts up and presses OK; returns the cell's counter line
	private String attend(int... counters) {
		int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; // Monday 1 .. Sunday 7
		// Sunday gives (1+5)%7+1 = 7 and Monday gives (2+5)%7+1 = 1. The weekday boxes count from
		// 0, hence today - 1. setChecked, unlike a click, leaves an already chosen day chosen.
		SettingWeekActivity week = Robolectric.buildActivity(SettingWeekActivity.class).setup().get();
		((CheckBox) week.findViewById(id(week, "setting_week" + (today - 1)))).setChecked(true);
		week.findViewById(R.id.week_regist).performClick();
		SettingSubjectActivity subject = Robolectric.buildActivity(SettingSubjectActivity.class).setup().get();
		((EditText) subject.findViewById(R.id.subject_name)).setText("線形代数");
		subject.findViewById(R.id.subject_add).performClick();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup column = main.findViewById(id(main, "table_main" + today));
		// The column's first child is the first period's cell.
		column.getChildAt(0).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.timetable_subject)).setSelection(0);
		ok(dialog);
		column.getChildAt(0).performClick();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// In each counter's row, the child at index 2 is the one tapped to count it up; presence
		// and then absent give "1/1/0".
		for (int counter : counters) ((ViewGroup) dialog.findViewById(counter).getParent()).getChildAt(2).performClick();
		ok(dialog);
		// Child 1 of the cell holds the counter line.
		return text(((ViewGroup) column.getChildAt(0)).getChildAt(1));
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles so that whatever OK posted has run before the grid or the statuses are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int id(Activity activity, String name) {
		// Looks up an id by name, e.g. "table_main1" on a Monday; the result is 0 when no such id
		// exists.
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	private static String text(Object view) {
		return ((TextView) view).getText().toString();
	}
}
