/*
 * Draws a full-width bottom menu bar with five touch buttons and reports which button was tapped.
 * The constructor scales the frame and button bitmaps to the screen width. It also builds a table
 * of four corners for each button, from reference widths. onTouchEvent tracks a press from down to
 * up against those corners, using touchButton. It updates m_drawButtonId, which onDraw reads to
 * pick the pressed image. The listener fires only when the finger lifts inside the same button it
 * went down on.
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
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.renvirio.wolnew.R;

/**
 * After onDetachedFromWindow has run, the bitmaps and geometry are nulled, so the view is only
 * usable while attached.
 */
public class MainMenuView extends View {
	/**
	 * Gets the button index from 0 to 4, in the order the corner table is built.
	 */
	public interface TouchedMainMenuListener {
		public void onTouched(int idx);
	}
	/**
	 * Reference size, in bitmap pixels, that all the width constants below are measured in; they
	 * are scaled by buttonWidth / BUTTON_WIDTH.
	 */
	private final static double BUTTON_WIDTH = 640;
	private final static double BUTTON_HEIGHT = 112;
	/**
	 * Each button is a trapezoid; TOPWIDTH and BOTTOMWIDTH are the lengths of its top and bottom
	 * edges, so the edges between neighbours slant.
	 */
	private final static double HOMEBUTTON_BOTTOMWIDTH = 116;
	private final static double HOMEBUTTON_TOPWIDTH = 84;
	private final static double MISSIONBUTTON_BOTTOMWIDTH = 74;
	private final static double MISSIONBUTTON_TOPWIDTH = 136;
	private final static double DECKBUTTON_BOTTOMWIDTH = 76;
	private final static double DECKBUTTON_TOPWIDTH = 136;
	private final static double SUMMONBUTTON_BOTTOMWIDTH = 134;
	private final static double SUMMONBUTTON_TOPWIDTH = 74;
	private final static double BATTLEBUTTON_BOTTOMWIDTH = 134;
	private final static double BATTLEBUTTON_TOPWIDTH = 74;
	// クリック時ハンドラ
	private TouchedMainMenuListener m_touchedListener;
	/**
	 * m_touchButtonId is the button that took ACTION_DOWN, or -1 when none; m_drawButtonId is the
	 * pressed image to show, or -1 for the normal image.
	 */
	private int m_touchButtonId, m_drawButtonId;
	private Paint m_paintObj = new Paint();
	private Bitmap m_frameImage;
	private Bitmap m_buttonImage;
	private Bitmap[] m_buttonImages;
	private Rect m_frameRect, m_frameScaleRect;
	private Rect m_buttonRect, m_buttonScaleRect;
	/**
	 * Twenty corners, four per button: index b*4 is top-left, then top-right, bottom-right and
	 * bottom-left.
	 */
	private Point[] m_touchPoints;

	public MainMenuView(Context context) {
		super(context);
		// pngファイルの読み込み
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Below API 19, RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha.
		if (Build.VERSION.SDK_INT < 19) {
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		}
		Resources resObj = getContext().getResources();
		m_frameImage = BitmapFactory.decodeResource(resObj, R.drawable.android_sht_bt, options);
		m_buttonImage = BitmapFactory.decodeResource(resObj, R.drawable.android_btn00men_00, options);
		m_buttonImages = new Bitmap[5];
		m_buttonImages[0] = BitmapFactory.decodeResource(resObj, R.drawable.android_btn00men_01, options);
		m_buttonImages[1] = BitmapFactory.decodeResource(resObj, R.drawable.android_btn00men_02, options);
		m_buttonImages[2] = BitmapFactory.decodeResource(resObj, R.drawable.android_btn00men_03, options);
		m_buttonImages[3] = BitmapFactory.decodeResource(resObj, R.drawable.android_btn00men_04, options);
		m_buttonImages[4] = BitmapFactory.decodeResource(resObj, R.drawable.android_btn00men_05, options);
		// 画面サイズ取得
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager winMgr = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		winMgr.getDefaultDisplay().getMetrics(dm);
		// メモリ節約のためスケールサイズを計算（幅を基準に）
		double scaleRatio = (double) dm.widthPixels / (double) m_frameImage.getWidth();
		// 切り取りフレームの算出
		int frameWidth = (int) (m_frameImage.getWidth() * scaleRatio);
		int frameHeight = (int) (m_frameImage.getHeight() * scaleRatio);
		m_frameRect = new Rect(0, 0, m_frameImage.getWidth(), m_frameImage.getHeight());
		m_frameScaleRect = new Rect(0, 0, frameWidth, frameHeight);
		// ボタンのスケールフレームの算出
		int buttonOffsetY = (int) ((m_frameImage.getHeight() - m_buttonImage.getHeight()) * scaleRatio);
		int buttonWidth = (int) (m_buttonImage.getWidth() * scaleRatio);
		int buttonHeight = (int) (m_buttonImage.getHeight() * scaleRatio);
		m_buttonRect = new Rect(0, 0, m_buttonImage.getWidth(), m_buttonImage.getHeight());
		m_buttonScaleRect = new Rect(0, buttonOffsetY, buttonWidth, buttonHeight + buttonOffsetY);
		// タッチ用ポイントの算出
		m_touchPoints = new Point[20];
		for (int i = 0; i < m_touchPoints.length; ++i) {
			m_touchPoints[i] = new Point();
		}
		// Example: buttonWidth 1280 gives buttonScale 2, a home top edge of 168, a bottom edge of
		// 232 and a height of 224.
		double buttonScale = (double) buttonWidth / BUTTON_WIDTH;
		int homebuttonTopwidth = (int) (HOMEBUTTON_TOPWIDTH * buttonScale);
		int homebuttonBottomwidth = (int) (HOMEBUTTON_BOTTOMWIDTH * buttonScale);
		int buttonHeightScale = (int) (BUTTON_HEIGHT * buttonScale);

		// Button 0 is anchored at the left edge of the scaled button rect.
		m_touchPoints[0].x = m_buttonScaleRect.left;
		m_touchPoints[0].y = m_buttonScaleRect.top;
		m_touchPoints[1].x = m_buttonScaleRect.left + homebuttonTopwidth;
		m_touchPoints[1].y = m_buttonScaleRect.top;
		m_touchPoints[2].x = m_buttonScaleRect.left + homebuttonBottomwidth;
		m_touchPoints[2].y = m_buttonScaleRect.top + buttonHeightScale;
		m_touchPoints[3].x = m_buttonScaleRect.left;
		m_touchPoints[3].y = m_buttonScaleRect.top + buttonHeightScale;
		double[] topLineRatio = {
				MISSIONBUTTON_TOPWIDTH,
				SUMMONBUTTON_TOPWIDTH,
				DECKBUTTON_TOPWIDTH,
				BATTLEBUTTON_TOPWIDTH
		};
		double[] bottomLineRatio = {
				MISSIONBUTTON_BOTTOMWIDTH,
				SUMMONBUTTON_BOTTOMWIDTH,
				DECKBUTTON_BOTTOMWIDTH,
				BATTLEBUTTON_BOTTOMWIDTH
		};

		// Each later button starts at the previous one's right corners, so neighbouring quads
		// share their slanted edge. Continuing the example, button 1 has top x 168..440 and bottom
		// x 232..380.
		for (int i = 0; i < 4; ++i) {
			int topWidth = (int) (topLineRatio[i] * buttonScale);
			int bottomWidth = (int) (bottomLineRatio[i] * buttonScale);
			m_touchPoints[4 + (i * 4)].x = m_touchPoints[1 + (i * 4)].x;
			m_touchPoints[4 + (i * 4)].y = m_touchPoints[0].y;
			m_touchPoints[5 + (i * 4)].x = m_touchPoints[1 + (i * 4)].x + topWidth;
			m_touchPoints[5 + (i * 4)].y = m_touchPoints[0].y;
			m_touchPoints[6 + (i * 4)].x = m_touchPoints[2 + (i * 4)].x + bottomWidth;
			m_touchPoints[6 + (i * 4)].y = m_touchPoints[2].y;
			m_touchPoints[7 + (i * 4)].x = m_touchPoints[2 + (i * 4)].x;
			m_touchPoints[7 + (i * 4)].y = m_touchPoints[2].y;
		}

		m_touchButtonId = -1;
		m_drawButtonId = -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The frame is drawn first so the button strip paints over its lower part.
		canvas.drawBitmap(m_frameImage, m_frameRect, m_frameScaleRect, m_paintObj);
		// ボタンの押されパターン
		if (m_drawButtonId < 0 || m_drawButtonId >= m_touchPoints.length) {
			canvas.drawBitmap(m_buttonImage, m_buttonRect, m_buttonScaleRect, m_paintObj);
		} else {
			canvas.drawBitmap(m_buttonImages[m_drawButtonId], m_buttonRect, m_buttonScaleRect, m_paintObj);
		}

		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean rc = true;
		// タッチされた座標
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// すでに何かが押されていた場合は無視
				if (m_touchButtonId == -1) {
					// The first quad that contains the point wins.
					for (int check = 0; check < m_buttonImages.length; check++) {
						// クリックされたボタンとID取得
						if (touchButton(check * 4, x, y)) {
							m_touchButtonId = check;
							m_drawButtonId = m_touchButtonId;
							invalidate();
							break;
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// With m_touchButtonId at -1, the id passed is -4, and touchButton's range check
				// returns false.
				if (m_touchedListener != null && touchButton(m_touchButtonId * 4, x, y)) {
					m_touchedListener.onTouched(m_touchButtonId);
				}
				// State is reset on every up, even when no listener fired, so the next ACTION_DOWN
				// is accepted.
				m_touchButtonId = -1;
				m_drawButtonId = -1;
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				if (m_touchButtonId != -1) {
					int moveButtonId = -1;
					// Unlike ACTION_DOWN, the scan doesn't stop, so the last matching quad wins.
					for (int check = 0; check < m_buttonImages.length; check++) {
						if (touchButton(check * 4, x, y)) {
							moveButtonId = check;
						}
					}
					// The pressed image is hidden while the finger is outside the pressed button
					// and comes back if it returns.
					m_drawButtonId = (m_touchButtonId != moveButtonId) ? -1 : m_touchButtonId;
					invalidate();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				m_touchButtonId = -1;
				m_drawButtonId = -1;
				invalidate();
				break;
			default:
				rc = true;
				break;
		}

		// Returning true for all actions keeps this view receiving the rest of each gesture.
		return rc;
	}

	/**
	 * @brief タッチした座標が4点で囲まれたボタン内にあるかの判定
	 */
	private boolean touchButton(int id, int x, int y) {
		boolean rc = false;
		int result = 0;
		// id is the first corner index of a button, so only multiples of 4 up to 16 stay within
		// the table.
		if (id >= 0 && id < m_touchPoints.length) {
			for (int edge = 0; edge < 4; edge++) {
				int a1 = m_touchPoints[(edge + 1) % 4 + id].x - m_touchPoints[id + edge].x;
				int a2 = m_touchPoints[(edge + 1) % 4 + id].y - m_touchPoints[id + edge].y;
				int b1 = x - m_touchPoints[id + edge].x;
				int b2 = y - m_touchPoints[id + edge].y;
				// The cross product of the edge vector and the vector to the point gives its sign
				// for the side of that edge the point lies on.
				int judge = a1 * b2 - b1 * a2;
				// A zero, meaning a point on an edge, counts the same as positive.
				if (judge < 0) {
					result++;
				} else {
					result--;
				}
			}
			// A point is inside the convex quad when all four edges agree; ±4 accepts either
			// winding of the corners.
			if (result == 4 || result == -4) {
				rc = true;
			}
		}
		return rc;
	}

	@Override
	protected void onDetachedFromWindow() {
		if (m_frameImage != null) {
			// recycle frees the pixel memory now, without waiting for garbage collection.
			m_frameImage.recycle();
			m_frameImage = null;
		}
		if (m_buttonImage != null) {
			m_buttonImage.recycle();
			m_buttonImage = null;
		}
		for (int i = 0; i < m_buttonImages.length; i++) {
			if (m_buttonImages[i] != null) {
				m_buttonImages[i].recycle();
				m_buttonImages[i] = null;
			}
		}
		m_buttonRect = null;
		m_buttonScaleRect = null;
		m_frameRect = null;
		m_frameScaleRect = null;
		m_paintObj = null;
		m_touchPoints = null;
		m_touchedListener = null;
		super.onDetachedFromWindow();
	}

	public void setTouchedListener(TouchedMainMenuListener listener) {
		m_touchedListener = listener;
	}
}
