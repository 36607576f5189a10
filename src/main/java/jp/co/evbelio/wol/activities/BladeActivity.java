/*
 * Copies the login's extras into static fields other classes read, builds the GL surface and the
 * fixed menu fragments, and starts the singleton managers. Start-up then runs in a fixed order:
 * startGame installs the bundled data when StorageManager reports PREFERENCE_INIT, startCertify
 * asks CertifyManager, and onCertified loads the page. mCertification tracks that progress and
 * gates the menus. mVideoEnabled (false while an overlay moves) and mPaused together give
 * isRendering, which the renderer polls. The option and shop screens share one overlay container
 * and OverlayListener. Lifecycle calls forward to SceneManager and the GL view, and onDestroy
 * releases the managers.
 */
package jp.co.evbelio.wol.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.google.android.gcm.GCMRegistrar;
import com.renvirio.wolnew.R;

import java.io.IOException;

import jp.co.evbelio.wol.events.BladeCertifyListener;
import jp.co.evbelio.wol.events.BladeMovieStatusListener;
import jp.co.evbelio.wol.fragment.BladeMenuFragment;
import jp.co.evbelio.wol.fragment.BladeOptionFragment;
import jp.co.evbelio.wol.fragment.BladePurchaseFragment;
import jp.co.evbelio.wol.fragment.BladeRotationMenuFragment;
import jp.co.evbelio.wol.fragment.BladeSubMenuFragment;
import jp.co.evbelio.wol.fragment.BladeWebFragment;
import jp.co.evbelio.wol.fragment.CommonDialogFragment;
import jp.co.evbelio.wol.fragment.ProgressDialogFragment;
import jp.co.evbelio.wol.gcm.BladeNotificationService;
import jp.co.evbelio.wol.gl2.BladeGL2ConfigChooser;
import jp.co.evbelio.wol.gl2.BladeGL2JNILib;
import jp.co.evbelio.wol.gl2.BladeGL2SurfaceView;
import jp.co.evbelio.wol.manager.BackUrlManager;
import jp.co.evbelio.wol.manager.BackgroundViewManager;
import jp.co.evbelio.wol.manager.CallbackManager;
import jp.co.evbelio.wol.manager.CertifyManager;
import jp.co.evbelio.wol.manager.ConfigManager;
import jp.co.evbelio.wol.manager.DialogManager;
import jp.co.evbelio.wol.manager.LoadingViewManager;
import jp.co.evbelio.wol.manager.MovieManager;
import jp.co.evbelio.wol.manager.PurchaseManager;
import jp.co.evbelio.wol.manager.ResourceManager;
import jp.co.evbelio.wol.manager.SceneManager;
import jp.co.evbelio.wol.manager.StorageManager;
import jp.co.evbelio.wol.notification.Notification;
import jp.co.evbelio.wol.sound.SoundQueue;
import jp.co.tordalix.util.DebugUtils;
import jp.co.tordalix.util.Trace;

/**
 * The game's activity, started by the login with the extras uid, uid_sha1 and isTest. It holds the
 * game page (BladeWebFragment), the GL surface of the SWF engine, the movie frame, the menus and the
 * loading view, starts the managers, installs the bundled game data on the first start, certifies
 * and then loads the start page.
 */
public class BladeActivity extends FragmentActivity implements CommonDialogFragment.Callbacks {

	/** The player's account id and its SHA-1, from the login; the server requests send them. */
	public static String uid;
	/**
	 * Both keep their last values for the process: onCreate sets them only when the intent carries
	 * a "uid" extra.
	 */
	public static String uid_sha1;
	/** The live game activity (the shop and PurchaseManager use it). */
	public static Context mContext;
	/** True while the game runs; the logout clears it. */
	public static boolean ccu_run = false;
	/** The shop's once-per-run check of the alternative payment: its URL ("error" when refused) and whether it shows. */
	public static String ckeckBuyURL = "";
	public static boolean checkBuyIsVisable = false;

	/** The sender GCMIntentService registers for. */
	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Fragment tags. Looking up TAG_EXIT keeps a second exit dialog from opening while one is
	 * shown.
	 */
	private static final String TAG_PROGRESS = "ProgressDialog";
	private static final String TAG_EXIT = "ExitDialog";

	/** The pages of the menu bar, by BladeMenuFragment.BUTTON_ID_*. */
	private static final String[] MENU_URL_KEYS = {
		ResourceManager.URL_KEY_HOME,
		ResourceManager.URL_KEY_MISSION,
		ResourceManager.URL_KEY_SUMMON,
		ResourceManager.URL_KEY_GUILD,
		ResourceManager.URL_KEY_BATTLE,
	};

	/** The pages of the submenu, by BladeSubMenuFragment.BUTTON_ID_* (the option button opens the option screen). */
	private static final String[] SUBMENU_URL_KEYS = {
		ResourceManager.URL_KEY_PROFILE,
		ResourceManager.URL_KEY_RAID,
		ResourceManager.URL_KEY_COLLECTION,
		ResourceManager.URL_KEY_RANKING,
		ResourceManager.URL_KEY_PARTY,
		ResourceManager.URL_KEY_FUSION,
		ResourceManager.URL_KEY_SELL,
		null,
		ResourceManager.URL_KEY_FRIEND,
		ResourceManager.URL_KEY_ITEM,
		ResourceManager.URL_KEY_SHOP,
		ResourceManager.URL_KEY_HELP,
	};

	/**
	 * Set in onPause and cleared in onResume; isRendering and isPaused read it.
	 */
	private boolean mPaused = false;
	/** Start-up progress: 0 start page requested, 1 loader page shown, 2 start page shown, 3 loading view gone. */
	private int mCertification = 0;
	/** False while the option or shop screen comes and goes; the engine does not draw then. */
	private boolean mVideoEnabled = true;
	/**
	 * Loaded from preferences in onCreate, true when nothing is saved. The setters below change
	 * only these fields, not the preferences.
	 */
	private boolean mPlayBackgroundMusic = true;
	private boolean mPlaySoundEffect = true;
	/**
	 * Guards setMenuVisibility, so the enter and exit animations run only on a real change.
	 */
	private boolean mMenuVisible = false;
	private boolean mSubMenuOpened = false;
	/**
	 * Set by playSwf and ReplaySwf and cleared by StopSwf. While true, Back goes to the engine
	 * when no back URL is left.
	 */
	private boolean mSwfPlaying = false;
	/**
	 * Computed by layoutMenus. It is the submenu's bottom margin and the page's bottom space while
	 * the menus show.
	 */
	private int mMenuHeight = 0;

	private SoundQueue mSoundQueue;
	private BladeGL2SurfaceView mGLView;
	private BladeWebFragment mWebFragment;
	private BladeRotationMenuFragment mRotationMenuFragment;
	private StorageManager mStorageManager;
	private ProgressDialogFragment mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The game starts over when the activity is made again, so no saved fragments come back.
		super.onCreate(null);

		// Without extras, as on a relaunch with a bare intent, the uid fields keep their earlier
		// values.
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("uid")) {
			uid = extras.getString("uid");
			uid_sha1 = extras.getString("uid_sha1");
			Trace.log(Log.DEBUG, "uid: " + uid + ", isTest: " + extras.getString("isTest"));
		}
		mContext = this;
		ccu_run = true;

		SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_app_name), Context.MODE_PRIVATE);
		mPlayBackgroundMusic = prefs.getBoolean(getString(R.string.prefs_option_music_key), true);
		mPlaySoundEffect = prefs.getBoolean(getString(R.string.prefs_option_se_key), true);

		setContentView(R.layout.activity_blade);

		// The surface must be set up before any other call reaches it. 16 depth + 8 stencil bits are
		// the 24 the renderer hands the engine.
		mGLView = (BladeGL2SurfaceView) findViewById(R.id.glsurfaceview);
		// onIllegalConfig can arrive off the UI thread, so the termination dialog is posted
		// through runOnUiThread.
		mGLView.init(true, 16, 8, new BladeGL2ConfigChooser.IllegalConfigListener() {
			@Override
			public void onIllegalConfig() {
				runOnUiThread(new Runnable() {
					public void run() {
						DialogManager.getInstance().showTerminationDialog(R.string.low_memory);
					}
				});
			}
		});
		BladeGL2JNILib.setActivity(this);

		// The containers are sized first, so the menu fragments added next lay out in their final
		// sizes.
		layoutMenus();
		addFragments();
		// The fragment manager replaces the option and shop screens' listener on their exit
		// animation, so their "true" never comes: drawing comes back here once the closing screen's
		// view, taken out of the overlay container, has ended that animation.
		((ViewGroup) findViewById(R.id.fragment_option)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
			}

			@Override
			public void onChildViewRemoved(final View parent, final View child) {
				// Polls once per animation frame: the callback reposts itself while the removed
				// child still has an animation. Drawing returns only after that animation has
				// ended. A 300 ms exit animation at 60 frames per second repeats about 18 times.
				ViewCompat.postOnAnimation(parent, new Runnable() {
					public void run() {
						if (child.getAnimation() == null) {
							mVideoEnabled = true;
						} else {
							ViewCompat.postOnAnimation(parent, this);
						}
					}
				});
			}
		});

		ConfigManager.getInstance().init();
		DialogManager.init(this);
		LoadingViewManager.init(this);
		BackgroundViewManager.init(this);
		BackUrlManager.getInstance().init(this);
		SceneManager.getInstance().init(this);
		// MovieManager takes the movie_view, so it can only start after setContentView.
		MovieManager.getInstance().init(getApplicationContext(), this, findViewById(R.id.movie_view));
		DebugUtils.setActivity(this);
		if (Trace.isDebugStaging()) {
			DebugUtils.createDebugEditText(this);
		}
		mSoundQueue = new SoundQueue(this);

		// The loading view covers install and certification. mCertification reaches 3 when it is
		// gone, which is when changeMenu first lets the menus show.
		LoadingViewManager.getInstance().setVisibility(View.VISIBLE, true);
		startGame();
	}

	/**
	 * The page, the menu bar, the round button and the submenu. The menus stay added for good and
	 * are only shown and hidden: their views recycle their bitmaps when detached.
	 */
	private void addFragments() {
		mWebFragment = new BladeWebFragment();

		BladeMenuFragment menu = new BladeMenuFragment();
		menu.setMenuListener(new BladeMenuFragment.TouchMenuListener() {
			@Override
			public void onTouchedMenu(int buttonId) {
				playClickSound();
				closeSubMenu();
				// buttonId indexes MENU_URL_KEYS, so it must be 0 to 4; any other id throws
				// ArrayIndexOutOfBoundsException.
				loadMenuUrl(MENU_URL_KEYS[buttonId]);
			}
		});

		mRotationMenuFragment = new BladeRotationMenuFragment();
		mRotationMenuFragment.setViewListener(new BladeRotationMenuFragment.TouchViewListener() {
			@Override
			public void openSubMenu(boolean isOpened) {
				playClickSound();
				showSubMenu(isOpened);
			}
		});

		BladeSubMenuFragment submenu = new BladeSubMenuFragment();
		submenu.setSubMenuListener(new BladeSubMenuFragment.TouchSubMenuListener() {
			@Override
			public void onTouchedSubMenu(int buttonId) {
				playClickSound();
				closeSubMenu();
				// While a quest is on, the item and shop buttons show the quest art and lead to the
				// quest and trade pages.
				boolean quest = ResourceManager.getInstance().getUrl(ResourceManager.URL_KEY_QUEST) != null;
				if (buttonId == BladeSubMenuFragment.BUTTON_ID_OPTION) {
					showOptionFragment();
				} else if (quest && buttonId == BladeSubMenuFragment.BUTTON_ID_ITEMS) {
					loadMenuUrl(ResourceManager.URL_KEY_QUEST);
				} else if (quest && buttonId == BladeSubMenuFragment.BUTTON_ID_SHOP) {
					loadMenuUrl(ResourceManager.URL_KEY_TRADE);
				} else {
					// callbackLoadUrl ignores a null URL, so a key with no URL from
					// ResourceManager leaves the page as it is.
					loadMenuUrl(SUBMENU_URL_KEYS[buttonId]);
				}
			}
		});

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.fragment_web, mWebFragment);
		ft.add(R.id.fragment_submenu, submenu);
		ft.add(R.id.fragment_mainmenu, menu);
		ft.add(R.id.fragment_rotationmenu, mRotationMenuFragment);
		ft.commit();
	}

	/**
	 * Sizes the menu containers from the menu art the way the menu views scale it to the screen
	 * width: the bar (android_sht_bt) at the bottom, the round button (android_btn00sub_00) at its
	 * right end, drawn 40/176 of its width in and half its height over the bar's down, and the
	 * submenu (android_sht_md, centred in a space 640/628 as wide) right above the bar.
	 */
	private void layoutMenus() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = getResources().getDisplayMetrics().density;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;

		BitmapFactory.decodeResource(getResources(), R.drawable.android_sht_bt, opt);
		// The bar art is scaled to the screen width. On a 1080-pixel screen with art 640 wide and
		// 100 high, scale is 1.6875 and mMenuHeight is 168.
		double scale = (double) dm.widthPixels / opt.outWidth;
		mMenuHeight = (int) (opt.outHeight * scale);
		setContainerSize(R.id.fragment_mainmenu, FrameLayout.LayoutParams.MATCH_PARENT, mMenuHeight, 0);

		// opt is reused with inJustDecodeBounds still true, so each decode only overwrites
		// outWidth and outHeight and loads no pixels.
		BitmapFactory.decodeResource(getResources(), R.drawable.android_btn00sub_00, opt);
		int buttonWidth = (int) (opt.outWidth * scale);
		int buttonHeight = (int) (opt.outHeight * scale);
		// With buttonWidth 176, the width is 176 + 40 = 216. With buttonHeight 200 and a menu
		// height of 168, the height is max(168, 200 + 16) = 216.
		setContainerSize(R.id.fragment_rotationmenu, buttonWidth + (int) (40.0 * buttonWidth / 176.0),
				Math.max(mMenuHeight, buttonHeight + (buttonHeight - mMenuHeight) / 2), 0);

		BitmapFactory.decodeResource(getResources(), R.drawable.android_sht_md, opt);
		// Example: an outWidth of 314 at density 2 gives width 640. On a 1080-pixel screen
		// subScale is 1.6875, offset is (640 − 628) / 2 × 1.6875 = 10, and the container is the
		// scaled art height plus 20.
		double width = 640.0 * opt.outWidth * density / 628.0;
		double subScale = dm.widthPixels / width;
		int offset = (int) ((width - opt.outWidth * density) / 2.0 * subScale);
		// A bottom margin of mMenuHeight puts the submenu directly above the bar.
		setContainerSize(R.id.fragment_submenu, FrameLayout.LayoutParams.MATCH_PARENT,
				(int) (opt.outHeight * subScale) + offset * 2, mMenuHeight);
	}

	private void setContainerSize(int id, int width, int height, int bottomMargin) {
		View view = findViewById(id);
		// The cast requires each container to sit in a FrameLayout; any other parent throws
		// ClassCastException.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		params.width = width;
		params.height = height;
		params.bottomMargin = bottomMargin;
		view.setLayoutParams(params);
	}

	/**
	 * Installs the bundled game data when it is not there yet (first start, or after a cache
	 * clear), then certifies. The data goes where the page's downloads and the engine look:
	 * <external>/<package>/files/swf when external storage is mounted, else files/swf.
	 */
	private void startGame() {
		boolean external = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		mStorageManager = new StorageManager(this, getString(R.string.data_list), external);
		// PREFERENCE_INIT means no installed data: first start, or after execDeleteCacheLoader set
		// it again.
		if (mStorageManager.getState(this) == StorageManager.PREFERENCE_INIT) {
			new InstallTask().execute();
		} else {
			startCertify();
		}
	}

	/** Copies the bundled game data off the UI thread, its progress in a ProgressDialogFragment. */
	private class InstallTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			Bundle args = new Bundle();
			args.putString(ProgressDialogFragment.PARAM_TITLE, getString(R.string.option_label_wait_title));
			args.putString(ProgressDialogFragment.PARAM_MESSAGE, getString(R.string.option_label_wait_message));
			// The dialog's maximum is the number of steps countAssets expects StorageManager to
			// report.
			args.putInt(ProgressDialogFragment.PARAM_MAX, countAssets(getString(R.string.data_list)));
			mProgressDialog = new ProgressDialogFragment();
			mProgressDialog.setArguments(args);
			mProgressDialog.show(getSupportFragmentManager(), TAG_PROGRESS);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				mStorageManager.initData();
				// The state changes only after initData has finished. A failed copy leaves
				// PREFERENCE_INIT, so the next start installs again.
				mStorageManager.setState(BladeActivity.this, StorageManager.PREFERENCE_BOOTED);
				return true;
			} catch (IOException e) {
				Trace.log(Log.ERROR, "", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean installed) {
			// onPostExecute can run after the activity has saved its state, where a plain dismiss
			// would throw.
			mProgressDialog.dismissAllowingStateLoss();
			mProgressDialog = null;
			if (installed) {
				startCertify();
			} else {
				DialogManager.getInstance().showTerminationDialog(R.string.initialize_error_nodata);
			}
		}
	}

	/** The files StorageManager copies from an asset path, one progress step each (a zip counts once). */
	private int countAssets(String path) {
		try {
			String[] names = getAssets().list(path);
			// A path that lists no children is counted as one file. A list of a.zip plus a folder
			// holding b and c counts 3. An empty folder also counts 1.
			int count = (names.length == 0) ? 1 : 0;
			for (String name : names) {
				count += countAssets(path + "/" + name);
			}
			return count;
		} catch (IOException e) {
			// An unreadable path adds nothing to the maximum.
			return 0;
		}
	}

	/** StorageManager's progress, from its copying thread. */
	public void updateProgress(final int progress) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Progress that arrives after onPostExecute cleared the dialog is dropped.
				if (mProgressDialog != null) {
					mProgressDialog.updateProgress(progress);
				}
			}
		});
	}

	private void startCertify() {
		if (Trace.isDebugStaging()) {
			DebugUtils.changeCertifyUrl(this);
		}
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;
		// Without fullscreen the status bar is subtracted. For example, 1920 pixels less a
		// 75-pixel bar hands CertifyManager 1920 and 1845.
		if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
			int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (id > 0) {
				height -= getResources().getDimensionPixelSize(id);
			}
		}
		CertifyManager.setScreenHeight(dm.heightPixels, height);
		CertifyManager.getInstance().startCertify(getApplicationContext(), new BladeCertifyListener() {
			@Override
			public void certifyFinished(int status) {
				if (status == CertifyManager.CERTIFY_SUCCESS) {
					onCertified();
					return;
				}
				// The scene pauses before any error dialog. A status no case matches shows nothing
				// and leaves the loading view up.
				SceneManager.getInstance().pause(false);
				// The low four bits tell the failure; the bits above say what broke the network step.
				switch (status & 0xf) {
				case CertifyManager.CERTIFY_ERROR_NETWORK:
					DialogManager.getInstance().showNetworkErrorDialog(getString(R.string.initialize_error_connection_code, status));
					break;
				case CertifyManager.CERTIFY_ERROR_SERVERTIME:
					DialogManager.getInstance().showInvalidLocalTimeDialog();
					break;
				case CertifyManager.CERTIFY_ERROR_REQUIRE_UPDATE:
					DialogManager.getInstance().showRequireUpdateDialog();
					break;
				case CertifyManager.CERTIFY_ERROR_MAINTENANCE:
					DialogManager.getInstance().showMaintenanceDialog();
					break;
				case CertifyManager.CERTIFY_BAN_PLAYER:
				case CertifyManager.CERTIFY_BLOCK_DEVICE:
					DialogManager.getInstance().showTerminationDialog(R.string.initialize_error_device_block);
					break;
				default:
					break;
				}
			}

			@Override
			public void certifyProgress(Integer... progress) {
			}

			@Override
			public void certifyError() {
			}
		});
	}

	private void onCertified() {
		ResourceManager resources = ResourceManager.getInstance();
		resources.saveNotification(this);
		startService(new Intent(this, BladeNotificationService.class));
		resources.getTipsContent();
		// Purchases still owned are forwarded once the store is set up; no shop listens yet.
		PurchaseManager.getInstance().init(this, getApplicationContext(), null);
		SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_app_name), Context.MODE_PRIVATE);
		if (prefs.getBoolean(getString(R.string.prefs_option_push_notification_key), true)) {
			registGCMReceiver();
		}
		// The page loads last, after notifications, tips and purchases are set up.
		mWebFragment.initloadUrl();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared first: the first resume plays the opening, which is skipped while paused.
		mPaused = false;
		// The scene and the GL view resume and pause together with the activity, in the same
		// order.
		SceneManager.getInstance().resume(false);
		mGLView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPaused = true;
		SceneManager.getInstance().pause(false);
		mGLView.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The server's notifications (e.g. full stamina) count from when the player leaves the game.
		String url = ResourceManager.isInitialize() ? ResourceManager.getInstance().getUrl("url_notification") : null;
		if (url != null) {
			new Notification(this, null).execute(url);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Store purchase results go to PurchaseManager whatever the request code.
		PurchaseManager.getInstance().continuePurchaseFlow(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// The managers are released before super.onDestroy, while the activity is still whole.
		ConfigManager.getInstance().requestAppDestroy();
		SceneManager.getInstance().finish();
		mSoundQueue.stopSound("stopbgm");
		PurchaseManager.getInstance().dispose();
		MovieManager.getInstance().dispose();
		BackUrlManager.getInstance().dispose();
		super.onDestroy();
	}

	/**
	 * An open shop or option screen closes; else the newest back URL loads; else a playing SWF gets
	 * the key; else the game asks whether to quit.
	 */
	@Override
	public void onBackPressed() {
		Fragment fragment = findOpenFragment(BladePurchaseFragment.TAG);
		if (fragment != null) {
			((BladePurchaseFragment) fragment).onClose();
			return;
		}
		fragment = findOpenFragment(BladeOptionFragment.TAG);
		if (fragment != null) {
			((BladeOptionFragment) fragment).onClose();
			return;
		}
		// pop returns null when no back URL is left, which moves on to the SWF and exit cases.
		String url = BackUrlManager.getInstance().pop();
		if (url != null) {
			mWebFragment.loadUrl(url);
		} else if (mSwfPlaying) {
			// queueEvent runs the engine call on the GL thread instead of the UI thread.
			mGLView.queueEvent(new Runnable() {
				public void run() {
					BladeGL2JNILib.backKeyDown();
				}
			});
		} else if (getSupportFragmentManager().findFragmentByTag(TAG_EXIT) == null) {
			new CommonDialogFragment.Builder()
					.setIcon(com.lorreto.R.drawable.ob)
					.setTitle(R.string.game_title)
					.setMessage(R.string.game_exit_message)
					.setPositiveText(R.string.button_yes)
					.setNegativeText(R.string.button_no)
					.create()
					.show(getSupportFragmentManager(), TAG_EXIT);
		}
	}

	@Override
	public void onDialogClicked(String tag, Bundle params, int which, boolean isChecked) {
		if (TAG_EXIT.equals(tag) && which == DialogInterface.BUTTON_POSITIVE) {
			processEnd();
		}
	}

	@Override
	public void onDialogCancelled(String tag, Bundle params) {
	}

	/** The shop or option screen when it is on screen and not on its way out, else null. */
	private Fragment findOpenFragment(String tag) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
		// A screen that is still attached but being removed during its exit animation counts as
		// closed, so Back falls through.
		return (fragment != null && fragment.isAdded() && !fragment.isRemoving()) ? fragment : null;
	}

	/** Shows the option or shop screen over the game; its own close removes it. */
	private void showOverlay(Fragment fragment, String tag) {
		// Drawing stays off until the overlay's listener reports true, or until onCreate's
		// container listener sees the closing animation end.
		mVideoEnabled = false;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
		ft.add(R.id.fragment_option, fragment, tag);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * The option and shop screens report false as they close and true when their opening animation
	 * has ended (after closing, onCreate's container listener). The option screen pauses the scene
	 * while it is open.
	 */
	private class OverlayListener implements BladeMovieStatusListener {
		private final boolean mOption;

		OverlayListener(boolean option) {
			mOption = option;
		}

		@Override
		public void setVideoStatus(boolean enable) {
			mVideoEnabled = enable;
			// The option screen's false comes as it closes, so the scene paused in
			// showOptionFragment resumes here. The shop leaves the scene alone.
			if (mOption && !enable) {
				SceneManager.getInstance().resume(true);
			}
		}
	}

	private void showOptionFragment() {
		// A second press while the option screen is open adds no second copy and pauses nothing
		// more.
		if (findOpenFragment(BladeOptionFragment.TAG) == null) {
			BladeOptionFragment fragment = new BladeOptionFragment();
			fragment.setOptionFragmentListener(new OverlayListener(true));
			SceneManager.getInstance().pause(true);
			showOverlay(fragment, BladeOptionFragment.TAG);
		}
	}

	/** The page opens the shop (from the JavaScript thread). */
	public void showPurchaseFragment(final String points, final String jsCallback) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (findOpenFragment(BladePurchaseFragment.TAG) == null) {
					Bundle args = new Bundle();
					args.putString("points", points);
					args.putString("callback", jsCallback);
					BladePurchaseFragment fragment = new BladePurchaseFragment();
					fragment.setArguments(args);
					fragment.setPurchaseFragmentListener(new OverlayListener(false));
					// The store's setup result and the purchases still owned go to this shop.
					PurchaseManager.getInstance().init(BladeActivity.this, getApplicationContext(), fragment.mPurchaseFinishedListener);
					showOverlay(fragment, BladePurchaseFragment.TAG);
				}
			}
		});
	}

	/** Answers the page's callback when the shop closes. */
	public void callbackPurchaseClose(String jsCallback) {
		CallbackManager.getInstance().execJsCallback(jsCallback, null);
	}

	public void callbackLoadUrl(String url) {
		if (url != null) {
			mWebFragment.loadUrl(url);
		}
	}

	/**
	 * Shows or hides the menu bar and the round button; they stay hidden until start-up has ended
	 * (certification 3). May be called from the JavaScript thread.
	 * @return whether they are now shown
	 */
	public boolean changeMenu(boolean visible) {
		// The check is made on the calling thread. With mCertification 2, even visible true gives
		// false, and the menus are hidden.
		final boolean shown = visible && mCertification >= 3;
		runOnUiThread(new Runnable() {
			public void run() {
				setMenuVisibility(shown);
			}
		});
		return shown;
	}

	private void setMenuVisibility(boolean visible) {
		if (mMenuVisible != visible) {
			mMenuVisible = visible;
			if (!visible) {
				// The submenu closes before the bar it sits above is hidden.
				closeSubMenu();
			}
			int anim = visible ? R.anim.menu_enter : R.anim.menu_exit;
			showView(R.id.fragment_mainmenu, visible, anim);
			showView(R.id.fragment_rotationmenu, visible, anim);
			// The page gives up the bar's height only while the menus show.
			mWebFragment.setWebViewLayout(visible ? mMenuHeight : 0);
		}
	}

	private void showSubMenu(boolean open) {
		if (mSubMenuOpened != open) {
			mSubMenuOpened = open;
			BackgroundViewManager.getInstance().setVisibility(open);
			showView(R.id.fragment_submenu, open, open ? R.anim.submenu_enter : R.anim.submenu_exit);
		}
	}

	private void closeSubMenu() {
		if (mSubMenuOpened) {
			// closeMenu resets the round button as well, so the button and the submenu stay in
			// step.
			mRotationMenuFragment.closeMenu();
			showSubMenu(false);
		}
	}

	private void showView(int id, boolean visible, int animId) {
		View view = findViewById(id);
		view.startAnimation(AnimationUtils.loadAnimation(this, animId));
		// INVISIBLE keeps each container's size, so layoutMenus' sizes hold however often the
		// menus come and go.
		view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	private void loadMenuUrl(String key) {
		callbackLoadUrl(ResourceManager.getInstance().getUrl(key));
	}

	private void playClickSound() {
		mSoundQueue.playSound("se_click");
	}

	/** Back to the game's start: loading shown, certify again, then the start page. */
	public void transitionStartScreen() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Start-up state is reset, so the menus stay hidden until this certification ends
				// as the first did.
				mCertification = 0;
				setMenuVisibility(false);
				BackUrlManager.getInstance().clear();
				LoadingViewManager.getInstance().setVisibility(View.VISIBLE, false);
				startCertify();
			}
		});
	}

	/** Ends the game; onDestroy stops the movie and music and releases the managers. */
	public void processEnd() {
		runOnUiThread(new Runnable() {
			public void run() {
				finish();
			}
		});
	}

	/**
	 * The option screen's cache clear and logout: deletes the installed and downloaded game data and
	 * the resource records off the UI thread, then starts again as after install (unless logging out).
	 */
	public void execDeleteCacheLoader() {
		// These steps touch views directly, so this method must be called on the UI thread.
		mCertification = 0;
		setMenuVisibility(false);
		BackUrlManager.getInstance().clear();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					mStorageManager.deleteData();
				} catch (IOException e) {
					Trace.log(Log.ERROR, "", e);
				}
				if (ResourceManager.isInitialize()) {
					ResourceManager.getInstance().deleteCacheAllResource(BladeActivity.this);
				}
				// The state returns to PREFERENCE_INIT even when deleteData failed, so startGame
				// installs the data again.
				mStorageManager.setState(BladeActivity.this, StorageManager.PREFERENCE_INIT);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// A logout that has already finished the activity does not restart the game.
				if (!isFinishing()) {
					startGame();
				}
			}
		}.execute();
	}

	/** The push switch: registers with GCM unless already registered. */
	public void registGCMReceiver() {
		// GCMRegistrar returns an empty string when the device has no registration yet.
		if ("".equals(GCMRegistrar.getRegistrationId(this))) {
			GCMRegistrar.register(this, GCM_SENDER_ID);
		}
	}

	public void unregistGCMReceiver() {
		GCMRegistrar.unregister(this);
	}

	public void playSwf(String swffile, String option, boolean translucent, String mode, String touch,
			int align, String variables, String flashvars, String jsCallback) {
		// The surface is translucent from the start (init), so the flag is not handed on.
		mSwfPlaying = true;
		mGLView.PlaySwf(swffile, option, mode, touch, align, variables, flashvars, jsCallback);
	}

	public void StopSwf(int mode) {
		mSwfPlaying = false;
		// The flag clears first, so Back stops going to the engine at once.
		mGLView.StopSwf(mode);
	}

	public void ReplaySwf() {
		mSwfPlaying = true;
		mGLView.ReplaySwf();
	}

	public void setSwfLebel(String label) {
		mGLView.setSwfLabel(label);
	}

	public void setSwfVariables(String variables) {
		mGLView.setSwfVariables(variables);
	}

	public void setSwfTouchMode(String mode) {
		mGLView.setTouchMode(mode);
	}

	/** A message of the engine (BladeGL2JNILib.postCommand): answered to the JS callback of the last playSwf. */
	public void processCommand(String cmd, String param) {
		Trace.log(Log.DEBUG, "processCommand: " + cmd + ", " + param);
		// cmd is only logged; only param reaches the page, through the callback kept by the last
		// playSwf.
		CallbackManager.getInstance().execJsCallback(mGLView.getJsCallback(), param);
	}

	/** MovieManager's first resume: the opening scene. */
	public void playOpeningMovie() {
		SceneManager.getInstance().changeScene("_native_op_", null, null);
	}

	public boolean isPaused() {
		return mPaused;
	}

	/** Read by the renderer each frame. */
	public boolean isRendering() {
		// False while an overlay moves or while the activity is paused, so the engine does not
		// draw then.
		return mVideoEnabled && !mPaused;
	}

	public int getCertification() {
		return mCertification;
	}

	public void setCertification(int certification) {
		mCertification = certification;
	}

	/** The page is always laid out at the full screen width. */
	public int getWebLayoutWidth() {
		// -1 is the value of ViewGroup.LayoutParams.MATCH_PARENT.
		return -1;
	}

	public SoundQueue getSoundQueue() {
		return mSoundQueue;
	}

	public boolean isPlayBackgroundMusic() {
		return mPlayBackgroundMusic;
	}

	public boolean isPlaySoundEffect() {
		return mPlaySoundEffect;
	}

	public void setPlayBackgroundMusicOption(Boolean enable) {
		// Unboxing a null Boolean throws NullPointerException. Neither setter saves to the
		// preferences read in onCreate.
		mPlayBackgroundMusic = enable;
	}

	public void setPlaySoundOption(Boolean enable) {
		mPlaySoundEffect = enable;
	}
}
