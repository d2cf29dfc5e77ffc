/*
 * Stored record of one check-in: coordinates, place name and address, a free-text time and detail,
 * and an optional link to a Biz kept as a foreign key. Two check-ins count as equal when their
 * coordinates, name and address match, and their linked Biz ids too if both have one. Times,
 * detail and the record id are ignored.
 */
package com.bellatro.bnote.pojo;

import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class CheckinInfo extends BaseSyncInfo implements Serializable {

	private static final transient long serialVersionUID = 1L;

	public static final String COLUMN_BIZ_ID = "biz_id";
	
	public static final String COLUMN_BIZ_NAME = "bizName";
	
	public static final String COLUMN_LATITUDE = "latitude";
	
	public static final String COLUMN_LONGITUDE = "longitude";
	
	public static final String COLUMN_ADDRESS = "address";
	
	public static final String COLUMN_DETAIL = "detail";
	
	public static final String COLUMN_CHECKIN_TIME = "checkinTime";

	/**
	 * ORMLite stores only the linked Biz's id in column biz_id, matched against Biz's id column.
	 */
	@DatabaseField(columnName = COLUMN_BIZ_ID, foreign = true, foreignColumnName = "id")
	public Biz biz;
	/*纬度*/
	@DatabaseField(columnName = COLUMN_LATITUDE)
	public double latitude;
	/*经度*/
	@DatabaseField(columnName = COLUMN_LONGITUDE)
	public double longitude;
	/*名称*/
	@DatabaseField(columnName = COLUMN_BIZ_NAME, dataType = DataType.STRING)
	public String bizName;
	/*地址*/
	@DatabaseField(columnName = COLUMN_ADDRESS, dataType = DataType.STRING)
	public String address;
	/*签到时间*/
	@DatabaseField(columnName = COLUMN_CHECKIN_TIME, dataType = DataType.STRING)
	public String checkinTime;
	/*其他说明*/
	@DatabaseField(columnName = COLUMN_DETAIL, dataType = DataType.STRING)
	public String detail;

	@Override
	public int hashCode() {
		// Built only from fields that equals always compares: it skips biz when either side has
		// none, and its != on the coordinates takes 0.0 and -0.0 as equal.
		return 31 * (bizName == null ? 0 : bizName.hashCode()) + (address == null ? 0 : address.hashCode());
	}

	@Override
	public boolean equals(Object obj) {

		boolean flag = false;

		if (this == obj) {
			flag = true;
		} else {

			if (obj == null) {
				flag = false;
			} else {
				if (getClass() != obj.getClass()) {
					flag = false;
				} else {
					CheckinInfo other = (CheckinInfo) obj;
					// The Biz check is skipped when either side has no Biz. So a check-in without
					// one equals one linked to any Biz, as long as the other fields match.
					if (biz != null && other.biz != null && !biz.id.equals(other.biz.id)) {
						flag = false;
					} else if (this.latitude != other.latitude) {
						// Reached when the latitudes differ by any amount, because coordinates are
						// compared exactly, with no tolerance.
						flag = false;
					} else if (this.longitude != other.longitude) {
						flag = false;
					} else if (!TextUtils.equals(this.bizName, other.bizName)) {
						// TextUtils.equals treats two nulls as equal, so records with no name
						// still match here, and the same holds for address below.
						flag = false;
					} else if (!TextUtils.equals(this.address, other.address)) {
						flag = false;
					} else {
						flag = true;
					}

				}
			}

		}
		return flag;
	}

	@Override
	public String toString() {
		return "CheckinInfo [biz=" + biz + ", latitude=" + latitude + ", longitude=" + longitude
				+ ", bizName=" + bizName + ", address=" + address + ", checkinTime=" + checkinTime
				+ ", detail=" + detail + ", createTime=" + createTime + ", updateTime="
				+ updateTime + ", syncTime=" + syncTime + ", syncState=" + syncState + ", id=" + id
				+ ", uid=" + uid + "]";
	}

}
