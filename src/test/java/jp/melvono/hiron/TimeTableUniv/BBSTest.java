/*
 * Exercises the message board screen against a local BoardStandIn server, checking posting, paging
 * and refusal of empty fields. setUp starts the server on the port taken from R.string.bbs_url and
 * swaps the AsyncTask executor for a paused one. Background loads therefore run only when a test
 * calls background.runAll(). Each test seeds the server, opens BBSActivity and reads rows back
 * through the list's adapter.
 */
package jp.melvono.hiron.TimeTableUniv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URI;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import jp.melvono.hiron.TimeTableUniv.stubs.BoardStandIn;

/** The message board against the board stand-in on the port of R.string.bbs_url. */
@RunWith(RobolectricTestRunner.class)
public class BBSTest {
	private BoardStandIn board;
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void setUp() throws Exception {
		// The server must listen on the port the app's URL names, or the activity's requests would
		// reach nothing.
		board = BoardStandIn.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.bbs_url)).getPort());
		// With the paused executor, queued AsyncTask work waits until runAll, so the test decides
		// when a page load happens.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void tearDown() {
		board.stop();
	}

	private BBSActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSActivity.class);
		return Robolectric.buildActivity(BBSActivity.class, intent).setup().get();
	}

	private String title(ListView list, int i) {
		// Builds a fresh row with no view to reuse, so the title comes straight from the adapter's
		// item at position i.
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView) row.findViewById(R.id.title)).getText().toString();
	}

	/** Opens the post dialog, types the fields and presses its insert button. */
	private Dialog post(BBSActivity a, String user, String title, String message) {
		// Passing null for the View is enough here, because the dialog is read back from
		// ShadowDialog rather than from the click source.
		a.onClickPost(null);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.user)).setText(user);
		((EditText) d.findViewById(R.id.title)).setText(title);
		((EditText) d.findViewById(R.id.message)).setText(message);
		d.findViewById(R.id.insert).performClick();
		// Lets the main looper process the insert click's queued work before the caller inspects
		// the list and the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	@Test
	public void postAppearsAtTopOfReloadedList() {
		board.add("先輩", "古い話", "前の書き込み");
		BBSActivity a = open();
		Dialog d = post(a, "太郎", "新しい話", "こんにちは");
		ListView list = a.findViewById(R.id.list);
		// Subtracting the footer count leaves only posts: one seeded post plus the new one gives
		// 2.
		assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals("新しい話", title(list, 0));
		@SuppressWarnings("unchecked")
		Map<String, Object> top = (Map<String, Object>) list.getAdapter().getItem(0);
		assertEquals("太郎", top.get("user"));
		assertEquals("こんにちは", top.get("message"));
		// The date is only checked to be non-empty, since its exact text depends on when the test
		// runs.
		assertTrue(((String) top.get("date")).length() > 0);
		assertEquals("古い話", title(list, 1));
		assertFalse(d.isShowing());
	}

	@Test
	public void morePostsPageInOnScrollingAndFooterGoes() {
		for (int i = 1; i <= 12; i++)
			board.add("u", "t" + i, "m" + i);
		BBSActivity a = open();
		ListView list = a.findViewById(R.id.list);
		// With 12 posts stored, the first page shows 10 and a footer row remains, meaning more can
		// be loaded.
		assertEquals(10, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals(1, list.getFooterViewsCount());
		assertEquals("t12", title(list, 0));
		scrollToEnd(list);
		// The second page brings the last 2 posts, making 12, and the footer stays until a load
		// finds nothing more.
		assertEquals(12, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals(1, list.getFooterViewsCount());
		assertEquals("t1", title(list, 11));
		scrollToEnd(list);
		// The third scroll's load returns no posts, so the footer is removed and the adapter count
		// equals the 12 posts.
		assertEquals(0, list.getFooterViewsCount());
		assertEquals(12, list.getAdapter().getCount());
	}

	/** Shows the last row: its scroll event starts the delayed load, which then runs. */
	private void scrollToEnd(ListView list) {
		// Selecting the last row, the footer while one exists, is what makes the list report the
		// scroll that starts the next load.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The first idle posts the load, runAll runs it on the paused executor, and the second
		// idle delivers its result to the list.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void emptyFieldIsRefusedWithToast() {
		BBSActivity a = open();
		// Each case blanks exactly one of user, title and message, paired with the toast that
		// field's check must show.
		String[][] cases = { { "", "t", "m", "お名前を入力してください" }, { "u", "", "m", "タイトルを入力してください" },
				{ "u", "t", "", "内容を入力してください" } };
		for (String[] c : cases) {
			Dialog d = post(a, c[0], c[1], c[2]);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
			// A refused post keeps the dialog open so the user can fix the field; dismissing it
			// before the next case keeps getLatestDialog on the new one.
			assertTrue(d.isShowing());
			d.dismiss();
		}
		// None of the three refused posts may reach the server.
		assertEquals(0, board.size());
	}
}
