/*
 * Holds one customer's contact card (names, company, job, up to seven phone numbers, three emails,
 * address, birthday and server and phone-contact ids) as an ORMLite row that can also be passed
 * between Android components as a Parcelable. writeToParcel and CREATOR.createFromParcel must walk
 * the fields in exactly the same order, including the inherited id, uid, createTime and
 * updateTime. Equality and hashing look at only ten identity fields. The getNames, getPhones and
 * getEmials helpers gather the repeated fields into lists of fixed size and order.
 */
package com.bellatro.bnote.pojo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Customer extends BaseSyncInfo implements Parcelable {
	private static final long serialVersionUID = -9124670352253689290L;
	public final static String COLUMN_AVATAR = "avatar";
	public final static String COLUMN_CHINESENAME = "chineseName";
	public final static String COLUMN_ENGLISHNAME = "englishName";
	public final static String COLUMN_COMPANY = "company";
	public final static String COLUMN_DEPARTMENT = "department";
	public final static String COLUMN_JOB = "job";
	public final static String COLUMN_MOBILEPHONE = "mobilePhone";
	public final static String COLUMN_HOMEPHONE = "homePhone";
	public final static String COLUMN_OFFICEPHONE = "officePhone";
	public final static String COLUMN_FAXPHONE = "faxPhone";
	public final static String COLUMN_OTHERPHONE1ST = "otherPhone1st";
	public final static String COLUMN_OTHERPHONE2ND = "otherPhone2nd";
	public final static String COLUMN_OTHERPHONE3RD = "otherPhone3rd";
	public final static String COLUMN_EMAILADDRESS = "emailAddress";
	public final static String COLUMN_EMAIL2ND = "email2nd";
	public final static String COLUMN_EMAIL3RD = "email3rd";
	public final static String COLUMN_COMPANYWEBSITE = "companyWebsite";
	public final static String COLUMN_COMPANYADDRESS = "companyAddress";
	public final static String COLUMN_BIRTHDAY = "birthday";
	public final static String COLUMN_CARDPIC = "cardPic";
	public final static String COLUMN_NAMECARDID = "nameCardId";
	public final static String COLUMN_CONTACTID = "contactId";
	public final static String COLUMN_REMARK = "remark";

	/**
	 * Unlike every other string field here, avatar has no "" default, so a freshly built Customer
	 * holds null here until it is set or loaded.
	 */
	@DatabaseField(columnName = COLUMN_AVATAR)
	public String avatar; // 用户名片照片

	@DatabaseField(columnName = COLUMN_CHINESENAME)
	public String chineseName = "";// 中文姓名

	@DatabaseField(columnName = COLUMN_ENGLISHNAME)
	public String englishName = "";// 英文姓名

	@DatabaseField(columnName = COLUMN_COMPANY)
	public String company = "";// 公司

	@DatabaseField(columnName = COLUMN_DEPARTMENT)
	public String department = "";// 部门

	@DatabaseField(columnName = COLUMN_JOB)
	public String job = "";// 职位

	@DatabaseField(columnName = COLUMN_MOBILEPHONE)
	public String mobilePhone = "";// 移动

	@DatabaseField(columnName = COLUMN_HOMEPHONE)
	public String homePhone = "";// 家庭
	
	@DatabaseField(columnName = COLUMN_OFFICEPHONE)
	public String officePhone = ""; // 办公电话

	@DatabaseField(columnName = COLUMN_FAXPHONE)
	public String faxPhone = "";// 传真

	@DatabaseField(columnName = COLUMN_OTHERPHONE1ST)
	public String otherPhone1st = "";// 其他电话1st

	@DatabaseField(columnName = COLUMN_OTHERPHONE2ND)
	public String otherPhone2nd = "";// 其他电话2nd

	@DatabaseField(columnName = COLUMN_OTHERPHONE3RD)
	public String otherPhone3rd = "";// 其他电话3rd

	@DatabaseField(columnName = COLUMN_EMAILADDRESS)
	public String emailAddress = "";// 电子邮件

	@DatabaseField(columnName = COLUMN_EMAIL2ND)
	public String email2nd = "";// 其他电子邮件2nd

	@DatabaseField(columnName = COLUMN_EMAIL3RD)
	public String email3rd = "";// 其他电子邮件3rd

	@DatabaseField(columnName = COLUMN_COMPANYWEBSITE)
	public String companyWebsite = "";// 公司网址

	@DatabaseField(columnName = COLUMN_COMPANYADDRESS)
	public String companyAddress = "";// 公司地址

	@DatabaseField(columnName = COLUMN_BIRTHDAY)
	public String birthday = "";// 生日

	@DatabaseField(columnName = COLUMN_CARDPIC)
	public String cardPic = "";// 名片上传服务器路径，内部路径

	@DatabaseField(columnName = COLUMN_NAMECARDID)
	public String nameCardId = "";// 名片对应服务器ID

	@DatabaseField(columnName = COLUMN_CONTACTID)
	public String contactId = "";// 手机本地联系人对应ID

	@DatabaseField(columnName = COLUMN_REMARK)
	public String remark = "";// 备注

	/**
	 * Joins the Chinese name and then the English name, each only if non-empty. Example: "张三" and
	 * "Tom" give "张三 Tom"; only "Tom" gives " Tom" with a leading space; both empty give "".
	 */
	public String getFullName() {
		String fullName = "";
		if (!TextUtils.isEmpty(chineseName)) {
			fullName += chineseName;
		}
		if (!TextUtils.isEmpty(englishName)) {
			// The space is added even when no Chinese name came before it, which is where the
			// leading space in the English-only case comes from.
			fullName += " " + englishName;
		}
		return fullName;
	}

	/**
	 * Hashes the fields that equals compares, so customers whose fields match hash alike.
	 */
	@Override
	public int hashCode() {
		// The same ten fields as equals. Fax, the three other phones, the second and third emails,
		// website, birthday, avatar, card picture, ids and remark do not affect the hash.
		return Arrays.hashCode(new Object[] { chineseName, englishName, company, department, job, mobilePhone,
				homePhone, officePhone, emailAddress, companyAddress });
	}

	/**
	 * Two customers are equal when they are of exactly the same class and the ten identity fields
	 * match. Example: two cards with the same names, company and phones but different fax numbers
	 * or remarks compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// getClass is used rather than instanceof, so an instance of a subclass never equals a
		// plain Customer.
		if (getClass() != obj.getClass()) {
			return false;
		}
		Customer other = (Customer) obj;
		// Each check runs only when this object's field is non-null. A null field on this side is
		// skipped rather than compared, so it matches whatever the other object holds.
		if (chineseName != null && !chineseName.equals(other.chineseName)) {
			return false;
		}
		if (englishName != null && !englishName.equals(other.englishName)) {
			return false;
		}
		if (company != null && !company.equals(other.company)) {
			return false;
		}
		if (department != null && !department.equals(other.department)) {
			return false;
		}
		if (job != null && !job.equals(other.job)) {
			return false;
		}
		if (mobilePhone != null && !mobilePhone.equals(other.mobilePhone)) {
			return false;
		}
		if (homePhone != null && !homePhone.equals(other.homePhone)) {
			return false;
		}
		if (officePhone != null && !officePhone.equals(other.officePhone)) {
			return false;
		}
		if (emailAddress != null && !emailAddress.equals(other.emailAddress)) {
			return false;
		}
		if (companyAddress != null
				&& !companyAddress.equals(other.companyAddress)) {
			return false;
		}

		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Customer() {

	}

	/**
	 * Writes every field, including the inherited id, uid, createTime and updateTime, in a fixed
	 * order. createFromParcel reads them back positionally, so adding, removing or reordering a
	 * line here needs the same change there, or later fields get the wrong values.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(uid);
		dest.writeString(avatar);
		dest.writeString(chineseName);
		dest.writeString(englishName);
		dest.writeString(company);
		dest.writeString(department);
		dest.writeString(job);
		dest.writeString(mobilePhone);
		dest.writeString(homePhone);
		dest.writeString(officePhone);
		dest.writeString(faxPhone);
		dest.writeString(otherPhone1st);
		dest.writeString(otherPhone2nd);
		dest.writeString(otherPhone3rd);
		dest.writeString(emailAddress);
		dest.writeString(email2nd);
		dest.writeString(email3rd);
		dest.writeString(companyWebsite);
		dest.writeString(companyAddress);
		dest.writeString(birthday);
		// The two longs sit between birthday and cardPic. Parcel reads are positional, so this
		// position must match the readLong calls in createFromParcel.
		dest.writeLong(createTime);
		dest.writeLong(updateTime);
		dest.writeString(cardPic);
		dest.writeString(nameCardId);
		dest.writeString(contactId);
		dest.writeString(remark);
	}

	/**
	 * Android finds this public static CREATOR by name to rebuild Customers, and arrays of them,
	 * from a Parcel.
	 */
	public static final Parcelable.Creator<Customer> CREATOR = new Parcelable.Creator<Customer>() {

		@Override
		public Customer[] newArray(int size) {
			return new Customer[size];
		}

		@Override
		public Customer createFromParcel(Parcel source) {
			// Starts from the no-arg constructor and then overwrites every field. A field written
			// as null reads back as null, which replaces the "" default.
			Customer customer = new Customer();
			customer.id = source.readString();
			customer.uid = source.readString();
			customer.avatar = source.readString();
			customer.chineseName = source.readString();
			customer.englishName = source.readString();
			customer.company = source.readString();
			customer.department = source.readString();
			customer.job = source.readString();
			customer.mobilePhone = source.readString();
			customer.homePhone = source.readString();
			customer.officePhone = source.readString();
			customer.faxPhone = source.readString();
			customer.otherPhone1st = source.readString();
			customer.otherPhone2nd = source.readString();
			customer.otherPhone3rd = source.readString();
			customer.emailAddress = source.readString();
			customer.email2nd = source.readString();
			customer.email3rd = source.readString();
			customer.companyWebsite = source.readString();
			customer.companyAddress = source.readString();
			customer.birthday = source.readString();
			customer.createTime = source.readLong();
			customer.updateTime = source.readLong();
			customer.cardPic = source.readString();
			customer.nameCardId = source.readString();
			customer.contactId = source.readString();
			customer.remark = source.readString();
			return customer;
		}
	};

	@Override
	public String toString() {
		return "Customer [avatar=" + avatar + ", chineseName=" + chineseName
				+ ", englishName=" + englishName + ", company=" + company
				+ ", department=" + department + ", job=" + job
				+ ", mobilePhone=" + mobilePhone + ", homePhone=" + homePhone
				+ ", officePhone=" + officePhone + ", faxPhone=" + faxPhone
				+ ", otherPhone1st=" + otherPhone1st + ", otherPhone2nd="
				+ otherPhone2nd + ", otherPhone3rd=" + otherPhone3rd
				+ ", emailAddress=" + emailAddress + ", email2nd=" + email2nd
				+ ", email3rd=" + email3rd + ", companyWebsite="
				+ companyWebsite + ", country=" + ", companyAddress="
				+ companyAddress + ", birthday=" + birthday + ", cardPic="
				+ cardPic + ", nameCardId=" + nameCardId + ", contactId="
				+ contactId + ", remark=" + remark + "]";
	}

	/**
	 * 所有姓名（中文名、英文名）
	 */
	public List<String> getNames() {
		// Always two entries, Chinese name first. An entry may be "" or null, so callers filter
		// them.
		List<String> list = new ArrayList<String>();
		list.add(chineseName);
		list.add(englishName);
		return list;
	}

	/**
	 * 所有电话
	 */
	public List<String> getPhones() {
		// Always seven entries in this order: mobile, office, home, fax, then the three other
		// phones. Unused slots stay in the list as "" or null.
		List<String> list = new ArrayList<String>();
		list.add(mobilePhone);
		list.add(officePhone);
		list.add(homePhone);
		list.add(faxPhone);
		list.add(otherPhone1st);
		list.add(otherPhone2nd);
		list.add(otherPhone3rd);
		return list;
	}

	/**
	 * 所有邮箱
	 */
	public List<String> getEmials() {
		// Always three entries: the primary email, then the second and third. Blank slots are
		// kept.
		List<String> list = new ArrayList<String>();
		list.add(emailAddress);
		list.add(email2nd);
		list.add(email3rd);
		return list;
	}

}
