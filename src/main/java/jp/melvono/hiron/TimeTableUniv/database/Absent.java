/*
 * Plain data holder for one row of attendance counts, keyed by an attendance group and a subject.
 * The six counters start at 0 and are changed only through setters, with no range checks.
 */
package jp.melvono.hiron.TimeTableUniv.database;

/**
 * 出欠グループごとの科目の出欠数に関するModel。
 */
public class Absent {
	private int id;
	/**
	 * Matches AbsentGroup.id.
	 */
	private int absentGroupId;
	/**
	 * Matches Subject.id.
	 */
	private int subjectId;
	/**
	 * Counters default to 0, so a freshly created object means no attendance recorded yet.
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

	public int getAbsentGroupId() {
		return this.absentGroupId;
	}

	public void setAbsentGroupId(int absentGroupId) {
		this.absentGroupId = absentGroupId;
	}

	public int getSubjectId() {
		return this.subjectId;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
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
}
