/*
 * Shared constant values: intent action and extra keys, preference keys, page tags, business-state
 * labels with matching drawables, a reminder interval and cache paths on external storage.
 */
package com.bellatro.bnote.consts;

import android.os.Environment;

import com.bellatro.bnote.R;

import java.io.File;

public final class Constants {
	
	public static final boolean DEBUG = false;

	public static final String ACTION_SHOW_BIZ_PAGE = "jt.intent.action.SHOW_BIZ_PAGE";
	/**
	 * 瞬间自定义sharedPreference
	 */
	public static final String PREFRENCE_PROFILE = "profile";

	/**
	 * 首次安装运行程序 or 第一次更新版本运行程序
	 */
	public static final String SHOULD_SHOW_GUIDE = "SHOULD_SHOW_GUIDE";
	public static final String IMAGE_PNG_SUFFIX = ".png";
	public static final String IMAGE_JPG_SUFFIX = ".jpg";
	public static final String IMAGE_JPEG_SUFFIX = ".jpeg";

	public static final String EXTRA_KEY_SOURCE = "source";
	public static final String EXTRA_VALUE_CHEKIN_SOURCE = "checkin";
	public static final String EXTRA_VALUE_PUSH_SOURCE = "push";

	public static final String EXTRA_VALUE_EXTRA = "result_extra";
	public static final String EXTRA_VALUE_CHEKIN_RESULT = "checkin_result";
	public static final String EXTRA_VALUE_PUSH_UNREAD_NO = "unread_no";
	
	public static final String EXTRA_SMS_CODE = "sms_code";
	
	public static final String EXTRA_PROCESS_NAME_CARD = "extra_process_name_card";
	
	public static final String EXTRA_WEB_VIEW_URL = "extra_url";

	public static final String PRE_KEY_CORRECT_DATA = "correct_data";
	
	public static final String PRE_KEY_IS_FIRST_LOGIN = "is_first_login";

	public static final String PAGE_CALENDAR = "page_calendar";
	public static final String PAGE_CUSTOMER = "page_customer";
	public static final String PAGE_BIZ = "page_biz";
	public static final String PAGE_REPORT = "page_report";
	public static final String PAGE_MORE = "page_more";
	
	/**
	 * These two values line up with positions 5 and 6 of bizStates and bizstateNumberImageIds,
	 * which are the sixth and seventh entries of each array.
	 */
	public static final int CLOSE_BIZ_STATE = 5;
	public static final int LOST_BIZ_STATE = 6;

	/**
	 * Computed in int arithmetic: 12 * 3,600,000 = 43,200,000 milliseconds, which is well below
	 * the int limit, and then widened to long.
	 */
	public static final long EXCEED_REMIND_TIME = 12 * 3600000;// 12 hours

	/**
	 * Parallel arrays of eight entries each. The label and the drawable for one state share the
	 * same index, so adding a state means adding to both arrays.
	 */
	public static final String[] bizStates = new String[] { "初步沟通", "初步反馈", "见面拜访", "正式报价", "继续跟进", "成交", "丢单", "售后" };
	public static final int[] bizstateNumberImageIds = new int[] { R.drawable.state1, R.drawable.state2, R.drawable.state3, R.drawable.state4, R.drawable.state5, R.drawable.state6, R.drawable.state100, R.drawable.state200 };

	public static final String TASK_SHOW_BIRTHDAY = "task_show_birthday";
	public static final String TASK_EVENT_REMIND = "task_event_remind";
	public static final String TASK_BIRTHDAY_REMIND = "task_birthday_remind";
	
	public static final String PROTOCOL_URL = "http://app.vendor.example/bnote-phone/protocol.jsp";
	
	/*******************************************************
	 * 缓存文件目录地址
	 ********************************************************/
	// SD卡地址
	public static final String SD_CARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	// 瞬间在SD卡上的文件夹
	public static final String BNOTE_CACHE_PATH = SD_CARD_PATH + "/9tong/bnote/cache";
	// 头像图片路径
	public static final String AVATAR_PHOTO_PATH = File.separator + "avatar";
	// 名片存放路径
	public static final String BIZ_CARD_PATH = File.separator + "businessCard";
	// 缓存文件
	public static final String BNOTE_CACHE_TEMP = File.separator + "temp";
}
