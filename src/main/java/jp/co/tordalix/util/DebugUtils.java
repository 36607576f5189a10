/*
 * Builds an on-screen debug panel over the Blade activity's FrameLayout and drives it. The panel
 * has a repo/version box, a player id box and, in debug mode, a memory/FPS text line.
 * createDebugEditText must run before changeCertifyUrl, because that method reads the boxes back,
 * saves them in the "debug" preferences and may reset the player id and the certify URL. The UI
 * update methods post to the activity given to setActivity, so setActivity must be called first;
 * all of them share the static views. Other helpers check the debuggable flag, log heap sizes and
 * camcorder profiles, and format the APK's modification time.
 */
package jp.co.tordalix.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvirio.wolnew.R;

import java.io.File;
import java.util.Calendar;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.manager.CertifyManager;
import jp.co.evbelio.wol.manager.UuidManager;

public class DebugUtils {
	
	/**
	 * Root vertical panel added to the blade frame. setDebugEditVisibility toggles it.
	 */
	private static LinearLayout mDebugLayout = null;
	private static EditText mEditRepo = null;
	private static EditText mEditPlayerId = null;
	/**
	 * Assigned only by a debug-mode createDebugEditText, and every method that uses it checks for
	 * null first.
	 */
	private static TextView mMemoryView = null;
	/**
	 * Its runOnUiThread carries every view update; it is set only by setActivity.
	 */
	private static BladeActivity mbladeActitivy = null;
	
	public static boolean isDebuggable(Context context) {
		boolean debuggable = false;
		PackageManager pkMgr = context.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
		    applicationInfo = pkMgr.getApplicationInfo(context.getPackageName(), 0);
		}
		catch (NameNotFoundException e) {
		    return debuggable;
		}
		debuggable = ((applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE);
		return debuggable;
	}

	/**
	 * Logs two figures. The first is the system-wide available memory from ActivityManager. The
	 * second is the app's own use, printed as total(native+java), where the Java part is the
	 * runtime's reserved memory minus the free memory inside it.
	 */
	public static void checkMemory(Context context) {
		// check Application Memory
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		ActivityManager actMgr = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		actMgr.getMemoryInfo(memInfo);
		long linuxHeap = memInfo.availMem;
		Trace.log(Trace.DEBUG, "Linux HeapSize: " + StringUtils.NumberToMemory(linuxHeap));

		long nativeHeap = android.os.Debug.getNativeHeapAllocatedSize();

    	Runtime runtime = Runtime.getRuntime();
    	long javaHeap = runtime.totalMemory() - runtime.freeMemory();

        long appHeap = nativeHeap+javaHeap;
       	Trace.log(Trace.DEBUG, "Application HeapSize: " + StringUtils.NumberToMemory(appHeap)+"("+StringUtils.NumberToMemory(nativeHeap)+"+"+StringUtils.NumberToMemory(javaHeap)+")");
	}

	/**
	 * Creates the two boxes and fills them from the "debug" preferences. It then adjusts the repo
	 * value for the build mode and adds the panel to the FrameLayout with id blade. In debug mode
	 * it also adds an APK-time row and a memory view.
	 */
	public static void createDebugEditText(Activity activity) {
		//テキストボックス生成
		mEditRepo = new EditText(activity);
		mEditPlayerId = new EditText(activity);
		

		String strPlayerId="";
		String strRepo = "";
		//リポジトリ取得
		SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("debug", Context.MODE_PRIVATE);
		strPlayerId = pref.getString("pid", "");	//プレイヤID
		strRepo = pref.getString("repo", "");	//前回repo保存

		
		// Debug mode strips one leading underscore from the saved repo, so "_abc" is shown as
		// "abc".
		if (Trace.isDebug()) {
			//デバッグ用
			if(strRepo.startsWith("_")){
				//_削除
				strRepo = strRepo.substring(1);
			}
		}else if(Trace.isStaging()){
			//リリース検証版
			if((Trace.BLADE_SYSTEM_MODE&0xF0) == Trace.BLADE_SYSTEM_DIGITALHEARTS_TEST){
				// Staging with the 0x20 test flag always replaces the saved repo with the version
				// name plus ".4dh". If the lookup fails and the package name matches neither
				// localized resource, the value is just ".4dh".
				StringBuilder sb = new StringBuilder();
				PackageManager pkMgr = activity.getPackageManager();
				try {
					PackageInfo pkInfo;
					pkInfo = pkMgr.getPackageInfo(activity.getPackageName(), 0);
					sb.append(pkInfo.versionName);
				} catch (NameNotFoundException e) {
					if(activity.getString(R.string.package_name_ja).equals(activity.getPackageName())){
						//日本語版
						sb.append("1.2.20");
					}else if(activity.getString(R.string.package_name_en).equals(activity.getPackageName())){
						//英語版
						sb.append("1.2.20");
					}
				}
				sb.append(".4dh");

				//前回repo上書き
				strRepo = sb.toString();
			} else if("".equals(strRepo)){
				//初回起動時のみ
				PackageManager pkMgr = activity.getPackageManager();
				// Other staging builds fill the box from the version name only when nothing was
				// saved, so a saved value survives. A failed lookup with no package name match
				// leaves it empty.
				try {
					PackageInfo pkInfo = pkMgr.getPackageInfo(activity.getPackageName(), 0);
					strRepo = pkInfo.versionName;
				} catch (NameNotFoundException e) {
					if(activity.getString(R.string.package_name_ja).equals(activity.getPackageName())){
						//日本語版
						strRepo = "1.2.20";
					}else if(activity.getString(R.string.package_name_en).equals(activity.getPackageName())){
						//英語版
						strRepo = "1.2.20";
					}
				}
			}
		}


		// Bladeの画面にテキストボックスを設置
		FrameLayout main = (FrameLayout) activity.findViewById(R.id.blade);

		// The panel wraps its content. Each row is a horizontal label/box pair whose widths are
		// the raw pixel values 65 and 150.
		mDebugLayout = new LinearLayout(activity);
		mDebugLayout.setLayoutParams(new ViewGroup.LayoutParams(
				  ViewGroup.LayoutParams.WRAP_CONTENT
				, ViewGroup.LayoutParams.WRAP_CONTENT
				));
		mDebugLayout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout llRepo = new LinearLayout(activity);
		llRepo.setLayoutParams(new ViewGroup.LayoutParams(
				  ViewGroup.LayoutParams.MATCH_PARENT
				, ViewGroup.LayoutParams.MATCH_PARENT
				));
		llRepo.setOrientation(LinearLayout.HORIZONTAL);

		TextView tvRepo = new TextView(activity);
		tvRepo.setLayoutParams(new ViewGroup.LayoutParams(
				  65
				, ViewGroup.LayoutParams.WRAP_CONTENT
				));

		tvRepo.setGravity(Gravity.RIGHT);
		// Staging labels the box as a version and other modes label it as a repo, but
		// changeCertifyUrl saves it under "repo" either way.
		if(Trace.isStaging()){
			tvRepo.setText("ver : ");

		}else{
			tvRepo.setText("repo : ");
		}

		mEditRepo.setLayoutParams(new ViewGroup.LayoutParams(
				  150
				,ViewGroup.LayoutParams.WRAP_CONTENT
				));
		mEditRepo.setText(strRepo);
		mEditRepo.setSingleLine(true);
		llRepo.addView(tvRepo);
		llRepo.addView(mEditRepo);
		mDebugLayout.addView(llRepo);

		// With the 0x20 test flag the version label and box are hidden. The box still holds the
		// computed value, so changeCertifyUrl saves it.
		if(Trace.isStaging()&&(Trace.BLADE_SYSTEM_MODE&0xF0) == Trace.BLADE_SYSTEM_DIGITALHEARTS_TEST){
			tvRepo.setVisibility(View.GONE);
			mEditRepo.setVisibility(View.GONE);
		}

		LinearLayout llPid = new LinearLayout(activity);
		llPid.setLayoutParams(new ViewGroup.LayoutParams(
				  ViewGroup.LayoutParams.MATCH_PARENT
				, ViewGroup.LayoutParams.MATCH_PARENT
				));
		llPid.setOrientation(LinearLayout.HORIZONTAL);

		TextView tvPid = new TextView(activity);
		tvPid.setLayoutParams(new ViewGroup.LayoutParams(
				  65
				, ViewGroup.LayoutParams.WRAP_CONTENT
				));
		tvPid.setGravity(Gravity.RIGHT);
		tvPid.setText("pid : ");

		mEditPlayerId.setLayoutParams(new ViewGroup.LayoutParams(
				  150
				, ViewGroup.LayoutParams.WRAP_CONTENT
				));
		mEditPlayerId.setText(strPlayerId);
		mEditPlayerId.setSingleLine(true);
		llPid.addView(tvPid);
		llPid.addView(mEditPlayerId);

		mDebugLayout.addView(llPid);

		// Only debug mode adds the modification-time row and a separate memory layout. Because the
		// memory layout is added to the FrameLayout after the panel, it is drawn on top of it.
		if(Trace.isDebug()){
			String lastModified = DebugUtils.getLastModified(activity.getApplicationContext());
			TextView tvModified = new TextView(activity);
			tvModified.setLayoutParams(new ViewGroup.LayoutParams(
					  ViewGroup.LayoutParams.MATCH_PARENT
					, ViewGroup.LayoutParams.WRAP_CONTENT
					));
			tvModified.setGravity(Gravity.LEFT);
			tvModified.setText(lastModified);
			
			LinearLayout llMod = new LinearLayout(activity);
			llMod.setLayoutParams(new ViewGroup.LayoutParams(
					  ViewGroup.LayoutParams.MATCH_PARENT
					, ViewGroup.LayoutParams.MATCH_PARENT
					));
			llMod.setOrientation(LinearLayout.HORIZONTAL);
			llMod.addView(tvModified);

			mDebugLayout.addView(llMod);
			main.addView(mDebugLayout);
			
			//メモリ情報表示領域
			LinearLayout layout = new LinearLayout(activity);
			layout.setLayoutParams(new ViewGroup.LayoutParams(
					  ViewGroup.LayoutParams.WRAP_CONTENT
					, ViewGroup.LayoutParams.WRAP_CONTENT
					));
			layout.setOrientation(LinearLayout.VERTICAL);

			mMemoryView = new TextView(activity);
			mMemoryView.setLayoutParams(new ViewGroup.LayoutParams(
					  ViewGroup.LayoutParams.MATCH_PARENT
					, ViewGroup.LayoutParams.WRAP_CONTENT
					));
			mMemoryView.setGravity(Gravity.LEFT);
			mMemoryView.setTextColor(Color.WHITE);

			layout.addView(mMemoryView);
			main.addView(layout);
		} else {
			// Outside debug mode mMemoryView is not created here. Unless an earlier debug call set
			// it, it stays null and the memory and FPS updates do nothing.
			main.addView(mDebugLayout);
		}
	}

	/**
	 * Reads both boxes, so createDebugEditText must have run first. The casts assume the boxes
	 * return SpannableStringBuilder text.
	 */
	public static void changeCertifyUrl(Context context) {
		Editable editable = mEditRepo.getText();
		SpannableStringBuilder spannableBuf = (SpannableStringBuilder)editable;
		String strRepo = spannableBuf.toString();

		editable = mEditPlayerId.getText();
		spannableBuf = (SpannableStringBuilder)editable;
		String strPlayerId = spannableBuf.toString();

		//空じゃないときだけPlayerIDを変更
		if(!strPlayerId.trim().equals(""))	UuidManager.setUUID(strPlayerId);

		// バージョン設定を取得
		SharedPreferences pref = context.getSharedPreferences("debug", Context.MODE_PRIVATE);
		Editor editer = pref.edit();

		// In debug mode, a non-blank repo is put into the format pattern to build the certify
		// initial URL. A blank repo leaves the URL alone but is still saved.
		if (Trace.isDebug()) {
			//デバッグ用
			if(!strRepo.trim().equals("")) {
				String  url = String.format("http://game.example_%1$s/index_local.php/hogehoge", strRepo);
				CertifyManager.setInitUrl(url);
			}
			editer.putString("repo", strRepo);
		}else if(Trace.isStaging()){
			//リリース検証版
			editer.putString("repo", strRepo);
		}
		// The player id is saved in every mode, even when blank. Production leaves "repo" as it
		// was. commit writes synchronously, so the next createDebugEditText reads these values.
		editer.putString("pid", strPlayerId);
		editer.commit();
	}

	/**
	 * Runs on the UI thread. The memory view takes the opposite state to the panel: hiding the
	 * panel with GONE shows the memory text, and VISIBLE or INVISIBLE hides that text.
	 */
	public static void setDebugEditVisibility(final int visibility) {
		mbladeActitivy.runOnUiThread(new Runnable() {
			public void run() {
				mDebugLayout.setVisibility(visibility);
				if (mMemoryView != null) {
					if (visibility == View.GONE) {
						mMemoryView.setVisibility(View.VISIBLE);
					} else {
						mMemoryView.setVisibility(View.GONE);
					}
				}
			}
		});
	}
	
	/**
	 * Shows the passed figure followed by the native and Java heap in use. The heaps are measured
	 * when the Runnable runs, not when it is posted.
	 */
	public static void setMemoryDisplay(final long linuxheap) {
		mbladeActitivy.runOnUiThread(new Runnable() {
			public void run() {
				if (mMemoryView != null) {
					long nativeHeap = android.os.Debug.getNativeHeapAllocatedSize();
			    	Runtime runtime = Runtime.getRuntime();
			    	long javaHeap = runtime.totalMemory() - runtime.freeMemory();
			    	
			    	String linuxText = StringUtils.NumberToMemory(linuxheap);
			    	String nativeText = StringUtils.NumberToMemory(nativeHeap);
			    	String javaText = StringUtils.NumberToMemory(javaHeap);
			    	
					mMemoryView.setText(linuxText + "(" + nativeText + "+" + javaText + ")");
				}
			}
		});
	}

	public static void setActivity(BladeActivity activity) {
		mbladeActitivy = activity;
	}

	/**
	 * Replaces the memory text with the frame rate, but only while the memory view is visible. FPS
	 * and memory share one line, so the last update wins.
	 */
	public static void drawFPS(final int fps) {
		mbladeActitivy.runOnUiThread(new Runnable() {
			public void run() {
				if (mMemoryView != null && mMemoryView.getVisibility() == View.VISIBLE) {
					mMemoryView.setText("fps: " + fps);
				}
			}
		});
	}

	/**
	 * Logs the profile's video codec, bitrate, file format, audio codec and channel count. The
	 * bitrate is shown in Kbps by integer division, so 2500000 becomes 2500. Codec or format
	 * values not listed log as null. The result is true every time it returns, even for a null
	 * profile.
	 */
	public static boolean formatSupported(int quality) {
		CamcorderProfile profile = CamcorderProfile.get(quality);
		if (profile != null) {
			String videoCodec = null;
			if (profile.videoCodec == MediaRecorder.VideoEncoder.DEFAULT) {
				videoCodec = "default";
			} else if (profile.videoCodec == MediaRecorder.VideoEncoder.H263) {
				videoCodec = "H263";
			} else if (profile.videoCodec == MediaRecorder.VideoEncoder.H264) {
				videoCodec = "H264";
			} else if (profile.videoCodec == MediaRecorder.VideoEncoder.MPEG_4_SP) {
				videoCodec = "MPEG_4_SP";
			}
			String fileformat = null;
			if (profile.fileFormat == MediaRecorder.OutputFormat.DEFAULT) {
				fileformat = "DEFAULT";
			} else if (profile.fileFormat == MediaRecorder.OutputFormat.THREE_GPP) {
				fileformat = "THREE_GPP";
			} else if (profile.fileFormat == MediaRecorder.OutputFormat.MPEG_4) {
				fileformat = "MPEG_4";
			} else if (profile.fileFormat == MediaRecorder.OutputFormat.AMR_NB) {
				fileformat = "AMR_NB";
			} else if (profile.fileFormat == MediaRecorder.OutputFormat.AMR_WB) {
				fileformat = "AMR_WB";
			} else if (profile.fileFormat == MediaRecorder.OutputFormat.AAC_ADTS) {
				fileformat = "AAC_ADTS";
			}
			String audioCodec = null;
			if (profile.audioCodec == MediaRecorder.AudioEncoder.DEFAULT) {
				audioCodec = "DEFAULT";
			} else if (profile.audioCodec == MediaRecorder.AudioEncoder.AAC_ELD) {
				audioCodec = "AAC_ELD";
			} else if (profile.audioCodec == MediaRecorder.AudioEncoder.AMR_NB) {
				audioCodec = "AMR_NB";
			} else if (profile.audioCodec == MediaRecorder.AudioEncoder.AMR_WB) {
				audioCodec = "AMR_WB";
			} else if (profile.audioCodec == MediaRecorder.AudioEncoder.HE_AAC) {
				audioCodec = "HE_AAC";
			}
			Trace.log(Trace.INFO,
			    "quality " + profile.quality
			        + " video codec " + videoCodec
			        + " video bitrate " + (profile.videoBitRate / 1000) + "Kbps"
			        + " file format "+ fileformat
			        + " audio codec " + audioCodec
			        + " audio channel " + profile.audioChannels
			        + " supproted");
		}
		
		return true;
	}

	/**
	 * Formats the APK's last-modified time in the default time zone. Calendar months start at 0,
	 * hence the +1. Fields are not zero-padded, so 5 minutes prints as 5.
	 */
	public static String getLastModified(Context context) {
		File apkFile = new File(context.getApplicationInfo().publicSourceDir);
		long lastModified = apkFile.lastModified();
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(lastModified);
		
		StringBuilder sb = new StringBuilder();
		sb.append("LastModifed: ");
		sb.append(cal.get(Calendar.YEAR)).append("/");
		sb.append((cal.get(Calendar.MONTH) + 1)).append("/");
		sb.append(cal.get(Calendar.DATE));
		sb.append(" ");
		sb.append(cal.get(Calendar.HOUR_OF_DAY)).append(":");
		sb.append(cal.get(Calendar.MINUTE)).append(":");
		sb.append(cal.get(Calendar.SECOND));
		
		return sb.toString();
	}
}
