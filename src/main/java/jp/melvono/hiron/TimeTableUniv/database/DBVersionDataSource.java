/*
 * Records version strings in the "dbversion" table and forwards backup restore, download restore
 * and SQL update requests to MySQLiteHelper. Each of these uses the database handle set by open(),
 * which must be called first. existDBVersion reports whether a version string is already stored,
 * and createDBVersion stores one, re-reading the row to return it with its id.
 */
package jp.melvono.hiron.TimeTableUniv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * DBVersionに関するデータ操作
 */
public class DBVersionDataSource {

    // Database fields
    /**
     * DB
     */
	private SQLiteDatabase database;
	
	private MySQLiteHelper dbHelper;
	
	/**
	 * Positions 0 and 1 here are what cursorToDBVersion reads as id and version.
	 */
	private String[] allColumns = { "_id", "version"};

	public DBVersionDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		try{
    		database = dbHelper.getWritableDatabase();
    	}catch(android.database.SQLException ex)			
    	{
    		throw ex;
    	}
		
	}

	public void close() {
		dbHelper.close();
	}
	
	/**
	 * バックアップのリストアを作成
	 * @param fileName ファイル
	 * @throws IOException 例外
	 */
	public void restoreBackup(String fileName) throws IOException{
		// Hands the open database and the file name to the helper, which performs the restore.
		dbHelper.restoreBackup(database, fileName);
	}
	
	public void restoreDownload(String restoreData) throws IOException{
		// Passes the supplied data string, rather than a file, to the helper's restore.
		dbHelper.restoreDownload(database, restoreData);
	}

	public void updateDB() throws IOException{
		// Passes the fixed name "sql/update" to the helper's updateSql, together with the open
		// database.
		dbHelper.updateSql(database, "sql/update" );
	}
	
	/**
	 * Nothing here prevents duplicates, so the same version string can be stored twice unless the
	 * caller checks existDBVersion first.
	 */
	public DBVersion createDBVersion(String version) {
		ContentValues values = new ContentValues();
		values.put("version", version);
		
		long insertId = database.insert("dbversion", null,
				values);
		Cursor cursor = database.query("dbversion",
				allColumns, "_id = " + insertId, null,
				null, null, null);

		if (cursor == null) {
			return null;
		}

		cursor.moveToFirst();
		DBVersion newValue = cursorToDBVersion(cursor);
		cursor.close();
		return newValue;
	}

	/**
	 * 全てのDBVersionを取得
	 * @return DBVersionのリスト
	 */
	public List<DBVersion> getAllVersions() {
		// Returns all stored versions in ascending _id order, or null if the query yields no
		// cursor.
		List<DBVersion> sList = new ArrayList<DBVersion>();

		Cursor cursor = database.query("dbversion",
				allColumns, null, null, null, null, "_id");

		if (cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			DBVersion newValue = cursorToDBVersion(cursor);
			sList.add(newValue);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return sList;
	}

	/**
	 * 指定したバージョンが存在するかチェック
	 * @param versionName チェックしたいバージョン
	 * @return 存在ならtrue
	 */
	public Boolean existDBVersion(String versionName) {
		// String.valueOf on a null versionName yields the text "null", so a null argument searches
		// for that literal rather than failing.
		Boolean exist = false;

		String SQL = "select * from dbversion"
				+ " where version = ?";

		Cursor cursor = database.rawQuery(SQL, new String[] { String.valueOf(versionName) });

		if (cursor == null) {
			return exist;
		}
		// moveToFirst succeeds only when at least one row matched, which is the whole existence
		// test.
		if (cursor.moveToFirst()) {
			exist = true;
		}

		cursor.close();
		return exist;
	}

	/**
	 * The id is read as a long, unlike the int ids used by the other data sources.
	 */
	private DBVersion cursorToDBVersion(Cursor cursor) {
		DBVersion newValue = new DBVersion();
		newValue.setId(cursor.getLong(0));
		newValue.setVersion(cursor.getString(1));
		return newValue;
	}
}
