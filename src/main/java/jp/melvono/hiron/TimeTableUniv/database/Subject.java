/*
 * Plain data holder for a subject: text fields, display settings and attendance totals. Strings
 * default to "" and numbers to 0.
 */
package jp.melvono.hiron.TimeTableUniv.database;

/**
 * 科目に関するModel。color は色の番号 (0..39)、font は文字サイズ - 12 ("backcolor" 列)、priority は "spare_int" 列。
 */
public class Subject {
	private int id;
	private String name = "";
	private String teacher = "";
	private String room = "";
	private String memo = "";
	/**
	 * Index handed to ColorResource for both background and text color in SubjectListAdapter; with
	 * the documented 0..39 range, the default 0 is the first color.
	 */
	private int color = 0;
	/**
	 * Stored as an offset: 2 means a 14-point text size, and the default 0 means 12.
	 */
	private int font = 0;
	private int priority = 0;
	/**
	 * Same six attendance counters as Absent, held on the subject itself, all starting at 0.
	 */
	private int presence = 0;
	private int absent = 0;
	private int late = 0;
	private int noClass = 0;
	private int authorized = 0;
	private int early = 0;

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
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

	public int getColor() {
		return this.color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getFont() {
		return this.font;
	}

	public void setFont(int font) {
		this.font = font;
	}

	public int getPriority() {
		return this.priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPresence() {
		return this.presence;
	}

	public void setPresence(int presence) {
		this.presence = presence;
	}

	public int getAbsent() {
		return this.absent;
	}

	public void setAbsent(int absent) {
		this.absent = absent;
	}

	public int getLate() {
		return this.late;
	}

	public void setLate(int late) {
		this.late = late;
	}

	public int getNoClass() {
		return this.noClass;
	}

	public void setNoClass(int noClass) {
		this.noClass = noClass;
	}

	public int getAuthorized() {
		return this.authorized;
	}

	public void setAuthorized(int authorized) {
		this.authorized = authorized;
	}

	public int getEarly() {
		return this.early;
	}

	public void setEarly(int early) {
		this.early = early;
	}

	/**
	 * ArrayAdapter rows and spinners that fall back to toString show the subject name.
	 */
	@Override
	public String toString() {
		return this.name;
	}

}
