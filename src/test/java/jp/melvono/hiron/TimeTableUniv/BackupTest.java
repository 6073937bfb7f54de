/*
 * Drives BackupActivity end to end, backing up and restoring the database both to a local file and
 * through a DriveStandIn server. setUp points GoogleDriveActivity at the server through a system
 * property, registers an account with its token in the AccountManager and names table 1 "前期".
 * Later tests check that name to see whether a restore changed the data. The timetable is built
 * through MainActivityTest's helpers and compared as the text of its day columns. File work runs
 * off the main thread, so await polls the main looper until the expected effect shows.
 */
package jp.melvono.hiron.TimeTableUniv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import jp.melvono.hiron.TimeTableUniv.database.DBVersionDataSource;
import jp.melvono.hiron.TimeTableUniv.database.TableNo;
import jp.melvono.hiron.TimeTableUniv.database.TableNoDataSource;
import jp.melvono.hiron.TimeTableUniv.stubs.DriveStandIn;
import jp.melvono.hiron.TimeTableUniv.util.FileInfo;

/**
 * BackupActivity's backup and restore, to a file and through Google Drive (the Drive
 * stand-in; the account and its token are in the account manager, as on a device).
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	private static final String TOKEN = "ya29.standin-token";
	private final Application app = RuntimeEnvironment.getApplication();
	private DriveStandIn standIn;

	@Before
	public void setUp() throws Exception {
		standIn = new DriveStandIn(TOKEN);
		// GoogleDriveActivity reads ROOT_URL_PROPERTY to find the server, and tearDown clears it
		// so no later test inherits this URL.
		System.setProperty(GoogleDriveActivity.ROOT_URL_PROPERTY, standIn.url());
		Account account = new Account("user@gmail.com", "com.google");
		shadowOf(AccountManager.get(app)).addAccount(account);
		// The token is stored under GoogleDriveActivity.SCOPE, which is where the account manager
		// is asked for it; DriveStandIn was built to accept this same TOKEN.
		AccountManager.get(app).setAuthToken(account, GoogleDriveActivity.SCOPE, TOKEN);
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		// A known name for table 1 lets a test tell a restore that failed apart from one that
		// never changed anything.
		setName("前期");
	}

	@After
	public void tearDown() {
		standIn.stop();
		System.clearProperty(GoogleDriveActivity.ROOT_URL_PROPERTY);
		// the backup folder outlives a test: leave no backup for the next one to pick
		for (File f : backupFolder().listFiles((d, n) -> n.startsWith("TimeTableUniv")))
			f.delete();
	}

	private File backupFolder() {
		File[] dirs = app.getExternalFilesDirs("");
		// The parent of the last external files directory is where the file dialog lists backups
		// and where these tests plant and find them.
		return dirs[dirs.length - 1].getParentFile();
	}

	@Test
	public void fileBackupThenRestore() throws Exception {
		MainActivity main = timetable();
		List<String> saved = grid(main);
		List<ShadowMediaPlayer> sounds = new ArrayList<>();
		// Every sound reports a 100 ms duration, and the create listener collects each player's
		// shadow so the test can check its state afterwards.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		BackupActivity backup = choose(main, true, "(このディレクトリに新規作成)");
		confirm();
		await(backup::isFinishing);
		// Advancing 200 ms, past the 100 ms duration, lets the completion sound finish so its
		// release can be observed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(ShadowMediaPlayer.State.END, sounds.get(0).getState()); // the finished sound is released
		MainActivityTest.save(main, 1, 0, 1, "変更");
		assertNotEquals(saved, grid(main));
		BackupActivity restore = choose(main, false, "TimeTableUniv");
		File file = backupFolder().listFiles((d, n) -> n.startsWith("TimeTableUniv"))[0];
		File kept = new File(backupFolder(), "kept");
		// The file is moved aside and a directory takes its name, so opening the chosen path for
		// reading fails partway through the restore.
		assertTrue(file.renameTo(kept) && file.mkdir()); // the chosen file can't be read now
		confirm();
		await(() -> "リストアを中断しました。\nもう一度やり直してください。".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(restore.isFinishing()); // a failed copy is not reported as a restore
		assertTrue(file.delete() && kept.renameTo(file));
		// With the real file back, the same restore screen is used again to show a failed attempt
		// leaves it usable.
		pick(restore, false, "TimeTableUniv");
		confirm();
		await(restore::isFinishing);
		// A newly launched main screen reads the database, proving the restored rows and not the
		// in-memory views are what match.
		assertEquals(saved, grid(MainActivityTest.launch()));
	}

	@Test
	public void oldSqlTextFormatRestores() throws Exception {
		DBVersionDataSource helper = new DBVersionDataSource(app);
		helper.open();
		// Restoring from a path that does not exist must throw IOException before any data is
		// replaced.
		assertThrows(IOException.class, () -> helper.restoreBackup(new File(backupFolder(), "missing.db").getPath()));
		helper.close();
		assertEquals("前期", name()); // a file that can't be read leaves the data as it was
		try (FileOutputStream out = new FileOutputStream(new File(backupFolder(), "TimeTableUniv201501011200.db"))) {
			// The file holds plain SQL statements in Shift_JIS under a backup-style name, so the
			// restore list shows it like any other backup.
			out.write(("INSERT INTO absentgroup (_id, spare_int, spare_str) VALUES (1, 0, '');\n"
					+ "INSERT INTO tableno (_id, name, spare_int, spare_str) VALUES (1, '旧形式', 1, '');\n")
					.getBytes(Charset.forName("Shift_JIS")));
		}
		BackupActivity restore = choose(MainActivityTest.launch(), false, "TimeTableUniv");
		confirm();
		await(restore::isFinishing);
		assertEquals("旧形式", name());
	}

	@Test
	public void driveBackupThenRestore() throws Exception {
		MainActivity main = timetable();
		List<String> saved = grid(main);
		assertEquals(1, viaDrive(main, true));
		// The uploaded name is TimeTableUniv followed by 12 digits and .db; files holds one row
		// per upload, with the name at index 1.
		assertTrue(standIn.files.get(0)[1].matches("TimeTableUniv\\d{12}\\.db"));
		MainActivityTest.save(main, 2, 1, 0, "変更");
		assertNotEquals(saved, grid(main));
		// viaDrive returns the result's action extra, which is 1 after a Drive backup and 2 after
		// a Drive restore.
		assertEquals(2, viaDrive(main, false));
		assertEquals(saved, grid(MainActivityTest.launch()));
	}

	@Test
	public void failedDriveCallReportsFailure() throws Exception {
		MainActivity main = MainActivityTest.launch();
		standIn.stop();
		// With the server stopped, the call fails and the result carries a negative action; table
		// 1 keeps its name.
		assertTrue(viaDrive(main, false) < 0); // no service
		assertEquals("前期", name());
		// The new server expects a different token from the one the account holds, so the backup
		// is refused and nothing is stored.
		standIn = new DriveStandIn("another-token");
		System.setProperty(GoogleDriveActivity.ROOT_URL_PROPERTY, standIn.url());
		assertTrue(viaDrive(main, true) < 0); // token refused
		assertTrue(standIn.files.isEmpty());
	}

	@Test
	public void theConfirmationNamesTheFileItActsOn() throws Exception {
		new File(backupFolder(), "TimeTableUniv199901010000.db").createNewFile();
		new File(backupFolder(), "TimeTableUniv202612172238.db").createNewFile();
		BackupActivity a = choose(MainActivityTest.launch(), false, "TimeTableUniv1999");
		// restore, then backup, then restore again: each list acts on its own rows
		for (boolean backup : new boolean[] {false, true, false}) {
			if (backup) pick(a, true, "TimeTableUniv1999");
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			// Choosing the second file after the first checks that the confirmation names the
			// latest selection rather than a row remembered from an earlier list.
			pick(a, backup, "TimeTableUniv2026");
			String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
			assertTrue(message, message.endsWith("TimeTableUniv202612172238.db"));
		}
	}

	/** A timetable with two subjects in three cells, made on the main screen. */
	private static MainActivity timetable() {
		// addSubject runs before launch so the cell dialog's spinner lists 英語 at position 0 and 数学
		// at position 1.
		MainActivityTest.addSubject("英語", "E1");
		MainActivityTest.addSubject("数学", "M2");
		MainActivity main = MainActivityTest.launch();
		MainActivityTest.save(main, 1, 0, 0, "");
		MainActivityTest.save(main, 2, 1, 1, "");
		MainActivityTest.save(main, 3, 2, 1, "R3");
		return main;
	}

	private static List<String> grid(MainActivity main) {
		List<String> texts = new ArrayList<String>();
		// Starts at index 1 to skip the period-label column and collects the text of each day
		// column, 1 to 7.
		for (int i = 1; i < MainActivityTest.COLUMNS.length; i++)
			texts.add(MainActivityTest.texts(main.findViewById(MainActivityTest.COLUMNS[i])).toString());
		return texts;
	}

	/** Opens the backup screen from the main menu, presses backup or restore and taps the file dialog's row starting with row. */
	private BackupActivity choose(MainActivity main, boolean backup, String row) {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_backup));
		Intent started;
		// The main screen may have started other activities before, such as the introduction, so
		// intents are skipped until BackupActivity's turns up.
		do {
			started = shadowOf(main).getNextStartedActivity();
		} while (!started.getComponent().getClassName().equals(BackupActivity.class.getName()));
		BackupActivity a = Robolectric.buildActivity(BackupActivity.class, started).setup().get();
		pick(a, backup, row);
		return a;
	}

	/** Presses backup or restore and taps the file dialog's row starting with row. */
	private static void pick(BackupActivity a, boolean backup, String row) {
		a.findViewById(backup ? R.id.backup_backup_button : R.id.backup_restore_button).performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.filelist);
		int i = 0;
		// Walks the file list until a row's filename starts with the given prefix, so the test
		// needs only part of a timestamped name.
		while (!((FileInfo) list.getItemAtPosition(i)).filename.startsWith(row))
			i++;
		// Clicking by position with a null view is enough to trigger the list's item click
		// listener.
		list.performItemClick(null, i, i);
		idle();
	}

	private void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The Drive row: runs the GoogleDriveActivity that BackupActivity starts and hands its result back. */
	private int viaDrive(MainActivity main, boolean backup) throws Exception {
		BackupActivity a = choose(main, backup, "(Google Drive)");
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		// BackupActivity's mode extra is 1 for a backup and 2 for a restore.
		assertEquals(backup ? 1 : 2, started.getIntExtra("mode", 0));
		GoogleDriveActivity drive = Robolectric.buildActivity(GoogleDriveActivity.class, started).setup().get();
		await(drive::isFinishing);
		int action = shadowOf(drive).getResultIntent().getIntExtra("action", 0);
		// The Drive activity's result code and intent are handed back to BackupActivity by hand,
		// since nothing else delivers them in this test.
		shadowOf(a).receiveResult(started, shadowOf(drive).getResultCode(), shadowOf(drive).getResultIntent());
		String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		// A non-negative action must come with a completion message and a negative one without it.
		assertEquals(action >= 0, message.endsWith("終了しました。"));
		return action;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper run until the worker thread's work shows. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times with 20 ms sleeps, about 10 seconds, idling the main looper each
		// time so the worker thread's posted results run.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(20);
		}
		idle();
		// Fails the test when the condition still does not hold after the polling runs out.
		assertTrue(done.getAsBoolean());
	}

	private void setName(String name) {
		TableNoDataSource ds = new TableNoDataSource(app);
		ds.open();
		TableNo table = ds.getTableNo(1);
		table.setName(name);
		ds.updateTableNo(table);
		ds.close();
	}

	private String name() {
		TableNoDataSource ds = new TableNoDataSource(app);
		ds.open();
		String name = ds.getTableNo(1).getName();
		ds.close();
		return name;
	}
}
