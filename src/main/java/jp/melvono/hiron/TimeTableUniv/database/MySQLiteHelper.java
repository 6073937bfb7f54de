package jp.melvono.hiron.TimeTableUniv.database;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class MySQLiteHelper extends SQLiteOpenHelper {

    /**
     * Table and column names used to build the SQL strings below; each table's constants spell out
     * the columns its create statement declares.
     */
    public static final String TABLE_TIMELINE = "timeline";
    public static final String TIMELINE_COLUMN_ID = "_id";
    public static final String TIMELINE_COLUMN_TABLENO = "tableno";
    public static final String TIMELINE_COLUMN_NO = "no";
    public static final String TIMELINE_COLUMN_NAME = "name";
    public static final String TIMELINE_COLUMN_START_TIME = "s_time";
    public static final String TIMELINE_COLUMN_END_TIME = "e_time";
    public static final String TIMELINE_COLUMN_SPARE_INT = "spare_int";
    public static final String TIMELINE_COLUMN_SPARE_STR = "spare_str";

    public static final String TABLE_WEEK = "week";
    public static final String WEEK_COLUMN_ID = "_id";
    public static final String WEEK_COLUMN_TABLENO = "tableno";
    public static final String WEEK_COLUMN_NO = "no";
    public static final String WEEK_COLUMN_NAME = "name";
    public static final String WEEK_COLUMN_ABAILABLE = "available";

    public static final String TABLE_TIMETABLE = "timetable";
    public static final String TIMETABLE_COLUMN_ID = "_id";
    public static final String TIMETABLE_COLUMN_TABLENO = "tableno";
    public static final String TIMETABLE_COLUMN_WEEK_NO = "week_no";
    public static final String TIMETABLE_COLUMN_TIMELINE_NO = "tl_no";
    public static final String TIMETABLE_COLUMN_SUBJECT_ID = "sub_id";
    public static final String TIMETABLE_COLUMN_TEACHER = "teacher";
    public static final String TIMETABLE_COLUMN_ROOM = "room";
    public static final String TIMETABLE_COLUMN_MEMO = "memo";
    public static final String TIMETABLE_COLUMN_SPARE_INT = "spare_int";
    public static final String TIMETABLE_COLUMN_SPARE_STR = "spare_str";

    public static final String TABLE_SUBJECT = "subject";
    public static final String SUBJECT_COLUMN_ID = "_id";
    public static final String SUBJECT_COLUMN_NAME = "name";
    public static final String SUBJECT_COLUMN_TEACHER = "teacher";
    public static final String SUBJECT_COLUMN_ROOM = "room";
    public static final String SUBJECT_COLUMN_MEMO = "memo";
    public static final String SUBJECT_COLUMN_COLOR = "color";
    public static final String SUBJECT_COLUMN_FONT = "backcolor";
    public static final String SUBJECT_COLUMN_PRESENCE = "presence";
    public static final String SUBJECT_COLUMN_ABSENT = "absent";
    public static final String SUBJECT_COLUMN_LATE = "late";
    /**
     * SUBJECT_COLUMN_PRIORITY names the physical column spare_int, so reads and writes through
     * either constant reach the same column of subject.
     */
    public static final String SUBJECT_COLUMN_PRIORITY = "spare_int";
    public static final String SUBJECT_COLUMN_SPARE_STR = "spare_str";
    public static final String SUBJECT_COLUMN_NOCLASS = "noclass";
    public static final String SUBJECT_COLUMN_AUTHORIZED = "authorized";
    public static final String SUBJECT_COLUMN_EARLY = "early";

    public static final String TABLE_TABLENO = "tableno";
    public static final String TABLENO_COLUMN_ID = "_id";
    public static final String TABLENO_COLUMN_NAME = "name";
    /**
     * Likewise TABLENO_COLUMN_ABSENTGROUP_ID is the spare_int column of the tableno table.
     */
    public static final String TABLENO_COLUMN_ABSENTGROUP_ID = "spare_int";
    public static final String TABLENO_COLUMN_SPARE_STR = "spare_str";

    public static final String TABLE_ABSENT = "absent";
    public static final String ABSENT_COLUMN_ID = "_id";
    public static final String ABSENT_COLUMN_GROUPID = "absentgroup_id";
    public static final String ABSENT_COLUMN_SUBJECTID = "subject_id";
    public static final String ABSENT_COLUMN_PRESENCE = "presence";
    public static final String ABSENT_COLUMN_ABSENT = "absent";
    public static final String ABSENT_COLUMN_LATE = "late";
    public static final String ABSENT_COLUMN_NOCLASS = "noclass";
    public static final String ABSENT_COLUMN_AUTHORIZED = "authorized";
    public static final String ABSENT_COLUMN_EARLY = "early";

    public static final String TABLE_ABSENT_GROUP = "absentgroup";
    public static final String ABSENT_GROUP_COLUMN_ID = "_id";
    public static final String ABSENT_GROUP_COLUMN_SPARE_INT = "spare_int";
    public static final String ABSENT_GROUP_COLUMN_SPARE_STR = "spare_str";

    public static final String TABLE_ACCOUNT = "account";
    public static final String ACCOUNT_COLUMN_ID = "_id";
    public static final String ACCOUNT_COLUMN_NAME = "name";
    public static final String ACCOUNT_COLUMN_STATUS = "status";
    public static final String ACCOUNT_COLUMN_TIME = "time";
    public static final String ACCOUNT_COLUMN_SPARE_INT = "spare_int";
    public static final String ACCOUNT_COLUMN_SPARE_STR = "spare_str";

    public static final String TABLE_HISTORY = "history";
    public static final String HISTORY_COLUMN_ID = "_id";
    public static final String HISTORY_COLUMN_DATE = "date";
    public static final String HISTORY_COLUMN_TABLENO = "tableno";
    public static final String HISTORY_COLUMN_WEEK_TL = "week_tl";
    public static final String HISTORY_COLUMN_TIMELINE_NO = "tl_no";
    public static final String HISTORY_COLUMN_SUBJECT_ID = "sub_id";
    public static final String HISTORY_COLUMN_PRESENCE = "presence";
    public static final String HISTORY_COLUMN_ABSENT = "absent";
    public static final String HISTORY_COLUMN_LATE = "late";
    public static final String HISTORY_COLUMN_NOCLASS = "noclass";
    public static final String HISTORY_COLUMN_AUTHORIZED = "authorized";
    public static final String HISTORY_COLUMN_EARLY = "early";

    /**
     * updateSql treats an asset script as already applied when some row's version text equals that
     * script's file name.
     */
    public static final String TABLE_DBVERSION = "dbversion";
    public static final String DBVERSION_COLUMN_ID = "_id";
    public static final String DBVERSION_COLUMN_VERSION = "version";


    /**
     * File name passed to SQLiteOpenHelper, which keeps the database in the app's database
     * directory.
     */
    public static final String DATABASE_NAME = "data.db";
    /**
     * Kept from the constructor so execSql, updateSql and adddata can reach the app's assets.
     */
    private Context mContext;

    // Database creation sql statement

    private static final String DATABASE_CREATE1 = "create table "
            + TABLE_DBVERSION + "( "
            + DBVERSION_COLUMN_ID  +  " integer primary key autoincrement, "
            + DBVERSION_COLUMN_VERSION + " text not null);";

    /**
     * Text columns default to '', so an insert that omits them stores an empty string rather than
     * null; checkNullColumn turns any remaining nulls into ''.
     */
    private static final String DATABASE_CREATE2 = "create table "
            + TABLE_TIMELINE + "( "
            + TIMELINE_COLUMN_ID  + " integer primary key autoincrement, "
            + TIMELINE_COLUMN_TABLENO + " integer, "
            + TIMELINE_COLUMN_NO + " integer, "
            + TIMELINE_COLUMN_NAME + " text default '', "
            + TIMELINE_COLUMN_START_TIME + " text default '', "
            + TIMELINE_COLUMN_END_TIME + " text default '', "
            + TIMELINE_COLUMN_SPARE_INT + " integer, "
            + TIMELINE_COLUMN_SPARE_STR + " text default '');";

    private static final String DATABASE_CREATE3 = "create table "
            + TABLE_WEEK + "( "
            + WEEK_COLUMN_ID  + " integer primary key autoincrement, "
            + WEEK_COLUMN_TABLENO + " integer, "
            + WEEK_COLUMN_NO + " integer, "
            + WEEK_COLUMN_NAME + " text default '', "
            + WEEK_COLUMN_ABAILABLE + " integer);";

    private static final String DATABASE_CREATE4 = "create table "
            + TABLE_SUBJECT + "( "
            + SUBJECT_COLUMN_ID  + " integer primary key autoincrement, "
            + SUBJECT_COLUMN_NAME + " text default '', "
            + SUBJECT_COLUMN_TEACHER + " text default '', "
            + SUBJECT_COLUMN_ROOM + " text default '', "
            + SUBJECT_COLUMN_MEMO + " text default '', "
            + SUBJECT_COLUMN_COLOR + " integer, "
            + SUBJECT_COLUMN_FONT + " integer, "
            + SUBJECT_COLUMN_PRESENCE + " integer, "
            + SUBJECT_COLUMN_ABSENT + " integer, "
            + SUBJECT_COLUMN_LATE + " integer, "
            + SUBJECT_COLUMN_PRIORITY + " integer, "
            + SUBJECT_COLUMN_SPARE_STR + " text default '', "
            + SUBJECT_COLUMN_NOCLASS + " integer,"
            + SUBJECT_COLUMN_AUTHORIZED + " integer,"
            + SUBJECT_COLUMN_EARLY + " integer);";

    private static final String DATABASE_CREATE5 = "create table "
            + TABLE_TIMETABLE + "( "
            + TIMETABLE_COLUMN_ID  + " integer primary key autoincrement, "
            + TIMETABLE_COLUMN_TABLENO + " integer , "
            + TIMETABLE_COLUMN_WEEK_NO + " integer, "
            + TIMETABLE_COLUMN_TIMELINE_NO + " integer, "
            + TIMETABLE_COLUMN_SUBJECT_ID + " integer, "
            + TIMETABLE_COLUMN_TEACHER + " text default '', "
            + TIMETABLE_COLUMN_ROOM + " text default '', "
            + TIMETABLE_COLUMN_MEMO + " text default '', "
            + TIMETABLE_COLUMN_SPARE_INT + " integer, "
            + TIMETABLE_COLUMN_SPARE_STR + " text default '');";

    public static final String DATABASE_CREATE6 = "create table "
            + TABLE_TABLENO + "( "
            + TABLENO_COLUMN_ID  + " integer primary key autoincrement default 1, "
            + TABLENO_COLUMN_NAME + " text default '', "
            + TABLENO_COLUMN_ABSENTGROUP_ID + " integer, "
            + TABLENO_COLUMN_SPARE_STR + " text default '');";

    public static final String DATABASE_CREATE7 = "create table "
            + TABLE_ABSENT + "( "
            + ABSENT_COLUMN_ID  + " integer primary key autoincrement default 1, "
            + ABSENT_COLUMN_GROUPID + " integer, "
            + ABSENT_COLUMN_SUBJECTID + " integer, "
            + ABSENT_COLUMN_PRESENCE + " integer, "
            + ABSENT_COLUMN_ABSENT + " integer, "
            + ABSENT_COLUMN_LATE + " integer, "
            + ABSENT_COLUMN_NOCLASS + " integer,"
            + ABSENT_COLUMN_AUTHORIZED + " integer,"
            + ABSENT_COLUMN_EARLY + " integer);";

    private static final String DATABASE_CREATE8 = "create table "
            + TABLE_ABSENT_GROUP + "( "
            + ABSENT_GROUP_COLUMN_ID  + " integer primary key autoincrement, "
            + ABSENT_GROUP_COLUMN_SPARE_INT + " integer , "
            + ABSENT_GROUP_COLUMN_SPARE_STR + " text default '');";

    private static final String DATABASE_CREATE9 = "create table "
            + TABLE_HISTORY + "( "
            + HISTORY_COLUMN_ID  + " integer primary key autoincrement, "
            + HISTORY_COLUMN_DATE + " text default '', "
            + HISTORY_COLUMN_TABLENO + " integer , "
            + HISTORY_COLUMN_WEEK_TL + " text default '', "
            + HISTORY_COLUMN_TIMELINE_NO + " integer, "
            + HISTORY_COLUMN_SUBJECT_ID + " integer, "
            + HISTORY_COLUMN_PRESENCE + " integer, "
            + HISTORY_COLUMN_ABSENT + " integer, "
            + HISTORY_COLUMN_LATE + " integer, "
            + HISTORY_COLUMN_NOCLASS + " integer,"
            + HISTORY_COLUMN_AUTHORIZED + " integer,"
            + HISTORY_COLUMN_EARLY + " integer);";

    /**
     * SQLiteOpenHelper compares this with the version stored in the file, and onUpgrade runs only
     * when the stored version is lower.
     */
    private static final int DATABASE_VERSION = 1;

    public MySQLiteHelper(Context context) {
        // A null cursor factory makes queries use the default cursor type.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Same nine statements in the same order as in restoreBackup; none declares a foreign key,
        // so each create stands on its own.
        db.execSQL(DATABASE_CREATE1);
        db.execSQL(DATABASE_CREATE2);
        db.execSQL(DATABASE_CREATE3);
        db.execSQL(DATABASE_CREATE4);
        db.execSQL(DATABASE_CREATE5);
        db.execSQL(DATABASE_CREATE6);
        db.execSQL(DATABASE_CREATE7);
        db.execSQL(DATABASE_CREATE8);
        db.execSQL(DATABASE_CREATE9);

        // Only the exact ja_JP locale selects sql-ja; a device set to ja with no country, or to
        // en_US, loads its scripts from the sql folder.
        Locale locale = Locale.getDefault();
          try{
              if(locale.equals(Locale.JAPAN)){
                  execSql(db, "sql-ja");
              }else{
                  execSql(db, "sql");
              }
          } catch (IOException e) {
              e.printStackTrace();
          }
    }

    /**
     * Counts sqlite_master rows of type table with the given name; table names are unique, so the
     * count is 0 or 1, and 1 yields true. The name is bound as a query parameter rather than
     * spliced into the SQL.
     */
    public Boolean existTable(SQLiteDatabase db, String table_name) {

        String sql = "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?;";

        Cursor c = db.rawQuery(sql, new String[]{table_name});

        Boolean exist_flag = false;
        //  Cursorがnullじゃないか調べる
        if (c == null) return exist_flag;

        //  COUNT(*)の結果が1ならテーブルが存在することになる
        c.moveToFirst();
        if (c.getInt(0) == 1) {
            exist_flag = true;
        }
        c.close();

        return exist_flag;
    }

    /**
     * Adds subject.noclass only when table_info lists no column of that name. A database built by
     * onCreate already has noclass, so on such a database the method only reads, and repeated
     * calls are harmless.
     */
    public void addSubjectColumn(SQLiteDatabase db) {

        //テーブルの情報を取得
        Cursor c = db.rawQuery("PRAGMA table_info(" + TABLE_SUBJECT
                + ");", null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            if (SUBJECT_COLUMN_NOCLASS.equals(c.getString(1))) {
                //存在する場合は何もせず終了
                c.close();
                return;
            }
            c.moveToNext();
        }
        c.close();

        //存在しない場合はカラムを追加する

        String sql = "alter table " + TABLE_SUBJECT
                + " add column " + SUBJECT_COLUMN_NOCLASS + " integer;";
        db.execSQL(sql);
    }

    /**
     * Probes only for authorized. When it is missing, authorized and early are both added; when it
     * exists, nothing is checked or changed for early.
     */
    public void addAuthorizedSubjectColumn(SQLiteDatabase db) {

        //テーブルの情報を取得
        Cursor c = db.rawQuery("PRAGMA table_info(" + TABLE_SUBJECT
                + ");", null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            if (SUBJECT_COLUMN_AUTHORIZED.equals(c.getString(1))) {
                //存在する場合は何もせず終了
                c.close();
                return;
            }
            c.moveToNext();
        }
        c.close();

        //存在しない場合はカラムを追加する

        String sql = "alter table " + TABLE_SUBJECT
                + " add column " + SUBJECT_COLUMN_AUTHORIZED + " integer;";
        db.execSQL(sql);
        sql = "alter table " + TABLE_SUBJECT
                + " add column " + SUBJECT_COLUMN_EARLY + " integer;";
        db.execSQL(sql);

    }

    // text型カラムのnullを空文字に置き換える
    public void checkNullColumn(SQLiteDatabase db, String table){
    String sql;

    // Column 2 of table_info is the declared type and is compared case-sensitively with "text";
    // every text column in the create statements here is declared in lowercase, so each one
    // matches. For example, a null subject.memo becomes '', while integer columns such as color
    // keep their nulls.
    Cursor c = db.rawQuery("PRAGMA table_info(" + table
            + ");", null);
    c.moveToFirst();
    while (!c.isAfterLast()) {
            if("text".equals(c.getString(2))){
                sql = "update " + table
                        + " set " +  c.getString(1) + "='' where " + c.getString(1) + " is null;";
                db.execSQL(sql);
            }
        c.moveToNext();
    }
    c.close();

}

    /**
     * Runs the same create statement as onCreate; the statement has no IF NOT EXISTS, so callers
     * check first, e.g. with existTable(db, TABLE_HISTORY).
     */
    public void addHistoryTable(SQLiteDatabase db){
        db.execSQL(DATABASE_CREATE9);
    }

    /**
     * Creates absent and then absentgroup; if the second statement throws, the first table stays
     * created.
     */
    public void addAbsentTable(SQLiteDatabase db){
        db.execSQL(DATABASE_CREATE7);
        db.execSQL(DATABASE_CREATE8);
    }

    /**
     * Same pattern as addAuthorizedSubjectColumn, applied to history: the presence of authorized
     * decides whether authorized and early are added together.
     */
    public void addAuthorizedHistoryColumn(SQLiteDatabase db) {

        //テーブルの情報を取得
        Cursor c = db.rawQuery("PRAGMA table_info(" + TABLE_HISTORY
                + ");", null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // Matching is by exact name; column 1 of the table_info row is the name.
            if (HISTORY_COLUMN_AUTHORIZED.equals(c.getString(1))) {
                //存在する場合は何もせず終了
                c.close();
                return;
            }
            c.moveToNext();
        }
        c.close();

        //存在しない場合はカラムを追加する

        String sql = "alter table " + TABLE_HISTORY
                + " add column " + HISTORY_COLUMN_AUTHORIZED + " integer;";
        db.execSQL(sql);

        sql = "alter table " + TABLE_HISTORY
                + " add column " + HISTORY_COLUMN_EARLY + " integer;";
        db.execSQL(sql);

    }

    /**
     * Adds absent.noclass only when table_info lacks it, so the method can run on every open
     * without error.
     */
    public void addAbsentColumn(SQLiteDatabase db) {

        //テーブルの情報を取得
        Cursor c = db.rawQuery("PRAGMA table_info(" + TABLE_ABSENT
                + ");", null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            if (ABSENT_COLUMN_NOCLASS.equals(c.getString(1))) {
                //存在する場合は何もせず終了
                c.close();
                return;
            }
            c.moveToNext();
        }
        c.close();

        //存在しない場合はカラムを追加する

        String sql = "alter table " + TABLE_ABSENT
                + " add column " + ABSENT_COLUMN_NOCLASS + " integer;";
        db.execSQL(sql);
    }

    /**
     * For absent, authorized is probed, and authorized and early are added together when it is
     * missing.
     */
    public void addAuthorizedAbsentColumn(SQLiteDatabase db) {

        //テーブルの情報を取得
        Cursor c = db.rawQuery("PRAGMA table_info(" + TABLE_ABSENT
                + ");", null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            if (ABSENT_COLUMN_AUTHORIZED.equals(c.getString(1))) {
                //存在する場合は何もせず終了
                c.close();
                return;
            }
            c.moveToNext();
        }
        c.close();

        //存在しない場合はカラムを追加する

        String sql = "alter table " + TABLE_ABSENT
                + " add column " + ABSENT_COLUMN_AUTHORIZED + " integer;";
        db.execSQL(sql);
        sql = "alter table " + TABLE_ABSENT
                + " add column " + ABSENT_COLUMN_EARLY + " integer;";
        db.execSQL(sql);
    }

    /**
     * Delegates to onCreate, so an upgrade runs the same create statements and locale-chosen seed
     * scripts as a first install.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        onCreate(db);
    }

    /**
     * Runs each file in the asset folder in the order AssetManager.list returns them. Each file is
     * split on ';', and only pieces longer than ten characters run, so the lone newline left after
     * a file's last semicolon (length 1) is skipped. A read error prints its stack trace and stops
     * the remaining files without propagating.
     */
    private void execSql(SQLiteDatabase db, String path) throws IOException
    {
        AssetManager asset_mgr = mContext.getResources().getAssets();
        try {
            String[] files = asset_mgr.list(path);
            for(int i=0; i<files.length; i++){
                // readFile closes this stream through its reader, including when reading fails.
                InputStream is = asset_mgr.open(path + "/" + files[i]);
                String[] sqls = readFile(is).split(";");

                for(String sql : sqls){
                    if(sql.length() > 10 ) {
                        db.execSQL(sql);
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same loop as execSql, but it skips any file whose name already appears in dbversion.version.
     * It inserts no dbversion row itself, so a file is skipped on later calls only once its script
     * or the caller records that name.
     */
    public void updateSql(SQLiteDatabase db, String path) throws IOException
    {
        AssetManager asset_mgr = mContext.getResources().getAssets();
        try {
            String[] files = asset_mgr.list(path);
            for(int i=0; i<files.length; i++){
                if(existDBVersion(db, files[i])){
                    continue;
                }
                InputStream is = asset_mgr.open(path + "/" + files[i]);
                String[] sqls = readFile(is).split(";");

                for(String sql : sqls){
                    if(sql.length() > 10 ) {
                        db.execSQL(sql);
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the name as a parameter and returns true as soon as one row matches; an empty result
     * gives false.
     */
    private Boolean existDBVersion(SQLiteDatabase db, String value) {

        Boolean isExist = false;

        Cursor c = db.rawQuery("select * from " + TABLE_DBVERSION + " where " + DBVERSION_COLUMN_VERSION
                + " = ?", new String[]{value});

        if (c == null) return isExist;

        if (c.moveToFirst()) isExist = true;

        c.close();

        return isExist;
    }

    /**
     * Always reads from the sql asset folder, whatever the locale, and runs the pieces longer than
     * ten characters. A file that cannot be opened prints a stack trace and executes nothing.
     */
    public void adddata(SQLiteDatabase db, String filename) throws IOException
    {
        AssetManager asset_mgr = mContext.getResources().getAssets();
        try {
            InputStream is = asset_mgr.open("sql/" + filename);
            String[] sqls = readFile(is).split(";");

            for(String sql : sqls){
                if(sql.length() > 10 ) {
                    db.execSQL(sql);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits the given text on every ';', without the quote rejoining of restoreBackup. Each piece
     * longer than ten characters runs outside any transaction, so a statement that throws
     * SQLException leaves the earlier ones applied.
     */
    public void restoreDownload(SQLiteDatabase db, String restoredata) throws IOException
    {
        String[] sqls_temp = restoredata.split(";");

        for(String sql : sqls_temp){
            if(sql.length() > 10 ) {
                db.execSQL(sql);
            }
        }
    }

    /**
     * Drops the nine tables and recreates them empty from the onCreate statements, then replays
     * the SQL of the file at the given path. The file is read from the file system, not from
     * assets.
     */
    public void restoreBackup(SQLiteDatabase db, String filename) throws IOException
    {
        // One transaction: a file that can't be read rolls the dropped tables back.
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DBVERSION);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIMELINE);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_WEEK);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIMETABLE);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUBJECT);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TABLENO);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ABSENT);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ABSENT_GROUP);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
            db.execSQL(DATABASE_CREATE1);
            db.execSQL(DATABASE_CREATE2);
            db.execSQL(DATABASE_CREATE3);
            db.execSQL(DATABASE_CREATE4);
            db.execSQL(DATABASE_CREATE5);
            db.execSQL(DATABASE_CREATE6);
            db.execSQL(DATABASE_CREATE7);
            db.execSQL(DATABASE_CREATE8);
            db.execSQL(DATABASE_CREATE9);

            InputStream is = new FileInputStream(filename);
            String[] sqls = readFile(is).split(";");

            String part = "";
            for(String sql : sqls){
                // An odd count of quotes means the split fell inside a text value: join the pieces.
                sql = part + sql;
                part = "";
                // Trace: "insert into subject(name) values('a;b');" splits into "insert into
                // subject(name) values('a", which has one quote (odd), so it is held with its ';'
                // restored. The next piece, "b')", joins it for a count of two, which is even, so
                // the whole statement runs. A doubled quote, as in 'it''s', adds two and keeps the
                // parity.
                if((sql.length() - sql.replace("'", "").length()) % 2 != 0) {
                    part = sql + ";";
                    continue;
                }
                // Pieces of ten characters or fewer, such as the newline after the final
                // semicolon, are skipped.
                if(sql.length() > 10 ) {
                    try {
                        // A statement that throws is ignored and the loop continues, so one bad
                        // row does not abort the restore, and the remaining rows are still
                        // committed.
                        db.execSQL(sql);
                    }catch(Exception e){
                    }
                }
            }
            // Reached only after the whole file has been read and each piece attempted; a runtime
            // error from a drop or create skips it, and endTransaction then rolls back.
            db.setTransactionSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown after logging so the caller learns the restore did not complete.
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Decodes the stream as Shift_JIS line by line and appends '\n' after each line, so CR, LF and
     * CRLF endings all become LF. Closing the reader in finally also closes the stream passed in.
     */
    private String readFile(InputStream in) throws IOException {
        BufferedReader b = null;
        try {
            b = new BufferedReader(new InputStreamReader(in, "SJIS"));
            StringBuilder res = new StringBuilder();
            String str = null;
            while((str = b.readLine()) != null) {
                res.append(str+"\n");
            }
            return res.toString();
        } finally {
            if (null != b) b.close();
        }
    }

}
