/*
 * Plain data holder for one timetable: an id, a display name, and the attendance group it uses.
 */
package jp.melvono.hiron.TimeTableUniv.database;

/**
 * 時間割（テーブル）に関するModel。absentId は出欠グループで "spare_int" 列に入る。
 */
public class TableNo {
	private int id;
	private String name = "";
	/**
	 * Defaults to group 1, so a new timetable shares group 1 until this is changed.
	 */
	private int absentId = 1;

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

	public int getAbsentId() {
		return this.absentId;
	}

	public void setAbsentId(int absentId) {
		this.absentId = absentId;
	}

	/**
	 * Spinner label.
	 */
	@Override
	public String toString() {
		// TableNoListAdapter also relies on this for each row's text.
		return this.name;
	}

}
