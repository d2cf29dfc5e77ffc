/*
 * Shows one customer's profile, read from the launching intent's "customer" extra, and opens the
 * edit screen for it. onCreate finds the views and then fills them through bindCustomerData.
 * bindCustomerData rebuilds the detail list from mCustomer through the two addRowView overloads,
 * and picks a local file or a server URL for the avatar and card pictures. When an edit screen
 * returns RESULT_OK, onActivityResult swaps in the returned customer and binds again.
 */
package com.bellatro.bnote.customer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bellatro.bnote.ImageViewActivity;
import com.bellatro.bnote.R;
import com.bellatro.bnote.base.BaseHttpActivity;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.util.PhotoPathUtil;
import com.bellatro.bnote.util.StringUtils;
import com.bellatro.bnote.widget.AnimateFirstDisplayListener;
import com.bellatro.bnote.widget.NameCardImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class CustomerViewActivity extends BaseHttpActivity {

	/**
	 * Request code for a plain edit started from the title bar's right button.
	 */
	private static final int CUSTOMER_EDIT_REQUEST_CODE = 0x64;
	/** 拨号action */
	private static final byte ADD_VIEW_TYPE_PHONE = 0x70;
	/** 发送电子邮件action */
	private static final byte ADD_VIEW_TYPE_EMAIL = 0x65;
	/** 打开网页action */
	private static final byte ADD_VIEW_TYPE_WEB = 0x77;
	/**
	 * Request code for editing with name card scanning turned on; its result goes through the same
	 * onActivityResult path as a plain edit.
	 */
	protected static final int REQUEST_EDIT_USE_SCAN_NAMECARD = 0x65;
	protected static final int REQUEST_VIEW_CARD_IMAGE = 0x191;

	/**
	 * Customer on screen; every bind method reads it, so it must be non-null before
	 * bindCustomerData runs.
	 */
	private Customer mCustomer;
	private ImageView mUserIcon;
	private TextView mTvCustomerName;
	private TextView mTvCustomerCompany;
	private TextView mTvCustomerDept;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private AnimateFirstDisplayListener animateFirstListener;
	private NameCardImageView mCardImage;
	private ScrollView mScrollView;
	private LinearLayout mProfileDetailLayout;
	private Button mBtnScanNameCard;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.customer_view_profile);
		final View rootView = this.getWindow().getDecorView();

		final Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// Without extras mCustomer stays null, and bindCustomerData below would then fail on
			// its first field access.
			this.mCustomer = (Customer) bundle.get("customer");
		}
		super.setLeftButton(rootView, R.string.back_button, true);
		super.setRightButton(rootView, R.string.edit_button);
		super.setTitle(rootView, R.string.title_view_customer);

		this.imageLoader = ImageLoader.getInstance();
		// Shows the default user photo when the avatar URI is empty or fails to load, and caches
		// loaded images in memory and on disk.
		this.options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.user_photo)
				.showImageOnFail(R.drawable.user_photo).cacheInMemory(true)
				.cacheOnDisk(true).build();
		this.animateFirstListener = new AnimateFirstDisplayListener();

		// Views must be looked up before binding, because bindCustomerData writes into these
		// fields.
		this.initViewField();
		this.bindCustomerData();
	}

	private void initViewField() {
		this.mScrollView = (ScrollView) this.findViewById(R.id.scrollView);
		this.mCardImage = (NameCardImageView) this
				.findViewById(R.id.namecard_image);
		this.mUserIcon = (ImageView) this.findViewById(R.id.user_icon);
		this.mTvCustomerName = (TextView) this
				.findViewById(R.id.tv_customer_name);
		this.mTvCustomerCompany = (TextView) this
				.findViewById(R.id.tv_customer_company);
		this.mTvCustomerDept = (TextView) this
				.findViewById(R.id.tv_customer_dept);
		this.mProfileDetailLayout = (LinearLayout) this
				.findViewById(R.id.customer_profile_detail);
		this.mBtnScanNameCard = (Button) this.findViewById(R.id.btnScanNameCard);
		// Opens the edit screen with the current customer and the name card processing flag set;
		// the edited customer comes back through onActivityResult.
		this.mBtnScanNameCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(CustomerViewActivity.this,
						CustomerEditActivity.class);
				final Bundle bundle = new Bundle();
				bundle.putParcelable("customer",
						CustomerViewActivity.this.mCustomer);
				intent.putExtras(bundle);
				intent.putExtra("extra_process_name_card",
						true);
				CustomerViewActivity.this.startActivityForResult(intent,
						REQUEST_EDIT_USE_SCAN_NAMECARD);
			}
		});
	}

	private void bindCustomerData() {
		File photoFile;
		String photoUriPath;
		// The avatar is loaded and made tappable only when the customer has one; otherwise the
		// icon keeps whatever the layout or an earlier bind gave it.
		if (!TextUtils.isEmpty(this.mCustomer.avatar)) {
			photoFile = PhotoPathUtil
					.getPhotoFullName(this.mCustomer.avatar);
			// A photo already on the device is preferred; if not, the image URL is built from the
			// stored name by httpProxy.
			if (photoFile.exists()) {
				photoUriPath = "file://" + photoFile.getAbsolutePath();
			} else {
				photoUriPath = this.httpProxy
						.getImageUrl(this.mCustomer.avatar);
			}

			// Final copy so the click listener below can capture the path chosen in this bind.
			final String photo = photoUriPath;
			this.imageLoader.displayImage(photo, this.mUserIcon, this.options,
					this.animateFirstListener);
			this.mUserIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					final Intent intent = new Intent(
							CustomerViewActivity.this,
							ImageViewActivity.class);
					intent.putExtra("imagePath", photo);
					CustomerViewActivity.this.startActivity(intent);
				}
			});
		}

		// Clearing first stops rows piling up when the data is bound again after an edit result.
		this.mProfileDetailLayout.removeAllViews();
		// Name, company, department and position rows are always added, even when empty; phones,
		// emails and the later fields appear only when non-empty.
		this.addRowView(R.string.customer_chinese_name,
				this.mCustomer.chineseName);
		this.addRowView(R.string.customer_english_name,
				this.mCustomer.englishName);
		this.addRowView(R.string.customer_company, this.mCustomer.company);
		this.addRowView(R.string.customer_dept, this.mCustomer.department);
		this.addRowView(R.string.customer_position, this.mCustomer.job);

		this.bindCustomerPhoneData();
		this.bindCustomerEmailData();

		if (!StringUtils.isEmpty(this.mCustomer.companyWebsite)) {
			// The website row gets a tappable action icon; address, birthday and remark rows are
			// plain text.
			this.addRowView(ADD_VIEW_TYPE_WEB,
					R.string.customer_company_website,
					this.mCustomer.companyWebsite);
		}
		if (!StringUtils.isEmpty(this.mCustomer.companyAddress)) {
			this.addRowView(R.string.customer_company_address,
					this.mCustomer.companyAddress);
		}
		if (!StringUtils.isEmpty(this.mCustomer.birthday)) {
			this.addRowView(R.string.customer_birthday, this.mCustomer.birthday);
		}
		if (!StringUtils.isEmpty(this.mCustomer.remark)) {
			this.addRowView(R.string.customer_remark, this.mCustomer.remark);
		}

		this.mTvCustomerName.setText(this.mCustomer.getFullName());
		this.mTvCustomerCompany.setText(this.mCustomer.company);
		// Department and job share one header line joined by a space, for example "Sales" and
		// "Manager" give "Sales Manager".
		this.mTvCustomerDept.setText(this.mCustomer.department + " "
				+ this.mCustomer.job);

		// The card picture uses the same local-file-or-URL choice as the avatar, and the card view
		// is made visible only when a picture is set.
		if (!TextUtils.isEmpty(this.mCustomer.cardPic)) {
			photoFile = PhotoPathUtil
					.getPhotoFullName(this.mCustomer.cardPic);
			if (photoFile.exists()) {
				photoUriPath = "file://" + photoFile.getAbsolutePath();
			} else {
				photoUriPath = this.httpProxy
						.getImageUrl(this.mCustomer.cardPic);
			}
			this.imageLoader.displayImage(photoUriPath, this.mCardImage.getPhotoView());
			this.mCardImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Inflates one label/value row, appends it and then a divider line to the detail layout, and
	 * returns the row so the typed overload can reach its action icon.
	 */
	private View addRowView(final int titleId, final String value) {
		final View v = View.inflate(this,
				R.layout.item_customer_view_profile_selection, null);
		final TextView tvLabel = (TextView) v.findViewById(R.id.input_label);
		final TextView tvValue = (TextView) v.findViewById(R.id.input_value);
		tvLabel.setText(titleId);
		tvValue.setText(value);
		this.mProfileDetailLayout.addView(v);

		final View cutLine = View.inflate(this, R.layout.cut_line, null);
		this.mProfileDetailLayout.addView(cutLine);
		return v;
	}

	private void bindCustomerPhoneData() {
		// Each non-empty phone becomes a dial row, keyed by its label string resource.
		final Map<Integer, String> notEmptyPhones = this.getNotEmptyPhones();
		if (!notEmptyPhones.isEmpty()) {
			for (final Integer id : notEmptyPhones.keySet()) {
				final String value = notEmptyPhones.get(id);
				this.addRowView(ADD_VIEW_TYPE_PHONE, id, value);
			}
		} else {
			return;
		}
	}

	private Map<Integer, String> getNotEmptyPhones() {
		// LinkedHashMap keeps insertion order, so rows appear as mobile, home, office, fax, other
		// 1, other 2; each key is a different label resource, so no entry overwrites another.
		final Map<Integer, String> notEmptyPhones = new LinkedHashMap<Integer, String>();

		if (!StringUtils.isEmpty(this.mCustomer.mobilePhone)) {
			notEmptyPhones.put(R.string.text_profile_mobile,
					this.mCustomer.mobilePhone);
		}
		if (!StringUtils.isEmpty(this.mCustomer.homePhone)) {
			notEmptyPhones.put(R.string.text_profile_home_phone,
					this.mCustomer.homePhone);
		}
		if (!StringUtils.isEmpty(this.mCustomer.officePhone)) {
			notEmptyPhones.put(R.string.text_profile_office_phone,
					this.mCustomer.officePhone);
		}
		if (!StringUtils.isEmpty(this.mCustomer.faxPhone)) {
			notEmptyPhones.put(R.string.text_profile_fax_phone,
					this.mCustomer.faxPhone);
		}
		if (!StringUtils.isEmpty(this.mCustomer.otherPhone1st)) {
			notEmptyPhones.put(R.string.text_profile_other_phone1,
					this.mCustomer.otherPhone1st);
		}
		if (!StringUtils.isEmpty(this.mCustomer.otherPhone2nd)) {
			notEmptyPhones.put(R.string.text_profile_other_phone2,
					this.mCustomer.otherPhone2nd);
		}

		return notEmptyPhones;
	}

	private void bindCustomerEmailData() {
		// Each non-empty email becomes a mail row, in the order first, second, third.
		final Map<Integer, String> notEmptyEmails = this.getNotEmptyEmails();
		if (!notEmptyEmails.isEmpty()) {
			for (final Integer id : notEmptyEmails.keySet()) {
				final String value = notEmptyEmails.get(id);
				this.addRowView(ADD_VIEW_TYPE_EMAIL, id, value);
			}
		} else {
			return;
		}
	}

	private Map<Integer, String> getNotEmptyEmails() {
		final Map<Integer, String> notEmptyPhones = new LinkedHashMap<Integer, String>();

		if (!StringUtils.isEmpty(this.mCustomer.emailAddress)) {
			notEmptyPhones.put(R.string.text_profile_label_email1,
					this.mCustomer.emailAddress);
		}
		if (!StringUtils.isEmpty(this.mCustomer.email2nd)) {
			notEmptyPhones.put(R.string.text_profile_label_email2,
					this.mCustomer.email2nd);
		}
		if (!StringUtils.isEmpty(this.mCustomer.email3rd)) {
			notEmptyPhones.put(R.string.text_profile_label_email3,
					this.mCustomer.email3rd);
		}

		return notEmptyPhones;
	}

	/**
	 * Adds a normal row, then turns on its action icon; type picks the tag key, icon and click
	 * listener.
	 */
	private void addRowView(final byte type, final int titleId,
			final String value) {
		final View v = this.addRowView(titleId, value);
		final ImageView imageAction = (ImageView) v
				.findViewById(R.id.image_action);
		int tagId = 0;
		int imageResourceId = 0;
		View.OnClickListener onClick = null;
		switch (type) {
			case ADD_VIEW_TYPE_PHONE:
				tagId = R.id.tag_tel;
				imageResourceId = R.drawable.bjmp_link_tel;
				// The three listeners are inherited fields, each shared by every row of its kind.
				onClick = this.mOpenDialOnClickListener;
				break;
			case ADD_VIEW_TYPE_EMAIL:
				tagId = R.id.tag_email;
				imageResourceId = R.drawable.bjmp_link_mail;
				onClick = this.mOpenEmailOnClickListener;
				break;
			case ADD_VIEW_TYPE_WEB:
				tagId = R.id.tag_link;
				imageResourceId = R.drawable.bjmp_link_web;
				onClick = this.mOpenSiteOnClickListener;
				break;
		}
		// Stores the value under the type's tag key so a shared listener can read the number,
		// address or URL of the row that was tapped.
		imageAction.setTag(tagId, value);
		imageAction.setOnClickListener(onClick);
		imageAction.setImageResource(imageResourceId);
		imageAction.setVisibility(View.VISIBLE);
	}

	/**
	 * Does nothing; taps on this screen go to the listeners set in initViewField, bindCustomerData
	 * and addRowView.
	 */
	@Override
	public void onClick(final View v) {
	}

	@Override
	protected void doLeftButtonClick(final View v) {
		this.finishWithSlide();
	}

	@Override
	protected void doRightButtonClick(final View v) {
		// Same launch as the scan button, but without the name card processing extra.
		final Intent intent = new Intent(this, CustomerEditActivity.class);
		final Bundle bundle = new Bundle();
		bundle.putParcelable("customer", this.mCustomer);
		intent.putExtras(bundle);
		this.startActivityForResult(intent, CUSTOMER_EDIT_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code is handled the same way: an OK result that carries a customer replaces
		// the current one, and the screen is rebound.
		if (resultCode == RESULT_OK) {
			final Bundle bundle = data.getExtras();
			if (bundle != null) {
				this.mCustomer = (Customer) bundle
						.get("customer");
				this.bindCustomerData();
				// Scrolls back to the top so the refreshed profile is seen from its start.
				this.mScrollView.scrollTo(0, 0);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
