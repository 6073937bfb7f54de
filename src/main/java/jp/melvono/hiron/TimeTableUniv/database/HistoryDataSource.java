/*
 * Stores and queries attendance-history rows in the "history" table through a database handle that
 * open() (or addAuthorizedHistoryColumn) must set first. Rows are created and updated from History
 * objects, listed in full or filtered by timetable number, subject and the kinds of entry chosen,
 * and deleted by timetable, slot, subject or id. cursorToValue maps columns by position, and adds
 * the authorized and early columns through the helper when reading them fails.
 */
package jp.melvono.hiron.TimeTableUniv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * 出席履歴に関するデータ操作
 */
public class HistoryDataSource {

    // Database fields
    /**
     * DB
     */
	private SQLiteDatabase database;
	
    private MySQLiteHelper dbHelper;
    
    /**
     * cursorToValue reads positions 0 to 11 in this order, so any change here must be matched
     * there. The select * queries also rely on the table's column order matching this list.
     */
    private String[] allColumns = { 
    		"_id",
    		"date",
    		"tableno",
    		"week_tl",
    		"tl_no",
    		"sub_id",
    		"presence", 
    		"absent",
    		"late",
    		"noclass"
    		,"authorized"
    		,"early"};
	
	public HistoryDataSource(Context context) {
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
    	dbHelper.checkNullColumn(database, "history");
    }
	
	/**
	 * テーブルが存在するかチェックし、なければ新規作成
	 * @return テーブルが存在するかの判定
	 */
	public Boolean addTable() throws SQLException{
		// Returns true when the table already existed (or rawQuery gave no cursor) and false when
		// it was just created by the helper.
		String SQL = "SELECT name FROM sqlite_master WHERE name='history'" ;

		Cursor cursor = database.rawQuery(SQL, null);

		if (cursor==null) {
			return true;
		}
		cursor.moveToFirst();

		Boolean exist = !cursor.isAfterLast();
		if( !exist ){
			dbHelper.addHistoryTable(database);
		}

		cursor.close();

		return exist;
	}
	
	/**
	 * 項目を追加する
	 */
	public void addAuthorizedHistoryColumn() {
		// Also assigns database, so later calls work without a separate open().
		database = dbHelper.getWritableDatabase();
        dbHelper.addAuthorizedHistoryColumn(database);
    }
    
	
    /**
     * 出席の作成(INSERT)
     * @param history 履歴情報
     * @return History 作成履歴情報
     */
    public History createHistory(History history) {
        // History.getNo() goes into the "tableno" column. After the insert, the row is queried
        // back by its rowid so the returned History carries the generated _id.
        ContentValues values = new ContentValues();
        
        values.put("date", history.getDate());
        values.put("tableno", history.getNo() );
        values.put("week_tl", history.getWeekTl() );
        values.put("tl_no", history.getTlNo() );
        values.put("sub_id", history.getSubId() );
        values.put("presence", history.getPresence());
        values.put("absent", history.getAbsent());
        values.put("late", history.getLate());
        values.put("noclass", history.getNoClass());
        values.put("authorized", history.getAuthorized());
        values.put("early", history.getEarly());
        
        long insertId = database.insert("history", null,
            values);
        
        Cursor cursor = database.query("history",
      	      allColumns, "_id = " + insertId, null,
      	      null, null, null);
        
        if (cursor == null) {
        	return null;
        }
        
	      cursor.moveToFirst();
	      History newHistory = cursorToValue(cursor);
	      cursor.close();
      
      	return newHistory;
      
    }

    /**
     * 出席の更新(UPDATE)
     * @param history 履歴情報
     */
    public void updateHistory(History history) {
        // Rewrites all eleven data columns of the row whose _id equals history.getId().
        ContentValues values = new ContentValues();
        values.put("date", history.getDate());
        values.put("tableno", history.getNo());
        values.put("week_tl", history.getWeekTl());
        values.put("tl_no", history.getTlNo());
        values.put("sub_id", history.getSubId());
        values.put("presence", history.getPresence());
        values.put("absent", history.getAbsent());
        values.put("late", history.getLate());
        values.put("noclass", history.getNoClass());
        values.put("authorized", history.getAuthorized());
        values.put("early", history.getEarly());
        
        String strFilter = "_id = ?";

        String strArray[] = new String[1];

        strArray[0] = String.valueOf( history.getId() );

        database.update("history", values, strFilter, strArray);
    }

	
    /**
     * 出席情報の取得
     * @param tableNo TimeTable ID
     * @param subId 授業ID
     * @param presence 出席情報を表示するか
     * @param absent 欠席情報を表示するか
     * @param late 遅刻情報を表示するか
     * @param noClass 休講情報を表示するか
     * @param authorized 公欠情報を表示するか
     * @param early 早退情報を表示するか
     * @return History一覧情報
     */
	public ArrayList<History> get(int tableNo,int subId, 
			Boolean presence , 
			Boolean absent , 
			Boolean late , 
			Boolean noClass , 
			Boolean authorized ,
			Boolean early 
			)
	{
	    // Each flag is unboxed, so a null Boolean throws NullPointerException. Selected kinds are
	    // ORed inside parentheses so they do not escape the tableno and sub_id conditions. For
	    // example, tableNo 2, subId 5 with presence and late gives "... where tableno = 2 and
	    // sub_id = 5 and (presence>0  or late>0 ) order by date desc,_id desc".
	    ArrayList<History> values = new ArrayList<History>();
	    
	    String SQL = "select * from history"
	    		+" where tableno = "+tableNo 
	    		+" and sub_id = " + subId  ;

	    String andSQL = "";
	    if (presence) {
	    	
	    	andSQL += "presence>0 ";
	    }
	    if (absent) {
	    	if (andSQL.length()>0) {
	    		andSQL += " or ";
	    	}
	    	andSQL += "absent>0 ";
	    }
	    if (late) {
	    	if (andSQL.length()>0) {
	    		andSQL += " or ";
	    	}
	    	andSQL += "late>0 ";
	    }
	    if (noClass) {
	    	if (andSQL.length()>0) {
	    		andSQL += " or ";
	    	}
	    	andSQL += "noclass>0 ";
	    }
	    if (authorized) {
	    	if (andSQL.length()>0) {
	    		andSQL += " or ";
	    	}
	    	andSQL += "authorized>0 ";
	    }
	    if (early) {
	    	if (andSQL.length()>0) {
	    		andSQL += " or ";
	    	}
	    	andSQL += "early>0 ";
	    }
	    
	    // With every flag false, an empty list is returned without querying.
	    if (andSQL.length()>0) {
	    	SQL += " and ("+andSQL+")";
	    } else {
	    	//なにもないということは表示しない
	    	return values;
	    }
	    
	    // date is sorted as text, newest string first; rows with the same date list the higher _id
	    // first.
	    SQL += " order by date desc,_id desc";
	    
	    Cursor cursor = database.rawQuery(SQL, null);
	    
	    if (cursor==null) {
	    	return null;
	    }
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	History newSub = cursorToValue(cursor);
	      	      values.add(newSub);
	      	      cursor.moveToNext();
	    	    }
	    	    // Make sure to close the cursor
	    cursor.close();
	    return values;
	}
	
	
    /**
     * すべての履歴を取得
     * @return 履歴一覧
     */
	public ArrayList<History> getAllHistorys() {
	    // Returns every row in ascending _id order, or null if rawQuery yields no cursor.
	    ArrayList<History> values = new ArrayList<History>();
	    
	    String SQL = "select * from history"
	    		+" order by _id asc";

	    
	    Cursor cursor = database.rawQuery(SQL, null);
	    
	    if (cursor==null) {
	    	return null;
	    }
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	History value = cursorToValue(cursor);
	      	      values.add(value);
	      	      cursor.moveToNext();
	    	    }
	    	    // Make sure to close the cursor
	    cursor.close();
	    return values;
	    
	}
	
    /**
     * TimeTable IDに紐づいたデータを削除
     * @param no TimeTable ID
     */
	public void deleteTimeTableNo(int no) {
	    // Removes all history for one timetable number, across subjects and slots.
	    database.delete("history", "tableno"
		        + " = " + no, null);
	}
	
	/**
	 * 授業に紐づいた情報を削除
	 * @param tl_no 授業ID
	 * @param tableNo 時間割番号
	 */
	public void deleteTimeLine(int tl_no, int tableNo) {
	    // Requires both the slot number and the timetable number to match, so the same slot number
	    // in other timetables is kept.
	    database.delete("history", "tl_no"
		        + " = " + tl_no + " and tableno = ?", new String[] { String.valueOf(tableNo) });
	}
	
	/**
	 * 科目IDに紐づいた情報を削除
	 * @param subId 科目ID
	 */
	public void deleteSubject(int subId) {
	    // Removes the subject's history from every timetable.
	    database.delete("history", "sub_id"
		        + " = " + subId, null);
	}
	
	/**
	 * 履歴を削除
	 * @param id 履歴ID
	 */
	public void delete(long id) {
	    // Removes a single history row by its _id.
	    database.delete("history", "_id"
		        + " = " + id, null);
	}
	
	/**
	 * Position 2 ("tableno") goes to setNo and position 4 to setTlNo. Positions 10 and 11 are read
	 * together: if either read fails, the helper adds the columns and both authorized and early
	 * become 0, even when authorized was read successfully.
	 */
	private History cursorToValue(Cursor cursor) {
		History cData = new History();
        cData.setId(cursor.getInt(0));
        cData.setDate(cursor.getString(1));
        cData.setNo(cursor.getInt(2));
        cData.setWeekTl(cursor.getString(3));
        cData.setTlNo(cursor.getInt(4));
	    cData.setSubId(cursor.getInt(5));
	    cData.setPresence(cursor.getInt(6));
	    cData.setAbsent(cursor.getInt(7));
	    cData.setLate(cursor.getInt(8));
	    cData.setNoClass(cursor.getInt(9));
	    try{
	    	cData.setAuthorized(cursor.getInt(10));
	    	cData.setEarly(cursor.getInt(11));
	    }catch(Exception ex)			
    	{
	    	dbHelper.addAuthorizedHistoryColumn(database);
	    	cData.setAuthorized(0);
	    	cData.setEarly(0);
    	}
	    return cData;
	}
	
}
