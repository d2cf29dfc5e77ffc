/*
 * Represents a scanned business card, stored through ORMLite and mapped to JSON through Gson, and
 * also used as a list row whose kind is set by mViewType. A split-text constructor makes header
 * rows that carry only mSplitText. Name and company strings are turned into lowercase pinyin
 * through PinyinUtil and cached on first use. Index letters (A–Z or "#") and a lowercase search
 * string are derived from those, for grouping and filtering.
 */
package com.bellatro.bnote.pojo;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.bellatro.bnote.util.PinyinUtil;
import com.bellatro.bnote.util.StringUtils;

import java.io.Serializable;

public class NameCard extends BaseSyncInfo implements Serializable {
	private static final long serialVersionUID = -7683298864315770497L;

	/**
	 * Database column names for the annotated fields below.
	 */
	public final static String COLUMN_ISCUSTOMER = "isCustomer";
	public final static String COLUMN_LOCALSTATE = "localState";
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
	public final static String COLUMN_HOMEPAGE = "homePage";
	public final static String COLUMN_COMPANYADDRESS = "companyAddress";
	public final static String COLUMN_BIRTHDAY = "birthday";
	public final static String COLUMN_CARDPIC = "cardPic";

	@DatabaseField(columnName = COLUMN_ISCUSTOMER)
	public boolean isCustomer;// 是否是联系人

	@DatabaseField(columnName = COLUMN_LOCALSTATE)
	public int localState; // 本地名片状态

	@DatabaseField(columnName = COLUMN_CHINESENAME)
	public String chineseName = "";// 中文姓名

	@DatabaseField(columnName = COLUMN_ENGLISHNAME)
	public String englishName = "";// 英文姓名

	@SerializedName("Company")
	@DatabaseField(columnName = COLUMN_COMPANY)
	public String company = "";// 公司

	@SerializedName("Department")
	@DatabaseField(columnName = COLUMN_DEPARTMENT)
	public String department = "";// 部门

	@SerializedName("Job")
	@DatabaseField(columnName = COLUMN_JOB)
	public String job = "";// 职位

	@SerializedName("MobilePhone")
	@DatabaseField(columnName = COLUMN_MOBILEPHONE)
	public String mobilePhone = "";// 移动

	@SerializedName("HomePhone")
	@DatabaseField(columnName = COLUMN_HOMEPHONE)
	public String homePhone = "";// 家庭

	@SerializedName("OfficePhone")
	@DatabaseField(columnName = COLUMN_OFFICEPHONE)
	public String officePhone = ""; // 办公电话

	@SerializedName("FaxPhone")
	@DatabaseField(columnName = COLUMN_FAXPHONE)
	public String faxPhone = "";// 传真

	@SerializedName("OtherPhone1st")
	@DatabaseField(columnName = COLUMN_OTHERPHONE1ST)
	public String otherPhone1st = "";// 其他电话1st

	@SerializedName("OtherPhone2nd")
	@DatabaseField(columnName = COLUMN_OTHERPHONE2ND)
	public String otherPhone2nd = "";// 其他电话2nd

	@SerializedName("OtherPhone3rd")
	@DatabaseField(columnName = COLUMN_OTHERPHONE3RD)
	public String otherPhone3rd = "";// 其他电话3rd

	@SerializedName("EmailAddress")
	@DatabaseField(columnName = COLUMN_EMAILADDRESS)
	public String emailAddress = "";// 电子邮件

	@SerializedName("Email2nd")
	@DatabaseField(columnName = COLUMN_EMAIL2ND)
	public String email2nd = "";// 其他电子邮件2nd

	@SerializedName("Email3rd")
	@DatabaseField(columnName = COLUMN_EMAIL3RD)
	public String email3rd = "";// 其他电子邮件3rd

	@SerializedName("HomePage")
	@DatabaseField(columnName = COLUMN_HOMEPAGE)
	public String homePage = "";// 主页

	@SerializedName("CompanyAddress")
	@DatabaseField(columnName = COLUMN_COMPANYADDRESS)
	public String companyAddress = "";// 公司地址

	@DatabaseField(columnName = COLUMN_BIRTHDAY)
	public String birthday = "";// 生日

	/**
	 * Unlike the other string fields, cardPic has no "" default and starts as null.
	 */
	@DatabaseField(columnName = COLUMN_CARDPIC)
	public String cardPic;// 名片上传服务器路径

	public String customerId; // 联系人ID

	/**
	 * 分割图的文字
	 */
	public String mSplitText;

	/**
	 * The three kinds of row a NameCard can stand for: an empty-image tip, a normal card item, or
	 * a split-text header.
	 */
	public static final int TYPE_EMPTY_IMAGE_TIPS = 0, TYPE_VIEW_ITEM = 1,
			TYPE_VIEW_SPLIT_TEXT = 2;
	/**
	 * Equals the number of TYPE_ constants above and must grow with them.
	 */
	public static final int TOTAL_VIEW_TYPE_COUNT = 3;
	/**
	 * Defaults to a normal card row. Only the String constructor switches it to a split-text
	 * header.
	 */
	public int mViewType = TYPE_VIEW_ITEM;

	/**
	 * Same rule as Customer.getFullName: Chinese name, then a space and the English name. An
	 * English-only card gives " Tom" with a leading space.
	 */
	public String getFullName() {
		String fullName = "";
		fullName += (StringUtils.isNotEmpty(chineseName)) ? chineseName : "";
		fullName += (StringUtils.isNotEmpty(englishName)) ? (" " + englishName)
				: "";
		return fullName;
	}

	public NameCard() {

	}

	/**
	 * Builds a header row whose only content is strText. All card fields keep their defaults.
	 */
	public NameCard(String strText) {
		this.mSplitText = strText;
		mViewType = TYPE_VIEW_SPLIT_TEXT;
	}

	/**
	 * Copies the card's text fields, flags, state and timestamps from other. It does not copy id,
	 * cardPic or customerId.
	 */
	public void copyProperty(NameCard other) {
		if (!TextUtils.isEmpty(other.id)) {
			// uid is taken over only when other has a non-empty id.
			uid = other.uid;
		}
		chineseName = other.chineseName;
		englishName = other.englishName;
		company = other.company;
		department = other.department;
		job = other.job;
		isCustomer = other.isCustomer;
		localState = other.localState;
		createTime = other.createTime;
		updateTime = other.updateTime;
		mobilePhone = other.mobilePhone;
		homePhone = other.homePhone;
		officePhone = other.officePhone;
		faxPhone = other.faxPhone;
		otherPhone1st = other.otherPhone1st;
		otherPhone2nd = other.otherPhone2nd;
		otherPhone3rd = other.otherPhone3rd;
		emailAddress = other.emailAddress;
		email2nd = other.email2nd;
		email3rd = other.email3rd;
		homePage = other.homePage;
		companyAddress = other.companyAddress;
		birthday = other.birthday;
	}

	/**
	 * 中文转拼音
	 */
	private String mUNamePinyin;
	/**
	 * Rewritten on every call to getUNamePinyinFirstWord rather than read back as a cache.
	 */
	private String mUNamePinyinFirstWord;

	/**
	 * Computes the pinyin of getFullName once, lowercases it and caches it. Later changes to the
	 * names do not refresh it.
	 */
	public String getUNamePinyin() {
		if (mUNamePinyin == null) {
			mUNamePinyin = PinyinUtil.getPinyin(getFullName());
			if (StringUtils.isNotEmpty(mUNamePinyin)) {
				mUNamePinyin = mUNamePinyin.toLowerCase();
			} else {
				// A single space, not "", marks "no pinyin". It keeps the cache non-null so the
				// lookup is not repeated, and getUNamePinyinFirstWord turns it into "#".
				mUNamePinyin = " ";
			}
		}
		return mUNamePinyin;
	}

	/**
	 * Returns the upper-cased first character of the name pinyin when it is A–Z, otherwise "#".
	 * Example: "zhangsan" gives "Z"; " " (no name) or a digit first gives "#".
	 */
	public String getUNamePinyinFirstWord() {
		mUNamePinyin = getUNamePinyin();
		mUNamePinyinFirstWord = StringUtils.isEmpty(mUNamePinyin) ? "#" : String
				.valueOf(mUNamePinyin.charAt(0)).toUpperCase();
		int asc = StringUtils.isEmpty(mUNamePinyin) ? '#'
				: Character.toUpperCase(mUNamePinyin.charAt(0));
		// Only ASCII letters survive. Spaces, digits, punctuation and any other character put the
		// card under "#".
		if (asc >= 'A' && asc <= 'Z') {
			mUNamePinyinFirstWord = Character.toString((char) asc);
		} else {
			mUNamePinyinFirstWord = "#";
		}
		return mUNamePinyinFirstWord;
	}

	/**
	 * 公司转拼音
	 */
	private String mCompanyPinyin;
	/**
	 * Rewritten on every call to getCompanyPinyinFirstWord.
	 */
	private String mCompanyPinyinFirstWord;

	/**
	 * Same caching as getUNamePinyin, but from company alone. An empty company caches " ".
	 */
	public String getCompanyPinyin() {
		if (mCompanyPinyin == null) {
			mCompanyPinyin = PinyinUtil.getPinyin(company);
			if (StringUtils.isNotEmpty(mCompanyPinyin)) {
				mCompanyPinyin = mCompanyPinyin.toLowerCase();
			} else {
				mCompanyPinyin = " ";
			}
		}
		return mCompanyPinyin;
	}

	/**
	 * Same letter rule as getUNamePinyinFirstWord, applied to the company pinyin. Example: "abc"
	 * gives "A".
	 */
	public String getCompanyPinyinFirstWord() {
		mCompanyPinyin = getCompanyPinyin();
		mCompanyPinyinFirstWord = StringUtils.isEmpty(mCompanyPinyin) ? "#"
				: String.valueOf(mCompanyPinyin.charAt(0)).toUpperCase();
		int asc = StringUtils.isEmpty(mCompanyPinyin) ? '#'
				: Character.toUpperCase(mCompanyPinyin.charAt(0));
		// 'A'-'Z' 65-90
		if (asc >= 'A' && asc <= 'Z') {
			mCompanyPinyinFirstWord = Character.toString((char) asc);
		} else {
			mCompanyPinyinFirstWord = "#";
		}
		return mCompanyPinyinFirstWord;
	}

	/**
	 * 全局查询字符
	 */
	private String mSearchGlobalWord;

	/**
	 * Concatenates the full name and company with no separator, lowercases the result and caches
	 * it. Example: English name "Tom" and company "Abc" give " tomabc".
	 */
	public String getSearchGlobalWord() {
		if (mSearchGlobalWord == null) {
			this.mSearchGlobalWord = (getFullName() + company).toLowerCase();
		}
		return mSearchGlobalWord;
	}

	/**
	 * 是否执行过【刷新】动作
	 */
	public boolean mExecuteRefreshCardImage;

	/**
	 * 是否执行【重新加载缓存】的动作
	 */
	public boolean mExecuteReloadCardImageInCache;

	@Override
	public String toString() {
		return "NameCard [cardPic=" + cardPic + ", chineseName=" + chineseName
				+ ", englishName=" + englishName + ", company=" + company
				+ ", department=" + department + ", job=" + job
				+ ", isCustomer=" + isCustomer + ", localState=" + localState
				+ ", mobilePhone=" + mobilePhone + ", homePhone=" + homePhone
				+ ", officePhone=" + officePhone + ", faxPhone=" + faxPhone
				+ ", otherPhone1st=" + otherPhone1st + ", otherPhone2nd="
				+ otherPhone2nd + ", otherPhone3rd=" + otherPhone3rd
				+ ", emailAddress=" + emailAddress + ", email2nd=" + email2nd
				+ ", email3rd=" + email3rd + ", homePage=" + homePage
				+ ", companyAddress=" + companyAddress + ", birthday="
				+ birthday + ", customerId=" + customerId + ", mSplitText="
				+ mSplitText + ", mViewType=" + mViewType + ", mUNamePinyin="
				+ mUNamePinyin + ", mUNamePinyinFirstWord="
				+ mUNamePinyinFirstWord + ", mCompanyPinyin=" + mCompanyPinyin
				+ ", mCompanyPinyinFirstWord=" + mCompanyPinyinFirstWord
				+ ", mExecuteRefreshCardImage=" + mExecuteRefreshCardImage
				+ ", mExecuteReloadCardImageInCache="
				+ mExecuteReloadCardImageInCache + ", mSearchGlobalWord="
				+ mSearchGlobalWord + "]";
	}

}
