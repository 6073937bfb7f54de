/*
 * Manages the "absentgroup" table, whose rows carry only an _id that absent rows and TableNo
 * records refer to; spare_int is written as 0 on every insert and update. open() must be called
 * first because every method uses the database field it sets. createAbsent inserts a row and
 * queries it back so the caller gets the generated id.
 */
package jp.melvono.hiron.TimeTableUniv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class AbsentGroupDataSource {

    // Database fields
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    /**
     * Only position 0 (_id) is mapped by cursorToValue; spare_int is selected but not read.
     */
    private String[] allColumns = { "_id",  
    		"spare_int" };

    public AbsentGroupDataSource(Context context) {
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

    public void checkNullColumn() {
    	dbHelper.checkNullColumn(database, "absentgroup");
    }

	/**
	 * Returns all groups ordered by _id, or null if the query yields no cursor.
	 */
	public List<AbsentGroup> getAllAbsentGroup() {
	    List<AbsentGroup> values = new ArrayList<AbsentGroup>();

	    Cursor cursor = database.query("absentgroup",
		    		allColumns, null, null, null, null, "_id");

	    
	    if (cursor==null) {
	    	return null;
	    }

	    
	    cursor.moveToFirst();
	    
	    while (!cursor.isAfterLast()) {
	    	AbsentGroup value = cursorToValue(cursor);
	      	      values.add(value);
	      	      cursor.moveToNext();
	    	    }
	    	    // Make sure to close the cursor
	    cursor.close();
	    return values;
	}

	
    /**
     * SQLiteDatabase.insert cannot build a statement from empty values without a nullColumnHack,
     * so spare_int supplies the one column needed to create a row with a fresh _id.
     */
    public AbsentGroup createAbsent() {
        ContentValues values = new ContentValues();
        values.put("spare_int", 0);
        
        long insertId = database.insert("absentgroup", null,
            values);
        
        
        Cursor cursor = database.query("absentgroup",
      	      allColumns, "_id = " + insertId, null,
      	      null, null, null);
        
        if (cursor == null) {
        	return null;
        }
        
      cursor.moveToFirst();
      AbsentGroup newValue = cursorToValue(cursor);
      cursor.close();
      return newValue;
    }

    /**
     * Writes back the same _id and resets spare_int to 0; no other state of a group is stored.
     */
    public void updateAbsent(AbsentGroup value) {
        ContentValues values = new ContentValues();
        values.put("_id", value.getId());
        values.put("spare_int", 0);
        

        String strFilter = "_id = ?";


        String strArray[] = new String[1];

        strArray[0] = String.valueOf( value.getId() );


        database.update("absentgroup", values, strFilter, strArray);

    }

	/**
	 * Deletes only the group row; absent rows that reference this id are removed separately by
	 * AbsentDataSource.deleteAbsent.
	 */
	public void deleteAbsent(long id) {
	    database.delete("absentgroup", "_id"
	        + " = " + id, null);
	}
	
	private AbsentGroup cursorToValue(Cursor cursor) {
		AbsentGroup cData = new AbsentGroup();
	    cData.setId(cursor.getInt(0));
	    return cData;
	}
}
