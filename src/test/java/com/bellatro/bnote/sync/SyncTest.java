/*
 * Checks the two-way sync that MainActivity runs when it opens, against the in-process server that
 * TestSupport starts. Each test signs in a new user and seeds rows in this install's database with
 * local. It seeds edits on the server with server, as another install would. It then calls open,
 * which waits for the sync-complete local broadcast before the assertions read the database, or
 * the server's records through onServer. Rows are matched between the two sides by id on this
 * install and appid on the server.
 */
package com.bellatro.bnote.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.bellatro.bnote.MainActivity;
import com.bellatro.bnote.R;
import com.bellatro.bnote.consts.Constants;
import com.bellatro.bnote.consts.SyncState;
import com.bellatro.bnote.db.DatabaseHelper;
import com.bellatro.bnote.pojo.BaseSyncInfo;
import com.bellatro.bnote.pojo.Biz;
import com.bellatro.bnote.pojo.BizState;
import com.bellatro.bnote.pojo.CheckinInfo;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.pojo.NameCard;
import com.bellatro.bnote.testing.TestSupport;
import com.bellatro.bnote.util.FileUtils;
import com.bellatro.bnote.util.PhotoPathUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The sync MainActivity starts on every open, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private DatabaseHelper db;
	private String[] user; // uid, token, phone

	@Before
	public void signIn() {
		user = TestSupport.signIn(app);
		// The helper is fetched after signIn, which clears the shared OpenHelperManager helper
		// while resetting the account, so it is not one taken before that reset.
		db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
	}

	/** Opens the main screen and returns once its sync has ended (the report reloads then). */
	private MainActivity open() {
		AtomicBoolean done = new AtomicBoolean();
		// The receiver is registered before the activity is built, so a sync that completes during
		// setup still sets done.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				done.set(true);
			}
		}, new IntentFilter("android.intent.action.SYNC_DATA_COMPLETE"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// waitFor turns the main looper until the flag is set, failing once 20 s have passed.
		TestSupport.waitFor(done::get);
		return main;
	}

	/** A save or delete of another install of the app with the same account. */
	private void server(String call, String fields) {
		// fields is a run of JSON members without braces, with the uid put first. For example,
		// "appid":"c-new" becomes {"uid":"<uid>","appid":"c-new"}. The token goes as its own form
		// field.
		TestSupport.call(call, "{\"uid\":\"" + user[0] + "\"," + fields + "}", user[1]);
	}

	/** A row of this install in the given sync state. */
	private <T extends BaseSyncInfo> T local(Dao<T, String> dao, T row, String id, SyncState state) throws Exception {
		// The id is the key that onServer and the server calls use as appid. The state is stored
		// as its one-character remark, the form the asserts compare.
		row.id = id;
		row.uid = user[0];
		row.syncState = state.getRemark();
		row.syncTime = 1;
		dao.create(row);
		return row;
	}

	private Map<String, Object> onServer(String kind, String appid) {
		// A linear search over the server's records of this user's phone for the given kind. It
		// returns null when no record carries the appid, which the delete test asserts.
		for (Map<String, Object> r : TestSupport.server().records(user[2], kind)) {
			if (appid.equals(r.get("appid"))) {
				return r;
			}
		}
		return null;
	}

	@Test
	public void downloadBringsNewAndChangedRowsWithCustomerLinks() throws Exception {
		// The row is already synced locally with no name, and the server then renames it, so the
		// download has to overwrite an existing row, not only insert new ones.
		Customer changed = local(db.getCustomerDao(), new Customer(), "c-old", SyncState.Synced);
		server("/customer/save", "\"appid\":\"c-old\",\"chName\":\"李四新\"");
		server("/customer/save", "\"appid\":\"c-new\",\"chName\":\"张三\"");
		server("/business/save", "\"appid\":\"b-new\",\"bizname\":\"大单\",\"bizstate\":\"3\",\"cids\":\"c-new\"");
		// The check-in points at b-new, which points at c-new, so the download has to keep both
		// links.
		server("/checkIn/saveCheckIn", "\"appid\":\"k-new\",\"bid\":\"b-new\",\"address\":\"北京\","
				+ "\"signtime\":\"2024-05-01 10:00:00\"");

		MainActivity main = open();
		assertEquals("张三", db.getCustomerDao().queryForId("c-new").chineseName);
		assertEquals("李四新", db.getCustomerDao().queryForId(changed.id).chineseName);
		Biz biz = db.getBizDao().queryForId("b-new");
		// The server's bizstate 3 arrives as local state 2. Server codes are one above local
		// stateIds, here and in the state tests below (code 1 to stateId 0, code 2 to stateId 1).
		assertEquals(2, biz.bizState);
		// The cids field has to become a customer-biz link row found by biz_id.
		assertEquals("c-new", db.getCustomerBizDao().queryForEq("biz_id", "b-new").get(0).customer.id);
		assertEquals("北京", db.getCheckinDao().queryForId("k-new").address);
		TextView total = (TextView) main.findViewById(R.id.tvTotalBizCount);
		// The report reloads after sync; the total counts the one downloaded biz, so its text ends
		// in 1.
		assertTrue(total.getText().toString(), total.getText().toString().endsWith("1"));
	}

	@Test
	public void rowDeletedOnServerIsRemoved() throws Exception {
		// The row exists on both sides before the server deletes it, so the download has to drop a
		// row that this install holds as synced.
		local(db.getBizDao(), new Biz(), "b-gone", SyncState.Synced);
		server("/business/save", "\"appid\":\"b-gone\",\"bizname\":\"旧单\"");
		server("/business/delete", "\"appid\":\"b-gone\"");
		open();
		assertNull(db.getBizDao().queryForId("b-gone"));
	}

	@Test
	public void pendingRowsAreUploadedAndMarkedSynced() throws Exception {
		// The server already holds b-up under the old name, so the Update row has to overwrite it.
		// Local bizState 1 is expected back as "2", the same one-up mapping in the other
		// direction.
		server("/business/save", "\"appid\":\"b-up\",\"bizname\":\"旧名\"");
		Customer c = new Customer();
		c.chineseName = "王五";
		local(db.getCustomerDao(), c, "c-up", SyncState.Add);
		Biz b = new Biz();
		b.name = "新名";
		b.bizState = 1;
		local(db.getBizDao(), b, "b-up", SyncState.Update);
		CheckinInfo k = new CheckinInfo();
		k.biz = b;
		k.address = "上海";
		k.checkinTime = "2024-05-02 09:30:00";
		local(db.getCheckinDao(), k, "k-up", SyncState.Add);
		NameCard card = new NameCard();
		card.chineseName = "赵六";
		local(db.getNameCardDao(), card, "n-up", SyncState.Add);

		open();
		assertEquals("王五", onServer("customer", "c-up").get("chname"));
		assertEquals("新名", onServer("business", "b-up").get("bizname"));
		assertEquals("2", onServer("business", "b-up").get("bizstate"));
		assertEquals("上海", onServer("checkIn", "k-up").get("address"));
		assertEquals("赵六", onServer("busCard", "n-up").get("chname"));
		// After upload, each of the four rows, whatever its earlier state, is expected to be in
		// the synced state.
		char s = SyncState.Synced.getRemark();
		assertEquals(s, db.getCustomerDao().queryForId("c-up").syncState);
		assertEquals(s, db.getBizDao().queryForId("b-up").syncState);
		assertEquals(s, db.getCheckinDao().queryForId("k-up").syncState);
		assertEquals(s, db.getNameCardDao().queryForId("n-up").syncState);
	}

	@Test
	public void rowDeletedInAppIsRemovedAfterUpload() throws Exception {
		server("/customer/save", "\"appid\":\"c-del\",\"chName\":\"钱七\"");
		// A Delete row has to disappear on the server and then from this install.
		local(db.getCustomerDao(), new Customer(), "c-del", SyncState.Delete);
		open();
		assertNull(onServer("customer", "c-del"));
		assertNull(db.getCustomerDao().queryForId("c-del"));
	}

	@Test
	public void avatarArrivesInTheZipAndIsServedBack() throws Exception {
		Customer c = new Customer();
		c.avatar = "/avatar/" + user[0] + "/c-pic.jpg";
		local(db.getCustomerDao(), c, "c-pic", SyncState.Add);
		// The bytes open and close with the JPEG start and end markers; the sync has to carry the
		// file at the avatar path to the server.
		assertPictureServedAfterSync(c.avatar, new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 });
	}

	/** Writes the picture at its local path, syncs, and reads it back from the server's resources. */
	private void assertPictureServedAfterSync(String path, byte[] jpeg) throws Exception {
		// The row stores a path relative to the photo folder. PhotoPathUtil maps it to the local
		// file, whose folder may not exist yet, hence mkdirs.
		File file = PhotoPathUtil.getPhotoFullName(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), jpeg);

		open();
		// The server serves the picture under /bnote-phone/resources followed by the row's
		// relative path, and the bytes have to come back unchanged.
		try (InputStream in = new URL("http://127.0.0.1:" + TestSupport.server().getPort()
				+ "/bnote-phone/resources" + path).openStream()) {
			assertArrayEquals(jpeg, in.readAllBytes());
		}
	}

	@Test
	public void bizStatesAreSentAndFetched() throws Exception {
		Dao<BizState, Integer> states = db.getBizStateDao();
		// signIn seeded the state table for this user; stateId 2 is renamed and disabled before
		// the first sync.
		BizState third = states.queryBuilder().where().eq("uid", user[0]).and().eq("stateId", 2).queryForFirst();
		third.text = "方案演示";
		third.enable = false;
		states.update(third);
		open();
		// Record index 2 is taken as the state with stateId 2, so the server's records are
		// expected in that order. enable false is expected to go as isopen 0.
		Map<String, Object> sent = TestSupport.server().records(user[2], "bizstate").get(2);
		assertEquals("方案演示", sent.get("name"));
		assertEquals(0, sent.get("isopen"));

		// A server-side edit to code 1 has to reach local stateId 0 on the next open.
		server("/bizstate/update", "\"count\":1,\"info\":[{\"code\":1,\"name\":\"电话沟通\",\"isopen\":1,\"editable\":0}]");
		open();
		assertEquals("电话沟通", states.queryBuilder().where().eq("uid", user[0]).and().eq("stateId", 0)
				.queryForFirst().text);
	}

	@Test
	public void fetchedStatesMatchLocalOnesByStateId() throws Exception {
		// Code 20 is sent alongside, but only code 2's match to stateId 1 is checked.
		server("/bizstate/update", "\"count\":2,\"info\":[{\"code\":2,\"name\":\"需求确认\",\"isopen\":1,\"editable\":0},"
				+ "{\"code\":20,\"name\":\"其他\",\"isopen\":1,\"editable\":1}]");
		open();
		assertEquals("需求确认", db.getBizStateDao().queryBuilder().where().eq("uid", user[0]).and().eq("stateId", 1)
				.queryForFirst().text);
	}

	@Test
	public void checkinWithoutBizIsUploaded() throws Exception {
		CheckinInfo k = new CheckinInfo();
		k.address = "广州";
		k.checkinTime = "2024-05-03 08:00:00";
		// No biz is set, so the upload is checked without a linked biz.
		local(db.getCheckinDao(), k, "k-nobiz", SyncState.Add);
		open();
		assertEquals("广州", onServer("checkIn", "k-nobiz").get("address"));
		assertEquals(SyncState.Synced.getRemark(), db.getCheckinDao().queryForId("k-nobiz").syncState);
	}

	@Test
	public void cardPictureArrivesWithoutTempFolder() throws Exception {
		// The temp cache folder is deleted first, so the picture upload is checked with that
		// folder missing.
		FileUtils.delete(PhotoPathUtil.getPhotoFullName(Constants.BNOTE_CACHE_TEMP));
		NameCard card = new NameCard();
		card.cardPic = "/businessCard/" + user[0] + "/n-pic.jpg";
		local(db.getNameCardDao(), card, "n-pic", SyncState.Add);
		assertPictureServedAfterSync(card.cardPic, new byte[] { (byte) 0xFF, (byte) 0xD8, 4, 5, 6, (byte) 0xFF, (byte) 0xD9 });
	}
}
