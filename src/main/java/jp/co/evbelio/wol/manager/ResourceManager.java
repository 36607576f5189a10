/*
 * Holds the server-provided resource JSON in one process-wide instance and answers lookups against
 * it: URLs from its "urlList" object, purchase notice strings from the top level, and product
 * records from "purchaseList". init must run before getInstance, which otherwise throws. init also
 * resets the SKU detail list that setSkuDetails fills; getPurchaseItems checks that list for a
 * store price before falling back to the record's own price. saveNotification turns
 * "guildBattleSchedule" entries, dated by the stored server time, into local-time alarm slots in
 * SharedPreferences, and getTipsContent passes the "tips" entries to LoadingViewManager.
 */
package jp.co.evbelio.wol.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.vending.billing.util.SkuDetails;
import com.renvirio.wolnew.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import jp.co.evbelio.wol.gcm.BladeNotificationService;
import jp.co.evbelio.wol.gcm.NotificationItem;
import jp.co.evbelio.wol.purchase.PurchaseItem;
import jp.co.evbelio.wol.resource.Decompress;
import jp.co.tordalix.util.Trace;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceManager {
	public static final String URL_KEY_STAFF = "url_staff";
	public static final String URL_KEY_SHOP = "url_shop";
	public static final String URL_KEY_QUEST = "url_quest";
	public static final String URL_KEY_MISSION = "url_mission";
	public static final String URL_KEY_TRADE = "url_trade";
	public static final String URL_KEY_RAID = "url_raid";
	public static final String URL_KEY_BATTLE = "url_battle";
	public static final String URL_KEY_COLLECTION = "url_collection";
	public static final String URL_KEY_PARTY = "url_party";
	public static final String URL_KEY_FRIEND = "url_friend";
	public static final String URL_KEY_GUILD = "url_guild";
	public static final String URL_KEY_PROFILE = "url_profile";
	public static final String URL_KEY_ITEM = "url_item";
	public static final String URL_KEY_SELL = "url_sell";
	public static final String URL_KEY_SUMMON = "url_summon";
	public static final String URL_KEY_FUSION = "url_fusion";
	public static final String URL_KEY_HOME = "url_home";
	public static final String URL_KEY_OPEN_URL = "open_url";
	public static final String URL_KEY_HELP = "url_help";
	public static final String URL_KEY_RANKING = "url_ranking";

	// for purchase parameters
	public static final String URL_KEY_PURCHASE_REQUEST = "purchase_req_url";
	public static final String URL_KEY_PURCHASE_COMPLETE = "purchase_iap_url";
	public static final String URL_KEY_PURCHASE_ERROR = "purchase_error_url";

	// for purchase notice message
	public static final String PURCHASE_NOTICE_MESSAGE = "purchaseNoticeMessage";
	public static final String PURCHASE_NOTICE_TITLE = "purchaseNoticeTitle";

	// for Block and ban
	public static final String KEY_IS_BAN_PLAYER = "isBan";
	public static final String KEY_IS_BLOCK_DEVICE = "isBlock";

	/**
	 * Created by the first init and kept afterwards; each later init overwrites its fields rather
	 * than making a new object, so references already taken from getInstance see the new
	 * resources.
	 */
	private static ResourceManager s_instance;
	/**
	 * Directory that storeResourceFile unzips into, taken from the Context's cache directory in
	 * init.
	 */
	private File m_cacheDir;

	JSONObject m_jsonResources;
	/**
	 * saveNotification reads only the date part of this string, the text before the first 'T', 'Z'
	 * or space, split on '-' into year, month and day.
	 */
	private String mServerTime;
	/**
	 * Replaced by an empty list on every init, so any details added before a re-init are dropped.
	 */
	private List<SkuDetails> mSkuDetails=null;

	/**
	 * インスタンスの初期化
	 *
	 */
	public static void init(Context context, JSONObject resources, String servertime) {
		if(s_instance==null){
			s_instance = new ResourceManager();
		}

		s_instance.m_jsonResources = resources;
		s_instance.m_cacheDir = context.getCacheDir();
		s_instance.mSkuDetails = new ArrayList<SkuDetails>();
		s_instance.mServerTime=servertime;
	}

	/**
	 * インスタンスの取得
	 * @return ResourceManager
	 */
	public static ResourceManager getInstance() {
		if (s_instance == null) {
			throw new RuntimeException("Resource is not instantiate yet.");
		}
		return s_instance;
	}

	/**
	 * 初期化されたかどうかを検査
	 * @return true：初期化済み false:未初期化
	 */
	public static boolean isInitialize() {
		return s_instance != null;
	}

	public JSONObject getResources() {
		return m_jsonResources;
	}

	/**
	 * 指定されたkeyに該当するURLを返す
	 */
	public String getUrl(String key) {
		if (key == null || "".equals(key))
			throw new IllegalArgumentException("key cannot be empty.");
		String value = null;

		// urlListの中にあるものかどうか
		try {
			// A missing "urlList" or a missing key throws JSONException, which is swallowed here,
			// so callers get null instead of an exception.
			value = getResources().getJSONObject("urlList").getString(key);
		} catch (JSONException e) {
		}

		return value;
	}

	/**
	 * 指定されたkey(呼び出し元と確認の事)に該当する値を返す
	 */
	public String getPurchaseNotice(String key) {
		if (key == null || "".equals(key))
			throw new IllegalArgumentException("key cannot be empty.");
		String value = null;

		try {
			// Unlike getUrl, this reads the key at the top level of the resources, for example
			// PURCHASE_NOTICE_MESSAGE; a missing key gives null.
			value = getResources().getString(key);
		} catch (JSONException e) {
		}

		return value;
	}

	/**
	 * Returns null when resources or "purchaseList" are absent or any record fails to parse, and a
	 * list otherwise, so callers must handle null separately from an empty list.
	 */
	public List<PurchaseItem> getPurchaseItems() {
		try {
			List<PurchaseItem> ret = new ArrayList<PurchaseItem>();

			if (getResources() != null) {
				if (!getResources().isNull("purchaseList")) {
					JSONObject list = getResources().getJSONObject("purchaseList");
					Log.d("ShopLog",list.toString());
					// Records are fetched by the generated names record0 to record(length-1), so
					// the keys must be numbered without gaps from zero; a gap makes getJSONObject
					// throw and the whole method returns null.
					int length = list.length();
					for (int i = 0; i < length; i++) {
						String recordname = String.format("record%d", i);
						JSONObject recordObj = list.getJSONObject(recordname);
						String price = null;
						// The loop does not stop at a match, so if several details share a
						// product_id the last one's price is used.
						for(int j=0;j<mSkuDetails.size();j++){
							if(recordObj.getString("product_id").equals(mSkuDetails.get(j).getSku())){
								price = mSkuDetails.get(j).getPrice();
							}
						}
						if(price!=null){
							ret.add(new PurchaseItem(recordObj.getString("product_id"), recordObj.getString("product_name"), price));
						}else{
							// With no store price for this product, getPrice formats the record's
							// own price instead.
							ret.add(new PurchaseItem(recordObj.getString("product_id"), recordObj.getString("product_name"), getPrice(recordObj)));
						}
					}
				} else {
					ret = null;
				}
			} else {
				ret = null;
			}
			return ret;
		} catch (JSONException e) {
			Trace.log(Log.ERROR, "", e);
			return null;
		}
	}

	/**
	 * A null argument is ignored; duplicates are not checked, so calling again with the same SKU
	 * appends a second entry.
	 */
	public void setSkuDetails(SkuDetails skuDetails) {
		if (skuDetails != null) {
			this.mSkuDetails.add(skuDetails);
		}
	}

	/**
	 * Returns the first detail whose SKU equals the argument, or null; sku must not be null
	 * because equals is called on it.
	 */
	public SkuDetails getSkuDetails(String sku) {
		SkuDetails result;
		for (int i = 0; i < mSkuDetails.size(); i++) {
			if (sku.equals(mSkuDetails.get(i).getSku())) {
				result = mSkuDetails.get(i);
				return result;
			}
		}
		result = null;
		return result;
	}


	/**
	 * Strips every non-digit from "price" and regroups the number with commas, so "JPY 1200"
	 * becomes "1,200". If parsing fails, for example on text with no digits, the error is logged
	 * and the raw string already read is kept. Only a missing or empty "price" leads to the
	 * "charge_point" fallback.
	 */
	private String getPrice(JSONObject obj) throws JSONException{
		String price = null;
		try{
			price = obj.getString("price");
			int ret = Integer.parseInt(price.replaceAll("[^0-9]", ""));
			DecimalFormat formatter = new DecimalFormat("#,###");
			price=formatter.format(ret);
		}catch(Exception ex){
			Trace.log(Log.WARN, "Cannot found price property.", ex);
		}
		if(price == null || "".equals(price)) {
			// If "charge_point" is also missing, the JSONException goes to the caller, and
			// getPurchaseItems then returns null.
			price = obj.getString("charge_point");
		}
		return price;
	}

	/**
	 * Scans the purchaseList records by the same record0.. naming for a matching product_id and
	 * returns its raw, unformatted "price". Gives null for a null key, an absent list, no match,
	 * or a logged parse error.
	 */
	public String getPriceHTTP(String price_key) {
		String ret_price = null;
		if(getResources() != null) {
			if (!getResources().isNull("purchaseList")) {
				if(price_key == null) {
					return null;
				}
				try {
					JSONObject list = getResources().getJSONObject("purchaseList");
					int length = list.length();
					for (int i = 0; i < length; i++) {
						String recordname = String.format("record%d", i);
						JSONObject recordObj = list.getJSONObject(recordname);
						if (price_key.equals(recordObj.getString("product_id"))) {
							ret_price = recordObj.getString("price");
							break;
						}
					}
				}catch(JSONException ex){
					Trace.log(Log.ERROR, "", ex);
				}
			}
		}
		return ret_price;
	}

	/**
	 * Same scan as getPriceHTTP, but returns the matching record's "product_name".
	 */
	public String getTitleHTTP(String price_key) {
		String ret_title = null;
		if(getResources() != null) {
			if (!getResources().isNull("purchaseList")) {
				if(price_key == null) {
					return null;
				}
				try {
					JSONObject list = getResources().getJSONObject("purchaseList");
					int length = list.length();
					for (int i = 0; i < length; i++) {
						String recordname = String.format("record%d", i);
						JSONObject recordObj = list.getJSONObject(recordname);
						if (price_key.equals(recordObj.getString("product_id"))) {
							ret_title = recordObj.getString("product_name");
							break;
						}
					}
				}catch(JSONException ex){
					Trace.log(Log.ERROR, "", ex);
				}
			}
		}
		return ret_title;
	}
	public void storeResourceFile(Context context, File file, String versionName, String versionNumber) {
		// The archive is deleted after extraction, so the same File cannot be unpacked a second
		// time.
		Decompress.unzipToCacheFile(file, m_cacheDir);
		file.delete();
	}

	private void removeCacheResource(Context context, String filename) {
	}

	/**
	 * 保存されているはずの全リソースを削除する。
	 */
	public void deleteCacheAllResource(Context context) {
		// Each key in the resource-version preferences is treated as a cached file name: it is
		// removed from the preferences and passed to removeCacheResource. All removals are
		// committed once, at the end.
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_res_version), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		Map<String, ?> map = prefs.getAll();

		if (map.size() > 0) {
			Set<String> set = map.keySet();

			Iterator<String> it = set.iterator();
			while (it.hasNext()) {
				String filename = it.next();
				editor.remove(filename);
				removeCacheResource(context, filename);
			}
			editor.commit();
		}
	}

	/**
	 * 紐付けされた通知アイテムをプリファレンスに保存する
	 */
	public void saveNotification(Context context) {
		// getResources must be non-null here. When there is no schedule, nothing is written and
		// the slots from an earlier call stay as they were.
		if(!getResources().isNull("guildBattleSchedule")){
			// A server time of the form YYYY-MM-DDThh:mm:ssZ becomes "YYYY-MM-DD hh:mm:ss " after
			// the replacements, and the first space-separated part splits into three numeric
			// fields.
			final String[] YYYYMMDD = mServerTime.replaceAll("T", " ").replaceAll("Z", " ").split(" ")[0].split("-");
			final int YYYY = Integer.parseInt(YYYYMMDD[0]);
			final int MM = Integer.parseInt(YYYYMMDD[1]);
			final int DD = Integer.parseInt(YYYYMMDD[2]);
			List<NotificationItem> notifications = new ArrayList<NotificationItem>();
			try {
				JSONObject list = getResources().getJSONObject("guildBattleSchedule");
				int count = list.length();

				for (int i = 0; i < count; i++) {
					// Entries are named game1 to gameN, numbered from one, where N is the object's
					// key count; names that are missing are skipped rather than failing.
					String recordname = String.format("game%d", i + 1);
					if(!list.isNull(recordname)) {
						JSONObject recordObj = list.getJSONObject(recordname);
						Calendar calgmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
						// hh and mm are read as GMT on the server's date and converted through
						// milliseconds to the device zone, so 12:00 GMT becomes 21:00 in a GMT+9
						// zone.
						calgmt.set(YYYY, MM - 1, DD, recordObj.getInt("hh"), recordObj.getInt("mm"));
						long gmttime = calgmt.getTimeInMillis();
						Calendar cal = Calendar.getInstance(TimeZone.getDefault());
						cal.setTimeInMillis(gmttime);
						{
							int len = notifications.size();
							boolean addflag = false;
							// An entry whose local time matches an existing item is merged into it
							// through setWeekly, so each distinct time takes one slot however many
							// weekdays it covers.
							for (int j = 0; j < len; j++) {
								if (notifications.get(j).getHour() == cal.get(Calendar.HOUR_OF_DAY) &&
										notifications.get(j).getMinute() == cal.get(Calendar.MINUTE)) {
									notifications.get(j).setWeekly(recordObj.getString("weekday"));
									addflag = true;
									break;
								}
							}
							if (!addflag) {
								// Weekday text other than the seven three-letter names leaves the
								// mask at 0.
								int weekly = 0;
								if (recordObj.getString("weekday").equals("sun")) {
									weekly |= BladeNotificationService.WEEKLY_SUNDAY;
								}else if(recordObj.getString("weekday").equals("mon")){
									weekly |= BladeNotificationService.WEEKLY_MONDAY;
								}else if(recordObj.getString("weekday").equals("tue")){
									weekly |= BladeNotificationService.WEEKLY_TUESDAY;
								}else if(recordObj.getString("weekday").equals("wed")){
									weekly |= BladeNotificationService.WEEKLY_WEDNESDAY;
								}else if(recordObj.getString("weekday").equals("thu")){
									weekly |= BladeNotificationService.WEEKLY_THURSDAY;
								}else if(recordObj.getString("weekday").equals("fri")){
									weekly |= BladeNotificationService.WEEKLY_FRIDAY;
								}else if(recordObj.getString("weekday").equals("sat")){
									weekly |= BladeNotificationService.WEEKLY_SATURDAY;
								}
								notifications.add(new NotificationItem(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), weekly, recordObj.getString("message")));
							}
						}
					}
				}
			}catch(JSONException ex) {
				Trace.log(Log.ERROR, "Notification: ", ex);
				return;
			}
			String name = context.getString(R.string.prefs_app_name);
			SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
			int noticenum = 0;
			String dataName = "";
			SharedPreferences.Editor editor = prefs.edit();
			// Before filling the slots, each slot key is mapped to the name of that slot's own
			// preferences file.
			editor.putString(context.getString(R.string.pref_notification_key1), context.getString(R.string.pref_notification_data1));
			editor.putString(context.getString(R.string.pref_notification_key2), context.getString(R.string.pref_notification_data2));
			editor.putString(context.getString(R.string.pref_notification_key3), context.getString(R.string.pref_notification_data3));
			editor.putString(context.getString(R.string.pref_notification_key4), context.getString(R.string.pref_notification_data4));
			editor.putString(context.getString(R.string.pref_notification_key5), context.getString(R.string.pref_notification_data5));
			editor.commit();
			// There are five slots; a sixth time would overwrite the fifth's data.
			for (int k = 0; k < notifications.size() && k < BladeNotificationService.ALARM_LOOPCOUNT; k++) {
				// Slot k gets its NOTICE_DATA bit set in noticenum and writes the k-th item into
				// its own preferences file.
				switch (k) {
					case 0: noticenum |= BladeNotificationService.NOTICE_DATA1_ON; dataName = context.getString(R.string.pref_notification_data1); break;
					case 1: noticenum |= BladeNotificationService.NOTICE_DATA2_ON; dataName = context.getString(R.string.pref_notification_data2); break;
					case 2: noticenum |= BladeNotificationService.NOTICE_DATA3_ON; dataName = context.getString(R.string.pref_notification_data3); break;
					case 3: noticenum |= BladeNotificationService.NOTICE_DATA4_ON; dataName = context.getString(R.string.pref_notification_data4); break;
					case 4: noticenum |= BladeNotificationService.NOTICE_DATA5_ON; dataName = context.getString(R.string.pref_notification_data5); break;
				}
				SharedPreferences pref_list = context.getSharedPreferences(dataName, Context.MODE_PRIVATE);
				SharedPreferences.Editor dataEditer = pref_list.edit();
				dataEditer.putInt(context.getString(R.string.pref_notice_hour_key), notifications.get(k).getHour());
				dataEditer.putInt(context.getString(R.string.pref_notice_minue_key), notifications.get(k).getMinute());
				dataEditer.putInt(context.getString(R.string.pref_notice_weekly_key), notifications.get(k).getWeekly());
				// The title comes from the app_name string in a different R class, not from the
				// schedule.
				dataEditer.putString(context.getString(R.string.pref_notice_title_key), context.getString(com.lorreto.R.string.app_name));
				dataEditer.putString(context.getString(R.string.pref_notice_message_key), notifications.get(k).getMessage());
				dataEditer.commit();
			}
			editor = prefs.edit();
			// The bit mask, written after the slot files, tells which slots hold current data; a
			// slot not filled this time keeps its old values but has its bit cleared.
			editor.putInt(context.getString(R.string.pref_notice_data_num), noticenum);
			editor.commit();
		}
	}
	public void getTipsContent(){
		// Each key/value pair under "tips" is handed to LoadingViewManager; if parsing fails
		// partway, the error is logged and the tips already handed over stay added.
		if(!getResources().isNull("tips")){
			try {
				JSONObject list = getResources().getJSONObject("tips");
				Iterator<String> itr = list.keys();
				while (itr.hasNext()) {
					String key = itr.next();
					String tips = list.getString(key);
					LoadingViewManager.getInstance().addTips(key, tips);
				}
			}catch(JSONException ex){
				Trace.log(Log.ERROR, "Notification: ", ex);
			}
		}

	}
}
