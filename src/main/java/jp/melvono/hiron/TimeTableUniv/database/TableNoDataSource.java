/*
 * Manages the tableno table, where each row names one timetable and stores in spare_int the id of
 * its absent group. As with the other data sources, call open() before use and close() after.
 * getMaxTableNo and deleteTableNo reach beyond this table. The first creates a "default" entry
 * when timetable rows exist but no table does. The second clears the table's history, timetable,
 * timeline and week rows, and its absent data when no other table shares it, before removing the
 * tableno row itself.
 */
package jp.melvono.hiron.TimeTableUniv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class TableNoDataSource {
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * cursorToValue reads these by index: _id 0, name 1, spare_int 2.
	 */
	private String[] allColumns = {"_id", "name", "spare_int"};
	
	public TableNoDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}
	
	public void open() throws SQLException {
		try {
			database = dbHelper.getWritableDatabase();
		} catch (SQLException e) {
			throw e;
		}
	}
	
	public void close() {
		dbHelper.close();
	}
	
	public void checkNullColumn() {
		dbHelper.checkNullColumn(database, "tableno");
	}
	
	
	public List<TableNo> getAllTableNos() {
		List<TableNo> values = new ArrayList<TableNo>();
		Cursor cursor = database.query(
				"tableno", allColumns, null, null, null, null, "_id");
		if (cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TableNo value = cursorToValue(cursor);
			values.add(value);
			cursor.moveToNext();
		}
		cursor.close();
		
		return values;
	}
	
	public TableNo getTableNo(int tableNoId) {
		Cursor cursor = database.query("tableno", allColumns,
				"_id = " + tableNoId, null, null, null, "_id");
		if (cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			TableNo value = cursorToValue(cursor);
			cursor.close();
			return value;
		}
		cursor.close();
		return null;
	}
	
	public TableNo createTableNo(TableNo value) {
		ContentValues values = new ContentValues();
		values.put("name", value.getName());
		// spare_int holds the absent group id linked to this table.
		values.put("spare_int", value.getAbsentId());
		
		long insertId = database.insert("tableno", null, values);
		
		Cursor cursor = database.query(
				"tableno",
				allColumns, "_id = " + insertId, null,
				null, null, null);
		if (cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		TableNo newValue = cursorToValue(cursor);
		cursor.close();
		return newValue;
	}
	
	public void updateTableNo(TableNo value) {
		ContentValues values = new ContentValues();
		values.put("name", value.getName());
		values.put("spare_int", value.getAbsentId());
		
		String where = "_id = ?";
		String[] whereArg = {String.valueOf(value.getId())};
		database.update("tableno", values, where, whereArg);
	}
	
	/**
	 * Rewrites the primary key directly. Rows in other tables that refer to oldId are not changed
	 * here.
	 */
	public void changeId(int oldId, int newId) {
		String sql = "update tableno set _id = " + newId + " where _id = " + oldId;
		database.execSQL(sql);
	}
	
	/**
	 * The context is only used to open TimeTableDataSource when no table exists yet.
	 */
	public int getMaxTableNo(Context context) {
		String sql = "select max(_id) from tableno";
		Cursor cursor = database.rawQuery(sql, null);
		int max = -1;
		// max(_id) over an empty table is NULL, which getInt reads as 0, so control enters the
		// default-creation branch.
		if (cursor != null && cursor.moveToFirst()) {
			max = cursor.getInt(0);
		}
		// Example: if tableno is empty but timetable has 5 rows, a "default" row is inserted and
		// its new id is returned. With no timetable rows, max stays 0, or -1 if the query returned
		// no row.
		if (max <= 0) {
			//no tableno
			// create a default table number if timetable entries exist
			TimeTableDataSource datasource = new TimeTableDataSource(context);
			datasource.open();
			if (datasource.count() > 0) {
				TableNo newno = new TableNo();
				newno.setName("default");
				newno = createTableNo(newno);
				max = newno.getId();
			}
			datasource.close();
		}
		if (cursor != null) {
			cursor.close();
		}
		return max;
	}
	
	/**
	 * Dependent rows are removed first and the tableno row last, so the count below still includes
	 * the table being deleted.
	 */
	public void deleteTableNo(Context context, TableNo value) {
		//history
		HistoryDataSource hds = new HistoryDataSource(context);
		hds.open();
		hds.deleteTimeTableNo(value.getId());
		hds.close();
		
		//timetable
		TimeTableDataSource tds = new TimeTableDataSource(context);
		tds.open();
		tds.deleteTableNo(value.getId());
		tds.close();
		
		//timeline
		TimeLineDataSource tlds = new TimeLineDataSource(context);
		tlds.open();
		tlds.deleteTableNo(value.getId());
		tlds.close();
		
		//week
		WeekDataSource wds = new WeekDataSource(context);
		wds.open();
		wds.deleteTableNo(value.getId());
		wds.close();

		//absent and absentgroup
		int absentid = value.getAbsentId();
		String openSQL = "select count(_id) from tableno where spare_int = " + absentid;
		Cursor opencursor = database.rawQuery(openSQL, null);
		if (opencursor != null && opencursor.moveToFirst()) {
			// A count of 1 means only this table uses the absent id. For example, two tables
			// sharing absent id 3 give a count of 2, and the absent data is kept.
			if (opencursor.getInt(0) <= 1) {
				//delete absent
				AbsentGroupDataSource agrpds = new AbsentGroupDataSource(context);
				agrpds.open();
				agrpds.deleteAbsent(absentid);
				agrpds.close();
				AbsentDataSource ads = new AbsentDataSource(context);
				ads.open();
				ads.deleteAbsent(absentid);
				ads.close();
			}
		}
		opencursor.close();
		
		String where = "_id = " + value.getId();
		database.delete("tableno", where, null);
	}
	
	private TableNo cursorToValue(Cursor cursor) {
		TableNo value = new TableNo();
		
		value.setId(cursor.getInt(0));
		value.setName(cursor.getString(1));
		value.setAbsentId(cursor.getInt(2));
		
		return value;
	}
}
