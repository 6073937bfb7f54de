/*
 * Holds the single request-code constant ACTIVITY_CREATE, with the value 1.
 */
package jp.melvono.hiron.TimeTableUniv.util;

/**
 * startActivityForResult のリクエストコード。
 */
public class MyAction {
	public static final int ACTIVITY_CREATE = 1;
}
