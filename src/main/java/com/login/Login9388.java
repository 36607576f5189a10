/*
 * Runs a login screen inside a WebView. The constructor sets up the view and registers a
 * JavaScript object named "demo" whose methods the page calls. It then reads the private file
 * "login" to choose between the login, bind and join pages. The page callbacks write "login" and
 * other private files and message MainActivity.mHandler, so the next construction sees the route
 * last taken. Static fields hold the browser, the progress dialog and the buttomClick flag, which
 * all callbacks share. Load failures go through handler to a bundled error page and a retry/cancel
 * dialog.
 */
package com.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.renvirio.wolnew.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.evbelio.wol.views.BladeWebView;

import org.json.JSONObject;

public class Login9388 {

	/**
	 * Set by the constructor. The handler reads it, so a 404 message is only safe after a
	 * construction.
	 */
	static WebView myBrowser = null;
	/**
	 * Built when the class loads, so MainActivity.mainContext must already be set. onPageStarted
	 * replaces it on every navigation.
	 */
	static ProgressDialog progressBar = new ProgressDialog(MainActivity.mainContext);
	/**
	 * One-shot guard shared by the login callbacks. The first call sets it, and only the
	 * constructor or a failed login or bind clears it, so a double tap sends one message.
	 */
	static boolean buttomClick = false;


	/**
	 * Evaluated once when the class loads. The constructor refreshes both network flags on every
	 * construction.
	 */
	static ConnectivityManager manager = (ConnectivityManager) ((Activity) MainActivity.mainContext).getSystemService(Context.CONNECTIVITY_SERVICE);
	static boolean isWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
	/**
	 * Read only when MainActivity.isTelephony is true, so on other devices it keeps its previous
	 * value, false at first.
	 */
	static boolean isMobile;
	/**
	 * Set before every timeoutAlert call, so the dialog's handlers have the URL that failed or
	 * could not be loaded.
	 */
	static String reloadURL;

	/**
	 * Turns WebViewClient errors into a switch to the bundled error page on this handler's thread.
	 */
	static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 404:
				if (progressBar.isShowing())
					progressBar.dismiss();
				myBrowser.loadUrl("file:///android_asset/error.html");
				break;

			default:
				break;
			}
		}
	};

	@SuppressLint({ "SetJavaScriptEnabled", "SdCardPath" })
	@SuppressWarnings("deprecation")
	public Login9388(final Context context) {
		// A new login screen (as after a logout) takes the page's calls again.
		buttomClick = false;
		// device_ID goes into every URL built below.
		Device myDevice = new Device(context);
		String device_ID = myDevice.getDeviceId();

		if (MainActivity.isTelephony)
			isMobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
		isWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();

		// context must be an Activity whose layout contains R.id.login9388.
		myBrowser = (WebView) ((Activity) context)
				.findViewById(R.id.login9388);
		WebSettings websettings = myBrowser.getSettings();

		websettings.setSupportZoom(false);
		websettings.setBuiltInZoomControls(false);
		websettings.setJavaScriptEnabled(true);
		// Used only for pages that declare no charset.
		websettings.setDefaultTextEncodingName("big5");
		websettings.setDomStorageEnabled(true);
		
		// Wide viewport is enabled only on API 14+ and only when BladeWebView reports the layout
		// is not viewport dependent.
		if (android.os.Build.VERSION.SDK_INT >= 14 && !isViewportDependent()) {
			websettings.setUseWideViewPort(true);
		}
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			websettings.setLoadWithOverviewMode(true);
		}
		
		// Network images are held back until onPageFinished clears this flag. The flag stays
		// cleared, so later pages in this view load images at once.
		websettings.setBlockNetworkImage(true);
		
		myBrowser.setWebViewClient(new WebViewClient() {
			// Dismissing first keeps at most one progress dialog open across redirects.
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (progressBar.isShowing())
					progressBar.dismiss();
				progressBar = ProgressDialog.show(context, "載入進度", "Loading...");
				super.onPageStarted(view, url, favicon);
			}

			// Records the failing URL, queues message 404 to show the error page, and opens the
			// retry dialog.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (progressBar.isShowing())
					progressBar.dismiss();
				
				reloadURL = failingUrl;
				Message msg = handler.obtainMessage();
				msg.what = 404;
				handler.sendMessage(msg);
				Log.v("test", "連線錯誤碼: " + String.valueOf(errorCode));
				
				timeoutAlert();
				
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			public void onPageFinished(WebView view, String url) {
				if (progressBar.isShowing())
					progressBar.dismiss();
				
				view.getSettings().setBlockNetworkImage(false);
				
				super.onPageFinished(view, url);
			}

		});
		
		myBrowser.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
			}
			
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});

		// The page reaches these methods as "demo". fileName and writer are shared by all of them.
		myBrowser.addJavascriptInterface(new Object() {
			String fileName;
			FileOutputStream writer;

			@JavascriptInterface
			public void login9388(String myString) {
				if (!buttomClick){
					buttomClick = true;
					Log.v("test", "我被呼叫了");

					if (myString != null) {
						try {
							fileName = "login";
							// Marks the route as "9388", so getUid later reads the account from
							// the file "9388".
							String lcontentString = Device.encryptDES("9388", "12345678");
							
							writer = ((Activity) context).openFileOutput(fileName, Activity.MODE_PRIVATE);
							writer.write(lcontentString.getBytes());
							writer.close();
							
							if (new File(((Activity) context).getFilesDir() + "/log").exists() && !new File(((Activity) context).getFilesDir() + "/bind").exists()) {
								Log.v("test", "我被呼叫了");
								
								JSONObject myJsonObject = new JSONObject(myString);
								// 將檢測值是否為1-當為1才能繼續執行
								
								if (myJsonObject.getString("Code").equals("1")) {
									// The local fileName and writer shadow the shared fields.
									String fileName = "bind";
									
									lcontentString = Device.encryptDES("1", "12345678");
									FileOutputStream writer = ((Activity) context).openFileOutput(fileName, Activity.MODE_PRIVATE);
									writer.write(lcontentString.getBytes());
									writer.close();
									
									File file1 = new File(((Activity) context).getFilesDir() + "/log");
									File file2 = new File(((Activity) context).getFilesDir() + "/9388");
									
									// Renaming "log" to "9388" moves the quick-login account to
									// where the "9388" route looks for it. Message 3 then goes to
									// MainActivity.
									if (file1.renameTo(file2)) {
										file1.delete();
										Message msg = MainActivity.mHandler.obtainMessage();
										msg.what = 3;
										msg.sendToTarget();
									} else {
										// The flag is cleared so the page can try the bind again.
										buttomClick = false;
										Log.v("test", "更名失敗");
									}
								} else {
									buttomClick = false;
									Log.v("test","收到綁定參數為: " + myString);
								}
							}
							else{
								// Missing "uid" or "key4" raises a JSONException, which the catch
								// turns into a toast and clears the flag.
								JSONObject myJsonObject = new JSONObject(myString);
								
								String uid = myJsonObject.getString("uid");
								String sid = "1";
								String game = "wol";
								String key = myJsonObject.getString("key4");
								String userfrom = "1";
								String fileName = "9388";
								// Five newline-separated fields with uid first, which getUid reads
								// back as index 0. For uid "abc" and key "k" the text is
								// "abc\nk\n1\nwol\n1".
								lcontentString = Device.encryptDES(uid + "\n" + key + "\n" + userfrom + "\n" + game + "\n" + sid, "12345678");
								 
								FileOutputStream writer = ((Activity) context).openFileOutput(fileName, Activity.MODE_PRIVATE);
								writer.write(lcontentString.getBytes());
								writer.close();

								
								 // 取得uid_sha1
								String uid_sha1 = Device.sha1(uid);
								Log.v("test", "uid: " + uid);
								 
								Intent intent = new Intent();
								Bundle data = new Bundle();
								
								 // finish() after startActivity takes the login screen off the
								 // back stack.
								 intent.setClass((Activity) context, CommonSetting.INTENT_TO_CLASS);
								 
								// 設定玩遊戲的資料
								data.putString("uid", uid);
								data.putString("uid_sha1", uid_sha1);
								data.putString("isTest", "false");
								intent.putExtras(data);
								
								// 執行遊戲
								((Activity) context).startActivity(intent);
								((Activity) context).finish();
							}
						} catch (Exception e) {
							// Any failure above, including file I/O, ends here and lets the page
							// call again.
							buttomClick = false;
							Toast.makeText((Activity) context, "帳號或密碼輸入錯誤", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				}
			}

			@JavascriptInterface
			public void google() {
				if (!buttomClick){
					buttomClick = true;
					Log.v("test", "Google登入被呼叫");

					try {
						fileName = "login";
						String lcontentString = Device.encryptDES("google", "12345678");
						writer = ((Activity) context).openFileOutput(fileName, Activity.MODE_PRIVATE);
						writer.write(lcontentString.getBytes());
						writer.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Message msg = MainActivity.mHandler.obtainMessage();
					msg.what = 0;
					msg.sendToTarget();
				}
			}

			@JavascriptInterface
			public void facebook() {
				if (!buttomClick){
					buttomClick = true;
					Log.v("test", "臉書登入被呼叫");
		
					try {
						fileName = "login";
						String lcontentString = Device.encryptDES("facebook", "12345678");
						writer = ((Activity) context).openFileOutput(fileName, Activity.MODE_PRIVATE);
						writer.write(lcontentString.getBytes());
						writer.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

					Message msg = MainActivity.mHandler.obtainMessage();
					msg.what = 1;
					msg.sendToTarget();
				}
			}
			
			@JavascriptInterface
			public void quicklogin() {
				if (!buttomClick){
					buttomClick = true;
					Log.v("test", "快速登入被呼叫");
		
					try {
						fileName = "login";
						String lcontentString = Device.encryptDES("log", "12345678");
						writer = ((Activity) context).openFileOutput(fileName, Activity.MODE_PRIVATE);
						writer.write(lcontentString.getBytes());
						writer.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

					Message msg = MainActivity.mHandler.obtainMessage();
					msg.what = 2;
					msg.sendToTarget();
				}
			}
			
			@JavascriptInterface
			public void verificateLogin() {
				if (!buttomClick) {
					buttomClick = true;
					Log.v("test", "驗證登入被呼叫");

					Message msg = MainActivity.mHandler.obtainMessage();
					msg.what = 3;
					msg.sendToTarget();
				}
			}
			
			@JavascriptInterface
			public void update() {
				Log.v("test", "更新被呼叫");
				Uri uri = Uri.parse("market://details?id="
						+ MainActivity.mainContext.getPackageName());
				Intent update = new Intent(Intent.ACTION_VIEW, uri);
				try {
					MainActivity.mainContext.startActivity(update);
				} catch (ActivityNotFoundException e) {
					// No store app: the page stays.
					e.printStackTrace();
				}
			}

		}, "demo");
		
		// Runs before the existence check below, because getUid deletes "login" when it cannot
		// read the account. The join page is then loaded.
		String uid = getUid(context);
		
		if (new File(((Activity) context).getFilesDir() + "/login").exists()) {
			String FileName = "login";
			try {
				String lcontentString = "";
				byte[] lbuffer = new byte[256];
				int i;
				
				FileInputStream reader = ((Activity) context).openFileInput(FileName);
				while (true) {
					i = reader.read(lbuffer);
					if (i != -1) {
						// trim drops the zero bytes that pad a partly filled buffer.
						lcontentString += new String(lbuffer).trim();
						continue;
					}
					break;
				}
				reader.close();
				lcontentString = Device.decryptDES(lcontentString, "12345678");
				Log.v("test", "登入紀錄: " + lcontentString);
				// If reading fails, FileName stays "login" and only the "bind" file can select the
				// login page.
				FileName = lcontentString;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A known route or a bound device loads the login page with the stored uid. Any other
			// route, such as an unbound "log", loads the bind page.
			if (FileName.equals("facebook") || FileName.equals("google") || FileName.equals("9388") || new File(((Activity) context).getFilesDir() + "/bind").exists()) {
				StringBuilder myURL = new StringBuilder("https://connect.login-portal.example/app/login.php?"); 

				myURL.append("game=wol&")
					.append("system_number=" + android.os.Build.VERSION.RELEASE + "&")
					.append("sid=1&")
					.append("type=2&")
					.append("os_sys=2&")
					.append("uid=" + uid + "&")
					.append("ad_id=&")
					.append("device_id=" + device_ID + "&")
					.append("game_version=" + MainActivity.game_version);
				
				Log.v("test", myURL.toString());
				
				// With no connection nothing loads; the URL is kept and the dialog asks to retry.
				if(isWifi || isMobile){
					myBrowser.loadUrl(myURL.toString());
				}
				else{	
					reloadURL = myURL.toString();
					timeoutAlert();
				}
			}
			else {
				StringBuilder myURL = new StringBuilder("https://connect.login-portal.example/app/bind.php?");
				
				myURL.append("device_id=" + device_ID + "&")
					.append("os_sys=2&")
					.append("uid=" + uid + "&")
					.append("game=wol" + "&")
					.append("game_version=" + MainActivity.game_version);
				
				Log.v("test" , myURL.toString());
				
				if(isWifi || isMobile){
					myBrowser.loadUrl(myURL.toString());
				}
				else{ 
					reloadURL = myURL.toString();
					timeoutAlert();
				}
			}
		} else {
			// With no route recorded, the join page is loaded with an empty uid.
			StringBuilder myURL = new StringBuilder("https://connect.login-portal.example/app/join.php?"); 

			myURL.append("game=wol&")
				.append("system_number=" + android.os.Build.VERSION.RELEASE + "&")
				.append("sid=1&")
				.append("type=2&")
				.append("os_sys=2&")
				.append("uid=&")
				.append("ad_id=&")
				.append("device_id=" + device_ID + "&")
				.append("game_version=" + MainActivity.game_version);
			
			Log.v("test", myURL.toString());
			
			if(isWifi || isMobile){
				myBrowser.loadUrl(myURL.toString());
			}
			else{ 
				reloadURL = myURL.toString();
				timeoutAlert();
			}
		}
		
	}
/**
 * The dialog cannot be dismissed, so the user must pick retry or cancel. It uses
 * MainActivity.mainContext, not the constructor's context.
 */
private void timeoutAlert() {
	AlertDialog.Builder timeoutAlert = new AlertDialog.Builder(MainActivity.mainContext);
	
	timeoutAlert.setTitle(R.string.timeoutTitle);
	timeoutAlert.setMessage(R.string.timeoutMessage);
	timeoutAlert.setNeutralButton(R.string.timeoutRetryButton, new timeoutRetry());
	timeoutAlert.setNegativeButton(R.string.timeoutCancelButton, new timeoutCancel());
	
	timeoutAlert.create();
	timeoutAlert.setCancelable(false);
	
	timeoutAlert.show();
	}
	
	@SuppressLint("SdCardPath")
	private String getUid(final Context context) {
		String uidString = "";
		String FileName = null;
		
		if (new File(((Activity) context).getFilesDir() + "/login").exists()) {
			FileName = "login";
			try {
				String lcontentString = "";
				byte[] lbuffer = new byte[256];
				
				FileInputStream reader = ((Activity) context).openFileInput(FileName);
				while (true) {
					int i = reader.read(lbuffer);
					if (i != -1) {
						lcontentString += new String(lbuffer).trim();
					}
					else{
						reader.close();
						lcontentString = Device.decryptDES(lcontentString, "12345678");
						FileName = lcontentString;
						break;
					}
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
		
		String lcontentString = "";
		byte[] lbuffer = new byte[256];			

		try {
			FileInputStream reader = ((Activity) context).openFileInput(FileName);
			while (true) {
				int i = reader.read(lbuffer);
				if (i != -1) {
					lcontentString += new String(lbuffer).trim();
				}
				else{
					reader.close();
					lcontentString = Device.decryptDES(lcontentString, "12345678");
					// The first newline-separated field is the uid, matching the order login9388
					// writes.
					uidString  = lcontentString.split("\n")[0];
					break;
				}
			}
		} catch (Exception e) {
			// A missing or unreadable route file deletes both "login" and that file, so the next
			// screen starts over from the join page.
			Log.v("test", "沒有資料開始刪除");
			if (new File(((Activity) context).getFilesDir() + "/login").exists()) 
				new File(((Activity) context).getFilesDir() + "/login").delete();
			if (new File(((Activity) context).getFilesDir() + "/" + FileName).exists())
				new File(((Activity) context).getFilesDir() + "/" + FileName).delete();
		}
		return uidString;
	}
	
	private static boolean isViewportDependent() {
		return BladeWebView.isViewportDependent();
	}
	
	/**
	 * Runs NetworkResponseCode on a one-thread pool, and the caller blocks in get() until it
	 * finishes. Returns -1 if the task fails or its result is not an integer string.
	 */
	public static int getRespStatus(String url) {
		int statusCode = -1;
		
		ExecutorService threadPool = Executors.newFixedThreadPool(1);
		Callable<Object> mCallable = new NetworkResponseCode(url);
		Future<Object> mFuture = threadPool.submit(mCallable);
		// The submitted task still runs; the pool's thread ends after it.
		threadPool.shutdown();
			
		try {
			statusCode = Integer.parseInt(mFuture.get().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return statusCode;
	}
}
