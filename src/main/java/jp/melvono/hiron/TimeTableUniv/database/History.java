/*
 * Holds one attendance-history record: a date, the timetable number (no), a timeline slot number
 * and label, a subject id, and six counters for attendance outcomes. All counters start at 0 and
 * week_tl starts as an empty string. toString turns the record into a one-line display label.
 */
package jp.melvono.hiron.TimeTableUniv.database;

/**
 * 出席履歴に関するModel
 */
public class History {

	private long id;
	
	private String date;
    
    /**
     * Stored in and read from the "tableno" column by HistoryDataSource.
     */
    private int no = 0;
    
    /**
     * Declared long, but HistoryDataSource reads it with getInt, so stored values beyond int range
     * would not survive a round trip.
     */
    private long tl_no;
    
    /**
     * Defaults to "" so toString does not print "null" for an unset label; date has no default and
     * does print "null" when unset.
     */
    private String week_tl = "";
    
    private int sub_id;

    private int presence = 0;
    
    private int absent = 0;
    
    private int late = 0;
    
    private int noclass = 0;
    
    private int early = 0;
    
    private int authorized = 0;
    
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
	
	public int getNo() {
		return no;
	}
	
	public void setNo(int no) {
		this.no = no;
	}
	
	public long getTlNo() {
		return tl_no;
	}
	
	public void setTlNo(long tl_no) {
		this.tl_no = tl_no;
	}
	
	public String getWeekTl() {
		return week_tl;
	}
	
	public void setWeekTl(String week_tl) {
		this.week_tl = week_tl;
	}
	
	public int getSubId() {
		return sub_id;
	}
	
	public void setSubId(int sub_id) {
		this.sub_id = sub_id;
	}
	
	public int getPresence() {
		return presence;
	}
	
	public void setPresence(int presence) {
	    this.presence = presence;
	}
	  
	public int getAbsent() {
		return absent;
	}
	
	public void setAbsent(int absent) {
	    this.absent = absent;
	}
	  
	public int getLate() {
	    return late;
	}
	  
	public void setLate(int late) {
	    this.late = late;
	}
	
	public int getNoClass() {
	    return noclass;
	}
	  
	public void setNoClass(int noclass) {
	    this.noclass = noclass;
	}
	
	public int getEarly() {
	    return this.early;
	}
	  
	public void setEarly(int early) {
	    this.early = early;
	}
	
	public int getAuthorized() {
	    return this.authorized;
	}
	  
	public void setAuthorized(int authorized) {
	    this.authorized = authorized;
	}
	
	/**
	 * Starts with date and week label, then appends a label for each counter above 0 in fixed
	 * order, adding "(+n)" with the full count when n is above 1. For example, date "D", week_tl
	 * "W", presence 1 and late 3 give "D W 出席 遅刻(+3)". Zero or negative counters add nothing.
	 */
	@Override
	public String toString() {
	    String title = getDate() + " " +getWeekTl();
	    if (getPresence()>0) {
	    	title += " 出席";
	    	if (getPresence()>1) {
	    		title += "(+"+getPresence()+")";
	    	}
	    }
	    if (getAbsent()>0) {
	    	title += " 欠席";
	    	if (getAbsent()>1) {
	    		title += "(+"+getAbsent()+")";
	    	}
	    }
	    if (getLate()>0) {
	    	title += " 遅刻";
	    	if (getLate()>1) {
	    		title += "(+"+getLate()+")";
	    	}
	    }
	    if (getNoClass()>0) {
	    	title += " 休講";
	    	if (getNoClass()>1) {
	    		title += "(+"+getNoClass()+")";
	    	}
	    }
	    if (getEarly()>0) {
	    	title += " 早退";
	    	if (getEarly()>1) {
	    		title += "(+"+getEarly()+")";
	    	}
	    }
	    if (getAuthorized()>0) {
	    	title += " 公欠";
	    	if (getAuthorized()>1) {
	    		title += "(+"+getAuthorized()+")";
	    	}
	    }
	    
	    return title;
	}
	
}
