/*
 * Runs one shared loading overlay for an activity: a view that swallows touches, a frame animation
 * in the bottom-right corner, and a tips image and text, all sized to the screen width. init
 * builds or rebinds the singleton from the activity's layout, and getInstance throws until init
 * has run. setVisibility shows the overlay and starts the animation, or hides it after a 1 ms fade
 * that also moves the activity's certification from 2 to 3. addTips fills a keyword-to-message map
 * plus three reserved settings, and setTips picks a random matching message and posts it to the
 * UI. isLoading combines the animation state with a flag set by hand.
 */
package jp.co.evbelio.wol.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvirio.wolnew.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import jp.co.evbelio.wol.activities.BladeActivity;

public class LoadingViewManager {
	/**
	 * Single shared instance; a later init keeps it and rebinds its view, animation and activity.
	 */
	private static LoadingViewManager s_instance;
	private View mLoadingView;
	private AnimationDrawable mLoadingAnimation;
	/**
	 * Flag set by hand, read by isLoading only while the overlay is not visible; init resets it to
	 * false.
	 */
	private boolean mLoadMaking;
	private Activity mActivity;
	/**
	 * Stays null until addAuthImage runs, and setAuthVisibility dereferences it.
	 */
	private ImageView mAuthenticationImage = null;

	/**
	 * Bound to the looper of the thread that runs the constructor, so setTips updates run on that
	 * thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Keys are matched by substring in setTips; adding a key again overwrites its message.
	 */
	private Map<String, String> mTipsList = new HashMap<String, String>();
	private String mTipsMessage;
	private static int mTipsTimer;
	/**
	 * These tips fields are static, so every init overwrites them and every instance shares them.
	 */
	private static String mTipsKeyword;
	private static int mTipsTribe;
	private static ImageView mTipsView;
	private static TextView mTipsText;

	/**
	 * Private, so init is the only way an instance is created.
	 */
	private LoadingViewManager(View loadingView){
		mLoadingView = loadingView;
	}

	private void setLoadingView(View loadingView){mLoadingView = loadingView;}

	private void setBladeActivity(Activity activity){mActivity = activity;}

	private void setLoadingAnimation(AnimationDrawable animationObj){
		mLoadingAnimation = animationObj;
	}

	/**
	 * LoadingViewManagerのインスタンスを取得する
	 *
	 * @return LoadingViewManagerのインスタンス
	 */
	public static LoadingViewManager getInstance(){
		// Precondition: init must run first.
		if (s_instance == null) {
			throw new RuntimeException("Resources is not instantiate yet.");
		}
		return s_instance;
	}

	/**
	 * Blade用に初期化する
	 * @param activity BladeActivity
	 */
	public static void init(final Activity activity){
		View loadingView = activity.findViewById(R.id.loading_view);
		loadingView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so taps never reach the views under the
				// overlay.
				return true;
			}
		});
		/*
		 * ロード用画像の最適化をする(android_loading_00)
		 */
		ImageView view = (ImageView) activity.findViewById(R.id.loading_image);
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager winMgr = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE));
		winMgr.getDefaultDisplay().getMetrics(metrics);
		Resources resObj = activity.getResources();
		Bitmap bitmap = BitmapFactory.decodeResource(resObj, R.drawable.android_loading_00);
		// Sizes the image as 100 units of a 320-unit-wide screen: a 640 px screen gives scale 2,
		// and a 50 px bitmap gives factor 200/50 = 4, so the image is 200 px wide.
		float scale = (float)metrics.widthPixels/(float)320;
		float factor = 100.0f*scale/(float)bitmap.getWidth();
		android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams((int)(bitmap.getWidth()*factor), (int)(bitmap.getHeight()*factor));
		params.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.RIGHT;
		view.setLayoutParams(params);
		// Scales the drawn content by the same factor as the new bounds.
		Matrix matrix = view.getImageMatrix();
		matrix.reset();
		matrix.postScale(factor,factor);
		view.setImageMatrix(matrix);
		// The bitmap was decoded only to read its size, so it is freed at once.
		bitmap.recycle();

		/*
		 * ロード用画像の最適化をする(tips0)
		 */
		bitmap = BitmapFactory.decodeResource(resObj, R.drawable.tips0);
		mTipsView = (ImageView) activity.findViewById(R.id.tips_image);
		scale = (float)metrics.widthPixels/(float)320;
		// The tips image takes 280 of the 320 width units.
		factor = 280.0f*scale/(float)bitmap.getWidth();
		int ww = (int)(bitmap.getWidth()*factor);
		int hh = (int)(bitmap.getHeight()*factor);
		params = new android.widget.FrameLayout.LayoutParams(ww, hh);
		params.gravity = android.view.Gravity.CENTER;
		mTipsView.setLayoutParams(params);
		matrix = mTipsView.getImageMatrix();
		matrix.reset();
		matrix.postScale(factor,factor);
		mTipsView.setImageMatrix(matrix);

		/*
		 * Tipsの準備しておく
		 */
		scale = (float)metrics.widthPixels/(float)320;
		// The text is sized from the same tips0 bitmap at 260 units, so the bitmap is recycled
		// only after this.
		factor = 260.0f*scale/(float)bitmap.getWidth();
		ww = (int)(bitmap.getWidth()*factor);
		int textHeight = (int)(bitmap.getHeight()*factor);
		bitmap.recycle();
		mTipsText = (TextView)activity.findViewById(R.id.tips_text);
		mTipsText.setTextColor(Color.BLACK);
		mTipsText.setText("\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000");
		params = new android.widget.FrameLayout.LayoutParams(ww, hh);
		params.gravity = android.view.Gravity.CENTER_HORIZONTAL;
		// Puts the text half a screen down, less a quarter of the scaled height. A height of 800
		// with textHeight 200 gives 400 - 50 = 350.
		params.topMargin = (metrics.heightPixels/2) - (textHeight/4);
		mTipsText.setLayoutParams(params);

		// xmlの中で指定したアニメーションのID
		view.setBackgroundResource(R.anim.anim_loading);
		// The cast works only if anim_loading is an animation-list; any other background throws
		// ClassCastException.
		AnimationDrawable loadAnimation = (AnimationDrawable)view.getBackground();

		// On re-init the instance survives but is pointed at the new activity's views, and the
		// making flag is cleared.
		if (s_instance == null) {
			s_instance = new LoadingViewManager(loadingView);
		}else{
			s_instance.setLoadingView(loadingView);
		}
		s_instance.setLoadingAnimation(loadAnimation);
		s_instance.setBladeActivity(activity);
		s_instance.setMaking(false);
	}
	/**
	 * Each call adds another image to the blade layout, sized like the loading image.
	 */
	public void addAuthImage(final android.app.Activity activity){
		FrameLayout main = (FrameLayout) activity.findViewById(R.id.blade);
		mAuthenticationImage = new ImageView(activity);
		mAuthenticationImage.setImageResource(R.drawable.android_loading_06);
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager winMgr = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE));
		winMgr.getDefaultDisplay().getMetrics(metrics);
		Resources resObj = activity.getResources();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of 4, because the bitmap is only decoded to read
		// its size.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// The size comes from android_loading_00, although android_loading_06 is the image shown.
		Bitmap bitmap = BitmapFactory.decodeResource(resObj, R.drawable.android_loading_00, options);
		float scale = (float)metrics.widthPixels/(float)320;
		float factor = 100.0f*scale/(float)bitmap.getWidth();
		android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams((int)(bitmap.getWidth()*factor), (int)(bitmap.getHeight()*factor));
		params.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.RIGHT;
		main.addView(mAuthenticationImage, params);
		Matrix matrix = mAuthenticationImage.getImageMatrix();
		matrix.reset();
		matrix.postScale(factor,factor);
		mAuthenticationImage.setImageMatrix(matrix);
		bitmap.recycle();
	}

	public void setAuthVisibility(final int visibility){
		// Posted to the UI thread, so it may be called from any thread, but only after
		// addAuthImage.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mAuthenticationImage.setVisibility(visibility);
			}
		});
	}

	/**
	 * ロードの可視状態を変化させる
	 * @param visibility View.VISIBLE=ロード画面を表示する, それ以外=ロード画面を非表示にする
	 * @param tips 背景色とTips表示の切り替え指定
	 */
	public void setVisibility(final int visibility, final boolean tips){
		if (visibility == View.VISIBLE) { //表示
			// ロード中のときはアニメーションをしない
			if(mLoadingAnimation.isRunning()){
				if(tips){
					mLoadingView.setBackgroundColor(Color.BLACK);
				}
				return;
			}
			else{
				mLoadingView.setVisibility(visibility);
				if(tips){
					// With tips, the background is transparent and the tips views stay hidden
					// until setTips shows them.
					mLoadingView.setBackgroundColor(Color.TRANSPARENT);
					mTipsView.setVisibility(View.INVISIBLE);
					mTipsText.setVisibility(View.INVISIBLE);
				}
				else{
					mLoadingView.setBackgroundColor(Color.BLACK);
				}
			}
			// アニメーションを開始する
			mLoadingAnimation.start();
		}
		else {
			// Fade out animation
			AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
			// A 1 ms fade hides the overlay almost at once, but still runs the listener callbacks
			// below.
			alphaAnimation.setDuration(1);
			alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					// The cast needs mActivity to be a BladeActivity; any other activity throws
					// ClassCastException.
					BladeActivity bladeactivity = (BladeActivity)mActivity;
					// Moves certification from 2 to 3 only; any other value is left as it is.
					if(bladeactivity.getCertification()==2){
						bladeactivity.setCertification(3);
					}
				}
				public void onAnimationRepeat(Animation animation) {

				}
				// Hides the overlay and stops the animation, so isLoading then falls back to the
				// flag.
				public void onAnimationEnd(Animation animation) {
					mTipsView.setVisibility(View.INVISIBLE);//tips0,tips1,tips2の画像非表示
					mTipsText.setVisibility(View.INVISIBLE);//tips0,tips1,tips2の文字非表示
					mLoadingView.setVisibility(View.INVISIBLE);
					mLoadingAnimation.stop();
				}
			});
			mLoadingView.startAnimation(alphaAnimation);
		}
	}

	/**
	 * ロード中かどうかを取得する
	 * @return true=ロード中, false=アイドリング中
	 */
	public boolean isLoading(){
		// ロード中かどうかの１回目の判断はVisibilityで判断するようにしている
		if(mLoadingView.getVisibility() == View.VISIBLE){
			// While the overlay is visible, it counts as loading only if the animation is running.
			return mLoadingAnimation.isRunning();
		}
		return mLoadMaking;
	}

	/**
	 * ロード中状態に設定する
	 * @param loadmakeing
	 */
	public void setMaking(boolean loadmakeing){
		mLoadMaking = loadmakeing;
	}

	public String getTipsKeyword(){
		return mTipsKeyword;
	}
	/**
	 * Tips表示内容を決める
	 * @param keyword
	 */
	public void setTips(String keyword){
		// Returns with no change on an empty keyword or an empty map, so the earlier message
		// stays.
		if(keyword == null || keyword.length() == 0 || mTipsList.size() == 0){
			return;
		}
		// Sized for the worst case; only the first index slots get filled.
		String tips[] = new String[mTipsList.size()];
		int index = 0;
		for(String key:mTipsList.keySet()){
			// Substring match: keyword "battle" matches keys "battle_1" and "battle_2", so index
			// is 2 and nextInt(2) picks slot 0 or 1.
			if(key.indexOf(keyword) != -1){
				tips[index] = mTipsList.get(key);
				index++;
			}
		}
		if(index == 0){
			return;
		}
		//乱数生成
		Random random = new Random();
		int number = random.nextInt(index);
		mTipsMessage = tips[number];
		mHandler.post(new Runnable() {
			public void run() {
				// Tribe 1 shows tips1, tribe 2 shows tips2, and any other value, including the
				// default 0, shows tips0.
				if(mTipsTribe==1){
					mTipsView.setImageResource(R.drawable.tips1);
				}
				else if(mTipsTribe==2){
					mTipsView.setImageResource(R.drawable.tips2);
				}
				else{
					mTipsView.setImageResource(R.drawable.tips0);
				}
				if(mTipsText != null){
					mTipsText.setText(mTipsMessage);
					mTipsText.setVisibility(View.VISIBLE);
					mTipsView.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	public void addTips(String keyword,String msg){
		if(keyword == null || keyword.length() == 0 || msg == null || msg.length() == 0){
			return;
		}
		else{
			// Reserved keywords set fields and are never put into the tips map.
			if(keyword.equals("key")){
				mTipsKeyword=msg;
			}else if(keyword.equals("tribe")){
				// parseInt throws NumberFormatException if msg is not a number.
				mTipsTribe=Integer.parseInt(msg);
			}else if(keyword.equals("timer")){
				mTipsTimer=Integer.parseInt(msg);
				//ミリ秒に補正
				mTipsTimer = mTipsTimer*1000;
			}else{
				mTipsList.put(keyword,msg);
			}
		}
	}
}
