/*
 * Links one Customer to one Biz as a database row, storing each side as a foreign key that refers
 * to that object's "id" column, so customers and Biz records can be associated many-to-many.
 */
package com.bellatro.bnote.pojo;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class CustomerBiz extends BaseInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String COLUMN_CUSTOMER_ID = "customer_id";
	public static final String COLUMN_BIZ_ID = "biz_id";

	@DatabaseField(columnName = COLUMN_CUSTOMER_ID, foreign = true, foreignColumnName = "id")
	public Customer customer;
	@DatabaseField(columnName = COLUMN_BIZ_ID, foreign = true, foreignColumnName = "id")
	public Biz biz;

	public CustomerBiz() {

	}

	public CustomerBiz(Customer customer, Biz biz) {
		this.customer = customer;
		this.biz = biz;
	}

}
