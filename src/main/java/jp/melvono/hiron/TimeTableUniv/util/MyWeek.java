/*
 * Maps Calendar weekdays to indexes counted from Monday and turns such an index into a weekday
 * name from string resources.
 */
package jp.melvono.hiron.TimeTableUniv.util;

import android.content.Context;

import java.util.Calendar;

import jp.melvono.hiron.TimeTableUniv.R;

public class MyWeek {
	public static int getMyCalendarWeek(Calendar c){
        int toDay = c.get(Calendar.DAY_OF_WEEK);
        if(toDay == Calendar.SUNDAY)
        	toDay = 8; 
        // Calendar numbers Sunday 1 through Saturday 7; moving Sunday to 8 and subtracting 2 gives
        // Monday 0 through Sunday 6, the positions getWeekName expects. For example, Wednesday (4)
        // gives 2.
        return toDay - 2;
	}

	public static int getMySpinnerWeek(Calendar c){
        int toDay = c.get(Calendar.DAY_OF_WEEK);
        if(toDay == Calendar.SUNDAY)
        	toDay = 8; 
        // The same shift minus 1 puts Monday at 1 and Sunday at 7, one above the calendar index.
        return toDay - 1;
	}
	
	public String getWeekName(Context context, int position){
		String week = "";
        switch(position){
        	case 0:
        		week = context.getString(R.string.monday);
        		break;
        	case 1:
        		week = context.getString(R.string.tuesday);
        		break;
        	case 2:
        		week = context.getString(R.string.wednesday);
        		break;
        	case 3:
        		week = context.getString(R.string.thursday);
        		break;
        	case 4:
        		week = context.getString(R.string.friday);
        		break;
        	case 5:
        		week = context.getString(R.string.saturday);
        		break;
        	case 6:
        		week = context.getString(R.string.sunday);
        		break;
        	default:
        		break;
        }
		// Positions outside 0 to 6 return an empty string.
		return week;
	}
}
