/*
 * Stores the periods of each timetable in the timeline table, where a period is identified both by
 * _id and by its position no within a tableno. Callers call open() before use and close() after.
 * Creating a period without a positive no appends it after the table's current highest no, found
 * with getMax. Moving a period renumbers it here and then asks TimeTableDataSource to update the
 * timetable rows that refer to it. copy duplicates every period of one table into another, and
 * deleteTableNo removes all periods of a table.
 */
package jp.melvono.hiron.TimeTableUniv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class TimeLineDataSource {
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * cursorToValue reads these by index, so the order must stay _id, tableno, no, name, s_time,
	 * e_time.
	 */
	private String[] allColumns = {
		"_id", "tableno", "no",
		"name", "s_time", "e_time"
	};

	public TimeLineDataSource (Context context) {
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
		dbHelper.checkNullColumn(database, "timeline");
	}
	
	
	public List<TimeLine> getAllTimeLines() {
		List<TimeLine> values = new ArrayList<TimeLine>();
		Cursor cursor = database
				.query("timeline", allColumns, null,
						null, null, null, "tableno");
		if (cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TimeLine value = cursorToValue(cursor);
			values.add(value);
			cursor.moveToNext();
		}
		cursor.close();
		
		return values;
	}
	
	/**
	 * Returns the periods ordered by no, or an empty list rather than null when the query fails.
	 */
	public List<TimeLine> getAllTimeLines(int tableNo) {
		List<TimeLine> values = new ArrayList<TimeLine>();
		Cursor cursor = null;
		try {
			cursor = database
				.query("timeline", allColumns, "tableno = " + tableNo,
						null, null, null, "no");
		} catch (Exception e) {
		}
		if (cursor == null) {
			return values;
		}
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TimeLine value = cursorToValue(cursor);
			values.add(value);
			cursor.moveToNext();
		}
		cursor.close();
		
		return values;
	}
	
	public TimeLine createTimeLine(TimeLine value) {
		int num = value.getNo();		
		if (num <= 0) {
			// Example: if table 2 has periods 1 to 4, getMax returns 4 and the new period gets no
			// 5. For an empty table getMax gives 0, so the first period is 1.
			num = getMax(value.getTableNo()) + 1;
		}
		
		ContentValues values = new ContentValues();
		values.put("tableno", value.getTableNo());
		values.put("no", num);
		values.put("name", value.getName());
		values.put("s_time", value.getStartTime());
		values.put("e_time", value.getEndTime());
		
		long insertId = database.insert("timeline", null, values);
		
		Cursor cursor = database.query(
				"timeline",
				allColumns, "_id = " + insertId, null,
				null, null, null);
		if (cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		TimeLine newValue = cursorToValue(cursor);
		cursor.close();
		return newValue;
	}
	
	public void updateTimeLine(TimeLine value) {
		ContentValues values = new ContentValues();
		values.put("tableno", value.getTableNo());
		// Unlike createTimeLine, this writes no unchanged, even when it is 0 or negative.
		values.put("no", value.getNo());
		values.put("name", value.getName());
		values.put("s_time", value.getStartTime());
		values.put("e_time", value.getEndTime());
		
		String where = "_id = ?";
		String[] whereArg = {String.valueOf(value.getId())};
		database.update("timeline", values, where, whereArg);
	}
	
	/**
	 * src and dscr are position numbers, not _ids, and only periods of table tno are renumbered.
	 * The timetable update uses the same three values so its references follow the period.
	 */
	public void moveTimeLineNo(Context c, int src, int dscr, int tno) {
		String sql = "update timeline"
		+ " set no = " + dscr
		+ " where no = " + src
		+ " and tableno = " + tno;
		database.execSQL(sql);
		
		//TimeTable
		TimeTableDataSource ds = new TimeTableDataSource(c);
		ds.open();
		ds.updateTimeLine(src, dscr, tno);
		ds.close();
	}
	
	public TimeLine copy(int from, int to) {
		String sql = "select * from timeline where tableno = " + from;
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TimeLine value = cursorToValue(cursor);
			// Each copy keeps its no, because createTimeLine only renumbers non-positive values.
			// The source _id is not inserted, so the database assigns a new one.
			value.setTableNo(to);
			value = createTimeLine(value);
			cursor.moveToNext();
		}
		cursor.close();
		return null;
	}
	
	// runs each statement and collects the newest timeline row after it
	public ArrayList<TimeLine> execSQL(List<String> sql) {
		ArrayList<TimeLine> table = new ArrayList<TimeLine>();
		for (int i = 0; i < sql.size(); i ++) {
			// rawQuery runs the statement lazily; moveToFirst forces it to execute before the
			// cursor is closed.
			Cursor cursor = database.rawQuery(sql.get(i), null);
			if (cursor == null) {
				return null;
			}
			cursor.moveToFirst();
			cursor.close();
			// Whichever timeline row has the highest _id after the statement runs is added, so the
			// result holds one TimeLine per statement.
			cursor = database.rawQuery(
					"select * from timeline where _id = (select max(_id) from timeline)",
					null);
			cursor.moveToFirst();
			table.add(cursorToValue(cursor));
			cursor.close();
		}
		return table;
	}
	
	public TimeLine getTimeLine(long id) {
		String sql = "select * from timeline where _id = " + id;
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			TimeLine value = cursorToValue(cursor);
			cursor.close();
			return value;
		}
		cursor.close();
		return null;
	}
	
	/**
	 * Looks a period up by its position within a table and returns the first match, or null.
	 */
	public TimeLine getTimeLinebyNo(long no, int tableno) {
		String sql = "select * from timeline where no = " + no + 
				" and tableno = " + tableno;
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			TimeLine value = cursorToValue(cursor);
			cursor.close();
			return value;
		}
		cursor.close();
		return null;
	}
	
	public int getMax(int tableNo) {
		String sql = "select max(no) from timeline where tableno = " + tableNo;
		Cursor cursor = database.rawQuery(sql, null);
		int max = 0;
		// With no rows for the table, max(no) is NULL, which getInt reads as 0, so numbering
		// starts at 1.
		if (cursor != null && cursor.moveToFirst()) {
			max = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return max;
	}
	
	public void deleteTimeLine(long id) {
		String where = "_id = " + id;
		database.delete("timeline", where, null);
	}
	
	/**
	 * Removes every period of the given table; TableNoDataSource.deleteTableNo calls this when it
	 * deletes a table.
	 */
	public void deleteTableNo(int id) {
		String where = "tableno = " + id;
		database.delete("timeline", where, null);
	}
	
	
	private TimeLine cursorToValue(Cursor cursor) {
		TimeLine value = new TimeLine();
		value.setId(cursor.getInt(0));
		value.setTableNo(cursor.getInt(1));
		value.setNo(cursor.getInt(2));
		value.setName(cursor.getString(3));
		value.setStartTime(cursor.getString(4));
		value.setEndTime(cursor.getString(5));
		return value;
	}
}
