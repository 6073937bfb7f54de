/*
 * Holds only an id, referenced by Absent.absentGroupId and TableNo.absentId.
 */
package jp.melvono.hiron.TimeTableUniv.database;

/**
 * 出欠グループに関するModel。
 */
public class AbsentGroup {
	private int id;

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
