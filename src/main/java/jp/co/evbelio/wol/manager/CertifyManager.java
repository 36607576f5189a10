/*
 * Runs the startup certification on a background AsyncTask and reports one int code to a
 * BladeCertifyListener. The task fetches init data, following one redirect, and stops with
 * update-required or maintenance; otherwise it requests the shared key, server time and reward
 * flag, posts auth, checks for a blocked device, loads resources into ResourceManager and checks
 * for a ban. Results stay on the singleton for getInitializeObject, getAuthObject and
 * getValidReward. The static init URL and screen heights must be set before startCertify.
 * onPostExecute replaces the result when the device clock runs an hour or more past server time.
 */
package jp.co.evbelio.wol.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import jp.co.evbelio.wol.api.BladeApiClient;
import jp.co.evbelio.wol.api.BladeApiException;
import jp.co.evbelio.wol.events.BladeCertifyListener;
import jp.co.evbelio.wol.util.BladeCryptoException;
import jp.co.tordalix.util.Trace;

import org.json.JSONException;
import org.json.JSONObject;

public class CertifyManager {
    public static final int CERTIFY_SUCCESS = 0;
    public static final int CERTIFY_ERROR_NETWORK = 1;
    public static final int CERTIFY_ERROR_SERVERTIME = 2;
    public static final int CERTIFY_ERROR_REQUIRE_UPDATE = 3;
    public static final int CERTIFY_ERROR_MAINTENANCE = 4;
    public static final int CERTIFY_BAN_PLAYER = 5;
    public static final int CERTIFY_BLOCK_DEVICE = 6;

    /**
     * Failures are returned as a detail bit ORed with CERTIFY_ERROR_NETWORK: an API exception
     * gives 16 | 1 = 17, a crypto exception 32 | 1 = 33 and a JSON exception 64 | 1 = 65, so bit 1
     * marks any network-stage failure.
     */
    public static final int CERTIFY_ERROR_NETWORK_EXCEPTION = 16;
    public static final int CERTIFY_ERROR_EXCEPTION = 52000;
    public static final int CERTIFY_ERROR_NETWORK_CRYPTOEXCEPTION = 32;
    public static final int CERTIFY_ERROR_CRYPTOEXCEPTION = 52100;
    public static final int CERTIFY_ERROR_NETWORK_JSONEXCEPTION = 64;
    public static final int CERTIFY_ERROR_JSONEXCEPTION = 52200;

    private static CertifyManager sSingleton;
    /**
     * Init API URL override; doInBackground uses it in debug builds when set, and in focus-group
     * test mode.
     */
    private static String sInitUrl;
    /**
     * Heights sent with every init API call; zero until setScreenHeight runs.
     */
    private static int mFullScreenHeight, mScreenHeight;
    private static String sMaintenanceUrl;

    private String mServerTime;
    private JSONObject mInitJsonObj;
    private JSONObject mAuthJsonObj;
    /**
     * Null until a task reaches the key step, then false unless the key response has
     * reward_android equal to "true".
     */
    private Boolean mValidReward;

    /**
     * Creates the singleton if needed and sets its init JSON, which the next task run overwrites.
     */
    public static void init(JSONObject jsonInitialize) {
        if (sSingleton == null) {
            sSingleton = new CertifyManager();
        }
        sSingleton.mInitJsonObj = jsonInitialize;
    }

    public static CertifyManager getInstance() {
        if (sSingleton == null) {
            sSingleton = new CertifyManager();
        }
        return sSingleton;
    }

    public static void setInitUrl(String initUrl) {
        sInitUrl = initUrl;
    }

    public static void setMaintenanceUrl(String maintenanceUrl) {
        sMaintenanceUrl = maintenanceUrl;
    }

    public static String getMaintenanceUrl() {
        return sMaintenanceUrl;
    }

    public static void setScreenHeight(int fullScreenHeight, int screenHeight) {
        mFullScreenHeight = fullScreenHeight;
        mScreenHeight = screenHeight;
    }

    /**
     * An inner class, so doInBackground writes the server time, init and auth JSON of the
     * CertifyManager that created it; tasks running at once would share those fields.
     */
    public class CertifyAsyncTask extends AsyncTask<Void, Integer, Integer> {
        private Context mContext;
        private BladeCertifyListener mListener;

        public CertifyAsyncTask(Context context) {
            mContext = context;
        }

        public void setListener(BladeCertifyListener listener) {
            mListener = listener;
        }

        /**
         * These wrappers do nothing without a listener; this task itself only calls
         * callCertifyFinished.
         */
        public void callCertifyFinished(int errorCode) {
            if (mListener != null) {
                mListener.certifyFinished(errorCode);
            }
        }

        public void callCertifyError() {
            if (mListener != null) {
                mListener.certifyError();
            }
        }

        public void callCertifyProgress(Integer... progress) {
            if (mListener != null) {
                mListener.certifyProgress(progress);
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int ret = CERTIFY_SUCCESS;
            // Only this run's server time counts in onPostExecute.
            mServerTime = null;
            try {
                BladeApiClient api = new BladeApiClient(mContext);

                // 初期化 API の呼び出し
                if (Trace.isDebug() && sInitUrl != null) {
                    mInitJsonObj = api.getInitInformation(sInitUrl, mFullScreenHeight, mScreenHeight);
                } else if (Trace.isFocusGroupTest()) {
                    mInitJsonObj = api.getInitInformation(sInitUrl, mFullScreenHeight, mScreenHeight);
                } else {
                    mInitJsonObj = api.getInitInformation(mFullScreenHeight, mScreenHeight);
                }

                // 初期化 API にリダイレクト URL アクセス
                if (!mInitJsonObj.isNull("redirect_url")) {
                    String redirectUrl = mInitJsonObj.getString("redirect_url");

                    mInitJsonObj = api.getInitInformation(redirectUrl, mFullScreenHeight, mScreenHeight);
                }

                // API(init)の実行結果がバージョンアップのオプション設定なら「is_require_update」は「true」がセット
                // APPLI側は バージョンアップのアプリ配布先のURLを表示し次の処理をさせない
                if (mInitJsonObj.getString("is_require_update").equals("true")) {
                    // 「バージョンアップすることを通知」から処理を抜ける
                    ret = CERTIFY_ERROR_REQUIRE_UPDATE;
                    // 初期化URLからメンテURLを取得
                } else if (mInitJsonObj.getString("is_maintenance").equals("true")) {
                    String url = mInitJsonObj.getString("maintenance_url");
                    setMaintenanceUrl(url);

                    // メンテナンス中であることを通知
                    ret = CERTIFY_ERROR_MAINTENANCE;
                } else {

                    // INIT で取得した init_url にアクセス
                    String startUrl = mInitJsonObj.getString("init_url");

                    // RSA 公開鍵リクエスト(共通鍵の取得)
                    JSONObject hashJson = api.postRSAPublickey(startUrl);

                    // 共通鍵の設定
                    RsaKeyManager manager = RsaKeyManager.getInstance();
                    manager.setSharedKey(hashJson.getString("hash"), mContext);
                    // gmt feeds the clock check in onPostExecute; it stays null if any earlier
                    // step threw or returned.
                    mServerTime = hashJson.getString("gmt");

                    // 広告表示許可の設定
                    setValidReward(false);
                    if (!hashJson.isNull("reward_android")) {
                        String rewardValid = hashJson.getString("reward_android");
                        if (rewardValid != null && rewardValid.equals("true")) {
                            setValidReward(true);
                        }
                    }

                    // 次のアクセスに必要なURIを取得(認証用)
                    String authUrl = hashJson.getString("url");

                    // 認証応答データ取得
                    mAuthJsonObj = api.postAuth(authUrl);

                    // 端末がブロックされているかを確認
                    if (mAuthJsonObj.getBoolean("isBlock")) {
                        ret = CERTIFY_BLOCK_DEVICE;
                    } else {
                        // リソース取得(全取得)
                        String resUrl = mAuthJsonObj.getString("resources");
                        JSONObject jsonRes = api.getResources(resUrl);

                        // ResourceManagerの初期化
                        ResourceManager.init(mContext, jsonRes, mServerTime);
                        api.shutdownHttpAPI();

                        // The ban check follows ResourceManager.init, so a banned player's
                        // resources are still loaded.
                        if (jsonRes.getBoolean("isBan")) {
                            ret = CERTIFY_BAN_PLAYER;
                        }
                    }
                }
            } catch (BladeApiException e) {
                Trace.log(Log.ERROR, "", e);
                ret = CERTIFY_ERROR_NETWORK_EXCEPTION | CERTIFY_ERROR_NETWORK;
            } catch (BladeCryptoException e) {
                Trace.log(Log.ERROR, "", e);
                ret = CERTIFY_ERROR_NETWORK_CRYPTOEXCEPTION | CERTIFY_ERROR_NETWORK;
            } catch (JSONException e) {
                Trace.log(Log.ERROR, "", e);
                ret = CERTIFY_ERROR_NETWORK_JSONEXCEPTION | CERTIFY_ERROR_NETWORK;
            }

            return ret;
        }

        /**
         * Runs on the UI thread. When this run read a server time, a failed clock check replaces
         * any other result, including error codes.
         */
        @Override
        protected void onPostExecute(Integer result) {
            // サーバーとの時刻のずれを確認する
            if (mServerTime != null &&
                    !isValidLocalTime(mServerTime)) {
                result = CERTIFY_ERROR_SERVERTIME;
            }
            callCertifyFinished(result);
        }
    }

    /**
     * 認証を行う
     * @param context
     * @param listener certifyFinishedが呼ばれるインターフェース
     * @return AsyncTask
     */
    public CertifyAsyncTask startCertify(Context context, BladeCertifyListener listener) {
        // Returns the running task so callers can keep or cancel it; per AsyncTask rules this must
        // be called on the UI thread.
        CertifyAsyncTask certifyTask = new CertifyAsyncTask(context);
        certifyTask.setListener(listener);
        certifyTask.execute();
        return certifyTask;
    }

    public JSONObject getInitializeObject() {
        return mInitJsonObj;
    }

    public JSONObject getAuthObject() {
        return mAuthJsonObj;
    }

    public void setValidReward(Boolean flag) {
        mValidReward = flag;
    }

    public Boolean getValidReward() {
        return mValidReward;
    }

    /**
     * Parses the server time as GMT "yyyy-MM-dd HH:mm:ss" and passes only when device time is less
     * than one hour after it; a device clock behind the server passes. Example: server 12:00:00,
     * device 12:59:59 passes, 13:00:00 fails. An unparsable string logs and fails.
     */
    private boolean isValidLocalTime(String serverTime) {
        boolean success = false;
        if (serverTime != null) {
            long diff = 60 * 60 * 1000; // 1時間のミリ秒

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            long currentTimeInLong = calendar.getTime().getTime();

            SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            serverDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                long ServerTimeLong = serverDateFormat.parse(serverTime).getTime();

                if (currentTimeInLong < ServerTimeLong + diff) {
                    success = true;
                }

            } catch (ParseException e) {
                Trace.log(Log.ERROR, "", e);
            }
        }
        return success;
    }

}
