/*
 * Stored business record that can also travel between Android components as a Parcelable. ORMLite
 * maps the scalar fields to columns; the customer list is not a column and is carried only in the
 * parcel. Identity rests on id alone, for both hashing and equality.
 */
package com.bellatro.bnote.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.List;

public class Biz extends BaseSyncInfo implements Parcelable {
	/**
	 * bizState defaults to -1, and its state_id column cannot be null.
	 */
	public static final String COLUMN_STATE_ID = "state_id";

	public static final String COLUMN_NAME = "name";

	public static final String COLUMN_REMARK = "remark";

	public static final String COLUMN_IMPORTANT = "important";

	public static final String COLUMN_REMINDTIME = "remindTime";

	// Parcelable CREATOR
	public static Creator<Biz> CREATOR = new Creator<Biz>() {

		@Override
		public Biz[] newArray(int size) {
			return new Biz[size];
		}

		@Override
		public Biz createFromParcel(Parcel source) {
			return new Biz(source);
		}
	};

	private static final long serialVersionUID = 1L;

	/** 商机名称 **/
	@DatabaseField(columnName = COLUMN_NAME)
	public String name;

	/* 状态id */
	@DatabaseField(columnName = COLUMN_STATE_ID, canBeNull = false)
	public int bizState = -1;

	/** 客户 **/
	public List<Customer> customers;

	/** 是否重要 **/
	@DatabaseField(columnName = COLUMN_IMPORTANT)
	public boolean important;

	/** 备注 **/
	@DatabaseField(columnName = COLUMN_REMARK)
	public String remark;

	@DatabaseField(columnName = COLUMN_REMINDTIME)
	public long remindTime;

	/**
	 * Hashing and equality both use only id, so id must be set before a Biz is hashed or compared.
	 * A null id makes hashCode throw NullPointerException, and equals too unless both sides are
	 * the same object.
	 */
	@Override
	public int hashCode() {
		return id.hashCode();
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
					Biz other = (Biz) obj;
					if (!this.id.equals(other.id)) {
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
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in Biz(Parcel) exactly. Note that
		// updateTime comes before remindTime and createTime.
		dest.writeString(id);
		dest.writeString(uid);
		dest.writeString(name);
		dest.writeInt(bizState);
		dest.writeTypedList(customers);
		// The boolean goes out as 1 or 0, and the reader treats only 1 as true.
		if (important) {
			dest.writeInt(1);
		} else {
			dest.writeInt(0);
		}
		dest.writeString(remark);

		dest.writeLong(updateTime);
		dest.writeLong(remindTime);
		dest.writeLong(createTime);
		dest.writeLong(syncTime);
		// The char is widened to int here and cast back to char when read.
		dest.writeInt(syncState);
	}

	public Biz(Parcel source) {
		super();
		this.id = source.readString();
		this.uid = source.readString();
		this.name = source.readString();
		this.bizState = source.readInt();
		// A fresh list is always filled here, so a Biz read from a parcel never has a null
		// customers field.
		this.customers = new ArrayList<Customer>();
		source.readTypedList(this.customers, Customer.CREATOR);

		if (source.readInt() == 1) {
			this.important = true;
		} else {
			this.important = false;
		}
		this.remark = source.readString();
		this.updateTime = source.readLong();
		this.remindTime = source.readLong();
		this.createTime = source.readLong();
		this.syncTime = source.readLong();
		this.syncState = (char) source.readInt();
	}

	public Biz() {
		super();
	}

	@Override
	public String toString() {
		return "Biz [name=" + name + ", bizState=" + bizState + ", customers=" + customers
				+ ", important=" + important + ", remark=" + remark + ", remindTime=" + remindTime
				+ "]";
	}

}
