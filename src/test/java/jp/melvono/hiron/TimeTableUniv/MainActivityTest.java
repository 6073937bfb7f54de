/*
 * Drives MainActivity through its views as a user would: tapping cells, filling the cell dialog
 * and pressing OK. Also holds static helpers that the other test classes reuse. COLUMNS maps index
 * 0 to the period labels and 1 to 7 to the day columns. cell, tap and save address a cell by that
 * column and a row within it. totals and history read the database directly to check what the
 * dialog stored.
 */
package jp.melvono.hiron.TimeTableUniv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.melvono.hiron.TimeTableUniv.database.Absent;
import jp.melvono.hiron.TimeTableUniv.database.AbsentDataSource;
import jp.melvono.hiron.TimeTableUniv.database.History;
import jp.melvono.hiron.TimeTableUniv.database.HistoryDataSource;
import jp.melvono.hiron.TimeTableUniv.database.TableNo;
import jp.melvono.hiron.TimeTableUniv.database.TableNoDataSource;
import jp.melvono.hiron.TimeTableUniv.util.MyPref;

/**
 * The main screen, driven as a user drives it: taps, typing and OK.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static final int[] COLUMNS = {R.id.table_main0, R.id.table_main1, R.id.table_main2, R.id.table_main3,
			R.id.table_main4, R.id.table_main5, R.id.table_main6, R.id.table_main7};

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Adds a subject on the subject screen as a user would. */
	static void addSubject(String name, String room) {
		// The subject is added through the settings screen itself, so it gets its data the same
		// way the app's own add button stores it.
		SettingSubjectActivity s = Robolectric.buildActivity(SettingSubjectActivity.class).setup().get();
		((EditText) s.findViewById(R.id.subject_name)).setText(name);
		((EditText) s.findViewById(R.id.subject_room)).setText(room);
		s.findViewById(R.id.subject_add).performClick();
		idle();
	}

	static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static View cell(MainActivity a, int column, int row) {
		// Rows are the children of the day column's layout, so merged cells shift the positions of
		// all rows below them.
		return ((LinearLayout) a.findViewById(COLUMNS[column])).getChildAt(row);
	}

	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		// Collects text depth-first: a TextView adds its own text and a ViewGroup adds its
		// children's texts in order.
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** Taps a cell and returns the dialog it opened (null when none opened). */
	static AlertDialog tap(MainActivity a, int column, int row) {
		// Clears the dialogs recorded so far, so a null result means this tap opened none.
		ShadowDialog.reset();
		cell(a, column, row).performClick();
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Saves a subject (by its position in the dialog's spinner) with a room into a cell. */
	static void save(MainActivity a, int column, int row, int subject, String room) {
		AlertDialog d = tap(a, column, row);
		((Spinner) d.findViewById(R.id.timetable_subject)).setSelection(subject);
		// Lets the spinner's selection callback run before the room is typed, so whatever it sets
		// cannot overwrite the typed room.
		idle();
		((EditText) d.findViewById(R.id.timetable_room)).setText(room);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void up(AlertDialog d, int counter) {
		View v = d.findViewById(counter);
		ViewGroup row = (ViewGroup) v.getParent();
		// Clicks the view right after the counter within its row, which raises that counter by
		// one.
		row.getChildAt(row.indexOfChild(v) + 1).performClick();
	}

	/** The stored attendance totals of subject 1 in group 1. */
	static Absent totals(Context c) {
		AbsentDataSource abs = new AbsentDataSource(c);
		abs.open();
		// Reads subject 1's totals in group 1, the only subject and group these tests create.
		Absent totals = abs.getAbsentInfo(1, 1);
		abs.close();
		return totals;
	}

	static List<History> history(Context c) {
		HistoryDataSource hs = new HistoryDataSource(c);
		hs.open();
		List<History> history = hs.getAllHistorys();
		hs.close();
		return history;
	}

	@Test
	public void opensOnTheSeededGridWithTheConfiguredDaysAndTheIntroduction() {
		MainActivity a = launch();
		// A fresh install starts the introduction first, which other tests clear with
		// getNextStartedActivity.
		assertEquals(IntroductionActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		int[] heads = {R.id.table_head1, R.id.table_head2, R.id.table_head3, R.id.table_head4, R.id.table_head5, R.id.table_head6, R.id.table_head7};
		for (int i = 0; i < 7; i++) {
			// Days 1 to 5 are shown and days 6 and 7 are hidden, as the seeded week configures.
			int shown = i < 5 ? View.VISIBLE : View.GONE;
			assertEquals(shown, a.findViewById(heads[i]).getVisibility());
			assertEquals(shown, a.findViewById(COLUMNS[i + 1]).getVisibility());
		}
		LinearLayout periods = a.findViewById(R.id.table_main0);
		assertEquals(5, periods.getChildCount());
		// A period label stacks name, start time and end time on three lines.
		assertEquals("1限\n9:00-\n10:30", ((TextView) periods.getChildAt(0)).getText().toString());
		assertEquals(5, ((LinearLayout) a.findViewById(R.id.table_main1)).getChildCount());
		assertEquals(List.of("広告"), texts(a.findViewById(R.id.AdMob)));
	}

	@Test
	public void spinnerSwitchesTableAndItsLastEntryOpensTheTableEditor() {
		MainActivity a = launch();
		shadowOf(a).getNextStartedActivity();
		Spinner spinner = a.findViewById(R.id.timetable_no);
		// The spinner holds the one seeded table plus a final entry that opens the editor.
		assertEquals(2, spinner.getCount());
		assertEquals(a.getString(R.string.table_edit) + "　＞", spinner.getItemAtPosition(1));
		spinner.setSelection(1);
		idle();
		assertEquals(TableNoEditActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// After opening the editor the spinner goes back to the table, so the editor entry is
		// never left selected.
		assertEquals(0, spinner.getSelectedItemPosition());
	}

	@Test
	public void savingACellShowsTheSubjectAndIdenticalCellsMerge() {
		addSubject("線形代数", "A101");
		addSubject("物理", "");
		MainActivity a = launch();
		save(a, 1, 0, 0, "");
		assertEquals(List.of("線形代数", "A101"), texts(cell(a, 1, 0)));
		save(a, 2, 0, 1, ""); // the next empty cell's dialog opens on 物理
		save(a, 1, 1, 0, "");
		// Saving the same subject in rows 0 and 1 of day 1 merges them into one view, so 5 periods
		// give 4 children.
		assertEquals(4, ((LinearLayout) a.findViewById(R.id.table_main1)).getChildCount());
		save(a, 3, 0, 0, "B202");
		assertEquals(List.of("線形代数", "B202"), texts(cell(a, 3, 0)));
	}

	@Test
	public void countersStoreTotalsAndAHistoryRowOfTheDifferences() {
		addSubject("英語", "");
		MainActivity a = launch();
		save(a, 1, 0, 0, "");
		AlertDialog d = tap(a, 1, 0);
		up(d, R.id.presence);
		up(d, R.id.presence);
		up(d, R.id.late);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Two presences, no absence and one late show as 2/0/1.
		assertEquals(List.of("英語", "2/0/1"), texts(cell(a, 1, 0)));
		d = tap(a, 1, 0);
		// The dialog reopens on the stored totals rather than starting from zero.
		assertEquals("2", ((TextView) d.findViewById(R.id.presence)).getText().toString());
		up(d, R.id.absent);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		Absent totals = totals(a);
		assertEquals(2, totals.getPresence());
		assertEquals(1, totals.getAbsent());
		assertEquals(1, totals.getLate());
		List<History> history = history(a);
		// Two confirmed dialogs give two history rows whose values add up to the differences:
		// presence 2 and absent 1.
		assertEquals(2, history.size());
		int presence = 0, absent = 0;
		for (History h : history) {
			presence += h.getPresence();
			absent += h.getAbsent();
		}
		assertEquals(2, presence);
		assertEquals(1, absent);
	}

	@Test
	public void longPressCopiesACellAndTheNextTapPastesIt() {
		addSubject("物理", "P1");
		MainActivity a = launch();
		save(a, 1, 0, 0, "");
		cell(a, 1, 0).performLongClick();
		assertEquals(a.getString(R.string.copy_mssg1) + "物理" + a.getString(R.string.copy_mssg2), ShadowToast.getTextOfLatestToast());
		// A tap after copying pastes without opening a dialog, so the target cell takes the copied
		// subject and room.
		assertNull(tap(a, 3, 2));
		assertEquals(List.of("物理", "P1"), texts(cell(a, 3, 2)));
	}

	@Test
	public void aLockedTableRefusesEmptyCellsAndCopyAndTheMenuShowsUnlock() {
		addSubject("化学", "");
		MainActivity a = launch();
		save(a, 1, 0, 0, "");
		shadowOf(a).clickMenuItem(R.id.menu_lock);
		assertTrue(MyPref.isLockTable(a));
		assertNull(tap(a, 1, 1));
		assertEquals(a.getString(R.string.locked), ShadowToast.getTextOfLatestToast());
		cell(a, 1, 0).performLongClick();
		assertEquals(a.getString(R.string.locked), ShadowToast.getTextOfLatestToast());
		AlertDialog d = tap(a, 1, 0);
		// On a locked table a filled cell's dialog still opens, but its negative button is not
		// shown.
		assertFalse(d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);

		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_lock).isVisible());
		assertTrue(menu.findItem(R.id.menu_unlock).isVisible());
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_unlock));
		assertFalse(MyPref.isLockTable(a));
	}

	@Test
	public void aboutShowsTheVersion() {
		MainActivity a = launch();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.about));
		idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.app_name) + " Ver.2.8.2", shadowOf(d).getTitle().toString());
	}

	@Test
	public void backFinishes() {
		MainActivity a = launch();
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	@Test
	public void deletingTheTableOnScreenKeepsTheMainScreenOpen() {
		MainActivity a = launch();
		shadowOf(a).getNextStartedActivity();
		TableNoDataSource ts = new TableNoDataSource(a);
		ts.open();
		TableNo second = new TableNo();
		second.setName("後期");
		second = ts.createTableNo(second);
		ts.close();
		// Copies table 1's week rows to table 2 so the new table has days to show.
		new jp.melvono.hiron.TimeTableUniv.database.WeekDataSource(a) {{ open(); copy(1, 2); close(); }};
		Intent result = new Intent().putExtra("action", 9);
		// Action 9 in the result makes the main screen reload its tables, so the spinner gains an
		// entry for the new one.
		a.onActivityResult(1, android.app.Activity.RESULT_OK, result);
		Spinner spinner = a.findViewById(R.id.timetable_no);
		spinner.setSelection(1);
		idle();
		assertEquals(2, MyPref.getTableNo(a));

		ts.open();
		ts.deleteTableNo(a, second);
		ts.close();
		// The same result after deleting table 2 must send the screen back to table 1 rather than
		// closing it.
		a.onActivityResult(1, android.app.Activity.RESULT_OK, result);
		assertFalse(a.isFinishing());
		assertEquals(1, MyPref.getTableNo(a));
	}
}
