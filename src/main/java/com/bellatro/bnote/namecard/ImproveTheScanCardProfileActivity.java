/*
 * Lets the user review and complete a business card taken from a scan, then save it locally, queue
 * it for server sync, and optionally copy it to the system contacts. onCreate reads the card from
 * the launching intent, shows its image, fills five text fields and builds a list of detail rows
 * with refreshInflateUserEditInfo. Each phone, email, homepage or address row opens a separate
 * editor with startActivityForResult; onActivityResult writes the returned value into mNameCard
 * and rebuilds the list. Birthday uses an in-place date picker. All edits go into the one shared
 * mNameCard object. Because the rebuild overwrites the text fields from mNameCard, their typed
 * text is copied back into the card before every rebuild, editor launch and save.
 */
package com.bellatro.bnote.namecard;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.bellatro.bnote.R;
import com.bellatro.bnote.base.BaseHttpActivity;
import com.bellatro.bnote.consts.SyncState;
import com.bellatro.bnote.net.request.JTHttpRequestParams;
import com.bellatro.bnote.net.response.HttpResponseBaseInfo;
import com.bellatro.bnote.pojo.NameCard;
import com.bellatro.bnote.util.DateUtil;
import com.bellatro.bnote.util.LogUtils;
import com.bellatro.bnote.util.PhotoPathUtil;
import com.bellatro.bnote.util.ShowDialogCallback;
import com.bellatro.bnote.util.StringUtils;
import com.bellatro.bnote.widget.NameCardImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * 完善扫描得到的名片资料
 */
public class ImproveTheScanCardProfileActivity extends BaseHttpActivity {

	//---------------------------------- Fields 属性 ----------------------------------
	public static final String EXTRA_NAME_CARD_ADAPTER_BEAN = "extra_NameCard";
	/**
	 * Result extras for the caller: the edited or deleted card goes under this key, and the two
	 * flags below tell whether it was saved or deleted.
	 */
	public static final String RESULT_NAME_CARD_ADAPTER_BEAN = "result_NameCard";
	/**
	 * Set to true by both buttons of the dialog shown after a successful save, so the caller gets
	 * a result whether or not the contacts export runs.
	 */
	public static final String RESULT_SAVE_EDIT = "result_saveEdit";
	/**
	 * Set to true only in the delete path of onClick, together with the card under
	 * RESULT_NAME_CARD_ADAPTER_BEAN.
	 */
	public static final String RESULT_IS_DELETE = "result_isDelete";
	/** 打开地址编辑界面 */
	public static final int REQUEST_ADD_OR_EDIT_ADDRESS = 102;
	/** 打开手机编辑界面 */
	public static final int REQUEST_ADD_OR_EDIT_PHONE = 99;
	/** 打开邮箱编辑界面 */
	public static final int REQUEST_ADD_OR_EDIT_EMAIL = 100;
	/** 打开首页编辑界面 */
	public static final int REQUEST_ADD_OR_EDIT_HOME_PAGE = 101;
	/** 打开用户生日编辑界面 */
	public static final int REQUEST_ADD_OR_EDIT_BIRTHDAY = 103;
	/** 打开拍照界面 */
	public static final int REQUEST_TAKE_USER_PHOTO = 97;
	/** 打开查看名片图片 */
	public static final int REQUEST_VIEW_CARD_IMAGE = 104;
	/** 尚未填写的电话类型集合 */
	private final ArrayList<String> unEditMobleList = new ArrayList<String>();
	/** 尚未填写的邮箱类型集合 */
	private final ArrayList<String> unEditEmailList = new ArrayList<String>();

	/** 变更用户相关信息的父布局容器UI对象 */
	private ViewGroup mProfileContentLayout;
	/** 信息填充对象 */
	private LayoutInflater mInflater;
	/** 当前编辑的名片 */
	private NameCard mNameCard;
	/**
	 * Card image widget; its inner photo view receives the image, and the widget itself is the
	 * click target for opening the full-size viewer.
	 */
	private NameCardImageView mCardImage;
	/**
	 * The five text fields are the only card data edited in place; everything else is edited
	 * through the rows in mProfileContentLayout.
	 */
	private EditText mInputChineseName;
	private EditText mInputEnglishName;
	private EditText mInputDepartment;
	private EditText mInputCompany;
	private EditText mInputJob;
	private Button mButtonDelete;
	/**
	 * Loader and options are created once in onCreate and reused when the image is redisplayed
	 * after the viewer reports a rotation.
	 */
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;
	//---------------------------------- Initializers 初始化 ----------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The card must arrive as a serializable extra. If it is missing, the activity finishes
		// before any layout or field is set up, so nothing below runs.
		mNameCard = (NameCard) getIntent().getSerializableExtra(EXTRA_NAME_CARD_ADAPTER_BEAN);
		if (mNameCard == null) {
			this.finish();
			return;
		}

		// 初始化界面
		super.setContentView(R.layout.improve_the_scan_card_profile);

		// 设置Title
		View mRootView = getWindow().getDecorView();
		// The decor view is the root that the base-class title and button helpers search for their
		// views.
		super.setTitle(mRootView, R.string.text_edit_namecard);

		// 后退按钮
		super.setLeftButton(mRootView, R.string.back_button, true);
		// 保存按钮
		super.setRightButton(mRootView, R.string.save_button);

		// Every detail row is added to this container. The container is emptied and refilled on
		// each refreshInflateUserEditInfo call.
		mProfileContentLayout = (ViewGroup) this.findViewById(R.id.profile_content_layout);
		mCardImage = (NameCardImageView) this.findViewById(R.id.namecard_image);
		mInputChineseName = (EditText) this.findViewById(R.id.input_chinese_name);
		mInputEnglishName = (EditText) this.findViewById(R.id.input_english_name);
		mInputDepartment = (EditText) this.findViewById(R.id.input_department);
		mInputCompany = (EditText) this.findViewById(R.id.input_company);
		mInputJob = (EditText) this.findViewById(R.id.input_job);

		// The delete button and the card image both send clicks to this activity's onClick, which
		// switches on the view id.
		mButtonDelete = (Button) this.findViewById(R.id.button_delete);
		mButtonDelete.setOnClickListener(this);

		mInflater = LayoutInflater.from(this);
		// 图片加载器
		mImageLoader = ImageLoader.getInstance();
		// 设置图片处理类型
		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		// 显示名片图片
		File photo = PhotoPathUtil.getPhotoFullName(mNameCard.cardPic);
		String photoUriPath;
		if (photo.exists()) {
			photoUriPath = "file://" + photo.getAbsolutePath();
		} else {
			photoUriPath = httpProxy.getImageUrl(mNameCard.cardPic);
		}

		// The image is shown in the inner photo view rather than the NameCardImageView itself, so
		// the outer view keeps its own click handling.
		mImageLoader.displayImage(photoUriPath, mCardImage.getPhotoView(), mOptions);

		// 初始化界面信息
		refreshInflateUserEditInfo();

		// 初始化焦点改变事件
		fixFocusableEvent();

		// 注册查看大图事件
		mCardImage.setOnClickListener(this);
	}

	/**
	 * Each of the five text fields copies its text into the matching mNameCard field when it loses
	 * focus. This complements reReadCurrentEditBaseProperty, which also catches the field that
	 * still has focus when a button is pressed.
	 */
	private void fixFocusableEvent() {
		// 失去焦点时保存输入内容
		mInputChineseName.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					mNameCard.chineseName = mInputChineseName.getText().toString();
				}
			}
		});
		mInputEnglishName.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					mNameCard.englishName = mInputEnglishName.getText().toString();
				}
			}
		});
		mInputJob.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					mNameCard.job = mInputJob.getText().toString();
				}
			}
		});
		mInputCompany.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					mNameCard.company = mInputCompany.getText().toString();
				}
			}
		});
		mInputDepartment.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					mNameCard.department = mInputDepartment.getText().toString();
				}
			}
		});
	}

	/**
	 * 刷新页面编辑框信息
	 */
	protected void refreshInflateUserEditInfo() {
		// These locals hold the four main phone values at build time and are captured by the
		// edit-row listeners. The other phone rows read the card fields directly, which gives the
		// same values at bind time.
		final String mobilePhone;
		final String homePhone;
		final String officePhone;
		final String faxPhone;

		// 名称
		mInputChineseName.setText(mNameCard.chineseName);
		// setText replaces whatever is typed with the card's value. Any caller that triggers a
		// rebuild must first copy the fields into mNameCard, or unsaved typing is lost.
		mInputEnglishName.setText(mNameCard.englishName);
		mInputJob.setText(mNameCard.job);
		mInputCompany.setText(mNameCard.company);
		mInputDepartment.setText(mNameCard.department);

		// The list is always rebuilt from scratch from mNameCard, so calling this method twice in
		// a row gives the same rows.
		mProfileContentLayout.removeAllViews();

		// 标记个人信息编辑中第一行的样式是否起动
		boolean mIsStart = true;

		// 手机
		mobilePhone = mNameCard.mobilePhone;
		// The list is refilled on each rebuild with the type keys of empty phone fields, in the
		// fixed order mobile, home, office, fax, other 1 to 3. For example, if only mobilePhone is
		// set, the list holds the six other keys and the add-phone row offers exactly those.
		unEditMobleList.clear();
		if (StringUtils.isNotEmpty(mNameCard.mobilePhone)) {
			// Each visible phone row uses the same item layout, with a label, the value, an action
			// icon and a delete icon.
			View profileInfo = mInflater.inflate(R.layout.item_profile_base_edit_info_with_namecard, null);
			// Only the first phone row actually shown gets the top rounded background. After that,
			// mIsStart is false, so later rows keep the layout's default background.
			if (mIsStart) {
				profileInfo.setBackgroundResource(R.drawable.cell_top_grey_background);
				mIsStart = false;
			}
			((TextView) profileInfo.findViewById(R.id.text_label)).setText(R.string.text_profile_mobile);
			((TextView) profileInfo.findViewById(R.id.text_info)).setText(mNameCard.mobilePhone);

			// 拨打电话
			ImageView mAction = ((ImageView) profileInfo.findViewById(R.id.image_action));
			mAction.setImageResource(R.drawable.bjmp_link_tel);
			// The number is stored under the tag_tel key, and mOpenDialOnClickListener reads it
			// from the tapped icon to start the dial.
			mAction.setTag(R.id.tag_tel, mNameCard.mobilePhone);
			mAction.setOnClickListener(mOpenDialOnClickListener);
			// 删除此手机号
			ImageButton ic_action = ((ImageButton) profileInfo.findViewById(R.id.ic_action));
			// The delete icon asks for confirmation using this label. On OK the runnable clears
			// the field to "", and the dialog handler then rebuilds the list, which moves the type
			// back into unEditMobleList.
			bindDeleteProfileItemClickListener(ic_action, getString(R.string.text_profile_label_mobile), new Runnable() {
				@Override
				public void run() {
					mNameCard.mobilePhone = "";
				}
			}, null);

			// Tapping the row body opens the phone editor in edit mode for this single value and
			// type key.
			bindOpenPhoneAddOrEditClickListener(profileInfo, mobilePhone, "mobilePhone", null);
			mProfileContentLayout.addView(profileInfo);
			// A cut_line divider follows every row, including the add rows.
			mProfileContentLayout.addView(mInflater.inflate(R.layout.cut_line, null));
		} else {
			// An empty field makes its type key available to the add-phone row.
			unEditMobleList.add("mobilePhone");
		}
		// 家庭电话
		homePhone = mNameCard.homePhone;
		// Same pattern as mobile. If mobile was empty, mIsStart is still true, so the home phone
		// row becomes the top-styled row.
		if (StringUtils.isNotEmpty(mNameCard.homePhone)) {
			View profileInfo = mInflater.inflate(R.layout.item_profile_base_edit_info_with_namecard, null);
			if (mIsStart) {
				profileInfo.setBackgroundResource(R.drawable.cell_top_grey_background);
				mIsStart = false;
			}
			((TextView) profileInfo.findViewById(R.id.text_label)).setText(R.string.text_profile_home_phone);
			((TextView) profileInfo.findViewById(R.id.text_info)).setText(mNameCard.homePhone);

			// 拨打电话
			ImageView mAction = ((ImageView) profileInfo.findViewById(R.id.image_action));
			mAction.setImageResource(R.drawable.bjmp_link_tel);
			mAction.setTag(R.id.tag_tel, mNameCard.homePhone);
			mAction.setOnClickListener(mOpenDialOnClickListener);
			// 删除此电话号码
			ImageButton ic_action = ((ImageButton) profileInfo.findViewById(R.id.ic_action));
			bindDeleteProfileItemClickListener(ic_action, getString(R.string.text_profile_label_home_phone), new Runnable() {
				@Override
				public void run() {
					mNameCard.homePhone = "";
				}
			}, null);

			bindOpenPhoneAddOrEditClickListener(profileInfo, homePhone, "homePhone", null);

			mProfileContentLayout.addView(profileInfo);
			mProfileContentLayout.addView(mInflater.inflate(R.layout.cut_line, null));
		} else {
			unEditMobleList.add("homePhone");
		}
		// 公司电话
		officePhone = mNameCard.officePhone;
		// Office phone follows the same show-or-offer pattern, with its own label and delete text.
		if (StringUtils.isNotEmpty(mNameCard.officePhone)) {
			View profileInfo = mInflater.inflate(R.layout.item_profile_base_edit_info_with_namecard, null);
			if (mIsStart) {
				profileInfo.setBackgroundResource(R.drawable.cell_top_grey_background);
				mIsStart = false;
			}
			((TextView) profileInfo.findViewById(R.id.text_label)).setText(R.string.text_profile_office_phone);
			((TextView) profileInfo.findViewById(R.id.text_info)).setText(mNameCard.officePhone);

			// 拨打电话
			ImageView mAction = ((ImageView) profileInfo.findViewById(R.id.image_action));
			mAction.setImageResource(R.drawable.bjmp_link_tel);
			mAction.setTag(R.id.tag_tel, mNameCard.officePhone);
			mAction.setOnClickListener(mOpenDialOnClickListener);
			// 删除此电话号码
			ImageButton ic_action = ((ImageButton) profileInfo.findViewById(R.id.ic_action));
			bindDeleteProfileItemClickListener(ic_action, getString(R.string.text_profile_label_office_phone), new Runnable() {
				@Override
				public void run() {
					mNameCard.officePhone = "";
				}
			}, null);

			bindOpenPhoneAddOrEditClickListener(profileInfo, officePhone, "officePhone", null);

			mProfileContentLayout.addView(profileInfo);
			mProfileContentLayout.addView(mInflater.inflate(R.layout.cut_line, null));
		} else {
			unEditMobleList.add("officePhone");
		}
		// 公司传真
		faxPhone = mNameCard.faxPhone;
		// Fax rows use the same dial icon and tag as the other phone rows.
		if (StringUtils.isNotEmpty(mNameCard.faxPhone)) {
			View profileInfo = mInflater.inflate(R.layout.item_profile_base_edit_info_with_namecard, null);
			if (mIsStart) {
				profileInfo.setBackgroundResource(R.drawable.cell_top_grey_background);
				mIsStart = false;
			}
			((TextView) profileInfo.findViewById(R.id.text_label)).setText(R.string.text_profile_fax_phone);
			((TextView) profileInfo.findViewById(R.id.text_info)).setText(mNameCard.faxPhone);

			// 拨打电话
			ImageView mAction = ((ImageView) profileInfo.findViewById(R.id.image_action));
			mAction.setImageResource(R.drawable.bjmp_link_tel);
			mAction.setTag(R.id.tag_tel, mNameCard.faxPhone);
			mAction.setOnClickListener(mOpenDialOnClickListener);
			// 删除此传真号码
			ImageButton ic_action = ((ImageButton) profileInfo.findViewById(R.id.ic_action));
			bindDeleteProfileItemClickListener(ic_action, getString(R.string.text_profile_label_fax_phone), new Runnable() {
				@Override
				public void run() {
					mNameCard.faxPhone = "";
				}
			}, null);

			bindOpenPhoneAddOrEditClickListener(profileInfo, faxPhone, "faxPhone", null);

			mProfileContentLayout.addView(profileInfo);
			mProfileContentLayout.addView(mInflater.inflate(R.layout.cut_line, null));
		} else {
			unEditMobleList.add("faxPhone");
		}

		// 其它电话
		if (StringUtils.isNotEmpty(mNameCard.otherPhone1st)) {
			// The three other-phone slots repeat the pattern, each with its own label and type
			// key.
			View profileInfo = mInflater.inflate(R.layout.item_profile_base_edit_info_with_namecard, null);
			if (mIsStart) {
				profileInfo.setBackgroundResource(R.drawable.cell_top_grey_background);
				mIsStart = false;
			}
			((TextView) profileInfo.findViewById(R.id.text_label)).setText(R.string.text_profile_other_phone1);
			((TextView) profileInfo.findViewById(R.id.text_info)).setText(mNameCard.otherPhone1st);

			// 拨打电话
			ImageView mAction = ((ImageView) profileInfo.findViewById(R.id.image_action));
			mAction.setImageResource(R.drawable.bjmp_link_tel);
			mAction.setTag(R.id.tag_tel, mNameCard.otherPhone1st);
			mAction.setOnClickListener(mOpenDialOnClickListener);
			// 删除此电话号码
			ImageButton ic_action = ((ImageButton) profileInfo.findViewById(R.id.ic_action));
			bindDeleteProfileItemClickListener(ic_action, getString(R.string.text_profile_label_other_phone1), new Runnable() {
				@Override
				public void run() {
					mNameCard.otherPhone1st = "";
				}
			}, null);

			// The field is passed directly here instead of a captured local. It holds the same
			// value, because the listener captures it when this line runs.
			bindOpenPhoneAddOrEditClickListener(profileInfo, mNameCard.otherPhone1st, "otherPhone1st", null);

			mProfileContentLayout.addView(profileInfo);
			mProfileContentLayout.addView(mInflater.inflate(R.layout.cut_line, null));
		} else {
			unEditMobleList.add("otherPhone1st");
		}
		if (StringUtils.isNotEmpty(mNameCard.otherPhone2nd)) {
			View profileInfo = mInflater.inflate(R.layout.item_profile_base_edit_info_with_namecard, null);
			if (mIsStart) {
				profileInfo.setBackgroundResource(R.drawable.cell_top_grey_background);
				mIsStart = false;
			}
			((TextView) profileInfo.findViewById(R.id.text_label)).setText(R.string.text_profile_other_phone2);
			((TextView) profileInfo.findViewById(R.id.text_info)).setText(mNameCard.otherPhone2nd);

			// 拨打电话
			ImageView mAction = ((ImageView) profileInfo.findViewById(R.id.image_action));
			mAction.setImageResource(R.drawable.bjmp_link_tel);
			mAction.setTag(R.id.tag_tel, mNameCard.otherPhone2nd);
			mAction.setOnClickListener(mOpenDialOnClickListener);
			// 删除此电话号码
			ImageButton ic_action = ((ImageButton) profileInfo.findViewById(R.id.ic_action));
			bindDeleteProfileItemClickListener(ic_action, getString(R.string.text_profile_label_other_phone2), new Runnable() {
				@Override
				public void run() {
					mNameCard.otherPhone2nd = "";
				}
			}, null);

			bindOpenPhoneAddOrEditClickListener(profileInfo, mNameCard.otherPhone2nd, "otherPhone2nd", null);

			mProfileContentLayout.addView(profileInfo);
			mProfileContentLayout.addView(mInflater.inflate(R.layout.cut_line, null));
		} else {
			unEditMobleList.add("otherPhone2nd");
		}
		if (StringUtils.isNotEmpty(mNameCard.otherPhone3rd)) {
			View profileInfo = mInflater.inflate(R.layout.item_profile_base_edit_info_with_namecard, null);
			if (mIsStart) {
				profileInfo.setBackgroundResource(R.drawable.cell_top_grey_background);
				mIsStart = false;
			}
			((TextView) profileInfo.findViewById(R.id.text_label)).setText(R.string.text_profile_other_phone3);
			((TextView) profileInfo.findViewById(R.id.text_info)).setText(mNameCard.otherPhone3rd);

			// 拨打电话
			ImageView mAction = ((ImageView) profileInfo.findViewById(R.id.image_action));
			mAction.setImageResource(R.drawable.bjmp_link_tel);
			mAction.setTag(R.id.tag_tel, mNameCard.otherPhone3rd);
			mAction.setOnClickListener(mOpenDialOnClickListener);
			// 删除此电话号码
			ImageButton ic_action = ((ImageButton) profileInfo.findViewById(R.id.ic_action));
			bindDeleteProfileItemClickListener(ic_action, getString(R.string.text_profile_label_other_phone3), new Runnable() {
				@Override
				public void run() {
					mNameCard.otherPhone3rd = "";
				}
			}, null);

			bindOpenPhoneAddOrEditClickListener(profileInfo, mNameCard.otherPhone3rd, "otherPhone3rd", null);

			mProfileContentLayout.addView(profileInfo);
			mProfileContentLayout.addView(mInflater.inflate(R.layout.cut_line, null));
		} else {
			unEditMobleList.add("otherPhone3rd");
		}

		// 还有未填写的电话类型时显示添加电话一行
		if (!unEditMobleList.isEmpty()) {
			// The add-phone row appears while at least one of the seven phone types is empty. With
			// all seven filled, no add row is shown.
			View profileInfo = mInflater.inflate(R.layout.item_profile_base_edit_add_new_info, null);
			// If no phone row was shown, the add row takes the top background. mIsStart is not
			// read after this point.
			if (mIsStart) {
				profileInfo.setBackgroundResource(R.drawable.cell_top_grey_background);
			}
			((TextView) profileInfo.findViewById(R.id.text_info)).setText(R.string.text_add_new_phone);
			// The arrow is made visible only on the add-phone row. The other add rows keep the
			// layout's own arrow state.
			profileInfo.findViewById(R.id.arrow_right).setVisibility(View.VISIBLE);
			mProfileContentLayout.addView(profileInfo);
			mProfileContentLayout.addView(mInflater.inflate(R.layout.cut_line, null));
			// Passing the type list, with null phone and type, puts the editor into add mode so
			// the user can choose among the empty types.
			bindOpenPhoneAddOrEditClickListener(profileInfo, null, null, unEditMobleList);
		}

		// 邮箱
		unEditEmailList.clear();
		// Email rows follow the phone pattern but get no top-row styling, and the mail icon uses
		// the tag_email key with mOpenEmailOnClickListener.
		if (StringUtils.isNotEmpty(mNameCard.emailAddress)) {
			View profileInfo = mInflater.inflate(R.layout.item_profile_base_edit_info_with_namecard, null);
			((TextView) profileInfo.findViewById(R.id.text_label)).setText(R.string.text_profile_email);
			((TextView) profileInfo.findViewById(R.id.text_info)).setText(mNameCard.emailAddress);

			// 发送邮件
			ImageView mAction = ((ImageView) profileInfo.findViewById(R.id.image_action));
			mAction.setImageResource(R.drawable.bjmp_link_mail);
			mAction.setTag(R.id.tag_email, mNameCard.emailAddress);
			mAction.setOnClickListener(mOpenEmailOnClickListener);

			// 删除此邮件地址
			ImageButton ic_action = ((ImageButton) profileInfo.findViewById(R.id.ic_action));
			bindDeleteProfileItemClickListener(ic_action, getString(R.string.text_profile_label_email1), new Runnable() {
				@Override
				public void run() {
					mNameCard.emailAddress = "";
				}
			}, null);

			bindOpenEmailAddOrEditClickListener(profileInfo, mNameCard.emailAddress, "emailAddress");
			mProfileContentLayout.addView(profileInfo);
			mProfileContentLayout.addView(mInflater.inflate(R.layout.cut_line, null));
		} else {
			// Empty email slots are collected in order emailAddress, email2nd, email3rd.
			unEditEmailList.add("emailAddress");
		}

		// The second email slot shares the generic email label and differs only in its delete
		// label and type key.
		if (StringUtils.isNotEmpty(mNameCard.email2nd)) {
			View profileInfo = mInflater.inflate(R.layout.item_profile_base_edit_info_with_namecard, null);
			((TextView) profileInfo.findViewById(R.id.text_label)).setText(R.string.text_profile_email);
			((TextView) profileInfo.findViewById(R.id.text_info)).setText(mNameCard.email2nd);

			// 发送邮件
			ImageView mAction = ((ImageView) profileInfo.findViewById(R.id.image_action));
			mAction.setImageResource(R.drawable.bjmp_link_mail);
			mAction.setTag(R.id.tag_email, mNameCard.email2nd);
			mAction.setOnClickListener(mOpenEmailOnClickListener);

			// 删除此邮件地址
			ImageButton ic_action = ((ImageButton) profileInfo.findViewById(R.id.ic_action));
			bindDeleteProfileItemClickListener(ic_action, getString(R.string.text_profile_label_email2), new Runnable() {
				@Override
				public void run() {
					mNameCard.email2nd = "";
				}
			}, null);

			bindOpenEmailAddOrEditClickListener(profileInfo, mNameCard.email2nd, "email2nd");
			mProfileContentLayout.addView(profileInfo);
			mProfileContentLayout.addView(mInflater.inflate(R.layout.cut_line, null));
		} else {
			unEditEmailList.add("email2nd");
		}

		// The third email slot follows the same pattern.
		if (StringUtils.isNotEmpty(mNameCard.email3rd)) {
			View profileInfo = mInflater.inflate(R.layout.item_profile_base_edit_info_with_namecard, null);
			((TextView) profileInfo.findViewById(R.id.text_label)).setText(R.string.text_profile_email);
			((TextView) profileInfo.findViewById(R.id.text_info)).setText(mNameCard.email3rd);

			// 发送邮件
			ImageView mAction = ((ImageView) profileInfo.findViewById(R.id.image_action));
			mAction.setImageResource(R.drawable.bjmp_link_mail);
			mAction.setTag(R.id.tag_email, mNameCard.email3rd);
			mAction.setOnClickListener(mOpenEmailOnClickListener);

			// 删除此邮件地址
			ImageButton ic_action = ((ImageButton) profileInfo.findViewById(R.id.ic_action));
			bindDeleteProfileItemClickListener(ic_action, getString(R.string.text_profile_label_email3), new Runnable() {
				@Override
				public void run() {
					mNameCard.email3rd = "";
				}
			}, null);
			bindOpenEmailAddOrEditClickListener(profileInfo, mNameCard.email3rd, "email3rd");
			mProfileContentLayout.addView(profileInfo);
			mProfileContentLayout.addView(mInflater.inflate(R.layout.cut_line, null));
		} else {
			unEditEmailList.add("email3rd");
		}

		// Unlike phones, the add-email row passes only the first empty slot key, so a new address
		// always fills the lowest free slot. For example, with emailAddress set and the others
		// empty, the list is [email2nd, email3rd] and the new email goes to email2nd.
		if (!unEditEmailList.isEmpty()) {
			View profileInfo = mInflater.inflate(R.layout.item_profile_base_edit_add_new_info, null);
			((TextView) profileInfo.findViewById(R.id.text_info)).setText(R.string.text_add_new_email);
			bindOpenEmailAddOrEditClickListener(profileInfo, null, unEditEmailList.get(0));
			mProfileContentLayout.addView(profileInfo);
			mProfileContentLayout.addView(mInflater.inflate(R.layout.cut_line, null));
		}

		// These two locals are reused by the homepage, address and birthday sections below.
		View profileInfo;
		View addNewInfo;
		// The homepage has either a filled row or an add row. Both open the same editor; the add
		// row passes the current empty or null value.
		if (StringUtils.isNotEmpty(mNameCard.homePage)) {
			profileInfo = mInflater.inflate(R.layout.item_profile_base_edit_info_with_namecard, null);
			((TextView) profileInfo.findViewById(R.id.text_label)).setText(R.string.text_profile_home_page);
			((TextView) profileInfo.findViewById(R.id.text_info)).setText(mNameCard.homePage);

			// 打开网站
			ImageView mAction = ((ImageView) profileInfo.findViewById(R.id.image_action));
			mAction.setImageResource(R.drawable.bjmp_link_web);
			// The URL is stored under the tag_link key for mOpenSiteOnClickListener.
			mAction.setTag(R.id.tag_link, mNameCard.homePage);
			mAction.setOnClickListener(mOpenSiteOnClickListener);

			// 删除首页
			ImageButton ic_action = ((ImageButton) profileInfo.findViewById(R.id.ic_action));
			bindDeleteProfileItemClickListener(ic_action, getString(R.string.text_profile_label_home_page), new Runnable() {
				@Override
				public void run() {
					mNameCard.homePage = "";
				}
			}, null);

			// 编辑首页
			bindOpenHomePageAddOrEditClickListener(profileInfo, mNameCard.homePage);
			mProfileContentLayout.addView(profileInfo);
			mProfileContentLayout.addView(mInflater.inflate(R.layout.cut_line, null));
		} else {
			// The add row uses the add-new layout; its click opens the homepage editor.
			addNewInfo = mInflater.inflate(R.layout.item_profile_base_edit_add_new_info, null);
			((TextView) addNewInfo.findViewById(R.id.text_info)).setText(R.string.text_add_new_home_page_site);
			bindOpenHomePageAddOrEditClickListener(addNewInfo, mNameCard.homePage);
			mProfileContentLayout.addView(addNewInfo);
			mProfileContentLayout.addView(mInflater.inflate(R.layout.cut_line, null));
		}

		// The address uses its own layout with a text_address_info view and has no action icon.
		// Its delete icon is bound the same way as the other rows.
		if (StringUtils.isNotEmpty(mNameCard.companyAddress)) {
			profileInfo = mInflater.inflate(R.layout.item_profile_base_edit_address_info, null);
			((TextView) profileInfo.findViewById(R.id.text_address_info)).setText(mNameCard.companyAddress);

			// 修改公司地址
			bindOpenUserAddressAddOrEditClickLitener(profileInfo, mNameCard.companyAddress);

			// 删除公司地址
			ImageButton ic_action = ((ImageButton) profileInfo.findViewById(R.id.ic_action));
			// Clearing the address turns this row into the add-address row on the next rebuild.
			bindDeleteProfileItemClickListener(ic_action, getString(R.string.text_profile_text_address), new Runnable() {
				@Override
				public void run() {
					mNameCard.companyAddress = "";
				}
			}, null);

			mProfileContentLayout.addView(profileInfo);
			mProfileContentLayout.addView(mInflater.inflate(R.layout.cut_line, null));
		} else {
			// In add mode the address editor receives a null address.
			addNewInfo = mInflater.inflate(R.layout.item_profile_base_edit_add_new_info, null);
			((TextView) addNewInfo.findViewById(R.id.text_info)).setText(R.string.text_add_new_address);
			// 添加公司地址
			bindOpenUserAddressAddOrEditClickLitener(addNewInfo, null);

			// The address row is followed by a divider because the birthday row always comes after
			// it.
			mProfileContentLayout.addView(addNewInfo);
			mProfileContentLayout.addView(mInflater.inflate(R.layout.cut_line, null));
		}
		// 生日
		if (!TextUtils.isEmpty(mNameCard.birthday)) {
			// Birthday is always the last row and gets the bottom rounded background in both
			// branches. It uses the plain edit layout rather than the name-card one, so it has no
			// action icon.
			profileInfo = mInflater.inflate(R.layout.item_profile_base_edit_info, null);
			profileInfo.setBackgroundResource(R.drawable.cell_bottom_grey_background);
			((TextView) profileInfo.findViewById(R.id.text_label)).setText(R.string.text_profile_text_birthday);
			((TextView) profileInfo.findViewById(R.id.text_info)).setText(mNameCard.birthday);

			// 修改生日
			bindOpenUserBirthdayAddOrEditClickListener(profileInfo);

			// 删除按钮图标
			ImageButton ic_action = ((ImageButton) profileInfo.findViewById(R.id.ic_action));
			// The delete icon image is set here, and bindDeleteProfileItemClickListener sets the
			// same image again while wiring the click.
			ic_action.setImageResource(R.drawable.ic_profile_del_background);

			// 删除生日
			bindDeleteProfileItemClickListener(ic_action, getString(R.string.text_profile_text_birthday), new Runnable() {
				@Override
				public void run() {
					// The runnable clears the birthday and rebuilds. The confirm handler in
					// bindDeleteProfileItemClickListener then rebuilds once more after running it.
					mNameCard.birthday = "";
					refreshInflateUserEditInfo();
				}
			}, null);

			mProfileContentLayout.addView(profileInfo);
		} else {
			addNewInfo = mInflater.inflate(R.layout.item_profile_base_edit_add_new_info, null);
			// With no birthday, the add row still needs the bottom background, since it closes the
			// list.
			addNewInfo.setBackgroundResource(R.drawable.cell_bottom_grey_background);
			((TextView) addNewInfo.findViewById(R.id.text_info)).setText(R.string.text_add_new_bitrhday);

			// 添加生日
			bindOpenUserBirthdayAddOrEditClickListener(addNewInfo);
			((ImageButton) addNewInfo.findViewById(R.id.ic_action)).setImageResource(R.drawable.ic_profile_add_background);

			// Tapping the add row opens the same date picker as editing, starting from today
			// because the birthday is empty.
			mProfileContentLayout.addView(addNewInfo);
		}
	}

	//---------------------------------- Overrided Methods ----------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_OK results are handled. A cancelled editor leaves mNameCard unchanged, and
		// super.onActivityResult is reached only inside this branch.
		if (resultCode == RESULT_OK) {
			final String type;
			final String inputValue;
			switch (requestCode) {
			case REQUEST_ADD_OR_EDIT_PHONE:
				// The phone editor returns the chosen type key and the value. The key is one of
				// the seven field names built in refreshInflateUserEditInfo; an unmatched key
				// changes nothing but still triggers a rebuild.
				type = data.getStringExtra("result_phoneType");
				inputValue = data.getStringExtra("result_phone");

				// refresh inflate
				if (type.equals("mobilePhone")) {
					mNameCard.mobilePhone = inputValue;
				} else if (type.equals("homePhone")) {
					mNameCard.homePhone = inputValue;
				} else if (type.equals("officePhone")) {
					mNameCard.officePhone = inputValue;
				} else if (type.equals("faxPhone")) {
					mNameCard.faxPhone = inputValue;
				} else if (type.equals("otherPhone1st")) {
					mNameCard.otherPhone1st = inputValue;
				} else if (type.equals("otherPhone2nd")) {
					mNameCard.otherPhone2nd = inputValue;
				} else if (type.equals("otherPhone3rd")) {
					mNameCard.otherPhone3rd = inputValue;
				}
				// Rebuilding shows the new value. The text fields keep the user's typing because
				// startActivityForResult copied them into mNameCard before the editor opened.
				refreshInflateUserEditInfo();
				break;

			case REQUEST_ADD_OR_EDIT_EMAIL:
				// The email editor returns the slot key it was given, such as email2nd for an add
				// row, along with the entered address.
				type = data.getStringExtra("result_emailType");
				inputValue = data.getStringExtra("result_email");

				// refresh inflate
				if (type.equals("emailAddress")) {
					mNameCard.emailAddress = inputValue;
				} else if (type.equals("email2nd")) {
					mNameCard.email2nd = inputValue;
				} else if (type.equals("email3rd")) {
					mNameCard.email3rd = inputValue;
				}
				refreshInflateUserEditInfo();
				break;

			case REQUEST_ADD_OR_EDIT_HOME_PAGE:
				// The returned value is stored as is, so an empty result clears the homepage and
				// the rebuild shows the add row.
				inputValue = data.getStringExtra("result_homePage");
				mNameCard.homePage = inputValue;
				refreshInflateUserEditInfo();
				break;

			case REQUEST_ADD_OR_EDIT_ADDRESS:
				// The address result replaces companyAddress, and the rebuild switches between the
				// filled and add row as needed.
				inputValue = data.getStringExtra("result_address");
				mNameCard.companyAddress = inputValue;
				refreshInflateUserEditInfo();
				break;
			// The image viewer may rotate the card image. Only when it reports a rotation and
			// returns a non-empty card id is the card flagged and its image shown again.
			case REQUEST_VIEW_CARD_IMAGE:
				// 名片图片是否已旋转
				if (data.getBooleanExtra("extra_hasRotated", false)) {
					// 获取当前修改的名片的ID
					String id = data.getStringExtra("extra_nameCardId");
					// 标记需要刷新名片图片
					if (!TextUtils.isEmpty(id)) {
						// The flag travels with mNameCard into the save and delete results, so the
						// caller learns the image changed.
						mNameCard.mExecuteRefreshCardImage = true;
						// 显示名片图片
						File photo = PhotoPathUtil.getPhotoFullName(mNameCard.cardPic);
						String photoUriPath;
						if (photo.exists()) {
							photoUriPath = "file://" + photo.getAbsolutePath();
						} else {
							photoUriPath = httpProxy.getImageUrl(mNameCard.cardPic);
						}

						// The image is redisplayed with the same path resolution and options as in
						// onCreate.
						mImageLoader.displayImage(photoUriPath, mCardImage.getPhotoView(), mOptions);
					}
				}
				break;
			}
			// Runs after the card has been updated, so base-class handling sees the new state.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	protected void doLeftButtonClick(View v) {
		// Back closes the screen without saving or setting a result. Edits made in mNameCard are
		// not written to the database.
		this.finishWithSlide();
	}
	/**
	 * Save: reads the text fields into the card and rebuilds, then requires a Chinese name. It
	 * updates the local database and posts the card to the server, then offers to copy the card
	 * into the system contacts.
	 */
	@Override
	protected void doRightButtonClick(View v) {
		// 重新读取修改数据
		reReadCurrentEditBaseProperty();
		// 重新填充内容
		refreshInflateUserEditInfo();

		// An empty Chinese name only shows a message. Nothing is written and the screen stays
		// open.
		if (StringUtils.isEmpty(mNameCard.chineseName)) {
			getHelper().showMessage(getString(R.string.can_not_be_empty, getString(R.string.text_profile_text_chinese_name)));
		} else {
			// 保存到数据库中
			try {
				// The card is marked with localState 1 and the Update sync state before the local
				// write. onHttpSuccess later changes it to Synced when the server accepts the
				// update.
				mNameCard.localState = 1;
				mNameCard.syncState = SyncState.Update.getRemark();
				// The server request is started only after the local update returns. A
				// SQLException shows the failure message and returns before the request and the
				// dialog.
				getDbHelper().getNameCardDao().update(mNameCard);
				updateBizCard(mNameCard);
			} catch (SQLException e) {
				e.printStackTrace();
				getHelper().showMessage(R.string.fail_to_save);
				return;
			}
			// 保存成功
			// 提醒用户是否修改系统联系人内容
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.text_save_modify_successful)
					.setMessage(R.string.confrim_save_modify_name_card_info_to_system_contacts)
					.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Builds a contacts insert-or-edit intent using the standard contacts
							// insert extra keys. Only non-empty card fields are added.
							Intent it = new Intent("android.intent.action.INSERT_OR_EDIT");
							it.setType("vnd.android.cursor.item/contact");
							it.putExtra("name", mNameCard.chineseName);
							// Each phone and email extra is paired with a numeric type code. Fax,
							// the other phones, English name, department, homepage and birthday
							// are not exported.
							if (StringUtils.isNotEmpty(mNameCard.mobilePhone)) {
								it.putExtra("phone", mNameCard.mobilePhone);
								it.putExtra("phone_type", 2);
							}
							if (StringUtils.isNotEmpty(mNameCard.homePhone)) {
								it.putExtra("secondary_phone", mNameCard.homePhone);
								it.putExtra("secondary_phone_type", 1);
							}
							if (StringUtils.isNotEmpty(mNameCard.officePhone)) {
								it.putExtra("tertiary_phone", mNameCard.officePhone);
								it.putExtra("tertiary_phone_type", 3);
							}
							if (StringUtils.isNotEmpty(mNameCard.emailAddress)) {
								it.putExtra("email", mNameCard.emailAddress);
								it.putExtra("email_type", 2);
							}
							if (StringUtils.isNotEmpty(mNameCard.email2nd)) {
								it.putExtra("secondary_email", mNameCard.email2nd);
								it.putExtra("secondary_email_type", 3);
							}
							if (StringUtils.isNotEmpty(mNameCard.email3rd)) {
								it.putExtra("tertiary_email", mNameCard.email3rd);
								it.putExtra("tertiary_email_type", 3);
							}
							if (StringUtils.isNotEmpty(mNameCard.company)) {
								it.putExtra("company", mNameCard.company);
							}
							if (StringUtils.isNotEmpty(mNameCard.companyAddress)) {
								it.putExtra("postal", mNameCard.companyAddress);
								it.putExtra("postal_type", 2);
							}
							if (StringUtils.isNotEmpty(mNameCard.job)) {
								it.putExtra("job_title", mNameCard.job);
							}
							// setResult and finish run only if startActivity returns. If no app
							// handles the intent, the exception is logged and this screen stays
							// open with no result set, even though the card is already saved.
							try {
								startActivity(it);
								setResult(RESULT_OK,
										new Intent().putExtra(RESULT_NAME_CARD_ADAPTER_BEAN, mNameCard).putExtra(RESULT_SAVE_EDIT, true));
								// 关闭当前页面
								finishWithSlide();
							} catch (ActivityNotFoundException e1) {
								LogUtils.printStackTrace(e1);
							}
						}
					}).setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining the export still returns the saved card with
							// RESULT_SAVE_EDIT, because the database update has already succeeded.
							dialog.dismiss();
							setResult(RESULT_OK, new Intent().putExtra(RESULT_NAME_CARD_ADAPTER_BEAN, mNameCard).putExtra(RESULT_SAVE_EDIT,
									true));
							// 关闭页面
							finishWithSlide();
						}
					}).show();
		}
	}
	/**
	 * 删除单条资料信息时绑定ic_action按钮的点击事件
	 * 
	 * @param ic_action
	 * @param item
	 *            提示的资料名称
	 * @param ok_runnable
	 *            确定执行的事件
	 * @param cancel_runnable
	 *            取消执行的事件
	 */
	private void bindDeleteProfileItemClickListener(ImageButton ic_action, final String item, final Runnable ok_runnable,
			final Runnable cancel_runnable) {
		// The icon is made visible, clickable and focusable because the row layouts may not enable
		// it. Turning off focusableInTouchMode makes the first tap a click rather than a focus
		// change.
		ic_action.setVisibility(View.VISIBLE);
		ic_action.setImageResource(R.drawable.ic_profile_del_background);
		ic_action.setClickable(true);
		ic_action.setFocusable(true);
		ic_action.setFocusableInTouchMode(false);
		ic_action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 删除之前先执行修改属性的替换工作,先读取EditText的输入文本
				mNameCard.chineseName = mInputChineseName.getText().toString();
				// The text fields are copied into the card before the dialog, because the OK path
				// rebuilds the list and setText would otherwise overwrite unsaved typing.
				mNameCard.englishName = mInputEnglishName.getText().toString();
				mNameCard.job = mInputJob.getText().toString();
				mNameCard.company = mInputCompany.getText().toString();
				mNameCard.department = mInputDepartment.getText().toString();

				// The confirmation text is formatted with the item label passed by the caller,
				// such as the email or birthday label.
				new AlertDialog.Builder(ImproveTheScanCardProfileActivity.this).setMessage(getString(R.string.confirm_delete_my_profile_info, item))
						.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// "否"按钮，点击后执行的事件
								if (cancel_runnable != null) {
									// Every caller in this file passes null here, so Cancel only
									// dismisses the dialog.
									cancel_runnable.run();
								}
								dialog.dismiss();
							}
						}).setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// "是"按钮，点击后执行的事件
								if (ok_runnable != null) {
									// ok_runnable clears the field, and the rebuild then replaces
									// the row with its add-row form.
									ok_runnable.run();
								}
								// 重新绘制界面信息
								refreshInflateUserEditInfo();
							}
						}).show();
			}
		});
	}
	/**
	 * 打开添加或修改手机号码
	 * 
	 * @param view
	 */
	private void bindOpenPhoneAddOrEditClickListener(View view, final String phone, final String phoneType, final ArrayList<String> phoneTypes) {
		// There are two modes. A non-null phoneTypes opens the editor in add mode with the list of
		// free types; otherwise it edits the given value and type. Both modes pass the card id and
		// picture.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (phoneTypes != null) {
					Intent it = new Intent(ImproveTheScanCardProfileActivity.this, ProfileAddOrEditPhoneActivity.class);
					it.putExtra("extra_editNameCardId", mNameCard.id);
					it.putExtra("extra_editNameCardPic", mNameCard.cardPic);
					// The list passed is the live unEditMobleList field. It is cleared and
					// refilled on the next rebuild, after the editor has already been started.
					it.putStringArrayListExtra("extra_phoneTypeList", phoneTypes);
					startActivityForResult(it, REQUEST_ADD_OR_EDIT_PHONE);
				} else {
					Intent it = new Intent(ImproveTheScanCardProfileActivity.this, ProfileAddOrEditPhoneActivity.class);
					it.putExtra("extra_editNameCardId", mNameCard.id);
					it.putExtra("extra_editNameCardPic", mNameCard.cardPic);
					it.putExtra("extra_editPhone", phone);
					it.putExtra("extra_editPhoneType", phoneType);
					startActivityForResult(it, REQUEST_ADD_OR_EDIT_PHONE);
				}
			}
		});
	}
	/**
	 * 打开修改邮箱地址事件
	 * 
	 * @param view
	 * @param email
	 */
	private void bindOpenEmailAddOrEditClickListener(View view, final String email, final String emailType) {
		// The email editor gets the current value (null for the add row) and the slot key, which
		// it returns as result_emailType.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ImproveTheScanCardProfileActivity.this, ProfileAddOrEditEmailActivity.class);
				intent.putExtra("extra_editNameCardId", mNameCard.id);
				intent.putExtra("extra_editNameCardPic", mNameCard.cardPic);
				intent.putExtra("extra_email", email);
				intent.putExtra("extra_emailType", emailType);
				startActivityForResult(intent, REQUEST_ADD_OR_EDIT_EMAIL);
			}
		});
	}
	/**
	 * 增加或替换首页地址
	 * 
	 * @param view
	 */
	private void bindOpenHomePageAddOrEditClickListener(View view, final String homepage) {
		// The homepage editor gets the current value; the add row passes the empty or null
		// homepage.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ImproveTheScanCardProfileActivity.this, ProfileAddOrEditHomePageActivity.class);
				intent.putExtra("extra_editNameCardId", mNameCard.id);
				intent.putExtra("extra_editNameCardPic", mNameCard.cardPic);
				intent.putExtra("extra_homePage", homepage);
				startActivityForResult(intent, REQUEST_ADD_OR_EDIT_HOME_PAGE);
			}
		});
	}
	/**
	 * Opens the address editor. A null address puts it into add mode; the result comes back as
	 * result_address.
	 */
	private void bindOpenUserAddressAddOrEditClickLitener(View view, final String address) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ImproveTheScanCardProfileActivity.this, ProfileAddOrEditAddressActivity.class);
				intent.putExtra("extra_editNameCardId", mNameCard.id);
				intent.putExtra("extra_editNameCardPic", mNameCard.cardPic);
				intent.putExtra("extra_address", address);
				startActivityForResult(intent, REQUEST_ADD_OR_EDIT_ADDRESS);
			}
		});
	}
	/**
	 * A single listener instance is shared by the filled and add birthday rows. It opens a date
	 * picker that starts from the stored birthday, or today.
	 */
	private View.OnClickListener openUserBrithdayAddOrEditClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Calendar calendar = Calendar.getInstance();
			// A stored birthday is parsed with CHINA_DATA_PATTERN, the same pattern used when a
			// date is written back below.
			if (!TextUtils.isEmpty(mNameCard.birthday)) {
				Date date = DateUtil.parseToDate(DateUtil.CHINA_DATA_PATTERN, mNameCard.birthday);
				calendar.setTime(date);
			}

			final int year = calendar.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, like DatePickerDialog's month argument, so it is
			// passed unchanged; March is 2.
			final int month = calendar.get(Calendar.MONTH);
			final int day = calendar.get(Calendar.DAY_OF_MONTH);
			DatePickerDialog dialog = new DatePickerDialog(ImproveTheScanCardProfileActivity.this, new DatePickerDialog.OnDateSetListener() {
				// This calendar is created once per dialog and only its year, month and day are
				// set, so its time-of-day fields come from when the dialog was built.
				Calendar birthday = Calendar.getInstance();

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					birthday.set(Calendar.YEAR, year);
					birthday.set(Calendar.MONTH, monthOfYear);
					birthday.set(Calendar.DAY_OF_MONTH, dayOfMonth);

					// The chosen date is formatted back to the card's text pattern, and the list
					// is rebuilt to show the filled birthday row.
					mNameCard.birthday = DateUtil.formatToChinaDateTime(DateUtil.CHINA_DATA_PATTERN, birthday.getTime());
					refreshInflateUserEditInfo();
				}
			}, year == 0 ? 2000 : year, month, day == 0 ? 15 : day);
			dialog.show();

		}
	};
	/**
	 * 修改生日事件
	 * 
	 * @param view
	 */
	private void bindOpenUserBirthdayAddOrEditClickListener(View view) {
		// All birthday rows share the one listener field defined above.
		view.setOnClickListener(openUserBrithdayAddOrEditClickListener);
	}
	/**
	 * Every launch from this activity, whether an editor or the image viewer, copies the five text
	 * fields into mNameCard. The rebuild in onActivityResult then restores them instead of the
	 * older values.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		reReadCurrentEditBaseProperty();
	}
	/**
	 * 重新读取当前修改的基本资料属性
	 */
	private void reReadCurrentEditBaseProperty() {
		// 基本资料
		mNameCard.chineseName = mInputChineseName.getText().toString();
		// Also used by the save button, so the card holds the current typing even for the field
		// that never lost focus.
		mNameCard.englishName = mInputEnglishName.getText().toString();
		mNameCard.job = mInputJob.getText().toString();
		mNameCard.company = mInputCompany.getText().toString();
		mNameCard.department = mInputDepartment.getText().toString();
	}
	/**
	 * 更新名片的请求标识
	 */
	private static final int HTTP_REQUEST_BIZ_CARD_UPDATE = 0x301;
	/**
	 * 删除名片的请求标识
	 */
	private static final int HTTP_REQUEST_BIZ_CARD_DELETE = 0x302;
	/**
	 * 更新名片
	 */
	private void updateBizCard(NameCard nameCard) {
		// The card fields are sent as JSON under "data", with the account token beside them. The
		// request id lets onHttpSuccess tell update replies from delete replies.
		JTHttpRequestParams params = new JTHttpRequestParams();
		params.putJsonData("data", getParamsData(nameCard));
		params.put("token", mAccount.getToken());
		httpPost("/busCard/update", params, HTTP_REQUEST_BIZ_CARD_UPDATE);
	}
	/**
	 * 将名片类属性构造成参数对象
	 * 
	 * @param c
	 */
	private Map<String, String> getParamsData(NameCard c) {
		// Maps card fields to the server's field names. uid comes from the signed-in account and
		// appid is the card's local id.
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", mAccount.getUid());
		params.put("appid", c.id);
		params.put("chName", c.chineseName);
		params.put("enName", c.englishName);
		params.put("cardUrl", c.cardPic);
		params.put("birthday", c.birthday);
		params.put("email1", c.emailAddress);
		params.put("email2", c.email2nd);
		params.put("email3", c.email3rd);
		params.put("company", c.company);
		params.put("department", c.department);
		params.put("job", c.job);
		params.put("mobilephone", c.mobilePhone);
		params.put("homephone", c.homePhone);
		params.put("officephone", c.officePhone);
		params.put("fax", c.faxPhone);
		params.put("officephone", c.officePhone);
		params.put("otherPhone1st", c.otherPhone1st);
		params.put("otherPhone2nd", c.otherPhone2nd);
		params.put("otherPhone3rd", c.otherPhone3rd);
		params.put("companyAddress", c.companyAddress);
		params.put("homePage", c.homePage);
		// The create and update times are sent as text through String.valueOf.
		params.put("createtime", String.valueOf(c.createTime));
		params.put("updatetime", String.valueOf(c.updateTime));
		return params;
	}
	@Override
	public void onHttpSuccess(int whichRequest, int statusCode, Header[] headers, HttpResponseBaseInfo responseContent) {
		// The base class handles the response first, and this override then acts only on responses
		// that report success.
		super.onHttpSuccess(whichRequest, statusCode, headers, responseContent);

		// A failed response leaves the stored sync state at Update or Delete, so the database
		// still shows the card as not synced.
		if (responseContent.isSuccess()) {
			try {
				Dao<NameCard, String> dao = getDbHelper().getNameCardDao();
				switch (whichRequest) {
				// An accepted update marks the card Synced and writes that state to the database.
				case HTTP_REQUEST_BIZ_CARD_UPDATE:
					// 修改成功，更新本地的状态为已同步
					mNameCard.syncState = SyncState.Synced.getRemark();
					dao.update(mNameCard);
					break;
				// An accepted delete removes the card's row from the local database. Until then,
				// the card remains stored with the Delete state set in onClick.
				case HTTP_REQUEST_BIZ_CARD_DELETE:
					// 删除成功，需要从本地数据库中删除本地数据
					dao.delete(mNameCard);
					break;
				}
			} catch (SQLException e) {
				// Database errors here are only printed; the response is not retried.
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the full-size image viewer with the card id and the same local-file-or-URL path
		// used for display. Its rotation result is handled under REQUEST_VIEW_CARD_IMAGE.
		case R.id.namecard_image:// 查看大图
			Intent intent = new Intent(this, HandlerNameCardImageActivity.class);
			intent.putExtra("extra_nameCardId", mNameCard.id);

			// 显示名片图片
			File photo = PhotoPathUtil.getPhotoFullName(mNameCard.cardPic);
			String photoUriPath;
			if (photo.exists()) {
				photoUriPath = "file://" + photo.getAbsolutePath();
			} else {
				photoUriPath = httpProxy.getImageUrl(mNameCard.cardPic);
			}

			intent.putExtra("extra_nameCardImageSrc", photoUriPath);
			// This launch also goes through the overridden startActivityForResult, so the text
			// fields are saved into the card first.
			startActivityForResult(intent, REQUEST_VIEW_CARD_IMAGE);
			break;
		case R.id.button_delete:// 删除名片
			// The helper dialog calls back with true only when the user confirms the deletion.
			getHelper().showDialog(null, getString(R.string.sure_to_delete_namecard), new ShowDialogCallback() {
				@Override
				public void callback(boolean state) {
					if (state) {
						try {
							// 将该用户名片信息更改为待删除状态
							mNameCard.syncState = SyncState.Delete.getRemark();
							// The Delete state is stored locally before the request is sent, so
							// the database records the pending deletion even if no server reply
							// arrives.
							getDbHelper().getNameCardDao().update(mNameCard);
							// 请求服务器删除该名片
							JTHttpRequestParams params = new JTHttpRequestParams();
							Map<String, String> jsonMap = new HashMap<String, String>();
							jsonMap.put("uid", mAccount.getUid());
							jsonMap.put("appid", mNameCard.id);
							// The delete payload carries only the account uid and the card's
							// appid.
							params.putJsonData("data", jsonMap);
							params.put("token", mAccount.getToken());
							httpPost("/busCard/delete", params, HTTP_REQUEST_BIZ_CARD_DELETE);

							// 返回结果删除此条
							Intent intent = new Intent();
							intent.putExtra(RESULT_NAME_CARD_ADAPTER_BEAN, mNameCard);
							intent.putExtra(RESULT_IS_DELETE, true);
							// The caller receives the card with RESULT_IS_DELETE right away,
							// without waiting for the server reply.
							setResult(RESULT_OK, intent);
							// 结束此Activity
							finish();
						} catch (SQLException e) {
							// If the local update fails, no request is sent, no result is set, and
							// the screen stays open.
							e.printStackTrace();
						}
					}
				}
			});
			break;
		}
	}
}
