/*
 * Serializable ORMLite base that gives each stored record a string primary key in column id and a
 * uid column.
 */
package com.bellatro.bnote.pojo;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public abstract class BaseInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String COLUMN_ID = "id";
	public static final String COLUMN_UID = "uid";

	@DatabaseField(columnName = COLUMN_ID, dataType = DataType.STRING, id = true)
	public String id;

	@DatabaseField(columnName = COLUMN_UID)
	public String uid;

}
