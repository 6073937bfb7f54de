/*
 * Robolectric tests of the table editor, plus the static helpers that SettingsTest and the widget
 * tests reuse. Each helper does one user step and then idles the main looper, so any work the
 * screen posted has run before the next assertion. open() and result() work as a pair: open()
 * builds the activity from the intent the parent just started, and result() hands the finished
 * child's result to MainActivity and reads back its "action" extra. The tests check the tables and
 * their cells in the database as well as on the screens.
 */
package jp.melvono.hiron.TimeTableUniv;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import jp.melvono.hiron.TimeTableUniv.database.TableNo;
import jp.melvono.hiron.TimeTableUniv.database.TableNoDataSource;
import jp.melvono.hiron.TimeTableUniv.database.TimeTableDataSource;
import jp.melvono.hiron.TimeTableUniv.util.MyAction;

/**
 * The table editor reached from the main screen's spinner. Its static helpers drive the
 * other screens' tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class TableNoEditActivityTest {

	/** The main screen on a fresh install, with the introduction it started taken off the queue. */
	static MainActivity main() {
		MainActivity main = MainActivityTest.launch();
		// Without this, the introduction's intent would be first in the queue and the next open()
		// would fail its class check.
		shadowOf(main).getNextStartedActivity();
		return main;
	}

	/** Builds the screen that the main screen (or another) has just started. */
	static <T extends Activity> T open(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// A different screen fails here. If nothing was started the intent is null and this call
		// throws.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Presses back on a screen and returns its "action" to the main screen. */
	static int back(MainActivity main, Activity child) {
		// Back goes straight to the child's onKeyDown, which must finish the child with a result
		// for result() to pass.
		child.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return result(main, child);
	}

	static int result(MainActivity main, Activity child) {
		assertTrue(child.isFinishing());
		Intent data = shadowOf(child).getResultIntent();
		// The result is always delivered with ACTIVITY_CREATE, whatever request started the child.
		// The idle lets MainActivity's redraw run.
		main.onActivityResult(MyAction.ACTIVITY_CREATE, shadowOf(child).getResultCode(), data);
		MainActivityTest.idle();
		// Returns -1 when the child set no "action".
		return data.getIntExtra("action", -1);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		MainActivityTest.idle();
	}

	/** Clicks the button labelled with this string (for buttons without an id). */
	static void button(Activity a, int text) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches any view whose text contains the label, ignoring case. Only
		// the first Button among the matches is clicked, and nothing is clicked if no Button
		// matches.
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) if (v instanceof Button) {
			v.performClick();
			break;
		}
		MainActivityTest.idle();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void pick(Activity a, int list, int position) {
		// The first idle lets the list's adapter fill before the click; the second runs what the
		// click posted.
		MainActivityTest.idle();
		shadowOf((ListView) a.findViewById(list)).performItemClick(position);
		MainActivityTest.idle();
	}

	/** Presses a button of the dialog on top. */
	static void press(int which) {
		// The latest dialog shown, which for a confirmation is the one on top.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		MainActivityTest.idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static List<TableNo> tables(Activity a) {
		TableNoDataSource ds = new TableNoDataSource(a);
		ds.open();
		List<TableNo> tables = ds.getAllTableNos();
		ds.close();
		return tables;
	}

	private static int cells(Activity a, TableNo table) {
		TimeTableDataSource ds = new TimeTableDataSource(a);
		ds.open();
		int cells = ds.getTimeTables(table.getId()).size();
		ds.close();
		return cells;
	}

	private static TableNoEditActivity editor(MainActivity main) {
		Spinner spinner = main.findViewById(R.id.timetable_no);
		// The spinner's last entry is not a table but the way into the editor: with four tables
		// the spinner holds five entries.
		spinner.setSelection(spinner.getCount() - 1);
		MainActivityTest.idle();
		return open(main, TableNoEditActivity.class);
	}

	/** Adds a table in the table editor, as from the main screen's spinner. */
	static void addTable(MainActivity main, String name) {
		TableNoEditActivity t = editor(main);
		type(t, R.id.name, name);
		click(t, R.id.plan_regist);
		back(main, t);
	}

	@Test
	public void addRenameCopyAndDeleteTablesAndTheSpinnerFollows() {
		MainActivityTest.addSubject("線形代数", "A101");
		MainActivity main = main();
		MainActivityTest.save(main, 1, 0, 0, "");
		TableNoEditActivity t = editor(main);

		// With no name nothing is added: the toast asks for a name and one table remains.
		click(t, R.id.plan_regist);
		assertEquals(t.getString(R.string.input_table_name), toast());
		assertEquals(1, tables(t).size());
		type(t, R.id.name, "後期");
		click(t, R.id.plan_regist);
		assertEquals(t.getString(R.string.add_done), toast());
		for (int copy : new int[] {BUTTON_POSITIVE, BUTTON_NEUTRAL, BUTTON_NEGATIVE}) { // A, B, A & B
			// Each pass copies table row 0, 時間割1, once for each dialog button.
			pick(t, R.id.list, 0);
			click(t, R.id.plan_copy);
			press(copy);
		}
		pick(t, R.id.list, 1);
		type(t, R.id.name, "秋学期");
		click(t, R.id.plan_regist);
		assertEquals("秋学期", ((ListView) t.findViewById(R.id.list)).getItemAtPosition(1).toString());
		// Row 1 is 後期, now renamed 秋学期, and it is deleted. That leaves 時間割1 and its three copies,
		// named with the suffixes -2, -3 and -4.
		pick(t, R.id.list, 1);
		click(t, R.id.plan_delete);
		press(BUTTON_POSITIVE);

		List<TableNo> tables = tables(t);
		List<String> names = new ArrayList<String>();
		for (TableNo table : tables) names.add(table.getName());
		assertEquals(List.of("時間割1", "時間割1-2", "時間割1-3", "時間割1-4"), names);
		// The POSITIVE copy got cells and an absent id other than 1. The NEUTRAL copy kept absent
		// id 1 but got no cells. The NEGATIVE copy kept both.
		assertNotEquals(1, tables.get(1).getAbsentId());
		assertEquals(1, tables.get(2).getAbsentId());
		assertEquals(1, tables.get(3).getAbsentId());
		assertEquals(List.of(1, 1, 0, 1), List.of(cells(t, tables.get(0)), cells(t, tables.get(1)),
				cells(t, tables.get(2)), cells(t, tables.get(3))));

		// Back returns action 2. Selecting spinner row 1, the POSITIVE copy, shows the copied
		// cell.
		assertEquals(2, back(main, t));
		Spinner spinner = main.findViewById(R.id.timetable_no);
		assertEquals(5, spinner.getCount());
		spinner.setSelection(1);
		MainActivityTest.idle();
		assertEquals(List.of("線形代数", "A101"), MainActivityTest.texts(MainActivityTest.cell(main, 1, 0)));
	}

	@Test
	public void theLastTableCannotBeDeleted() {
		MainActivity main = main();
		TableNoEditActivity t = editor(main);
		pick(t, R.id.list, 0);
		click(t, R.id.plan_delete);
		// The only table cannot be deleted, and back then returns action 0.
		assertEquals(t.getString(R.string.cant_delete_all), toast());
		assertEquals(1, tables(t).size());
		assertEquals(0, back(main, t));
	}
}
