/*
 * Bus event keys; each constant's public data field carries the payload for that event.
 */
package com.bellatro.bnote.consts;

public enum BusEvent {
	
	Customer_Add_Event,
	Customer_Edit_Event,
	No_Customer_Event,
	
	Biz_Add_Event,
	Biz_Edit_Event,
	
	BIZ_STATE_CHANGED,
	
	Push_Msg_No_Event;
	
	public Object data;
	
}
