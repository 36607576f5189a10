/*
 * Connects script in the WebView to native features. Each @JavascriptInterface method takes a
 * URI-encoded JSON string and a callback name, decodes and parses it, and hands the work to the
 * activity or to a singleton manager (scene, movie, back URL, certification, SWF playback).
 * Results go back through executeJS, which passes the callback name and a string payload to
 * CallbackManager. The activity is held weakly and read again on most calls, so most handlers do
 * nothing once it has been collected. Downloads share two counters and one progress dialog: a
 * download request resets them and starts one task per entry, and each task reports back through
 * the DownloadListener methods until the count reaches the total.
 */
package jp.co.evbelio.wol.jsinterface;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.renvirio.wolnew.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.download.DownloadCheckFile;
import jp.co.evbelio.wol.download.DownloadFile;
import jp.co.evbelio.wol.download.DownloadListener;
import jp.co.evbelio.wol.events.BladeCertifyListener;
import jp.co.evbelio.wol.gcm.BladeNotificationReceiver;
import jp.co.evbelio.wol.gcm.BladeNotificationService;
import jp.co.evbelio.wol.gl2.BladeGL2JNILib;
import jp.co.evbelio.wol.manager.BackUrlManager;
import jp.co.evbelio.wol.manager.CallbackManager;
import jp.co.evbelio.wol.manager.CertifyManager;
import jp.co.evbelio.wol.manager.ConfigManager;
import jp.co.evbelio.wol.manager.DialogManager;
import jp.co.evbelio.wol.manager.MovieManager;
import jp.co.evbelio.wol.manager.ResourceManager;
import jp.co.evbelio.wol.manager.RsaKeyManager;
import jp.co.evbelio.wol.manager.SceneManager;
import jp.co.evbelio.wol.util.BladeCryptoException;
import jp.co.evbelio.wol.util.RC4;
import jp.co.tordalix.util.StringUtils;
import jp.co.tordalix.util.Trace;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link BladeActivity}、およびJavaコントローラからの通信を管理する。
 *
 */
public class BladeJavascriptInterface implements DownloadListener {

	/**
	 * Log tag used only by the capture handler; other logging goes through Trace without it.
	 */
	private static final String TAG = "BladeJavascriptInterface";

	/** ダウンロードダイアログ. */
	private ProgressDialog mProgressDialog = null;
	/** 進捗. */
	private int mDownloadProgress = 0;
	/** 最大. */
	private int mDownloadTotal = 0;
	/** ハンドラ. */
	private Handler mHandler;

	/** ActivityのWeakリファレンス */
	private final WeakReference<BladeActivity> mActivity;

	/**
	 * Strong reference taken from the weak one at construction; in this class it is only read in
	 * the constructor to obtain the application context.
	 */
	private BladeActivity mBladeActivity;

	/** 再認証用のタスク参照 */
	private CertifyManager.CertifyAsyncTask mCertTask;

	/*
	 * アプリケーションコンテキスト
	 */
	private Context mContext;

	/* WebView */
	private WebView mWebView;

	/**
	 * コンストラクタ.
	 * @param activity ベースとなるAcitivity
	 * @param webView ベースとなるWebView
	 */
	public BladeJavascriptInterface(Activity activity, WebView webView) {
		// The cast is unchecked at compile time, so passing an Activity that is not a
		// BladeActivity throws ClassCastException here.
		mActivity = new WeakReference<BladeActivity>((BladeActivity) activity);
		mBladeActivity = mActivity.get();
		mContext = null;
		if(mBladeActivity != null){
			// mContext stays null when the activity is already gone; the clipboard, notification
			// and download-path code all dereference mContext.
			mContext = mBladeActivity.getApplicationContext();
		}
		mWebView = webView;
		mCertTask = null;
		// A no-argument Handler binds to the Looper of the thread running the constructor;
		// jsNotificationSet posts its alarm work to that thread.
		mHandler = new Handler();
	}

	/**
	 * JavaScriptInterface版：メニュー表示/非表示.
	 * @param jsonString メニュー表示/非表示可能判定情報
	 * @param jsCallback jsCallback
	 */
	@JavascriptInterface
	public void jsIsVisibleMainMenu(final String jsonString, final String jsCallback) {
		// Default answer: the callback gets "false" whenever parsing fails, the app is flagged
		// destroyed, the activity is gone or changeMenu returns false.
		String isCheckVisibility = "false";
		try {
			// The script side percent-encodes its JSON, so every handler decodes it before
			// parsing.
			String decodeString = Uri.decode(jsonString);
			boolean isVisible = new JSONObject(decodeString).getBoolean("isVisible");
			if(!ConfigManager.getInstance().isAppDestroyed()){
				/** メニューの表示状態を変更する */
				BladeActivity activity = mActivity.get();
				if(activity != null){
					boolean visibility = activity.changeMenu(isVisible);

					// The callback receives the string "true" or "false", not a JSON object.
					if(visibility)isCheckVisibility = "true";
				}
			}
		}catch (JSONException e) {
			Trace.log(Log.ERROR, "", e);
		}
		// 結果をJSへ返す
		executeJS(jsCallback, isCheckVisibility);
	}

	/**
	 * JavaScriptInterface版：ポイント購入画面表示.
	 * Activityに対してポイント購入画面表示処理を依頼する。
	 * @param jsonString webviewからの情報
	 * @param jsCallback JsCallback
	 */
	@JavascriptInterface
	public void jsShowPurchaseView(final String jsonString, final String jsCallback) {
		try {
			String decodeString = Uri.decode(jsonString);
			// Points are read as a string; a missing key throws and the callback is never invoked,
			// because the callback is otherwise forwarded to the activity, which is left to answer
			// it.
			String points = new JSONObject(decodeString).getString("points");

			BladeActivity activity = mActivity.get();
			if(activity != null){
				activity.showPurchaseFragment(points,jsCallback);
			}

		}catch (JSONException e) {
			Trace.log(Log.ERROR, "", e);
		}
	}

	/**
	 * JavaScriptInterface版：mWebView内のキャプチャの切り出し.
	 */
	@JavascriptInterface
	public void jsGetBase64FromCapture(final String jsonString, final String jsCallback) {

		/** WebViewがnullの場合処理しない */
		if(mWebView == null) {
			// With no WebView the callback is never invoked, so the script gets no reply.
			Trace.log(Log.ERROR, TAG, "WebView not found.");
		}
		else {
			/**
			* 次の描画時にキャプチャを取得し、
			* base64形式のデータを生成してJS側に引き渡す。
			*/
			mWebView.setPictureListener(new WebView.PictureListener(){
				// The listener fires on the next frame the WebView draws and removes itself at the
				// end, so each call yields one capture.
				@SuppressWarnings("deprecation")
				@Override
				public void onNewPicture(WebView webview, Picture picture) {
						/* Bitmapに変換して一度保存してからbase64形式に再変換する */
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						/* DrawingCacheを一時的に有効化して取得する */
						mWebView.setDrawingCacheEnabled(false);
						// Disabling first drops any existing cache, so re-enabling makes
						// getDrawingCache build it from the current frame.
						mWebView.setDrawingCacheEnabled(true);
						// Copying the cache bitmap keeps the pixels valid after the cache is
						// disabled and destroyed below.
						Bitmap bitmap = Bitmap.createBitmap(mWebView.getDrawingCache());
						mWebView.setDrawingCacheEnabled(false);
						//　Bitmapのリサイズ
						Bitmap resizebitmap = resizeBitmapToDisplaySize(bitmap);
						//　JPEGで圧縮する
						resizebitmap.compress(Bitmap.CompressFormat.JPEG,80, baos);
						// The resized bitmap is JPEG-compressed at quality 80 into baos before its
						// bytes are taken here.
						byte[] byteArray = baos.toByteArray();
						// Base64.DEFAULT wraps lines, so the raw string contains line breaks that
						// JSONObject escapes in the next step.
						String image64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
						// Only the full-size copy is recycled here; its JPEG bytes are already
						// held in byteArray.
						bitmap.recycle();
						mWebView.destroyDrawingCache();

						try {
							baos.close();
						} catch (IOException ioe) {
							Trace.log(Log.ERROR, "", ioe);
						}

						/* base64をJSONに格納してエスケープする */
						JSONObject json = new JSONObject();
						try{
							json.put("base64", image64);
						}catch(JSONException ex){
							Trace.log(Log.ERROR, "", ex);
						}
						/**
						* JSON文字列 {"base64":"..."} から値の部分のみを切り出す。
						*/
						String escapedBase64 = json.toString();
						// JSONObject escapes the string so it can be spliced into script; the 11
						// characters of {"base64":" and the trailing 2 characters of "} are cut
						// off, leaving the escaped value, e.g. {"base64":"QUJD"} gives QUJD.
						if(escapedBase64 != null && escapedBase64.length() >10) {
							escapedBase64 = escapedBase64.substring(11, escapedBase64.length()-2);
							//　callBackをリクエスト側に渡す。
							executeJS(jsCallback, escapedBase64);
						}
						// Unregistering keeps later redraws from capturing again and invoking the
						// callback a second time.
						mWebView.setPictureListener(null);
					 }
				});
		}
	}

	/**
	 * JavaScriptInterface版 文字列のコピー.
	 */
	@JavascriptInterface
	public void jsCopyString(final String jsonString, final String jsCallback)  {
		try{
			String decodeString = Uri.decode(jsonString);
			String string = new JSONObject(decodeString).getString("string");

			// API 11 introduced android.content.ClipboardManager; older releases only offer the
			// text-only android.text variant.
			if(Build.VERSION.SDK_INT >= 11){
				/* Android 3.0以降 */
				copyToClipboard(string);
			}else{
				/* Android 3.0未満 */
				copyToClipboardUnder11(string);
			}
		}catch(JSONException ex){

		}
		// The callback runs with a null payload even when the JSON could not be parsed, so the
		// script cannot tell success from failure.
		executeJS(jsCallback, null);
	}

	/** Android 3.0未満でのクリップボードへのコピー */
	private void copyToClipboardUnder11(String text){
		// Requires mContext, which is null if the activity was gone at construction.
		android.text.ClipboardManager cmgr = (android.text.ClipboardManager)mContext
				.getSystemService(Context.CLIPBOARD_SERVICE);
		cmgr.setText(text);
	}

	/** Android 3.0以降でのクリップボードへのコピー */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void copyToClipboard(String text){
		android.content.ClipboardManager cmgr = (android.content.ClipboardManager)mContext
				.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData.Item item = new ClipData.Item(text);
		String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
		// The clip carries the label "data" and a single plain-text item.
		ClipData cdata = new ClipData("data", mimeTypes, item);
		cmgr.setPrimaryClip(cdata);
	}

	/**
	 * JavaScriptInterface版:シーン変更.
	 *
	 * @param jsonString シーン名などが格納された文字列。
	 *
	 */
	@JavascriptInterface
	public void jsChangeScene(final String jsonString, final String jsCallback) {
		try {
			String decodeString = Uri.decode(jsonString);
			String scene = new JSONObject(decodeString).getString("scene");
			// The callback is handed to SceneManager, which is left to answer it; this method
			// never calls executeJS.
			SceneManager.getInstance().changeScene(scene, jsCallback, null);
		} catch (JSONException e) {
			Trace.log(Log.ERROR, "", e);
		}
	}

	/**
	 * JavaScript版からの動画再生の指示.
	 *
	 * @param jsonString 再生する動画の情報（ファイル名）
	 */
	@JavascriptInterface
	public void jsPlayMovie(final String jsonString, final String jsCallback) {
		try {
			String decodeString = Uri.decode(jsonString);
			String fileName = new JSONObject(decodeString).getString("fileName");
			// No callback is passed on or invoked, so the script is not told when playback starts.
			MovieManager.getInstance().jsPlay(fileName);
		} catch (JSONException e) {
			Trace.log(Log.ERROR, "", e);
		}
	}

	/**
	 * JavaScriptInterface版:
	 * 動画一時停止の指示。
	 *
	 * @param jsonString jsonString
	 * @param jsCallback jsCallback
	 */
	@JavascriptInterface
	public void jsPauseMovie(final String jsonString, final String jsCallback) {
		// The JSON argument is ignored; pause takes no parameters and the callback always gets a
		// null payload.
		MovieManager.getInstance().pause();
		executeJS(jsCallback, null);
	}

	/**
	 * JavaScriptInterface版:
	 * 動画停止の指示。
	 *
	 * @param jsonString jsonString
	 * @param jsCallback jsCallback
	 */
	@JavascriptInterface
	public void jsStopMovie(final String jsonString, final String jsCallback) {
		MovieManager.getInstance().stop();
		executeJS(jsCallback, null);
	}

	/**
	 * JavaScriptInterface版:
	 * BGM再生.
	 * @param jsonString jsonString
	 * @param jsCallback jsCallback
	 */
	@JavascriptInterface
	public void jsPlayBGM(final String jsonString, final String jsCallback) {
		BladeActivity activity = mActivity.get();
		if (activity != null) {
			try {
				/* バックグラウンド音のJS停止判定 */
				if (activity.isPlayBackgroundMusic() == true) {
					String decodeString = Uri.decode(jsonString);
					Trace.log(Log.DEBUG, "PlayBGM :" + decodeString);
					String fileName = new JSONObject(decodeString).getString("fileName");
					if(activity.getSoundQueue() != null) {
						activity.getSoundQueue().playBackgroundMusic(fileName, 1.0f, true);
					}
				}
			} catch (JSONException e) {
				Trace.log(Log.ERROR, "", e);
			}
		}
	}

	/**
	 * JavaScriptInterface版:
	 * BGM停止
	 *
	 * @param jsonString jsonString
	 * @param jsCallback jsCallback
	 */
	@JavascriptInterface
	public void jsStopBGM(final String jsonString, final String jsCallback) {
		BladeActivity activity = mActivity.get();
		if (activity != null) {
			if(activity.getSoundQueue() != null) {
				// Answers the callback only while the activity exists, whether or not a sound
				// queue is present.
				activity.getSoundQueue().stopSound("stopbgm");
			}
			executeJS(jsCallback, null);
		}
	}

	/**
	 * JavaScriptInterface版:
	 * サウンドエフェクト再生.
	 * @param jsonString jsonString
	 * @param jsCallback jsCallback
	 */
	@JavascriptInterface
	public void jsPlaySoundEffect(final String jsonString, final String jsCallback) {
		BladeActivity activity = mActivity.get();
		if (activity != null) {
			try {
				/* サウンドエフェクトのJS再生の判定 */
				if (activity.isPlaySoundEffect() == false) {
					executeJS(jsCallback, "{\"result\":\"Success\"}");
					return;
				}
				String decodeString = Uri.decode(jsonString);
				Trace.log(Log.DEBUG, "PlaySoundEffect :" + decodeString);
				String fileName = new JSONObject(decodeString).getString("fileName");
				if(activity.getSoundQueue() != null){
					activity.getSoundQueue().playSound(fileName);
				}
				// Success is also reported when the sound queue is null and nothing was played.
				executeJS(jsCallback, "{\"result\":\"Success\"}");
			} catch (JSONException e) {
				Trace.log(Log.ERROR, "", e);
			}
		}
	}

	/**
	 * JavaScriptInterface版：URLを開く
	 * @param jsonString webviewからの情報
	 * @param jsCallback JsCallback
	 */
	@JavascriptInterface
	public void jsOpenURL(final String jsonString, final String jsCallback) {
		BladeActivity activity = mActivity.get();
		if(activity != null){
			try{
				String decodeString = Uri.decode(jsonString);
				// The URL is passed unchanged to an ACTION_VIEW intent, so the system picks the
				// handling app; no callback is sent and parse errors are ignored.
				String url = new JSONObject(decodeString).getString("url");
				Uri uri = Uri.parse(url);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(i);
			}catch(JSONException ex){
			}
		}
	}

	/**
	 * 認証を行う。
	 */
	private void ReAuth(final String jsCallback){
		if(mCertTask != null){
			mCertTask = null;
		}

		Trace.log(Log.INFO, "再認証");
		// 認証を行う場合にBackUrlを保持しないようにする
		BackUrlManager.getInstance().clear();

		BladeActivity activity = mActivity.get();
		if(activity != null){

			CertifyManager certmgr = CertifyManager.getInstance();

			Context context = activity.getApplicationContext();
			// The returned task is kept in mCertTask until either certifyFinished or certifyError
			// clears it.
			mCertTask = certmgr.startCertify(context, new BladeCertifyListener() {
				@Override
				public void certifyFinished(int status) {
					// 認証成功時は通知情報を保存し、通知サービスを開始する
					if(status == CertifyManager.CERTIFY_SUCCESS) {
						// The listener runs after the request completes, so the activity is read
						// again from the weak reference.
						BladeActivity bldactivity = mActivity.get();
						if(bldactivity != null) {
							Context ctxt = bldactivity.getApplicationContext();
							ResourceManager.getInstance().saveNotification(ctxt);
							Intent intent  = new Intent(bldactivity, BladeNotificationService.class);
							bldactivity.startService(intent);
							if(jsCallback != null)
								executeJS(jsCallback, "Success");
						}
					}
					else {
						// The scene is paused before any error dialog is chosen, for every
						// non-success status.
						SceneManager.getInstance().pause(false);
						// 下位4ビットがエラー種別
						status = status & 0xf;
						if(status == CertifyManager.CERTIFY_ERROR_SERVERTIME) { // 端末時刻が不正
							DialogManager.getInstance().showInvalidLocalTimeDialog();
						}
						else if(status == CertifyManager.CERTIFY_ERROR_REQUIRE_UPDATE){ // アップデートが必要
							DialogManager.getInstance().showRequireUpdateDialog();
						}
						else if(status == CertifyManager.CERTIFY_ERROR_MAINTENANCE){ // メンテナンス中
							DialogManager.getInstance().showTerminationDialog(R.string.initialize_error_maintenance);
						}
						else if(status == CertifyManager.CERTIFY_BLOCK_DEVICE) { // デバイスブロック中
							DialogManager.getInstance().showTerminationDialog(R.string.initialize_error_device_block);
						}
						else {
							// Only unrecognised error codes reach the script as "Fail"; the four
							// dialog cases send no callback.
							if(jsCallback != null)
								executeJS(jsCallback, "Fail");
						}
					}
					// Cleared after success and failure alike, so mCertTask is non-null only while
					// a request is running.
					mCertTask = null;
				}

				@Override
				public void certifyError() {
					if(jsCallback != null)
						executeJS(jsCallback, "Fail");
					mCertTask = null;
				}

				@Override
				public void certifyProgress(Integer ... status) {
				}
			});

		}
	}

	/**
	 * JavaScriptInterface版：認証開始
	 * 再認証タスクを開始する。
	 *
	 * @param jsonString JSon文字列
	 * @param jsCallback jsコールバック
	 */
	@JavascriptInterface
	public void jsStartCertify(final String jsonString, final String jsCallback) {
		// The JSON argument is unused; only the callback matters.
		ReAuth(jsCallback);
	}

	/**
	 * JavaScriptInterface版：画面のタッチによるスクロールを"有効"または"無効"にする
	 *
	 * @param jsonString JSON文字列(有効無効ステータス)
	 * @param jsCallback JsCallback
	 */
	@JavascriptInterface
	public void jsLockScrollOfWebView(final String jsonString, final String jsCallback) {
		String decodeString = Uri.decode(jsonString);
		// Defaulting to true means a missing key or unparseable JSON re-enables scrolling.
		boolean enableScroll = true;
		try {
			enableScroll = new JSONObject(decodeString).getBoolean("enableScroll");
		} catch (JSONException e) {
			// 何もしない
		}

		if (enableScroll) {
			mWebView.setOnTouchListener(null);
		}
		else {
			mWebView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Returning true consumes ACTION_MOVE, so drags never reach the WebView and it
					// cannot scroll, while down and up events still pass through for taps.
					return (event.getAction() == MotionEvent.ACTION_MOVE);
				}
			});
		}
		// 戻り値はvoid
		executeJS(jsCallback, null);
	}

	/**
	 * JavaScriptInterface版：スタート画面へ遷移する。
	 *
	 * @param jsonString JSON文字列()
	 * @param jsCallback JsCallback
	 */
	@JavascriptInterface
	public void jsShowStartView(final String jsonString, final String jsCallback) {
		BladeActivity activity = mActivity.get();
		if(activity != null){
			activity.transitionStartScreen();
		}
	}

	/**
	 * JavaScriptInterface版: JSON暗号化.
	 *
	 * @param jsonString JsonString
	 * @param jsCallback JsCallback
	 */
	@JavascriptInterface
	public void jsEncryptJson(final String jsonString, final String jsCallback) {
		// The RC4 key comes from RsaKeyManager; getSharedKey or RC4.encrypt may throw
		// BladeCryptoException, in which case nothing is returned to the script.
		RsaKeyManager rsaMgr = RsaKeyManager.getInstance();

		try {
			String decodeString = Uri.decode(jsonString);
			// The parsed object is serialised again before encryption, so the ciphertext covers
			// JSONObject's output rather than the exact input text.
			JSONObject jsonObj = new JSONObject(decodeString);

			// RC4で暗号化
			String encoded = Base64.encodeToString(RC4.encrypt(jsonObj.toString().getBytes(), rsaMgr.getSharedKey()), Base64.NO_WRAP);

			// NO_WRAP keeps the Base64 result on one line so it can be passed as a single callback
			// argument.
			executeJS(jsCallback, encoded);

		} catch (BladeCryptoException e) {
			Trace.log(Log.ERROR, "", e);
		} catch (JSONException e) {
			Trace.log(Log.ERROR, "", e);
		}
	}

	/**
	 * JSコールバック実行.
	 * @param jsCallback jsCallback
	 * @param param param
	 */
	private void executeJS(String jsCallback, String param){
		// Every reply to the script goes through here; a null param is used where the call has no
		// result to report.
		CallbackManager.getInstance().execJsCallback(jsCallback, param);
	}

	/**
	 * Bitmapを幅320に合わせて縮尺する。
	 *
	 * @param bitmap リサイズ対象のBitmap
	 */
	private Bitmap resizeBitmapToDisplaySize(Bitmap bitmap) {

		// Both dimensions are scaled by the same factor so the aspect ratio is kept.
		int srcWidth = bitmap.getWidth();
		int srcHeight = bitmap.getHeight();

		// リサイズ比を算出
		Matrix matrix = new Matrix();

		// 画像幅を基準に縮尺を決める
		float targetWidth = 320f ;
		// The factor makes the width 320, e.g. a 1080x1920 capture scales by about 0.296 to
		// roughly 320x569; narrower images are enlarged.
		float scale = targetWidth /srcWidth;
		matrix.postScale(scale,scale);

		// The final true enables filtering, which smooths the scaled pixels.
		return Bitmap.createBitmap(bitmap, 0, 0, srcWidth, srcHeight, matrix, true);
	}

	/** ストレージに格納。 */
	@SuppressWarnings("unused")
	private void saveToGallery(final byte[] data) {
		final BladeActivity activity = mActivity.get();
		if(activity != null){
			try {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				ContentResolver cr = activity.getContentResolver();
				ContentValues cv = new ContentValues();
				cv.put(MediaStore.Images.Media.TITLE, "test");
				cv.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
				cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,cv);
				OutputStream os = cr.openOutputStream(uri);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
				Toast.makeText(activity.getApplicationContext(),"キャプチャーを保存しました",Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(activity.getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
			}
		}
	}


	/**
	 * JavaScriptInterface版：端末ローカル通知登録
	 * @param jsonString jsonString JsonString
	 */
	@JavascriptInterface
	public void jsNotificationSet(final String jsonString, final String jsCallback){
		try{
			String decodeString = Uri.decode(jsonString);
			JSONObject jsonObj = new JSONObject(decodeString);
			// date is a day offset from today, while hour and minute are absolute clock values;
			// any missing key throws and the script gets Fail.
			final int date = jsonObj.getInt("date");
			final int hour = jsonObj.getInt("hour");
			final int minute = jsonObj.getInt("minute");
			final String title = jsonObj.getString("title");
			final String message = jsonObj.getString("message");
			// Parsing happens on the calling thread, but alarm and preference work runs on the
			// Handler's thread, so the Success reply arrives from there.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Trace.log(Log.DEBUG, "jsNotificationSet");
					SharedPreferences preference = mContext.getSharedPreferences(mContext.getString(R.string.pref_nativecall_notification),Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preference.edit();
					/* 前にセットしたアラームの取り消し */
					String alermTime = preference.getString(mContext.getString(R.string.pref_notice_nativecall), "");
					Intent intent = new Intent(mContext,BladeNotificationReceiver.class);
					intent.setType(alermTime);
					intent.setAction("com.wol.action.BLADE_NOTIFICATION_RECEIVER");
					PendingIntent pi = PendingIntent.getBroadcast(mContext,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
					alarm.cancel(pi);
					// Clears the whole preference file, removing the stored alarm time before the
					// new one is written.
					editor.clear().commit();

					/* 新しくセットするアラームの決定 */
					java.util.Calendar calendar = java.util.Calendar.getInstance();
					// Example: called at 22:10 with date=1, hour=9, minute=30 gives 09:30:00
					// tomorrow; milliseconds are not reset and keep the current value.
					calendar.add(java.util.Calendar.DAY_OF_MONTH, date);
					calendar.set(java.util.Calendar.HOUR_OF_DAY, hour);
					calendar.set(java.util.Calendar.MINUTE, minute);
					calendar.set(java.util.Calendar.SECOND, 0);
					long alermTimeMills = calendar.getTimeInMillis();

					intent = new Intent(mContext,BladeNotificationReceiver.class);
					// The trigger time doubles as the intent type so the next call can rebuild a
					// matching intent and cancel this alarm.
					intent.setType(Long.toString(alermTimeMills));
					intent.setAction("com.wol.action.BLADE_NOTIFICATION_RECEIVER");
					intent.putExtra(mContext.getString(R.string.notification_title),title);
					intent.putExtra(mContext.getString(R.string.notification_message),message);
					// FLAG_UPDATE_CURRENT replaces the extras on any matching pending intent with
					// the new title and message.
					pi = PendingIntent.getBroadcast(mContext,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
					alermTimeMills = calendar.getTimeInMillis();
					// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
					alarm.set(AlarmManager.RTC_WAKEUP,alermTimeMills,pi);
					// Stored so the next call can cancel this alarm.
					editor.putString(mContext.getString(R.string.pref_notice_nativecall), Long.toString(alermTimeMills));
					editor.commit();
					executeJS(jsCallback, "{\"result\":\"Success\"}");
				}
			});
		}catch(JSONException jsone){
			// Fail is reported only for parse errors; Success comes from the posted runnable.
			executeJS(jsCallback, "{\"result\":\"Fail\"}");
			Trace.log(Log.ERROR, "", jsone);
		}
	}

	/**
	* JavaScriptInterface版：バックボタン押下時のネイティブコール
	*
	* 引数のURLをバックURLとしてスタックする。
	* 先頭要素の削除に失敗した場合のみURLを追加する。
	*
	* @param jsonString JsonString
	*/
	@JavascriptInterface
	public void jsBackUrl(final String jsonString, final String jsCallback) {
		try{
			String decodeString = Uri.decode(jsonString);
			String backurl = new JSONObject(decodeString).getString("url");
			// No callback is ever sent; JSON errors are only logged.
			if(!BackUrlManager.getInstance().remove()) {
				BackUrlManager.getInstance().push(backurl);
			}
		}catch(JSONException jsone){
			Trace.log(Log.ERROR, "", jsone);
		}
	}

	/**
	 * 登録したバックURLリンクをクリア.
	 *
	 * @param jsonString jsonString
	 * @param jsCallback jsCallback
	 */
	@JavascriptInterface
	public void jsClearBackUrl(final String jsonString, final String jsCallback) {
		BackUrlManager.getInstance().clear();
		executeJS(jsCallback, "{\"result\":\"Success\"}");
	}

	/**
	* JavaScript版からのファイルダウンロードの指示.
	*
	* @param jsonString ダウンロードするファイルの情報
	*/
	@JavascriptInterface
	public void jsDownloadFiles(final String jsonString,final String jsCallback) {

		final BladeActivity activity = mActivity.get();

		try {
			if(activity != null) {
				String decodeString = Uri.decode(jsonString);
				JSONObject jsonObj = new JSONObject(decodeString);
				mDownloadProgress = 0;
				// Each top-level key is one file entry holding a "url" and an optional "cache";
				// the key count is the total the listener methods count up to.
				mDownloadTotal = jsonObj.length();
				if(mDownloadTotal <= 0) {
					// An empty object completes at once without creating a dialog.
					executeJS(jsCallback, "{\"result\":\"Complete\"}");
				} else {
					final Context context = activity.getApplicationContext();

					// The field is replaced for this batch; the listener methods update and
					// dismiss whatever dialog it holds when they run.
					mProgressDialog = new ProgressDialog(activity);
					mProgressDialog.setIndeterminate(false);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMax(mDownloadTotal);
					mProgressDialog.setProgressStyle(
							ProgressDialog.STYLE_HORIZONTAL);
					mProgressDialog.setProgressDrawable(mContext
							.getResources().getDrawable(
									R.drawable.download_progress));
					mProgressDialog.getWindow().requestFeature(
							Window.FEATURE_NO_TITLE);
					mProgressDialog.getWindow().setLayout(1024, 1024);
					mProgressDialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));

					StringBuilder path = new StringBuilder();
					// Mounted external storage gives <external>/<package>/files/swf/, otherwise
					// <filesDir>/swf/; jsDownloadCheckFiles and jsPlaySWF build the same directory
					// so they agree on file locations.
					if(Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED))	{
						String dir = Environment.getExternalStorageDirectory()
				                .toString();
						path.append(dir);
						if(activity != null) {
							path.append("/" + activity.getPackageName());
						}
						path.append("/files/swf/");

					} else{
						String dir = mContext.getFilesDir().toString();
						path.append(dir);
						path.append("/swf/");
					}
					Trace.log(Log.INFO,"path="+path);

					Iterator<String> iterator = jsonObj.keys();
					while(iterator.hasNext()){
						String name = iterator.next();
						Trace.log(Log.INFO,"name="+name);
						JSONObject obj = jsonObj.getJSONObject(name);
						// Used when the entry has no cache key or it is null.
						String cache = "use-cache";
						if(!obj.isNull("cache")){
							cache = obj.getString("cache");
						}
						// Only the last path segment is kept, e.g. "img/a/b.swf" becomes "b.swf",
						// so entries with the same base name share one local file.
						String filename = new File(name).getName();
						if(filename != null)	{
							long lastmodified=0;
							File swffile =  new File (path.toString() + filename);
							// The dialog appears only when at least one file is missing locally;
							// existing files pass their modification time to DownloadFile, missing
							// ones pass 0.
							if (!swffile.exists()){
								if (!mProgressDialog.isShowing())
									mProgressDialog.show();
							}
							else{
								lastmodified = swffile.lastModified();
							}
							String outFile = path.toString();
							Trace.log(Log.INFO,"outFile="+outFile);
							DownloadFile downloadFile = new DownloadFile(
									outFile, filename, cache, lastmodified,
									jsCallback,
									context,
									mProgressDialog,
									BladeJavascriptInterface.this);
							// Each entry gets its own DownloadFile, which reports through this
							// object's listener methods with the same callback.
							downloadFile.execute(obj.getString("url"));
						}else{
							Trace.log(Log.ERROR,"filename is null!!");
							executeJS(jsCallback, "{\"result\":\"Fail\"}");
						}
					}
				}
			}
		} catch (JSONException e) {
			Trace.log(Log.ERROR,e.toString());
			// A bad entry sends Fail, but downloads already started for earlier keys keep
			// reporting progress.
			executeJS(jsCallback, "{\"result\":\"Fail\"}");
		}
	}

	/**
	* JavaScript版からのファイルダウンロードの指示.
	* ファイルダウンロード後MD5値をチェックする。
	*
	* @param jsonString ダウンロードするファイルの情報
	*/
	@JavascriptInterface
	public void jsDownloadCheckFiles(final String jsonString,
									final String jsCallback) {
		final BladeActivity activity = mActivity.get();
		try {
			if(activity != null) {
				String decodeString = Uri.decode(jsonString);
				JSONObject jsonObj = new JSONObject(decodeString);
				mDownloadProgress = 0;
				// Resets the same counters as jsDownloadFiles, so the two kinds of batch cannot be
				// told apart by the listener methods.
				mDownloadTotal = jsonObj.length();
				if(mDownloadTotal <= 0) {
					executeJS(jsCallback, "{\"result\":\"Complete\"}");
				} else {
					final Context context = activity.getApplicationContext();

					mProgressDialog = new ProgressDialog(activity);
					mProgressDialog.setIndeterminate(false);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMax(mDownloadTotal);
					mProgressDialog.setProgressStyle(
							ProgressDialog.STYLE_HORIZONTAL);
					mProgressDialog.setProgressDrawable(mContext
							.getResources().getDrawable(
									R.drawable.download_progress));
					mProgressDialog.getWindow().requestFeature(
							Window.FEATURE_NO_TITLE);
					mProgressDialog.getWindow().setLayout(1024, 1024);
					mProgressDialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));

					StringBuilder path = new StringBuilder();
					if(Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED))
					{
						String dir = Environment.getExternalStorageDirectory()
				                .toString();
						path.append(dir);
						if(activity != null) {
							path.append("/" + activity.getPackageName());
						}
						path.append("/files/swf/");

					} else{
						String dir = mContext.getFilesDir().toString();
						path.append(dir);
						path.append("/swf/");
					}

					Iterator<String> iterator = jsonObj.keys();
					while(iterator.hasNext()){
						String name = iterator.next();
						Trace.log(Log.INFO,"name="+name);
						JSONObject obj = jsonObj.getJSONObject(name);
						// Every entry must carry an md5 value; a missing one throws and the script
						// gets Fail.
						String md5 = obj.getString("md5");
						Trace.log(Log.DEBUG,"md5="+md5);
						String filename = new File(name).getName();
						// Unlike jsDownloadFiles, the dialog is shown for every batch, whether or
						// not files already exist.
						mProgressDialog.show();
						if(filename != null) {
							String outFile = path.toString();
							Trace.log(Log.INFO,"outFile="+outFile);
							DownloadCheckFile downloadCheckFile = new DownloadCheckFile(
									outFile,
									filename,
									md5,
									jsCallback,
									context,
									mProgressDialog,
									BladeJavascriptInterface.this);
							downloadCheckFile.execute(obj.getString("url"));
						}else{
							Trace.log(Log.ERROR,"filename is null!!");
							executeJS(jsCallback, "{\"result\":\"Fail\"}");
						}
					}
				}
			}
		} catch (JSONException e) {
			Trace.log(Log.ERROR,e.toString());
			executeJS(jsCallback, "{\"result\":\"Fail\"}");
		}
	}

	/**
	 * ダウンロードコールバック.
	 */
	private boolean downloadCallback(String url,String jsCallback,boolean succeeded)
	{
		// Returns true only when the batch is complete, which tells the caller to dismiss the
		// dialog.
		boolean res = false;
		try
		{
			JSONObject jsonResult = new JSONObject();
			// Example with 3 files: the first two reports send Progress with progress "1" and "2",
			// the third sends Complete with progress "3" and total "3".
			if (mDownloadProgress >= mDownloadTotal)
			{
				jsonResult.put("result","Complete");
				res = true;
			}
			else
				jsonResult.put("result","Progress");
			// Counts are sent as strings, and "download" carries the outcome of this one file.
			jsonResult.put("progress", String.valueOf(mDownloadProgress));
			jsonResult.put("total", String.valueOf(mDownloadTotal));
			jsonResult.put("url",url);
			if (succeeded)
				jsonResult.put("download","Success");
			else
				jsonResult.put("download","Fail");

			executeJS(jsCallback, jsonResult.toString());
		}
		catch(JSONException jsone){
			Trace.log(Log.ERROR, "", jsone);
			// When building the JSON fails, a minimal result is still sent so the script can track
			// completion.
			if (mDownloadProgress >= mDownloadTotal)
			{
				executeJS(jsCallback, "{\"result\":\"Complete\"}");
				res = true;
			}else{
				executeJS(jsCallback, "{\"result\":\"Progress\"}");
			}
		}
		return res;
	}

	/**
	* ダウンロードで既に最新.
	*/
	@Override
	public void onDownloadAlreadyUpdated(String url, String jsCallback){
		// An already current file counts as a success toward the total.
		mDownloadProgress++;
		if(mProgressDialog != null){
			mProgressDialog.setProgress(mDownloadProgress);
		}
		if (downloadCallback(url,jsCallback,true) && mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	* ダウンロード成功.
	*/
	@Override
	public void onDownloadSuccess(String url, Long sizeBytes, String jsCallback){
		// The counter is advanced before reporting, so the progress value includes this file.
		mDownloadProgress++;
		if (mProgressDialog != null) {
			mProgressDialog.setProgress(mDownloadProgress);
		}
		if (downloadCallback(url,jsCallback,true) && mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * 失敗.
	 */
	@Override
	public void onDownloadFail(String url, String jsCallback) {
		// Failures also advance the count, so a batch still reaches Complete even when some files
		// fail.
		mDownloadProgress++;
		if (mProgressDialog != null)
			mProgressDialog.setProgress(mDownloadProgress);
		if (downloadCallback(url,jsCallback,false) && mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * JavaScriptInterface版：SWF実行.
	 * @param jsonString jsonString
	 */
	@JavascriptInterface
	public void jsPlaySWF(final String jsonString, final String jsCallback) {

		final BladeActivity activity = mActivity.get();

		try {
			if(activity != null) {
				String decodeString = Uri.decode(jsonString);
				JSONObject jsonObj = new JSONObject(decodeString);
				String swffile = jsonObj.getString("fileName");
				StringBuilder path = new StringBuilder();
				StringBuilder swfpath = new StringBuilder();
				Context context = activity.getApplicationContext();
				if(context != null)	{
					if(Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED))	{
						String dir = Environment.getExternalStorageDirectory()
								.toString();
						path.append(dir);
						if(activity != null) {
							path.append("/" + activity.getPackageName());
						}
						path.append("/files/swf/");

					} else{
						String dir = mContext.getFilesDir().toString();
						path.append(dir);
						path.append("/swf/");
					}
					// swfpath becomes the directory plus the file name with its extension removed
					// by StringUtils plus ".downloaded".
					String name = StringUtils.removeFileExtension(swffile);
					swfpath.append(path.toString());
					swfpath.append(name);
					swfpath.append(".downloaded");

					path.append(swffile);
					File file = new File(swfpath.toString());
					// When a .downloaded file exists it replaces the playable file: any existing
					// file is deleted, then the new one is renamed into place.
					if(file != null && file.exists()) {
						File swf =  new File (path.toString());
						if(swf != null) {
							if (swf.exists()){
								swf.delete();
							}
							file.renameTo(swf);
						}
					}
				}

				String option = null;
				if(!jsonObj.isNull("url")) {
					String url = jsonObj.getString("url");
					CookieManager cookie = CookieManager.getInstance();
					// The cookies the WebView holds for that URL are passed to playSwf as the
					// option string; without a url it stays null.
					option = cookie.getCookie(url);
				}

				// Defaults when a key is absent or null: translucent true, execmode "effect",
				// touch "web".
				boolean translucent = true;
				if(!jsonObj.isNull("translucent")){
					translucent = jsonObj.getBoolean("translucent");
				}
				String mode = "effect";
				if(!jsonObj.isNull("execmode")) {
					mode = jsonObj.getString("execmode");
				}
				String touch = "web";
				if(!jsonObj.isNull("touch")) {
					touch = jsonObj.getString("touch");
				}

                // The flags combine, e.g. align "top" with layout "height" gives 0x01010000; a
                // missing layout key leaves 0x00010000 clear, while any value other than "width"
                // sets it.
                int align = 0;
                if (!jsonObj.isNull("align")) {
                	String strAlign = jsonObj.getString("align");
                	if ("top".equals(strAlign)) {
                		align |= 0x01000000;
                	}
                }
                if (!jsonObj.isNull("layout")) {
                	String strLayout = jsonObj.getString("layout");
                	if (!"width".equals(strLayout)) {
                		align |= 0x00010000;
                	}
                }

                // 変数セット
				StringBuilder variableBuf = new StringBuilder();
				if(!jsonObj.isNull("set_ac")) {
					JSONArray jsonArrInstanceData = jsonObj.getJSONArray("set_ac");

					for(int i=0;i<jsonArrInstanceData.length();i++){
						// Each array element must be a JSON object; anything else fails the cast
						// with an exception that the JSONException handler does not catch.
						JSONObject obj = (JSONObject) jsonArrInstanceData.get(i);
						if(i!=0)
							variableBuf.append("^");
						variableBuf.append(obj.getString("name"));
						variableBuf.append("^");
						String v = obj.getString("value");
						if ("".equals(v))
							variableBuf.append("null");
						else
							variableBuf.append(v);
					}
				}

				// flashvars
				StringBuilder flashvarsBuf = new StringBuilder();
				// Same ^-joined name^value format as set_ac, sent separately as flash vars.
				if(!jsonObj.isNull("flash_vars")) {
					JSONArray jsonArrFlashvars = jsonObj.getJSONArray("flash_vars");

					for(int i=0; i<jsonArrFlashvars.length(); i++){
						JSONObject obj = (JSONObject) jsonArrFlashvars.get(i);
						if (i != 0)
							flashvarsBuf.append("^");
						flashvarsBuf.append(obj.getString("name"));
						flashvarsBuf.append("^");
						String v = obj.getString("value");
						if ("".equals(v))
							flashvarsBuf.append("null");
						else
							flashvarsBuf.append(v);
					}
				}

				// 表示中のダウンロードダイアログを閉じる
				if(mProgressDialog == null || !mProgressDialog.isShowing()) {

				} else {
					// Dismisses any download dialog still on screen before playback takes over the
					// display.
					mProgressDialog.dismiss();
				}
				// The callback goes to the activity; this method never calls executeJS itself.
				activity.playSwf(swffile,option,translucent,
						mode,touch,
						align,
						variableBuf.toString(),
						flashvarsBuf.toString(),
						jsCallback);
			}
		}catch (JSONException e) {
			Trace.log(Log.ERROR, "", e);
		}
	}

	/**
	 * JavaScriptInterface版：SWF停止.
	 * @param jsonString jsonString
	 * @param jsCallback jsCallback
	 */
	@JavascriptInterface
	public void jsStopSWF(final String jsonString, final String jsCallback) {
		BladeActivity activity = mActivity.get();
		if(activity != null) {
			// The callback below runs even when the activity is gone.
			activity.StopSwf(1);
		}
		executeJS(jsCallback, null);
	}

	/**
	 * JavaScriptInterface版：SWF再表示.
	 * @param jsonString jsonString
	 */
	@JavascriptInterface
	public void jsReplaySWF(final String jsonString, final String jsCallback) {
		BladeActivity activity = mActivity.get();
		if(activity != null) {
			// No callback is sent.
			activity.ReplaySwf();
		}
	}

	/**
	 * JavaScriptInterface版：SWFラベルセット.
	 * @param jsonString jsonString
	 */
	@JavascriptInterface
	public void jsSetSWFLabel(final String jsonString, final String jsCallback) {
		BladeActivity activity = mActivity.get();
		if(activity != null) {
			try{
				String decodeString = Uri.decode(jsonString);
				String label = new JSONObject(decodeString).getString("label");
				// No callback is sent on success or failure.
				activity.setSwfLebel(label);
			}catch(JSONException jsone){
				Trace.log(Log.ERROR, "", jsone);
			}
		}
	}

	/**
	 * JavaScriptInterface版：SWFの変数セット.
	 * @param jsonString jsonString
	 */
	@JavascriptInterface
	public void jsSetSWFVariables(final String jsonString, final String jsCallback) {
		BladeActivity activity = mActivity.get();
		try {
			if(activity != null) {
				String decodeString = Uri.decode(jsonString);

				JSONObject jsonObj = new JSONObject(decodeString);
				StringBuilder variableBuf = new StringBuilder();
				if (!jsonObj.isNull("set_ac")) {
					JSONArray jsonArrInstanceData = jsonObj
										.getJSONArray("set_ac");
					for (int i = 0; i < jsonArrInstanceData.length(); i++) {
						JSONObject obj = (JSONObject) jsonArrInstanceData
								.get(i);
						if (i != 0)
							variableBuf.append("^");

						variableBuf.append(obj.getString("name"));
						variableBuf.append("^");
						String v = obj.getString("value");

						if ("".equals(v))
							variableBuf.append("null");
						else
							variableBuf.append(v);
						Trace.log(Log.INFO, obj.getString("name") + ": "
								+ obj.getString("value"));
					}
				}

				// An absent set_ac sends an empty string, and Success is returned.
				activity.setSwfVariables(variableBuf.toString());
				executeJS(jsCallback, "{\"result\":\"Success\"}");
			}
		}catch (JSONException e)
		{
			Trace.log(Log.ERROR, "", e);
		}
	}

	/**
	 * JavaScriptInterface版：SWFタッチモードセット.
	 * @param jsonString jsonString
	 */
	@JavascriptInterface
	public void jsSetSWFTouchMode(final String jsonString, final String jsCallback) {
		BladeActivity activity = mActivity.get();
		if(activity != null)
		{
			try {
				String decodeString = Uri.decode(jsonString);

				JSONObject jsonObj = new JSONObject(decodeString);
				// Falls back to "web" when the touch key is absent or null.
				String mode = "web";
				if(!jsonObj.isNull("touch")) {
					mode = jsonObj.getString("touch");
				}
				Trace.log(Log.INFO,mode);

				activity.setSwfTouchMode(mode);
				executeJS(jsCallback, "{\"result\":\"Success\"}");
			}catch(JSONException jsone){
				Trace.log(Log.ERROR, "", jsone);
			}
		}
	}

	/**
	 * JavaScriptInterface版：SWF準備.
	 * @param jsonString jsonString
	 */
	@JavascriptInterface
	public void jsPrepareSwf(String jsonString, String jsCallback) {
		// Runs without an activity check and never answers the callback.
		BladeGL2JNILib.prepare();
	}

	/**
	 * JavaScriptInterface版：キーボード表示 .
	 * @param jsonString JsonString
	 */
	@JavascriptInterface
	public void jsSoftInputMode(final String jsonString, final String jsCallback){
		final BladeActivity activity = mActivity.get();
		if(activity != null) {
			Trace.log(Log.INFO,"jsSoftInputMode");
			try {
				String decodeString = Uri.decode(jsonString);
				JSONObject jsonObj = new JSONObject(decodeString);
				InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				// A missing "visible" key shows the keyboard, same as true.
				if(jsonObj.isNull("visible")){
					inputManager.showSoftInput(mWebView,InputMethodManager.SHOW_FORCED);
				}else{
					if(jsonObj.getBoolean("visible")){
						inputManager.showSoftInput(mWebView,InputMethodManager.SHOW_FORCED);
					}else{
						// Hiding uses the WebView's window token, so it only takes effect while
						// the WebView is attached to a window.
						inputManager.hideSoftInputFromWindow(mWebView.getWindowToken(),0);
					}
				}
			} catch (JSONException e) {
				Trace.log(Log.ERROR, "", e);
			}
		}
	}

	/**
	 * JavaScriptInterface版：アプリ終了.
	 * @param jsonString jsonString
	 */
	@JavascriptInterface
	public void jsApplicationProcessKill(final String jsonString, final String jsCallback){
		BladeActivity activity = mActivity.get();
		if(activity != null) {
			// The Success reply is issued before processEnd is called.
			executeJS(jsCallback, "Success");
			activity.processEnd();
		}
	}
}
