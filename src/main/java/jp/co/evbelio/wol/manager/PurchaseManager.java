/*
 * Runs in-app billing through one shared IabHelper, built lazily inside a process-wide singleton.
 * init creates the helper with a public key chosen by package name and starts setup. It then
 * queries the inventory for the product ids listed by ResourceManager. The inventory callback
 * stores SkuDetails and passes any owned purchases to notifyPurchaseCompleted, or reports success
 * when there are none. notifyRequestPurchase launches the store's purchase flow, and the hosting
 * Activity must pass its onActivityResult data to continuePurchaseFlow so the purchase callback
 * can fire. mFinishedListener is single-shot: it is cleared after its first callback, and while it
 * is set a new purchase request is refused.
 */
package jp.co.evbelio.wol.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.interface_sdk.Interface_SDK;
import com.renvirio.wolnew.R;

import java.util.ArrayList;
import java.util.List;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.fragment.BladePurchaseFragment;
import jp.co.evbelio.wol.purchase.PurchaseItem;
import jp.co.tordalix.util.Trace;

/**
 * Manager of Purchase
 * 課金処理を統括する。
 */
public class PurchaseManager
{
    /** Application Context */
    private Context         mAppContext;

    /** デバッグ用タグ */
    public static final String TAG               = "PurchaseManaager";

    /** 購入結果 ： 処理中  */
    public static final int RESULT_RUNNING       = -4;
    /** 購入結果 ： アイテム受け入れ済み */
    public static final int RESULT_ACCEPT        = -5;
    /** 購入結果 ： 購入失敗 */
    public static final int RESULT_FAILED        = -1;
    /** 購入結果 ： 購入処理未初期化 */
    public static final int RESULT_NOT_INITIALIZED = -2;
    /** 購入結果 ： 購入処理未サポート */
    public static final int RESULT_NOT_SUPPORTED = -3;

    /**
     * Receives the outcome of the current init or purchase request. It is cleared after one
     * callback, and notifyRequestPurchase uses its non-null state as a busy flag.
     */
    private OnFinishedListener mFinishedListener = null;
    /** Billing Supportモジュール*/
    //IAB utils
    IabHelper mIabHelper;
    /** 実行中のPurchase Flowとの区別用定数*/
    //Google IABUtill用
    public static final int RC_REQUEST = 10001;

    /**
     * Product id of the latest purchase request, set in notifyRequestPurchase; nothing in this
     * class reads it.
     */
    public String mProductId;

    /**
     * Passed as the timeout argument to every Interface_SDK.payConnect call.
     */
    public static final int TRADE_TIME_OUT = 20000;

    /**
     * Selected in init when the package name matches R.string.package_name_tw.
     */
    static final String BASE64_ENCODED_PUBLICKEY_TW = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqtt8pkVREwL6umNYWZ0YDopwqTVjCBcBPXFM8QlBKCrl6X01NykvLzrWR77VoFaa+9ov6gBBUGjVbQrqzKtOFn4SLQFLbmwg4DpH4mfLiNsptrbuEMytChCt4iuGNQL4GYLtUnXTYuBpm4Z8c445tmI3Qr+nLv/qOg/oklacwuCjJhWVdEVhdrJXRuK6j1B2gttglt1K9necUaQc8li2TtnWm3igNFzBTCIeeEn1gJav4sBkwogijO+AFgeoyOCg4BZwK1pXfVa1UgOn61TcYvZUBFgPx3uHkr0IhMWcSDt2a+H0Pfsa7aPNgoo3bAgn8n0H9zWJBJbt6QEXyanEkwIDAQAB";
    static final String BASE64_ENCODED_PUBLICKEY_JA = "";
    static final String BASE64_ENCODED_PUBLICKEY_EN = "";


    /**
     * Created on the first getInstance call and shared by all callers afterwards.
     */
    private static PurchaseManager sSingleton = null;

    /**
     * コンストラクタは空のみ。
     */
    private PurchaseManager()
    {}

    /**
     * Referencing to Instance of PurchaseManager.
     * @return
     */
    public static PurchaseManager getInstance()
    {
        // Later calls return the same instance, so helper and listener state persist between
        // screens.
        if(null == sSingleton)
            sSingleton = new PurchaseManager();
        return sSingleton;
    }

    /**
     * 購入完了を返す
     */
    private Boolean callFinishedSuccessListener(String productId) {
        // Returns true only if a listener was waiting. The listener is cleared, so each registered
        // listener hears at most one outcome.
        Boolean isSuccess;
        if (null != mFinishedListener) {
            mFinishedListener.purchaseSuccess(null);
            mFinishedListener = null;
            isSuccess = true;
        } else {
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * 購入失敗を返す。
     * @param error
     * @return
     */
    private Boolean callFinishedFailedListener(int error) {
        // Same single-shot rule as the success path: returns false when nobody was waiting, and
        // the error code is then dropped.
        Boolean isSuccess;
        if (null != mFinishedListener) {
            mFinishedListener.purchaseFailed(error);
            mFinishedListener = null;
            isSuccess = true;
        } else {
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * 課金処理初期化
     */
    public Boolean init(Activity mainActivity, Context appContext, OnFinishedListener listener)
    {
        mAppContext = appContext;
        // Replaces any pending listener, so whichever init or purchase outcome arrives next
        // reaches this listener.
        mFinishedListener = listener;
        // The first call builds and sets up the helper. Later calls reuse it and only re-query the
        // inventory.
        if(null == mIabHelper)
        {
            // base64でエンコードした公開鍵を渡す
            String base64PublicKey = "";
            String packageName = mAppContext.getPackageName();

            // Compares the running package against three resource strings. If none matches, the
            // key keeps its initial value.
            if(mAppContext.getString(R.string.package_name_tw).equals(packageName)) {
                base64PublicKey  = BASE64_ENCODED_PUBLICKEY_TW;
            }
            else if(mAppContext.getString(R.string.package_name_ja).equals(packageName)) {
                base64PublicKey = BASE64_ENCODED_PUBLICKEY_JA;
            }
            else if(mAppContext.getString(R.string.package_name_en).equals(packageName)) {
                base64PublicKey = BASE64_ENCODED_PUBLICKEY_EN;
            }
            mIabHelper = new IabHelper(appContext, base64PublicKey);
            // Helper debug logging follows Trace's debug switch.
            if (Trace.isDebug()) {
                mIabHelper.enableDebugLogging(true);
            }
            try
            {

                // Setup is asynchronous, so this method returns before billing is usable. The
                // outcome reaches the listener later.
                mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {

                        // Clearing the helper on failure makes the next init build a fresh one
                        // instead of reusing a helper that failed setup.
                        if (result.isFailure() ) {
                            //Google Play上での商品購入ができない場合
                            mIabHelper = null;
                            callFinishedFailedListener(RESULT_NOT_SUPPORTED);
                            return;
                        } else {
                            try
                            {
                                // Collects every configured product id so the query also returns
                                // SkuDetails for each, not just owned purchases.
                                List<PurchaseItem> itemlist = ResourceManager.getInstance().getPurchaseItems();
                                List<String> skus=new ArrayList<String>();
                                for(int i = 0; i < itemlist.size(); i++) {
                                    skus.add(itemlist.get(i).getProductId());
                                }
                                mIabHelper.queryInventoryAsync(true, skus, mGotInventoryListener);
                                return;
                            }
                            catch (IllegalStateException e)
                            {
                                Trace.log(Log.ERROR, e.toString());
                                callFinishedFailedListener(RESULT_FAILED);
                                return;
                            }
                        }
                    }
                });

            }
            catch (IllegalStateException e)
            {
                //初期化処理のエラー発生
                Trace.log(Log.ERROR, e.toString());
                // startSetup throws IllegalStateException if setup was already started on this
                // helper.
                callFinishedFailedListener(RESULT_FAILED);
                return false;
            }
        }
        else
        {
            try {
                // This short form does not request SkuDetails, so the stored details are refreshed
                // only on the first init.
                mIabHelper.queryInventoryAsync(mGotInventoryListener);
            } catch (IllegalStateException e) {
                Trace.log(Log.ERROR, e.toString());
                callFinishedFailedListener(RESULT_FAILED);
                return false;
            }
        }
        // True means only that setup or a query was started. Success or failure arrives later
        // through the listener.
        return true;


    }




    /**
     * 課金関係破棄
     */
    public void dispose()
    {
        // Disposing unbinds the helper from the billing service. The field is then nulled, so the
        // next init performs full setup again.
        if(null != mIabHelper)
            mIabHelper.dispose();
        mIabHelper = null;
    }



    /**
     * Activityの結果をIABUtilに渡して購入処理を継続する
     */
    public void continuePurchaseFlow(int requestCode, int resultCode, Intent data)
    {
        //---IABUtilにより処理を継続させる
        Trace.log(Log.DEBUG, TAG, "continuePurchaseFlow("+requestCode+","+resultCode+","+data);
        try {
            // handleActivityResult returns true only for the request code of the flow it launched
            // (RC_REQUEST). It then delivers the purchase to mPurchaseFinishedListener.
            if (mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
                Trace.log(Log.DEBUG, TAG, "onActivityResult handled by IABUtil.");
            }
        } catch(IllegalStateException e) {
            // 不正処理が検出された場合
            Trace.log(Log.ERROR, e.toString());
            callFinishedFailedListener(RESULT_FAILED);
        } catch(NullPointerException e) {
            //不意のエラーの場合
            Trace.log(Log.ERROR, e.toString());
            // A NullPointerException reaches here when mIabHelper is null, for example after
            // dispose or a failed setup.
            callFinishedFailedListener(RESULT_FAILED);
        }
    }

    /**
     * 購入待ち
     * @param mainActivity
     * @param item
     * @param listener
     */
    public boolean notifyRequestPurchase(Activity mainActivity, PurchaseItem item, OnFinishedListener listener)
    {
        // Only one request may be pending. This returns false without launching if an init or
        // purchase listener is still waiting.
        if(null != mFinishedListener)
        {
            return false;
        }
        mFinishedListener = listener;
        Log.v("test","購買項目ID: " + item.getProductId());
        mProductId = item.getProductId();
        // The flow opens the store UI. Its result comes back through continuePurchaseFlow and then
        // mPurchaseFinishedListener.
        mIabHelper.launchPurchaseFlow(mainActivity, item.getProductId(), RC_REQUEST, mPurchaseFinishedListener);
        return true;
    }


    /**********************************
     * インナークラス
     */

    /**
     * RecieveListener
     */
    public interface OnFinishedListener
    {
        void purchaseSuccess(String productId);
        void purchaseFailed(int result);
    }


    /**********************************
     * IABUtill用メソッド(ヘッダ部分)
     */
    //IAB : On PurchaseFinished Process
    //購入後の 処理クラス
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        // On success it reports the purchase to Interface_SDK and shows a toast for result codes
        // 1, -98 or -86. It then wraps the purchase in a one-item list for
        // notifyPurchaseCompleted, which makes its own payConnect call for that same purchase.
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            // Failures are reported as RESULT_FAILED. The listener is not called on the success
            // path here.
            if (result.isFailure()) {
                Trace.log(Log.DEBUG, "Purchase failed. Result: " + result.getMessage());
                //購入に失敗したことを示す
                callFinishedFailedListener(RESULT_FAILED);
                Log.v("test","購買失敗訊息: " + result.getMessage());
            } else {
                List<Purchase> items = new ArrayList<Purchase>();
                items.add(info);


                //通知処理を行う
		String json=info.getOriginalJson();
		String signature=info.getSignature();
		// Derives an order id from the purchase JSON, then sends the JSON, signature and SKU with
		// BladeActivity.uid through payConnect. getCode extracts the result code from the returned
		// string.
		String cpOrderid = new Interface_SDK().getAppsorderid(json);
		String resultString = new Interface_SDK().payConnect(mAppContext, false, BladeActivity.uid, "1", "wol", "1.2.26", cpOrderid, json, signature, "YOUR_PAY_KEY", TRADE_TIME_OUT,info.getSku());
        String code = new Interface_SDK().getCode(resultString);
        // Codes are compared as strings. Any code other than the three listed shows no toast.
        if(code.equals("1")){
            Toast.makeText(mAppContext, "充值成功", Toast.LENGTH_LONG).show();
        }else if(code.equals("-98")){
            Toast.makeText(mAppContext, "充值失敗", Toast.LENGTH_LONG).show();
        }else if(code.equals("-86")){
            Toast.makeText(mAppContext, "找不到商品資訊", Toast.LENGTH_LONG).show();
        }

		notifyPurchaseCompleted(items);
            }
        }
    };


    /**
     * InventoryInitProcessの後処理と購入確認
     */

    //IAB : On GotInventory Process
    //初期化時の 処理クラス
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new
            IabHelper.QueryInventoryFinishedListener() {
                // Runs after the inventory query started in init. It fills ResourceManager and
                // settles purchases left over from earlier sessions.
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    if (result.isFailure()) {
                        // handle error here
                        //購入に失敗したことを示す
                        Log.v("test","購買失敗訊息: " + result.getMessage());
                        Trace.log(Log.ERROR, "Failed to query inventory. Reason: " + result.getMessage());
                        // The helper is disposed and nulled, so the next init sets billing up from
                        // scratch. The listener is told RESULT_ACCEPT.
                        mIabHelper.dispose();
                        mIabHelper = null;
                        //リスナーを呼び出して、エラー終了を示す
                        callFinishedFailedListener(RESULT_ACCEPT);
                        return;
                    } else {
                        List<PurchaseItem> itemlist = ResourceManager.getInstance().getPurchaseItems();
                        for(int i = 0; i < itemlist.size(); i++) {
                            // Stores the SkuDetails of every configured product in ResourceManager
                            // in list order, one setSkuDetails call per item.
                            SkuDetails detail = inv.getSkuDetails(itemlist.get(i).getProductId());
                            ResourceManager.getInstance().setSkuDetails(detail);
                        }
                    }


                    // The inventory lists purchases the account owns that have not been consumed
                    // yet. These are reported and consumed here, as if just bought.
                    List<Purchase> pitem = inv.getAllPurchases();
                    if( pitem.size() > 0 )
                    {
                        notifyPurchaseCompleted(pitem);
                    }
                    else
                    {
                        // Reports success only when nothing was pending, which completes init for
                        // the caller.
                        callFinishedSuccessListener(null);
                    }

                }
            };

     //購入リクエストに対する処理
     //Google Consumable
     private boolean notifyPurchaseCompleted(List<Purchase> pitems)
     {
            // 消費型
             try {


                 int itemCount = pitems.size();

                 // Reports each purchase to Interface_SDK in turn, with the same arguments as the
                 // purchase callback.
                 for (int i = 0; i < itemCount; ++i) {

                     Purchase pitem = pitems.get(i);
                     String json = pitem.getOriginalJson();
                     Log.v("test","Google Json: " + json);
                     String signature = pitem.getSignature();
                     String cpOrderid = new Interface_SDK().getAppsorderid(json);
                     String resultString = new Interface_SDK().payConnect(mAppContext, false, BladeActivity.uid, "1", "wol", "1.2.26", cpOrderid, json, signature, "YOUR_PAY_KEY", TRADE_TIME_OUT,pitem.getSku());
                     String code = new Interface_SDK().getCode(resultString);


                     // Consumption happens only for result codes -88, -97, 1 or -95. Any other
                     // code leaves the purchase owned, so the next inventory query returns it
                     // again.
                     if(code.equals("-88") | code.equals("-97")|code.equals("1")|code.equals("-95")){
                         Log.v("test", "Google消耗訂單進入");
                         // Each call passes the whole pitems list. In the callback, results match
                         // purchases by index.
                         mIabHelper.consumeAsync(pitems, new IabHelper.OnConsumeMultiFinishedListener() {
                             public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                                     int count = purchases.size();
                                     int failCounter = 0;

                                     /** 消費を仕切れなかった物をカウントする */
                                     for (int i = 0; i < count; i++) {
                                         Purchase pitem = purchases.get(i);
                                         IabResult result = results.get(i);
                                         Log.v("test", "Result: " + result);
                                         // Each failed consumption shows a toast with its order id
                                         // and is counted.
                                         if (result.isFailure()) {
                                             Toast.makeText(BladeActivity.mContext, "Error while consuming item order #" +
                                                     pitem.getOrderId() + ". Reason: " + result.getMessage(),
                                                     Toast.LENGTH_SHORT).show();
                                             Trace.log(Log.DEBUG, "Error while consuming item order #" +
                                                     pitem.getOrderId() + ". Reason: " + result.getMessage());
                                             failCounter++;
                                         }
                                     }

                             /** 消費できなかった物がある場合 */
                                     if (count > 0 && failCounter > 0) {
                                         // A summary toast follows when at least one of the count
                                         // items could not be consumed.
                                         Toast.makeText(BladeActivity.mContext, "Failed to consume " + failCounter +
                                                 " out of " + count + " pending item(s).", Toast.LENGTH_SHORT).show();
                                         Trace.log(Log.DEBUG, "Failed to consume " + failCounter +
                                                 " out of " + count + " pending item(s).");
						                                             }
                             }
                         });
                         Message msg = new Message();
                         msg.what = 1024;
                         // Sent right after the consume request, before it completes, so the
                         // handler cannot rely on consumption having succeeded.
                         BladePurchaseFragment.myHandler.sendMessage(msg);
                     }


                 }

                 // Returns true even if no purchase got a consuming code. It returns false only
                 // when an exception escapes the loop, and neither caller here checks the value.
                 return true;
             } catch (Exception e) {
                 //通知ボタン上で失敗したことを返す
                 e.printStackTrace();
                 return false;
             }

     }

}
