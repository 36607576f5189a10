/*
 * Sends requests to the server over one Apache HttpClient and keeps its cookies in step with the
 * Android WebView's cookie store. The constructor copies the WebView's cookies for the configured
 * domain into mCookieStore. Every request runs with mHttpContext, so cookies set by responses land
 * in that same store. shutdownHttpAPI writes the store back to the WebView and closes the
 * connections. Most calls go through doRequest, which turns a non-200 status or transport error
 * into BladeApiException; getJSON parses the body as plain JSON, while getDecryptedJSON first
 * RC4-decrypts it with the shared key from RsaKeyManager.
 */
package jp.co.evbelio.wol.api;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.android.gcm.GCMRegistrar;
import com.renvirio.wolnew.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.common.BladeConsts;
import jp.co.evbelio.wol.manager.RsaKeyManager;
import jp.co.evbelio.wol.util.BladeCryptoException;
import jp.co.evbelio.wol.util.RC4;
import jp.co.tordalix.util.ApplicationUtil;
import jp.co.tordalix.util.DeviceUtil;
import jp.co.tordalix.util.StringUtils;
import jp.co.tordalix.util.Trace;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blade サーバへの接続専用クライアント。
 * HttpClient と WebView の間で Cookie の同期を行う
 *
 */
public class BladeApiClient {

	/**
	 * Used for the domain and URL settings, resource strings, app version and device identifiers.
	 */
	private final Context mContext;
	/**
	 * Protected and not final, so subclasses can swap in their own client; shutdownHttpAPI closes
	 * whichever client is set here.
	 */
	protected HttpClient mHttpClient;
	/**
	 * Carries mCookieStore into every execute call, so all requests from one instance share the
	 * same cookies.
	 */
	private final HttpContext mHttpContext;
	/**
	 * Only the constructor and bindCookieToHttpClient fill this store, and responses add to it.
	 * The getInitInformation overloads empty it, and bindCookieToWebView reads it back out.
	 */
	private final CookieStore mCookieStore;
	
	/**
	 * Each instance builds its own client, context and store, so cookies are shared with other
	 * instances only through the WebView's CookieManager.
	 */
	public BladeApiClient(Context context)
	{
		mContext = context;
		mHttpClient = new DefaultHttpClient();
		mHttpContext = new BasicHttpContext();
		mCookieStore = new BasicCookieStore();

		//WebView へ Cookie を送るためにはインスタンス生成が必要
		CookieSyncManager.createInstance(mContext);
		
		//WebView の Cookie を読み出し、
		//HttpClient が保持している Cookie と紐付け
		bindCookieToHttpClient(BladeConsts.getDomain(context));	

		//HttpClient の Context に対して Cookie を保持する mCookieStore を渡す
		mHttpContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);

	}

	/**
	 * WebView で必要とする Cookie を保持するストアと、HttpClient が利用する Cookie を保持するストア間で<br>
	 * Cookie の同期を行う。これはサーバへの HTTP 通信完了時に呼び出される。
	 */
	public void shutdownHttpAPI() {
		// Cookies go back to the WebView before the connection manager is shut down, so cookies
		// set by the server during this client's requests are visible to the WebView.
		bindCookieToWebView(BladeConsts.getDomain(mContext));
		//Connection manager は不要になったら shutdown する
		mHttpClient.getConnectionManager().shutdown();
	}

	/**
	 * WebView が保持する Cookie ストアから Cookie を取り出し、<br>
	 * HttpClient に bind する。
	 */
	public void bindCookieToHttpClient(String url) {
		Log.d("TAG", "bindCookieToHttpClient: " + url );
		// Returns one header-style string such as "sid=abc; lang=ja" for the given URL, or null
		// when the WebView holds no cookies for it.
		String cookies = CookieManager.getInstance().getCookie(url);

		if(cookies != null){
			for(String str : cookies.split(";")){
				// The limit of 2 keeps any later "=" inside the value; for example "tok=x=y"
				// becomes name "tok" and value "x=y", and "flag" becomes name "flag" with an empty
				// value.
				String[] cook = str.trim().split("=", 2);
				// An empty entry (a trailing separator) is no cookie; one without "=" has no value.
				if (cook[0].length() == 0) continue;
				BasicClientCookie cc = new BasicClientCookie(cook[0], cook.length > 1 ? cook[1] : "");
				// The domain is whatever string the caller passed, which in the constructor is
				// BladeConsts.getDomain's result. No path or expiry is set.
				cc.setDomain(url);
				//CookieStore に追加する。
				mCookieStore.addCookie(cc);
			}
		}
	}

	/**
	 * CookieStore から WebView へ Cookie の同期を行う。
	 */
	public void bindCookieToWebView(String url) {
		Log.d("TAG", "bindCookieToWebView: " + url );
		List<Cookie> cookies = mCookieStore.getCookies();
		// An empty store leaves the WebView untouched; nothing is removed from it.
		if (!cookies.isEmpty()) {
			CookieManager cookieManager = CookieManager.getInstance();
			for(Cookie cook : cookies){
				StringBuilder builder = new StringBuilder();
				builder.append(cook.getName());
				builder.append("=");
				builder.append(cook.getValue());
				Trace.log(Log.INFO, builder.toString());
				// Only name=value is written back. Domain, path and expiry from the stored cookie
				// are not carried over; the WebView scopes the cookie to the url argument instead.
				cookieManager.setCookie(url, builder.toString());
				// Sync is requested after every single cookie rather than once at the end.
				CookieSyncManager.getInstance().sync();
			}
		}
	}
	
	/**
	 * Simple POST Method</br>
	 * 
	 * @param url
	 * @param params
	 * @return HttpResponse
	 * @throws BladeApiException 
	 */
	public HttpResponse post(String url, List<NameValuePair> params) throws BladeApiException {	
		Log.d("TAG", "HttpResponse post: " + url );
		HttpPost request = new HttpPost(url);
		try {
			// A null params list sends a POST with no body.
			if (params != null) {
				request.setEntity(new UrlEncodedFormEntity(params));
			}
			
			//独自ヘッダの追加
			request.addHeader(mContext.getString(R.string.custom_header), BladeActivity.uid_sha1);

			return doRequest(request);
		} catch (UnsupportedEncodingException e) {
			throw new BladeApiException(e);
		}
	}

	/**
	 * リクエスト実行。
	 * @param request HttpUriRequest
	 * @return HttpResponse
	 * @throws BladeApiException
	 */
	public HttpResponse doRequest(HttpUriRequest request) throws BladeApiException {
		try {
			HttpResponse objResponse = mHttpClient.execute(request, mHttpContext);
			int statusCode = objResponse.getStatusLine().getStatusCode();
			// Any status other than 200 fails, including other 2xx codes; the exception carries
			// the status code for getCode().
			if(statusCode != HttpStatus.SC_OK){
				throw new BladeApiException(statusCode);
			}
			return objResponse;
		} catch (ClientProtocolException e) {
			// Transport and protocol failures keep the original cause, and getCode() on them
			// returns 0.
			throw new BladeApiException(e);
		} catch (IOException e) {
			throw new BladeApiException(e);
		} catch (IllegalArgumentException e) {
			throw new BladeApiException(e);
		}
	}

	/**
	 * サーバからの JSON 取得
	 * @param request HttpUriRequest
	 * @return JSONObject
	 * @throws BladeApiException
	 */
	public JSONObject getJSON(HttpUriRequest request) throws BladeApiException	{
		HttpResponse objResponse = doRequest(request);
		try {
			// The body is always decoded as UTF-8, whatever charset the response declares.
			String result = EntityUtils.toString(objResponse.getEntity(), "UTF-8");
			//テスト用のログ
			Log.v("test", "getJSON Response: " + result);	//JSONデータ
			return new JSONObject(result);
		} catch (IOException e) {
			throw new BladeApiException(e);
		} catch (JSONException e) {
			throw new BladeApiException(e);
		}
	}

	/**
	 * 暗号化された Response の受信と復号化
	 * @param request HttpUriRequest
	 * @return JSONObject
	 * @throws BladeApiException
	 * @throws BladeCryptoException 
	 */
	public JSONObject getDecryptedJSON(HttpUriRequest request) throws BladeApiException, BladeCryptoException	{
		HttpResponse objResponse = doRequest(request);
		try {
			RsaKeyManager mgr = RsaKeyManager.getInstance();
			// The whole body is read as raw bytes and must be the RC4 ciphertext made with the key
			// that getSharedKey returns. A BladeCryptoException from decryption passes through
			// unchanged.
			byte[] result = EntityUtils.toByteArray(objResponse.getEntity());
			byte[] decrypted = RC4.decrypt(result, mgr.getSharedKey());
			return new JSONObject(new String(decrypted, "UTF-8"));
		} catch (IOException e) {
			throw new BladeApiException(e);
		} catch (JSONException e) {
			throw new BladeApiException(e);
		}
	}
	


	/**
	 * 初期情報の取得
	 * @param fullheight	全画面表示時画像の高さ
	 * @param height		小画面表示時画像の高さ
	 * @return				レスポンスで取得する JSON
	 * @throws BladeApiException 
	 */
	public JSONObject getInitInformation(int fullheight, int height) throws BladeApiException {
		// Clearing first means the init request carries no cookies left from earlier calls or
		// copied from the WebView in the constructor.
		mCookieStore.clear();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The server receives the enum ordinal of getAndroidId's value, not its name; an ordinal
		// of 1 is sent as "1".
		String platformId = String.valueOf(BladeConsts.PlatformId.getAndroidId().ordinal());
		params.add(new BasicNameValuePair("platform_id", platformId));
		//アプリのバージョン名
		params.add(new BasicNameValuePair("version", ApplicationUtil.getAppVersionName(mContext)));
		//全画面表示時ターゲット画面高さ
		params.add(new BasicNameValuePair("fullscreen_height", String.valueOf(fullheight)));
		//小画面表示時ターゲット画面高さ
		params.add(new BasicNameValuePair("height", String.valueOf(height)));
		// The parameters go in the query string of a POST with no body. For example, a 1920 and
		// 800 height gives "...?platform_id=1&version=1.0&fullscreen_height=1920&height=800".
		String url = BladeConsts.getInitialiUrl(mContext) + "?" + URLEncodedUtils.format(params, org.apache.http.protocol.HTTP.UTF_8);
		Log.d("TAG", url );
		HttpPost request = new HttpPost(url);
		// Unlike doRequest's callers further down, this request carries the custom header holding
		// BladeActivity.uid_sha1.
		request.addHeader(mContext.getString(R.string.custom_header), BladeActivity.uid_sha1);
		return getJSON(request);
	}
	
	/**
	 * 指定 URL からの初期情報の取得
	 * @param initUrl 初回URL
	 * @param fullheight	全画面表示時画像の高さ
	 * @param height		小画面表示時画像の高さ
	 * @return				レスポンスで取得する JSON
	 * @throws BladeApiException 
	 */
	public JSONObject getInitInformation(String initUrl, int fullheight, int height) throws BladeApiException {
		mCookieStore.clear();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String platformId = String.valueOf(BladeConsts.PlatformId.getAndroidId().ordinal());
		params.add(new BasicNameValuePair("platform_id", platformId));
		//アプリのバージョン名
		params.add(new BasicNameValuePair("version", ApplicationUtil.getAppVersionName(mContext)));
		//全画面表示時ターゲット画面高さ
		params.add(new BasicNameValuePair("fullscreen_height", String.valueOf(fullheight)));
		//小画面表示時ターゲット画面高さ
		params.add(new BasicNameValuePair("height", String.valueOf(height)));
		// Same request as the other overload, except the caller supplies the base URL. Changes to
		// the parameters should be made in both places.
		String url = initUrl + "?" + URLEncodedUtils.format(params, org.apache.http.protocol.HTTP.UTF_8);
		Log.d("TAG", url );
		HttpPost request = new HttpPost(url);
		request.addHeader(mContext.getString(R.string.custom_header), BladeActivity.uid_sha1);
		return getJSON(request);
	}
	
	/**
	 * RSA の公開鍵を FormUrlEncoded で送信する。
	 * @param url 送信先 URL
	 * @return JSONObject
	 * @throws BladeApiException
	 */
	public JSONObject postRSAPublickey(String url) throws BladeApiException {
		Log.d("TAG", "postRSAPublickey: " + url);
		RsaKeyManager mgr = RsaKeyManager.getInstance();
		// This POST has no custom header, and its response is parsed as plain JSON, not decrypted.
		HttpPost request = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("public_key", mgr.getEncodedRSAPublicKey(mContext)));
		try {
			// The form body has the single field "public_key", holding the value from
			// getEncodedRSAPublicKey.
			request.setEntity(new UrlEncodedFormEntity(params));
		} catch (UnsupportedEncodingException e) {
			throw new BladeApiException(e);
		}
		return getJSON(request);
	}
	
	
	/**
	 * Android 端末情報の暗号化と送信。レスポンスの復号化と JSON での取得。
	 *
	 * @param url
	 * @return JSONObject
	 * @throws BladeApiException 
	 */
	public JSONObject postAuth(String url) throws BladeApiException, BladeCryptoException {
		Log.d("TAG", "postAuth: " + url);
		RsaKeyManager rsaMgr = RsaKeyManager.getInstance();
		HttpPost request = new HttpPost(url);
		try {						
			//Android 端末情報の RC4 暗号化
			JSONObject jsonParam = new JSONObject();
			jsonParam.put("platform_id", String.valueOf(BladeConsts.PlatformId.getAndroidId().ordinal()));
			Log.v("test", "platform_id: "+ String.valueOf(BladeConsts.PlatformId.getAndroidId().ordinal()));
			jsonParam.put("app_version", ApplicationUtil.getAppVersionName(mContext));
			Log.v("test", "app_version: "+ ApplicationUtil.getAppVersionName(mContext));
			jsonParam.put("sys_version", Build.VERSION.RELEASE);
			Log.v("test", "sys_version: "+ Build.VERSION.RELEASE);
			jsonParam.put("device_model", Build.MODEL);
			Log.v("test", "device_model: "+ Build.MODEL);
			jsonParam.put("device_token", GCMRegistrar.getRegistrationId(mContext));
			jsonParam.put("locale", Locale.getDefault().toString());
			Log.v("test", "locale: "+ Locale.getDefault().toString());
			// getBladeDeviceId is computed twice here, once for the payload and once for the log.
			// Both give the same value while the device identifiers stay unchanged.
			jsonParam.put("device_id", getBladeDeviceId());
			Log.v("test", "device_id: "+ getBladeDeviceId());
			jsonParam.put("account_id", BladeActivity.uid);
			Log.v("test", "account_id: "+ BladeActivity.uid);
			jsonParam.put("package_name", mContext.getPackageName());
			Log.v("test", "package_name: "+ mContext.getPackageName());

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The JSON text is turned into bytes with the platform default charset, RC4-encrypted
			// with the shared key and Base64-encoded. Base64.DEFAULT inserts line breaks, which
			// the form encoding then escapes. The result is sent as the single form field "ec".
			String encoded = Base64.encodeToString(RC4.encrypt(jsonParam.toString().getBytes(), rsaMgr.getSharedKey()), Base64.DEFAULT);
			params.add(new BasicNameValuePair("ec", encoded));
			request.setEntity(new UrlEncodedFormEntity(params));
			
			// 独自の固定ヘッダ値ための処理
			request.addHeader(mContext.getString(R.string.custom_header), BladeActivity.uid_sha1);
			
			//レスポンスの復号化と JSON の取得
			return getDecryptedJSON(request);
		} catch (JSONException e) {
			throw new BladeApiException(e);
		} catch (UnsupportedEncodingException e) {
			throw new BladeApiException(e);
		}
	}
	
	
	/**
	 * リソース設定とリソース情報取得
	 * @param url
	 * @return
	 * @throws BladeApiException
	 * @throws BladeCryptoException 
	 */
	public JSONObject getResources(String url) throws BladeApiException, BladeCryptoException {
		Log.d("TAG", "getResources: " + url);
		HttpGet request = new HttpGet(url);
		try {
			// A BladeCryptoException is wrapped here, so callers only ever see BladeApiException
			// from this method despite its throws clause.
			return getDecryptedJSON(request);
		} catch (BladeCryptoException e) {
			throw new BladeApiException(e);
		}
	}
	
	/**
	 * テキストを取得して返す。
	 * @param url
	 * @return
	 * @throws BladeApiException
	 * @throws BladeCryptoException 
	 */
	public String getTextString(String url) throws BladeApiException, BladeCryptoException {
		Log.d("TAG", "getTextString: " + url);
		HttpGet request = new HttpGet(url);
		try {
			// Bypasses doRequest, so the response is read as text without JSON parsing or
			// decryption.
			HttpResponse objResponse = mHttpClient.execute(request, mHttpContext);
			int statusCode = objResponse.getStatusLine().getStatusCode();
			if(statusCode != HttpStatus.SC_OK){
				throw new BladeApiException(statusCode);
			}
			return EntityUtils.toString(objResponse.getEntity(), "UTF-8");
		} catch (Exception e) {
			// This also catches the status-code exception thrown above and wraps it again.
			// getCode() on the thrown exception then returns 0, and the status code is only on its
			// cause.
			throw new BladeApiException(e);
		}
	}

	
	/**
	 * 中間サーバで利用するユーザ識別用デバイス ID を生成して返す。<br>
	 * 形式は IMEI, MAC Address, Android ID の連結文字列を SHA-1 でエンコーディングしたもの。
	 * 
	 * @return
	 */
	public String getBladeDeviceId(){
		//IMEI を取得
		String IMEI = DeviceUtil.getImei(mContext);
		//MAC アドレスを取得
		String macAddress = DeviceUtil.getMacAddress(mContext);
		String androidId = DeviceUtil.getAndroidId(mContext);
		
		Trace.log(Log.DEBUG, "IMEI: " + IMEI);
		Trace.log(Log.DEBUG, "MAC Address: " + macAddress);
		Trace.log(Log.DEBUG, "AndroidID: " + androidId);
		// Stays null when SHA-1 is unavailable, so the method returns null in that case.
		String id = null;
		try {
			// The three values are joined with no separator; IMEI "A", MAC "B" and Android ID "C"
			// hash the string "ABC". A null part is concatenated as the text "null".
			id = StringUtils.sha1(IMEI + macAddress + androidId);
		} catch (NoSuchAlgorithmException e) {
			//ありえないから何もしない
		}
		Trace.log(Log.DEBUG, "blade device id: " + id);
		return id;
	}
	
	/**
	 * リソース情報を取得して返す。
	 * @param url
	 * @return
	 * @throws BladeApiException
	 * @throws BladeCryptoException 
	 */
	public JSONObject getResourceInfo(String url) throws BladeApiException, BladeCryptoException {
		Log.d("TAG", "getResourceInfo: " + url);
		HttpGet request = new HttpGet(url);
		// Unlike getResources, a BladeCryptoException from decryption passes through to the caller
		// unwrapped.
		return getDecryptedJSON(request);
	}
}
