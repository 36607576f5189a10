/*
 * Runs the login screen. On start it records whether the device has a phone radio, its IP address
 * and the app version name, starts the ad-tracking SDKs, and adds the Facebook and Google sign-in
 * fragments unless their marker files already exist. Logins are driven through the static
 * mHandler: each message code either presses a sign-in button or, when a saved record exists,
 * calls verificateLogin. The play button registers a guest account keyed on the device id and
 * saves an encrypted record that verificateLogin later reads back. Both paths open
 * CommonSetting.INTENT_TO_CLASS with the uid and Device.sha1 of it, then finish this activity.
 */
package com.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.inmobi.commons.InMobi;
import com.interface_sdk.Interface_SDK;
import com.kuadcpa.KuADCPA;
import com.renvirio.wolnew.R;
import com.vpon.ats.VponAts;
import com.vpon.ats.VponAtsListener;

import it.partytrack.sdk.Track;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@SuppressLint({ "SdCardPath", "HandlerLeak" })
public class MainActivity extends FragmentActivity {
	private static final int    RC_SIGN_IN       = 0;
	// Public and static so code outside this activity can send it message codes 0 to 3. It stays
	// null until onCreate has run.
	public static Handler       mHandler         = null;
	// Set in onCreate from the phone type. onResume reads it to decide whether to query the mobile
	// network.
	public static boolean       isTelephony 	 = false;
	
	// Holds this activity. It is used as the dialog context here and by timeoutCancel to finish
	// the screen.
	static Context              mainContext      = null;
	static String 			    IP               = "";
	// Stays "" if the package lookup fails. Every connect call passes it along.
	public  static String       game_version     = "";
	
    TelephonyManager            telephonyManger;
	private Facebook            facebookFragment = null;
	VponAts                     vponAts          = null;
    private Google              googleFragment   = null;
    Login9388                   login9388        = null;
    	
	// Only the success callback does anything, and it just logs the message.
	VponAtsListener vponAtsListener = new VponAtsListener() {
        @Override
        public void onVponAtsWarning(String warningMessage) {
        }

        @Override
        public void onVponAtsSuccess(String successMessage) {
        	Log.v("onVponAtsSuccess",successMessage);
        }

        @Override
        public void onVponAtsFail(String errorMessage) {
        }
    };
	
    @SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setContentView(R.layout.login_main);
	    
        telephonyManger = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManger.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)isTelephony = false;
        else isTelephony = true;
        
        mainContext = this; 
	    IP = Device.getIPAddress(mainContext);
        try {
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // String.valueOf turns a null versionName into the text "null" rather than throwing.
            game_version = String.valueOf(pkgInfo.versionName);    
            Log.v("test","遊戲版本號: "+game_version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        new Login9388(mainContext);

        
        // kuadcpa   
        KuADCPA.initialize(this, "YOUR_KUADCPA_APP_KEY","YOUR_KUADCPA_SECRET_KEY" );
        KuADCPA.startTracking();
        
        // VponRewards
        vponAts = new VponAts(this, "YOUR_VPON_ATS_KEY", vponAtsListener);
        if(vponAts != null) vponAts.tracker();
        
        // partytrack
        Track.start(this, 0, "YOUR_PARTYTRACK_APP_KEY");
        
        // inMobi
        InMobi.initialize(this, "YOUR_INMOBI_APP_ID"); 
	
        
        // 已有log檔但尚未bind時, 建立指向log檔的login檔
        if(!new File(getFilesDir() + "/bind").exists()&&	    		
                new File(getFilesDir() + "/log").exists()){
                // The pointer holds the encrypted name "log", which verificateLogin decrypts to
                // choose the record file. A write failure is swallowed, and then no pointer is
                // written.
                try {
	                String    FileName    = "login";
	                String 	  lcontentString = Device.encryptDES("log", "12345678");
	                FileOutputStream    writer          = openFileOutput(FileName, Context.MODE_PRIVATE);
	                writer.write(lcontentString.getBytes());
	                writer.close();
                }catch (Exception e) {
                }
            }
        
        // facebook登入
        if (!new File(getFilesDir() + "/facebook").exists()){
	        // After a restart the fragment manager restores fragments it already holds, so adding
	        // another would duplicate it. Only a fresh start creates one; otherwise the existing
	        // one is looked up.
	        if (savedInstanceState == null) {
	        	facebookFragment = new Facebook();
	        	getSupportFragmentManager().beginTransaction().add(R.id.facebook_button_fragment, facebookFragment).commit();
	        } else {
	        	facebookFragment = (Facebook) getSupportFragmentManager().findFragmentById(R.id.facebook_button_fragment);
	        }
        }
        // google登入
        if (!new File(getFilesDir() + "/google").exists()){  
        	// Same rule as for the Facebook fragment. Without the google marker file, this is the
        	// only place the Google fragment gets added.
        	if (savedInstanceState == null) {
	            googleFragment = new Google();
	            getSupportFragmentManager().beginTransaction().add(R.id.google_button_fragment, googleFragment).commit();
	        } else {
	        	googleFragment = (Google) getSupportFragmentManager().findFragmentById(R.id.google_button_fragment);
	        }
        }
        // Handler:
        // 用來觸發各種登入方式的button
        // 已有登入紀錄時直接驗證登入
        mHandler = new Handler() { 
	        @Override 
	        public void handleMessage(Message msg){ 
	           // Codes: 0 for Google, 1 for Facebook, 2 for the guest play button, 3 to verify the
	           // saved record directly. Any other code is ignored.
	           switch (msg.what) { 
	               case 0: 
	                 if (new File(getFilesDir() + "/google").exists()) verificateLogin();	                 
	                 else {
	                	    Log.v("test","google登入被呼叫");    
	                	    // This branch runs only when the google marker is absent, which is
	                	    // also when onCreate added this fragment, so the lookup can find it.
	                	    Google google = (Google) getSupportFragmentManager().findFragmentById(R.id.google_button_fragment);
	                	    google.onClick(findViewById(R.id.google_button));
	                 }
	               break;	                 	        
	               case 1: 
	            	 if (new File(getFilesDir() + "/facebook").exists())  verificateLogin();
	            	 else {
	            		 Log.v("test","facebook登入被呼叫");    
	            		 Facebook facebook = (Facebook) getSupportFragmentManager().findFragmentById(R.id.facebook_button_fragment);
	            		 facebook.authButton.performClick();
	            	 }
	               break;
	               // An existing "log" record means a guest account was already made, so it is
	               // verified. Otherwise the click goes to onClick to register one.
	               case 2: 
		             if (new File(getFilesDir() + "/log").exists())  verificateLogin();
		             else findViewById(R.id.play_button).performClick();
		           break;
	               case 3: 
	            	verificateLogin(); 	                              
                  break;
	               default:
	                   break;
	           } 
	           super.handleMessage(msg); 
	        } 
        };
	}
	
	@Override 
	public void onStart() {
	    super.onStart();
	   
	}
	
	@Override 
	protected void onStop() {
		// The shared progress bar is closed before the activity leaves the foreground, so it isn't
		// left on screen. onPause does the same.
		if (Login9388.progressBar.isShowing()) Login9388.progressBar.dismiss();
	    super.onStop();
	}
	
	@Override 
	public void onDestroy () { 
	    super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		if (Login9388.progressBar.isShowing()) Login9388.progressBar.dismiss();
		super.onPause();
	}
	@Override
 	protected void onResume() {
	    super.onResume();
	  //記錄你的APP的開啟時間
		AppEventsLogger.activateApp(this, getResources().getString(R.string.app_id));
		// The network flags are refreshed on every resume, so Login9388 sees the current
		// connection state.
		Login9388.manager = (ConnectivityManager) ((Activity)mainContext).getSystemService(Context.CONNECTIVITY_SERVICE);
		// The mobile query is skipped on devices without a phone radio, so isMobile keeps its
		// previous value there.
		if(isTelephony)Login9388.isMobile	= Login9388.manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
		Login9388.isWifi	= Login9388.manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // RC_SIGN_IN is 0, so any result with request code 0 is forwarded to the Google fragment.
	    if (requestCode == RC_SIGN_IN) {
	    	Google fragment = (Google) getSupportFragmentManager().findFragmentById(R.id.google_button_fragment);
	    	fragment.onActivityResult(requestCode, resultCode, data);
	    } else {
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	   
	}
	// Reads the "login" file, whose decrypted text names the record file to load (for example
	// "log"). The record is decrypted and split on "\n" into uid, key, userfrom, game and sid.
	// This order must match what onClick writes. A record that is missing, short or unreadable
	// fails the login like a refused one.
	public void verificateLogin(){		
		// It stays null unless the "login" pointer file exists.
		String loginFileName = null; 
		// 取得當前login內容 (login檔記錄要讀取的登入檔名)
		if (new File(getFilesDir() + "/login").exists()){
		    loginFileName = "login";
		    try {
			    String contentString ="";
			    byte[] buff = new byte[256];    
		        FileInputStream reader = openFileInput(loginFileName);
		        int count = 0;
		        while((count = reader.read(buff)) !=-1){
		        	// Each 256-byte chunk is trimmed on its own, so whitespace is dropped at chunk
		        	// edges as well as at the ends.
		        	contentString+=new String(buff, 0, count).trim();
		        }
		        reader.close();
		        // Decrypting yields the record file name, for example "log".
		        loginFileName = Device.decryptDES(contentString, "12345678");
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		}
		try {
	        String loginContent ="";
            byte[] buff = new byte[256];    
            FileInputStream reader = openFileInput(loginFileName);
            int count = 0;
            while((count = reader.read(buff)) !=-1){
            	loginContent+=new String(buff, 0, count).trim();
            }
            reader.close();
            String decryptString = Device.decryptDES(loginContent, "12345678");	
            // For example, the record "u1\nk1\n0\nwol\n1" splits into five fields, with sid "1". A
            // record with fewer fields throws an index exception, which is handled by the catch
            // below.
            String[] loginResult = decryptString.split("\n");
            
            Log.v("test","我正在顯示紀錄資訊");  
            Log.v("test","uid: "+loginResult[0]);
            Log.v("test","userfrom: "+loginResult[2]);
            Log.v("test","game: "+loginResult[3]);  
            Log.v("test","sid: "+loginResult[4]);
    		Interface_SDK mLogin = new Interface_SDK();
        	Log.v("test","device: "+mLogin.getDeviceId(this)); 
	        // The fields go in as uid, key, userfrom, an empty value, game, version and sid,
	        // followed by fixed arguments.
	        String Result_9388 = mLogin.connect(this, false, loginResult[0], loginResult[1], loginResult[2],"", loginResult[3], game_version,loginResult[4],"3","YOUR_SDK_SECRET",3000);
	        Log.v("test","登入結果: "+Result_9388);
	        // 成功
	        if(!Result_9388.equals("error")){
	        	// 登入成功
            	if(mLogin.getCode(Result_9388).equals("1")){ 
	                	String uid        = loginResult[0];
		   	            String uid_sha1   = Device.sha1(uid);	   	               	
						// 進入遊戲
						Intent intent = new Intent();
					    Bundle data = new Bundle();
					    intent.setClass(this, CommonSetting.INTENT_TO_CLASS);
						data.putString("uid", uid);
						data.putString("uid_sha1", uid_sha1);
						data.putString("isTest", "false");
						intent.putExtras(data);
						startActivity(intent); 
						// Finishing removes the login screen, so Back does not return to it after
						// the game starts.
						finish();
						return;		        		 
            	//登入失敗
            	}else{	  
            	    // Login9388.buttomClick is reset to false on every failure path: here, in the
            	    // timeout dialog's button, and in the catch.
            	    Login9388.buttomClick = false;
	                Toast.makeText( this ,getResources().getString(R.string.loginError), Toast.LENGTH_SHORT).show();
	                return;	            	
            	}
        	// fail
        	 //error表示timeout
            } else {
            	AlertDialog.Builder dialog = new AlertDialog.Builder(mainContext);
				dialog.setTitle(R.string.timeoutTitle);	
				dialog.setIcon(com.lorreto.R.drawable.ob);
				dialog.setMessage(R.string.timeoutMessage);
				// Because the dialog can't be cancelled, it can only close through its button, so
				// the flag reset always runs.
				dialog.setCancelable(false);
				dialog.setPositiveButton(R.string.timeoutOkButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {	
						Login9388.buttomClick = false;						
					}
					});	
				dialog.show();
        		return;
        	}  
		} catch (Exception e) {
			e.printStackTrace();
			Login9388.buttomClick = false;
			Toast.makeText( this ,getResources().getString(R.string.loginError), Toast.LENGTH_SHORT).show();
		}		
	}   
	// Button點擊後觸發的動作
	public void onClick(View v) {
		// Only play_button is handled. Clicks from any other view fall through and do nothing.
		switch (v.getId()) {
			case R.id.play_button:		
				Device device = new Device(this);
		    	Interface_SDK mLogin = new Interface_SDK();
				String uniqueDevice = device.getDeviceId();
				// A guest account is requested with the device id as the account id and an empty
				// key, under game "wol".
				String Result_9388  = mLogin.connect(this, false, uniqueDevice, "", "55","" ,"wol", game_version,"1","1","YOUR_SDK_SECRET",3000);
				
			    if(Result_9388 != "error") {
			    	try{
			    		// 更新bind
			    		if(mLogin.getBind_type(Result_9388).equals("1")){
			    			 String	   FileName   	   = "bind";
							 String    contentString  = Device.encryptDES("1", "12345678");
					         FileOutputStream writer  = openFileOutput(FileName, Context.MODE_PRIVATE);
						     writer.write(contentString.getBytes());
						     writer.close();
			    		}
			    			
						String uid        = mLogin.getUid(Result_9388);
			    		// Guest records always use userfrom "0", game "wol" and sid "1".
			    		String userfrom   = "0";
	                    String key        = mLogin.getKey(Result_9388);	   
	                	// 將uid與key存登入過的檔案
	                    
	                    String    FileName       = "log";
						// Field order must match what verificateLogin reads. For example, uid "u1"
						// and key "k1" give "u1\nk1\n0\nwol\n1". onClick does not write the
						// "login" pointer; onCreate writes it on a later start if no bind marker
						// exists.
						String 	  contentString  = Device.encryptDES(uid+"\n"+key+"\n"+userfrom+"\n"+"wol"+"\n"+"1", "12345678");
	                    FileOutputStream    writer          = openFileOutput(FileName, Context.MODE_PRIVATE);
	                    writer.write(contentString.getBytes());
	                    writer.close();
			            
	   	            
	                    String uid_sha1   = Device.sha1(uid);
	   	              
						// 進入遊戲
						Intent intent = new Intent();
					    Bundle data = new Bundle();
					    intent.setClass(this, CommonSetting.INTENT_TO_CLASS);
						data.putString("uid", uid);
						data.putString("uid_sha1", uid_sha1);
						data.putString("isTest", "false");
						intent.putExtras(data);
						startActivity(intent); 
					    finish();
					}catch (Exception e) {
						e.printStackTrace();
					}
	        	} else {
	        		// This dialog matches the one in verificateLogin: not cancellable, with OK
	        		// resetting Login9388.buttomClick.
	        		AlertDialog.Builder dialog = new AlertDialog.Builder(mainContext);
					dialog.setTitle(R.string.timeoutTitle);	
					dialog.setIcon(com.lorreto.R.drawable.ob);
					dialog.setMessage(R.string.timeoutMessage);
					dialog.setCancelable(false);
					dialog.setPositiveButton(R.string.timeoutOkButton, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {	
							Login9388.buttomClick = false;						
						}
						});	
					dialog.show();
	        	}
				break;	    
		}
	}
}
