/*
 * Reads and writes an "account" table in a database file at the fixed path DB_PATH, opened
 * directly with SQLiteDatabase rather than through MySQLiteHelper. open() returns null, and leaves
 * the database field unchanged, when the file does not exist, so callers must check its result
 * before using the other methods. Each row maps to an Account with name, status and time, and
 * createAccount re-reads the inserted row to return it with its id.
 */
package jp.melvono.hiron.TimeTableUniv.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class AccountDataSource {
	
	/**
	 * Absolute path of the database file; open() checks that it exists before opening read-write.
	 */
	private static String DB_PATH = "/data/data/android.hiron.Premium/databases/data.db";   
    // Database fields
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    private String[] allColumns = { "_id",  
    		"name",
    		"status",
            "time"};

    
    
    /**
     * Returns the opened handle (also kept in database), or null when the file is missing. In that
     * case nothing is opened, and later calls would use whatever database already held.
     */
    public SQLiteDatabase open() {
        if (!(new File(DB_PATH)).exists()) {
        	return null;
        }
    	SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);//DB接続
        database = db;
        return database;
    }
    
    /**
     * Closes only a handle that open() actually set.
     */
    public void close() {
        if (database != null) database.close();
    }

    /**
     * Inserts name, status and time, then queries the new row by the returned rowid so the Account
     * comes back with its _id filled in.
     */
    public Account createAccount(Account account) {
        ContentValues values = new ContentValues();
        values.put("name", account.getName());
        values.put("status", account.getStatus());
        values.put("time", account.getTime());

        
        long insertId = database.insert("account", null,
            values);
        
        
        Cursor cursor = database.query("account",
      	      allColumns, "_id = " + insertId, null,
      	      null, null, null);
        
        if (cursor == null) {
        	return null;
        }
        
      cursor.moveToFirst();
      Account newAccount = cursorToValue(cursor);
      cursor.close();
      return newAccount;
    }

    public void updateAccount(Account account) {
        ContentValues values = new ContentValues();
        values.put("name", account.getName());
        values.put("status", account.getStatus());
        values.put("time", account.getTime());
        

        // Updates name, status and time of the row whose _id equals account.getId(), passed as a
        // bound argument.
        String strFilter = "_id = ?";


        String strArray[] = new String[1];

        strArray[0] = String.valueOf( account.getId() );


        database.update("account", values, strFilter, strArray);

    }

	/**
	 * Looks up by name with a bound parameter and returns the first match, or null when no account
	 * has that name.
	 */
	public Account getAccountStatus(String account) {
		String SQL = "select * from account where name = ?";
	    
	    Cursor cursor = database.rawQuery(SQL, new String[] { String.valueOf(account) });
	    
	    if (cursor==null) {
	    	return null;
	    }
	    cursor.moveToFirst();
	    if (!cursor.isAfterLast()) {
	    	Account newAccount = cursorToValue(cursor);
	    	cursor.close();
	    	return newAccount;
	    }
	    cursor.close();
	    return null;
	  }
	
	public void deleteAccount(long id) {
	    database.delete("account", "_id"
	        + " = " + id, null);
	}
	
	/**
	 * Reads positions 0 to 3. For the select * in getAccountStatus, these follow the table's
	 * column order, expected to be _id, name, status, time.
	 */
	private Account cursorToValue(Cursor cursor) {   
		Account account = new Account();
	    account.setId(cursor.getInt(0));
	    account.setName(cursor.getString(1));
	    account.setStatus(cursor.getInt(2));
	    account.setTime(cursor.getInt(3));
	    return account;
	}
}
