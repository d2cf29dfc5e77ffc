/*
 * Robolectric tests that drive the name card holder (NameCardListActivity), its editor, search and
 * image viewer, and check the results in the local ORMLite database and in the records
 * TestSupport.server() keeps per phone number. seed writes a synced card both locally and through
 * /busCard/save, so both sides start equal. scan walks the title button's camera or gallery dialog
 * and waits until the server has a new record and no local card is unsynced. Sub-screens are
 * reached through next, and their results only reach the parent when the test passes them on with
 * receiveResult. Native graphics mode lets bitmaps be drawn, compressed and decoded for real.
 */
package com.bellatro.bnote.namecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bellatro.baseframework.util.BitmapUtil;
import com.bellatro.bnote.ImageViewActivity;
import com.bellatro.bnote.MainActivity;
import com.bellatro.bnote.R;
import com.bellatro.bnote.consts.SyncState;
import com.bellatro.bnote.customer.CustomerMainFragment;
import com.bellatro.bnote.customer.CustomerViewActivity;
import com.bellatro.bnote.db.DatabaseHelper;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.pojo.NameCard;
import com.bellatro.bnote.testing.TestSupport;
import com.bellatro.bnote.util.PhotoPathUtil;
import com.bellatro.bnote.util.StringUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.bellatro.bnote.testing.TestSupport.finishSub;
import static com.bellatro.bnote.testing.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The name card jobs through the app's screens, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NameCardJobsTest {
	/**
	 * user[2] keys the server's records, and user[1] is sent as the token on TestSupport.call.
	 */
	private String[] user; // uid, token, phone
	/**
	 * Set only by openHolderFromCustomerTab; tests that open the holder directly leave it null.
	 */
	private MainActivity main;
	private NameCardListActivity holder;

	@Before
	public void setUp() {
		// Marks external storage as mounted, so the app's photo paths, such as
		// PhotoPathUtil.getPhotoFullName, can be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		user = TestSupport.signIn(RuntimeEnvironment.getApplication());
	}

	@Test
	@Config(qualifiers = "h250dp")
	public void holderListsCardsNewestFirstAndSortsWithLetters() throws Exception {
		// Times 1000, 3000, 2000 and 4000. The newest card is marked Delete below and must be
		// hidden, so time order gives 李四 (3000), 王五 (2000), 张三 (1000), and the title counts 3.
		seed("张三", "腾讯", 1000);
		NameCard li = seed("李四", "百度", 3000);
		seed("王五", "阿里", 2000);
		NameCard deleted = seed("赵六", "", 4000);
		deleted.syncState = SyncState.Delete.getRemark();
		db().getNameCardDao().update(deleted);
		// A synced customer that points at 李四's card is what makes row 0 show the
		// added-as-customer badge while the others hide it.
		Customer c = new Customer();
		c.id = StringUtils.getUUID();
		c.uid = user[0];
		c.nameCardId = li.id;
		c.syncState = SyncState.Synced.getRemark();
		db().getCustomerDao().create(c);
		openHolderFromCustomerTab();
		assertEquals(Arrays.asList("李四", "王五", "张三"), shown());
		assertEquals("名片夹(3)", ((TextView) holder.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.text_contact_layout).getVisibility());
		assertEquals("已添加为客户", ((TextView) row(0).findViewById(R.id.text_contact)).getText().toString());
		assertEquals(View.GONE, row(1).findViewById(R.id.text_contact_layout).getVisibility());

		holder.findViewById(R.id.btnSortByName).performClick();
		// Name sort inserts a one-letter row before each pinyin initial group: L, W, Z.
		assertEquals(Arrays.asList("L", "李四", "W", "王五", "Z", "张三"), shownWithLetters());
		PinyinSideBar bar = (PinyinSideBar) holder.findViewById(R.id.side_bar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The h250dp qualifier keeps the screen short. The bar gets an explicit 270 px height, and
		// the touch at y = 235 is the "W" entry. Position 2 is the W letter row in the list above.
		bar.layout(0, 0, 20, 270);
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 23.5f * 10, 0)); // "W"
		TestSupport.waitFor(() -> list().getFirstVisiblePosition() == 2);
		holder.findViewById(R.id.btnSortByCompany).performClick();
		// Company sort groups by the initial of each company instead of the name.
		assertEquals(Arrays.asList("A", "王五", "B", "李四", "T", "张三"), shownWithLetters());
		holder.findViewById(R.id.btnSortByTime).performClick();
		// Time sort shows no letter rows, so the names-with-letters list equals the plain names.
		assertEquals(Arrays.asList("李四", "王五", "张三"), shownWithLetters());
	}

	@Test
	public void scanTwoCardsInARowGivesTwoCardsAndTwoCustomers() throws Exception {
		openHolderFromCustomerTab();
		// Camera (0) then gallery (1), so both ways of handing a photo back are covered.
		scan(0, card("张伟", "北京星辰科技有限公司", "销售经理", "13812345678", "zhangwei@example.com"));
		scan(1, card("李娜", "上海海川贸易有限公司", "技术总监", "13987654321", "lina@example.com"));
		NameCard zhang = query("张伟"), li = query("李娜");
		// localState 1 marks a recognised card; the unreadable-photo test expects -1.
		assertEquals(1, zhang.localState);
		assertEquals("13812345678", zhang.mobilePhone);
		assertEquals("zhangwei@example.com", zhang.emailAddress);
		assertEquals("北京星辰科技有限公司", zhang.company);
		assertEquals("13987654321", li.mobilePhone);
		// 李娜 was scanned second, so newest first puts her on top.
		assertEquals(Arrays.asList("李娜", "张伟"), shown());
		List<Customer> customers = db().getCustomerDao().queryForEq("uid", user[0]);
		assertEquals(2, customers.size());
		List<Map<String, Object>> saved = TestSupport.server().records(user[2], "busCard");
		assertEquals(2, saved.size());
		// Server records are in save order, so record 0 is 张伟's, and its cardurl equals the local
		// cardPic path.
		assertEquals(zhang.cardPic, saved.get(0).get("cardurl"));
		// The uploaded image must be readable under /bnote-phone/resources followed by the same
		// cardPic path.
		assertTrue(new URL("http://127.0.0.1:" + TestSupport.server().getPort() + "/bnote-phone/resources" + zhang.cardPic)
				.openStream().readAllBytes().length > 0);
		// the Customer tab shows both
		holder.finish();
		CustomerMainFragment tab = (CustomerMainFragment) main.getSupportFragmentManager().findFragmentByTag("customer");
		ListView customerList = (ListView) tab.getView().findViewById(android.R.id.list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < customerList.getAdapter().getCount(); i++) {
			// The customer adapter also has disabled rows that are not customers, so only enabled
			// items are cast.
			if (customerList.getAdapter().isEnabled(i)) {
				names.add(((Customer) customerList.getAdapter().getItem(i)).chineseName);
			}
		}
		assertTrue(names.toString(), names.containsAll(Arrays.asList("张伟", "李娜")));
	}

	@Test
	public void unreadablePhotoLeavesAFailedScan() throws Exception {
		openHolderDirectly();
		// card() with no lines is a blank white image. It still gives one stored card, with
		// localState -1 and the failed state text, and no customer.
		scan(0, card());
		List<NameCard> cards = db().getNameCardDao().queryForEq("uid", user[0]);
		assertEquals(1, cards.size());
		assertEquals(-1, cards.get(0).localState);
		assertEquals("识别失败", ((TextView) row(0).findViewById(R.id.text_state)).getText().toString());
		assertEquals(0, db().getCustomerDao().queryForEq("uid", user[0]).size());
	}

	@Test
	public void editScannedCardSavesAndOffersContacts() throws Exception {
		// The seeded email and home page give the editor rows to edit and delete, next to the
		// "add" rows for empty fields.
		NameCard card = seed("张三", "腾讯", 1000);
		card.emailAddress = "zs@qq.com";
		card.homePage = "www.qq.com";
		db().getNameCardDao().update(card);
		openHolderDirectly();
		Activity edit = openCard("张三");
		text(edit, R.id.input_chinese_name, "张三丰");
		text(edit, R.id.input_english_name, "Sanfeng");
		text(edit, R.id.input_company, "武当");
		text(edit, R.id.input_department, "太极");
		text(edit, R.id.input_job, "掌门");
		profileRow(edit, "添加电话").performClick();
		Activity phone = next(edit, ProfileAddOrEditPhoneActivity.class);
		text(phone, R.id.input_phone, "13800138000");
		// The phone is added and then edited through its own row, so the saved value must be the
		// second number.
		finishSub(edit, phone);
		profileRow(edit, "13800138000").performClick();
		phone = next(edit, ProfileAddOrEditPhoneActivity.class);
		text(phone, R.id.input_phone, "13800138001");
		finishSub(edit, phone);
		profileRow(edit, "zs@qq.com").performClick();
		Activity email = next(edit, ProfileAddOrEditEmailActivity.class);
		text(email, R.id.input_email, "zsf@qq.com");
		finishSub(edit, email);
		// The action icon on the home page row removes it after the confirm dialog; a new page is
		// then added through the freshly shown "add" row.
		profileRow(edit, "www.qq.com").findViewById(R.id.ic_action).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		profileRow(edit, "添加主页").performClick();
		Activity home = next(edit, ProfileAddOrEditHomePageActivity.class);
		text(home, R.id.input_homepage, "www.wudang.cn");
		finishSub(edit, home);
		profileRow(edit, "添加地址").performClick();
		Activity address = next(edit, ProfileAddOrEditAddressActivity.class);
		text(address, R.id.input_address, "湖北十堰");
		finishSub(edit, address);
		profileRow(edit, "添加生日").performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 4 is May and the stored birthday is 1990-05-20.
		picker.updateDate(1990, 4, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Saving marks the card Update, so sync pushes it to the server (checked by the wait
		// below).
		edit.findViewById(R.id.right_button).performClick();
		NameCard saved = db().getNameCardDao().queryForId(card.id);
		assertEquals(SyncState.Update.getRemark(), saved.syncState);
		assertEquals(Arrays.asList("张三丰", "Sanfeng", "武当", "太极", "掌门", "13800138001", "zsf@qq.com", "www.wudang.cn",
				"湖北十堰", "1990-05-20"), Arrays.asList(saved.chineseName, saved.englishName, saved.company, saved.department,
				saved.job, saved.mobilePhone, saved.emailAddress, saved.homePage, saved.companyAddress, saved.birthday));
		// After the save a dialog appears; its positive button starts the contacts INSERT_OR_EDIT
		// with the card's name and phone.
		press(DialogInterface.BUTTON_POSITIVE);
		Intent insert = shadowOf(edit).getNextStartedActivity();
		assertEquals("android.intent.action.INSERT_OR_EDIT", insert.getAction());
		assertEquals("张三丰", insert.getStringExtra("name"));
		assertEquals("13800138001", insert.getStringExtra("phone"));
		TestSupport.waitFor(this::synced);
		Map<String, Object> onServer = TestSupport.server().records(user[2], "busCard").get(0);
		assertEquals("张三丰", onServer.get("chname"));
		assertEquals("zsf@qq.com", onServer.get("email1"));
		// The holder only refreshes once the editor's result is handed to it.
		shadowOf(holder).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals(Arrays.asList("张三丰"), shown());
	}

	@Test
	public void birthdayPickerOpensOnTheStoredJanuaryDate() throws Exception {
		NameCard card = seed("张三", "腾讯", 1000);
		card.birthday = "1990-01-20";
		db().getNameCardDao().update(card);
		openHolderDirectly();
		// The stored month "01" must open the zero-based picker on month 0, not February.
		profileRow(openCard("张三"), "1990-01-20").performClick();
		DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
		assertEquals(Arrays.asList(1990, 0, 20), Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
	}

	@Test
	public void saveWithoutChineseNameIsRefused() throws Exception {
		NameCard card = seed("张三", "腾讯", 1000);
		openHolderDirectly();
		Activity edit = openCard("张三");
		text(edit, R.id.input_chinese_name, "");
		edit.findViewById(R.id.right_button).performClick();
		// An empty Chinese name is refused with a toast. The card stays Synced and the editor
		// stays open.
		assertEquals("中文姓名不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(SyncState.Synced.getRemark(), db().getNameCardDao().queryForId(card.id).syncState);
		assertFalse(edit.isFinishing());
	}

	@Test
	public void badEmailIsRefused() throws Exception {
		seed("张三", "腾讯", 1000);
		openHolderDirectly();
		Activity edit = openCard("张三");
		profileRow(edit, "添加邮箱").performClick();
		Activity email = next(edit, ProfileAddOrEditEmailActivity.class);
		// An address without "@" is refused, and the email screen stays open.
		text(email, R.id.input_email, "zhangsan.qq.com");
		email.findViewById(R.id.right_button).performClick();
		assertEquals("请输入正确的邮箱地址", ShadowToast.getTextOfLatestToast());
		assertFalse(email.isFinishing());
	}

	@Test
	public void searchByNameOrCompanyEditAndDeleteShowInHolder() throws Exception {
		seed("张三", "腾讯", 1000);
		seed("李四", "百度", 2000);
		seed("王五", "阿里", 3000);
		openHolderDirectly();
		holder.findViewById(R.id.search_layout).performClick();
		Activity search = next(holder, NameCardSearchListActivity.class);
		ListView results = (ListView) search.findViewById(R.id.list);
		// setText fires the search's text watcher, so the adapter is filtered before the next
		// line. "百度" matches one card by company, and "张" matches by name.
		text(search, R.id.input_search, "百度");
		assertEquals(1, results.getAdapter().getCount());
		text(search, R.id.input_search, "张");
		assertEquals("张三", ((NameCard) results.getAdapter().getItem(0)).chineseName);
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		Activity edit = next(search, ImproveTheScanCardProfileActivity.class);
		text(edit, R.id.input_company, "腾讯科技");
		edit.findViewById(R.id.right_button).performClick();
		// Negative declines the dialog shown after saving, so no contacts screen is started.
		press(DialogInterface.BUTTON_NEGATIVE);
		shadowOf(search).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		text(search, R.id.input_search, "王");
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		edit = next(search, ImproveTheScanCardProfileActivity.class);
		edit.findViewById(R.id.button_delete).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// After the delete is confirmed, the search gets the editor's result and drops 王五 from its
		// results.
		shadowOf(search).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals(0, results.getAdapter().getCount());
		search.findViewById(R.id.left_button).performClick();
		// Backing out of the search hands its result to the holder. The holder now lists the two
		// remaining cards, and row 1 (张三, time 1000) shows the edited company.
		shadowOf(holder).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		assertEquals(Arrays.asList("李四", "张三"), shown());
		assertEquals("腾讯科技", ((TextView) row(1).findViewById(R.id.text_company)).getText().toString());
		// Once the deletion syncs, the server is down from three records to two.
		TestSupport.waitFor(() -> TestSupport.server().records(user[2], "busCard").size() == 2);
	}

	@Test
	public void viewCardImageRotatesAndShares() throws Exception {
		NameCard card = seed("张三", "腾讯", 1000);
		File photo = PhotoPathUtil.getPhotoFullName(card.cardPic);
		write(photo, card("张三"));
		openHolderDirectly();
		row(0).findViewById(R.id.card_icon).performClick();
		Activity viewer = next(holder, HandlerNameCardImageActivity.class);
		assertEquals("file://" + photo.getAbsolutePath(), viewer.getIntent().getStringExtra("extra_nameCardImageSrc"));
		// One left and two right rotations leave a net turn of one right, so extra_hasRotated is
		// expected to be true.
		viewer.findViewById(R.id.rotate_left).performClick();
		viewer.findViewById(R.id.rotate_right).performClick();
		viewer.findViewById(R.id.rotate_right).performClick();
		viewer.findViewById(R.id.right_button).performClick();
		Intent share = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("file://" + photo.getAbsolutePath(), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		viewer.findViewById(R.id.left_button).performClick();
		assertTrue(viewer.isFinishing());
		Intent back = shadowOf(viewer).getResultIntent();
		assertTrue(back.getBooleanExtra("extra_hasRotated", false));
		assertEquals(card.id, back.getStringExtra("extra_nameCardId"));
		// from an editor's card the viewer stays open
		Activity edit = openCard("张三");
		profileRow(edit, "添加地址").performClick();
		Activity address = next(edit, ProfileAddOrEditAddressActivity.class);
		address.findViewById(R.id.namecard_image).performClick();
		// Opened from an editor's sub-screen, the viewer is not finishing right away.
		assertFalse(next(address, HandlerNameCardImageActivity.class).isFinishing());
	}

	@Test
	public void longPressDeletesCard() throws Exception {
		NameCard card = seed("张三", "腾讯", 1000);
		seed("李四", "百度", 2000);
		openHolderDirectly();
		TestSupport.waitFor(() -> list().getChildCount() == 2);
		// The context menu opens as an alert dialog, and its item 0 deletes the card.
		list().showContextMenuForChild(list().getChildAt(position("张三")));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		// The local row is first only marked Delete. After the server record goes, the row is
		// removed entirely, so queryForId returns null.
		assertEquals(SyncState.Delete.getRemark(), db().getNameCardDao().queryForId(card.id).syncState);
		TestSupport.waitFor(() -> TestSupport.server().records(user[2], "busCard").size() == 1);
		TestSupport.waitFor(() -> shown().equals(Arrays.asList("李四")));
		assertEquals(null, db().getNameCardDao().queryForId(card.id));
	}

	@Test
	public void customerAvatarOpensFullSize() throws Exception {
		Customer c = new Customer();
		c.id = StringUtils.getUUID();
		c.uid = user[0];
		c.chineseName = "张三";
		c.avatar = "/avatar/" + user[0] + "/" + c.id + ".jpg";
		// The customer is passed as a Parcelable extra, the way CustomerViewActivity reads it.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), CustomerViewActivity.class).putExtra("customer", (Parcelable) c);
		Activity view = Robolectric.buildActivity(CustomerViewActivity.class, open).setup().get();
		view.findViewById(R.id.user_icon).performClick();
		Intent started = shadowOf(view).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), started.getComponent().getClassName());
		Activity image = Robolectric.buildActivity(ImageViewActivity.class, started).setup().get();
		assertEquals("查看图片", ((TextView) image.findViewById(R.id.tvTitle)).getText().toString());
		assertTrue(started.getStringExtra("imagePath").endsWith(c.avatar));
		image.findViewById(R.id.left_button).performClick();
		assertTrue(image.isFinishing());
	}

	@Test
	public void bigPhotosAreScaledToALongSideOf1280() throws Exception {
		java.io.ByteArrayOutputStream avatar = new java.io.ByteArrayOutputStream();
		// 1500x2000 scaled so the long side is 1280: 1280/2000 = 0.64, and 1500 × 0.64 = 960.
		BitmapUtil.compressBitmap(Bitmap.createBitmap(1500, 2000, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.JPEG, avatar);
		Bitmap small = BitmapFactory.decodeByteArray(avatar.toByteArray(), 0, avatar.size());
		assertEquals(Arrays.asList(960, 1280), Arrays.asList(small.getWidth(), small.getHeight()));
		java.io.ByteArrayOutputStream square = new java.io.ByteArrayOutputStream();
		Bitmap.createBitmap(2600, 2600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, square);
		File photo = File.createTempFile("card", ".jpg");
		write(photo, square.toByteArray());
		openHolderDirectly();
		// A 2600x2600 photo comes back at 1280 on both sides.
		byte[] scaled = holder.getHelper().getScaleScanCardPictureData(Uri.fromFile(photo));
		small = BitmapFactory.decodeByteArray(scaled, 0, scaled.length);
		assertEquals(Arrays.asList(1280, 1280), Arrays.asList(small.getWidth(), small.getHeight()));
	}

	/** Scans a photo from the holder's title button: camera (0) or gallery (1), the host handing it back. */
	private void scan(int which, byte[] jpeg) throws Exception {
		// The record count before the scan, so the wait below needs a new server record, not just
		// an empty queue.
		int before = TestSupport.server().records(user[2], "busCard").size();
		holder.findViewById(R.id.right_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		ShadowActivity.IntentForResult started = shadowOf(holder).getNextStartedActivityForResult();
		Intent result = null;
		if (which == 0) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
			// Camera: the photo is written to the EXTRA_OUTPUT file and the result carries no
			// data. Gallery: the picked file's URI comes back as the result data.
			write(new File(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), jpeg);
		} else {
			assertEquals(Intent.ACTION_PICK, started.intent.getAction());
			File picked = File.createTempFile("picked", ".jpg");
			write(picked, jpeg);
			result = new Intent().setData(Uri.fromFile(picked));
		}
		shadowOf(holder).receiveResult(started.intent, Activity.RESULT_OK, result);
		// Waits for both a new server record and no unsynced local card, so the local states read
		// next are final.
		TestSupport.waitFor(() -> TestSupport.server().records(user[2], "busCard").size() > before && synced());
	}

	private boolean synced() {
		// Counts this user's cards whose syncState is anything but Synced. The checked
		// SQLException is wrapped so the method can be used inside waitFor lambdas.
		try {
			return db().getNameCardDao().queryBuilder().where().eq("uid", user[0]).and()
					.ne("syncState", SyncState.Synced.getRemark()).countOf() == 0;
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A card photo: the given lines in black on white. */
	private static byte[] card(String... lines) {
		// Lines at size 56 with baselines 90 + i × 110 (90, 200, 310, 420, 530), so five lines fit
		// in the 600 px height.
		Bitmap b = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.WHITE);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.BLACK);
		p.setTextSize(56);
		for (int i = 0; i < lines.length; i++) {
			c.drawText(lines[i], 60, 90 + i * 110, p);
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	private static void write(File f, byte[] data) throws Exception {
		// The parent is created first, because the camera output path or a temp path may sit in a
		// directory that does not exist yet.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
	}

	/** MainActivity after its start-up sync, Customer tab shown, its left title button tapped. */
	private void openHolderFromCustomerTab() throws Exception {
		// startMain gives MainActivity after its start-up sync. The customer fragment's view
		// appears only after the tab switch, hence the wait.
		main = TestSupport.startMain();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("customer");
		CustomerMainFragment tab = (CustomerMainFragment) main.getSupportFragmentManager().findFragmentByTag("customer");
		TestSupport.waitFor(() -> tab.getView() != null);
		tab.getView().findViewById(R.id.left_button).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(NameCardListActivity.class.getName(), started.getComponent().getClassName());
		holder = Robolectric.buildActivity(NameCardListActivity.class, started).setup().get();
	}

	private void openHolderDirectly() {
		holder = Robolectric.buildActivity(NameCardListActivity.class).setup().get();
	}

	/**
	 * Index of the card in the holder's adapter, letter rows included; an absent name fails the
	 * test.
	 */
	private int position(String name) {
		for (int i = 0; i < list().getCount(); i++) {
			if (name.equals(((NameCard) list().getAdapter().getItem(i)).chineseName)) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** Taps the card's row in the card holder and opens the editor it starts. */
	private Activity openCard(String name) {
		int pos = position(name);
		// The row view comes from the adapter, so the click goes through the list's item listener
		// with the adapter position.
		list().performItemClick(row(pos), pos, pos);
		return next(holder, ImproveTheScanCardProfileActivity.class);
	}

	/** The editor's row (in profile_content_layout) showing text. */
	private static View profileRow(Activity edit, String text) {
		ViewGroup rows = (ViewGroup) edit.findViewById(R.id.profile_content_layout);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Address rows show their text in text_address_info and other rows in text_info. Since
			// && binds tighter than ||, each view is tested on its own, and the first matching row
			// wins.
			TextView info = (TextView) rows.getChildAt(i).findViewById(R.id.text_info);
			TextView address = (TextView) rows.getChildAt(i).findViewById(R.id.text_address_info);
			if (info != null && text.equals(info.getText().toString())
					|| address != null && text.equals(address.getText().toString())) {
				return rows.getChildAt(i);
			}
		}
		throw new AssertionError(text + " not shown");
	}

	/** Presses a button of the dialog shown last. */
	private static void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Drains the main looper so work posted by the click handler finishes before the next
		// step.
		ShadowLooper.idleMainLooper();
	}

	private static void text(Activity in, int id, String value) {
		((EditText) in.findViewById(id)).setText(value);
	}

	private ListView list() {
		return (ListView) holder.findViewById(R.id.list);
	}

	private View row(int position) {
		// Builds a fresh view from the adapter (null convertView), so it reflects current data
		// even when the row is not on screen.
		return list().getAdapter().getView(position, null, list());
	}

	private List<String> shown() {
		List<String> names = new ArrayList<>();
		for (String s : shownWithLetters()) {
			// Letter rows are one character, and the names used here are longer, so length above 1
			// keeps only card names.
			if (s.length() > 1) {
				names.add(s);
			}
		}
		return names;
	}

	/** The rows the card holder shows: card names, and the letter rows between them. */
	private List<String> shownWithLetters() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			NameCard n = (NameCard) list().getAdapter().getItem(i);
			// mViewType 2 marks a letter row, whose text is mSplitText instead of a name.
			rows.add(n.mViewType == 2 ? n.mSplitText : n.chineseName);
		}
		return rows;
	}

	/** A read card kept here and at the server. */
	private NameCard seed(String name, String company, long time) throws Exception {
		NameCard n = new NameCard();
		n.id = StringUtils.getUUID();
		n.uid = user[0];
		n.chineseName = name;
		n.company = company;
		// createTime and updateTime share the given time, which drives time ordering. localState 1
		// and the Synced state make it a read card needing no sync.
		n.createTime = n.updateTime = time;
		n.localState = 1;
		n.cardPic = "/businessCard/" + user[0] + "/" + n.id + ".jpg";
		n.syncState = SyncState.Synced.getRemark();
		db().getNameCardDao().create(n);
		// The same card is saved on the server under the user's token, so later sync compares
		// equal records.
		TestSupport.call("/busCard/save", String.format("{\"uid\":\"%s\",\"appid\":\"%s\",\"chName\":\"%s\",\"company\":\"%s\","
				+ "\"cardUrl\":\"%s\",\"createtime\":%d,\"updatetime\":%d}", user[0], n.id, name, company, n.cardPic, time, time), user[1]);
		return n;
	}

	private NameCard query(String name) throws Exception {
		List<NameCard> found = db().getNameCardDao().queryBuilder().where().eq("uid", user[0]).and()
				.eq("chineseName", name).query();
		// Fails unless exactly one card of this user has the name.
		assertEquals(name, 1, found.size());
		return found.get(0);
	}

	private static DatabaseHelper db() {
		return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
	}
}
