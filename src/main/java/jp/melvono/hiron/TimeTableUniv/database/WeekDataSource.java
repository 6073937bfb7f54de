/*
 * Reads and writes rows of the week SQLite table, where each numbered table owns its own weekday
 * rows, each with a number, a display name and an available flag stored as an integer. open() must
 * run first because it alone sets the database field, and rows become Week objects through
 * cursorToValue, which reads columns by position in allColumns order. copy builds the target
 * table's weekdays by calling createWeek once per source row, and execSQL reads back the
 * highest-_id row after each statement it runs.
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
 * 曜日のデータを扱うクラス
 *
 */
public class WeekDataSource {
	private SQLiteDatabase database;	// データベース
	private MySQLiteHelper dbHelper;	// ヘルパー
	/**
	 * cursorToValue reads these by index, 0 as _id through 4 as available, so their order must
	 * stay as it is.
	 */
	private String[] allColumns = { "_id",
			"tableno", "no",
			"name", "available" };

	/**
	 * コンストラクタ
	 *
	 * @param context
	 */
	public WeekDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	/**
	 * 書き込み可能なデータベースを開く データベースを構築する必要があるため、アクティビティとは別スレッドで実行すること。
	 *
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		try {
			// May build or upgrade the database on the first call; an SQLException is passed on
			// unchanged.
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
	 * 新しくカラムが増えた時用にnullを修正する
	 */
	public void checkNullColumn() {
		dbHelper.checkNullColumn(database, "week");
	}

	/**
	 * すべての曜日名称を取得
	 *
	 * @return 曜日リスト
	 */
	public List<Week> getAllWeeks() {
		List<Week> dayOfWeeks = new ArrayList<Week>();

		Cursor cursor = null; // カーソル
		try {
			// A failed query is swallowed here and an empty list returned instead of null, so
			// callers can iterate without a null check.
			cursor = database.query("week", allColumns,
					null, null, null, null, "_id");
		} catch (Exception e) {
		}

		// カーソルがnull
		if (cursor == null) {
			return dayOfWeeks;
		}

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// 1行のデータを値クラスに移し替える
			Week dayOfWeek = cursorToValue(cursor);
			// 値クラスをリストに入れる
			dayOfWeeks.add(dayOfWeek);
			// 次のデータをとる
			cursor.moveToNext();
		}
		// 忘れずに閉じる
		cursor.close();
		return dayOfWeeks;
	}

	/**
	 * 指定時間割ＮＯのすべての曜日名称を取得
	 *
	 * @return 曜日リスト
	 */
	public List<Week> getAllWeeks(int tableid) {
		List<Week> dayOfWeeks = new ArrayList<Week>();

		Cursor cursor = null; // カーソル
		try {
			// Only the weekdays of one table, in ascending _id order; a failed query again gives
			// an empty list.
			cursor = database.query("week", allColumns,
					"tableno = " + tableid, null,
					null, null, "_id");
		} catch (Exception e) {
		}

		// カーソルがnull
		if (cursor == null) {
			return dayOfWeeks;
		}

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// 1行のデータを値クラスに移し替える
			Week dayOfWeek = cursorToValue(cursor);
			// 値クラスをリストに入れる
			dayOfWeeks.add(dayOfWeek);
			// 次のデータをとる
			cursor.moveToNext();
		}
		// 忘れずに閉じる
		cursor.close();
		return dayOfWeeks;
	}

	/**
	 * 指定IDの曜日データを取得
	 * 
	 * @param id
	 *            曜日名称ID
	 * @return 曜日クラス
	 */
	public Week getWeek(int id) {
		// Looks up by primary key, whereas getWeekbyNo looks up by weekday number within one
		// table.
		Cursor cursor = database.query("week", allColumns,
				"_id = " + id, null, null, null, null);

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

		Week week = cursorToValue(cursor);
		cursor.close();
		return week;
	}

	/**
	 * 指定曜日ＮＯの曜日データを取得
	 *
	 * @param no
	 *            曜日ＮＯ
	 * @param tableid
	 *            表ＩＤ
	 * @return 曜日クラス
	 */
	public Week getWeekbyNo(int no, int tableid) {
		Cursor cursor = database.query(
				"week",
				allColumns,
				"no = " + no + " and "
						+ "tableno = " + tableid,
				null, null, null, null);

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

		Week week = cursorToValue(cursor);
		cursor.close();
		return week;
	}

	/**
	 * 使用中の曜日をカウントする
	 *
	 * @return 使用中の曜日数
	 */
	public int countAbailableWeeks(int tableid) {
		// count(available) always yields one row, so moveToLast lands on it and -1 only marks a
		// null cursor or missing row; e.g. a table with five weekdays flagged 1 and two flagged 0
		// returns 5.
		String sql = "select count(available) from week where "
				+ "available = 1 and "
				+ "tableno = " + tableid;
		Cursor cursor = database.rawQuery(sql, null);

		// カーソルがnull
		if (cursor == null) {
			return -1;
		}

		// sql文からその数をもらう
		int howMany = -1;
		if (cursor.moveToLast()) {
			howMany = cursor.getInt(0);
		}
		cursor.close();

		return howMany;
	}

	/**
	 * 新しい曜日を作成
	 *
	 * @param week
	 *            曜日項目
	 * @return 作成した曜日項目
	 */
	public Week createWeek(Week week) {

		// _id is left out so SQLite assigns it; the stored row is then re-read so the returned
		// Week carries that id.
		ContentValues values = new ContentValues();
		values.put("tableno", week.getTableNo());
		values.put("no", week.getNo());
		values.put("name", week.getName());
		values.put("available", week.getAvailable());

		// データベースにデータを挿入して、その番号を返す
		long insertId = database.insert("week", null,
				values);

		// カーソルを使って、挿入したデータを取り出す
		Cursor cursor = database.query("week", allColumns,
				"_id = " + insertId, null, null, null,
				null);

		if (cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		Week newTime = cursorToValue(cursor);
		cursor.close();
		return newTime;
	}

	/**
	 * 曜日を更新
	 *
	 * @param week
	 *            更新する項目
	 */
	public void updateWeek(Week week) {

		// valuesにデータを入れる
		ContentValues values = new ContentValues();

		// Every column is rewritten, so tableno and no can change too; the row is matched by id
		// alone.
		values.put("tableno", week.getTableNo());
		values.put("no", week.getNo());
		values.put("name", week.getName());
		values.put("available", week.getAvailable());

		// IDが一致するデータを更新する
		database.update("week", values,
				"_id = ?", new String[] {String.valueOf(week.getId())});
	}

	/**
	 * 曜日の表コピー
	 *
	 * @param before
	 *            コピー元表ＩＤ
	 * @param after
	 *            コピー先表ＩＤ
	 */
	public Week copy(int before, int after) {
		// Each source row is re-created through createWeek with only tableno changed, so the
		// copies get fresh ids and weeks already in the target table stay; the method returns null
		// on every path.
		String sql = "select * from week where "
				+ "tableno = " + before;

		Cursor cursor = database.rawQuery(sql, null);

		if (cursor == null) {
			return null;
		}

		// コピー元の各曜日をコピー先の表に作成する
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Week spinnerItem = cursorToValue(cursor);
			spinnerItem.setTableNo(after);
			createWeek(spinnerItem);
			cursor.moveToNext();
		}
		cursor.close();
		return null;
	}

	/**
	 * 指定したSQL文を実行
	 *
	 * @param sqllist
	 *            SQL文リスト
	 * @return すべての曜日リスト
	 */
	public ArrayList<Week> execSQL(List<String> sqllist) {
		ArrayList<Week> timetables = new ArrayList<Week>();
		for (int i = 0; i < sqllist.size(); i++) {
			// Stepping the cursor is what runs each statement; the row with the highest _id is
			// then appended, giving one Week per statement.
			Cursor cursor = database.rawQuery(sqllist.get(i), null);
			if (cursor == null) {
				return null;
			}
			cursor.moveToFirst();
			cursor.close();
			cursor = database
					.rawQuery(
							"select * from week where _id = (select max(_id) from week)",
							null);
			cursor.moveToFirst();
			timetables.add(cursorToValue(cursor));
			cursor.close();
		}
		return timetables;
	}

	/**
	 * 使用可能曜日の取得
	 *
	 * @param tableid
	 *            表ＩＤ
	 * @return 可能・不可リスト
	 */
	public ArrayList<Boolean> isAbailable(int tableid) {
		ArrayList<Boolean> avail = new ArrayList<Boolean>();
		// Ordered by _id so the flags line up with getAllWeeks(tableid); only the value 1 counts
		// as available, e.g. stored values 1, 0, 2 give true, false, false.
		String sql = "select available from week where "
				+ "tableno = " + tableid
				+ " order by _id";

		Cursor cursor = database.rawQuery(sql, null);
		if (cursor == null) {
			return null;
		}

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if (cursor.getInt(0) == 1) {
				avail.add(true);
			} else {
				avail.add(false);
			}
			cursor.moveToNext();
		}
		cursor.close();

		return avail;
	}

	/**
	 * 曜日削除
	 *
	 * @param id
	 *            曜日ID
	 */
	public void deleteTime(long id) {
		// Removes one weekday row by its primary key.
		String sql = "_id = " + id;
		database.delete("week", sql, null);
	}

	/**
	 * 表No曜日削除
	 *
	 * @param tableno
	 *            表ＩＤ
	 */
	public void deleteTableNo(int tableno) {
		// Removes every weekday row of one table; rows in the timetable table are not touched
		// here.
		String sql = "tableno = " + tableno;
		database.delete("week", sql, null);
	}

	/**
	 * カーソルを値クラスに変換する
	 *
	 * @param cursor
	 *            カーソル
	 * @return 曜日クラス
	 */
	private Week cursorToValue(Cursor cursor) {
		// Expects a cursor already on a row; it is neither moved nor closed here.
		Week week = new Week();
		week.setId(cursor.getInt(0)); 				// ID
		week.setTableNo(cursor.getInt(1)); 			// 表No
		week.setNo(cursor.getInt(2)); 				// 曜日ＮＯ
		week.setName(cursor.getString(3)); 			// 曜日名称
		week.setAvailable(cursor.getInt(4)); 		// 使用可否

		return week;
	}
}
