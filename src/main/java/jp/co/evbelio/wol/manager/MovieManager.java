/*
 * Coordinates movie playback and the background and title images behind it, through one lazily
 * created shared instance. getInstance must come first, then init, which builds a BladeMovieView,
 * adds it to the given FrameLayout and creates mHandler, to which play, jsPlay and
 * setBackgroundImage post their work. The view's prepared, error and completion events are
 * forwarded to the single registered MovieListener, which is cleared after an error or completion.
 * pause records whether the view paused so that resume can replay the stored URI. The isPlay
 * methods read on/off flags from SharedPreferences, with a missing flag counting as enabled.
 */
package jp.co.evbelio.wol.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renvirio.wolnew.R;

import java.io.IOException;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.views.BladeMovieView;
import jp.co.evbelio.wol.views.BladeMovieView.BladeMovieListener;
import jp.co.evbelio.wol.views.SubMenuView;
import jp.co.tordalix.util.Trace;

public class MovieManager {
	private MovieListener mMovieListener = null;
	private BladeMovieView mMovieView;
	private boolean mPaused = false;
	private Context mContext = null;
	private ImageView mBackgroundImage;
	private ImageView mTitleImage;
	/**
	 * Resource id of the background last applied; -1 means none yet, so the first
	 * setBackgroundImage call always loads an image.
	 */
	private int mImageResourceId = -1;
	private Uri mMovieUri = null;
	private boolean mMovieLooping;
	/**
	 * Created by getInstance and cleared by dispose, after which getInstance makes a new instance
	 * that needs init again.
	 */
	private static MovieManager sSingleton = null;
	/**
	 * Set once resume has asked the activity to play the opening, so that request happens only on
	 * the first resume.
	 */
	private boolean mOpeningPlaying = false;

	/**
	 * Created in init on the calling thread; the view changes in this class are posted through it.
	 */
	private Handler mHandler;

	private void setContext( Context context ) {
		mContext = context;
	}

	/**
	 * Set in init; resume calls playOpeningMovie on it, so resume needs init to have run.
	 */
	BladeActivity mbladeActivity;

	/**
	 * Movie を再生する View を設定する
	 */
	private void setMovieView( View view, BladeActivity bladeActivity ) {
		mbladeActivity = bladeActivity;

		/** 背景画像を表示する View を取得 */
		mBackgroundImage = (ImageView) view.findViewById( R.id.background_image );
		mTitleImage = (ImageView) view.findViewById( R.id.title_image );
		/** Movie を再生する View を生成 */
		mMovieView = new BladeMovieView( mContext );
		mMovieView.setId( R.id.effect_view );
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager winMgr = (WindowManager) mContext.getSystemService(
				Context.WINDOW_SERVICE );
		winMgr.getDefaultDisplay().getMetrics( dm );

		FrameLayout.LayoutParams params;
		// The smaller of width/320 and height/480 keeps a 2:3 view inside the screen, e.g.
		// 720x1280 gives 2.25 and about 2.67, so 2.25 and a 720x1080 view.
		float disp_proportion_w = dm.widthPixels / 320.0f;
		float disp_proportion_h = dm.heightPixels / 480.0f;
		float disp_proportion = disp_proportion_w;
		if ( disp_proportion_h < disp_proportion_w ) {
			disp_proportion = disp_proportion_h;
		}
		params = new FrameLayout.LayoutParams(
				(int) ( 320.0f * disp_proportion ), (int) ( 480.0f *
																		 disp_proportion ) );

		params.gravity = Gravity.CENTER;

		mMovieView.setLayoutParams( params );
		( (FrameLayout) view ).addView( mMovieView );
		// View events are forwarded; error and completion first queue the view's hiding, then
		// notify and clear the listener.
		mMovieView.setMovieListener( new BladeMovieListener() {

			@Override
			public void onPrepared() {
				if ( null != mMovieListener ) {
					mMovieListener.onPrepared();
				}
			}

			@Override
			public void onError() {
				// Hiding is posted, so it may run after the listener call below.
				mHandler.post( new Runnable() {

					@Override
					public void run() {
						if ( null != mMovieView ) {
							/** View を非表示にする */
							mMovieView.setVisibility( View.GONE );
						}
					}
				} );

				if ( null != mMovieListener ) {
					mMovieListener.onError();
					// Cleared after notifying, so later events reach nobody until setMovieListener
					// is called again.
					mMovieListener = null;
				}


			}

			@Override
			public void onCompletion() {
				mHandler.post( new Runnable() {

					@Override
					public void run() {
						if ( null != mMovieView ) {
							/** View を非表示にする */
							mMovieView.setVisibility( View.GONE );
						}
					}
				} );

				if ( null != mMovieListener ) {
					mMovieListener.onCompletion();
					mMovieListener = null;
				}
			}
		} );

	}

	public void init( Context appContext, BladeActivity bladeActivity,
					  View view ) {
		try {

			// Writes into the shared instance, not this one; if dispose cleared it, the
			// NullPointerException is logged and mHandler is left unset.
			sSingleton.setContext( appContext );
			sSingleton.setMovieView( view, bladeActivity );
			// Handler with no Looper argument binds to the calling thread's Looper, so init must
			// run on a thread that has one.
			mHandler = new Handler();
		} catch ( NullPointerException e ) {
			Trace.log( Log.ERROR, "", e );
		}
	}


	/** シングルトンインスタンスを返す */
	public static MovieManager getInstance() {
		/** 初回コール時にインスタンスを作成する */
		if ( null == sSingleton ) {
			sSingleton = new MovieManager();
		}
		return sSingleton;
	}


	/** Movie の再生に関するリスナ */
	public void setMovieListener( MovieListener listener ) {
		// The previous listener is replaced without being notified.
		if ( null != mMovieListener ) {
			mMovieListener = null;
		}
		mMovieListener = listener;
	}

	/** 指定した URI のムービーを再生する */
	public void play( Uri movieUri, boolean looping ) {
		if ( null != mMovieView ) {
			// Stored so that resume can call play again with the same URI and looping flag.
			mMovieUri = movieUri;
			mMovieLooping = looping;
			// If the view's play throws, the view is hidden and the listener gets onCompletion
			// rather than onError, then is cleared.
			mHandler.post( new Runnable() {

				@Override
				public void run() {
					/** Movie を再生する View を表示 */
					mMovieView.setVisibility( View.VISIBLE );
					/** Movie 再生 */
					boolean playFaild = false;
					try {
						mMovieView.play( mMovieUri, mMovieLooping );

					} catch ( IllegalArgumentException e ) {
						Trace.log( Log.ERROR, "play error", e );
						playFaild = true;
					} catch ( SecurityException e ) {
						Trace.log( Log.ERROR, "play error", e );
						playFaild = true;
					} catch ( IllegalStateException e ) {
						Trace.log( Log.ERROR, "play error", e );
						playFaild = true;
					} catch ( IOException e ) {
						Trace.log( Log.ERROR, "play error", e );
						playFaild = true;
					} catch ( NullPointerException e ) {
						Trace.log( Log.ERROR, "play error", e );
						playFaild = true;
					}

					if ( playFaild ) {
						/** View を非表示にする */
						mMovieView.setVisibility( View.GONE );
						if ( null != mMovieListener ) {
							mMovieListener.onCompletion();
							mMovieListener = null;
						}
					}
				}
			} );
		}
	}

	public void jsPlay( final String filename ) {
		mHandler.post( new Runnable() {

			@Override
			public void run() {
				try {
					Uri uri = Uri.parse( String.format(
							"android.resource://%s/raw/%s",
							mContext.getPackageName(),
							filename ) );
					play( uri, false );
				} catch ( Exception e ) {
					Trace.log( Log.ERROR, "", e );
				}
			}
		} );
	}

	public boolean pause() {
		if ( null != mMovieView ) {
			// Keeps the view's own result, so resume replays only when the pause actually took
			// effect.
			mPaused = mMovieView.pause();
			return mPaused;
		}
		return false;
	}

	public void stop() {
		try {
			if ( null != mMovieView ) {
				mMovieView.stop();
			}
		} catch ( NullPointerException e ) {
			Trace.log( Log.ERROR, "", e );
		}
	}


	public void resume() {

		// The first resume asks the activity to play the opening, whatever the paused state.
		if ( false == mOpeningPlaying ) {
			mbladeActivity.playOpeningMovie();
			mOpeningPlaying = true;

		}
		if ( mPaused ) {
			mPaused = false;
			if ( null != mMovieUri ) {
				play( mMovieUri, mMovieLooping );
			}
		}
		else {
			//再生されていなかったらもう一度再生する
			if ( null != mMovieUri && "android.resource://jp.co.evbelio.wol.ja/raw/mov_op".equals( mMovieUri ) ) {
				play( mMovieUri, mMovieLooping );
			}
		}
	}

	/**
	 * Only the background image, view and shared instance are released; mHandler, mContext and the
	 * listener remain on this object.
	 */
	public void dispose() {

		if ( null != mBackgroundImage ) {
			mBackgroundImage.setBackgroundResource( 0 );
			mBackgroundImage = null;
		}

		mMovieView = null;
		sSingleton = null;
	}

	/**
	 * 種別に応じた背景画像を設定する
	 */
	public void setBackgroundImage( final String type ) {
		if ( null != mBackgroundImage ) {
			mHandler.post( new Runnable() {

				@Override
				public void run() {
					try {
						// "title" and "_native_op_" both select android_bg_img_00; any other type,
						// null included, selects android_bg_img_02.
						int resId = R.drawable.android_bg_img_02;
						if ( "title".equals( type ) ) {
							resId = R.drawable.android_bg_img_00;
						}
						else if ( "_native_op_".equals( type ) ) {
							resId = R.drawable.android_bg_img_00;
						}
						// Loading and layout happen only when the image changes, but the
						// background is made visible on every call.
						if ( mImageResourceId != resId ) {
							mImageResourceId = resId;
							// The image is shown through readBitMap, then decoded again with
							// BitmapFactory to get its size for the layout below.
							mBackgroundImage.setImageBitmap( readBitMap( mContext, resId ) );
							//背景画像を表示する
							DisplayMetrics dm = new DisplayMetrics();
							Resources res = mContext.getResources();
							WindowManager winMgr = (WindowManager) mContext.getSystemService(
									Context.WINDOW_SERVICE );
							winMgr.getDefaultDisplay().getMetrics( dm );
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inPreferredConfig = Bitmap.Config.RGB_565;
							options.inPurgeable = true;
							options.inInputShareable = true;
							Bitmap bitmap = BitmapFactory.decodeResource(
									res, resId, options );
							// Scales the image to the screen width, e.g. 480 px wide on a 1080 px
							// screen gives 2.25, and the height is scaled by the same factor.
							float scale = (float) dm.widthPixels / bitmap.getWidth();
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
									(int) ( bitmap.getWidth() * scale ), (int) ( bitmap.getHeight() *
																						 scale ) );
							mBackgroundImage.setLayoutParams( params );
							Matrix matrix = mBackgroundImage.getImageMatrix();
							matrix.reset();
							matrix.postScale( scale, scale );
							mBackgroundImage.setImageMatrix( matrix );
							// Only android_bg_img_00 gets the title overlay: scaled by the same
							// factor, bottom-aligned, fading in over 2000 ms after a 500 ms delay,
							// and kept visible afterwards by fillAfter.
							if ( mImageResourceId == R.drawable.android_bg_img_00 ) {
								mTitleImage.setImageBitmap( readBitMap( mContext, R.drawable.android_bg_img_01 ) );
								bitmap = BitmapFactory.decodeResource(
										res, R.drawable.android_bg_img_01, options );
								FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
										(int) ( bitmap.getWidth() * scale ), (int) ( bitmap.getHeight() *
																							 scale ) );
								titleParams.gravity = Gravity.BOTTOM;
								mTitleImage.setLayoutParams( titleParams );
								matrix = mTitleImage.getImageMatrix();
								matrix.reset();
								matrix.postScale( scale, scale );
								mTitleImage.setImageMatrix( matrix );
								mTitleImage.setPadding( 40, 0, 0, 0 );
								Animation fadeIn = new AlphaAnimation( 0.0f, 1.0f );
								fadeIn.setDuration( 2000 );
								fadeIn.setStartOffset( 500 );
								AnimationSet animationSet = new AnimationSet( true );
								animationSet.addAnimation( fadeIn );
								animationSet.setFillBefore( false );
								animationSet.setFillAfter( true );
								mTitleImage.setVisibility( View.VISIBLE );
								mTitleImage.setAnimation( animationSet );
								mTitleImage.invalidate();
							}
							else {
								// Other backgrounds clear and hide the title image.
								mTitleImage.setImageDrawable( null );
								mTitleImage.setVisibility( View.GONE );
								mTitleImage.invalidate();
							}

						}
						/** View を表示する */
						mBackgroundImage.setVisibility( View.VISIBLE );
					} catch ( NullPointerException e ) {
						// Also catches a null title view or context, not only a null background
						// view.
						Trace.log( Log.ERROR, "BackgroundImageView is null!!", e );
					}
				}
			} );
		}
	}

	//加载图片
	public static Bitmap readBitMap( Context context, int resId ) {
		return SubMenuView.readBitMap( context, resId );
	}

	/**
	 * Movie 再生フラグ呼び出し時に呼ばれる関数
	 *
	 * @param fileName 再生するシーン名
	 * @return 再生が有効なら true
	 */
	public boolean isPlayMovieEnabled( String fileName ) {
		boolean flag = false;
		String key = null;

		if ( null != mContext ) {
			String key_app = mContext.getString( R.string.prefs_app_name );

			// Both summon scenes share one key and fusion has its own; any other scene has no key
			// and is always enabled.
			if ( "summon_free_effect".equals( fileName ) || "summon_charge_effect".equals( fileName ) ) {
				key = mContext.getString( R.string.prefs_option_summon_key );
			}
			else if ( "fusion_effect".equals( fileName ) ) {
				key = mContext.getString( R.string.prefs_option_fusion_key );
			}

			if ( null != key ) {
				SharedPreferences pref = mContext.getSharedPreferences( key_app, Context.MODE_PRIVATE );
				// A flag that was never stored defaults to true; the result is false only when
				// mContext is null, i.e. before init.
				flag = pref.getBoolean( key, true );
			}
			else {
				flag = true;
			}
		}

		return flag;
	}

	/**
	 * Movie 再生フラグ呼び出し時に呼ばれる関数
	 *
	 * @return オープニングの再生が有効なら true
	 */
	public boolean isPlayOpeningEnabled() {
		// Returns false only without a context; otherwise it is the stored opening flag,
		// defaulting to true.
		boolean flag = false;
		String key = null;

		if ( null != mContext ) {
			String key_app = mContext.getString( R.string.prefs_app_name );

			if ( null != key_app ) {
				key = mContext.getString( R.string.prefs_option_opening_key );
				if ( null != key ) {
					SharedPreferences pref = mContext.getSharedPreferences( key_app, Context.MODE_PRIVATE );
					flag = pref.getBoolean( key, true );
				}
				else {
					flag = true;
				}
			}
			else {
				flag = true;
			}
		}

		return flag;
	}


	public boolean isPlaying() {
		boolean flag = false;
		// Returns false when there is no view, before init or after dispose.
		if ( null != mMovieView ) {
			flag = mMovieView.isPlaying();
		}
		return flag;
	}

	public void setLooping( boolean looping ) {
		if ( null != mMovieView ) {
			// Changes looping on the view only; mMovieLooping keeps the value given to play, and
			// that is what resume uses.
			mMovieView.loop( looping );
		}
	}


	/**
	 * onPrepared may arrive any number of times. Because the listener is cleared afterwards,
	 * onError and onCompletion reach a given registration at most once, and a failed play start
	 * also arrives as onCompletion.
	 */
	public interface MovieListener {

		public void onPrepared();

		public void onError();

		public void onCompletion();
	}
}
