/*
 * Shows a single toggle button whose frame rotates by 90 degrees and then pulses while it is on.
 * The constructor scales three bitmaps from the width of the menu frame image. It computes a
 * square hit area and starts a 16 ms timer. The timer posts onAnimation onto the Handler's thread,
 * so each animation step runs there. A touch-down inside the square flips m_isPressed and notifies
 * the listener. onAnimation then steps m_rotateAngle, m_blinkAlpha and m_animationMs toward the
 * pressed or released state and invalidates. closeMenu jumps to the released state through
 * onChanged without calling the listener.
 */
package jp.co.evbelio.wol.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.renvirio.wolnew.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.tordalix.util.Trace;

public class RotationMenuView extends View {
	/**
	 * アニメーション用タイマー
	 */
	private ScheduledExecutorService m_animExecutor;
	// クリック時ハンドラ
	private TouchedRotationMenuListener m_touchedListener;
	// 各種定数
	private final double ROTATIONMENU_WIDTH = 176;
	/**
	 * Horizontal inset, in reference pixels, of the 176-wide button; it is scaled like
	 * ROTATIONMENU_WIDTH.
	 */
	private final double ROTATTION_OFFSETX = 40;
	/**
	 * Duration in milliseconds of the rotation; since the timer ticks every 16 ms, the rotation
	 * finishes on the first tick.
	 */
	private final double ANIMATION_TIMES = 1.0;			// アニメーション時間
	private final double ANIMATION_BLINKTIME = 2000;	// 点滅時間
	private final int FPS = 60;
	// 各種システム用オブジェクト
	private Handler m_animHandler;
	private Paint m_paintObj;
	// 画像関係
	private Bitmap m_buttonFrameImage;
	private Bitmap m_buttonImage;
	private Bitmap m_buttonBlinkImage;
	private Rect m_originRect, m_scaleRect;
	// クリック判定
	private Point[] m_touchPoints;
	// ボタン状態・アニメーションデータ各種
	private boolean m_isPressed, m_isBlinkAnimation;
	/**
	 * m_rotateAngle is in degrees, and negative means counter-clockwise. m_blinkAlpha ranges over
	 * 0..68. m_animationMs is time into the current phase.
	 */
	private float m_rotateAngle;
	private int m_blinkAlpha;
	private long m_prevMs, m_animationMs;

	/**
	 * @brief コンストラクタ
	 */
	public RotationMenuView(Context context) {
		super(context);
		m_paintObj = new Paint();

		// pngファイルの読み込み
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (Build.VERSION.SDK_INT < 19) {
			// Below API 19, ARGB_4444 halves memory while keeping the alpha these overlays need.
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		}

		// 画像ロード
		Resources resObj = getContext().getResources();
		m_buttonFrameImage = BitmapFactory.decodeResource(
				resObj, R.drawable.android_btn00sub_00, options);
		m_buttonImage = BitmapFactory.decodeResource(
				resObj, R.drawable.android_btn00sub_01, options);
		m_buttonBlinkImage = BitmapFactory.decodeResource(
				resObj, R.drawable.android_btn00sub_02, options);
		Bitmap frameImage = BitmapFactory.decodeResource(
				resObj, R.drawable.android_sht_bt, options);

		// 画面サイズ取得
		DisplayMetrics dm = new DisplayMetrics();
		@SuppressWarnings("static-access")WindowManager winMgr =
				(WindowManager)getContext().getSystemService(
						Context.WINDOW_SERVICE);
		winMgr.getDefaultDisplay().getMetrics(dm);

		// メモリ節約のためスケールサイズを計算
		double scaleRatio = (double)dm.widthPixels / frameImage.getWidth();
		int buttonWidth = (int)((double)m_buttonFrameImage.getWidth() *
				scaleRatio);
		int buttonHeight = (int)((double)m_buttonFrameImage.getHeight() *
				scaleRatio);
		int frameHeight = (int)((double)frameImage.getHeight() * scaleRatio);

		// ボタンフレームのスケールフレーム算出
		m_originRect = new Rect(0, 0, m_buttonFrameImage.getWidth(),
				m_buttonFrameImage.getHeight());
		double realScaleRatio = (double)buttonWidth / ROTATIONMENU_WIDTH;
		// Example: buttonWidth 352 gives realScaleRatio 2 and offset_x 80.
		int offset_x = (int)(ROTATTION_OFFSETX * realScaleRatio);
		// This is half the height difference, e.g. a buttonHeight of 300 and a frameHeight of 400
		// give -50.
		int offset_y = (buttonHeight - frameHeight) / 2;
		m_scaleRect = new Rect(offset_x, offset_y, offset_x + buttonWidth,
				offset_y + buttonHeight);

		// 当たり判定算出
		m_touchPoints = new Point[4];
		for (int index = 0; index < m_touchPoints.length; index++) {
			m_touchPoints[index] = new Point();
		}
		// The hit square is inset by offset_x on every side from m_scaleRect, which itself already
		// starts at offset_x.
		m_touchPoints[0].x = m_scaleRect.left + offset_x;
		m_touchPoints[0].y = m_scaleRect.top + offset_x;

		m_touchPoints[1].x = m_scaleRect.right - offset_x;
		m_touchPoints[1].y = m_touchPoints[0].y;

		m_touchPoints[2].x = m_touchPoints[1].x;
		m_touchPoints[2].y = m_scaleRect.bottom - offset_x;

		m_touchPoints[3].x = m_touchPoints[0].x;
		m_touchPoints[3].y = m_touchPoints[2].y;

		// パラメータ初期設定
		m_isPressed = false;
		m_isBlinkAnimation = false;
		m_rotateAngle = 0;
		// 68 is the peak alpha of the blink overlay.
		m_blinkAlpha = 68;
		m_prevMs = 0;
		m_animationMs = 0;

		// アニメーション開始ハンドラ
		m_animHandler = new Handler();
		m_animExecutor = Executors.newSingleThreadScheduledExecutor();
		m_animExecutor.scheduleAtFixedRate(new Runnable() {
			public void run() {
				m_animHandler.post(new Runnable() {
					public void run() {
						try {
							onAnimation();
						} catch (Exception err) {
							// Errors are logged here rather than propagating out of the posted
							// task.
							Trace.log(Log.ERROR, "", err);
						}
					}
				});
			}
		}, 16, 16, TimeUnit.MILLISECONDS);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// alpha値を初期化
		m_paintObj.setAlpha(255);

		// ボタンフレーム（回転）を描画
		canvas.save();
		int wid = m_scaleRect.right - m_scaleRect.left;
		int hgt = m_scaleRect.bottom - m_scaleRect.top;
		int px = m_scaleRect.left + (wid / 2);
		int py = m_scaleRect.top + (hgt / 2);
		// Only the frame rotates, about the centre of m_scaleRect; restore keeps the button and
		// overlay upright.
		canvas.rotate(m_rotateAngle, px, py);
		canvas.drawBitmap(
				m_buttonFrameImage, m_originRect, m_scaleRect, m_paintObj);
		canvas.restore();

		// ボタン
		canvas.drawBitmap(m_buttonImage, m_originRect, m_scaleRect, m_paintObj);

		// 点滅画像
		if (m_isBlinkAnimation) {
			m_paintObj.setAlpha(m_blinkAlpha);
			canvas.drawBitmap(
					m_buttonBlinkImage, m_originRect, m_scaleRect, m_paintObj);
		}

		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean rc = false;

		// タッチされた座標
		int x = (int)event.getX();
		int y = (int)event.getY();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// クリックされたかどうか
			if (touchButton(x, y)) {
				m_isPressed = !m_isPressed;
				if (m_touchedListener != null) {
					m_touchedListener.onTouched(m_isPressed);
				}
				rc = true;
			}
			break;
		default:
			break;
		}

		return rc;
	}

	/**
	 * @brief 単一ボタンの判定
	 */
	private boolean touchButton(int x, int y) {
		int result = 0;
		for (int edge = 0; edge < 4; edge++) {
			int a1 =
					m_touchPoints[(edge + 1) % 4].x -
					m_touchPoints[edge].x;
			int a2 =
					m_touchPoints[(edge + 1) % 4].y -
					m_touchPoints[edge].y;
			int b1 = x - m_touchPoints[edge].x;
			int b2 = y - m_touchPoints[edge].y;
			int judge = (a1 * b2) - (b1 * a2);
			if (judge < 0) {
				result++;
			} else {
				result--;
			}
		}
		// This is the same all-edges-agree cross-product test as a convex quad check; a zero
		// result counts as positive.
		return (result == 4 || result == -4);
	}

	/**
	 * @brief アニメーション描画
	 */
	private void onAnimation() {
		// 経過時間取得
		long currentMs = System.currentTimeMillis();
		// On the first tick m_prevMs is 0, so elapsedMs is huge; with the button off, this drives
		// m_animationMs negative and settles at rest.
		long elapsedMs = currentMs - m_prevMs;

		if (m_isPressed) {
			if (m_isBlinkAnimation) {
				double cooef = m_animationMs / ANIMATION_BLINKTIME;
				// Alpha follows half a sine wave over 2000 ms: 0 at 0 ms, 68 at 1000 ms, and back
				// to 0 at 2000 ms.
				m_blinkAlpha = (int)(68.0 * Math.sin(cooef * Math.PI));
				m_animationMs += elapsedMs;
				if (m_animationMs > ANIMATION_BLINKTIME) {
					// 繰り返し
					m_animationMs = 0;
				}
			} else {
				// 90度回転させる
				double cooef = m_animationMs / ANIMATION_TIMES;
				m_rotateAngle = (float)(-90 * cooef);

				// アニメーション終了処理（次の点滅アニメーションを開始）
				m_animationMs += elapsedMs;
				// Example: the first tick gives angle 0, then m_animationMs is 16 > 1, so it snaps
				// to -90 and the blink starts.
				if (m_animationMs > ANIMATION_TIMES) {
					m_rotateAngle = -90;
					m_animationMs = 0;
					m_blinkAlpha = 68;
					m_isBlinkAnimation = true;
				}
			}

		} else {
			// 非押下時
			if (m_isBlinkAnimation) {
				// Setting this to 1 makes the next line give -90, the open angle, before counting
				// down.
				m_animationMs = 1;
				m_isBlinkAnimation = false;
			}
			// 90度回転（０度に戻す）
			double cooef = m_animationMs / ANIMATION_TIMES;
			m_rotateAngle = (float)(-90 * cooef);

			// アニメーション終了処理
			m_animationMs -= elapsedMs;
			// With a 16 ms tick, 1 - 16 < 0, so the frame returns to 0 on the same tick.
			if (m_animationMs < 0) {
				m_rotateAngle = 0;
				m_animationMs = 0;
				m_blinkAlpha = 68;
				m_isBlinkAnimation = false;
			}
		}

		invalidate();
		m_prevMs = currentMs;
	}

	/**
	 * @brief 各条件変更時
	 */
	private void onChanged() {
		// Sets the end state for m_isPressed directly, with no animation.
		if (m_isPressed) {
			if (!m_isBlinkAnimation) {
				m_rotateAngle = -90;
				m_animationMs = 0;
				m_blinkAlpha = 68;
				m_isBlinkAnimation = true;
			}
		} else {
			if (m_isBlinkAnimation) {
				m_isBlinkAnimation = false;
			}
			m_rotateAngle = 0;
			m_animationMs = 0;
			m_blinkAlpha = 68;
			m_isBlinkAnimation = false;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (m_buttonFrameImage != null) {
			m_buttonFrameImage.recycle();
			m_buttonFrameImage = null;
		}
		if (m_buttonImage != null) {
			m_buttonImage.recycle();
			m_buttonImage = null;
		}
		if (m_buttonBlinkImage != null) {
			m_buttonBlinkImage.recycle();
			m_buttonBlinkImage = null;
		}
		// アニメーションの停止
		if (m_animExecutor != null) {
			// Stops future ticks so no more animation steps are posted after detach.
			m_animExecutor.shutdown();
			m_animExecutor = null;
		}
		super.onDetachedFromWindow();
	}

	public void setTouchedListener(TouchedRotationMenuListener listener) {
		m_touchedListener = listener;
	}
	public void closeMenu() {
		m_isPressed = false;
		onChanged();
	}

	/**
	 * @brief タッチイベント橋渡しinterface
	 */
	public interface TouchedRotationMenuListener {
		/**
		 * @param isOpen [i ] ボタンの押下状態（true:押下／false:非押下）
		 */
		public void onTouched(boolean isOpen);
	}
}
