/*
 * Stored, parcelable description of one business state: an integer primary key, a state number,
 * display text, and enable and editable flags that both default to true. Equality and hashing
 * depend only on id. The parcel writer and CREATOR must list the fields in the same order.
 */
package com.bellatro.bnote.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

public class BizState implements Parcelable {

	public static final String COLUMN_ENABLE = "enable";

	public static final String COLUMN_EDITABLE = "editable";

	public static final String COLUMN_STATE_ID = "stateId";

	public static final String COLUMN_ID = "id";

	public static final String COLUMN_UID = "uid";

	public static final String COLUMN_TEXT = "text";

	public static final String COLUMN_NUMBER = "number";

	/**
	 * Integer primary key, separate from BaseInfo's string id. Within this class only the parcel
	 * reader assigns it.
	 */
	@DatabaseField(columnName = COLUMN_ID, id = true)
	public int id;

	@DatabaseField(columnName = COLUMN_STATE_ID)
	public int stateId;

	@DatabaseField(columnName = COLUMN_UID)
	public String uid;

	@DatabaseField(columnName = COLUMN_TEXT)
	public String text;

	@DatabaseField(columnName = COLUMN_ENABLE)
	public boolean enable = true;

	@DatabaseField(columnName = COLUMN_NUMBER)
	public int number;

	@DatabaseField(columnName = COLUMN_EDITABLE)
	public boolean editable = true;

	/**
	 * Offsets id by 31, which stays consistent with equals comparing id alone; for example, id 5
	 * hashes to 36.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		return this.id + prime;
	}

	@Override
	public String toString() {
		return "BizState [id=" + id + ", stateId=" + stateId + ", uid=" + uid + ", text=" + text
				+ ", enable=" + enable + ", number=" + number + ", editable=" + editable + "]";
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
					BizState other = (BizState) obj;
					if (id != other.id) {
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
		// Booleans are written as 1 or 0 and read back as true only for 1. Any field added here
		// must be read at the same position in CREATOR.
		dest.writeInt(id);
		dest.writeInt(stateId);
		dest.writeString(uid);
		dest.writeString(text);
		dest.writeInt(enable ? 1 : 0);
		dest.writeInt(number);
		dest.writeInt(editable ? 1 : 0);
	}

	public static final Parcelable.Creator<BizState> CREATOR = new Parcelable.Creator<BizState>() {
		@Override
		public BizState createFromParcel(Parcel source) {
			BizState bs = new BizState();
			bs.id = source.readInt();
			bs.stateId = source.readInt();
			bs.uid = source.readString();
			bs.text = source.readString();
			bs.enable = source.readInt() == 1;
			bs.number = source.readInt();
			bs.editable = source.readInt() == 1;
			return bs;
		}

		@Override
		public BizState[] newArray(int size) {
			return new BizState[size];
		}
	};

	public BizState() {
		super();
	}

	/**
	 * Leaves id at 0 and uid null, and derives number from stateId; for example, stateId 2 gives
	 * number 3.
	 */
	public BizState(int stateId, String text, boolean enable, boolean editable) {
		super();
		this.stateId = stateId;
		this.text = text;
		this.enable = enable;
		this.number = stateId + 1;
		this.editable = editable;
	}

}
