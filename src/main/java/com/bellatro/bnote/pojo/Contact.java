/*
 * Plain in-memory contact with no database mapping. Its text fields start empty rather than null,
 * except id and uid.
 */
package com.bellatro.bnote.pojo;

public class Contact {

	public String id;

	public String uid;

	/** 姓名 **/
	public String displayName = "";

    /** 电话 **/
    public String phone = "";

    /** 邮箱 **/
    public String email = "";

	/** 是否客户 **/
	public boolean isCustomer;

}
