/*
 * Message codes shared by the upgrade classes: ERROR goes in Message.what with one of the ERROR_*
 * detail codes in obj, while each other code is itself the what value.
 */
package com.lorvitro.upgrade;

public class MessageTypes {
	
	public static final int ERROR = 1000;
	public static final int ERROR_FILE_ERROR = 1001;
	public static final int ERROR_HTTP_DATA_ERROR = 1002;
	public static final int ERROR_PARSE_JSON_ERROR = 1003;
	public static final int ERROR_IO_ERROR = 1004;
	public static final int ERROR_NO_SDCARD = 1005;
	
	public static final int NEED_TO_UPGRADE = 1006;
	public static final int NO_NEED_TO_UPGRADE = 1007;
	public static final int DOWN_DATA_CHANGED = 1008;
	public static final int FILE_ALREADY_DOWNLOADED = 1009;
	public static final int DOWN_OVER = 1010;
	public static final int DOWN_SUCCESS = 1011;
	public static final int DOWN_FAIL = 1012;
}
