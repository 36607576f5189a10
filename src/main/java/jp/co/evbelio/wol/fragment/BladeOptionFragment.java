/*
 * Shows an options screen as a fragment over a BladeActivity host. onResume draws the header and
 * wallpaper from asset images, reads six on/off choices from one shared preferences file into
 * paired radio buttons, and wires the action buttons. Each radio change goes through
 * onCheckedChanged to saveOptionSettings, which stores the boolean and passes music and
 * sound-effect changes to the host; push changes also register or unregister the host's receiver.
 * Closing by button, onClose or closeOption removes the fragment in a back-stacked transaction and
 * signals the movie listener false, and the end of an animation signals it true. OptionReAuth runs
 * a certification pass and maps failure codes to dialogs.
 */
package jp.co.evbelio.wol.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.login.MainActivity;
import com.renvirio.wolnew.R;

import java.io.IOException;
import java.io.InputStream;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.events.BladeCertifyListener;
import jp.co.evbelio.wol.events.BladeMovieStatusListener;
import jp.co.evbelio.wol.gcm.BladeNotificationService;
import jp.co.evbelio.wol.manager.BackUrlManager;
import jp.co.evbelio.wol.manager.CertifyManager;
import jp.co.evbelio.wol.manager.DialogManager;
import jp.co.evbelio.wol.manager.LoadingViewManager;
import jp.co.evbelio.wol.manager.ResourceManager;
import jp.co.evbelio.wol.manager.SceneManager;
import jp.co.tordalix.util.Trace;

public class BladeOptionFragment extends Fragment implements RadioGroup.OnCheckedChangeListener{

	public static final int FRAGMENT_ID = 1;
	public static final String TAG = "FragmentOption";

	/**
	 * Codes passed to onClickButton; the help and staff codes also load a URL from ResourceManager
	 * after closing, and the close code only closes.
	 */
	private static final int OPTION_CLOSE_BUTTON = 0;
	private static final int OPTION_HELP_BUTTON = 1;
	private static final int OPTION_STAFF_BUTTON = 2;

	private String mPrefMusicKey;
	private String mPrefSoundKey;
	private String mPrefSummonKey;
	private String mPrefFusionKey;
	private String mPrefPushKey;
	private String mPrefOpeningKey;


	/**
	 * Receives video on/off signals: false right after the fragment is removed, and true when an
	 * enter or exit animation ends. It may be null, and each use checks for that.
	 */
	BladeMovieStatusListener mMovieListener;
	/**
	 * Inflated layout kept across onCreateView calls, so the same view tree and its radio states
	 * are reused each time the fragment is shown again.
	 */
	public View view = null;

	/**
	 * Handle of the certification started by OptionReAuth; it is set back to null when that pass
	 * finishes or reports an error.
	 */
	private CertifyManager.CertifyAsyncTask mCertifyTask = null;

	// 初期化中はクリック音を鳴らさないためのフラグ
	private boolean mIsInitOptions = false;

	/**
	 * Inflates only on the first call; later calls return the cached view, and getView() in the
	 * init helpers returns that same tree.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (view == null) {
			view = inflater.inflate(R.layout.fragment_options,container,false);
		}
		return view;

	}

	/**
	 * Rebuilds the screen on every resume: images, radio states restored from preferences, and
	 * button listeners. Re-setting click listeners replaces the earlier ones rather than adding
	 * more.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();

		// Cleared here and set again only at the end of this method, so the setChecked calls below
		// stay silent.
		mIsInitOptions = false;

		// Screen metrics give the width that the header is scaled to fill.
		final DisplayMetrics metrics = new DisplayMetrics();
		WindowManager winMgr = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		winMgr.getDefaultDisplay().getMetrics(metrics);

		//
		// オプション画面のフレーム設定.
		//
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		// Below API 19 the header is decoded at 16 bits per pixel with alpha, half the memory of
		// the default ARGB_8888.
		if (Build.VERSION.SDK_INT < 19) {
			bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
		}
		Bitmap headOptBitmap = null;
		try {
			InputStream headOptStream = this.getResources().getAssets().open("android_opt_title.png");
			headOptBitmap = BitmapFactory.decodeStream(headOptStream, null, bitmapOptions);
			headOptStream.close();
			// The header is stretched to screen width with its aspect ratio kept: a 540-pixel-wide
			// image on a 1080-pixel screen gives scale 2.0, so a 100-pixel-high header is laid out
			// as 1080 by 200.
			float scale = (float)metrics.widthPixels / (float)headOptBitmap.getWidth();

			RelativeLayout.LayoutParams  headerParams = new RelativeLayout.LayoutParams((int)(headOptBitmap.getWidth()* scale), (int)(headOptBitmap.getHeight() * scale));
			ImageView imageView = (ImageView)view.findViewById(R.id.option_header);
			imageView.setLayoutParams(headerParams);
			// The matrix is reset before scaling so the scale is applied once, not multiplied onto
			// a previous one.
			Matrix matrix = imageView.getImageMatrix();
			matrix.reset();
			matrix.postScale(scale, scale);
			imageView.setImageMatrix(matrix);
			imageView.setImageBitmap(headOptBitmap);

			// The wallpaper is decoded as RGB_565, two bytes per pixel and no alpha; the purgeable
			// flags let the platform drop the pixel data under memory pressure and decode it again
			// from the input.
			bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmapOptions.inPurgeable = true;
			bitmapOptions.inInputShareable = true;

			InputStream imageStream = this.getResources().getAssets().open("android_opt_fl.png");
			Bitmap image = BitmapFactory.decodeStream(imageStream, null, bitmapOptions);
			imageStream.close();

			LinearLayout wallView = (LinearLayout)view.findViewById(R.id.option_wallpaper);
			Drawable dwawable= new BitmapDrawable(getResources(), image);
			int apiLevel = Build.VERSION.SDK_INT;
			// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
			if (apiLevel < 16) {
				wallView.setBackgroundDrawable(dwawable);
			} else {
				wallView.setBackground(dwawable);
			}
		} catch (IOException e) {
			// A failed asset read is logged and the method goes on, so the options and buttons
			// below are still set up.
			Trace.log(Log.ERROR, "", e);
		}

		// Keys are read before any radio listener is attached, because onCheckedChanged writes
		// under them as soon as a radio changes.
		Context context = getActivity().getApplicationContext();
		mPrefMusicKey = context.getString(R.string.prefs_option_music_key);
		mPrefSoundKey = context.getString(R.string.prefs_option_se_key);
		mPrefSummonKey = context.getString(R.string.prefs_option_summon_key);
		mPrefFusionKey = context.getString(R.string.prefs_option_fusion_key);
		mPrefPushKey = context.getString(R.string.prefs_option_push_notification_key);
		mPrefOpeningKey = context.getString(R.string.prefs_option_opening_key);

		// For each option the listener is attached before its buttons are set from preferences, so
		// the restore can reach onCheckedChanged and write the same value back. For music that can
		// start the background track, and for push it can register or unregister the receiver, on
		// each resume.
		RadioGroup musicRGrp = (RadioGroup)view.findViewById(R.id.option_radiogroup_music);
		musicRGrp.setOnCheckedChangeListener(this);
		boolean isSettings = isOptionSettings(mPrefMusicKey);
		initMusicSettings(isSettings);

		RadioGroup seRGrp = (RadioGroup)view.findViewById(R.id.option_radiogroup_se);
		seRGrp.setOnCheckedChangeListener(this);
		isSettings = isOptionSettings(mPrefSoundKey);
		initSoundEffectSettings(isSettings);

		RadioGroup oRGrp = (RadioGroup)view.findViewById(R.id.option_radiogroup_opening);
		oRGrp.setOnCheckedChangeListener(this);
		isSettings = isOptionSettings(mPrefOpeningKey);
		initOpeningSettings(isSettings);


		RadioGroup sumonRGrp = (RadioGroup)view.findViewById(R.id.option_radiogroup_summon);
		sumonRGrp.setOnCheckedChangeListener(this);
		isSettings = isOptionSettings(mPrefSummonKey);
		initSummonSettings(isSettings);

		RadioGroup fusionRGrp = (RadioGroup)view.findViewById(R.id.option_radiogroup_fusion);
		fusionRGrp.setOnCheckedChangeListener(this);
		isSettings = isOptionSettings(mPrefFusionKey);
		initFusionSettings(isSettings);

		RadioGroup pushRGrp = (RadioGroup)view.findViewById(R.id.option_radiogroup_push);
		pushRGrp.setOnCheckedChangeListener(this);
		isSettings = isOptionSettings(mPrefPushKey);
		initPushNotificationSettings(isSettings);

		// Plays the click and goes through onClickButton with the staff code, which closes this
		// screen and then loads the staff URL from ResourceManager.
		Button producerButton = (Button)view.findViewById(R.id.option_producer_button);
		producerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(((BladeActivity)getActivity()).getSoundQueue() != null) {
					((BladeActivity)getActivity()).getSoundQueue().playSound("se_click");
				}
				onClickButton(OPTION_STAFF_BUTTON);

			}
		});

		// Opens a portal page in an external viewer with BladeActivity.uid in the query; this
		// screen stays open.
		Button helpButton = (Button)view.findViewById(R.id.option_help_button);
		helpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(((BladeActivity)getActivity()).getSoundQueue() != null) {
					((BladeActivity)getActivity()).getSoundQueue().playSound("se_click");
				}

				String urls = "http://www.portal.example/mobile/gift/gift.php?uid=" + BladeActivity.uid + "&gametag=wol&sid=1&ingame=1";
				Uri uri = Uri.parse(urls);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);

			}
		});

		// Works like the help button, but opens the customer page with BladeActivity.uid passed as
		// the cuid parameter.
		Button cregitButton = (Button)view.findViewById(R.id.option_staff_button);
		cregitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(((BladeActivity)getActivity()).getSoundQueue() != null) {
					((BladeActivity)getActivity()).getSoundQueue().playSound("se_click");
				}
				String urls = "http://www.portal.example/service/customer.php?cuid=" + BladeActivity.uid + "&gametag=wol&ingame=1";
				Uri uri = Uri.parse(urls);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});


		// Asks before clearing; only Yes closes the screen, shows the loading view and starts the
		// host's delete-cache loader, while No only plays the cancel sound.
		Button cacheButton = (Button)view.findViewById(R.id.option_cache_button);
		cacheButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(((BladeActivity)getActivity()).getSoundQueue() != null) {
					((BladeActivity)getActivity()).getSoundQueue().playSound("se_click");
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.option_cache_clear_title);
				builder.setMessage(R.string.option_cache_clear_message);
				builder.setIcon(com.lorreto.R.drawable.ob);
				builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(((BladeActivity)getActivity()).getSoundQueue() != null) {
							((BladeActivity)getActivity()).getSoundQueue().playSound("se_click");
						}

						/*ローディング画面を表示*/
						FragmentManager fm = getFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
						// Same back-stacked removal as onClickButton; commit only schedules it, so
						// the loading view below is shown before the removal runs.
						ft.remove(BladeOptionFragment.this);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
						ft.addToBackStack(null);
						ft.commit();


						LoadingViewManager.getInstance().setVisibility(View.VISIBLE, false);

						// The loader starts only while the host is not finishing.
						if (!getActivity().isFinishing()) {
							((BladeActivity)getActivity()).execDeleteCacheLoader();
						}
					}
				});
				builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(((BladeActivity)getActivity()).getSoundQueue() != null) {
							((BladeActivity)getActivity()).getSoundQueue().playSound("se_cancel");
						}
					}
				});
				builder.show();
			}
		});

		Button logoutButton = (Button)view.findViewById(R.id.option_logout_button);
		logoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(((BladeActivity)getActivity()).getSoundQueue() != null) {
					((BladeActivity)getActivity()).getSoundQueue().playSound("se_click");
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.option_label_logout_title);
				builder.setMessage(R.string.option_label_logout_message);
				builder.setIcon(com.lorreto.R.drawable.ob);
				builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(((BladeActivity)getActivity()).getSoundQueue() != null) {
							((BladeActivity)getActivity()).getSoundQueue().playSound("se_click");
						}

						// Starts MainActivity, clears ccu_run and deletes the cache before this activity
						// finishes.
						Intent intent = new Intent();
						intent.setClass(getActivity(), MainActivity.class);
						getActivity().startActivity(intent);
						BladeActivity.ccu_run = false;

						// This check comes before the finish() call below, so that finish does not
						// itself stop the loader from starting.
						if (!getActivity().isFinishing()) {
							((BladeActivity)getActivity()).execDeleteCacheLoader();
						}
						getActivity().finish();
					}
				});
				builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(((BladeActivity)getActivity()).getSoundQueue() != null) {
							((BladeActivity)getActivity()).getSoundQueue().playSound("se_cancel");
						}
					}
				});
				builder.show();
			}
		});




		// Close plays the cancel sound rather than the click, then closes without loading a page.
		View closeButton = view.findViewById(R.id.option_close);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(((BladeActivity)getActivity()).getSoundQueue() != null) {
					((BladeActivity)getActivity()).getSoundQueue().playSound("se_cancel");
				}
				onClickButton(OPTION_CLOSE_BUTTON);
			}
		});

		// From here on radio changes come from the user and play the click sound.
		mIsInitOptions = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Maps the checked id to one preference key and value; music and push also act on the host at
	 * once. The click plays only once onResume has finished and only if the host's sound queue
	 * exists.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.option_music_on) {
			saveOptionSettings(mPrefMusicKey, true);
			// Turning music on starts the "replaybgm" track at volume 1.0 when a sound queue
			// exists; turning it off stops it through "stopbgm".
			if(((BladeActivity)getActivity()).getSoundQueue() != null) {
				((BladeActivity)getActivity()).getSoundQueue().playBackgroundMusic("replaybgm", 1.0f, true);
			}
		} else if (checkedId == R.id.option_music_off) {
			saveOptionSettings(mPrefMusicKey, false);
			if(((BladeActivity)getActivity()).getSoundQueue() != null) {
				((BladeActivity)getActivity()).getSoundQueue().stopSound("stopbgm");
			}
		} else if (checkedId == R.id.option_se_on) {
			saveOptionSettings(mPrefSoundKey, true);
		} else if (checkedId == R.id.option_se_off) {
			saveOptionSettings(mPrefSoundKey, false);
		} else if (checkedId == R.id.option_opening_on) {
			saveOptionSettings(mPrefOpeningKey, true);
		} else if (checkedId == R.id.option_opening_off) {
			saveOptionSettings(mPrefOpeningKey, false);
		} else if (checkedId == R.id.option_summon_on) {
			saveOptionSettings(mPrefSummonKey, true);
		} else if (checkedId == R.id.option_summon_off) {
			saveOptionSettings(mPrefSummonKey, false);
		} else if (checkedId == R.id.option_fusion_on) {
			saveOptionSettings(mPrefFusionKey, true);
		} else if (checkedId == R.id.option_fusion_off) {
			saveOptionSettings(mPrefFusionKey, false);
		} else if (checkedId == R.id.option_push_on) {
			// Push settings also change the host's receiver registration, which, unlike the sound
			// queue, is not null-checked first.
			saveOptionSettings(mPrefPushKey, true);
			((BladeActivity)getActivity()).registGCMReceiver();
		} else if (checkedId == R.id.option_push_off) {
			saveOptionSettings(mPrefPushKey, false);
			((BladeActivity)getActivity()).unregistGCMReceiver();
		}

		if (mIsInitOptions) {
			if(((BladeActivity)getActivity()).getSoundQueue() != null) {
				((BladeActivity)getActivity()).getSoundQueue().playSound("se_click");
			}
		}
	}

	/**
	 * Each init helper checks one button of the pair and clears the other, so the group ends in
	 * the stored state, for example false checks Off and clears On.
	 */
	private void initMusicSettings(boolean isSettings) {
		RadioButton musicOn = (RadioButton)this.getView().findViewById(R.id.option_music_on);
		RadioButton musicOff = (RadioButton)this.getView().findViewById(R.id.option_music_off);
		musicOn.setChecked(isSettings);
		musicOff.setChecked(!isSettings);
	}

	private void initSoundEffectSettings(boolean isSettings) {
		RadioButton seOn = (RadioButton)this.getView().findViewById(R.id.option_se_on);
		RadioButton seOff = (RadioButton)this.getView().findViewById(R.id.option_se_off);
		seOn.setChecked(isSettings);
		seOff.setChecked(!isSettings);
	}

	private void initOpeningSettings(boolean isSettings) {
		RadioButton openingOn = (RadioButton)this.getView().findViewById(R.id.option_opening_on);
		RadioButton openingOff = (RadioButton)this.getView().findViewById(R.id.option_opening_off);
		openingOn.setChecked(isSettings);
		openingOff.setChecked(!isSettings);
	}


	private void initSummonSettings(boolean isSettings) {
		RadioButton sumonOn = (RadioButton)this.getView().findViewById(R.id.option_summon_on);
		RadioButton sumonOff = (RadioButton)this.getView().findViewById(R.id.option_summon_off);
		sumonOn.setChecked(isSettings);
		sumonOff.setChecked(!isSettings);
	}

	private void initFusionSettings(boolean isSettings) {
		RadioButton fusionOn = (RadioButton)this.getView().findViewById(R.id.option_fusion_on);
		RadioButton fusionOff = (RadioButton)this.getView().findViewById(R.id.option_fusion_off);
		fusionOn.setChecked(isSettings);
		fusionOff.setChecked(!isSettings);
	}

	private void initPushNotificationSettings(boolean isSettings) {
		RadioButton pushOn = (RadioButton)this.getView().findViewById(R.id.option_push_on);
		RadioButton pushOff = (RadioButton)this.getView().findViewById(R.id.option_push_off);
		pushOn.setChecked(isSettings);
		pushOff.setChecked(!isSettings);
	}

	/**
	 * Public way to close the screen; it matches the close button but plays no sound.
	 */
	public void onClose() {
		onClickButton(OPTION_CLOSE_BUTTON);
	}

	private void onClickButton(int id) {
		// Returning when already removing stops a second tap or call from queueing another remove
		// for a fragment on its way out.
		if (this.isRemoving()) {
			return;
		}

		// The removal goes on the back stack, so popping it can show the options screen again.
		FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
        ft.remove(this);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        ft.addToBackStack(null);
        ft.commit();

        String url;
        // Only the help and staff codes load a page, and only while the host is not finishing; the
        // close code falls to default and just closes.
        switch(id) {
	        case OPTION_HELP_BUTTON:
	        	url = ResourceManager.getInstance().getUrl("url_help");
	        	if (!getActivity().isFinishing()) {
	        		((BladeActivity)getActivity()).callbackLoadUrl(url);
	        	}
	        	break;
	        case OPTION_STAFF_BUTTON:
	        	url = ResourceManager.getInstance().getUrl("url_staff");
	        	if (!getActivity().isFinishing()) {
	        		((BladeActivity)getActivity()).callbackLoadUrl(url);
	        	}
	        	break;
	        default:
	        	break;
        }
        // The false signal is sent right after commit; the exit animation's end listener later
        // sends true.
        if(mMovieListener != null) {
			mMovieListener.setVideoStatus(false);
        }
	}

	/**
	 * オプション画面の設定の保存処理.<br/>
	 * @param key
	 */
	private void saveOptionSettings(String key, Boolean isEnabled) {
		// Nothing is stored when the host is finishing.
		if(!getActivity().isFinishing()) {
			Context context = getActivity().getApplicationContext();
			String perfs_name = context.getString(R.string.prefs_app_name);
			// The file name must match the one read in isOptionSettings.
			SharedPreferences mPrefs = context.getSharedPreferences(perfs_name, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor;
			editor = mPrefs.edit();

			editor.putBoolean(key, isEnabled);
			// commit writes before returning, so the value is stored by the time the host is told
			// below.
			editor.commit();

			// The key is compared with the music and sound-effect keys read fresh from resources;
			// a match passes the value to the host, e.g. saving false under the music key calls
			// setPlayBackgroundMusicOption(false). The other four keys are only stored.
			String signKey = context.getString(R.string.prefs_option_music_key);
			if ((signKey != null) && signKey.equals(key)) {
				 ((BladeActivity)getActivity()).setPlayBackgroundMusicOption(isEnabled);
			}
			signKey = context.getString(R.string.prefs_option_se_key);
			if ((signKey != null) && signKey.equals(key)) {
				 ((BladeActivity)getActivity()).setPlaySoundOption(isEnabled);
			}
		}
	}

	/**
	 * オプション画面の設定の読み込み処理.<br/>
	 * @param key
	 */
	private boolean isOptionSettings(String key) {
		// A key never saved reads as true, and a finishing host also yields true, so an option
		// that was never changed shows as On.
		if(!getActivity().isFinishing()) {
			Context context = getActivity().getApplicationContext();
			String perfs_name = context.getString(R.string.prefs_app_name);
			SharedPreferences mPrefs = context.getSharedPreferences(perfs_name, Context.MODE_PRIVATE);
			return mPrefs.getBoolean(key, true);
		} else {
			return true;
		}
	}

	/**
	 * Ignores transit and nextAnim and picks the enter or exit animation by direction alone. Both
	 * get a listener that signals the movie listener true when the animation ends.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim;
		if (enter) {
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_enter);
		} else {
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_exit);
		}
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				if(mMovieListener != null) {
					mMovieListener.setVideoStatus(true);
				}
			}
		});
		return anim;
	}

		/**
		 * Sets the listener that onClickButton, closeOption and the animation end signal; passing
		 * null stops the signals.
		 */
		public void setOptionFragmentListener(BladeMovieStatusListener listener) {
			mMovieListener = listener;


		}



		/**
		 * Each call drops the previous handle, clears BackUrlManager, then starts a new pass if
		 * the host is not finishing.
		 */
		public void OptionReAuth() {

			if(mCertifyTask != null) {
				mCertifyTask = null;
			}

			BackUrlManager.getInstance().clear();

			if (!getActivity().isFinishing()) {

				Context context = getActivity().getApplicationContext();

				mCertifyTask = CertifyManager.getInstance().startCertify(context, new BladeCertifyListener () {

					@Override
					public void certifyFinished(int returnCode) {
						// On success the notification data is saved and the notification
						// service is started.
						if (returnCode == CertifyManager.CERTIFY_SUCCESS) {
							ResourceManager.getInstance().saveNotification(getActivity());

							// Success stores notification data through ResourceManager before
							// starting the notification service from the host.
							Intent serviceIntent = new Intent(getActivity(), BladeNotificationService.class);
		        			getActivity().startService(serviceIntent);

						} else {
							// On any failure SceneManager.pause(false) is called before the code
							// is checked.
							SceneManager.getInstance().pause(false);

							// Only the low four bits select the dialog: a returnCode of 0x25 is
							// compared as 5. A value matching none of the four constants shows no
							// dialog.
							int statusCode = returnCode & 0xf;

							if (statusCode == CertifyManager.CERTIFY_ERROR_SERVERTIME) {
								DialogManager.getInstance().showInvalidLocalTimeDialog();
							} else if (statusCode == CertifyManager.CERTIFY_ERROR_REQUIRE_UPDATE) {
								DialogManager.getInstance().showRequireUpdateDialog();
							} else if (statusCode == CertifyManager.CERTIFY_ERROR_MAINTENANCE) {
								DialogManager.getInstance().showTerminationDialog(R.string.initialize_error_maintenance);
							} else if (statusCode == CertifyManager.CERTIFY_BLOCK_DEVICE) {
								DialogManager.getInstance().showTerminationDialog(R.string.initialize_error_device_block);
							}
						}
						// The handle is cleared on success and failure alike, as certifyError also
						// does.
						mCertifyTask = null;
					}


			@Override
					public void certifyProgress(Integer... values) {
					}

					@Override
					public void certifyError() {
						mCertifyTask = null;
					}
				});
			}
		}

		/**
		 * Closes the screen and asks the host to load statusUrl; a null or empty URL returns at
		 * once and leaves the screen open.
		 */
		public void closeOption(String statusUrl) {

			if(statusUrl == null || statusUrl.equals("") ) {
				return;
			}

			FragmentManager fm = getFragmentManager();
	        FragmentTransaction ft = fm.beginTransaction();
	        ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
	        ft.remove(this);
	        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
	        ft.addToBackStack(null);
	        ft.commit();

	        // The URL is loaded only while the host is not finishing, and the movie listener then
	        // gets false, as in onClickButton.
	        if (!getActivity().isFinishing()) {
	        	((BladeActivity)getActivity()).callbackLoadUrl(statusUrl);
	        }

	        if(mMovieListener != null) {
				mMovieListener.setVideoStatus(false);
	        }

		}
}
