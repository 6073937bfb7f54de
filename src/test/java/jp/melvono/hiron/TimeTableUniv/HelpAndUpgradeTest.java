package jp.melvono.hiron.TimeTableUniv;

import static jp.melvono.hiron.TimeTableUniv.TableNoEditActivityTest.click;
import static jp.melvono.hiron.TimeTableUniv.TableNoEditActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.melvono.hiron.TimeTableUniv.database.MySQLiteHelper;

/** The help pages from the menu, and the upgrade of an old database at start. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndUpgradeTest {

	@Test
	public void helpShowsFivePagesAndTheFifthTapCloses() {
		MainActivity main = TableNoEditActivityTest.main();
		shadowOf(main).clickMenuItem(R.id.menu_help);
		IntroductionActivity h = open(main, IntroductionActivity.class);
		ImageView image = h.findViewById(R.id.image);
		int[] pages = {R.drawable.introduction1, R.drawable.introduction2, R.drawable.introduction3,
				R.drawable.introduction4, R.drawable.introduction5};
		// Before each click the page shows the expected drawable and the screen is still open, so
		// the first four clicks move on and the fifth one closes.
		for (int page : pages) {
			assertEquals(page, shadowOf(image.getBackground()).getCreatedFromResId());
			assertFalse(h.isFinishing());
			click(h, R.id.OK);
		}
		// After the last page the button reads as a way into the app and the activity is
		// finishing.
		assertEquals("アプリへ", ((Button) h.findViewById(R.id.OK)).getText().toString());
		assertTrue(h.isFinishing());
	}

	/**
	 * Writes a database as an old version left it (weekdays, one period, one table, one subject
	 * in Monday's first cell) plus the given statements, and the old version's code.
	 */
	private static void oldInstall(int versionCode, String subjectColumns, String... more) {
		Context c = RuntimeEnvironment.getApplication();
		File file = c.getDatabasePath(MySQLiteHelper.DATABASE_NAME);
		// The database directory may not exist yet on a fresh install, and openOrCreateDatabase
		// needs its parent folder to exist.
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("create table week(_id integer primary key autoincrement, tableno integer, no integer, name text default '', available integer)");
		// Days 1 to 5 are marked available and 6 and 7 are not, matching a weekday-only table.
		for (int i = 1; i <= 7; i++) db.execSQL("insert into week(tableno, no, available) values (1, ?, ?)", new Object[] {i, i < 6 ? 1 : 0});
		db.execSQL("create table timeline(_id integer primary key autoincrement, tableno integer, no integer, name text, s_time text, e_time text, spare_int integer, spare_str text)");
		db.execSQL("insert into timeline(tableno, no, name, s_time, e_time) values (1, 1, '1限', '9:00', '10:30')");
		db.execSQL("create table timetable(_id integer primary key autoincrement, tableno integer, week_no integer, tl_no integer, sub_id integer, teacher text default '', room text default '', memo text default '', spare_int integer, spare_str text)");
		db.execSQL("insert into timetable(tableno, week_no, tl_no, sub_id) values (1, 1, 1, 1)");
		// The tableno table is made with the app's own DATABASE_CREATE6 statement, so only its
		// rows come from the tests' extra statements.
		db.execSQL(MySQLiteHelper.DATABASE_CREATE6);
		db.execSQL("create table subject(_id integer primary key autoincrement, name text, teacher text default '', room text default '', memo text default '',"
				+ " color integer, backcolor integer, presence integer, absent integer, late integer, spare_int integer, spare_str text" + subjectColumns + ")");
		// The subject holds counts presence 2, absent 1 and late 0, which an upgrade that copies
		// subject counts must show as 2/1/0.
		db.execSQL("insert into subject(name, room, color, backcolor, presence, absent, late, spare_int) values ('英語', 'E1', 3, 0, 2, 1, 0, 0)");
		for (String sql : more) db.execSQL(sql);
		// Version 1 makes the app's helper treat the file as an old schema on its next open.
		db.setVersion(1);
		db.close();
		// commit writes the preference at once, so the activity launched next reads the old
		// version code.
		PreferenceManager.getDefaultSharedPreferences(c).edit().putInt("VersionCode", versionCode).commit();
	}

	private static List<String> columns(String table) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath(MySQLiteHelper.DATABASE_NAME).getPath(), null, 0);
		List<String> names = new ArrayList<String>();
		// Column 1 of each table_info row is the column name, so the result lists a table's
		// columns in order.
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (c.moveToNext()) names.add(c.getString(1));
		c.close();
		db.close();
		return names;
	}

	@Test
	public void anUpgradeFromBelow40AddsAbsenceAndHistoryTablesAndCarriesTheCountsOver() {
		oldInstall(30, "", "insert into tableno(_id, name) values (1, '前期')");
		MainActivity main = MainActivityTest.launch();
		assertFalse(main.isFinishing());
		// Nothing is started on launch, so an upgraded install does not get the first-run
		// introduction.
		assertNull(shadowOf(main).getNextStartedActivity());
		// The first Monday cell shows 2/1/0, the counts stored in the old subject row, now read
		// after the upgrade.
		assertEquals(List.of("英語", "2/1/0", "E1"), MainActivityTest.texts(MainActivityTest.cell(main, 1, 0)));
		assertTrue(columns("subject").containsAll(List.of("noclass", "authorized", "early")));
		assertTrue(columns("absent").containsAll(List.of("absentgroup_id", "noclass", "authorized", "early")));
		assertTrue(columns("history").containsAll(List.of("tl_no", "authorized", "early")));
		// absentgroup is expected with exactly these three columns and in this order.
		assertEquals(List.of("_id", "spare_int", "spare_str"), columns("absentgroup"));
	}

	@Test
	public void anUpgradeFromBelow120AddsTheAuthorizedAndEarlyColumns() {
		// Here the absent table already holds counts presence 4, absent 0 and late 1, different
		// from the subject row's 2/1/0.
		oldInstall(100, ", noclass integer",
				"insert into tableno(_id, name, spare_int) values (1, '前期', 1)",
				"create table absentgroup(_id integer primary key autoincrement, spare_int integer, spare_str text)",
				"insert into absentgroup(_id) values (1)",
				"create table absent(_id integer primary key autoincrement, absentgroup_id integer, subject_id integer, presence integer, absent integer, late integer, noclass integer)",
				"insert into absent(absentgroup_id, subject_id, presence, absent, late, noclass) values (1, 1, 4, 0, 1, 0)",
				"create table history(_id integer primary key autoincrement, date text, tableno integer, week_tl text, tl_no integer, sub_id integer, presence integer, absent integer, late integer, noclass integer)");
		MainActivity main = MainActivityTest.launch();
		// The cell shows 4/0/1, so after this upgrade the counts come from the absent table rather
		// than from the subject row.
		assertEquals(List.of("英語", "4/0/1", "E1"), MainActivityTest.texts(MainActivityTest.cell(main, 1, 0)));
		for (String table : new String[] {"subject", "absent", "history"})
			assertTrue(table, columns(table).containsAll(List.of("noclass", "authorized", "early")));
	}
}
