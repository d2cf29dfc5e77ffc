/*
 * Plain serializable holder for one contact's birthday and reminder time, with no database
 * mapping.
 */
package com.bellatro.bnote.pojo;

import java.io.Serializable;

public class BirthDayInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	public String contactId;

	public String displayName;

	public long remindTime;

	/* 是否为系统联系人 */
	public boolean isSystem;

	public String birthday;
}
