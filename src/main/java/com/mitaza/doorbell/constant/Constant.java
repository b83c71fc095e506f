/*
 * Gathers shared constants: numeric type, mode, button and request codes, string tags and keys,
 * plus one mutable static flag. The static final primitives and strings are compile-time
 * constants, so other classes embed their values and must be rebuilt when one changes.
 */
package com.mitaza.doorbell.constant;

public class Constant {

	public static final int FILE_TYPE = 1;
	public static final int IMG_TYPE = 0;

	public static final String SECRETKEY = "YOUR_SECRET_KEY";
	public static final String ACCESSKEY = "YOUR_ACCESS_KEY";
	public static final String ACCESSID = "YOUR_ACCESS_ID";
	public static final String JI_APP_KEY = "YOUR_JPUSH_APP_KEY";
	public static final String JI_SECRET_KEY = "YOUR_JPUSH_SECRET_KEY";

	public static final int MOBILETYPE = 1;
	public static final int MOBILETYPEJPUSH = 3;
	
	public static final int LOCAL_VIDEO = 1;
	public static final int REMOTE_VIDEO = 2;

	/**
	 * Values 0 and 2; no constant in this group holds 1.
	 */
	public static final int INCOMMING_RECORD = 0;
	public static final int HANG_UP = 2;

	public static final String FRAGMENT_FLAG_CAMREA_LIST = "camrea_list";
	public static final String FRAGMENT_FLAG_RECORD = "record";
	public static final String FRAGMENT_FLAG_PICTUER = "pictuer";
	public static final String FRAGMENT_FLAG_VIDEO = "video";
	public static final String FRAGMENT_FLAG_SIMPLE = "simple";
	/**
	 * Powers of two, so several can share one int: BTN_FLAG_CAMREA_LIST | BTN_FLAG_SETTING gives
	 * 9, and 9 & BTN_FLAG_SETTING is non-zero.
	 */
	public static final int BTN_FLAG_CAMREA_LIST = 1;
	public static final int BTN_FLAG_CONTACTS = 2;
	public static final int BTN_FLAG_NEWS = 4;
	public static final int BTN_FLAG_SETTING = 8;

	public static final String KEY_UUID = "uuid";
	public static final String KEY_NICK_NAME = "nick_name";
	public static final String KEY_UID = "uid";
	public static final String KEY_VIEW_ACC = "view_acc";
	public static final String KEY_VIEW_PWD = "view_pwd";
	public static final String KEY_CHANNEL = "channel";
	public static final String KEY_EIDT = "eidt";

	/**
	 * NONE and ADD both equal 0, so a request code of 0 matches both names.
	 */
	public static final int REQUEST_CODE_CAMERA_NONE = 0;
	public static final int REQUEST_CODE_CAMERA_ADD = 0;
	public static final int REQUEST_CODE_CAMERA_VIEW = 1;
	public static final int REQUEST_CODE_CAMERA_EDIT = 2;
	public static final int REQUEST_CODE_CAMERA_HISTORY = 3;

	public static final int EVENT_RECORD = 1;

	public static final int ANSWER_CALL = 1;
	public static final int ANSWER_REFUSE = 2;

	public static final String DATA_UPDATE_RECEIVER = "data_update_receiver";

	public static final int STS_CHANGE_SNAPSHOT = 99;
	public static final int STS_CHANGE_CAM = -4;
	public static final int STS_SNAPSHOT_SCANED = 98;
	
	/**
	 * The only non-final field: one static value shared by all code in the process, initially
	 * false.
	 */
	public static boolean isRecoon = false;

	public static final int REGXINGGE = 0;
	public static final int MOIDFYXINGGE = 1;
	public static final int DELEXINGGE = 2;
	
}
