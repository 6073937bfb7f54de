/*
 * Plain data holder for one cell of a timetable, identified by timetable number, day number and
 * period number, plus a subject id. Its teacher, room and memo are separate fields from the
 * subject's own fields of the same names, and default to "".
 */
package jp.melvono.hiron.TimeTableUniv.database;

/**
 * 時間割のコマに関するModel。no は "tableno" 列、tlNo は TimeLine の no。
 */
public class TimeTable {
	/**
	 * A long id, as in DBVersion.
	 */
	private long id;
	private int no;
	/**
	 * Paired with tlNo to place the cell in the grid.
	 */
	private int weekNo;
	private int tlNo;
	/**
	 * Holds an id, not a Subject object; the subject has to be looked up separately.
	 */
	private int subId;
	private String teacher = "";
	private String room = "";
	private String memo = "";

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getNo() {
		return this.no;
	}

	public void setNo(int no) {
		this.no = no;
	}

	public int getWeekNo() {
		return this.weekNo;
	}

	public void setWeekNo(int weekNo) {
		this.weekNo = weekNo;
	}

	public int getTlNo() {
		return this.tlNo;
	}

	public void setTlNo(int tlNo) {
		this.tlNo = tlNo;
	}

	public int getSubId() {
		return this.subId;
	}

	public void setSubId(int subId) {
		this.subId = subId;
	}

	public String getTeacher() {
		return this.teacher;
	}

	public void setTeacher(String teacher) {
		this.teacher = teacher;
	}

	public String getRoom() {
		return this.room;
	}

	public void setRoom(String room) {
		this.room = room;
	}

	public String getMemo() {
		return this.memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
