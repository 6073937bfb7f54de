/*
 * Plain data holder for one day row: which timetable it belongs to, its day number and label, and
 * whether it is shown.
 */
package jp.melvono.hiron.TimeTableUniv.database;

/**
 * 曜日に関するModel。no は 1 (月) から 7 (日)、available は 1 で表示、0 で非表示。
 */
public class Week {
	private int id;
	/**
	 * Defaults to timetable 1.
	 */
	private int tableNo = 1;
	private int no;
	private String name = "";
	/**
	 * Defaults to 1, so a new day is shown until it is set to 0.
	 */
	private int available = 1;

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTableNo() {
		return this.tableNo;
	}

	public void setTableNo(int tableNo) {
		this.tableNo = tableNo;
	}

	public int getNo() {
		return this.no;
	}

	public void setNo(int no) {
		this.no = no;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getAvailable() {
		return this.available;
	}

	public void setAvailable(int available) {
		this.available = available;
	}
}
