/*
 * Lets the user create a new customer or edit an existing one. onCreate takes a Customer from the
 * intent extras, or builds a new one with a fresh UUID, binds it to the input fields and to
 * rebuilt phone and email rows, and can go straight into name-card scanning. Avatar photos go from
 * camera or gallery through a 600x600 crop into the avatar folder. A scanned card is uploaded as
 * scaled bytes, and the recognized fields are merged into the customer. Saving copies the inputs
 * back, writes the database row with a sync state, posts a bus event, sends the HTTP request and
 * finishes; the HTTP callbacks later mark the row Synced. mTakeUserPhotoFile and mTakeUserPhotoUri
 * are shared by all camera flows, so each flow sets them before startActivityForResult and
 * onActivityResult reads them back.
 */
package com.bellatro.bnote.customer;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellatro.baseframework.util.BitmapUtil;
import com.bellatro.bnote.BnoteApplication;
import com.bellatro.bnote.R;
import com.bellatro.bnote.base.BaseHttpActivity;
import com.bellatro.bnote.consts.BusEvent;
import com.bellatro.bnote.consts.Constants;
import com.bellatro.bnote.consts.SyncState;
import com.bellatro.bnote.customer.bl.CustomerBL;
import com.bellatro.bnote.net.HttpCallbackAdapter;
import com.bellatro.bnote.net.HttpHelper;
import com.bellatro.bnote.net.request.JTHttpRequestParams;
import com.bellatro.bnote.net.response.HttpResponseBaseInfo;
import com.bellatro.bnote.net.response.IHttpResponseHandle;
import com.bellatro.bnote.net.response.JTHttpResponseHandler;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.pojo.NameCard;
import com.bellatro.bnote.service.RestService;
import com.bellatro.bnote.util.ActivityHelper;
import com.bellatro.bnote.util.DateUtil;
import com.bellatro.bnote.util.FileUtils;
import com.bellatro.bnote.util.LogUtil;
import com.bellatro.bnote.util.LogUtils;
import com.bellatro.bnote.util.PhotoPathUtil;
import com.bellatro.bnote.util.StringUtils;
import com.bellatro.bnote.widget.AnimateFirstDisplayListener;
import com.bellatro.bnote.widget.JTDatePickerDialog;
import com.bellatro.bnote.widget.NameCardImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 干客户资料CRUD的基本控制类
 */
public class CustomerEditActivity extends BaseHttpActivity {

    /** 获取手机信息 */
    public static final int REQUEST_ADD_OR_EDIT_PHONE = 99;
    /**
     * Request code for the email editor; onActivityResult passes a RESULT_OK reply to
     * processEmailResult, just as REQUEST_ADD_OR_EDIT_PHONE leads to processPhoneResult.
     */
    public static final int REQUEST_ADD_OR_EDIT_EMAIL = 100;
    /**
     * MIME type filter for the gallery pick intent and for the crop intent's data, so only images
     * are offered.
     */
    public static final String IMAGE_UNSPECIFIED = "image/*";
    /**
     * Target file of whichever camera or crop flow was started last: switchCamera points it into
     * the temp cache, startPhotoZoom into the avatar folder, and switchScanNameCardCamera into the
     * business card folder; onActivityResult checks that it exists before going on.
     */
    protected File mTakeUserPhotoFile;
    /**
     * Uri of the same file, given to the camera or crop app as EXTRA_OUTPUT and read back by
     * processUserCropPhoto and processScanNameCard.
     */
    protected Uri mTakeUserPhotoUri;

    /** 拍摄 照片 */
    public static final int REQUEST_TAKE_USER_PHOTO = 201;

    /** 通过 相机 获取 拍摄的 照片 */
    public static final int REQUEST_TAKE_PICTURE_BY_CAMERA = 202;

    /** 裁切 照片 */
    public static final int REQUEST_CROP_PHOTO = 203;

    /** 通过 相册 获取 照片*/
    public static final int REQUEST_TAKE_PICTURE_BY_GALLERY = 204;

    /** 通过摄像头扫描名片 */
    public static final int REQUEST_SCAN_NAMECARD_BY_CAMERA = 301;

    /** 查看名片图片 */
    protected static final int REQUEST_VIEW_CARD_IMAGE = 401;

    /**
     * Request code handed to httpPost when a new customer is sent to "/customer/save"; the update
     * and card codes below play the same role for their requests.
     */
    private static final int HTTP_REQUEST_CUSTOMER_ADD = 1281;

    private static final int HTTP_REQUEST_CUSTOMER_UPDATE = 1282;

    private static final int HTTP_REQUEST_BIZCARD_ADD = 1283;

    private Button mBtnScanNameCard;

    /**
     * The record being edited. processPhoneResult and processEmailResult replace it with the
     * parcel their editor returns. Both HTTP callbacks set it to null once the save request
     * completes.
     */
    private Customer mCustomer;

    /**
     * Business logic helper, used here only to push a scanned name card to the server.
     */
    private CustomerBL mCustomerBl;

    /**
     * Header preview views; MyTextWatcher keeps them in step with the name, company, department
     * and position inputs while the user types.
     */
    private TextView mTvCustomerName;

    private TextView mTvCustomerCompany;

    private TextView mTvCustomerDept;

    private ImageView mUserIcon;

    /**
     * Typed values stay only in these inputs until doSaveCustomer copies them into mCustomer;
     * bindCustomerData fills them from mCustomer.
     */
    private EditText mInputChineseName;

    private EditText mInputEnglishName;

    private EditText mInputCompany;

    private EditText mInputDept;

    private EditText mInputPosition;

    private EditText mInputCompanyWebsite;

    private EditText mInputCompanyAddress;

    private RelativeLayout mInputBirthdayContainer;

    /**
     * Shows the birthday chosen in the date picker. onDateSet also writes the same string straight
     * into mCustomer.birthday, and save reads it back from here.
     */
    private TextView mInputBirthday;

    /**
     * Card picture view; bindCustomerData makes it visible only when the customer has a cardPic.
     */
    private NameCardImageView mCardImage;

    private ActivityHelper mActivityHelper;

    /**
     * Shared image loader instance; options makes it show the user_photo drawable when the URI is
     * empty or loading fails.
     */
    private ImageLoader imageLoader;

    private DisplayImageOptions options;

    private AnimateFirstDisplayListener animateFirstListener;

    private EditText mInputRemark;

    private ScrollView mScrollView;

    /**
     * Filled only by a successful scan response in processScanNameCard. Its id is replaced with
     * bizcardTempId, and doSaveCustomer stores it alongside a new customer.
     */
    protected NameCard mNameCard;

    /** 标识是否处理扫描名片事件 */
    private boolean mShouldProcessNameCard;

    /**
     * UUID created for each scan in switchScanNameCardCamera. It names the card photo, forms
     * cardPic and becomes mNameCard.id; it stays empty until the first scan.
     */
    private String bizcardTempId = "";

    //标识新建和编辑的操作,true：新建，false：编辑
    private boolean isNewCustomer = false;

    /**
     * The order matters here: mCustomer must exist before setContentView, initViewField and
     * bindCustomerData, because binding reads it, and the scan camera is launched last so the
     * views exist when its result comes back.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获取附带的参数
        Intent intent = getIntent();

        // The helper is fetched before initViewField because that method uses it to pair each
        // input with its clear icon.
        mActivityHelper = getHelper();
        mCustomerBl = new CustomerBL(this);
        // 尝试获取客户对象
        Bundle bundle = intent.getExtras();
        // With no extras, mCustomer stays null and the block below creates a fresh customer.
        if (null != bundle) {
            mCustomer = (Customer) bundle.get("customer");
        }

        // 获取扫描名片的处理标志,如果为真,则直接调起扫描面板
        mShouldProcessNameCard = intent.getBooleanExtra("extra_process_name_card", false);

        // 若没有传入客户对象,则创建一个客户对象
        if (null == mCustomer) {
            // A new customer gets a client-side UUID as its id. The same id is sent as "appid" and
            // names the avatar file, while uid ties the record to the logged-in account.
            // isNewCustomer then picks create over update in doSaveCustomer and lets clearImage
            // delete files.
            mCustomer = new Customer();
            mCustomer.id = StringUtils.getUUID();
            mCustomer.uid = mAccount.getUid();
            isNewCustomer = true;
        }

        // 设置照片的加载参数,地址等内容,这里只是设置参数项
        imageLoader = ImageLoader.getInstance();
        // Only placeholder behaviour is configured here: both an empty URI and a failed load fall
        // back to the user_photo drawable.
        options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.user_photo)
            .showImageOnFail(R.drawable.user_photo)
            .build();
        // This listener is shared by the avatar displays in bindCustomerData; the cropped avatar
        // uses its own new instance.
        animateFirstListener = new AnimateFirstDisplayListener(imageLoader);

        // 准备工作结束后,开始绑定视图类
        setContentView(R.layout.customer_edit_profile);

        // 绑定返回和保存按钮
        View rootView = getWindow().getDecorView();
        // The base class wires these buttons, and their clicks arrive at doLeftButtonClick and
        // doRightButtonClick.
        super.setLeftButton(rootView, R.string.back_button, true);
        super.setRightButton(rootView, R.string.save_button);

        // 根据客户中英文名称的值,来判断页面状态,是新增的空模板,还是编辑已有的客户内容
        if (TextUtils.isEmpty(mCustomer.chineseName) && TextUtils.isEmpty(mCustomer.englishName)) {
            // The title is chosen from the names rather than from isNewCustomer, so a passed-in
            // customer with both names empty also gets the "new customer" title.
            super.setTitle(rootView, R.string.title_new_customer);
        } else {
            super.setTitle(rootView, R.string.title_modify_customer);
        }

        // 初始化视图对象
        initViewField();

        // 绑定客户内容到视图上
        bindCustomerData();

        // 如果传递了扫描名片处理标志,则直接调用扫描名片功能
        if (mShouldProcessNameCard) {
            // If the user cancels the camera in this mode, the REQUEST_SCAN_NAMECARD_BY_CAMERA
            // branch of onActivityResult closes the whole screen.
            switchScanNameCardCamera();
        }
    }

    /**
     * 初始化视图字段
     */
    private void initViewField() {
        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        mUserIcon = (ImageView) findViewById(R.id.user_icon);
        mTvCustomerName = (TextView) findViewById(R.id.tv_customer_name);
        mTvCustomerCompany = (TextView) findViewById(R.id.tv_customer_company);
        mTvCustomerDept = (TextView) findViewById(R.id.tv_customer_dept);

        // 得到中文名称输入内容,并添加内容文本变化后的监听器
        mInputChineseName = (EditText) findViewById(R.id.input_chinese_name);
        mActivityHelper.bindInputAndClear(mInputChineseName,
            (ImageView) findViewById(R.id.input_chinese_name_clear));
        // Only the names, company, department and position get a watcher, because only they feed
        // the header preview; website, address and remark do not.
        mInputChineseName.addTextChangedListener((new MyTextWatcher(mInputChineseName)));

        // 得到英文名称输入内容
        mInputEnglishName = (EditText) findViewById(R.id.input_english_name);
        mActivityHelper.bindInputAndClear(mInputEnglishName,
            (ImageView) findViewById(R.id.input_english_name_clear));
        mInputEnglishName.addTextChangedListener((new MyTextWatcher(mInputEnglishName)));

        // 公司名称
        mInputCompany = (EditText) findViewById(R.id.input_company);
        mActivityHelper.bindInputAndClear(mInputCompany,
            (ImageView) findViewById(R.id.input_company_clear));
        mInputCompany.addTextChangedListener((new MyTextWatcher(mInputCompany)));

        // 部门
        mInputDept = (EditText) findViewById(R.id.input_dept);
        mActivityHelper.bindInputAndClear(mInputDept, (ImageView) findViewById(R.id.input_dept_clear));
        mInputDept.addTextChangedListener((new MyTextWatcher(mInputDept)));

        // 职务
        mInputPosition = (EditText) findViewById(R.id.input_position);
        mActivityHelper.bindInputAndClear(mInputPosition,
            (ImageView) findViewById(R.id.input_position_clear));
        mInputPosition.addTextChangedListener((new MyTextWatcher(mInputPosition)));

        // 公司网址
        mInputCompanyWebsite = (EditText) findViewById(R.id.input_company_website);
        mActivityHelper.bindInputAndClear(mInputCompanyWebsite,
            (ImageView) findViewById(R.id.input_company_website_clear));

        // 公司地址
        mInputCompanyAddress = (EditText) findViewById(R.id.input_company_address);
        mActivityHelper.bindInputAndClear(mInputCompanyAddress,
            (ImageView) findViewById(R.id.input_company_address_clear));

        // 生日内容
        mInputBirthdayContainer = (RelativeLayout) findViewById(R.id.input_birthday_rl);
        mInputBirthday = (TextView) findViewById(R.id.input_birthday);
        // The birthday is never typed; a click on its row reaches onClick, which opens the date
        // picker.
        mInputBirthdayContainer.setOnClickListener(this);

        // 备注
        mInputRemark = (EditText) findViewById(R.id.input_remark);
        mActivityHelper.bindInputAndClear(mInputRemark, (ImageView) findViewById(R.id.input_remark_clear));

        // 扫描名片按钮
        mBtnScanNameCard = (Button) findViewById(R.id.btnScanNameCard);
        // The scan button is also handled in this activity's onClick, which calls
        // switchScanNameCardCamera.
        mBtnScanNameCard.setOnClickListener(this);

        mCardImage = (NameCardImageView) findViewById(R.id.namecard_image);
    }

    /**
     * 数据绑定
     */
    private void bindCustomerData() {
        // A local avatar file is shown when it exists. Otherwise the stored relative path is
        // turned into a server URL through httpProxy.getImageUrl.
        if (!TextUtils.isEmpty(mCustomer.avatar)) {
            // 如果头像文件存在的话,则利用图片加载器加载显示
            File avatar = PhotoPathUtil.getPhotoFullName(mCustomer.avatar);
            if (avatar.exists()) {
                imageLoader.displayImage("file://" + avatar.getAbsolutePath(), mUserIcon, options,
                    animateFirstListener);
            } else {
                String avatarUrl = httpProxy.getImageUrl(mCustomer.avatar);
                imageLoader.displayImage(avatarUrl, mUserIcon, options, animateFirstListener);
            }
        }

        // 设置点击事件,拍摄头像
        mUserIcon.setOnClickListener(mTakeUserPhotoOnClickListener);

        // 姓名部分数据绑定
        if (!StringUtils.isEmpty(mCustomer.chineseName)) {
            // Inputs are only set when the model holds a value, so rebinding after a scan never
            // clears text the user has already typed.
            mInputChineseName.setText(mCustomer.chineseName);
        }
        if (!StringUtils.isEmpty(mCustomer.englishName)) {
            mInputEnglishName.setText(mCustomer.englishName);
        }
        if (!StringUtils.isEmpty(mCustomer.getFullName())) {
            mTvCustomerName.setText(mCustomer.getFullName());
        }

        // 公司名称部分通用部分数据绑定
        if (!StringUtils.isEmpty(mCustomer.company)) {
            mInputCompany.setText(mCustomer.company);
            mTvCustomerCompany.setText(mCustomer.company);
        }
        if (!StringUtils.isEmpty(mCustomer.department)) {
            mInputDept.setText(mCustomer.department);
        }
        if (!StringUtils.isEmpty(mCustomer.job)) {
            mInputPosition.setText(mCustomer.job);
        }
        // Set without an emptiness check, using the same "department job" format that
        // MyTextWatcher builds.
        mTvCustomerDept.setText(mCustomer.department + " " + mCustomer.job);

        if (!StringUtils.isEmpty(mCustomer.companyWebsite)) {
            mInputCompanyWebsite.setText(mCustomer.companyWebsite);
        }
        if (!StringUtils.isEmpty(mCustomer.companyAddress)) {
            mInputCompanyAddress.setText(mCustomer.companyAddress);
        }

        // 客户生日
        if (!StringUtils.isEmpty(mCustomer.birthday)) {
            mInputBirthday.setText(mCustomer.birthday);
        }

        // 客户备注信息的数据绑定
        if (!StringUtils.isEmpty(mCustomer.remark)) {
            mInputRemark.setText(mCustomer.remark);
        }

        // 名片字段的电话数据绑定
        bindCustomerPhoneData();

        // 名片字段的邮箱数据绑定
        bindCustomerEmailData();

        // 名片图片显示
        if (!TextUtils.isEmpty(mCustomer.cardPic)) {
            // The card picture follows the same rule as the avatar, local file first and server
            // URL otherwise; nothing here hides the view again.
            ImageLoader imageLoader = ImageLoader.getInstance();
            File cardPic = PhotoPathUtil.getPhotoFullName(mCustomer.cardPic);
            String photoUriPath;
            if (cardPic.exists()) {
                photoUriPath = "file://" + cardPic.getAbsolutePath();
            } else {
                photoUriPath = httpProxy.getImageUrl(mCustomer.cardPic);
            }
            imageLoader.displayImage(photoUriPath, mCardImage.getPhotoView());
            mCardImage.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 添加电话选择布局
     */
    private void addPhoneSelection() {
        // Adds the single placeholder row shown when the customer has no phone. It carries a hint
        // instead of a value, and tapping it opens the phone editor; a divider follows every row.
        LinearLayout dynamicPhoneLayout = (LinearLayout) findViewById(R.id.dynamic_phone_layout);
        // 加载Item
        View phoneSelection = View.inflate(this, R.layout.item_customer_profile_selection, null);
        View cutLine = View.inflate(this, R.layout.cut_line, null);

        // 数据绑定与事件注册
        TextView tvPhoneNameLabel = (TextView) phoneSelection.findViewById(R.id.name_label);
        tvPhoneNameLabel.setText(R.string.customer_mobile_phone);
        TextView tvPhoneNameValue = (TextView) phoneSelection.findViewById(R.id.input_text);
        tvPhoneNameValue.setHint(R.string.customer_add_phone_hint);
        phoneSelection.setOnClickListener(mPhoneOnClickListener);

        // 加入父布局
        dynamicPhoneLayout.addView(phoneSelection);
        dynamicPhoneLayout.addView(cutLine);
    }

    /**
     * 添加邮箱选择布局
     */
    private void addEmailSelection() {
        // Email counterpart of addPhoneSelection, used when no email is set.
        LinearLayout dynamicEmailLayout = (LinearLayout) findViewById(R.id.dynamic_email_layout);
        // 加载Item
        View emailSelection = View.inflate(this, R.layout.item_customer_profile_selection, null);
        View cutLine = View.inflate(this, R.layout.cut_line, null);

        // 数据绑定与事件注册
        TextView tvPhoneNameLabel = (TextView) emailSelection.findViewById(R.id.name_label);
        tvPhoneNameLabel.setText(R.string.customer_email);
        TextView tvEmailNameValue = (TextView) emailSelection.findViewById(R.id.input_text);
        tvEmailNameValue.setHint(R.string.customer_add_email_hint);
        emailSelection.setOnClickListener(mEmailOnClickListener);

        // 加入父布局中
        dynamicEmailLayout.addView(emailSelection);
        dynamicEmailLayout.addView(cutLine);
    }

    /**
     * 从当前客户信息中获取非空的电话键值对.
     * 
     * @return      非空电话键值对
     */
    private Map<Integer, String> getNotEmptyPhones() {

        // 保持顺序的电话键值对
        Map<Integer, String> notEmptyPhones = new LinkedHashMap<Integer, String>();

        // Insertion order is display order: mobile, home, office, fax, other 1, other 2. The keys
        // are string resource ids that bindCustomerPhoneData uses directly as row labels; for
        // example, a customer with only a mobile and a fax number yields two entries, mobile then
        // fax.
        if (!StringUtils.isEmpty(mCustomer.mobilePhone)) {
            notEmptyPhones.put(R.string.text_profile_mobile, mCustomer.mobilePhone);
        }
        if (!StringUtils.isEmpty(mCustomer.homePhone)) {
            notEmptyPhones.put(R.string.text_profile_home_phone, mCustomer.homePhone);
        }
        if (!StringUtils.isEmpty(mCustomer.officePhone)) {
            notEmptyPhones.put(R.string.text_profile_office_phone, mCustomer.officePhone);
        }
        if (!StringUtils.isEmpty(mCustomer.faxPhone)) {
            notEmptyPhones.put(R.string.text_profile_fax_phone, mCustomer.faxPhone);
        }
        if (!StringUtils.isEmpty(mCustomer.otherPhone1st)) {
            notEmptyPhones.put(R.string.text_profile_other_phone1, mCustomer.otherPhone1st);
        }
        if (!StringUtils.isEmpty(mCustomer.otherPhone2nd)) {
            notEmptyPhones.put(R.string.text_profile_other_phone2, mCustomer.otherPhone2nd);
        }

        return notEmptyPhones;

    }

    /**
     * 从当前客户信息中获取非空的邮箱键值对.
     * 
     * @return      非空邮箱键值对
     */
    private Map<Integer, String> getNotEmptyEmails() {

        // 保持顺序的邮箱键值对
        Map<Integer, String> notEmptyEmails = new LinkedHashMap<Integer, String>();

        // Emails keep the order email1, email2, email3; only the values are shown, because every
        // email row gets the same label.
        if (!StringUtils.isEmpty(mCustomer.emailAddress)) {
            notEmptyEmails.put(R.string.text_profile_label_email1, mCustomer.emailAddress);
        }
        if (!StringUtils.isEmpty(mCustomer.email2nd)) {
            notEmptyEmails.put(R.string.text_profile_label_email2, mCustomer.email2nd);
        }
        if (!StringUtils.isEmpty(mCustomer.email3rd)) {
            notEmptyEmails.put(R.string.text_profile_label_email3, mCustomer.email3rd);
        }

        return notEmptyEmails;

    }

    /**
     * 拍照头像点击事件处理
     */
    private final View.OnClickListener mTakeUserPhotoOnClickListener = new View.OnClickListener() {
        // Dialog item 0 starts the camera and item 1 the gallery, following the order of the
        // take_picture_choose array.
        @Override
        public void onClick(View v) {
            // 弹出一个对话框,为拍照获取和相册取两个选项
            new AlertDialog.Builder(CustomerEditActivity.this).setItems(R.array.take_picture_choose,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                switchCamera();
                                break;
                            case 1:
                                switchGallery();
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
        }

        /**
         * 拍照选项, 使用系统照相机来拍照
         */
        void switchCamera() {
            // The full-size photo goes into the temp cache folder under the customer's uid, named
            // by the customer id. The crop step writes the real avatar elsewhere, and clearTemp
            // later empties this folder.
            String avatarTemp = PhotoPathUtil.getPhotoSimplePath(Constants.BNOTE_CACHE_TEMP, mCustomer.uid);
            mTakeUserPhotoFile = PhotoPathUtil.getPhotoFullName(avatarTemp, mCustomer.id, mActivityHelper);
            mTakeUserPhotoUri = Uri.fromFile(mTakeUserPhotoFile);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mTakeUserPhotoUri);
            startActivityForResult(intent, REQUEST_TAKE_PICTURE_BY_CAMERA);
        }

        /**
         * 相册选择
         */
        void switchGallery() {
            // The picked image's Uri comes back in data.getData() and goes straight to
            // startPhotoZoom.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, REQUEST_TAKE_PICTURE_BY_GALLERY);
        }
    };

    /**
     * 电话点击事件处理
     */
    private View.OnClickListener mPhoneOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The editor gets the whole customer and sends back an updated parcel that replaces
            // mCustomer. Unsaved text in the inputs stays in the views and is copied over on save,
            // so it is not lost.
            Intent intent = new Intent(CustomerEditActivity.this, CustomerAddPhoneActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("customer", mCustomer);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_ADD_OR_EDIT_PHONE);
        }
    };

    /**
     * 邮箱点击事件处理
     */
    private View.OnClickListener mEmailOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(CustomerEditActivity.this, CustomerAddEmailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("customer", mCustomer);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_ADD_OR_EDIT_EMAIL);
        }
    };

    /**
     * 返回键的事件处理
     */
    @Override
    protected void doLeftButtonClick(View v) {
    	// Before leaving, files created for an unsaved new customer are removed; an existing
    	// customer's files are left alone.
    	clearImage();
        finishWithSlide();
    }

    /**
     * 保存键的事件处理
     */
    @Override
    protected void doRightButtonClick(View v) {
        doSaveCustomer();
    }

    /**
     * 保存客户:先写入数据库,再向服务器提交.
     * 新增客户且来自名片扫描时,还要保存名片并使用HTTP_REQUEST_BIZCARD_ADD上传名片信息.
     *
     * 同时要发出客户相关消息,便于其他视图进行界面刷新
     */
    private void doSaveCustomer() {

        // At least one of the two names is required; otherwise a message is shown and the screen
        // stays open.
        String chName = mInputChineseName.getText().toString();
        String enName = mInputEnglishName.getText().toString();
        if (TextUtils.isEmpty(chName) && TextUtils.isEmpty(enName)) {
            getHelper().showMessage(R.string.customer_chinese_name_cant_be_empty);
        } else {
            // Only the text inputs are copied here. Phones and emails already sit in mCustomer,
            // put there by the editor results or by a scan.
            mCustomer.chineseName = chName;
            mCustomer.englishName = enName;
            mCustomer.company = mInputCompany.getText().toString();
            mCustomer.department = mInputDept.getText().toString();
            mCustomer.job = mInputPosition.getText().toString();
            mCustomer.companyWebsite = mInputCompanyWebsite.getText().toString();
            mCustomer.companyAddress = mInputCompanyAddress.getText().toString();
            mCustomer.birthday = mInputBirthday.getText().toString();
            mCustomer.remark = mInputRemark.getText().toString();

            // A value of 0 means no time was ever set: a fresh customer without a scan, since the
            // scan sets it itself. An edited customer keeps its original creation time.
            if (mCustomer.createTime == 0) {
                mCustomer.createTime = new Date().getTime();
            }

            // 先去数据库保存
            // 如果是新增客户且关联到名片,还要新增名片保存到表中
            String url;
            int whichRequest;
            try {
                // For a new customer, the optional name card is stored first so that
                // mCustomer.nameCardId is set before the customer row is created.
                if (isNewCustomer) {

                    // 如果是新增且有名片,此基础上还要新增名片
                    if (mShouldProcessNameCard && null != mNameCard) {

                        // 拷贝客户字段到名片字段
                        copyCustomerValueToNameCard();
                        // Marks the card as belonging to a customer before it is uploaded and
                        // stored.
                        mNameCard.isCustomer = true;
                        // 去向服务器发出保存名片的HTTP请求

                        setWhichRequest(HTTP_REQUEST_BIZCARD_ADD);
                        // The upload goes through CustomerBL with addBizcardAdpter as the
                        // callback, whose success handler updates the card row that is created
                        // just below.
                        mCustomerBl.saveCustomer2BizcardCloud(mNameCard,
                            httpProxy,
                            getHttpResponseHandle(),
                            "/busCard/save");

                        // 在新增客户之前,保存名片到数据库中
                        getDbHelper().getNameCardDao().create(mNameCard);
                        // 设置名片关联到客户
                        mCustomer.nameCardId = mNameCard.id;
                    }

                    // 保存mCustomer对象,同时要发送相应的消息,用于其他界面更新
                    mCustomer.syncState = SyncState.Add.getRemark();
                    // The Add sync state marks the row as not yet on the server; onHttpSuccess
                    // changes it to Synced when the server accepts it.
                    getDbHelper().getCustomerDao().create(mCustomer);
                    // 发出客户数据添加的相关消息
                    BusEvent.Customer_Add_Event.data = mCustomer;
                    // The event object is a shared constant, so its data is replaced just before
                    // each post.
                    BnoteApplication.bus.post(BusEvent.Customer_Add_Event);
                    url = "/customer/save";
                    whichRequest = HTTP_REQUEST_CUSTOMER_ADD;
                } else {
                    mCustomer.syncState = SyncState.Update.getRemark();
                    // 更新客户
                    getDbHelper().getCustomerDao().update(mCustomer);
                    // 发出客户数据更新的相关消息
                    BusEvent.Customer_Edit_Event.data = mCustomer;
                    BnoteApplication.bus.post(BusEvent.Customer_Edit_Event);
                    // The update path uses its own endpoint and request code but sends the same
                    // parameters.
                    url = "/customer/update";
                    whichRequest = HTTP_REQUEST_CUSTOMER_UPDATE;
                }
            } catch (SQLException e) {
                // On a database error, a new customer's avatar, card and temp photos are deleted,
                // no HTTP request is sent, and the screen stays open.
                e.printStackTrace();
                //如果操作数据库中存在异常，则说明已经添加失败，则将头像删除
                clearImage();
                return;
            }

            // 去向服务器发出HTTP请求
            JTHttpRequestParams params = new JTHttpRequestParams();
            if (!TextUtils.isEmpty(mCustomer.avatar)) {
                File avatar = PhotoPathUtil.getPhotoFullName(mCustomer.avatar);
                // The avatar file is attached only when a relative avatar path exists; the helper
                // resolves it to the full file.
                params.put("avatar", avatar);
            }
            params.put("token", mAccount.getToken());
            // The full record goes as JSON under "data", built by getParamsData.
            params.putJsonData("data", getParamsData(mCustomer));
            httpPost(url, params, whichRequest);

            // The updated customer is returned to the caller. finish() follows right after
            // httpPost, so the HTTP callbacks run after this screen has closed.
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable("customer", mCustomer);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    /*
     * 获取请求参数
     */
    private Map<String, String> getParamsData(Customer c) {
        // Keys are the server's field names. "appid" carries the client-generated id, and the
        // numeric timestamps are sent as decimal strings.
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", mAccount.getUid());
        params.put("appid", c.id);
        params.put("chName", c.chineseName);
        params.put("enName", c.englishName);
        params.put("avatarUrl", c.avatar);
        params.put("cardPicUrl", c.cardPic);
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
        params.put("companyWebsite", c.companyWebsite);
        params.put("createtime", c.createTime + "");
        params.put("updatetime", c.updateTime + "");
        params.put("nameCardId", c.nameCardId);
        params.put("remark", c.remark);
        return params;
    }



    /**
     * 拷贝通用字段到名片,创建时间和修改时间是相同时间戳,同步状态为新增,ID不变
     */
    private void copyCustomerValueToNameCard() {
        // Copies the shared contact fields onto the card so that the stored card matches what the
        // user edited, not only the raw recognition result.
        mNameCard.uid = mCustomer.uid;
        mNameCard.chineseName = mCustomer.chineseName;
        mNameCard.englishName = mCustomer.englishName;
        mNameCard.company = mCustomer.company;
        mNameCard.department = mCustomer.department;
        mNameCard.job = mCustomer.job;
        mNameCard.mobilePhone = mCustomer.mobilePhone;
        mNameCard.homePhone = mCustomer.homePhone;
        mNameCard.officePhone = mCustomer.officePhone;
        mNameCard.faxPhone = mCustomer.faxPhone;
        mNameCard.otherPhone1st = mCustomer.otherPhone1st;
        mNameCard.otherPhone2nd = mCustomer.otherPhone2nd;
        mNameCard.otherPhone3rd = mCustomer.otherPhone3rd;
        mNameCard.emailAddress = mCustomer.emailAddress;
        mNameCard.email2nd = mCustomer.email2nd;
        mNameCard.email3rd = mCustomer.email3rd;
        mNameCard.companyAddress = mCustomer.companyAddress;
        mNameCard.cardPic = mCustomer.cardPic;
        mNameCard.localState = 1;
        // Both timestamps take the same instant, as the method comment requires.
        mNameCard.createTime = mNameCard.updateTime = System.currentTimeMillis();
        mNameCard.syncState = SyncState.Add.getRemark();
    }

    /**
     * 根据requestCode 与 resultCode来处理返回的情况
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each case acts only on RESULT_OK, except the scan case, which also handles cancellation.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_ADD_OR_EDIT_PHONE:
                if (resultCode == RESULT_OK) {
                    processPhoneResult(data);
                }
            break;
            case REQUEST_ADD_OR_EDIT_EMAIL:
                if (resultCode == RESULT_OK) {
                    processEmailResult(data);
                }
            break;

            case REQUEST_TAKE_PICTURE_BY_CAMERA:
                // The camera's result is accepted only if the target file was actually written;
                // otherwise a message is shown and no crop starts.
                if (resultCode == RESULT_OK) {
                    // 拍摄给用户头像的照片是从相机中拍摄的
                    if (null != mTakeUserPhotoFile) {
                        // 如果照片不存在,则无法进行正常操作
                        if (!mTakeUserPhotoFile.exists()) {
                            mActivityHelper.showMessage(R.string.error_system_camera_take_photo_no_saved);
                        } else {
                            // 调用裁剪
                            startPhotoZoom(mTakeUserPhotoUri);
                        }
                    }
                }
            break;
            case REQUEST_TAKE_PICTURE_BY_GALLERY:
                // Gallery results carry the picked image Uri in the data intent.
                if (resultCode == RESULT_OK) {
                    // 得到相册中返回的Uri结果,并调用裁剪
                    startPhotoZoom(data.getData());
                }
            break;

            case REQUEST_CROP_PHOTO:

                // processUserCropPhoto reads either the returned bitmap or the file that
                // startPhotoZoom chose.
                if (resultCode == RESULT_OK) {
                    // 裁剪后的图片回来做处理
                    processUserCropPhoto(data);
                }
            break;

            case REQUEST_SCAN_NAMECARD_BY_CAMERA:
                if (resultCode == RESULT_OK) {
                    if (null != mTakeUserPhotoFile) {
                        if (!mTakeUserPhotoFile.exists()) {
                            mActivityHelper.showMessage(R.string.error_system_camera_take_photo_no_saved);
                        } else {
                            processScanNameCard();
                        }
                    }
                } else {
                    // When the screen was opened just for scanning, cancelling the camera closes
                    // it entirely.
                    if (mShouldProcessNameCard) {
                        finish();
                    }
                }
            break;
        }
    }

    /**
     * 裁剪图片方法实现
     *
     * @param uri   原图Uri
     */
    public void startPhotoZoom(Uri uri) {
        // Uses the system crop action to ask for a square 600x600 JPEG.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 600);
        intent.putExtra("aspectY", 600);

        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("outputFormat", "JPEG");

        // API 13 的三星设备直接返回裁剪数据,其他设备输出到文件
        if("samsung".equalsIgnoreCase(Build.BRAND) && Build.VERSION.SDK_INT == 13) {
            intent.putExtra("return-data", true);
        } else {
            intent.putExtra("return-data", false);

            // 得到产生存储用户头像的目录
            String simplePath = PhotoPathUtil.getPhotoSimplePath(Constants.AVATAR_PHOTO_PATH, mCustomer.uid);
            mTakeUserPhotoFile = PhotoPathUtil
                .getPhotoFullName(simplePath, mCustomer.id, mActivityHelper);
            LogUtil.d(TAG, "startPhotoZoom(Uri uri) --> mTakeUserPhotoFile : "
                + mTakeUserPhotoFile.getAbsolutePath());
            mTakeUserPhotoUri = Uri.fromFile(mTakeUserPhotoFile);
            LogUtil.v(TAG, "裁剪图片 " + uri.toString() + " 到 " + mTakeUserPhotoUri.toString());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mTakeUserPhotoUri);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ACTIVITY_CLEAR_TOP is set as for the gallery pick; the reply comes back as
        // REQUEST_CROP_PHOTO.
        startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }

    /**
     * 处理裁剪后的照片
     *
     * @param data  返回的结果集
     */
    private void processUserCropPhoto(Intent data) {
        // 尝试读取缩略图来进行显示
        Bitmap takeBmp = null;
        // An inline bitmap from the crop app takes priority over reading the output file.
        if (null != data) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                takeBmp = (Bitmap) extras.getParcelable("data");
            }
        }

        if (null == takeBmp) {
            try {
                // 反之就去读取获取照片的指定路径
                System.out.println(mTakeUserPhotoUri.getPath());
                // Falls back to decoding the file at mTakeUserPhotoUri; on an exception or an
                // OutOfMemoryError takeBmp stays null and the toast below is shown.
                takeBmp = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mTakeUserPhotoUri);
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
            } catch (OutOfMemoryError e) {
            }
        }

        // 如果照片不为空,还要去设置头像的地址,并且使用显示引擎来显示头像
        if (null != takeBmp) {
            try {
                // 将裁剪出来的图片保存至存储用户头像的目录
                String simplePath = PhotoPathUtil.getPhotoSimplePath(Constants.AVATAR_PHOTO_PATH, mCustomer.uid);
                File avatarPath = PhotoPathUtil
                    .getPhotoFullName(simplePath, mCustomer.id, mActivityHelper);
                LogUtil.d(TAG, "processUserCropPhoto(Intent data) --> avatarPath : "
                    + avatarPath.getAbsolutePath());
                // The stream is closed in the finally block even if compression throws; the outer
                // catch then only logs.
                OutputStream stream = new FileOutputStream(avatarPath);
                try {
                    // 将压缩过的图片写入存储用户头像的路径中
                    BitmapUtil.compressBitmap(takeBmp, Bitmap.CompressFormat.JPEG, stream);
                } finally {
                    // 关闭输出流
                    stream.close();
                }

                // 修改当前用户的头像
                mCustomer.avatar = simplePath + PhotoPathUtil.getPhotoName(mCustomer.id);
                imageLoader.displayImage("file://" + avatarPath,
                    mUserIcon,
                    options,
                    new AnimateFirstDisplayListener(true, imageLoader));

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "no crop photo.", Toast.LENGTH_SHORT).show();
        }
        // Runs on both branches, so the raw camera shot in the temp folder is removed after every
        // crop attempt.
        clearTemp();
    }

    /**
     * 
     * 处理扫描名片识别的入口,包括HTTP请求和客户信息的填充.
     * 
     */
    private void processScanNameCard() {
        byte[] imageData = null;
        try {
            // 将拍摄出来的图片按一定比例缩小,获取到的字节流可直接上传
            imageData = mActivityHelper.getScaleScanCardPictureData(mTakeUserPhotoUri);
        } catch (IOException e) {
            LogUtils.printStackTrace(e);
        }

        if (null == imageData) {
            mActivityHelper.showMessage(R.string.text_can_not_get_image_data);
        } else {
            RestService.doCardUpload(httpProxy, imageData, new JTHttpResponseHandler() {

                @Override
                public void onStart() {
                    super.onStart();
                    mActivityHelper.showSimpleLoadDialog();
                    // cardPic is set as soon as the request starts, using the card folder and
                    // bizcardTempId, so it stays set even if recognition later fails.
                    mCustomer.cardPic = PhotoPathUtil.getPhotoSimplePath(Constants.BIZ_CARD_PATH, mCustomer.uid)
                        + "/" + bizcardTempId + ".jpg";
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    mActivityHelper.dismissSimpleLoadDialog();
                    JSONObject jo = null;
                    try {
                        // If decoding or JSON parsing fails, jo stays null and no fields are
                        // merged, but createTime and rebinding below still run.
                        String response = new String(responseBody, "UTF-8");
                        jo = new JSONObject(response);
                        LogUtil.d(TAG, jo.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject result = null == jo ? null : jo.optJSONObject("Result");
                    if (null != result) {
                        // A missing serverId defaults to -1 and returns at once, which also skips
                        // setting createTime and rebinding.
                        int serverId = result.optInt("serverId", -1);
                        if (serverId == -1) {
                            return;
                        }
                        JSONObject joCard = result.optJSONObject("card");
                        if (joCard != null) {
                            // The card is parsed with gson, and its id is then replaced with the
                            // local temp id so that the photo name, the card row and the
                            // customer's nameCardId all agree.
                            mNameCard = gson.fromJson(joCard.toString(), NameCard.class);
                            mNameCard.id = bizcardTempId;
                            // Only non-empty recognized values overwrite the customer, so a field
                            // the card left blank keeps its earlier value.
                            if (!TextUtils.isEmpty(mNameCard.chineseName)) {
                                mCustomer.chineseName = mNameCard.chineseName;
                            }
                            if (!TextUtils.isEmpty(mNameCard.englishName)) {
                                mCustomer.englishName = mNameCard.englishName;
                            }
                            if (!TextUtils.isEmpty(mNameCard.company)) {
                                mCustomer.company = mNameCard.company;
                            }
                            if (!TextUtils.isEmpty(mNameCard.department)) {
                                mCustomer.department = mNameCard.department;
                            }
                            if (!TextUtils.isEmpty(mNameCard.job)) {
                                mCustomer.job = mNameCard.job;
                            }
                            if (!TextUtils.isEmpty(mNameCard.mobilePhone)) {
                                mCustomer.mobilePhone = mNameCard.mobilePhone;
                            }
                            if (!TextUtils.isEmpty(mNameCard.homePhone)) {
                                mCustomer.homePhone = mNameCard.homePhone;
                            }
                            if (!TextUtils.isEmpty(mNameCard.officePhone)) {
                                mCustomer.officePhone = mNameCard.officePhone;
                            }
                            if (!TextUtils.isEmpty(mNameCard.faxPhone)) {
                                mCustomer.faxPhone = mNameCard.faxPhone;
                            }
                            if (!TextUtils.isEmpty(mNameCard.otherPhone1st)) {
                                mCustomer.otherPhone1st = mNameCard.otherPhone1st;
                            }
                            if (!TextUtils.isEmpty(mNameCard.otherPhone2nd)) {
                                mCustomer.otherPhone2nd = mNameCard.otherPhone2nd;
                            }
                            if (!TextUtils.isEmpty(mNameCard.otherPhone3rd)) {
                                mCustomer.otherPhone3rd = mNameCard.otherPhone3rd;
                            }
                            if (!TextUtils.isEmpty(mNameCard.emailAddress)) {
                                mCustomer.emailAddress = mNameCard.emailAddress;
                            }
                            if (!TextUtils.isEmpty(mNameCard.email2nd)) {
                                mCustomer.email2nd = mNameCard.email2nd;
                            }
                            if (!TextUtils.isEmpty(mNameCard.email3rd)) {
                                mCustomer.email3rd = mNameCard.email3rd;
                            }
                            if (!TextUtils.isEmpty(mNameCard.companyAddress)) {
                                mCustomer.companyAddress = mNameCard.companyAddress;
                            }
                        }
                    }

                    // 录入时间
                    mCustomer.createTime = new Date().getTime();
                    
                    // 扫描名片之后再根据数据绑定到识别结果
                    bindCustomerData();

                    // 强制焦点放起始的地方,别呆在中间
                    mScrollView.scrollTo(0, 0);
                }

                @Override
                public void onFailure(int statusCode,
                                      Header[] headers,
                                      byte[] responseBody,
                                      Throwable error) {
                    // On failure the loading dialog is closed and a message shown; no customer
                    // fields change, but cardPic stays as set in onStart.
                    error.printStackTrace();
                    mActivityHelper.dismissSimpleLoadDialog();
                    mActivityHelper.showMessage(R.string.failed_to_process_namecard);
                }
            });
        }
    }

    /**
     * HTTP 请求成功的回调方法
     */
    @Override
    public void onHttpSuccess(int whichRequest,
                              int statusCode,
                              Header[] headers,
                              HttpResponseBaseInfo responseContent) {
        // Handles the customer add or update request sent from doSaveCustomer; the name card
        // upload reports to addBizcardAdpter instead.
        super.onHttpSuccess(whichRequest, statusCode, headers, responseContent);
        
        // The row becomes Synced only when the server reports success; otherwise it keeps the Add
        // or Update state set during save.
        if (responseContent.isSuccess()) {
            try {
                mCustomer.syncState = SyncState.Synced.getRemark();
                getDbHelper().getCustomerDao().update(mCustomer);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        
        // The reference is dropped whichever way the request ends, since the screen has already
        // finished.
        mCustomer = null;
    }

    @Override
    public void onHttpFailtrue(int whichRequest,
                               int statusCode,
                               Header[] headers,
                               Throwable error,
                               HttpResponseBaseInfo responseContent) {
        // Failure leaves the database row in its Add or Update state and only drops the reference.
        mCustomer = null;
    }

    @Override
    public void onClick(View v) {
        // Dispatches the clicks registered with this activity: the birthday row and the scan
        // button.
        switch (v.getId()) {
            case R.id.input_birthday_rl:
                showBirthdayDatePicker();
            break;
            case R.id.btnScanNameCard:
                switchScanNameCardCamera();
            break;
        }
    }

    /**
     * 显示并处理日期控件的对话,之后都绑定生日
     */
    private void showBirthdayDatePicker() {
        Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(mCustomer.birthday)) {
            // The picker opens on the stored birthday, parsed with CHINA_DATA_PATTERN, or on
            // today's date when none is set.
            long milliseconds = DateUtil.parseToChinaDate(DateUtil.CHINA_DATA_PATTERN, mCustomer.birthday);
            calendar.setTimeInMillis(milliseconds);
        }
        // The opening date is kept here so that a rejected choice can fall back to it.
        final int mYear = calendar.get(Calendar.YEAR);
        final int mMonthOfYear = calendar.get(Calendar.MONTH);
        final int mDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePicker = new JTDatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
               
                // Calendar months count from 0, hence the +1; picking 5 March 1990 gives
                // monthOfYear 2 and the string "1990-3-5", with no zero padding.
                String date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                //将选择的日期转化为毫秒比较，如果大于现在的日期，则无法选择
                long setedDate = DateUtil.parseToChinaDate(DateUtil.CHINA_DATA_PATTERN, date);
                long today = System.currentTimeMillis();
                LogUtil.d(TAG, "setedDate: " + setedDate + ", today:" + today);
                // A future date is refused and replaced by the date the dialog opened with; for a
                // customer without a birthday that is today.
                if (setedDate > today) {
                    mActivityHelper.showMessage("选择生日日期不能大于今天的日期");
                    date = mYear + "-" + (mMonthOfYear + 1) + "-" + mDayOfMonth;
                }
              //设置客户的生日
                mCustomer.birthday = date;
                //在客户资料编辑界面把生日显示出来
                mInputBirthday.setText(date);
            }
        }, mYear, mMonthOfYear, mDayOfMonth);
        datePicker.show();

    }

    /**
     * 启动系统相机来扫描名片,结果是返回一张大图
     *
     */
    private void switchScanNameCardCamera() {
        // Each scan gets a new UUID, which names the photo file in the card folder under the
        // customer's uid.
        bizcardTempId = StringUtils.getUUID();
        String simpleName = PhotoPathUtil.getPhotoSimplePath(Constants.BIZ_CARD_PATH, mCustomer.uid);
        mTakeUserPhotoFile = PhotoPathUtil.getPhotoFullName(simpleName,
            bizcardTempId,
            mActivityHelper);
        mTakeUserPhotoUri = Uri.fromFile(mTakeUserPhotoFile);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mTakeUserPhotoUri);
        // A value of 1 asks the camera for high quality.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(intent, REQUEST_SCAN_NAMECARD_BY_CAMERA);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back key is handled like the back button, including the cleanup in
        // doLeftButtonClick; other keys go to the base class.
        boolean handled = true;

        // 截留后退键,与返回按钮相同处理
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doLeftButtonClick(null);
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * 处理用户选定邮件结果数据
     */
    private void processEmailResult(Intent data) {
        // Replaces the whole customer with the editor's parcel but redraws only the email rows;
        // the inputs keep their text and overwrite the model on save.
        mCustomer = (Customer) data.getParcelableExtra("customer");
        bindCustomerEmailData();
    }

    /**
     * 处理用户选定电话结果数据
     */
    private void processPhoneResult(Intent data) {
        mCustomer = (Customer) data.getParcelableExtra("customer");
        bindCustomerPhoneData();
    }

    /**
     * 更新客户邮箱数据相关布局,如果没有值那么就填充为空白布局
     */
    private void bindCustomerEmailData() {

        // 获取到名称与内容非空的键值对
        Map<Integer, String> notEmptyEmails = getNotEmptyEmails();
        // All rows are removed first so that each call rebuilds the list from the current model.
        LinearLayout dynamicEmailLayout = (LinearLayout) findViewById(R.id.dynamic_email_layout);
        // 删除已有的布局
        dynamicEmailLayout.removeAllViews();
        if (!notEmptyEmails.isEmpty()) {
            for (Integer id : notEmptyEmails.keySet()) {
                String value = notEmptyEmails.get(id);
                // 加载Item
                View emailSelection = View.inflate(this, R.layout.item_customer_profile_selection, null);
                View cutLine = View.inflate(this, R.layout.cut_line, null);

                // 数据绑定与事件注册
                TextView tvPhoneNameLabel = (TextView) emailSelection.findViewById(R.id.name_label);
                // Every email row gets the same label, unlike the phone rows, which are labelled
                // by their map key.
                tvPhoneNameLabel.setText(R.string.text_email_info);
                TextView tvPhoneNameValue = (TextView) emailSelection.findViewById(R.id.input_text);
                tvPhoneNameValue.setText(value);
                emailSelection.setOnClickListener(mEmailOnClickListener);

                // 加入父布局中
                dynamicEmailLayout.addView(emailSelection);
                dynamicEmailLayout.addView(cutLine);

            }
        } else {

            // 添加一个空白的邮箱布局
            addEmailSelection();
        }
    }

    /**
     * 更新客户电话数据相关布局,如果没有值那么就填充为空白布局
     */
    private void bindCustomerPhoneData() {

        // 获取到名称与内容非空的键值对
        Map<Integer, String> notEmptyPhones = getNotEmptyPhones();
        LinearLayout dynamicPhoneLayout = (LinearLayout) findViewById(R.id.dynamic_phone_layout);
        // 删除已有的布局
        dynamicPhoneLayout.removeAllViews();
        if (!notEmptyPhones.isEmpty()) {
            for (Integer id : notEmptyPhones.keySet()) {
                String value = notEmptyPhones.get(id);
                // 加载Item
                View phoneSelection = View.inflate(this, R.layout.item_customer_profile_selection, null);
                View cutLine = View.inflate(this, R.layout.cut_line, null);

                // 数据绑定与事件注册
                TextView tvPhoneNameLabel = (TextView) phoneSelection.findViewById(R.id.name_label);
                // The map key is the label's string resource id, so each row shows its own kind of
                // phone number.
                tvPhoneNameLabel.setText(id);
                TextView tvPhoneNameValue = (TextView) phoneSelection.findViewById(R.id.input_text);
                tvPhoneNameValue.setText(value);
                phoneSelection.setOnClickListener(mPhoneOnClickListener);

                // 加入父布局中
                dynamicPhoneLayout.addView(phoneSelection);
                dynamicPhoneLayout.addView(cutLine);

            }
        } else {
            // 添加一个空白的电话布局
            addPhoneSelection();
        }
    }
    //清除头像
    private void clearImage() {
        // Runs only for a new customer, whose files have no saved record; it deletes the avatar
        // and card picture files, then the temp photos. An IOException is only logged.
        if (isNewCustomer) {
            try {
                if (!TextUtils.isEmpty(mCustomer.avatar)) {
                    FileUtils.delete(PhotoPathUtil.getPhotoFullName(mCustomer.avatar));
                }
                if (!TextUtils.isEmpty(mCustomer.cardPic)) {
                    FileUtils.delete(PhotoPathUtil.getPhotoFullName(mCustomer.cardPic));
                }
                clearTemp();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //清除临时目录中拍摄的照片
    private void clearTemp() {
        // listFiles returns null when the temp folder is missing, and then nothing is deleted.
        File[] temps = PhotoPathUtil.getPhotoFullName(
            PhotoPathUtil.getPhotoSimplePath(Constants.BNOTE_CACHE_TEMP, mCustomer.uid)).listFiles();
        if (temps != null) {
            for (File temp : temps) {
                temp.delete();
            }
        }
    }
     
    /**
     * A single watcher class serves five inputs by switching on the watched view's id. For each
     * name or department/position pair the header is rebuilt from both fields, so typing into
     * either field gives text such as "chinese english".
     */
    class MyTextWatcher implements TextWatcher {

        private View view;

        public MyTextWatcher(View v) {
           view = v;
        }
        @Override
        public void afterTextChanged(Editable s) {
           switch (view.getId()) {
           case R.id.input_chinese_name:
        	   mTvCustomerName.setText(mInputChineseName.getText().toString()+" "+mInputEnglishName.getText().toString());
    	   		break;
	       case R.id.input_english_name:
	    	   mTvCustomerName.setText(mInputChineseName.getText().toString()+" "+mInputEnglishName.getText().toString());
    	   		break;
	       case R.id.input_company:
	    	   mTvCustomerCompany.setText(mInputCompany.getText().toString());
			break;
	       case R.id.input_dept:
	    	   mTvCustomerDept.setText(mInputDept.getText().toString()+" "+mInputPosition.getText().toString());
			break;  
	       case R.id.input_position:
	    	   mTvCustomerDept.setText(mInputDept.getText().toString()+" "+mInputPosition.getText().toString());
			break;	
           default:
               break;
           }
        }
 
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
               int after) {
        }
 
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
               int count) {
        }

     }
    
    /**
     * Builds a string-type response handler that reports to addBizcardAdpter; it is used only for
     * the name card upload in doSaveCustomer.
     */
    private IHttpResponseHandle getHttpResponseHandle() {
        HttpHelper.ResponseHandlerBuilder builder = new HttpHelper.ResponseHandlerBuilder();
        builder.setBuildType(HttpHelper.BuildType.BUILD_TYPE_STRING);
        builder.setCallback(addBizcardAdpter);
        return builder.build();
    }
    
    /**
     * Callback for the name card upload: on success it marks mNameCard Synced and updates the row
     * stored during doSaveCustomer.
     */
    private HttpCallbackAdapter addBizcardAdpter = new HttpCallbackAdapter() {
        @Override
        public void onHttpSuccess(int whichRequest,
                                  int statusCode,
                                  Header[] headers,
                                  HttpResponseBaseInfo responseContent) {
            super.onHttpSuccess(whichRequest, statusCode, headers, responseContent);
            mNameCard.syncState = SyncState.Synced.getRemark();
            try {
                getDbHelper().getNameCardDao().update(mNameCard);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getWhichRequest() {
            // Returns the request code kept by the base adapter unchanged.
            return super.getWhichRequest();
        }
    };
}
