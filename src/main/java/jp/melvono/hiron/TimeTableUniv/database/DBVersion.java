/*
 * Plain data holder for one applied-version row.
 */
package jp.melvono.hiron.TimeTableUniv.database;

/**
 * 適用済みのSQLファイル名（DBバージョン）に関するModel。
 */
public class DBVersion {
	/**
	 * A long, unlike the int ids of most other models here.
	 */
	private long id;
	private String version = "";

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getVersion() {
		return this.version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
