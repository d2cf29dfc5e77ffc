/*
 * Adds creation, update and sync timestamps to stored records, plus a one-character sync state
 * saved as a CHAR column.
 */
package com.bellatro.bnote.pojo;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

/**
 * syncTime has no column name of its own, so ORMLite names its column after the field.
 */
public abstract class BaseSyncInfo extends BaseInfo {
	public static final String COLUMN_SYNC_STATE = "syncState";
	public static final String COLUMN_CREATETIME = "createTime";
	public static final String COLUMN_UPDATETIME = "updateTime";
	private static final long serialVersionUID = -7416984047102846191L;
	/** 创建时间 **/
	@DatabaseField(columnName = COLUMN_CREATETIME)
	public long createTime;
	/** 更新时间 **/
	@DatabaseField(columnName = COLUMN_UPDATETIME)
	public long updateTime;
	/** 同步时间 **/
	@DatabaseField(dataType = DataType.LONG)
	public long syncTime;
	/** 同步状态 **/
	@DatabaseField(columnName = COLUMN_SYNC_STATE, dataType = DataType.CHAR)
	public char syncState;
}
