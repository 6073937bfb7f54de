/*
 * Reads and writes rows of the timetable SQLite table, where each row places a subject, with its
 * teacher, room and memo, in a weekday and period slot of a numbered table. open() must run before
 * any other method, because it is the only place that sets the database field every query uses,
 * and close() hands the connection back to MySQLiteHelper. Every read turns cursor rows into
 * TimeTable objects through cursorToValue, which reads columns by position. createTimeTable first
 * looks the slot up with findTimeTable and, when the slot is taken, falls back to updateTimeTable,
 * so creating an entry for a filled slot rewrites that row instead of adding another.
 */
package jp.melvono.hiron.TimeTableUniv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 時間割のデータを扱うクラス
 *
 */
public class TimeTableDataSource {
	private SQLiteDatabase database;	// データベース
	private MySQLiteHelper dbHelper;	// ヘルパー
	/**
	 * Order matters: cursorToValue reads index 0 as _id through index 7 as memo, so queries that
	 * pass this array get their columns in exactly the order it expects.
	 */
	private String[] allColumns = { "_id",
			"tableno", "week_no",
			"tl_no", "sub_id",
			"teacher", "room",
			"memo" };

	/**
	 * コンストラクタ
	 *
	 * @param context
	 */
	public TimeTableDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	/**
	 * 書き込み可能なデータベースを開く。
	 * データベースを構築する必要があるため、アクティビティとは別スレッドで実行すること。
	 *
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		try {
			// getWritableDatabase can create or upgrade the database file on first use, which is
			// why this should run off the UI thread; an SQLException is rethrown unchanged so the
			// caller sees it.
			database = dbHelper.getWritableDatabase();
		} catch (SQLException e) {
			// アクティビティ(スレッド)と別スレッドから同時に
			//SQLiteDatabaseオブジェクトを使用すると例外発生
			throw e;
		}
	}

	/**
	 * データベースを閉じる
	 */
	public void close() {
		dbHelper.close();
	}

	/**
	 * 新しくカラムが増えた時用にnullのカラム値を修正する
	 */
	public void checkNullColumn() {
		// Works on the handle set by open(), so before open() has run the helper receives a null
		// database.
		dbHelper.checkNullColumn(database, "timetable");
	}

	/**
	 * 指定IDの時間割を取得
	 *
	 * @param id
	 *            時間割ID
	 * @return 時間割クラス
	 */
	public TimeTable getTimeTable(long id) {
		// Uses select * rather than allColumns, so the mapping in cursorToValue depends on the
		// table's declared column order matching allColumns.
		String sql = "select * from timetable where _id = " + id;
		Cursor cursor = database.rawQuery(sql, null);

		// カーソルがnull
		if (cursor == null) {
			return null;
		}

		cursor.moveToFirst();

		// カーソルが終点に移動した場合 = 結果が0
		if (cursor.isAfterLast()) {
			cursor.close();
			return null;
		}

		TimeTable theTimeTable = cursorToValue(cursor);
		cursor.close();

		return theTimeTable;
	}

	/**
	 * すべての時間割を取得
	 *
	 * @return 時間割リスト
	 */
	public List<TimeTable> getAllTimeTables() {
		List<TimeTable> TimeTables = new ArrayList<TimeTable>();

		// Sorting by _id keeps the list in ascending id order; an empty table yields an empty
		// list, while a null cursor yields null.
		Cursor cursor = database.query("timetable",
				allColumns, null, null, null, null, "_id");

		// カーソルがnull
		if (cursor == null) {
			return null;
		}

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			// 1行のデータを値クラスに移し替える
			TimeTable TimeTable = cursorToValue(cursor);
			// 値クラスをリストに入れる
			TimeTables.add(TimeTable);
			// 次のデータをとる
			cursor.moveToNext();
		}
		// 忘れずに閉じる
		cursor.close();
		return TimeTables;
	}

	/**
	 * 指定表番号のすべての時間割を取得
	 *
	 * @return 時間割リスト
	 */
	public List<TimeTable> getTimeTables(int tableno) {
		List<TimeTable> TimeTables = new ArrayList<TimeTable>();

		// Same walk as getAllTimeTables but limited to one table number, e.g. tableno 2 returns
		// only table 2's rows, in _id order.
		Cursor cursor = database.query(
				"timetable",
				allColumns,
				"tableno=" + tableno, null, null,
				null, "_id");

		// カーソルがnull
		if (cursor == null) {
			return null;
		}

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			// 1行のデータを値クラスに移し替える
			TimeTable TimeTable = cursorToValue(cursor);
			// 値クラスをリストに入れる
			TimeTables.add(TimeTable);
			// 次のデータをとる
			cursor.moveToNext();
		}
		// 忘れずに閉じる
		cursor.close();
		return TimeTables;
	}

	/**
	 * 新しい時間割を作成
	 *
	 * @param timeTable
	 *            時間割項目
	 * @return 作成した時間割項目
	 */
	public TimeTable createTimeTable(TimeTable timeTable) {

		// キーの重複ぐらいチェック
		TimeTable check = findTimeTable(timeTable.getTlNo(),
				timeTable.getWeekNo(), timeTable.getNo());
		// The slot is matched on period, weekday and table number; e.g. a new entry for weekday 1,
		// period 3 of table 0 that meets an existing row with _id 12 takes id 12 and rewrites that
		// row, and the passed object is returned rather than one read back.
		if (check != null) {
			// 同じ位置に科目があるので、設定しなおす
			timeTable.setId(check.getId());
			timeTable = updateTimeTable(timeTable);
			return timeTable;
		}

		// valuesにデータを入れる
		ContentValues values = new ContentValues();

		// Every column except _id is set, so SQLite assigns the id; the row is then read back by
		// that id so the returned object carries it.
		values.put("tableno", timeTable.getNo());
		values.put("week_no", timeTable.getWeekNo());
		values.put("tl_no", timeTable.getTlNo());
		values.put("sub_id", timeTable.getSubId());
		values.put("teacher", timeTable.getTeacher());
		values.put("room", timeTable.getRoom());
		values.put("memo", timeTable.getMemo());

		// データベースにデータを挿入して、その番号を返す
		long insertId = database
				.insert("timetable", null, values);

		// カーソルを使って、挿入したデータを取り出す
		Cursor cursor = database.query("timetable",
				allColumns, "_id = " + insertId, null,
				null, null, null);

		// カーソルがnull
		if (cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		TimeTable newTimeTable = cursorToValue(cursor);
		cursor.close();
		return newTimeTable;
	}

	/**
	 * 時間割を更新
	 *
	 * @param theTimeTable
	 *            更新する項目
	 * @return 更新した項目
	 */
	public TimeTable updateTimeTable(TimeTable theTimeTable) {

		// valuesにデータを入れる
		ContentValues values = new ContentValues();

		// All seven data columns are overwritten, including tableno, weekday and period, so this
		// can also move an entry to another slot; the object is returned as given, not re-read.
		values.put("tableno", theTimeTable.getNo());
		values.put("week_no", theTimeTable.getWeekNo());
		values.put("tl_no", theTimeTable.getTlNo());
		values.put("sub_id", theTimeTable.getSubId());
		values.put("teacher", theTimeTable.getTeacher());
		values.put("room", theTimeTable.getRoom());
		values.put("memo", theTimeTable.getMemo());

		// IDが一致するデータを更新する
		database.update("timetable", values,
				"_id = ?", new String[] {String.valueOf(theTimeTable.getId())});

		return theTimeTable;
	}

	/*
	 * SQL文で時間割番号を更新
	 */
	public void updateTimeLine(int oldtl, int newtl, int no) {
		// Moves every entry of one table from period oldtl to newtl, e.g. oldtl 3, newtl 4, no 1
		// shifts all third-period rows of table 1 to period 4; rows already at period 4 are
		// untouched, so both sets then share that period.
		String sql = "update timetable set "
				+ "tl_no = " + newtl + " where "
				+ "tl_no = " + oldtl + " and "
				+ "tableno = " + no;
		database.execSQL(sql);
	}

	/**
	 * 指定したSQL文を実行
	 *
	 * @param sqllist
	 *            SQL文リスト
	 * @return 時間割リスト
	 */
	public ArrayList<TimeTable> execSQL(List<String> sqllist) {
		// Each statement runs through rawQuery and its cursor is stepped once, since a rawQuery
		// cursor only executes its statement when first moved; the row holding the highest _id at
		// that moment is then read back, so the list has one entry per statement, in order.
		ArrayList<TimeTable> timetables = new ArrayList<TimeTable>();
		for (int i = 0; i < sqllist.size(); i++) {
			Cursor cursor = database.rawQuery(sqllist.get(i), null);
			if (cursor == null) {
				return null;
			}
			cursor.moveToFirst();
			cursor.close();
			cursor = database.rawQuery(
					"select * from timetable where _id = (select max(_id) from timetable)",
					null);
			cursor.moveToFirst();
			timetables.add(cursorToValue(cursor));
			cursor.close();
		}
		return timetables;
	}

	/**
	 * 指定位置の時間割を取得
	 *
	 * @param tlno
	 *            時間割番号
	 * @param weekid
	 *            曜日ID
	 * @param tableno
	 *            時間割表No
	 * @return 時間割クラス
	 */
	public TimeTable findTimeTable(long tlno, long weekid, int tableno) {
		// Any exception from the query is swallowed and leaves the cursor null, so callers such as
		// createTimeTable get null, the same answer as for an empty slot.
		String sql = "select * from timetable"
				+ " where week_no = " + weekid
				+ " and tl_no = " + tlno
				+ " and tableno = " + tableno;
		Cursor cursor = null; // カーソル
		try {
			cursor = database.rawQuery(sql, null);
		} catch (Exception e) {
		}

		// カーソルがnull
		if (cursor == null) {
			return null;
		}

		cursor.moveToFirst();

		// カーソルが終点に移動した場合 = 結果が0
		if (cursor.isAfterLast()) {
			cursor.close();
			return null;
		}

		TimeTable timeTable = cursorToValue(cursor);
		cursor.close();
		return timeTable;
	}

	/**
	 * 指定科目が表に登録されている数を取得
	 *
	 * @param subid
	 *            科目ID
	 * @param tableno
	 *            表ID
	 * @return 科目数
	 */
	public int findSubject(int subid, int tableno) {
		// count(*) yields a single row even when nothing matches, giving 0; e.g. subject 5 placed
		// in three slots of table 2 returns 3.
		String sql = "select count(*) from timetable"
				+ " where sub_id = " + subid
				+ " and tableno = " + tableno;
		Cursor cursor = database.rawQuery(sql, null);

		// カーソルがnull
		if (cursor == null) {
			return 0;
		}

		cursor.moveToFirst();

		// カーソルが終点に移動した場合 = 結果が0
		if (cursor.isAfterLast()) {
			cursor.close();
			return 0;
		}

		// sql文からその数をもらう
		int howMany = cursor.getInt(0);
		cursor.close();

		return howMany;
	}

	/**
	 * 表のコピー
	 *
	 * @param before
	 *            コピー元表ＩＤ
	 * @param after
	 *            コピー先表ＩＤ
	 */
	public void copy(int before, int after) {
		// The target table number is spliced in as a literal column value, so each source row is
		// duplicated with only tableno replaced and a fresh _id; e.g. copy(1, 2) adds table 1's
		// rows under table 2 without removing rows table 2 already has.
		String sql = "insert into timetable"
				+ " (week_no,tl_no,sub_id,teacher,room,memo,tableno)"
				+ " select week_no,tl_no,sub_id,teacher,room,memo,"
				+ after
				+ " from timetable"
				+ " where tableno = " + before;
		database.execSQL(sql);
	}

	/**
	 * 科目削除
	 *
	 * @param subid
	 *            科目ID
	 */
	public void deleteSubject(int subid) {
		// Removes the subject from every table, not just one.
		String sql = "sub_id = " + subid;
		database.delete("timetable", sql, null);
	}

	/**
	 * 表削除
	 *
	 * @param tableno
	 *            表ID
	 */
	public void deleteTableNo(int tableno) {
		String sql = "tableno = " + tableno;
		database.delete("timetable", sql, null);
	}

	/**
	 * 時間割削除
	 *
	 * @param timeTable
	 *            削除する時間割
	 */
	public void deleteTimeTable(TimeTable timeTable) {
		// Deletes by slot rather than by _id, so every row in that weekday, period and table goes,
		// whatever its id.
		String sql = "week_no = "
				+ timeTable.getWeekNo() + " and "
				+ "tl_no = " + timeTable.getTlNo()
				+ " and tableno = "
				+ timeTable.getNo();
		database.delete("timetable", sql, null);
	}

	/**
	 * 時間割削除
	 *
	 * @param tlno
	 *            時間割番号
	 * @param tableno
	 *            表ID
	 */
	public void deleteTimeTable(int tlno, int tableno) {
		// Clears one period across all weekdays of a table, e.g. tlno 3, tableno 1 removes every
		// third-period entry of table 1.
		String sql = "tl_no = " + tlno + " and "
				+ "tableno = " + tableno;
		database.delete("timetable", sql, null);
	}

	/**
	 * すべての時間割を削除
	 */
	public void deleteAllTimeTable() {
		database.delete("timetable", null, null);
	}

	/**
	 * 時間割の数をカウントする
	 *
	 * @return 時間割数
	 */
	public int count() {
		String sql = "select count(_id) from timetable";
		Cursor cursor = database.rawQuery(sql, null);

		// カーソルがnull
		if (cursor == null) {
			return 0;
		}

		// sql文からその数をもらう
		int howMany = 0;
		// moveToFirst fails only when no row came back, and then 0 is returned.
		if (cursor.moveToFirst()) {
			howMany = cursor.getInt(0);
		}
		cursor.close();

		return howMany;
	}

	/**
	 * カーソルを値クラスに変換する
	 *
	 * @param cursor
	 *            カーソル
	 * @return 時間割クラス
	 */
	private TimeTable cursorToValue(Cursor cursor) {
		// Expects the caller to have positioned the cursor on a row; the cursor is neither moved
		// nor closed here.
		TimeTable theTimeTable = new TimeTable();
		theTimeTable.setId(cursor.getLong(0));				// ID
		theTimeTable.setNo(cursor.getInt(1));				// 表No
		theTimeTable.setWeekNo(cursor.getInt(2));			// 曜日ID
		theTimeTable.setTlNo(cursor.getInt(3));				// 時間割番号
		theTimeTable.setSubId(cursor.getInt(4));			// 科目ID
		theTimeTable.setTeacher(cursor.getString(5));		// 講師
		theTimeTable.setRoom(cursor.getString(6));			// 教室
		theTimeTable.setMemo(cursor.getString(7));			// メモ

		return theTimeTable;
	}
}
