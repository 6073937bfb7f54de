/*
 * Robolectric tests that place home-screen widgets through ShadowAppWidgetManager, configure them
 * in WidgetConfigure with taps on ids and OK, and read back the views the providers render.
 * Time-dependent cases rely on clock(), which shifts the default time zone so that
 * Calendar.getInstance() reads a chosen local time. setUp sets 14:30 before every test, and
 * restoreZone brings back the zone saved when the instance was made. Timetables are built on the
 * main screen with the MainActivityTest helpers. Attendance is checked in the database through
 * Absent and History rows, and widget timers through ShadowAlarmManager's scheduled alarms.
 */
package jp.melvono.hiron.TimeTableUniv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.melvono.hiron.TimeTableUniv.database.Absent;
import jp.melvono.hiron.TimeTableUniv.database.AbsentDataSource;
import jp.melvono.hiron.TimeTableUniv.database.History;
import jp.melvono.hiron.TimeTableUniv.database.MySQLiteHelper;
import jp.melvono.hiron.TimeTableUniv.database.SubjectDataSource;

/**
 * Home-screen widgets. ShadowAppWidgetManager plays the home screen: it places a widget
 * (onUpdate) and the test then goes through WidgetConfigure as the home screen starts it; the
 * timetable is made on the main screen as a user makes it.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * Captured when JUnit creates the instance for a test, before setUp moves the zone, so
	 * restoreZone can put the original back.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private Application app;
	private ShadowAppWidgetManager home;
	private AlarmManager alarmManager;
	/** The row of WidgetConfigure's table list that place() picks. */
	private int table;

	@Before
	public void setUp() {
		// Each test starts at local 14:30, which is before the 15:00 switch in the switch-hour
		// test.
		clock(14, 30);
		app = RuntimeEnvironment.getApplication();
		home = shadowOf(AppWidgetManager.getInstance(app));
		alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** The code reads the time by Calendar.getInstance(): a default zone puts the local time near hh:mm. */
	static void clock(int hh, int mm) {
		long now = System.currentTimeMillis() / 60000 % 1440;
		// Example: now 1000 (16:40 UTC), target 870 (14:30): 870-1000 = -130, %1440 = -130, +1440
		// = 1310, +720 = 2030, %1440 = 590, -720 = -130, giving "GMT-02:10". The added 1440 undoes
		// Java's signed %, and the ±720 keeps the offset within -720..719.
		long off = ((hh * 60 + mm - now) % 1440 + 1440 + 720) % 1440 - 720;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60)));
	}

	/** The main screen's column (1 = Monday .. 7 = Sunday) of today plus the given days. */
	static int column(int plusDays) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, plusDays);
		// Calendar.add carries across month and year ends. Sunday (1) maps to 7 and Monday (2) to
		// 1.
		return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
	}

	/** All seven days shown (weekday settings), the subject 英語 (room E1), then the main screen. */
	static MainActivity everyDay() {
		SettingWeekActivity w = Robolectric.buildActivity(SettingWeekActivity.class).setup().get();
		// The first five days start chosen, so clicking 5 and 6 makes all seven days shown.
		w.findViewById(R.id.setting_week5).performClick();
		w.findViewById(R.id.setting_week6).performClick();
		w.findViewById(R.id.week_regist).performClick();
		MainActivityTest.addSubject("英語", "E1");
		return MainActivityTest.launch();
	}

	static View find(View v, String text) {
		// Searches depth first for an exact text match and returns null if no view matches.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** Starts WidgetConfigure for a placed widget as the home screen does. */
	static WidgetConfigure configure(int id) {
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return Robolectric.buildActivity(WidgetConfigure.class, configure).setup().get();
	}

	/** Places a widget as a home screen does, then sets it up in WidgetConfigure with the given taps and OK. */
	int place(Class<? extends AppWidgetProvider> provider, int initialLayout, int... taps) {
		int id = home.createWidget(provider, initialLayout);
		WidgetConfigure c = configure(id);
		// Picks row `table`, which is 0 unless a test sets it first.
		TableNoEditActivityTest.pick(c, R.id.widget_list, table);
		for (int tap : taps) c.findViewById(tap).performClick();
		// OK is found by its whole text, since find() matches exactly.
		find(c.getWindow().getDecorView(), c.getString(R.string.ok)).performClick();
		MainActivityTest.idle();
		// WidgetConfigure must answer RESULT_OK with the same widget id, which is what the home
		// screen checks before keeping the widget.
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertEquals(id, shadowOf(c).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		return id;
	}

	List<String> shown(int widget) {
		return MainActivityTest.texts(home.getViewFor(widget));
	}

	@Test
	public void aWeekWidgetShowsTheGridOfTheMainScreenAndFollowsItsChanges() {
		MainActivityTest.addSubject("線形代数", "A101");
		MainActivity a = MainActivityTest.launch();
		MainActivityTest.save(a, 1, 0, 0, "");
		int id = place(WidgetProvider22.class, R.layout.widget2, R.id.title, R.id.room, R.id.timeline, R.id.time);

		View w = home.getViewFor(id);
		assertTrue(shown(id).containsAll(List.of("時間割1", "1限", "9:00-\n10:30")));
		// With the default weekdays, the Saturday column col6 is hidden.
		assertEquals(View.GONE, w.findViewById(R.id.col6).getVisibility());
		View grid = ((ViewGroup) w.findViewById(R.id.widget_row_base)).getChildAt(0);
		ViewGroup monday = grid.findViewById(R.id.col1);
		// The five periods give Monday five children.
		assertEquals(5, monday.getChildCount());
		assertEquals(List.of("線形代数", "A101"), MainActivityTest.texts(monday.getChildAt(0)));

		MainActivityTest.save(a, 1, 1, 0, "");
		MainActivityTest.save(a, 3, 4, 0, "C3");
		// The view is read again because the provider pushed new views after the saves, without
		// another onUpdate from the test.
		grid = ((ViewGroup) home.getViewFor(id).findViewById(R.id.widget_row_base)).getChildAt(0);
		// With 線形代数 in Monday's first two periods the column has 4 children, so the two equal
		// neighbours are drawn as one.
		assertEquals(4, ((ViewGroup) grid.findViewById(R.id.col1)).getChildCount());
		// Wednesday's fifth period shows the room given to save, C3, in place of the subject's
		// A101.
		assertEquals(List.of("線形代数", "C3"), MainActivityTest.texts(((ViewGroup) grid.findViewById(R.id.col3)).getChildAt(4)));
	}

	@Test
	public void aDayWidgetShowsTodaysPeriodsWithTheChosenItems() {
		MainActivity a = everyDay();
		MainActivityTest.save(a, column(0), 1, 0, "");
		MainActivityTest.save(a, column(1), 0, 0, "明日");
		MainActivityTest.addSubject("物理", "");
		MainActivityTest.save(a, column(0), 2, 1, "");
		SubjectDataSource subjects = new SubjectDataSource(app);
		subjects.open();
		subjects.deleteSubject(2); // its cell in 3限 stays behind, with no subject to draw
		subjects.close();
		int id = place(WidgetProvider12.class, R.layout.widget1, R.id.type_day, R.id.title, R.id.room, R.id.absent);
		String today = app.getResources().getStringArray(R.array.weekname)[column(0) - 1];
		// Only today's filled period with a subject to draw appears, which is 2限 with 英語. The
		// empty periods, the 3限 cell whose subject is gone and tomorrow's 明日 are all left out, and
		// the room line keeps a trailing space.
		assertEquals(List.of("[" + today + "] 時間割1", "10:40〜12:10 [2限]", "英語", "出:0 欠:0 遅:0", "教室:E1 "), shown(id));
	}

	@Test
	public void aDayCellOpensWidgetActivityWhoseOkStoresTheCountersAndAHistoryRow() {
		MainActivity a = everyDay();
		MainActivityTest.save(a, column(0), 0, 0, "");
		int id = place(WidgetProvider13.class, R.layout.widget1, R.id.type_day, R.id.absent);

		AlertDialog d = openCell(id);
		MainActivityTest.up(d, R.id.presence);
		MainActivityTest.up(d, R.id.late);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainActivityTest.idle();

		Absent totals = MainActivityTest.totals(app);
		assertEquals(1, totals.getPresence());
		assertEquals(1, totals.getLate());
		List<History> history = MainActivityTest.history(app);
		assertEquals(1, history.size());
		assertEquals(1, history.get(0).getPresence());
		assertEquals(1, history.get(0).getLate());
		// The history row names period 1 and is dated today as yyyy/MM/dd with the weekday name in
		// brackets.
		assertEquals(1, history.get(0).getTlNo());
		Calendar now = Calendar.getInstance();
		String today = app.getResources().getStringArray(R.array.weekname)[column(0) - 1];
		assertEquals(String.format("%d/%02d/%02d(%s)", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE), today), history.get(0).getDate());
		// The widget redraws with the new counts.
		assertTrue(shown(id).contains("出:1 欠:0 遅:1"));

		// a subject with no attendance row yet for the table's group gets one of its own
		AbsentDataSource absent = new AbsentDataSource(app);
		absent.open();
		// Removes subject 1's attendance row, so the next OK has no row to add to.
		absent.deleteSubject(1);
		absent.close();
		d = openCell(id);
		MainActivityTest.up(d, R.id.absent);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainActivityTest.idle();
		// The new row starts from zero, so only the one absence shows.
		assertTrue(shown(id).contains("出:0 欠:1 遅:0"));
	}

	/** Taps 英語 on the widget as a user does and returns the WidgetActivity intent that the tap starts. */
	private Intent tapCell(int widget) {
		// The click handler sits on an ancestor of the text, so the search climbs until it reaches
		// a view that has one.
		View cell = find(home.getViewFor(widget), "英語");
		while (!cell.hasOnClickListeners()) cell = (View) cell.getParent();
		cell.performClick();
		// The tap starts WidgetActivity from the application, so it is taken from the
		// application's queue.
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(WidgetActivity.class.getName(), opened.getComponent().getClassName());
		return opened;
	}

	/** Opens the WidgetActivity dialog that tapping 英語 on the widget starts. */
	private AlertDialog openCell(int widget) {
		Intent opened = tapCell(widget);
		// Reset so that the dialog returned is the one WidgetActivity shows, not one left by the
		// main screen.
		ShadowDialog.reset();
		Robolectric.buildActivity(WidgetActivity.class, opened).setup();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void aConfigurationThatCannotReadTheTablesPlacesNoWidget() {
		// A directory in place of the database file makes the database impossible to open.
		app.getDatabasePath(MySQLiteHelper.DATABASE_NAME).mkdirs(); // a database that cannot be opened
		int id = home.createWidget(WidgetProvider12.class, R.layout.widget1);
		WidgetConfigure c = configure(id);
		// WidgetConfigure gives up at once with RESULT_CANCELED, and loadWidget then finds nothing
		// for the id and returns -1.
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
		assertEquals(-1, WidgetConfigure.loadWidget(app, id));
	}

	@Test
	public void dayCellsOfTwoWidgetsOpenTheirOwnCells() {
		MainActivity a = everyDay();
		MainActivityTest.save(a, column(0), 0, 0, "");
		TableNoEditActivityTest.addTable(a, "後期"); // its periods are rows 6..10
		TableNoEditActivityTest.addTable(a, "集中"); // and these 11..15
		((Spinner) a.findViewById(R.id.timetable_no)).setSelection(2);
		MainActivityTest.idle();
		MainActivityTest.save(a, column(0), 0, 0, "");
		// place() reads table: the first widget takes row 2, 集中, and the second takes row 0.
		table = 2;
		int first = place(WidgetProvider13.class, R.layout.widget1, R.id.type_day);
		table = 0;
		place(WidgetProvider13.class, R.layout.widget1, R.id.type_day);

		Intent opened = tapCell(first);
		// The first widget's cell carries table number 3 for row 2 and period id 11, the first of
		// 集中's periods, not the second widget's values.
		assertEquals(3, opened.getIntExtra("timetable_no", 0));
		assertEquals(11, opened.getIntExtra("timeline_id", 0));
	}

	@Test
	public void aScrollingDayWidgetListsTodaysPeriodsThroughItsService() {
		MainActivity a = everyDay();
		MainActivityTest.save(a, column(0), 0, 0, "");
		int id = place(WidgetProvider14.class, R.layout.widget1, R.id.type_day, R.id.scrollable, R.id.room);

		ListView list = home.getViewFor(id).findViewById(R.id.listview);
		// The list is a RemoteViewsAdapter, whose intent names the service that supplies the rows.
		Intent service = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(ListViewAppWidgetRemoteViewsService.class, service)
				.create().get().onGetViewFactory(service);
		// Called in the order the system uses, onCreate and then onDataSetChanged, before any row
		// is read.
		rows.onCreate();
		rows.onDataSetChanged();
		// Unlike the plain day widget, the list has a row for each of the five periods, empty ones
		// included, and an empty row still shows planLinearLayout.
		assertEquals(5, rows.getCount());
		assertEquals(List.of("9:00〜10:30 [1限]", "英語", "教室:E1"), MainActivityTest.texts(rows.getViewAt(0).apply(app, new FrameLayout(app))));
		View blank = rows.getViewAt(1).apply(app, new FrameLayout(app));
		assertEquals(View.VISIBLE, blank.findViewById(R.id.planLinearLayout).getVisibility());
	}

	@Test
	public void theSwitchHourTurnsTheDayViewToTomorrowWhenItsTimerFires() throws Exception {
		MainActivity a = everyDay();
		MainActivityTest.save(a, column(0), 0, 0, "今日");
		MainActivityTest.save(a, column(1), 0, 0, "明日");
		int id = place(WidgetProvider21.class, R.layout.widget2, R.id.type_day, R.id.room,
				R.id.up_btn, R.id.up_btn, R.id.up_btn, R.id.up_btn);
		assertTrue(shown(id).contains("教室:今日 "));

		// After the four up_btn taps, the one alarm is set for 15:00 today and repeats daily.
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
		assertEquals(1, alarms.size());
		Calendar switchAt = Calendar.getInstance();
		switchAt.set(Calendar.HOUR_OF_DAY, 15);
		switchAt.set(Calendar.MINUTE, 0);
		switchAt.set(Calendar.SECOND, 0);
		// Compared in whole seconds, because switchAt keeps the current milliseconds.
		assertEquals(switchAt.getTimeInMillis() / 1000, alarms.get(0).triggerAtTime / 1000);
		assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).interval);

		// The clock is moved past 15:00 before the alarm fires, so the view switches to tomorrow's
		// cell.
		clock(15, 30);
		// send() runs the alarm's PendingIntent at once.
		alarms.get(0).operation.send();
		MainActivityTest.idle();
		assertTrue(shown(id).contains("教室:明日 "));
	}

	@Test
	public void timersAreSetForConfiguredWidgetsOnlyAndComeBackAfterABoot() throws Exception {
		MainActivityTest.addSubject("線形代数", "A101");
		MainActivity a = MainActivityTest.launch();
		MainActivityTest.save(a, 1, 0, 0, "");
		// An unconfigured widget gets onUpdate but shows no subject and, as the single alarm below
		// shows, gets no timer.
		int unconfigured = home.createWidget(WidgetProvider31.class, R.layout.widget2);
		assertFalse(shown(unconfigured).contains("線形代数"));
		int id = place(WidgetProvider44.class, R.layout.widget2);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
		assertEquals(1, alarms.size());
		Intent fires = shadowOf(alarms.get(0).operation).getSavedIntent();
		// The configured widget's timer goes to WidgetUpdateReceiver with its id and is due at the
		// next midnight.
		assertEquals(WidgetUpdateReceiver.class.getName(), fires.getComponent().getClassName());
		assertEquals(id, fires.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		Calendar midnight = Calendar.getInstance();
		midnight.add(Calendar.DAY_OF_MONTH, 1);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		assertEquals(midnight.getTimeInMillis() / 1000, alarms.get(0).triggerAtTime / 1000);

		// A reboot or an update of the app clears alarms; another app's update leaves them cleared.
		alarmManager.cancel(alarms.get(0).operation);
		// An update of another package leaves the cancelled alarm gone, while BOOT_COMPLETED and
		// ACTION_MY_PACKAGE_REPLACED each set it again.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
		MainActivityTest.idle();
		assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		MainActivityTest.idle();
		assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
		alarmManager.cancel(shadowOf(alarmManager).getScheduledAlarms().get(0).operation);
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		MainActivityTest.idle();
		assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
	}
}
