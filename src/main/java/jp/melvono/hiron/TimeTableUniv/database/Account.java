/*
 * Plain data holder whose getters return exactly what was last set.
 */
package jp.melvono.hiron.TimeTableUniv.database;

/**
 * アカウントに関するModel。
 */
public class Account {
	private int id;
	/**
	 * Defaults to an empty string, not null, until setName is called.
	 */
	private String name = "";
	/**
	 * Starts at 0, like time below; nothing here gives either value a meaning.
	 */
	private int status = 0;
	private int time = 0;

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

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getTime() {
		return this.time;
	}

	public void setTime(int time) {
		this.time = time;
	}
}
