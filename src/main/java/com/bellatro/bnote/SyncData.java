/*
 * Two-way sync, run as a background task, between this user's local database rows and a remote
 * server, covering check-ins, customers, name cards, business records and business states.
 * doInBackground calls distributeSyncEvent. It first loads the already-synced rows, sends their
 * ids and sync times to each download endpoint, and applies the returned insert, delete and update
 * lists. It then reloads the unsynced rows, posts them, and marks or removes them locally once the
 * server reports success. The query builders and the five row lists are instance state shared by
 * the query step, the request builders and the HTTP callbacks.
 */
package com.bellatro.bnote;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.bellatro.bnote.consts.Constants;
import com.bellatro.bnote.consts.JTIntent;
import com.bellatro.bnote.consts.SyncState;
import com.bellatro.bnote.db.DatabaseHelper;
import com.bellatro.bnote.net.HttpCallbackAdapter;
import com.bellatro.bnote.net.HttpHelper;
import com.bellatro.bnote.net.request.JTHttpRequestParams;
import com.bellatro.bnote.net.request.JTSyncHttpProxy;
import com.bellatro.bnote.net.response.HttpResponseBaseInfo;
import com.bellatro.bnote.net.response.HttpResponseStringInfo;
import com.bellatro.bnote.net.response.IHttpResponseHandle;
import com.bellatro.bnote.pojo.BaseSyncInfo;
import com.bellatro.bnote.pojo.Biz;
import com.bellatro.bnote.pojo.BizState;
import com.bellatro.bnote.pojo.CheckinInfo;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.pojo.CustomerBiz;
import com.bellatro.bnote.pojo.NameCard;
import com.bellatro.bnote.sign.LoginActivity;
import com.bellatro.bnote.util.DateUtil;
import com.bellatro.bnote.util.FileUtils;
import com.bellatro.bnote.util.LogUtil;
import com.bellatro.bnote.util.PhotoPathUtil;
import com.bellatro.bnote.util.StringUtils;
import com.bellatro.bnote.util.ZipUtils;
import com.bellatro.bnote.widget.SimpleProgressDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;

public class SyncData extends AsyncTask<Void, Integer, Void> {
	private static final String TAG = SyncData.class.getSimpleName();

	/**
	 * Simple class names used only as string tags to choose a branch in downloadHandle and
	 * uploadHandler.
	 */
	private static final String CLASS_NAME_CHECKIN = CheckinInfo.class.getSimpleName();
	private static final String CLASS_NAME_CUSTOMER = Customer.class.getSimpleName();
	private static final String CLASS_NAME_BIZCARD = NameCard.class.getSimpleName();
	private static final String CLASS_NAME_BIZ = Biz.class.getSimpleName();
	private static final String CLASS_NAME_BIZ_STATE = BizState.class.getSimpleName();

	/**
	 * Request codes passed to each HTTP callback. Uploads are odd and downloads are even (16 for
	 * the state download), which is how onHttpSuccess decides whether to parse the response data
	 * as JSON.
	 */
	private static final int HTTP_REQUEST_BIZ_UPLOAD = 1;
	private static final int HTTP_REQUEST_BIZ_DOWNLOAD = 2;
	private static final int HTTP_REQUEST_CHECKIN_UPLOAD = 3;
	private static final int HTTP_REQUEST_CHECKIN_DOWNLOAD = 4;
	private static final int HTTP_REQUEST_CUSTOMER_UPLOAD = 5;
	private static final int HTTP_REQUEST_CUSTOMER_DOWNLOAD = 6;
	private static final int HTTP_REQUEST_BIZ_CARD_UPLOAD = 7;
	private static final int HTTP_REQUEST_BIZ_CARD_DOWNLOAD = 8;
	private static final int HTTP_REQUEST_BIZ_STATE_UPLOAD = 9;
	private static final int HTTP_REQUEST_BIZ_STATE_DOWNLOAD = 16;

	/**
	 * Sends every request to the server. Each call pairs request params that carry the token with
	 * a callback keyed by a request code.
	 */
	private JTSyncHttpProxy proxy;

	private Activity mActivity;
	private String uid;
	private String token;

	private JsonParser jsonParser;
	private Gson mGson;
	private SimpleProgressDialog mProgressDialog;
	/**
	 * The account supplies uid and token once in the constructor. validate reads the uid again
	 * before each request, and the account is logged out when the server rejects the token.
	 */
	private Account mAccount;
	/**
	 * When true, distributeSyncEvent skips downloading the business-state list and only uploads
	 * the local one.
	 */
	private boolean needCorrect;

	/**
	 * One builder per table, reused by both getSyncData calls. For that reason each call must
	 * reset them before adding new where clauses.
	 */
	private QueryBuilder<CheckinInfo, String> checkinBuilder;
	private QueryBuilder<Customer, String> customerBuilder;
	private QueryBuilder<Biz, String> bizBuilder;
	private QueryBuilder<NameCard, String> cardBuilder;
	private QueryBuilder<BizState, Integer> bizStateBuilder;

	/**
	 * Left null if initDao fails, in which case later queries in this task cannot run.
	 */
	private Dao<CheckinInfo, String> checkinDao;
	private Dao<Customer, String> customerDao;
	private Dao<CustomerBiz, String> customerBizDao;
	private Dao<NameCard, String> bizcardDao;
	private Dao<Biz, String> bizDao;
	private Dao<BizState, Integer> bizStateDao;

	/**
	 * Results of the most recent getSyncData call. They are read by the request builders and by
	 * uploadHandler, so they must still hold the uploaded rows when an upload response is handled.
	 */
	private List<CheckinInfo> checkinInfoArray;
	private List<Customer> customerArray;
	private List<NameCard> bizcardArray;
	private List<Biz> bizArray;
	private List<BizState> bizStateArray;

	/**
	 * Chooses which rows getSyncData loads. DOWNLOAD loads rows already in the synced state, and
	 * UPLOAD loads all others.
	 */
	private enum Direction {
		UPLOAD, DOWNLOAD
	}

	/**
	 * Must be created where a dialog can be shown. The non-cancelable progress dialog opens here
	 * and is closed only in onPostExecute.
	 */
	public SyncData(Activity context, boolean needCorrect) {
		this.mActivity = context;
		this.needCorrect = needCorrect;
		this.mAccount = Account.getAccount(context);
		this.uid = mAccount.getUid();
		this.token = mAccount.getToken();
		this.proxy = new JTSyncHttpProxy(context);
		this.jsonParser = new JsonParser();
		this.mGson = new Gson();

		mProgressDialog = SimpleProgressDialog.createDialog(context);
		mProgressDialog.setMessage("正在为您同步数据，请稍候...");
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();

		initDao();
	}

	/**
	 * Opens the DAOs and builders through a new DatabaseHelper. An SQLException is only printed,
	 * so the remaining fields stay null.
	 */
	private void initDao() {
		DatabaseHelper helper = new DatabaseHelper(mActivity);
		try {
			checkinDao = helper.getCheckinDao();
			bizDao = helper.getBizDao();
			customerDao = helper.getCustomerDao();
			bizcardDao = helper.getNameCardDao();
			customerBizDao = helper.getCustomerBizDao();
			bizStateDao = helper.getBizStateDao();

			checkinBuilder = checkinDao.queryBuilder();
			cardBuilder = bizcardDao.queryBuilder();
			customerBuilder = customerDao.queryBuilder();
			bizBuilder = bizDao.queryBuilder();
			bizStateBuilder = bizStateDao.queryBuilder();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 按同步方向查询本地数据, DOWNLOAD查询已同步数据, UPLOAD查询未同步数据
	 */
	private void getSyncData(Direction direction) {

		// Every table is filtered by the current uid. The business-state query has no syncState
		// filter, so both directions return all of this user's states.
		try {
			/******************** 重置搜索条件 ****************/
			checkinBuilder.reset();
			cardBuilder.reset();
			customerBuilder.reset();
			bizBuilder.reset();
			bizStateBuilder.reset();

			/******************* 构建搜索条件 ****************/
			Where<CheckinInfo, String> checkinWhere = checkinBuilder.where().eq("uid", uid);
			Where<NameCard, String> cardWhere = cardBuilder.where().eq("uid", uid);
			Where<Customer, String> customerWhere = customerBuilder.where().eq("uid", uid);
			Where<Biz, String> bizWhere = bizBuilder.where().eq("uid", uid);
			Where<BizState, Integer> bizStateWhere = bizStateBuilder.where().eq("uid", uid);
			if (direction == Direction.DOWNLOAD) {
				char state = SyncState.Synced.getRemark();

				checkinWhere.and().eq("syncState", state);
				cardWhere.and().eq("syncState", state);
				customerWhere.and().eq("syncState", state);
				bizWhere.and().eq("syncState", state);
			} else {
				char state = SyncState.Synced.getRemark();

				checkinWhere.and().ne("syncState", state); // 签到同步, 非最新同步状态
				cardWhere.and().ne("syncState", state); // 名片同步, 非最新同步状态
				customerWhere.and().ne("syncState", state); // 客户同步, 非最新同步状态
				bizWhere.and().ne("syncState", state); // 商务同步, 非最新同步状态
			}

			bizStateBuilder.setWhere(bizStateWhere);
			customerBuilder.setWhere(customerWhere);
			checkinBuilder.setWhere(checkinWhere);
			cardBuilder.setWhere(cardWhere);
			bizBuilder.setWhere(bizWhere);

			// Only logs the SQL of the state query, for debugging.
			LogUtil.d(TAG, bizStateBuilder.prepareStatementString());
			/******************* 构建搜索条件 ****************/

			if (checkinInfoArray != null) {
				checkinInfoArray.clear();
			}

			if (customerArray != null) {
				customerArray.clear();
			}

			if (bizcardArray != null) {
				bizcardArray.clear();
			}

			if (bizArray != null) {
				bizArray.clear();
			}

			if (bizStateArray != null) {
				bizStateArray.clear();
			}

			checkinInfoArray = checkinBuilder.query();
			PreparedQuery<Customer> customerQuery = customerBuilder.prepare();
			PreparedQuery<NameCard> cardQuery = cardBuilder.prepare();
			PreparedQuery<Biz> bizQuery = bizBuilder.prepare();
			PreparedQuery<BizState> bizStateQuery = bizStateBuilder.prepare();

			customerArray = customerDao.query(customerQuery);
			bizcardArray = bizcardDao.query(cardQuery);
			bizArray = bizDao.query(bizQuery);
			bizStateArray = bizStateDao.query(bizStateQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 通过反射把Json数据对象转换为指定对象实例
	 * 
	 * @param element
	 *            Json对象
	 * @param clazz
	 *            需要转换为的java bean类型
	 * @return 转换后的java bean
	 */
	private <T extends BaseSyncInfo> T parseJsonByReflect(JsonObject element, Class<T> clazz) throws IllegalArgumentException,
			IllegalAccessException, InstantiationException {
		// Keys are lowercased first so they can be matched against lowercased field names. For
		// example, a server key "chName" and a field "chineseName" do not match, so several fields
		// are copied by hand further down.
		String jsonString = toLowerCaseKeyJson(element);
		JsonObject jsonObj = jsonParser.parse(jsonString).getAsJsonObject();

		// Needs a public no-arg constructor. getFields returns only public fields, inherited ones
		// included.
		T t = clazz.newInstance();
		Field[] fields = clazz.getFields();

		for (Field field : fields) {
			int modifier = field.getModifiers();
			// Final fields cannot be assigned, so they are skipped.
			if (Modifier.isFinal(modifier)) {
				continue;
			}

			String fieldName = field.getName();
			LogUtil.d(TAG, "fieldName:" + fieldName);

			{ // 最新对象字段赋值
				String lowerCaseName = fieldName.toLowerCase(Locale.US);
				JsonElement value = jsonObj.get(lowerCaseName);

				// Missing or JSON-null keys leave the field at the default set by the no-arg
				// constructor.
				if (value == null || value.isJsonNull()) {
					continue;
				}

				field.setAccessible(true);
				Class<?> fieldType = field.getType();
				String typeName = fieldType.getName();

				// Only String, long, int, boolean and double fields are filled. Fields of any
				// other type stay unset. Because toLowerCaseKeyJson turned every value into a
				// string, the numeric getters parse text here, so "12" becomes 12.
				Object jsonValue = null;
				if (String.class.getName().equals(typeName)) {
					jsonValue = value.getAsString();
				} else if ("long".equals(typeName)) {
					jsonValue = value.getAsLong();
				} else if ("int".equals(typeName)) {
					jsonValue = value.getAsInt();
				} else if ("boolean".equals(typeName)) {
					jsonValue = value.getAsBoolean();
				} else if ("double".equals(typeName)) {
					jsonValue = value.getAsDouble();
				}

				if (jsonValue != null) {
					field.set(t, jsonValue);
				}
			}
		}
		// The server's appid becomes the local primary key. When it is absent or empty, whatever
		// id the reflected copy set is kept.
		String appid = getStringFromJsonElement(jsonObj.get("appid"));
		if (!TextUtils.isEmpty(appid)) {
			t.id = appid;
		}
		// A row built from server data counts as synced, so the next UPLOAD query will not send it
		// back.
		t.syncState = SyncState.Synced.getRemark();

		if (t instanceof NameCard) {
			NameCard card = (NameCard) t;
			card.cardPic = getStringFromJsonElement(jsonObj.get("cardurl"));
			card.chineseName = getStringFromJsonElement(jsonObj.get("chname"));
			card.emailAddress = getStringFromJsonElement(jsonObj.get("email1"));
			card.email2nd = getStringFromJsonElement(jsonObj.get("email2"));
			card.email3rd = getStringFromJsonElement(jsonObj.get("email3"));
			card.englishName = getStringFromJsonElement(jsonObj.get("enname"));
			card.faxPhone = getStringFromJsonElement(jsonObj.get("fax"));

			if (!TextUtils.isEmpty(card.chineseName)) { // 根据服务器返回的中文姓名判断针对当前客户是否需要在服务器重新生成名片和客户记录
				card.localState = 1;
			} else {
				card.localState = -1;
			}
		} else if (t instanceof Customer) {
			Customer customer = (Customer) t;
			customer.avatar = getStringFromJsonElement(jsonObj.get("avatarurl"));
			customer.cardPic = getStringFromJsonElement(jsonObj.get("cardpicurl"));
			customer.chineseName = getStringFromJsonElement(jsonObj.get("chname"));
			customer.emailAddress = getStringFromJsonElement(jsonObj.get("email1"));
			customer.email2nd = getStringFromJsonElement(jsonObj.get("email2"));
			customer.email3rd = getStringFromJsonElement(jsonObj.get("email3"));
			customer.englishName = getStringFromJsonElement(jsonObj.get("enname"));
			customer.faxPhone = getStringFromJsonElement(jsonObj.get("fax"));
			customer.nameCardId = getStringFromJsonElement(jsonObj.get("businesscardid"));

		} else if (t instanceof Biz) {
			Biz biz = (Biz) t;

			// cids is a comma-separated list of customer ids. For "c1,c2", two link rows are
			// created, each only if no link with this uid, biz id and customer id already exists.
			String customerIds = getStringFromJsonElement(jsonObj.get("cids"));
			if (!TextUtils.isEmpty(customerIds)) {
				String[] cIdArray = customerIds.split(",");

				for (String cid : cIdArray) {
					try {
						QueryBuilder<CustomerBiz, String> builder = customerBizDao.queryBuilder();
						builder.where().eq("uid", uid).and().eq("biz_id", biz.id).and().eq("customer_id", cid);
						// The Customer object carries only its id, which is enough for the link's
						// foreign key. Each link gets a fresh UUID as its own id.
						if (builder.countOf() <= 0) {

							CustomerBiz cb = new CustomerBiz();
							cb.biz = biz;
							Customer customer = new Customer();
							customer.id = cid;
							cb.customer = customer;
							cb.id = StringUtils.getUUID();
							cb.uid = uid;

							customerBizDao.createIfNotExists(cb);
						}

					} catch (SQLException e) {
						// A failed link is only printed, and the loop moves on to the next
						// customer id.
						e.printStackTrace();
					}
				}
			}

			// The server numbers states from 1 and the app from 0. A "bizstate" of 3 gives
			// bizState 2, and a missing value gives 0 - 1 = -1.
			int bizStateId = getIntFromJsonElement(jsonObj.get("bizstate"));
			biz.important = (getIntFromJsonElement(jsonObj.get("important")) == 1);
			biz.bizState = bizStateId - 1;
			biz.name = getStringFromJsonElement(jsonObj.get("bizname"));

		} else if (t instanceof CheckinInfo) {
			CheckinInfo check = (CheckinInfo) t;

			// The epoch value in signtime is turned into a formatted date-time string. An empty
			// result leaves the reflected value in place.
			long signTime = jsonObj.get("signtime").getAsLong();
			String checkinTime = DateUtil.formatToChinaDateTime(
					DateUtil.CHINA_DATA_TIME_PATTERN_WITH_SECOND, signTime);
			if (!TextUtils.isEmpty(checkinTime)) {
				check.checkinTime = checkinTime;
			}

			String biz_id = getStringFromJsonElement(jsonObj.get("bid"));
			// Only the biz id is set on the linked Biz, as a foreign-key reference.
			if (!TextUtils.isEmpty(biz_id)) {
				Biz biz = new Biz();
				biz.id = biz_id;
				check.biz = biz;
			}
		}
		return t;
	}

	/**
	 * 解析Json获取同步数据
	 * 
	 * @param clazz
	 *            数据类型
	 */
	private void downloadHandler(JsonElement element, String clazz) {
		// The three lists are applied in order: inserts as kind 0, then deletes as kind -1, then
		// updates as kind 1. An update for an id that was just deleted therefore finds no row.
		JsonObject jsonObj = element.getAsJsonObject();

		JsonArray createArray = jsonObj.get("insertList").getAsJsonArray();
		downloadHandle(createArray, clazz, 0);

		JsonArray deleteArray = jsonObj.get("deleteList").getAsJsonArray();
		downloadHandle(deleteArray, clazz, -1);

		JsonArray updateArray = jsonObj.get("updateList").getAsJsonArray();
		downloadHandle(updateArray, clazz, 1);
	}

	/**
	 * Builds a map keyed by the zero-based stateId. A server "code" of 1 is stored under key 0,
	 * and a missing code lands under key -1. If two entries share a code, the later one replaces
	 * the earlier.
	 */
	private SparseArray<BizState> parseBizStateJson(JsonElement element) {
		JsonArray jsonArray = element.getAsJsonArray();

		SparseArray<BizState> bizStateMap = new SparseArray<BizState>();
		for (JsonElement jsonElement : jsonArray) {
			BizState state = new BizState();
			JsonObject object = jsonElement.getAsJsonObject();
			String uid = getStringFromJsonElement(object.get("uid"));
			int nubmer = getIntFromJsonElement(object.get("code"));
			int stateId = nubmer - 1;
			String text = getStringFromJsonElement(object.get("name"));
			boolean isOpen = getIntFromJsonElement(object.get("isopen")) == 1;

			state.uid = uid;
			state.number = nubmer;
			state.stateId = stateId;
			state.text = text;
			state.enable = isOpen;

			bizStateMap.put(stateId, state);
		}

		return bizStateMap;
	}

	/**
	 * Relies on bizStateArray still holding this user's states from the last getSyncData call.
	 */
	private void downloadBizStateHandler(JsonElement element) {
		SparseArray<BizState> bizStates = parseBizStateJson(element);
		int size = bizStateArray.size();

		for (int i = 0; i < size; i++) {
			// Each local row is paired with the server state that has the same stateId. Keeping
			// the local id and editable flag makes createOrUpdate overwrite the existing row. A
			// local row the server did not send is left as it is.
			BizState state = bizStateArray.get(i);
			BizState bs = bizStates.get(state.stateId);
			if (bs == null) {
				continue;
			}
			bs.id = state.id;
			bs.editable = state.editable;

			try {
				bizStateDao.createOrUpdate(bs);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * kind selects the operation. Deletes arrive as bare id strings, while inserts and updates
	 * arrive as full objects. Any exception ends the rest of this array, but the caller's next
	 * array is still processed.
	 */
	private void downloadHandle(JsonArray jsonArray, String clazz, int kind) {
		try {
			if (CLASS_NAME_BIZCARD.equals(clazz)) {
				for (JsonElement jsonElement : jsonArray) {
					if (jsonElement == null) {
						continue;
					}

					if (kind == -1) {
						NameCard card = new NameCard();
						card.id = jsonElement.getAsString();
						bizcardDao.delete(card);
						continue;
					}

					// An insert whose id already exists locally is skipped, so local data is not
					// overwritten by it.
					if (kind == 0) {
						JsonObject jsonObj = jsonElement.getAsJsonObject();
						NameCard card = parseJsonByReflect(jsonObj, NameCard.class);

						{
							NameCard namecard = bizcardDao.queryForId(card.id);
							if (namecard != null) {
								continue;
							}

							bizcardDao.create(card);
						}
					} else if (kind == 1) {
						JsonObject jsonObj = jsonElement.getAsJsonObject();
						NameCard card = parseJsonByReflect(jsonObj, NameCard.class);
						bizcardDao.update(card);
					}
				}
			} else if (CLASS_NAME_BIZ.equals(clazz)) {
				for (JsonElement jsonElement : jsonArray) {
					if (jsonElement == null) {
						continue;
					}

					if (kind == -1) {
						Biz biz = new Biz();
						biz.id = jsonElement.getAsString();
						bizDao.delete(biz);
						continue;
					}

					if (kind == 0) {
						JsonObject jsonObj = jsonElement.getAsJsonObject();
						Biz biz = parseJsonByReflect(jsonObj, Biz.class);

						{
							Biz b = bizDao.queryForId(biz.id);
							if (b != null) {
								continue;
							}

							bizDao.create(biz);
						}
					} else if (kind == 1) {
						JsonObject jsonObj = jsonElement.getAsJsonObject();
						Biz biz = parseJsonByReflect(jsonObj, Biz.class);
						LogUtil.d(TAG, biz.toString());
						bizDao.update(biz);
					}

				}
			} else if (CLASS_NAME_CUSTOMER.equals(clazz)) {
				for (JsonElement jsonElement : jsonArray) {
					if (jsonElement == null) {
						continue;
					}

					if (kind == -1) {
						Customer customer = new Customer();
						customer.id = jsonElement.getAsString();
						customerDao.delete(customer);
						continue;
					}

					if (kind == 0) {
						JsonObject jsonObj = jsonElement.getAsJsonObject();
						Customer customer = parseJsonByReflect(jsonObj, Customer.class);

						Customer c = customerDao.queryForId(customer.id);
						if (c != null) {
							continue;
						}
						customerDao.create(customer);
					} else if (kind == 1) {
						JsonObject jsonObj = jsonElement.getAsJsonObject();
						Customer customer = parseJsonByReflect(jsonObj, Customer.class);
						customerDao.update(customer);
					}
				}
			} else if (CLASS_NAME_CHECKIN.equals(clazz)) {
				for (JsonElement jsonElement : jsonArray) {
					if (jsonElement == null) {
						continue;
					}

					if (kind == -1) {
						CheckinInfo checkin = new CheckinInfo();
						checkin.id = jsonElement.getAsString();
						checkinDao.delete(checkin);
						continue;
					}

					if (kind == 0) {
						JsonObject jsonObj = jsonElement.getAsJsonObject();
						CheckinInfo checkin = parseJsonByReflect(jsonObj, CheckinInfo.class);
						CheckinInfo c = checkinDao.queryForId(checkin.id);
						if (c != null) {
							continue;
						}

						checkinDao.create(checkin);
					} else if (kind == 1) {
						JsonObject jsonObj = jsonElement.getAsJsonObject();
						CheckinInfo checkin = parseJsonByReflect(jsonObj, CheckinInfo.class);
						checkinDao.update(checkin);
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Nothing changes locally unless the server reports success. After a success, rows flagged for
	 * deletion are removed and the rest are marked synced, so they are not uploaded again.
	 */
	private void uploadHandler(HttpResponseStringInfo info, String clazz) {
		try {
			if (info.isSuccess()) {
				if (CLASS_NAME_CHECKIN.equals(clazz)) {
					for (CheckinInfo c : checkinInfoArray) {
						if (c.syncState == SyncState.Delete.getRemark()) {
							checkinDao.delete(c);
						} else {
							c.syncState = SyncState.Synced.getRemark();
							checkinDao.update(c);
						}
					}
				} else if (CLASS_NAME_CUSTOMER.equals(clazz)) {
					for (Customer c : customerArray) {
						if (c.syncState == SyncState.Delete.getRemark()) {
							customerDao.delete(c);
						} else {
							c.syncState = SyncState.Synced.getRemark();
							customerDao.update(c);
						}
					}
				} else if (CLASS_NAME_BIZCARD.equals(clazz)) {
					for (NameCard c : bizcardArray) {
						if (c.syncState == SyncState.Delete.getRemark()) {
							bizcardDao.delete(c);
						} else {
							c.syncState = SyncState.Synced.getRemark();
							bizcardDao.update(c);
						}
					}
				} else if (CLASS_NAME_BIZ.equals(clazz)) {
					for (Biz c : bizArray) {
						if (c.syncState == SyncState.Delete.getRemark()) {
							bizDao.delete(c);
						} else {
							c.syncState = SyncState.Synced.getRemark();
							bizDao.update(c);
						}
					}
				} else if (CLASS_NAME_BIZ_STATE.equals(clazz)) {

				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// 同步事件分发
	private void distributeSyncEvent() {
		// Downloads run before uploads. The DOWNLOAD query provides the synced ids and sync times
		// sent to the server, and the UPLOAD query then picks up every row still not synced.
		getSyncData(Direction.DOWNLOAD);
		// 下载同步
		downloadBizData();
		downloadCheckinData();
		downloadCustomerData();
		downloadBizCardData();

		// Once the local data has been corrected, the state list is not downloaded.
		if (!needCorrect) {
			downloadBizStateData();
		}

		getSyncData(Direction.UPLOAD);
		// 上传同步
		uploadBizData();
		uploadCheckinData();
		uploadCustomerData();
		uploadBizCardData();

		// Runs regardless of needCorrect, and sends every local state of this user.
		uploadBizStateData();
	}

	private void uploadBizStateData() {
		List<Map<String, String>> info = new ArrayList<Map<String, String>>();

		for (BizState state : bizStateArray) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("uid", uid);
			// Converts back to the server's one-based numbering: stateId 0 is sent as code 1.
			map.put("code", (state.stateId + 1) + "");
			map.put("name", state.text);
			map.put("isopen", (state.enable ? "1" : "0"));
			map.put("editable", (state.editable ? "1" : "0"));
			info.add(map);
		}
		upload("/bizstate/update", HTTP_REQUEST_BIZ_STATE_UPLOAD, info, null);
	}

	private void downloadBizStateData() {
		// Sends only the token, with no data. The response is a JSON array handled by
		// downloadBizStateHandler.
		proxy.get("/bizstate/checkout", getRequestParams(null), getHttpResponseHandle(HTTP_REQUEST_BIZ_STATE_DOWNLOAD));
	}

	private void uploadCheckinData() {
		List<Map<String, String>> info = new ArrayList<Map<String, String>>();
		for (CheckinInfo checkinInfo : checkinInfoArray) {
			Map<String, String> infoMap = new HashMap<String, String>();
			infoMap.put("uid", uid);
			infoMap.put("appid", checkinInfo.id);
			infoMap.put("latitude", checkinInfo.latitude + "");
			infoMap.put("longitude", checkinInfo.longitude + "");
			infoMap.put("address", checkinInfo.address);
			// A check-in without a linked biz sends a null bid.
			infoMap.put("bid", checkinInfo.biz == null ? null : checkinInfo.biz.id);
			infoMap.put("signtime", checkinInfo.checkinTime);
			infoMap.put("detail", checkinInfo.detail);
			// The row's local sync state is sent, so the server can tell deletions from other
			// changes.
			infoMap.put("synchState", checkinInfo.syncState + "");

			info.add(infoMap);
		}
		upload("/checkIn/upload", HTTP_REQUEST_CHECKIN_UPLOAD, info, null);
	}

	private void downloadCheckinData() {
		download("/checkIn/download", HTTP_REQUEST_CHECKIN_DOWNLOAD, checkinInfoArray);
	}

	private void uploadCustomerData() {
		List<Map<String, String>> info = new ArrayList<Map<String, String>>();
		for (Customer customer : customerArray) {
			Map<String, String> infoMap = new HashMap<String, String>();
			infoMap.put("uid", uid);
			infoMap.put("appid", customer.id);
			infoMap.put("chName", customer.chineseName);
			infoMap.put("enName", customer.englishName);
			infoMap.put("avatarUrl", customer.avatar);
			infoMap.put("birthday", customer.birthday);
			infoMap.put("email1st", customer.emailAddress);
			infoMap.put("email2nd", customer.email2nd);
			infoMap.put("email3rd", customer.email3rd);
			infoMap.put("company", customer.company);
			infoMap.put("department", customer.department);
			infoMap.put("job", customer.job);
			infoMap.put("mobilephone", customer.mobilePhone);
			infoMap.put("homephone", customer.homePhone);
			infoMap.put("officephone", customer.officePhone);
			infoMap.put("fax", customer.faxPhone);
			infoMap.put("otherPhone1st", customer.otherPhone1st);
			infoMap.put("otherPhone2nd", customer.otherPhone2nd);
			infoMap.put("otherPhone3rd", customer.otherPhone3rd);
			infoMap.put("companyAddress", customer.companyAddress);
			infoMap.put("companyWebsite", customer.companyWebsite);
			infoMap.put("createtime", customer.createTime + "");
			infoMap.put("updatetime", customer.updateTime + "");
			infoMap.put("businessCardId", customer.nameCardId);
			infoMap.put("remark", customer.remark);
			infoMap.put("synchState", customer.syncState + "");

			info.add(infoMap);
		}

		// Returns null when there is nothing to zip, and upload then posts without a file.
		File zip = uploadAvatarImage();
		upload("/customer/upload", HTTP_REQUEST_CUSTOMER_UPLOAD, info, zip);
	}

	private void downloadCustomerData() {
		download("/customer/download", HTTP_REQUEST_CUSTOMER_DOWNLOAD, customerArray);
	}

	private void uploadBizData() {
		List<Map<String, String>> info = new ArrayList<Map<String, String>>();
		for (Biz biz : bizArray) {
			Map<String, String> infoMap = new HashMap<String, String>();
			infoMap.put("uid", uid);
			infoMap.put("appid", biz.id);
			infoMap.put("bizname", biz.name);
			// Flags and states are sent in server form: important becomes 1 or 0, and bizState 0
			// is sent as 1.
			infoMap.put("important", (biz.important ? 1 : 0) + "");
			infoMap.put("remindtime", biz.remindTime + "");
			infoMap.put("bizstate", (biz.bizState + 1) + "");
			infoMap.put("updatetime", biz.updateTime + "");
			infoMap.put("remark", biz.remark);
			infoMap.put("synchState", biz.syncState + "");

			info.add(infoMap);
		}
		upload("/business/upload", HTTP_REQUEST_BIZ_UPLOAD, info, null);
	}

	private void downloadBizData() {
		download("/business/download", HTTP_REQUEST_BIZ_DOWNLOAD, bizArray);
	}

	private void uploadBizCardData() {
		List<Map<String, String>> info = new ArrayList<Map<String, String>>();
		for (NameCard bizcard : bizcardArray) {
			Map<String, String> infoMap = new HashMap<String, String>();
			infoMap.put("uid", uid);
			infoMap.put("appid", bizcard.id);
			infoMap.put("chName", bizcard.chineseName);
			infoMap.put("enName", bizcard.englishName);
			infoMap.put("birthday", bizcard.birthday);
			infoMap.put("cardUrl", bizcard.cardPic);
			infoMap.put("email1st", bizcard.emailAddress);
			infoMap.put("email2nd", bizcard.email2nd);
			infoMap.put("email3rd", bizcard.email3rd);
			infoMap.put("company", bizcard.company);
			infoMap.put("department", bizcard.department);
			infoMap.put("job", bizcard.job);
			infoMap.put("mobilephone", bizcard.mobilePhone);
			infoMap.put("homephone", bizcard.homePhone);
			infoMap.put("officephone", bizcard.officePhone);
			infoMap.put("fax", bizcard.faxPhone);
			infoMap.put("otherPhone1st", bizcard.otherPhone1st);
			infoMap.put("otherPhone2nd", bizcard.otherPhone2nd);
			infoMap.put("otherPhone3rd", bizcard.otherPhone3rd);
			infoMap.put("companyAddress", bizcard.companyAddress);
			infoMap.put("createtime", bizcard.createTime + "");
			infoMap.put("updatetime", bizcard.updateTime + "");
			infoMap.put("synchState", bizcard.syncState + "");

			info.add(infoMap);
		}

		File bizcard = uploadBizcardImage();
		upload("/busCard/upload", HTTP_REQUEST_BIZ_CARD_UPLOAD, info, bizcard);
	}

	private void downloadBizCardData() {
		download("/busCard/download", HTTP_REQUEST_BIZ_CARD_DOWNLOAD, bizcardArray);
	}

	// 打包上传头像图片
	private File uploadAvatarImage() {
		File avatarZip = null;
		// Zips only when this user's avatar folder exists and at least one customer has an avatar
		// path. Otherwise null is returned.
		File avatars = PhotoPathUtil.getPhotoFullName(Constants.AVATAR_PHOTO_PATH + File.separator + uid);

		if (avatars.exists()) {
			List<File> fileList = new ArrayList<File>();

			for (Customer customer : customerArray) {
				if (TextUtils.isEmpty(customer.avatar)) {
					continue;
				}

				// Each customer's stored avatar value is resolved to a full path through
				// PhotoPathUtil.
				File avatar = PhotoPathUtil.getPhotoFullName(customer.avatar);
				fileList.add(avatar);
			}

			if (!fileList.isEmpty()) {
				try {
					/***************** 零时文件夹创建与验证 ****************/
					File temp = PhotoPathUtil.getPhotoFullName(Constants.BNOTE_CACHE_TEMP);
					// The archive sits in the cache temp folder. Its parent folders and the file
					// itself are created first if they are missing.
					avatarZip = new File(temp, "avatars.zip");

					File parentFile = avatarZip.getParentFile();
					if (!parentFile.exists()) {
						parentFile.mkdirs();
					}

					if (!avatarZip.exists()) {
						avatarZip.createNewFile();
					}
					/***************** 零时文件夹创建与验证 ****************/

					ZipUtils.zipFiles(fileList, avatarZip, "avatars");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return avatarZip;
	}

	// 打包上传名片图片
	private File uploadBizcardImage() {
		File bizcardZip = null;
		// Follows the same steps as uploadAvatarImage, but starts from the user's name-card folder
		// and each card's cardPic.
		File bizcard = PhotoPathUtil.getPhotoFullName(Constants.BIZ_CARD_PATH + File.separator + uid);
		if (bizcard.exists()) {
			List<File> fileList = new ArrayList<File>();

			for (NameCard card : bizcardArray) {
				if (TextUtils.isEmpty(card.cardPic)) {
					continue;
				}

				File c = PhotoPathUtil.getPhotoFullName(card.cardPic);
				fileList.add(c);
			}

			if (!fileList.isEmpty()) {
				try {

					/***************** 零时文件夹创建与验证 ****************/
					File temp = PhotoPathUtil.getPhotoFullName(Constants.BNOTE_CACHE_TEMP);
					bizcardZip = new File(temp, "avatars.zip");

					File parentFile = bizcardZip.getParentFile();
					if (!parentFile.exists()) {
						parentFile.mkdirs();
					}

					if (!bizcardZip.exists()) {
						bizcardZip.createNewFile();
					}
					/***************** 零时文件夹创建与验证 ****************/

					ZipUtils.zipFiles(fileList, bizcardZip, "avatars");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bizcardZip;
	}

	/**
	 * The body has the form {count, info}. For three rows, count is 3 and info holds the three
	 * maps.
	 */
	private void upload(String url, int whichRequest, List<Map<String, String>> info, File zip) {
		if (!validate()) {
			return;
		}

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("count", info.size());
		data.put("info", info);

		proxy.post(url, getRequestParams(data, zip), getHttpResponseHandle(whichRequest));

		// 删除临时文件
		if (zip != null) {
			if (!LogUtil.isBebug()) {
				try {
					FileUtils.delete(zip);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * For each local synced row, the server receives its appid and syncTime together with the uid.
	 */
	private void download(String url, int whichRequest, List<? extends BaseSyncInfo> dataArray) {
		if (!validate()) {
			return;
		}

		Map<String, Object> data = new HashMap<String, Object>();
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		for (BaseSyncInfo info : dataArray) {
			Map<String, String> appid = new HashMap<String, String>();
			appid.put("appid", info.id);
			appid.put("syncTime", info.syncTime + "");

			list.add(appid);
		}

		data.put("appdata", list);
		data.put("uid", uid);

		proxy.post(url, getRequestParams(data), getHttpResponseHandle(whichRequest));
	}

	/**
	 * Routes one response to its handler by request code.
	 */
	private class HttpCallback extends HttpCallbackAdapter {

		private int whichRequest;

		public HttpCallback(int whichRequest) {
			this.whichRequest = whichRequest;
		}

		@Override
		public void onHttpSuccess(int whichRequest, int statusCode, Header[] headers, HttpResponseBaseInfo responseContent) {
			// A success flag in the response body is checked first. Only upload replies skip JSON
			// parsing, because their data is not read here.
			if (responseContent.isSuccess()) {
				JsonElement element = null;
				HttpResponseStringInfo info = (HttpResponseStringInfo) responseContent;
				if (whichRequest % 2 == 0) {
					String data = info.getData();
					element = jsonParser.parse(data);
				}

				switch (whichRequest) {
				case HTTP_REQUEST_BIZ_UPLOAD: { // biz数据上传
					uploadHandler(info, CLASS_NAME_BIZ);
					break;
				}
				case HTTP_REQUEST_BIZ_DOWNLOAD: { // biz数据下载
					downloadHandler(element, CLASS_NAME_BIZ);
					break;
				}
				case HTTP_REQUEST_CUSTOMER_UPLOAD: { // 客户数据上传
					uploadHandler(info, CLASS_NAME_CUSTOMER);
					break;
				}
				case HTTP_REQUEST_CUSTOMER_DOWNLOAD: { // 客户数据下载
					downloadHandler(element, CLASS_NAME_CUSTOMER);
					break;
				}
				case HTTP_REQUEST_CHECKIN_DOWNLOAD: {// 签到数据下载
					downloadHandler(element, CLASS_NAME_CHECKIN);
					break;
				}
				case HTTP_REQUEST_CHECKIN_UPLOAD: { // 签到数据上传
					uploadHandler(info, CLASS_NAME_CHECKIN);
					break;
				}
				case HTTP_REQUEST_BIZ_CARD_UPLOAD: { // 名片数据上传
					uploadHandler(info, CLASS_NAME_BIZCARD);
					break;
				}
				case HTTP_REQUEST_BIZ_CARD_DOWNLOAD: { // 名片数据下载
					downloadHandler(element, CLASS_NAME_BIZCARD);
					break;
				}

				case HTTP_REQUEST_BIZ_STATE_DOWNLOAD: {
					downloadBizStateHandler(element);
					break;
				}

				case HTTP_REQUEST_BIZ_STATE_UPLOAD: {
					uploadHandler(info, CLASS_NAME_BIZ_STATE);
					break;
				}

				default:
					break;
				}
			} else {
				int errorCode = responseContent.getRet();

				// Ret 2 means the session is ended. The account is logged out, the task is
				// cancelled, the login screen is opened with CLEAR_TOP, and the current activity
				// is finished. After cancel, AsyncTask calls onCancelled in place of
				// onPostExecute, so the completion broadcast is not sent.
				if (errorCode == 2) {// token is invalid.
					LogUtil.d(TAG, responseContent.getMsg());

					mAccount.logout(); // clean account info
					if (!isCancelled()) {
						cancel(true);
					}

					JTIntent intent = new JTIntent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setClass(mActivity, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mActivity.startActivity(intent);
					mActivity.finish();
				}
			}

		}

		@Override
		public int getWhichRequest() {
			return whichRequest;
		}
	}

	/**
	 * Builds a string-typed response handler, so onHttpSuccess can cast the response to
	 * HttpResponseStringInfo.
	 */
	private IHttpResponseHandle getHttpResponseHandle(int whichRequest) {
		HttpHelper.ResponseHandlerBuilder builder = new HttpHelper.ResponseHandlerBuilder();
		builder.setBuildType(HttpHelper.BuildType.BUILD_TYPE_STRING);
		builder.setCallback(new HttpCallback(whichRequest));

		return builder.build();
	}

	/**
	 * The data is added as JSON under "data" only when it is non-null. The token is always added.
	 */
	private JTHttpRequestParams getRequestParams(Object data) {
		JTHttpRequestParams params = new JTHttpRequestParams();
		if (data != null) {
			params.putJsonData("data", data);
		}
		params.put("token", token);

		return params;
	}

	/**
	 * Same as the one-argument form, and also attaches the archive as "zipFile" when one is given.
	 */
	private JTHttpRequestParams getRequestParams(Object data, File zip) {
		JTHttpRequestParams params = new JTHttpRequestParams();
		if (data != null) {
			params.putJsonData("data", data);
		}

		if (zip != null) {
			params.put("zipFile", zip);
		}
		params.put("token", token);

		return params;
	}

	/**
	 * A missing key gives null or 0 instead of failing.
	 */
	private String getStringFromJsonElement(JsonElement e) {
		return (e == null ? null : e.getAsString());
	}

	private int getIntFromJsonElement(JsonElement e) {
		return (e == null ? 0 : e.getAsInt());
	}

	@SuppressWarnings("unchecked")
	private String toLowerCaseKeyJson(JsonObject json) {
		Type type = new TypeToken<Map<String, String>>() {
		}.getType();
		Map<String, String> map = mGson.fromJson(json, type);
		Map<String, String> result = new HashMap<String, String>();
		Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			String key = entry.getKey();
			key = key.toLowerCase(Locale.US);
			result.put(key, entry.getValue());
		}

		return mGson.toJson(result);
	}

	/**
	 * Requests are skipped when the account has no uid.
	 */
	private boolean validate() {
		return !TextUtils.isEmpty(mAccount.getUid());
	}

	@Override
	protected Void doInBackground(Void... params) {
		// All sync steps run in order on the background thread.
		distributeSyncEvent();

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		// Dismisses the dialog opened in the constructor, then tells local listeners that the sync
		// has finished.
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		JTIntent intent = new JTIntent("android.intent.action.SYNC_DATA_COMPLETE");
		LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
}
