/*
 * Drives the Customer tab and its screens through MainActivity under Robolectric: the list, edit,
 * view, delete and contacts import. Each test signs in, seeds customers with seed(), and opens the
 * tab with openTab() or showTab(). It then acts through views and dialogs, and feeds activity
 * results back by hand. Local rows are read through the ORMLite DAO from db(), and server records
 * are read by the user's phone. Syncing is checked by polling with waitFor until syncState reaches
 * Synced or records appear. Contacts serves a fixed contacts table, and several tests pause the
 * AsyncTask executor to control when loads finish.
 */
package com.bellatro.bnote.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TabHost;
import android.widget.TextView;

import com.bellatro.bnote.MainActivity;
import com.bellatro.bnote.R;
import com.bellatro.bnote.biz.BizEditActivity;
import com.bellatro.bnote.consts.SyncState;
import com.bellatro.bnote.db.DatabaseHelper;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.pojo.CustomerBiz;
import com.bellatro.bnote.pojo.NameCard;
import com.bellatro.bnote.testing.TestSupport;
import com.bellatro.bnote.util.PhotoPathUtil;
import com.bellatro.bnote.util.StringUtils;
import com.bellatro.bnote.widget.SideBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static com.bellatro.bnote.testing.TestSupport.finishSub;
import static com.bellatro.bnote.testing.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Customer tab's jobs through the app's screens, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CustomerJobsTest {
	/**
	 * Spaces out the seeded create times for the time sort.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private String[] user; // uid, token, phone
	private MainActivity main;
	private CustomerMainFragment tab;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's SD card keeps the photos
		// The result is used as uid (user[0]), token (user[1]) and server key (user[2]).
		user = TestSupport.signIn(RuntimeEnvironment.getApplication());
	}

	@Test
	public void tabListsCustomersByNameCompanyAndTime() throws Exception {
		seed("张三", "腾讯", 1000, false);
		seed("李四", "阿里", 1000 + 30 * DAY, false);
		seed("王五", "", 1000 + 60 * DAY, false);
		for (int i = 0; i < 8; i++) {
			seed("赵" + i, "腾讯", 0, false);
		}
		// A row marked Delete must be hidden, so the list shows 3 named customers plus 8 numbered
		// ones, 11 in all.
		Customer deleted = seed("孙六", "", 0, false);
		deleted.syncState = SyncState.Delete.getRemark();
		db().getCustomerDao().update(deleted);
		openTab();
		assertEquals(Arrays.asList("李四", "王五", "张三"), shown().subList(0, 3));
		assertEquals(11, shown().size());
		assertEquals(Arrays.asList("L", "W", "Z"), Arrays.asList(((SectionIndexer) list().getAdapter()).getSections()));
		SideBar bar = (SideBar) tab.getView().findViewById(R.id.sideBar);
		// The y is the middle of the 23rd of 27 equal bands of the bar's height, and the assertion
		// below expects it to scroll to the W section.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 22.5f * bar.getMeasuredHeight() / 27, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("王五", ((Customer) list().getItemAtPosition(list().getFirstVisiblePosition())).chineseName);
		tab.getView().findViewById(R.id.btnSortByCompany).performClick();
		// By company, the customer with an empty company ends up last (index 10), and the 阿里 one
		// comes first.
		TestSupport.waitFor(() -> shown().indexOf("王五") == 10 && shown().indexOf("李四") == 0);
		tab.getView().findViewById(R.id.btnSortByTime).performClick();
		// By time the newest comes first: the 60-day customer, then the 30-day one, then the one
		// at 1000 ms.
		TestSupport.waitFor(() -> shown().subList(0, 3).equals(Arrays.asList("王五", "李四", "张三")));
	}

	@Test
	public void addByHandFromChooser() throws Exception {
		openTab();
		Activity edit = chooseNew(0);
		text(edit, R.id.input_chinese_name, "王小明");
		text(edit, R.id.input_company_website, "www.example.com");
		text(edit, R.id.input_company_address, "北京");
		text(edit, R.id.input_remark, "老客户");
		((ViewGroup) edit.findViewById(R.id.dynamic_phone_layout)).getChildAt(0).performClick();
		Activity phone = next(edit, CustomerAddPhoneActivity.class);
		text(((ViewGroup) phone.findViewById(R.id.content_layout)).getChildAt(0), R.id.input, "13800138000");
		finishSub(edit, phone);
		((ViewGroup) edit.findViewById(R.id.dynamic_email_layout)).getChildAt(0).performClick();
		Activity email = next(edit, CustomerAddEmailActivity.class);
		text(((ViewGroup) email.findViewById(R.id.content_layout)).getChildAt(0), R.id.input, "xm@example.com");
		finishSub(edit, email);
		// The month is zero-based, so 4 is stored as "1990-5-3".
		pickBirthday(edit, 1990, 4, 3);
		edit.findViewById(R.id.user_icon).performClick();
		// Item 1 starts a gallery pick for a result. Its URI then starts a crop whose result
		// carries a 60x60 bitmap under "data", and that bitmap becomes the avatar.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)));
		edit.findViewById(R.id.right_button).performClick();
		Customer c = find("王小明");
		assertEquals(SyncState.Add.getRemark(), c.syncState);
		assertEquals("13800138000", c.mobilePhone);
		assertEquals("xm@example.com", c.emailAddress);
		assertEquals("1990-5-3", c.birthday);
		assertTrue(edit.isFinishing());
		assertTrue(shown().contains("王小明"));
		assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.content_layout).getVisibility());
		TestSupport.waitFor(() -> SyncState.Synced.getRemark() == find("王小明").syncState);
		Map<String, Object> r = TestSupport.server().records(user[2], "customer").get(0);
		assertEquals("王小明", r.get("chname"));
		assertEquals("www.example.com", r.get("companywebsite"));
		assertEquals(c.avatar, r.get("avatarurl"));
		// The avatar path ends with the customer's id plus .jpg, and the server got the same
		// value.
		assertTrue(c.avatar.endsWith(c.id + ".jpg"));
	}

	@Test
	public void askToAddBizAfterNewCustomer() throws Exception {
		openTab();
		Activity edit = chooseNew(0);
		text(edit, R.id.input_chinese_name, "周一");
		edit.findViewById(R.id.right_button).performClick();
		// The edit screen's result is fed to MainActivity by hand. The positive button of the
		// prompt it shows then starts BizEditActivity.
		shadowOf(main).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent bizIntent = shadowOf(main).getNextStartedActivity();
		BizEditActivity biz = Robolectric.buildActivity(BizEditActivity.class, bizIntent).setup().get();
		text(biz, R.id.edtBizName, "周一的单子");
		biz.findViewById(R.id.llBizStateItem).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		biz.findViewById(R.id.right_button).performClick();
		String id = find("周一").id;
		List<CustomerBiz> links = db().getCustomerBizDao().queryForAll();
		// Saving the biz links it to the new customer through a CustomerBiz row for this user, and
		// the server's business record carries the customer id in cids.
		assertTrue(links.stream().anyMatch(l -> l.customer.id.equals(id) && l.uid.equals(user[0])));
		TestSupport.waitFor(() -> !TestSupport.server().records(user[2], "business").isEmpty());
		assertEquals(id, TestSupport.server().records(user[2], "business").get(0).get("cids"));
	}

	@Test
	public void viewCustomerWithActions() throws Exception {
		Customer c = seed("钱七", "百度", 1000, false);
		c.mobilePhone = "13900000001";
		c.emailAddress = "qq@example.com";
		c.companyWebsite = "www.baidu.com";
		db().getCustomerDao().update(c);
		openTab();
		Activity view = openRow("钱七");
		ViewGroup rows = (ViewGroup) view.findViewById(R.id.customer_profile_detail);
		List<String> values = new ArrayList<>();
		// Only every other child of the profile holds a value row, so eight values are read.
		for (int i = 0; i < rows.getChildCount(); i += 2) {
			values.add(((TextView) rows.getChildAt(i).findViewById(R.id.input_value)).getText().toString());
		}
		assertEquals(Arrays.asList("钱七", "", "百度", "", "", "13900000001", "qq@example.com", "www.baidu.com"), values);
		String[] expected = { "tel:13900000001", "mailto:qq@example.com", "http://www.baidu.com" };
		for (int i = 0; i < 3; i++) {
			rows.getChildAt(10 + 2 * i).findViewById(R.id.image_action).performClick();
			assertEquals(expected[i], shadowOf(view).getNextStartedActivity().getData().toString());
		}
		view.findViewById(R.id.right_button).performClick();
		Intent edit = shadowOf(view).getNextStartedActivityForResult().intent;
		assertEquals(CustomerEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(c.id, ((Customer) edit.getParcelableExtra("customer")).id);
	}

	@Test
	public void editCustomerResortsAndUpdatesServer() throws Exception {
		// These customers also exist on the server, so the rename reaches an existing record.
		seed("安然", "", 1000, true);
		seed("白露", "", 1000, true);
		seed("陈晨", "", 1000, true);
		openTab();
		Activity view = openRow("安然");
		view.findViewById(R.id.right_button).performClick();
		Activity edit = next(view, CustomerEditActivity.class);
		// The rename moves the customer from the A initial to Z, so the sorted list puts it last.
		text(edit, R.id.input_chinese_name, "赵然");
		edit.findViewById(R.id.right_button).performClick();
		assertEquals(SyncState.Update.getRemark(), find("赵然").syncState);
		shadowOf(view).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("赵然", ((TextView) view.findViewById(R.id.tv_customer_name)).getText().toString());
		assertEquals(Arrays.asList("白露", "陈晨", "赵然"), shown());
		TestSupport.waitFor(() -> SyncState.Synced.getRemark() == find("赵然").syncState);
		assertTrue(TestSupport.server().records(user[2], "customer").stream().anyMatch(r -> "赵然".equals(r.get("chname"))));
	}

	@Test
	public void deleteCustomerUnmarksItsCard() throws Exception {
		// The customer is linked to a name card marked isCustomer, and the server is told of the
		// link through /customer/update.
		Customer c = seed("孙八", "", 1000, true);
		NameCard card = new NameCard();
		card.id = StringUtils.getUUID();
		card.uid = user[0];
		card.isCustomer = true;
		db().getNameCardDao().create(card);
		c.nameCardId = card.id;
		db().getCustomerDao().update(c);
		TestSupport.call("/customer/update", "{\"uid\":\"" + user[0] + "\",\"appid\":\"" + c.id
				+ "\",\"chName\":\"孙八\",\"nameCardId\":\"" + card.id + "\"}", user[1]);
		openTab();
		deleteRow("孙八");
		// The delete marks the row Delete at once and hides it. Once the server accepts, the row
		// is removed, the card is unmarked and the server holds no customer.
		assertEquals(SyncState.Delete.getRemark(), db().getCustomerDao().queryForId(c.id).syncState);
		assertFalse(shown().contains("孙八"));
		TestSupport.waitFor(() -> query(c.id) == null);
		assertFalse(db().getNameCardDao().queryForId(card.id).isCustomer);
		assertTrue(TestSupport.server().records(user[2], "customer").isEmpty());
	}

	@Test
	public void deleteRefusedByServerKeepsRow() throws Exception {
		// Seeded only locally, so the server has no such customer to delete and the row stays in
		// Delete state.
		Customer c = seed("吴九", "", 1000, false);
		openTab();
		deleteRow("吴九");
		// The app shows nothing on a refusal: give the server's answer time to arrive.
		long end = System.currentTimeMillis() + 1500;
		// waitFor is used here as a 1.5 s pause.
		TestSupport.waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(SyncState.Delete.getRemark(), query(c.id).syncState);
	}

	@Test
	public void importFromContacts() throws Exception {
		// Registered before the tab opens, so the import screen reads these contacts.
		Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
		openTab();
		assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.empty_layout).getVisibility());
		tab.getView().findViewById(R.id.right_button).performClick();
		// Item 2 of the chooser opens ContactsSelectActivity.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent started = shadowOf(main).getNextStartedActivity();
		ListView contacts = contactsList(started);
		assertEquals(Arrays.asList("C", "L"), Arrays.asList(((SectionIndexer) contacts.getAdapter()).getSections()));
		// Rows run C header, the 曹操 row, L header, the 刘备 row, so row 3 is 刘备. Its phone is
		// 13800000002, built by Contacts from id 2.
		row(contacts, 3).findViewById(R.id.btnAddToCustomer).performClick();
		Customer c = find("刘备");
		assertEquals("13800000002", c.mobilePhone);
		assertEquals("lb@example.com", c.emailAddress);
		assertEquals(Arrays.asList("刘备"), shown());
		assertEquals(View.GONE, tab.getView().findViewById(R.id.empty_layout).getVisibility());
		TestSupport.waitFor(() -> SyncState.Synced.getRemark() == find("刘备").syncState);
		assertEquals("刘备", TestSupport.server().records(user[2], "customer").get(0).get("chname"));
		ListView again = contactsList(started);
		// Reopened, the imported contact shows its contact layout, while the other contact still
		// offers the add button.
		assertEquals(View.VISIBLE, row(again, 3).findViewById(R.id.text_contact_layout).getVisibility());
		assertEquals(View.VISIBLE, row(again, 1).findViewById(R.id.btnAddToCustomer).getVisibility());
	}

	@Test
	public void callSmsAndMailFromList() throws Exception {
		Customer c = seed("郑十", "", 1000, false);
		c.mobilePhone = "13700000000";
		c.emailAddress = "zs@example.com";
		db().getCustomerDao().update(c);
		openTab();
		View row = row(list(), 1);
		row.findViewById(R.id.btnCustomerTel).performClick();
		// Item 0 places a call. In the message dialog below, item 0 sends an SMS and item 1 sends
		// mail.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13700000000", call.getDataString());
		String[] expected = { "smsto:13700000000", "mailto:zs@example.com" };
		for (int i = 0; i < 2; i++) {
			row.findViewById(R.id.btnCustomerMessage).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			Intent send = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_SENDTO, send.getAction());
			assertEquals(expected[i], send.getDataString());
		}
	}

	@Test
	public void nameIsRequired() throws Exception {
		Activity edit = Robolectric.buildActivity(CustomerEditActivity.class).setup().get();
		edit.findViewById(R.id.right_button).performClick();
		assertEquals("客户姓名不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		assertTrue(db().getCustomerDao().queryForEq("uid", user[0]).isEmpty());
	}

	@Test
	public void badEmailIsRefused() throws Exception {
		Activity edit = Robolectric.buildActivity(CustomerEditActivity.class).setup().get();
		((ViewGroup) edit.findViewById(R.id.dynamic_email_layout)).getChildAt(0).performClick();
		Activity email = next(edit, CustomerAddEmailActivity.class);
		text(((ViewGroup) email.findViewById(R.id.content_layout)).getChildAt(0), R.id.input, "xm.example.com");
		email.findViewById(R.id.right_button).performClick();
		assertEquals("请输入正确的邮箱地址", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(email.isFinishing());
	}

	@Test
	public void futureBirthdayIsRefused() throws Exception {
		Activity edit = Robolectric.buildActivity(CustomerEditActivity.class).setup().get();
		Calendar now = Calendar.getInstance();
		// January 1 of next year is refused with a toast. The field keeps today's date as y-M-d
		// without zero padding.
		pickBirthday(edit, now.get(Calendar.YEAR) + 1, 0, 1);
		assertEquals("选择生日日期不能大于今天的日期", ShadowToast.getTextOfLatestToast());
		assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH),
				((TextView) edit.findViewById(R.id.input_birthday)).getText().toString());
	}

	@Test
	public void contactsReachTheListOnlyWhenLoaded() throws Exception {
		Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
		// With the executor paused, runAll does the loading off the main thread. The list stays at
		// 0 until the main looper idles and the result is handed over, giving 2 headers plus 2
		// contacts.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		ContactsSelectActivity select = Robolectric.buildActivity(ContactsSelectActivity.class).setup().get();
		ListAdapter contacts = ((ListView) select.findViewById(android.R.id.list)).getAdapter();
		background.runAll();
		assertEquals(0, contacts.getCount()); // loaded off the main thread, not yet handed to the list
		ShadowLooper.idleMainLooper();
		assertEquals(4, contacts.getCount());
	}

	@Test
	public void addTwoContactsBeforeTheServerAnswers() throws Exception {
		Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
		ListView contacts = contactsList(new Intent(RuntimeEnvironment.getApplication(), ContactsSelectActivity.class));
		// Two adds back to back, before either upload answers; both customers must still reach
		// Synced.
		row(contacts, 1).findViewById(R.id.btnAddToCustomer).performClick();
		row(contacts, 3).findViewById(R.id.btnAddToCustomer).performClick();
		TestSupport.waitFor(() -> SyncState.Synced.getRemark() == find("曹操").syncState
				&& SyncState.Synced.getRemark() == find("刘备").syncState);
	}

	@Test
	public void tabShowsNoCustomersWhenItsQueryFails() throws Exception {
		seed("张三", "", 1000, false);
		main = TestSupport.startMain();
		// The table is dropped after MainActivity starts but before the tab loads, so the tab's
		// query fails and the empty layout shows.
		TableUtils.dropTable(db().getConnectionSource(), Customer.class, false);
		showTab();
		assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.empty_layout).getVisibility());
	}

	@Test
	public void tabShowsNoCustomersWhenItsDaoFails() throws Exception {
		main = TestSupport.startMain();
		// OpenHelperManager now returns this helper, whose customer DAO always throws.
		OpenHelperManager.setHelper(new DatabaseHelper(RuntimeEnvironment.getApplication()) {
			@Override
			public Dao<Customer, String> getCustomerDao() throws SQLException {
				throw new SQLException("database not available");
			}
		});
		showTab();
		assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.empty_layout).getVisibility());
	}

	@Test
	public void rotateWhileCustomersLoad() throws Exception {
		seed("张三", "", 1000, false);
		main = TestSupport.startMain();
		PausedExecutorService background = new PausedExecutorService();
		// Pausing the executor keeps the tab's load pending across recreate(). The result then
		// arrives after the activity has been rebuilt, and the test passes if nothing throws.
		ShadowPausedAsyncTask.overrideExecutor(background);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("customer");
		main.recreate();
		background.runNext(); // the load started before the turn
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void recycledRowKeepsNoEarlierAvatar() throws Exception {
		Customer withPhoto = seed("艾一", "", 1000, false);
		// A real JPEG is written at the avatar's path. setUp mounted external storage, which holds
		// the photos.
		withPhoto.avatar = "/avatar/" + user[0] + "/" + withPhoto.id + ".jpg";
		db().getCustomerDao().update(withPhoto);
		File photo = PhotoPathUtil.getPhotoFullName(withPhoto.avatar);
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		seed("白二", "", 1000, false);
		openTab();
		// Clearing the memory cache makes the photo load asynchronously instead of being set at
		// once.
		ImageLoader.getInstance().clearMemoryCache();
		View recycled = row(list(), 1); // 艾一 starts loading its photo
		// Rows run A header, 艾一, B header, 白二, so position 3 rebinds the same view to 白二. After
		// 1.5 s the icon must still show 白二's drawable, so the late photo did not land on the
		// reused row.
		list().getAdapter().getView(3, recycled, list()); // the row now shows 白二
		ImageView icon = (ImageView) recycled.findViewById(R.id.user_icon);
		Drawable shown = icon.getDrawable();
		long end = System.currentTimeMillis() + 1500;
		TestSupport.waitFor(() -> System.currentTimeMillis() > end);
		assertSame(shown, icon.getDrawable());
	}

	@Test
	public void equalCustomersHashAlike() {
		Customer a = new Customer();
		Customer b = new Customer();
		a.id = "1";
		b.id = "2";
		a.chineseName = b.chineseName = "张三";
		// The ids differ but the names match, and the set keeps one, so equality and hash go by
		// name.
		assertEquals(1, new HashSet<>(Arrays.asList(a, b)).size());
	}

	@Test
	public void listsSortAndSectionByWholeNames() throws Exception {
		seed("安一", "腾讯科技", 1000, false);
		seed("白二", "腾讯音乐", 1000, false);
		seed("陈三", "腾讯科技", 1000, false);
		// This customer has no Chinese name but has the English name Amy, and still sorts into
		// section A.
		Customer amy = seed(null, "", 1000, false);
		amy.englishName = "Amy";
		db().getCustomerDao().update(amy);
		openTab();
		assertEquals(Arrays.asList("A", "B", "C"), Arrays.asList(((SectionIndexer) list().getAdapter()).getSections()));
		tab.getView().findViewById(R.id.btnSortByCompany).performClick();
		TestSupport.waitFor(() -> Arrays.asList(((SectionIndexer) list().getAdapter()).getSections()).contains("#"));
		// Rows with an empty company gather under # after the named companies.
		assertEquals(Arrays.asList("腾讯科技", "腾讯音乐", "#"), Arrays.asList(((SectionIndexer) list().getAdapter()).getSections()));
	}

	/** The phone's contacts as the host supplies them: 曹操 and 刘备, each with a phone, 刘备 with an e-mail. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String path = uri.getPath();
			// "/contacts" gets id, name and has_phone_number columns; any other path gets a single
			// data1 column.
			MatrixCursor c = new MatrixCursor(path.equals("/contacts") ? new String[] { "_id", "display_name",
					"has_phone_number" } : new String[] { "data1" });
			if (path.equals("/contacts")) {
				c.addRow(new Object[] { 1, "曹操", 1 });
				c.addRow(new Object[] { 2, "刘备", 1 });
			} else if (path.endsWith("phones")) {
				// Keeps only the digits of the selection, so a selection naming contact 2 yields
				// 13800000002.
				c.addRow(new Object[] { "1380000000" + selection.replaceAll("\\D", "") });
			} else if ("2".equals(args[0])) {
				c.addRow(new Object[] { "lb@example.com" });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** MainActivity after its start-up sync, with the Customer tab shown and its list loaded. */
	private void openTab() throws Exception {
		main = TestSupport.startMain();
		showTab();
	}

	private void showTab() {
		// Robolectric's TabHost keeps no indicator views: the tab is chosen as its indicator's click does.
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("customer");
		// The fragment is found by the same "customer" tag used to select the tab.
		tab = (CustomerMainFragment) main.getSupportFragmentManager().findFragmentByTag("customer");
		// The list fills after a background load, so the test waits for an adapter.
		TestSupport.waitFor(() -> tab.getView() != null && list() != null && list().getAdapter() != null);
	}

	private ListView list() {
		return (ListView) tab.getView().findViewById(android.R.id.list);
	}

	/** The customers the tab's list shows, in order (section headers left out). */
	private List<String> shown() {
		List<String> names = new ArrayList<>();
		ListAdapter a = list().getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Section header rows are disabled, which is how they are skipped.
			if (a.isEnabled(i)) {
				names.add(((Customer) a.getItem(i)).chineseName);
			}
		}
		return names;
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private int position(String name) {
		// The returned position counts header rows, as the adapter does.
		for (int i = 0; i < list().getCount(); i++) {
			if (list().getAdapter().isEnabled(i) && name.equals(((Customer) list().getAdapter().getItem(i)).chineseName)) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** Taps the customer's row and opens the view screen it starts. */
	private Activity openRow(String name) {
		int pos = position(name);
		// The row click makes MainActivity start CustomerViewActivity, which is then built from
		// that intent.
		list().performItemClick(row(list(), pos), pos, list().getAdapter().getItemId(pos));
		return Robolectric.buildActivity(CustomerViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Long-presses the customer's row and picks 删除 in the context menu. */
	private void deleteRow(String name) {
		int pos = position(name);
		// The row must be laid out before its child can be taken. The child index is the position
		// minus the first visible position.
		TestSupport.waitFor(() -> list().getChildCount() > pos);
		list().showContextMenuForChild(list().getChildAt(pos - list().getFirstVisiblePosition()));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 0 of the context menu is delete.
		shadowOf(menu).clickOnItem(0);
	}

	/** The new-customer chooser from the tab's title button; returns the screen choice which opens. */
	private Activity chooseNew(int which) {
		tab.getView().findViewById(R.id.right_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The edit screen must be started with the tab's new-customer request code.
		assertEquals(CustomerMainFragment.REQUEST_NEW_CUSTOMER, started.requestCode);
		return Robolectric.buildActivity(CustomerEditActivity.class, started.intent).setup().get();
	}

	private ListView contactsList(Intent started) {
		ContactsSelectActivity a = Robolectric.buildActivity(ContactsSelectActivity.class, started).setup().get();
		ListView l = (ListView) a.findViewById(android.R.id.list);
		// Waits for 2 section headers plus 2 contacts.
		TestSupport.waitFor(() -> l.getAdapter().getCount() == 4);
		return l;
	}

	private static void pickBirthday(Activity edit, int year, int month, int day) {
		edit.findViewById(R.id.input_birthday_rl).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void text(Object in, int id, String value) {
		// Accepts an activity, searched from its decor view, or any view.
		View root = in instanceof Activity ? ((Activity) in).getWindow().getDecorView() : (View) in;
		((EditText) root.findViewById(id)).setText(value);
	}

	private Customer seed(String name, String company, long createTime, boolean onServer) throws Exception {
		Customer c = new Customer();
		c.id = StringUtils.getUUID();
		c.uid = user[0];
		c.chineseName = name;
		// These fields are set to empty strings rather than left null.
		c.englishName = c.department = c.job = "";
		c.company = company;
		c.createTime = createTime;
		c.syncState = SyncState.Synced.getRemark();
		db().getCustomerDao().create(c);
		if (onServer) {
			// With onServer, the server is given the record under the same appid, using the token
			// in user[1].
			TestSupport.call("/customer/save", "{\"uid\":\"" + user[0] + "\",\"appid\":\"" + c.id + "\",\"chName\":\""
					+ name + "\"}", user[1]);
		}
		return c;
	}

	private Customer find(String name) {
		try {
			List<Customer> found = db().getCustomerDao().queryBuilder().where().eq("uid", user[0]).and()
					.eq("chineseName", name).query();
			// Exactly one row of this user may carry the name.
			assertEquals(1, found.size());
			return found.get(0);
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private Customer query(String id) {
		try {
			return db().getCustomerDao().queryForId(id);
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static DatabaseHelper db() {
		// Returns whatever helper OpenHelperManager holds, including one installed with setHelper.
		return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
	}
}
