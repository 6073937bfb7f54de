/*
 * Holds one period of a timetable: its row id, the table it belongs to, its ordinal no, a name,
 * and start and end times as strings. toString joins the name and times with a wave dash, or
 * returns the name alone when either time is empty.
 */
package jp.melvono.hiron.TimeTableUniv.database;

public class TimeLine {
	private int id;
	private String name = "";
	private int tableno = 1;
	/**
	 * A value of -1 marks no as unset; createTimeLine replaces any non-positive no with the next
	 * free number.
	 */
	private int no = -1;
	private String stime = "";
	private String etime = "";
	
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
	
	public int getTableNo() {
		return this.tableno;
	}
	
	public void setTableNo(int tableno) {
		this.tableno = tableno;
	}
	
	public int getNo() {
		return this.no;
	}
	
	public void setNo(int no) {
		this.no = no;
	}

	public String getStartTime() {
		return this.stime;
	}

	public void setStartTime(String stime) {
		this.stime = stime;
	}

	public String getEndTime() {
		return this.etime;
	}

	public void setEndTime(String etime) {
		this.etime = etime;
	}

	@Override
	public String toString() {
		if (this.stime.length() > 0 && this.etime.length() > 0) {
			return this.name + " " + this.stime + "\u301c" + this.etime;
		} else {
			return this.name;
		}
	}
}
