/*
 * Reads and writes rows of the "absent" table, which hold per-subject attendance counts (presence,
 * absent, late, noclass, authorized, early), each tied to an absent group id. All queries go
 * through the shared database field, so open(), addColumns() or addAuthorizedAbsentColumn() must
 * run before any other method, and close() closes the helper. transferAbsentTable fills an empty
 * table once: it creates one new absent group, points every TableNo at it, and copies each
 * Subject's presence, absent and late counts into a new row. cursorToValue maps columns by
 * position, and asks MySQLiteHelper to add columns when reading the later ones fails.
 */
package jp.melvono.hiron.TimeTableUniv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class AbsentDataSource {

    // Database fields
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    /**
     * The order here fixes the cursor positions that cursorToValue reads (0 to 8), so reordering
     * or inserting names shifts every field after the change.
     */
    private String[] allColumns = { "_id",
            "absentgroup_id",
            "subject_id",
            "presence",
            "absent",
            "late",
            "noclass"
            ,"authorized"
            ,"early"};

    public AbsentDataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }

    /**
     * Also assigns database, so later queries work even if open() was never called.
     */
    public void addColumns() {
        database = dbHelper.getWritableDatabase();
        dbHelper.addAbsentColumn(database);
    }
    
    public void addAuthorizedAbsentColumn() {
        database = dbHelper.getWritableDatabase();
        dbHelper.addAuthorizedAbsentColumn(database);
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
    	dbHelper.checkNullColumn(database, "absent");
    }

    /**
     * Looks up an object named 'absent' in sqlite_master and has the helper create the table when
     * no row comes back. Returns true only when rawQuery yields a null cursor, and false
     * otherwise, whether or not the table was just created.
     */
    public Boolean existcheck() throws SQLException {
    	Boolean ret = false;
    	
    	String SQL = "SELECT name FROM sqlite_master WHERE name='absent'" ;
    	
    	Cursor cursor = database.rawQuery(SQL, null);
    	
    	if (cursor==null) {
    		return true;
    	}
	    cursor.moveToFirst();
	
	    // Right after moveToFirst, isAfterLast is true only when the result has no rows, which
	    // here means the table does not exist.
	    if( cursor.isAfterLast() ){
	    	dbHelper.addAbsentTable(database);
	    }
	    
	    cursor.close();
    	
    	return ret;
    }
    
    /**
     * Copies counts from subjects into the absent table, but only when that table is empty. Any
     * existing row makes it return early, so repeated calls (as from getAbsentInfo2) change
     * nothing after the first migration.
     */
    public void transferAbsentTable(Context context) {
    
    	//無ければ転送トライ 
    	
    	String SQL = "select count(_id) from absent" ;
    	int count = 0;
    	Cursor cursor = database.rawQuery(SQL, null);
    	if (cursor == null) {
    		return ;
    	}
    	// count(_id) returns a single row, so moveToLast lands on it; if it somehow fails, count
    	// stays 0 and the migration proceeds.
    	if (cursor.moveToLast()) {
    		count = cursor.getInt(0);
    	}
		cursor.close();
    	if (count>0) {
    		return;
    	}
    	
    	
    	AbsentGroupDataSource absentgData;
    	absentgData = new AbsentGroupDataSource(context);
    	absentgData.open();
    	
    	// One group is created for the whole migration, and its id is shared by every TableNo and
    	// every absent row written below.
    	AbsentGroup agCdataRet = absentgData.createAbsent();
    	
    	absentgData.close();
    	
    	TableNoDataSource  tData;
    	tData = new TableNoDataSource(context);
    	
    	tData.open();
    	
    	List<TableNo> tList;
		
    	tList = tData.getAllTableNos();

    	
    	for(int i=0;i<tList.size();i++) {

    		TableNo table = tList.get(i);


			table.setAbsentId(agCdataRet.getId());

    		tData.updateTableNo(table);
    		
    	}
    	
    	tData.close();
    	
    	SubjectDataSource sData;
    	sData = new SubjectDataSource(context);
    	
    	sData.open();
    	
    	List<Subject> sList;
		
    	sList = sData.getAllSubjects();

    	
    	for(int i=0;i<sList.size();i++) {

    		Subject subject = sList.get(i);
    		
    		// Only presence, absent and late come from the Subject; noclass, authorized and early
    		// keep whatever a new Absent holds.
    		Absent cData = new Absent();
    		cData.setAbsentGroupId( agCdataRet.getId() );
    		cData.setSubjectId(subject.getId());
    		cData.setPresence(subject.getPresence());
    		cData.setAbsent(subject.getAbsent());
    		cData.setLate(subject.getLate());
    		
    		createAbsent(cData);

    		// Each migrated subject is saved back with priority 10.
    		subject.setPriority(10);
    	    sData.updateSubject(subject);
    	    
    	}
    	
    	sData.close();

    }

    /**
     * Inserts the row, then queries it back by the rowid that insert returns, so the caller
     * receives the generated _id along with the stored values.
     */
    public Absent createAbsent(Absent value) {
        ContentValues values = new ContentValues();
        values.put("absentgroup_id", value.getAbsentGroupId());
        values.put("subject_id", value.getSubjectId());
        values.put("presence", value.getPresence());
        values.put("absent", value.getAbsent());
        values.put("late", value.getLate());
        values.put("noclass", value.getNoClass());
        values.put("authorized", value.getAuthorized());
        values.put("early", value.getEarly());

        
        long insertId = database.insert("absent", null,
            values);

        Cursor cursor = database.query("absent",
      	      allColumns, "_id = " + insertId, null,
      	      null, null, null);
        
        if (cursor == null) {
        	return null;
        }
        
      cursor.moveToFirst();
      Absent newValue = cursorToValue(cursor);
      cursor.close();
      return newValue;
    }

    /**
     * Rewrites all eight data columns of the row whose _id equals value.getId(); the id is passed
     * as a bound argument.
     */
    public void updateAbsent(Absent value) {
        ContentValues values = new ContentValues();
        values.put("absentgroup_id", value.getAbsentGroupId());
        values.put("subject_id", value.getSubjectId());
        values.put("presence", value.getPresence());
        values.put("absent", value.getAbsent());
        values.put("late", value.getLate());
        values.put("noclass", value.getNoClass());
        values.put("authorized", value.getAuthorized());
        values.put("early", value.getEarly());

        String strFilter = "_id = ?";


        String strArray[] = new String[1];

        strArray[0] = String.valueOf( value.getId() );


        database.update("absent", values, strFilter, strArray);

    }


	/**
	 * Returns every row in ascending _id order. Because the query uses select *, the positions
	 * read by cursorToValue follow the table's own column order.
	 */
	public ArrayList<Absent> getAllAbsent() {
	    ArrayList<Absent> values = new ArrayList<Absent>();
	    
	    String SQL = "select * from absent"
	    		+" order by _id asc";

	    
	    Cursor cursor = database.rawQuery(SQL, null);
	    
	    if (cursor==null) {
	    	return null;
	    }
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	Absent value = cursorToValue(cursor);
	      	      values.add(value);
	      	      cursor.moveToNext();
	    	    }
	    	    // Make sure to close the cursor
	    cursor.close();
	    return values;
	}
	
	/**
	 * Runs the one-time migration first, so the first lookup against an empty table populates it.
	 * A null tableNo returns null after the migration has still run.
	 */
	public Absent getAbsentInfo2(Context context, TableNo tableNo,int subjectID) {
		
		transferAbsentTable(context);
		
	    if (tableNo != null) {
	    	return getAbsentInfo(tableNo.getAbsentId(), subjectID);
	    }
	    
	    return null;
	    
	}
	
	/**
	 * Returns the first row matching both subject and group, or null when none matches. Any
	 * exception from rawQuery is swallowed, leaving cursor null and giving null too.
	 */
	public Absent getAbsentInfo(int absentId,int subjectID) {
	    String SQL = "select * from absent where "
	    		+"subject_id = "+subjectID
	    		+" and absentgroup_id = "+absentId;

	    Cursor cursor = null;
	    try{
	    	cursor = database.rawQuery(SQL, null);
	    }catch(Exception ex)			
	    	{
	    	}
	    
	    if (cursor==null) {
	    	return null;
	    }
	    cursor.moveToFirst();
	    if (!cursor.isAfterLast()) {
	    	Absent value = cursorToValue(cursor);
	    	// Make sure to close the cursor
	    	cursor.close();
	    	return value;
	    }
	    cursor.close();
	    return null;
	}
	
	/**
	 * Removes every absent row belonging to the group, across all subjects.
	 */
	public void deleteAbsent(int absentGroupId) {
	    database.delete("absent", "absentgroup_id"
	        + " = " + absentGroupId, null);
	}
	
	/**
	 * Removes the subject's rows from every absent group.
	 */
	public void deleteSubject(int subjectID) {
	    
	    database.delete("absent", "subject_id"
	        + " = " + subjectID, null);
	}
	
	/**
	 * Positions 0 to 5 are always read. If reading position 6 fails, the helper adds the missing
	 * column and noclass defaults to 0. Positions 7 and 8 are handled the same way as a pair: if
	 * either read fails, both authorized and early become 0.
	 */
	private Absent cursorToValue(Cursor cursor) {
		Absent cData = new Absent();
	    cData.setId(cursor.getInt(0));
	    cData.setAbsentGroupId(cursor.getInt(1));
	    cData.setSubjectId(cursor.getInt(2));
	    cData.setPresence(cursor.getInt(3));
	    cData.setAbsent(cursor.getInt(4));
	    cData.setLate(cursor.getInt(5));
	    try{
	    	cData.setNoClass(cursor.getInt(6));
	    }catch(Exception ex)			
    	{
	    	dbHelper.addAbsentColumn(database);
	    	cData.setNoClass(0);
    	}
	    try{
	    	cData.setAuthorized(cursor.getInt(7));
            cData.setEarly(cursor.getInt(8));
	    }catch(Exception ex)			
    	{
	    	dbHelper.addAuthorizedAbsentColumn(database);
	    	cData.setAuthorized(0);
            cData.setEarly(0);
    	}
	    return cData;
	}
}
