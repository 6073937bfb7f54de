/*
 * Tests the history screen reached from a cell dialog's history button. The history helper raises
 * counters, one dialog and OK per counter, then opens the screen from the same cell. The main test
 * filters the rows and then changes the date of one. It deletes one row with its counter change
 * rolled back and another without. Going back to the main screen then checks the cell's totals.
 */
package jp.melvono.hiron.TimeTableUniv;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static jp.melvono.hiron.TimeTableUniv.TableNoEditActivityTest.back;
import static jp.melvono.hiron.TimeTableUniv.TableNoEditActivityTest.click;
import static jp.melvono.hiron.TimeTableUniv.TableNoEditActivityTest.open;
import static jp.melvono.hiron.TimeTableUniv.TableNoEditActivityTest.pick;
import static jp.melvono.hiron.TimeTableUniv.TableNoEditActivityTest.press;
import static jp.melvono.hiron.TimeTableUniv.TableNoEditActivityTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.DatePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** A subject's history, opened from the cell dialog's history button. */
@RunWith(RobolectricTestRunner.class)
public class HistoryListActivityTest {

	/** Raises each counter once in its own OK of the cell dialog, then opens the history. */
	private static HistoryListActivity history(MainActivity main, int... counters) {
		for (int counter : counters) {
			AlertDialog d = MainActivityTest.tap(main, 1, 0);
			// Each counter is raised in its own confirmed dialog, so each adds a separate history
			// row: presence, absent and late give 3.
			MainActivityTest.up(d, counter);
			d.getButton(BUTTON_POSITIVE).performClick();
			MainActivityTest.idle();
		}
		MainActivityTest.tap(main, 1, 0).findViewById(R.id.show_hist).performClick();
		MainActivityTest.idle();
		return open(main, HistoryListActivity.class);
	}

	private static List<String> rows(HistoryListActivity h) {
		return SettingsTest.rows(h, android.R.id.list);
	}

	@Test
	public void historyIsFilteredRedatedAndDeletedWithOrWithoutTheCounters() {
		MainActivityTest.addSubject("英語", "");
		MainActivity main = TableNoEditActivityTest.main();
		MainActivityTest.save(main, 1, 0, 0, "");
		HistoryListActivity h = history(main, R.id.presence, R.id.absent, R.id.late);
		assertEquals("英語の" + h.getString(R.string.history), h.getTitle().toString());
		assertEquals(3, rows(h).size());
		// Toggling presence hides its row, leaving late and absent with the newest first; clicking
		// again restores all three.
		click(h, R.id.presence);
		assertEquals(2, rows(h).size());
		assertTrue(rows(h).get(0).endsWith("遅刻"));
		assertTrue(rows(h).get(1).endsWith("欠席"));
		click(h, R.id.presence);

		pick(h, android.R.id.list, 0); // the late one, newest
		DatePicker picker = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.date_picker);
		picker.updateDate(2024, 0, 15);
		press(BUTTON_POSITIVE);
		// The row whose date was changed is now expected last, starting with the picked day and
		// still marked as late.
		assertTrue(rows(h).get(2), rows(h).get(2).startsWith("2024/01/15(月) ") && rows(h).get(2).endsWith("遅刻"));

		pick(h, android.R.id.list, 0); // absent
		// The first choice picks deletion, and the positive answer in the next dialog also takes
		// the absent count back.
		press(BUTTON_NEGATIVE);
		press(BUTTON_POSITIVE); // and roll the counter back
		pick(h, android.R.id.list, 0); // presence
		press(BUTTON_NEGATIVE);
		// The second negative answer deletes only the history row and leaves the presence count as
		// it was.
		press(BUTTON_NEGATIVE); // history only
		assertEquals(1, rows(h).size());

		assertEquals(1, back(main, h));
		// Presence keeps its 1, absent returns to 0 and late stays 1, hence 1/0/1.
		assertEquals(List.of("英語", "1/0/1"), MainActivityTest.texts(MainActivityTest.cell(main, 1, 0)));
	}

	@Test
	public void withoutHistoryTheScreenClosesAtOnce() {
		MainActivityTest.addSubject("英語", "");
		MainActivity main = TableNoEditActivityTest.main();
		MainActivityTest.save(main, 1, 0, 0, "");
		// With no counters given, the screen opens on a subject with no history, shows a toast and
		// finishes at once.
		HistoryListActivity h = history(main);
		assertEquals("履歴がありませんでした。", toast());
		assertTrue(h.isFinishing());
	}
}
