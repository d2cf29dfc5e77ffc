/*
 * Stores a received push notice as an ORMLite row in the "pushnotification" table and carries it
 * across Android components as a Parcelable. The fields are private and reached through getters
 * and setters. The receive time is taken as epoch milliseconds but handed out only as a formatted
 * date string. writeToParcel and createFromParcel must keep the same field order, with the read
 * flag carried as an int.
 */
package com.bellatro.bnote.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bellatro.bnote.util.DateUtil;

@DatabaseTable(tableName = "pushnotification")
public class PushNotificationInfo implements Parcelable {
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_UID = "uid";
	public static final String COLUMN_NOTICE_ID = "notice_id";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_CONTENT = "content";
	public static final String COLUMN_MSG_TYPE = "msg_type";
	public static final String COLUMN_URL = "url";
	public static final String COLUMN_VIEWED = "is_viewed";
	public static final String COLUMN_RECEIVE_TIME = "receive_time";

	/**
	 * ORMLite fills this generated id. It starts at -1 and has no setter, so outside the database
	 * it changes only through createFromParcel.
	 */
	@DatabaseField(columnName = COLUMN_ID, generatedId = true)
	private int id = -1;
	@DatabaseField(columnName = COLUMN_UID)
	private String uid;
	@DatabaseField(columnName = COLUMN_NOTICE_ID)
	private int noticeId;
	@DatabaseField(columnName = COLUMN_TITLE)
	private String title;
	@DatabaseField(columnName = COLUMN_CONTENT)
	private String content;
	@DatabaseField(columnName = COLUMN_MSG_TYPE)
	private int msgType = -1;
	@DatabaseField(columnName = COLUMN_URL)
	private String url = "";
	@DatabaseField(columnName = COLUMN_RECEIVE_TIME)
	private long receiveTime = 0;
	/**
	 * Stored in the is_viewed column. It is set with setViewed and read with isRead.
	 */
	@DatabaseField(columnName = COLUMN_VIEWED)
	private boolean isRead = false;

	public int getId() {
		return id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getNoticeId() {
		return noticeId;
	}

	public void setNoticeId(int noticeId) {
		this.noticeId = noticeId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isRead() {
		return this.isRead;
	}

	public void setViewed(boolean isViewed) {
		this.isRead = isViewed;
	}

	/**
	 * Formats through DateUtil.formatToChinaDate instead of returning the raw long. The numeric
	 * value is visible only through toString and the parcel.
	 */
	public String getReceiveTime() {
		return DateUtil.formatToChinaDate(receiveTime);
	}

	public void setReceiveTime(long receiveTime) {
		this.receiveTime = receiveTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Order is id, uid, noticeId, title, content, msgType, url, read flag, receiveTime.
	 * createFromParcel reads in this order, so both must change together.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeInt(id);
		dest.writeString(uid);
		dest.writeInt(noticeId);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeInt(msgType);
		dest.writeString(url);
		// Parcel has no plain boolean write here, so the flag travels as 1 for read and 0 for
		// unread.
		dest.writeInt(isRead ? 1 : 0);
		dest.writeLong(receiveTime);
	}

	public static final Parcelable.Creator<PushNotificationInfo> CREATOR = new Parcelable.Creator<PushNotificationInfo>() {
		@Override
		public PushNotificationInfo[] newArray(int size) {
			return new PushNotificationInfo[size];
		}

		@Override
		public PushNotificationInfo createFromParcel(Parcel source) {
			PushNotificationInfo pushInfo = new PushNotificationInfo();
			pushInfo.id = source.readInt();
			pushInfo.uid = source.readString();
			pushInfo.noticeId = source.readInt();
			pushInfo.title = source.readString();
			pushInfo.content = source.readString();
			pushInfo.msgType = source.readInt();
			pushInfo.url = source.readString();
			// Only 1 reads back as read. Any other int, such as 0 or 2, gives false.
			pushInfo.isRead = (source.readInt() == 1) ? true : false;
			pushInfo.receiveTime = source.readLong();
			return pushInfo;
		}
	};

	@Override
	public String toString() {
		return "PushNotificationInfo [id=" + id + ", uid=" + uid
				+ ", noticeId=" + noticeId + ", title=" + title + ", content="
				+ content + ", msgType=" + msgType + ", url=" + url
				+ ", receiveTime=" + receiveTime + ", isRead=" + isRead + "]";
	}
}
