/*
 * Reads and writes rows of the subject table through a writable SQLiteDatabase obtained from
 * MySQLiteHelper, and maps each row to a Subject by column position in cursorToValue. Callers call
 * open() before any query and close() afterwards, because every query uses the database field that
 * open (or one of the add-column methods) assigns. Older databases that lack the noclass,
 * authorized or early columns are upgraded on demand: when a read fails, getAllSubjects and
 * cursorToValue ask the helper to add the columns and use zero for the missing values. Subjects
 * are listed either by _id or by spare_int, which holds the priority.
 */
package jp.melvono.hiron.TimeTableUniv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubjectDataSource {
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * The order matters because cursorToValue reads by index: _id is 0, spare_int 10, noclass 12,
	 * authorized 13 and early 14. Nothing here reads spare_str at index 11.
	 */
	private String[] allColumns = {"_id", "name",
									"teacher", "room",
									"memo", "color",
									"backcolor", "presence",
									"absent", "late",
									"spare_int", "spare_str",
									"noclass", "authorized",
									"early"
	};
	
	public SubjectDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}
	
	/**
	 * This also assigns the database field, so it can stand in for open() before other calls.
	 */
	public void addColumns() {
		database = dbHelper.getWritableDatabase();
		dbHelper.addSubjectColumn(database);
	}
	
	public void addAuthorizedSubjectColumn() {
		database = dbHelper.getWritableDatabase();
		dbHelper.addAuthorizedSubjectColumn(database);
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
	
	/**
	 * Call open() first, because this passes the database field, which is null until then.
	 */
	public void checkNullColumn() {
		dbHelper.checkNullColumn(database, "subject");
	}
	
	
	public List<Subject> getAllSubjects() {
		List<Subject> values = new ArrayList<Subject>();
		Cursor cursor;
		try {
			// A query that names a column the table lacks throws. The catch uses this to detect an
			// old schema, adds the columns and retries once.
			cursor = database.query(
				"subject", allColumns, null, null, null, null, "_id");
		} catch (Exception e) {
			// older databases may lack the newer columns
			dbHelper.addSubjectColumn(database);
			dbHelper.addAuthorizedSubjectColumn(database);
			cursor = database.query(
					"subject", allColumns, null, null, null, null, "_id");
		}
		if (cursor == null) {
			return null;
		}
		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop runs
		// zero times and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Subject value = cursorToValue(cursor);
			values.add(value);
			cursor.moveToNext();
		}
		cursor.close();
		
		return values;
	}
	
	public Subject createSubject(Subject value) {
		ContentValues values = new ContentValues();
		values.put("name", value.getName());
		values.put("teacher", value.getTeacher());
		values.put("room", value.getRoom());
		values.put("memo", value.getMemo());
		values.put("color", value.getColor());
		// The font value is stored in the backcolor column and read back from index 6.
		values.put("backcolor", value.getFont());
		values.put("presence", value.getPresence());
		values.put("absent", value.getAbsent());
		values.put("late", value.getLate());
		values.put("noclass", value.getNoClass());
		// Priority is kept in spare_int, the column that getAllSubject and getSubjectList sort by.
		values.put("spare_int", value.getPriority());
		values.put("authorized", value.getAuthorized());
		values.put("early", value.getEarly());
		
		// insert returns the new row's _id. The row is then read back so the returned Subject
		// carries the id the database assigned.
		long insertId = database.insert("subject", null, values);
		
		Cursor cursor = database.query(
				"subject",
				allColumns, "_id = " + insertId, null,
				null, null, null);
		if (cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		Subject newValue = cursorToValue(cursor);
		cursor.close();
		return newValue;
	}
	
	public void updateSubject(Subject value) {
		ContentValues values = new ContentValues();
		values.put("name", value.getName());
		values.put("teacher", value.getTeacher());
		values.put("room", value.getRoom());
		values.put("memo", value.getMemo());
		values.put("color", value.getColor());
		values.put("backcolor", value.getFont());
		values.put("presence", value.getPresence());
		values.put("absent", value.getAbsent());
		values.put("late", value.getLate());
		values.put("noclass", value.getNoClass());
		values.put("spare_int", value.getPriority());
		values.put("authorized", value.getAuthorized());
		values.put("early", value.getEarly());
		
		String where = "_id = ?";
		String[] whereArg = {String.valueOf(value.getId())};
		// Every mapped column is written, so any field still at its default in value overwrites
		// the stored data. If no row has that id, nothing changes.
		database.update("subject", values, where, whereArg);
	}
	
	public ArrayList<Subject> getAllSubject() {
		ArrayList<Subject> values = new ArrayList<Subject>();
		// select * depends on the table's column order matching allColumns, because cursorToValue
		// reads by index.
		String sql = "select * from subject order by spare_int asc";
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Subject value = cursorToValue(cursor);
			values.add(value);
			cursor.moveToNext();
		}
		cursor.close();
		return values;
	}
	
	/**
	 * Flattens each subject, in priority order, into string values keyed id, name, room, color,
	 * presence, absent, late and noclass.
	 */
	public List<HashMap<String, String>> getSubjectList() {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		String sql = "select * from subject order by spare_int asc";
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			HashMap<String, String> map = new HashMap<String, String>();
			Subject value = cursorToValue(cursor);
			map.put("id", String.valueOf(value.getId()));
			map.put("name", value.getName());
			map.put("room", value.getRoom());
			map.put("color", String.valueOf(value.getColor()));
			map.put("presence", String.valueOf(value.getPresence()));
			map.put("absent", String.valueOf(value.getAbsent()));
			map.put("late", String.valueOf(value.getLate()));
			map.put("noclass", String.valueOf(value.getNoClass()));
			list.add(map);
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Returns -1 when no subject has the given id.
	 */
	public int getColor(int subjectid) {
		String sql = "select * from subject where _id = " + String.valueOf(subjectid);
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor == null) {
			return -1;
		}
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			Subject value = cursorToValue(cursor);
			cursor.close();
			return value.getColor();
		}
		cursor.close();
		return -1;
	}
	
	/**
	 * max() over an empty table yields SQL NULL, which getInt reads as 0, so an empty table
	 * returns 0 rather than -1.
	 */
	public int getMaxPriority() {
		String sql = "select max(spare_int) from subject";
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor == null) {
			return -1;
		}
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			int max = cursor.getInt(0);
			cursor.close();
			return max;
		}
		cursor.close();
		return -1;
	}
	
	public Subject getSubjectInfo(int id) {
		String sql = "select * from subject where _id = " + String.valueOf(id);
		Cursor cursor = null;
		// A failing query is swallowed and reported as null, the same result as a missing id.
		try {
			cursor = database.rawQuery(sql, null);
		} catch (Exception e) {
		}
		if (cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			Subject value = cursorToValue(cursor);
			cursor.close();
			return value;
		}
		cursor.close();
		return null;
	}
	
	public void deleteSubject(long id) {
		String where = "_id = " + id;
		database.delete("subject", where, null);
	}

	/**
	 * Maps a row by position. The try blocks cover rows from tables that lack the later columns,
	 * where reading index 12 or 13 throws.
	 */
	private Subject cursorToValue(Cursor cursor) {
		Subject value = new Subject();
		
		value.setId(cursor.getInt(0));
		value.setName(cursor.getString(1));
		value.setTeacher(cursor.getString(2));
		value.setRoom(cursor.getString(3));
		value.setMemo(cursor.getString(4));
		value.setColor(cursor.getInt(5));
		value.setFont(cursor.getInt(6));
		value.setPresence(cursor.getInt(7));
		value.setAbsent(cursor.getInt(8));
		value.setLate(cursor.getInt(9));
		value.setPriority(cursor.getInt(10));
		
		try {
			value.setNoClass(cursor.getInt(12));
		} catch (Exception e) {
			// Adds the missing columns for later reads and gives this row a value of 0.
			dbHelper.addSubjectColumn(database);
			value.setNoClass(0);
		}
		try {
			value.setAuthorized(cursor.getInt(13));
			value.setEarly(cursor.getInt(14));
		} catch (Exception e) {
			dbHelper.addAuthorizedSubjectColumn(database);
			value.setAuthorized(0);
			value.setEarly(0);
		}
		
		return value;
	}
}
