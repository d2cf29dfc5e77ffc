/*
 * Integer codes named for activity requests, activity results and messages. The five values are
 * all distinct; for example, 0x110 is 272 and 0xfff is 4095.
 */
package com.bellatro.bnote.consts;

/**
 * 这个类定义了各个activtiy中传递的唯一标识
 */
public class UniqueCode {
	
	/***************** 收消息唯一消息标识 start ********************/
	
	public static final int REQUEST_CODE_REFRESH_DATA = 0x110;
	
	public static final int REQUEST_CODE_RELATED_BIZ = 0x220;
	
	public static final int RESULT_CODE_FINISH_PAGE = 0xfff;
	
	/***************** 收消息唯一消息标识 end ********************/
	
	/***************** 发消息唯一消息标识 start ********************/
	public static final int SIGN_MESSAGE_GET_TOKEN = 0x330;
	
	public static final int SIGN_MESSAGE_TIMER = 0x331;
	/***************** 发消息唯一消息标识 end ********************/
	
}
