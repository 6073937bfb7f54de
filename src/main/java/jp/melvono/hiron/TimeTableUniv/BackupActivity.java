/*
 * Backs up the app's database to a file or restores it from one, with the location picked in a
 * folder-browsing list dialog or the job handed to a Google Drive screen. Each of the two buttons
 * sets backup_flag and shows a managed list dialog. setList fills that dialog from current_path
 * with typed FileInfo rows, and a click either moves through folders or stores backup_filename or
 * restore_filename and shows a confirm dialog. Confirming runs DBCopy or a text restore on a
 * worker thread, while progressDialog and exec_status block the back key and asyncToast posts
 * messages to the UI thread. The Drive path goes through startActivityForResult, and its result
 * picks a done or an error dialog.
 */
package jp.melvono.hiron.TimeTableUniv;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import jp.melvono.hiron.TimeTableUniv.database.DBVersionDataSource;
import jp.melvono.hiron.TimeTableUniv.gui.BackupFileListAdapter;
import jp.melvono.hiron.TimeTableUniv.util.DBCopy;
import jp.melvono.hiron.TimeTableUniv.util.FileInfo;
import jp.melvono.hiron.TimeTableUniv.util.MyAction;
import jp.melvono.hiron.TimeTableUniv.util.MyAdMob;
import jp.melvono.hiron.TimeTableUniv.util.MyStrage;
import jp.melvono.hiron.TimeTableUniv.util.SDCheck;
import jp.melvono.hiron.TimeTableUniv.util.Sound;

public class BackupActivity extends Activity
{
    /**
     * Ids passed to showDialog, removeDialog and dismissDialog and matched in onCreateDialog; each
     * must stay distinct, since the Activity caches one dialog per id.
     */
    static int BACKUP_DIALOG = 11;
    static int RESTORE_DIALOG = 12;

    static int BACKUP_DONE_DIALOG = 41;
    static int RESTORE_DONE_DIALOG = 42;

    static int BACKUP_ERROR_DIALOG = 51;
    static int RESTORE_ERROR_DIALOG = 52;

    static int BACKUP_CONFIRM = 61;
    static int RESTORE_CONFIRM = 63;

    static int BACKUP_GOOGLE_DIALOG = 31;
    static int RESTORE_GOOGLE_DIALOG = 32;

    String APP_NAME = "TimeTableUniv";
    String data_dir = "/Android/data/";
    String FILES_DIR = "/files";
    /**
     * Evaluates to "/Android/data/TimeTableUniv/files"; the browsing paths below are built from
     * data_dir, the package name and FILES_DIR instead.
     */
    String DEFAULT_PATH = data_dir + APP_NAME +  FILES_DIR;
    String EXTENSION = ".db";

    TextView textView;
    /**
     * Rows shown in the list right now, in display order; a click position indexes into it, so it
     * must be replaced together with the adapter.
     */
    ArrayList<FileInfo> filelist;
    /**
     * Folder names from the root down to the folder being browsed; getCurrentPath joins them, and
     * the parent and folder rows pop and push entries.
     */
    ArrayList<FileInfo> current_path;

    /**
     * True while the backup list is in use and false for restore; read later by the list rows, the
     * clicks, the permission result and the Drive result dialogs.
     */
    Boolean backup_flag = false;
    /**
     * The "action" extra of the Drive screen's result; negative means failure.
     */
    int action = 0;

    /* SDカードのマウントにつかうパラメタ */
    private MyStrage my_strage = null;

    /**
     * Non-null only between the start of a job and exec_done.
     */
    ProgressDialog progressDialog;
    /**
     * Made on the UI thread in onCreate, so Runnables that asyncToast posts from worker threads
     * run on that thread.
     */
    Handler handler;

    BackupFileListAdapter adapter;

    /**
     * Full path of the file to write, set by a list click and read by the confirm dialog and
     * backupRunnable.
     */
    private String backup_filename;
    /**
     * Full path of the file to read, set by a file-row click and read by the confirm dialog and
     * restoreRunnable.
     */
    private String restore_filename;

    MyAdMob myAdMob = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup);

        // Shows the up arrow, whose click reaches onMenuItemSelected as android.R.id.home.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            ActionBar actionBar = this.getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle("バックアップ");

        handler = new Handler();

        Button backupButton = (Button) findViewById(R.id.backup_backup_button);
        backupButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Makes sure the storage folders exist before the list is built from them.
                sdcheck();
                backupFileList(BackupActivity.this, true);
            }
        });

        Button restoreButton = (Button) findViewById(R.id.backup_restore_button);
        restoreButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                sdcheck();
                backupFileList(BackupActivity.this, false);
            }
        });

        myAdMob = new MyAdMob();
        myAdMob.show(this, (LinearLayout) findViewById(R.id.AdMob));
    }

    /**
     * Releases the ad view set up in onCreate before the Activity goes.
     */
    @Override    public void onDestroy() {
        if( myAdMob != null ){
            myAdMob.destroy();
        }
        super.onDestroy();
    }

    /**
     * Runs SDCheck, then creates Android, Android/data and Android/data/<package> under MyStrage's
     * mount one level at a time; mkdir makes no missing parents, so this order is needed, and
     * folders already present are left alone.
     */
    private void sdcheck(){

        new SDCheck().check(this);
    	my_strage = new MyStrage();

    	/* Android/ */
    	String path = my_strage.getMount_sd() + "/Android/";
    	File dir = new File( path ) ;
    	if( !dir.exists() ){
    		dir.mkdir();
    	}
    	
    	/* Android/data */
    	path = my_strage.getMount_sd() + data_dir ;
    	dir = new File( path ) ;
    	if( !dir.exists() ){
    		dir.mkdir();
    	}

    	/* Android/data/[PACKAGE_NAME] */
    	path = my_strage.getMount_sd() + data_dir + getPackageName() ;
    	dir = new File( path ) ;
    	if( !dir.exists() ){
    		dir.mkdir();
    	}
    }
    
    /**
     * Records the mode and shows the matching list dialog.
     */
    private void backupFileList(Context context, Boolean backup){

        backup_flag = backup;

        // The two list dialogs share filelist, current_path and textView, so the other one is
        // removed and is built again when it is next shown.
        if(backup_flag){
            removeDialog(RESTORE_DIALOG);
            showDialog(BACKUP_DIALOG);
        } else {
            removeDialog(BACKUP_DIALOG);
            showDialog(RESTORE_DIALOG);
        }

    }

    /**
     * Builds a list dialog for either mode: it resets current_path to the parent of the app's
     * external files folder, fills the list through setList and wires clicks that navigate or pick
     * a target. It is called from onCreateDialog, so it runs only when the dialog for that id is
     * created.
     */
    private Dialog showListDialog(String message){
        final LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.fileselect_dialog,(ViewGroup) findViewById(R.id.fileselect_dialog), false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
        builder.setView(layout);
        builder.setMessage(message);

        // Managed dialogs are created once per id, so the path is rebuilt only on the first show
        // of a list dialog after the other list was shown.
        current_path = new ArrayList<FileInfo>();

        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // getExternalFilesDirs returns one folder per storage volume, with null for a volume
            // that isn't available; the last entry is preferred and the first is used otherwise.
            File[] paths = getExternalFilesDirs("");
            if( paths.length > 0 && paths[paths.length-1] != null ){
                setCurrentPath(paths[paths.length-1].toString());
            } else  {
                setCurrentPath(paths[0].toString());

            }
        } else {
            // Before KitKat the path comes from MyStrage, so sdcheck runs here if no button has
            // set my_strage yet.
            if( my_strage == null ) {
                sdcheck();
            }
            setCurrentPath(my_strage.getMount_sd() + data_dir + getPackageName() + FILES_DIR);
        }

        final ListView listView = (ListView) layout.findViewById(R.id.filelist);

        textView = (TextView) layout.findViewById(R.id.path);

        // Passing true puts the Google Drive row on this first fill wherever the path sits; later
        // fills pass false, so the row then appears only at the root.
        setList(listView,true);

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                // Ignores a position beyond the current rows.
                if( filelist.size() <= position ){
                    return ;
                }
                switch( filelist.get(position).type ){
                // Parent row; it is added only when the path is longer than "/", so current_path
                // has at least one entry to drop.
                case 6 :
                    current_path.remove(current_path.size()-1);
                    setList(listView,false);
                    break;
                // Folder row: appends its name and refills the list from the new path.
                case 7 :
                    FileInfo info = new FileInfo();
                    info.filename = filelist.get(position).filename;
                    current_path.add(info);
                    setList(listView, false);
                    break;
                // New-file row, shown only for backup: the file is named TimeTableUniv plus a
                // twelve-digit stamp of year, month, day, hour and minute, then .db, in the folder
                // being browsed. MONTH is zero-based, hence the +1, and %02d pads a minute of 5 to
                // "05".
                case 9:
                {
                    Calendar cal = Calendar.getInstance();
                    int yy = cal.get(Calendar.YEAR);
                    int mm = cal.get(Calendar.MONTH) + 1;
                    int dd = cal.get(Calendar.DATE);
                    int hh = cal.get(Calendar.HOUR_OF_DAY);
                    int min = cal.get(Calendar.MINUTE);
                    String newFilename = String.format("%04d%02d%02d%02d%02d",yy,mm,dd,hh,min);

                    backup_filename = getCurrentPath() + APP_NAME + newFilename + EXTENSION;
                    // Removing first forces onCreateDialog to rebuild the confirm dialog, whose
                    // message fixes backup_filename at creation; without it the earlier name would
                    // show.
                    removeDialog(BACKUP_CONFIRM);
                    showDialog(BackupActivity.BACKUP_CONFIRM);
                }
                    break;
                // Drive row: the list dialog closes first. If the accounts permission is missing,
                // a request is made and onRequestPermissionsResult starts GoogleDriveActivity once
                // it is granted. Mode 1 is backup and 2 is restore.
                case 10:
                    if( backup_flag ){
                        dismissDialog(BACKUP_DIALOG);

                        if(!checkAccountPermission()){
                            break;
                        }
                        Intent intent = new Intent(BackupActivity.this, GoogleDriveActivity.class);
                        intent.putExtra("mode", 1);
                        startActivityForResult(intent, MyAction.ACTIVITY_CREATE);
                    }  else {
                        dismissDialog(RESTORE_DIALOG);

                        if(!checkAccountPermission()){
                            break;
                        }
                        Intent intent = new Intent(BackupActivity.this, GoogleDriveActivity.class);
                        intent.putExtra("mode", 2);
                        startActivityForResult(intent, MyAction.ACTIVITY_CREATE);
                    }
                    break;
                // File row: in backup mode the chosen file becomes the target, and writeSQL
                // deletes it before writing; in restore mode it becomes the source.
                case 8:
                    if( backup_flag ){
                        dismissDialog(BACKUP_DIALOG);
                        backup_filename = getCurrentPath() + filelist.get(position).filename;
                        removeDialog(BACKUP_CONFIRM);
                        showDialog(BackupActivity.BACKUP_CONFIRM);
                    } else {
                        dismissDialog(RESTORE_DIALOG);
                        restore_filename = getCurrentPath() + filelist.get(position).filename;
                        removeDialog(RESTORE_CONFIRM);
                        showDialog(BackupActivity.RESTORE_CONFIRM);
                    }
                    break;
                }
            }

        });

        return builder.create();
    }

    /**
     * Request codes echoed back in onRequestPermissionsResult; only the accounts code has a branch
     * there.
     */
    private static final int PERMISSIONS_REQUEST_ACCOUNTS = 101;
    private static final int PERMISSIONS_REQUEST_STORAGE = 102;

    /**
     * Returns true below Android M, where permissions are granted at install, or when GET_ACCOUNTS
     * is already held. Otherwise it requests the permission and returns false so the caller stops,
     * leaving onRequestPermissionsResult to continue. Both branches of the rationale check make
     * the same request.
     */
    public boolean checkAccountPermission()
    {
        if( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
            return true;
        }
        // 許可されていない場合
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            // 許可を求めるダイアログを表示する
            if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.GET_ACCOUNTS)) {
                ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.GET_ACCOUNTS}, PERMISSIONS_REQUEST_ACCOUNTS);
            } else {
                ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.GET_ACCOUNTS}, PERMISSIONS_REQUEST_ACCOUNTS);
            }
            return false;
        }
        // すでに許可されている場合
        return true;

    }

    /**
     * Same pattern as checkAccountPermission, for WRITE_EXTERNAL_STORAGE under its own request
     * code.
     */
    public boolean checkStoragePermission()
    {
        if( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
            return true;
        }
        // 許可されていない場合
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {
            // 許可を求めるダイアログを表示する
            if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_STORAGE);
            } else {
                ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_STORAGE);
            }
            return false;
        }
        // すでに許可されている場合
        return true;

    }
    /**
     * Resumes the Drive flow that a missing permission stopped: only a grant of the first
     * permission under the accounts code starts GoogleDriveActivity, in the mode backup_flag
     * holds; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ){

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if( requestCode == PERMISSIONS_REQUEST_ACCOUNTS ) {
                Intent intent = new Intent(BackupActivity.this, GoogleDriveActivity.class);

                if (backup_flag) {
                    intent.putExtra("mode", 1);
                } else {
                    intent.putExtra("mode", 2);
                }
                startActivityForResult(intent, MyAction.ACTIVITY_CREATE);
            }
        }
    }

    /**
     * Builds a non-cancelable notice for a finished Drive job, with pre and mode forming the title
     * after "Google Drive". OK ends the Activity with RESULT_OK and action 2 only when the Drive
     * screen's action was non-negative.
     */
    private Dialog showDoneDialog(String pre, String mode){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
        builder.setTitle("Google Drive" + pre + mode);
        builder.setMessage(mode + "が終了しました。");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(action >= 0){
                    Intent ret = new Intent();
                    ret.putExtra("action", 2);
                    setResult(RESULT_OK, ret);
                    finish();
                }
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Same layout as showDoneDialog, but OK only closes the dialog so the user can try again.
     */
    private Dialog showErrorDialog(String pre, String mode){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
        builder.setTitle("Google Drive" + pre + mode);
        builder.setMessage(mode + "に失敗しました。\nもう一度やり直してください。");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Called by showDialog only the first time an id is shown or after removeDialog; the dialog is
     * cached after that, so values read here, such as backup_filename, are captured at creation.
     * Unknown ids give null.
     */
    @Override
    protected Dialog onCreateDialog(int id){
        Dialog dialog;
        if(id == BACKUP_DIALOG){
            dialog = showListDialog("保存先を選択してください");
            return dialog;
        } else if(id == RESTORE_DIALOG){
            dialog = showListDialog("バックアップファイルを選択してください");
            return dialog;
        } else if(id == BACKUP_DONE_DIALOG){
            dialog = showDoneDialog("へ","バックアップ");
            return dialog;
        } else if(id == RESTORE_DONE_DIALOG){
            // The widgets refresh once, when the restore notice is created.
            new Widget().updateAllWidgets(this);
            dialog = showDoneDialog("から","リストア");
            return dialog;
        } else if(id == BACKUP_ERROR_DIALOG){
            dialog = showErrorDialog("へ", "バックアップ");
            return dialog;
        } else if(id == RESTORE_ERROR_DIALOG){
            dialog = showErrorDialog("から", "リストア");
            return dialog;
        } else if(id == BACKUP_CONFIRM){

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
            builder.setTitle("バックアップ");
            builder.setMessage("次のファイル名でバックアップをとります\n\n" + backup_filename);
            // Starts the backup on a worker thread; cancel only closes the dialog.
            builder.setPositiveButton("実行", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    selectBackupFile();
                }
            });
            builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            dialog = builder.create();
            dialog.setCancelable(false);
            return dialog;
        } else if(id == RESTORE_CONFIRM){

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
            builder.setTitle("リストア");
            builder.setMessage("次のファイルをリストアします\n\n" + restore_filename);
            // Starts the restore on a worker thread; cancel only closes the dialog.
            builder.setPositiveButton("実行", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    selectRestoreFile();
                }
            });
            builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            dialog = builder.create();
            dialog.setCancelable(false);
            return dialog;
        }
        return null;
    }

    /**
     * Handles the return from GoogleDriveActivity and ignores results other than RESULT_OK. The
     * action extra defaults to -1 when absent, which counts as failure, and it picks the done or
     * error dialog for the mode held in backup_flag.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if( resultCode == RESULT_OK ){
              Bundle extras = intent.getExtras();
              action = extras.getInt("action", -1);

              Sound.pon(this);


              if(action >= 0){
                  if(backup_flag){
                      showDialog(BACKUP_DONE_DIALOG);
                  } else {
                      showDialog(RESTORE_DONE_DIALOG);
                  }
              } else {
                  if(backup_flag){
                      showDialog(BACKUP_ERROR_DIALOG);
                  } else {
                      showDialog(RESTORE_ERROR_DIALOG);
                  }
              }
        }
    }

    // 第二引数は、階層に関係なくGoogle Driveの項目を表示するかどうか。
    private void setList(ListView listView, Boolean googledrive){

        // Rows are added in this order: the Drive row, then the parent and new-file rows, then the
        // folder's entries as sorted by listSortedFiles. For "/" the length is 1, so the root gets
        // the Drive row and no parent row.
        String path = getCurrentPath();
        File file = new File( path );

        textView.setText( path );

        ArrayList<FileInfo> listData = new ArrayList<FileInfo>();

        // 初回表示時とルート階層でのみ、ネットワーク接続中なら Google Drive ボタンを表示
        if(googledrive || path.length() == 1){
            // getActiveNetworkInfo is null when no network is active, so the Drive row needs a
            // connected network.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();

            if (ni != null && ni.isConnected()) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    /* Google Drive用ボタン */
                    FileInfo fileinfo = new FileInfo();
                    fileinfo.type = 10;
                    fileinfo.filename = "(Google Drive)";
                    listData.add(fileinfo);
                }
            }
        }

        /* 一つ上の階層に戻るボタン 及び 新規ファイル作成ボタン*/
        if( path.length() > 1 ){
            FileInfo fileinfo = new FileInfo();
            fileinfo.type = 6;
            fileinfo.filename = "(上のディレクトリへ)";
            listData.add(fileinfo);

            // The new-file row appears only in backup mode.
            if(backup_flag) {
                fileinfo = new FileInfo();
                fileinfo.type = 9;
                fileinfo.filename = "(このディレクトリに新規作成)";
                listData.add(fileinfo);
            }
        }

        // listSortedFiles returns null when the path cannot be listed, which leaves only the rows
        // above.
        File files[] = listSortedFiles(file);
        if( files != null ){
            for( int i = 0; i < files.length ; i++ ){

                if(files[i].isDirectory()){
                    FileInfo fileinfo = new FileInfo();
                    fileinfo.type = 7;
                    fileinfo.filename = files[i].getName();
                    listData.add(fileinfo);
                } else {
                    // In the folder equal to external storage plus "/data/TimeTableUniv/", every
                    // file is listed; getCurrentPath always ends in "/", so the comparison can
                    // match.
                    String path_check = Environment.getExternalStorageDirectory().getPath() + "/data/" + APP_NAME + "/";
                    if(path_check.equals(path)){
                        FileInfo fileinfo = new FileInfo();
                        fileinfo.type = 8;
                        fileinfo.filename = files[i].getName();
                        listData.add(fileinfo);
                    } else {

                        // Elsewhere a file is listed only if its name is longer than
                        // "TimeTableUniv.db" (16 characters), begins with TimeTableUniv and ends
                        // with .db. The length check also keeps both substrings in range. For
                        // example, TimeTableUniv1.db qualifies, while TimeTableUniv.db itself does
                        // not.
                        String filename = files[i].getName();
                        if( filename.length() >  (APP_NAME+EXTENSION).length() ) {

                            String target = filename.substring(0,APP_NAME.length());
                            if( APP_NAME.equals(target) ) {
                                target = filename.substring(filename.length()-EXTENSION.length());
                                if( EXTENSION.equals(target) ) {

                                    Log.v("TTU","start:" + filename.substring(0,APP_NAME.length() ));
                                    Log.v("TTU","end:" + filename.substring(filename.length() - EXTENSION.length()));

                                    FileInfo fileinfo = new FileInfo();
                                    fileinfo.type = 8;
                                    fileinfo.filename = files[i].getName();
                                    listData.add(fileinfo);
                                }
                            }
                        }
                    }
                }
            }
        }

        // filelist is replaced with the same list the adapter shows, so click positions line up
        // with rows.
        adapter = new BackupFileListAdapter(this, listData);
        listView.setAdapter(adapter);

        filelist = listData;
    }

    /**
     * Starts from "/" and appends each name plus "/": entries storage, emulated and 0 give
     * "/storage/emulated/0/", and no entries give "/".
     */
    private String getCurrentPath(){
        String ret = "/";
        for( int i = 0; i < current_path.size(); i++ ){
            ret += current_path.get(i).filename + "/";
        }
        return ret;
    }

    /**
     * Appends each non-empty segment except the last to current_path without clearing it, so the
     * caller clears it first. For example, "/a/b/c" splits into "", "a", "b" and "c", and the loop
     * stops before "c", so a and b are added. split drops trailing empty strings, so a trailing
     * slash still drops the last name.
     */
    public void setCurrentPath( String path ){

        String path_data[] = path.split("/");
        for(int i = 0 ; i < path_data.length - 1; i++){
            if( path_data[i].length() > 0 ) {
                FileInfo info = new FileInfo();
                info.type = 7;
                info.filename = path_data[i];
                current_path.add(info);
            }
        }
    }

    /* File Sort */
    public static File[] listSortedFiles(File file)
    {
        // Returns null when listFiles does. Otherwise it wraps each File in a FileWrapper so that
        // Arrays.sort uses FileWrapper's ordering, then unwraps the files in that order.
        File[] files = file.listFiles();
        if(files == null)
        {
            return null;
        }

        FileWrapper[] wrappers = new FileWrapper[files.length];
        for(int i = 0; i < files.length; i++)
        {
            wrappers[i] = new FileWrapper(files[i]);
        }
        Arrays.sort(wrappers);

        File[] sortedFiles = new File[files.length];
        for(int i = 0; i < files.length; i++)
        {
            sortedFiles[i] = wrappers[i].getFile();
        }
        return sortedFiles;
    }

    // バックアップの実行

    private void selectBackupFile(){

        // Shows a non-cancelable spinner, then runs backupRunnable on a new thread so the copy
        // stays off the UI thread; exec_done later dismisses the spinner.
        try{

            progressDialog=new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.backup_backup_message));
            progressDialog.setCancelable(false);
            progressDialog.show();

            Thread th=new Thread(backupRunnable);
            th.start();

        }catch( Exception e ){
        }
    }

    /**
     * False while a worker thread runs a job; dispatchKeyEvent then swallows the back key, and
     * exec_done sets it back to true.
     */
    private Boolean exec_status = true;

    ///////////////////////////////////////////////////////////////////////////////////////////
    //処理中
    private Runnable backupRunnable = new Runnable(){
        @Override
        public void run() {

            // Set first, so the back key is blocked for the whole job.
            exec_status = false;

            try{
                // A false result or any exception leads to cancel_backup, which deletes the partly
                // written target.
                if( writeSQL(BackupActivity.this, backup_filename) != true ){
                    cancel_backup(backup_filename);
                } else {
                	exec_done();

                    Sound.pon(BackupActivity.this);
                	// On success the Activity ends without setting a result.
                	finish();

                }

            }catch( Exception e ){
            	cancel_backup(backup_filename);
            }
        }
    };

    private Runnable restoreRunnable = new Runnable(){
        @Override
        public void run() {

            exec_status = false;

            try{

                // Exceptions from readSQL, including a failed raw copy, end in the catch below:
                // the spinner closes, a toast is posted, and the method returns before the finish
                // and restart that follow.
                readSQL(restore_filename);
                exec_done();

            }catch( Exception e ){
            	exec_done();
                asyncToast("リストアを中断しました。\nもう一度やり直してください。");

               	return;
            }

            Sound.pon(BackupActivity.this);
            BackupActivity.this.finish();

            // After a restore, MainActivity starts with NEW_TASK and CLEAR_TOP, which clears the
            // activities above it, and then the widgets refresh.
            Intent intent = new Intent(BackupActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

			Widget widget = new Widget();
            widget.updateAllWidgets(BackupActivity.this);
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////
    private void cancel_backup(String filename){
    	// Deletes the target if it exists, closes the spinner and resets exec_status, closes the
    	// backup list dialog and posts a toast.
    	File file = new File(filename);
    	if( file.exists() ) {
    		file.delete();
    	}

        exec_done();

    	dismissDialog(BACKUP_DIALOG);
    	asyncToast("バックアップを中断しました。");
    }

    /**
     * Deletes any existing file at filename so that backupDB writes a new one, then returns
     * backupDB's result.
     */
    public Boolean writeSQL(Context context, String filename){
    	Boolean status;

        File file = new File(filename);
        if( file.exists() ) {
                file.delete();
        }

    	status = backupDB(context, file);

    	return status;
    }
    
    private void selectRestoreFile(){

        // Same as selectBackupFile, but with restoreRunnable and the restore message.
        try{

            progressDialog=new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.backup_restor_message));
            progressDialog.setCancelable(false);
            progressDialog.show();

            Thread th=new Thread(restoreRunnable);
            th.start();

        }catch( Exception e ){
        }	
   	}
    
    // リストアの実行
    private void readSQL(String filename){

        // A missing file posts an error toast and ends the Activity without restoring.
        File file = new File(filename);
        if( file.exists() == false ) {
	        asyncToast(getString(R.string.backup_error_message));
	        finish();
        	return;
        }
        /* ファイルがテキストファイルか、DBファイルかを判別する */
		BufferedReader reader;
		// The second line decides the format. If it is longer than six characters and starts with
		// INSERT, the file is a SQL text dump restored through DBVersionDataSource; anything else,
		// or a read error, means a raw copy through restoreDB. A file with fewer than two lines
		// gives a null line, and the exception that follows goes to restoreRunnable's catch.
		Boolean text = true;
		try {
			reader = new BufferedReader(new FileReader(file));
			try {
				String line = reader.readLine();
				line = reader.readLine();
				if( line.length() > 6 ){
					String tmp = line.substring(0,6);
					if(! tmp.equals("INSERT")){
						text = false;
					}
				} else {
					text = false;
				}
			} catch (IOException e) {
				text = false;
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		} catch (FileNotFoundException e) {
			text = false;
		}
		
		// A failure of the text restore is only reported by toast; no exception leaves this
		// branch, so restoreRunnable still finishes and restarts MainActivity.
		if(text){
            DBVersionDataSource helper = new DBVersionDataSource(this);
            helper.open();
            try {
			    helper.restoreBackup(filename);
            } catch(Exception e){
                Log.v("TTU","旧方式 リストア失敗");
                asyncToast("リストアできませんでした。");

            }
            helper.close();
		} else if( !restoreDB(file) ) {
			// a copy that failed ends in restoreRunnable's catch, which reports it
			throw new IllegalStateException("restore failed: " + filename);
		}
    }

    // DBをBackup
    private Boolean backupDB(Context context, File file){
    	// Hands file to DBCopy.fromDB and turns an IOException into false; other exceptions reach
    	// the caller.
    	try{
            DBCopy.fromDB(context, file);
    	} catch(IOException e) {
    		return false;
    	}
    	
		return true;
    }
    
    // DBをRestore
    private Boolean restoreDB(File file){

    	// Hands file to DBCopy.toDB and turns an IOException into false; other exceptions reach
    	// the caller.
    	try{
            DBCopy.toDB(this, file);
    	} catch(IOException e) {
    		return false;
    	}
    	
		return true;
    }
    
    /**
     * Posts the toast to handler so that it shows on the UI thread even when called from a worker
     * thread, using the application context.
     */
    private void asyncToast(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message,
                        Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Returns false with a toast while progressDialog is set, and true otherwise.
     */
    private Boolean exec_status(){
        if( progressDialog != null) {
            asyncToast("処理中です");
            return false;
        }
        return true;
    }

    /**
     * Dismisses and clears progressDialog if present, and sets exec_status to true to release the
     * back key.
     */
    private void exec_done(){
        if( progressDialog != null){
            progressDialog.dismiss();
        }
        progressDialog = null;
        exec_status = true;
    }

    /**
     * Swallows back key events while exec_status is false, with a toast; other keys, and the back
     * key when idle, pass through.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if( ! exec_status ){
                asyncToast("処理中です");
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The up arrow finishes the Activity and reports the item as handled; other items go to the
     * superclass.
     */
    @Override public boolean onMenuItemSelected(int featureId, MenuItem item) {

        if (android.R.id.home == item.getItemId()) {
            finish();
        } else {
            return super.onMenuItemSelected(featureId, item);
        }
        return true;
    }
}
