/*
 * Robolectric tests of the weekday, period and subject settings screens, each opened from the main
 * screen with the static helpers of TableNoEditActivityTest and checked in three places: the
 * settings screen's own list, the database, and the main grid after returning. Every test starts
 * from main(), reaches a screen by a menu item or a labelled button, acts on it with click, type,
 * pick and press, and leaves through back() or result(). Those two hand the finished screen's
 * result to MainActivity and return its "action" extra. The private readers open their own data
 * sources on the activity, so they see what the screen has written.
 */
package jp.melvono.hiron.TimeTableUniv;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static jp.melvono.hiron.TimeTableUniv.TableNoEditActivityTest.back;
import static jp.melvono.hiron.TimeTableUniv.TableNoEditActivityTest.button;
import static jp.melvono.hiron.TimeTableUniv.TableNoEditActivityTest.click;
import static jp.melvono.hiron.TimeTableUniv.TableNoEditActivityTest.open;
import static jp.melvono.hiron.TimeTableUniv.TableNoEditActivityTest.pick;
import static jp.melvono.hiron.TimeTableUniv.TableNoEditActivityTest.press;
import static jp.melvono.hiron.TimeTableUniv.TableNoEditActivityTest.result;
import static jp.melvono.hiron.TimeTableUniv.TableNoEditActivityTest.toast;
import static jp.melvono.hiron.TimeTableUniv.TableNoEditActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import jp.melvono.hiron.TimeTableUniv.database.History;
import jp.melvono.hiron.TimeTableUniv.database.Subject;
import jp.melvono.hiron.TimeTableUniv.database.SubjectDataSource;

/** Weekdays, periods and subjects, each reached from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Each list row's texts joined by spaces. */
	static List<String> rows(Activity a, int list) {
		ListView lv = a.findViewById(list);
		List<String> rows = new ArrayList<String>();
		// The adapter builds each row anew with no view to reuse, so rows are counted even when
		// the ListView has laid out none of its children. trim keeps a blank text at either end
		// from leaving a stray space, so a period with no time compares as "2 補講".
		for (int i = 0; i < lv.getCount(); i++)
			rows.add(String.join(" ", MainActivityTest.texts(lv.getAdapter().getView(i, null, lv))).trim());
		return rows;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps "+" (1) or "-" (3) of the n-th CustomTimePicker in a picker row of the time dialog. */
	private static void spin(AlertDialog d, int row, int n, int button) {
		((ViewGroup) ((ViewGroup) d.findViewById(row)).getChildAt(n)).getChildAt(button).performClick();
	}

	private static List<String> periods(MainActivity main) {
		// The first grid column, table_main0, holds the period headings. Only its first text, last
		// text and count are kept: after the period test these are "一限\n9:00-\n10:30",
		// "6限\n23:59-\n1:01" and "5".
		List<String> out = MainActivityTest.texts(main.findViewById(R.id.table_main0));
		return List.of(out.get(0), out.get(out.size() - 1), String.valueOf(out.size()));
	}

	private static List<Subject> subjects(Activity a) {
		// Opens and closes a data source of its own, so it reads the subjects as stored rather
		// than as the list shows them.
		SubjectDataSource ds = new SubjectDataSource(a);
		ds.open();
		List<Subject> subjects = ds.getAllSubject();
		ds.close();
		return subjects;
	}

	@Test
	public void weekdaysNeedOneAndTheGridShowsTheChosenOnes() {
		MainActivity main = TableNoEditActivityTest.main();
		shadowOf(main).clickMenuItem(R.id.menu_week);
		SettingWeekActivity w = open(main, SettingWeekActivity.class);
		int[] days = {R.id.setting_week0, R.id.setting_week1, R.id.setting_week2, R.id.setting_week3, R.id.setting_week4};
		// The first five days start chosen, so clicking each one clears them all; registering then
		// shows the chose_anyone toast and the screen stays open.
		for (int day : days) click(w, day);
		click(w, R.id.week_regist);
		assertEquals(w.getString(R.string.chose_anyone), toast());
		assertFalse(w.isFinishing());
		// With only setting_week5 and setting_week6 chosen, head 1 hides while head 6 and column 7
		// show: the grid counts days from 1 where the boxes count from 0.
		click(w, R.id.setting_week5);
		click(w, R.id.setting_week6);
		click(w, R.id.week_regist);
		assertEquals(1, result(main, w));
		assertEquals(View.GONE, main.findViewById(R.id.table_head1).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.table_head6).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.table_main7).getVisibility());
	}

	@Test
	public void periodsAreAddedEditedAndDeletedAndTheGridFollows() {
		MainActivity main = TableNoEditActivityTest.main();
		shadowOf(main).clickMenuItem(R.id.menu_timeline);
		SettingTimeLineActivity s = open(main, SettingTimeLineActivity.class);
		// An empty name is refused with the input_name toast before anything is added.
		click(s, R.id.timeline_add);
		assertEquals(s.getString(R.string.input_name), toast());
		type(s, R.id.timeline_name, "6限");
		// The time button has no id, so it is found by its label.
		button(s, R.string.timeline_time_select);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		spin(d, R.id.startPicker, 0, 3); // 0 wraps to 23
		spin(d, R.id.startPicker, 1, 3); // 0 wraps to 59
		// Each tap on the end pickers goes from 0 to 1, giving 1:01. An end earlier than the start
		// is kept, as the row "6 6限 23:59〜1:01" shows.
		spin(d, R.id.endPicker, 0, 1);
		spin(d, R.id.endPicker, 1, 1);
		press(BUTTON_POSITIVE);
		// With no number typed, 6限 takes number 6, after the five existing periods.
		click(s, R.id.timeline_add);
		// Row 0 loads period 1 into the fields; renaming it and adding again updates that period
		// in place.
		pick(s, R.id.timeline_list, 0);
		type(s, R.id.timeline_name, "一限");
		click(s, R.id.timeline_add); // saved under its own number: nothing moves
		// Row 1 is period 2. Deleting it leaves a gap at 2 rather than renumbering the rest.
		pick(s, R.id.timeline_list, 1);
		click(s, R.id.timeline_del);
		press(BUTTON_POSITIVE);
		assertEquals(List.of("1 一限 9:00〜10:30", "3 3限 13:00〜14:30", "4 4限 14:40〜16:10",
				"5 5限 16:20〜17:50", "6 6限 23:59〜1:01"), rows(s, R.id.timeline_list));

		assertEquals(1, back(main, s));
		// The grid writes the times with "-" and a line break where the list uses "〜", and it
		// counts the five periods that are left.
		assertEquals(List.of("一限\n9:00-\n10:30", "6限\n23:59-\n1:01", "5"), periods(main));
	}

	@Test
	public void aTakenNumberRenumbersTheRestAndDeletingAPeriodTakesOnlyItsHistory() {
		MainActivityTest.addSubject("英語", "");
		MainActivity main = TableNoEditActivityTest.main();
		shadowOf(main).clickMenuItem(R.id.menu_timeline);
		SettingTimeLineActivity s = open(main, SettingTimeLineActivity.class);
		type(s, R.id.timeline_name, "補講");
		// Typing 2, a number already taken, inserts 補講 there and moves 2限..5限 up by one to 3..6;
		// 補講 has no time, so its row ends at the name.
		type(s, R.id.timeline_no, "2");
		click(s, R.id.timeline_add);
		assertEquals(List.of("1 1限 9:00〜10:30", "2 補講", "3 2限 10:40〜12:10", "4 3限 13:00〜14:30",
				"5 4限 14:40〜16:10", "6 5限 16:20〜17:50"), rows(s, R.id.timeline_list));
		back(main, s);
		TableNoEditActivityTest.addTable(main, "後期");

		Spinner tables = main.findViewById(R.id.timetable_no);
		// {table, day = row}: Monday's 補講 (no 2) and Tuesday's 2限 (no 3), then 後期's Tuesday 2限
		for (int[] at : new int[][] {{0, 1}, {0, 2}, {1, 2}}) {
			// Selecting the table and idling redraws the grid for it before its cell is saved.
			// save fills the cell, and counting one presence and pressing OK in its dialog records
			// a history row.
			tables.setSelection(at[0]);
			MainActivityTest.idle();
			MainActivityTest.save(main, at[1], at[1], 0, "");
			AlertDialog d = MainActivityTest.tap(main, at[1], at[1]);
			MainActivityTest.up(d, R.id.presence);
			d.getButton(BUTTON_POSITIVE).performClick();
			MainActivityTest.idle();
		}
		// Back on the first table, so the period screen opened next edits that table's periods.
		tables.setSelection(0);
		MainActivityTest.idle();
		shadowOf(main).clickMenuItem(R.id.menu_timeline);
		s = open(main, SettingTimeLineActivity.class);
		// Row 2 is number 3, which is 2限 after the shift.
		pick(s, R.id.timeline_list, 2);
		click(s, R.id.timeline_del);
		press(BUTTON_POSITIVE);
		// Of the three history rows, deleting period 3 of the first table removes only the one for
		// that table's Tuesday.
		List<History> left = MainActivityTest.history(s);
		assertEquals(2, left.size());
		// Monday's 補講 at period 2 stays, and 後期's row keeps period number 3 with getNo 2: deleting
		// a period in one table leaves the same number in another table untouched.
		assertEquals(List.of(2L, 3L), List.of(left.get(0).getTlNo(), left.get(1).getTlNo()));
		assertEquals(2, left.get(1).getNo());
	}

	@Test
	public void subjectsAreAddedEditedDeletedAndCleared() {
		MainActivity main = TableNoEditActivityTest.main();
		button(main, R.string.btn_subject);
		SettingSubjectActivity s = open(main, SettingSubjectActivity.class);
		// An empty name is refused with the input_subject toast.
		click(s, R.id.subject_add);
		assertEquals(s.getString(R.string.input_subject), toast());
		type(s, R.id.subject_name, "線形代数");
		type(s, R.id.subject_font, "14");
		click(s, R.id.subject_color_view);
		AlertDialog colours = ShadowAlertDialog.getLatestAlertDialog();
		// Picking color5 closes the colour dialog at once, with no OK.
		colours.findViewById(R.id.color5).performClick();
		assertFalse(colours.isShowing());
		click(s, R.id.subject_add);
		type(s, R.id.subject_name, "英語");
		click(s, R.id.subject_add);
		assertEquals(List.of("線形代数", "英語"), rows(s, R.id.subject_list));
		ListView list = s.findViewById(R.id.subject_list);
		// A fresh row view for 線形代数, whose name background is drawn from the color5 drawable
		// chosen above.
		View row = list.getAdapter().getView(0, null, list).findViewById(R.id.name);
		assertEquals(R.drawable.color5, shadowOf(row.getBackground()).getCreatedFromResId());
		// Selecting a row loads its fields: the font field shows "14" and the colour field shows
		// "5".
		pick(s, R.id.subject_list, 0);
		assertEquals(List.of("14", "5"), List.of(text(s, R.id.subject_font), text(s, R.id.subject_color)));
		type(s, R.id.subject_room, "A101");
		// Adding while a row is selected saves over that row, now with room A101.
		click(s, R.id.subject_add);
		pick(s, R.id.subject_list, 1);
		click(s, R.id.subject_del);
		press(BUTTON_POSITIVE);
		List<Subject> left = subjects(s);
		assertEquals(1, left.size());
		// Only 線形代数 is left, with room A101 and colour 5; its font is stored as 2 although the
		// field showed "14".
		assertEquals(List.of("線形代数", "A101", "5", "2"), List.of(left.get(0).getName(), left.get(0).getRoom(),
				String.valueOf(left.get(0).getColor()), String.valueOf(left.get(0).getFont())));
		// Back returns action 8. The cell dialog's subject spinner then holds 2 entries: the one
		// subject and the entry for adding a new one, which is index 1 in the last test.
		assertEquals(8, back(main, s));
		Spinner choice = MainActivityTest.tap(main, 1, 0).findViewById(R.id.timetable_subject);
		assertEquals(2, choice.getCount());

		PausedExecutorService background = new PausedExecutorService();
		// AsyncTasks now run on this executor only when runAll is called, so the clear started
		// from the dialog finishes at a point the test chooses. The idle after it runs the task's
		// result on the main looper, which shows the delete_done toast.
		ShadowPausedAsyncTask.overrideExecutor(background);
		button(main, R.string.btn_subject);
		s = open(main, SettingSubjectActivity.class);
		button(s, R.string.subject_clear);
		press(BUTTON_POSITIVE);
		background.runAll();
		MainActivityTest.idle();
		assertEquals(s.getString(R.string.delete_done), toast());
		assertEquals(0, subjects(s).size());
		assertEquals(0, ((ListView) s.findViewById(R.id.subject_list)).getCount());
		// After a clear, back returns action 9 instead of 8.
		assertEquals(9, back(main, s));
	}

	@Test
	public void leavingByTheBackupButtonRedrawsTheGrid() {
		MainActivityTest.addSubject("物理", "");
		MainActivity main = TableNoEditActivityTest.main();
		// The only subject, 物理, is put into cell 4, 3 before it is deleted.
		MainActivityTest.save(main, 4, 3, 0, "");
		button(main, R.string.btn_subject);
		SettingSubjectActivity s = open(main, SettingSubjectActivity.class);
		pick(s, R.id.subject_list, 0);
		click(s, R.id.subject_del);
		press(BUTTON_POSITIVE);
		// The backup button finishes the subject screen as well as starting BackupActivity.
		// result() reads that finish as action 8, and the grid no longer shows 物理.
		button(s, R.string.show_backup);
		open(s, BackupActivity.class);
		assertEquals(8, result(main, s));
		assertFalse(MainActivityTest.texts(MainActivityTest.cell(main, 4, 3)).contains("物理"));
	}

	@Test
	public void theCellDialogsSubjectEditorReturnsAction10AndTheDialogReopensOnIt() {
		MainActivityTest.addSubject("線形代数", "A101");
		MainActivity main = TableNoEditActivityTest.main();
		Spinner choice = MainActivityTest.tap(main, 1, 0).findViewById(R.id.timetable_subject);
		choice.setSelection(1); // 新規科目追加…
		MainActivityTest.idle();
		// When opened from the cell dialog, the subject screen hides its list and starts with
		// priority "1".
		SettingSubjectActivity s = open(main, SettingSubjectActivity.class);
		assertEquals(View.INVISIBLE, s.findViewById(R.id.list).getVisibility());
		assertEquals("1", text(s, R.id.subject_priority));
		type(s, R.id.subject_name, "英語");
		click(s, R.id.subject_add);
		// Adding returns action 10, and MainActivity shows the cell dialog again with the new
		// subject chosen.
		assertEquals(10, result(main, s));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("英語", ((Spinner) d.findViewById(R.id.timetable_subject)).getSelectedItem());

		// The dialog's setting button opens the subject screen on the chosen subject: its name is
		// filled in and the add button reads save.
		d.findViewById(R.id.setting).performClick();
		MainActivityTest.idle();
		s = open(main, SettingSubjectActivity.class);
		assertEquals(List.of("英語", s.getString(R.string.save)), List.of(text(s, R.id.subject_name), text(s, R.id.subject_add)));
		type(s, R.id.subject_name, "英語II");
		click(s, R.id.subject_add);
		assertEquals(10, result(main, s));
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("英語II", ((Spinner) d.findViewById(R.id.timetable_subject)).getSelectedItem());
		// There are two subjects, 線形代数 and the renamed one, so saving edited 英語 rather than adding
		// another subject.
		assertEquals(2, subjects(s).size());
	}
}
