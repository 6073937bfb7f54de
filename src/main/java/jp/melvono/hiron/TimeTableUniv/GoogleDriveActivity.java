/*
 * Runs a one-shot Drive backup or restore behind a blocking spinner, then closes. onCreate reads
 * the mode and either uses the only Google account on the device or asks the system chooser, whose
 * answer comes back through onActivityResult. start shows the dialog and moves the work to a
 * worker thread, where execute gets an OAuth token, builds a Drive client with drive(), and calls
 * backup or restore. The outcome code is posted back to the UI thread, where done dismisses the
 * dialog and finishes. The fields mode and progressDialog are the only state shared between these
 * steps.
 */
package jp.melvono.hiron.TimeTableUniv;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.melvono.hiron.TimeTableUniv.util.DBCopy;

/**
 * Google Drive へのバックアップ (extra "mode" 1) と Drive からのリストア (mode 2)。
 * Google アカウントとそのトークンは端末の AccountManager から得る。結果は RESULT_OK と
 * int "action"（成功なら mode、失敗なら -1）で返す。
 * Drive の接続先はシステムプロパティ ROOT_URL_PROPERTY、未設定なら Drive 本来のアドレス。
 */
public class GoogleDriveActivity extends Activity {

    /**
     * Read on each drive() call, so setting this system property before the activity starts sends
     * every Drive request to that root instead.
     */
    public static final String ROOT_URL_PROPERTY = "timetableuniv.drive.rootUrl";
    static final String ACCOUNT_TYPE = "com.google";
    /**
     * AccountManager takes the "oauth2:" prefix plus a scope as the token type; the drive.file
     * scope covers only files this app created or opened, so restore's search sees only those.
     */
    static final String SCOPE = "oauth2:" + DriveScopes.DRIVE_FILE;
    static final String APP_NAME = "TimeTableUniv";
    /**
     * The only request this activity starts, so onActivityResult does not check requestCode.
     */
    static final int REQUEST_ACCOUNT = 1;

    /**
     * 0 when the extra is missing, which execute turns into -1 after fetching the token.
     */
    int mode;
    /**
     * Null whenever no spinner is showing; done resets it so a second call does not dismiss twice.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getIntent().getIntExtra("mode", 0);

        // アカウントが一つならそれを使い、無いか複数なら端末の選択画面（追加もできる）に任せる
        Account[] accounts = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
        // With exactly one account there is nothing to choose; zero or several accounts both go to
        // the chooser.
        if (accounts.length == 1) {
            start(accounts[0]);
        } else {
            startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
                    new String[]{ACCOUNT_TYPE}, null, null, null, null), REQUEST_ACCOUNT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled chooser or an empty result ends the activity with -1 without touching Drive.
        if (resultCode == RESULT_OK && data != null) {
            // The chooser returns only the account name; the type is always Google here.
            start(new Account(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME), ACCOUNT_TYPE));
        } else {
            done(-1);
        }
    }

    private void start(final Account account) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.wait_a_minute));
        // Not cancelable, so the user cannot dismiss the spinner while the worker thread is still
        // running.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // getResult below blocks and the Drive calls do network I/O, so neither may run on the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int action = execute(account);
                // done touches the dialog and calls finish, which must happen on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        done(action);
                    }
                });
            }
        }).start();
    }

    // 別スレッドで実行。成功なら mode、失敗なら -1
    private int execute(Account account) {
        try {
            // 同意がまだなら AccountManager がこの Activity から同意画面を開く
            String token = AccountManager.get(this).getAuthToken(account, SCOPE, null, this, null, null)
                    .getResult().getString(AccountManager.KEY_AUTHTOKEN);
            // A bundle without a token counts as failure.
            if (token == null) {
                return -1;
            }
            Drive drive = drive(token);
            // Only modes 1 and 2 touch Drive; any other value returns -1 after the token is
            // fetched.
            if (mode == 1) {
                backup(drive);
            } else if (mode == 2) {
                restore(drive);
            } else {
                return -1;
            }
            return mode;
        } catch (Exception e) {
            // Every failure, whether a refused consent, a network error, a file error or the
            // missing-backup exception from restore, collapses to -1.
            return -1;
        }
    }

    private Drive drive(final String token) {
        HttpRequestInitializer auth = new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) {
                // Each request carries the same token; nothing here refreshes it, so an expired
                // token makes the call throw and execute return -1.
                request.getHeaders().setAuthorization("Bearer " + token);
            }
        };
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), auth)
                .setApplicationName(APP_NAME)
                .setRootUrl(System.getProperty(ROOT_URL_PROPERTY, Drive.DEFAULT_ROOT_URL))
                .build();
    }

    private void backup(Drive drive) throws Exception {
        // A fixed cache file holds the snapshot during upload and is deleted in finally, whether
        // or not the upload succeeds.
        File file = new File(getCacheDir(), "drive_backup.db");
        try {
            DBCopy.fromDB(this, file);
            com.google.api.services.drive.model.File meta = new com.google.api.services.drive.model.File();
            // The name is APP_NAME followed by a 12-digit minute timestamp, which restore's "name
            // contains" search depends on.
            meta.setName(APP_NAME + new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(new Date()) + ".db");
            Drive.Files.Create create = drive.files().create(meta,
                    new FileContent("application/octet-stream", file));
            // Sends the file in a single request instead of a resumable session.
            create.getMediaHttpUploader().setDirectUploadEnabled(true);
            // Only the id is requested in the response, and the response is discarded.
            create.setFields("id").execute();
        } finally {
            file.delete();
        }
    }

    private void restore(Drive drive) throws Exception {
        // Newest non-trashed file whose name contains APP_NAME, limited to one result, so restore
        // always takes the latest backup.
        FileList list = drive.files().list()
                .setQ("name contains '" + APP_NAME + "' and trashed = false")
                .setOrderBy("createdTime desc")
                .setPageSize(1)
                .setFields("files(id,name)")
                .execute();
        // No matching file is turned into an exception so execute reports -1.
        if (list.getFiles() == null || list.getFiles().isEmpty()) {
            throw new Exception("no backup on Drive");
        }
        // The download goes to a cache file first, so a failed download leaves the database
        // untouched.
        File file = new File(getCacheDir(), "drive_restore.db");
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                drive.files().get(list.getFiles().get(0).getId()).executeMediaAndDownloadTo(out);
            } finally {
                // Closed before toDB so every downloaded byte is flushed to the file that gets
                // copied.
                out.close();
            }
            DBCopy.toDB(this, file);
        } finally {
            file.delete();
        }
    }

    /**
     * Always sets RESULT_OK; the caller must read "action" (1, 2 or -1) to learn the outcome.
     */
    private void done(int action) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        Intent ret = new Intent();
        ret.putExtra("action", action);
        setResult(RESULT_OK, ret);
        finish();
    }
}
