/*
 * Draws a framed three-row, four-column grid of twelve image buttons scaled to the display width,
 * tracks a press on them, and reports a completed tap through TouchedSubMenuListener. The
 * constructor decodes every bitmap once, derives one scale factor from the frame resource's bounds
 * and the display width, and builds a source and on-screen rectangle for the frame and each
 * button. onDraw picks a normal or pressed image per slot from m_drawButtonId, and swaps slots 9
 * and 10 to alternate images once ResourceManager returns a "url_quest" URL. onTouchEvent moves
 * m_touchButtonId and m_drawButtonId through down, move, up and cancel, using touchButton for hit
 * tests, and onDetachedFromWindow recycles the bitmaps and nulls the fields, which nothing
 * rebuilds.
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

import java.io.IOException;
import java.io.InputStream;

import jp.co.evbelio.wol.manager.ResourceManager;

/**
 * サブメニュー表示用クラス
 */
public class SubMenuView extends View {

    /*定数定義群*/
    private static final int MAX_BUTTON = 12;/*ボタン数*/
    /**
     * Count of alternate images; onDraw shows them in place of buttons 9 and 10 by indexing with i
     * - 9.
     */
    private static final int MAX_DIFF_BUTTON = 2;/*クエストボタン数*/
    /**
     * The offsets, spacings and width below are in units of a 144-wide button and are multiplied
     * by scaleW. For example, a scaled button 288 pixels wide gives scaleW 2.0, start offsets 32
     * and 36, and gaps of 20 across and 44 down.
     */
    private static final double BUTTON_OFFSETX = 16.0;/*ボタンの表示始点Xオフセット*/
    private static final double BUTTON_OFFSETY = 18.0;/*ボタンの表示始点Yオフセット*/
    private static final double BUTTON_SPACEX = 10.0;/*ボタンの表示間隔X*/
    private static final double BUTTON_SPACEY = 22.0;/*ボタンの表示間隔Y*/
    private static final double BUTTON_WIDTH = 144.0;/*ボタンの幅*/

    /**
     * Set to true in onDraw once the quest URL is present; only the constructor sets it back to
     * false.
     */
    private boolean m_isQuest = false;/*クエストボタンの表示・非表示*/
    private Bitmap[] m_buttonImages;/*通常時ボタン画像*/
    private Bitmap[] m_buttonDiffImages;/*クエストボタン画像(通常時)*/
    private Bitmap m_frameImage;/*枠画像*/
    private Bitmap[] m_buttonPushImages;/*ボタン押下表示用*/
    private Bitmap[] m_buttonDiffPushImages;/*クエストボタン押下表示用*/
    /**
     * Each source rectangle covers the whole bitmap, and each scale rectangle is where it lands on
     * screen; the button scale rectangles double as the hit areas.
     */
    private Rect m_frameRect;/*枠矩形*/
    private Rect m_frameScaleRect;/*枠スケーリング矩形*/
    private Rect[] m_buttonRects;/*ボタン矩形*/
    private Rect[] m_buttonScaleRects;/*ボタンスケーリング矩形*/
    private Paint m_paintObj = new Paint();/*描画用オブジェクト*/
    /**
     * Four corner points reused by every touchButton call, so no objects are allocated per touch
     * event.
     */
    private Point m_touchPoints[];/*内外判定・頂点座標*/

    /**
     * Both IDs use -1 for none. The touch ID is the button where the press began, and the draw ID
     * is the button shown pressed, cleared while the finger is off that button.
     */
    private int m_touchButtonId;/*押下判定用ボタンID*/
    private int m_drawButtonId;/*押下表示用ボタンID*/

    /*リスナー*/
    public interface TouchedSubMenuListener {
        public abstract void onTouched(int buttonId);
    }
    /**
     * May be null, in which case a completed tap notifies nobody.
     */
    TouchedSubMenuListener m_touchedListener;

    /**
     * コンストラクタ
     */
    public SubMenuView(Context context) {
        super(context);

        Resources res;
        BitmapFactory.Options opt;
        opt = new BitmapFactory.Options();
        // Every decodeResource call in the constructor shares these options: RGB_565 by default,
        // ARGB_4444 below API 19.
        opt.inPurgeable = true;
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inInputShareable = true;
        if( Build.VERSION.SDK_INT < 19){
            opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
        }

        //枠の画像を取得
        res = getContext().getResources();
        m_frameImage = BitmapFactory.decodeResource(res, R.drawable.android_sht_md, opt);

        //ボタンの画像を取得 通常時
        m_buttonImages = new Bitmap[MAX_BUTTON];
        // Array index, not resource name, is the button ID passed to onTouched; index 3 uses btn11
        // and index 6 uses btn03, so reordering here changes which ID each picture reports.
        m_buttonImages[0] = BitmapFactory.decodeResource(res, R.drawable.android_btn00_00, opt);
        m_buttonImages[1] = BitmapFactory.decodeResource(res, R.drawable.android_btn01_00, opt);
        m_buttonImages[2] = BitmapFactory.decodeResource(res, R.drawable.android_btn02_00, opt);
        m_buttonImages[3] = BitmapFactory.decodeResource(res, R.drawable.android_btn11_00, opt);
        m_buttonImages[4] = BitmapFactory.decodeResource(res, R.drawable.android_btn04_00, opt);
        m_buttonImages[5] = BitmapFactory.decodeResource(res, R.drawable.android_btn05_00, opt);
        m_buttonImages[6] = BitmapFactory.decodeResource(res, R.drawable.android_btn03_00, opt);
        m_buttonImages[7] = BitmapFactory.decodeResource(res, R.drawable.android_btn06_00, opt);
        m_buttonImages[8] = BitmapFactory.decodeResource(res, R.drawable.android_btn07_00, opt);
        m_buttonImages[9] = BitmapFactory.decodeResource(res, R.drawable.android_btn08_00, opt);
        m_buttonImages[10] = BitmapFactory.decodeResource(res, R.drawable.android_btn09_00, opt);
        m_buttonImages[11] = BitmapFactory.decodeResource(res, R.drawable.android_btn10_00, opt);

        //クエストボタンの画像を取得 通常時
        m_buttonDiffImages = new Bitmap[MAX_DIFF_BUTTON];
        m_buttonDiffImages[0] = BitmapFactory.decodeResource(res, R.drawable.android_btn12_00, opt);
        m_buttonDiffImages[1] = BitmapFactory.decodeResource(res, R.drawable.android_btn13_00, opt);

        //ボタンの画像を取得 押下時
        m_buttonPushImages = new Bitmap[MAX_BUTTON];
        m_buttonPushImages[0] = BitmapFactory.decodeResource(res, R.drawable.android_btn00_01, opt);
        m_buttonPushImages[1] = BitmapFactory.decodeResource(res, R.drawable.android_btn01_01, opt);
        m_buttonPushImages[2] = BitmapFactory.decodeResource(res, R.drawable.android_btn02_01, opt);
        m_buttonPushImages[3] = BitmapFactory.decodeResource(res, R.drawable.android_btn11_01, opt);
        m_buttonPushImages[4] = BitmapFactory.decodeResource(res, R.drawable.android_btn04_01, opt);
        m_buttonPushImages[5] = BitmapFactory.decodeResource(res, R.drawable.android_btn05_01, opt);
        m_buttonPushImages[6] = BitmapFactory.decodeResource(res, R.drawable.android_btn03_01, opt);
        m_buttonPushImages[7] = BitmapFactory.decodeResource(res, R.drawable.android_btn06_01, opt);
        m_buttonPushImages[8] = BitmapFactory.decodeResource(res, R.drawable.android_btn07_01, opt);
        m_buttonPushImages[9] = BitmapFactory.decodeResource(res, R.drawable.android_btn08_01, opt);
        m_buttonPushImages[10] = BitmapFactory.decodeResource(res, R.drawable.android_btn09_01, opt);
        m_buttonPushImages[11] = BitmapFactory.decodeResource(res, R.drawable.android_btn10_01, opt);

        //クエストボタンの画像を取得 押下時
        m_buttonDiffPushImages = new Bitmap[MAX_DIFF_BUTTON];
        m_buttonDiffPushImages[0] = BitmapFactory.decodeResource(res, R.drawable.android_btn12_01, opt);
        m_buttonDiffPushImages[1] = BitmapFactory.decodeResource(res, R.drawable.android_btn13_01, opt);

        //枠画像の大きさを取得
        BitmapFactory.Options tmpShtMd = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decode fills outWidth and outHeight without allocating
        // pixels; only outWidth is used, in the scale calculation below.
        tmpShtMd.inJustDecodeBounds = true;
        tmpShtMd.inPurgeable = true;
        BitmapFactory.decodeResource(res, R.drawable.android_sht_md, tmpShtMd);

        //画面解像度を取得
        DisplayMetrics dispMetrics = new DisplayMetrics();
        WindowManager winMgr = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        winMgr.getDefaultDisplay().getMetrics(dispMetrics);

        //スケーリング倍率を決定
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // A 640-unit-wide area, the 628-unit frame plus margin, is stretched to the display width.
        // Example: outWidth 628 and density 2.0 give ss 2.0 and ww 1280, and on a 1080-pixel-wide
        // display the scale is 1080 / 1280 = 0.84375.
        double ss = (double) tmpShtMd.outWidth * dm.density / 628.0;
        double ww = 640.0 * ss;
        double scale = dispMetrics.widthPixels / ww;//最短幅がデバイス幅に等しくなるように拡大

        //枠画像をスケーリング
        int width = (int) ((double) m_frameImage.getWidth() * scale);
        int height = (int) ((double) m_frameImage.getHeight() * scale);
        // Half the margin left over, in scaled pixels, used for both x and y. With the numbers
        // above, (1280 - 1256) / 2 * 0.84375 = 10.125, truncated to 10.
        int offset = (int) (((ww - ((double) tmpShtMd.outWidth * (double) dm.density)) / 2.0) * scale);//中央よせにするためオフセットを設定
        m_frameRect = new Rect(0, 0, m_frameImage.getWidth(), m_frameImage.getHeight());
        m_frameScaleRect = new Rect(offset, offset, offset + width, offset + height);

        m_buttonRects = new Rect[MAX_BUTTON];
        m_buttonScaleRects = new Rect[MAX_BUTTON];

        //内外判定・頂点座標の生成
        m_touchPoints = new Point[4];
        for (int i = 0; i < m_touchPoints.length; i++) {
            //内外判定・頂点座標の生成
            m_touchPoints[i] = new Point();
        }

        //ボタンをスケーリング
        width = (int) ((double) m_buttonImages[0].getWidth() * scale);
        height = (int) ((double) m_buttonImages[0].getHeight() * scale);

        //ボタンの間隔、開始位置を計算
        double scaleW = (double) width / BUTTON_WIDTH;
        int xoffset = (int) (BUTTON_OFFSETX * scaleW);
        int yoffset = (int) (BUTTON_OFFSETY * scaleW);

        // ボタンRect設定 1段目
        m_buttonRects[0] = new Rect(0, 0, m_buttonImages[0].getWidth(), m_buttonImages[0].getHeight());
        m_buttonScaleRects[0] = new Rect(xoffset, yoffset, width + xoffset, height + yoffset);
        int xoffset1;
        // Row 1 holds indices 0 to 3; each button's left edge is the previous button's right edge
        // plus one scaled horizontal gap.
        for (int i = 0; i < 3; i++) {
            xoffset1 = m_buttonScaleRects[i].right + (int) (BUTTON_SPACEX * scaleW);
            m_buttonRects[i + 1] = new Rect(0, 0, m_buttonImages[0].getWidth(), m_buttonImages[0].getHeight());
            m_buttonScaleRects[i + 1] = new Rect(xoffset1, yoffset, width + xoffset1, height + yoffset);
        }

        // ボタンRect設定 2段目
        xoffset = m_buttonScaleRects[0].left;
        yoffset = m_buttonScaleRects[0].bottom + (int) (BUTTON_SPACEY * scaleW);
        m_buttonRects[4] = new Rect(0, 0, m_buttonImages[0].getWidth(), m_buttonImages[0].getHeight());
        m_buttonScaleRects[4] = new Rect(xoffset, yoffset, width + xoffset, height + yoffset);
        for (int i = 0; i < 3; i++) {
            xoffset1 = m_buttonScaleRects[i + 4].right + (int) (BUTTON_SPACEX * scaleW);
            m_buttonRects[i + 5] = new Rect(0, 0, m_buttonImages[0].getWidth(), m_buttonImages[0].getHeight());
            m_buttonScaleRects[i + 5] = new Rect(xoffset1, yoffset, width + xoffset1, height + yoffset);
        }

        // ボタンRect設定 3段目
        xoffset = m_buttonScaleRects[0].left;
        // Row 3 holds indices 8 to 11, placed below row 2 in the same way.
        yoffset = m_buttonScaleRects[4].bottom + (int) (BUTTON_SPACEY * scaleW);
        m_buttonRects[8] = new Rect(0, 0, m_buttonImages[0].getWidth(), m_buttonImages[0].getHeight());
        m_buttonScaleRects[8] = new Rect(xoffset, yoffset, width + xoffset, height + yoffset);
        for (int i = 0; i < 3; i++) {
            xoffset1 = m_buttonScaleRects[i + 8].right + (int) (BUTTON_SPACEX * scaleW);
            m_buttonRects[i + 9] = new Rect(0, 0, m_buttonImages[0].getWidth(), m_buttonImages[0].getHeight());
            m_buttonScaleRects[i + 9] = new Rect(xoffset1, yoffset, width + xoffset1, height + yoffset);
        }
        // Start with no button tracked or drawn as pressed.
        m_touchButtonId = -1;
        m_drawButtonId = -1;

        m_isQuest = false;
    }

    /**
     * 描画処理
     */
    protected void onDraw(Canvas canvas) {

        // Checked on every draw, so the alternate buttons appear from the first frame after the
        // quest URL becomes available.
        ResourceManager resMgr = ResourceManager.getInstance();

        if(resMgr != null){
            String quest_url = resMgr.getUrl("url_quest");
            if(quest_url != null){
                m_isQuest = true;
            }
        }

        // 枠画像描画
        canvas.drawBitmap(m_frameImage, m_frameRect, m_frameScaleRect, m_paintObj);

        // ボタン画像描画
        for (int i = 0; (i < m_buttonImages.length); i++) {
            // Slots 9 and 10 map to alternate images 0 and 1; their hit areas and the IDs they
            // report stay 9 and 10.
            if (m_isQuest && (i == 9 || i == 10)) {
                if (m_drawButtonId == i) {
                    canvas.drawBitmap(m_buttonDiffPushImages[i - 9], m_buttonRects[i], m_buttonScaleRects[i], m_paintObj);
                } else {
                    canvas.drawBitmap(m_buttonDiffImages[i - 9], m_buttonRects[i], m_buttonScaleRects[i], m_paintObj);
                }
            } else {
                if (m_drawButtonId == i) {
                    canvas.drawBitmap(m_buttonPushImages[i], m_buttonRects[i], m_buttonScaleRects[i], m_paintObj);
                } else {
                    canvas.drawBitmap(m_buttonImages[i], m_buttonRects[i], m_buttonScaleRects[i], m_paintObj);
                }

            }
        }
        super.onDraw(canvas);
    }


    /**
     * タッチ判定
     */
    public boolean onTouchEvent(MotionEvent event) {

        int x = (int) event.getX();/*検出位置X座標*/
        int y = (int) event.getY();/*検出位置Y座標*/

        //イベント種別チェック
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            //プッシュ
            case MotionEvent.ACTION_DOWN:
                // A new press is tracked only when none is active, and the first button whose area
                // contains the point wins.
                if (m_touchButtonId == -1) {
                    //内外判定
                    for (int i = 0; i < m_buttonImages.length; i++) {
                        if (touchButton(i, x, y)) {
                            m_touchButtonId = i;
                            m_drawButtonId = i;
                            invalidate();
                            break;
                        }
                    }
                }
                break;

            //ムーブ
            case MotionEvent.ACTION_MOVE:
                // moveId ends as the last matching button. The pressed image shows only while the
                // finger is over the original button; sliding onto another button never transfers
                // the press.
                if (m_touchButtonId != -1) {
                    int moveId = -1;
                    //内外判定
                    for (int i = 0; i < m_buttonImages.length; i++) {
                        if (touchButton(i, x, y)) {
                            moveId = i;
                        }
                    }
                    if (m_touchButtonId != moveId) {
                        m_drawButtonId = -1;
                    } else {
                        m_drawButtonId = m_touchButtonId;
                    }
                    invalidate();
                }
                break;

            //リリース
            case MotionEvent.ACTION_UP:
                //リスナー通知
                if (m_touchedListener != null && touchButton(m_touchButtonId, x, y)) {
                    m_touchedListener.onTouched(m_touchButtonId);
                }
                m_touchButtonId = -1;
                m_drawButtonId = -1;
                //再描画
                invalidate();
                break;

            //キャンセル
            case MotionEvent.ACTION_CANCEL:
                m_touchButtonId = -1;
                m_drawButtonId = -1;
                //再描画
                invalidate();
                break;

            default:
                break;
        }
        // Returning true for every event keeps this view receiving the MOVE and UP events that
        // follow a DOWN.
        return true;
    }

    /**
     * リソースからRGB_565で画像を読み込む
     * @param context コンテキスト
     * @param resId リソースID
     * @return 読み込んだ画像
     */
    public static Bitmap readBitMap(Context context, int resId) {
        // Uses fresh default options, so the result is always RGB_565.
        return readBitMapOpt(context, resId, new BitmapFactory.Options());
    }

    /**
     * Overwrites the caller's config and sharing flags before decoding, and returns the bitmap
     * even when closing the stream fails.
     */
    public static Bitmap readBitMapOpt(Context context, int resId, BitmapFactory.Options options) {
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;

        InputStream is = context.getResources().openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        try {
            is.close();
        } catch (IOException ignored) {
        }
        return bitmap;
    }

    /**
     * @param id ボタンID
     * @param x X座標
     * @param y Y座標
     * @return true:下に存在する false:存在しない
     */
    private boolean touchButton(int id, int x, int y) {
        // Out-of-range IDs, including -1 for no press, are never hits.
        if (0 <= id && id < m_buttonImages.length) {
            int count = 0;

            // Corners run left-top, right-top, right-bottom, left-bottom, which is clockwise on
            // screen because y grows downward.
            m_touchPoints[0].x = m_buttonScaleRects[id].left;
            m_touchPoints[0].y = m_buttonScaleRects[id].top;
            m_touchPoints[1].x = m_buttonScaleRects[id].right;
            m_touchPoints[1].y = m_buttonScaleRects[id].top;
            m_touchPoints[2].x = m_buttonScaleRects[id].right;
            m_touchPoints[2].y = m_buttonScaleRects[id].bottom;
            m_touchPoints[3].x = m_buttonScaleRects[id].left;
            m_touchPoints[3].y = m_buttonScaleRects[id].bottom;

            //内外判定
            for (int i = 0; i < 4; i++) {
                // Cross product of the edge vector with the vector from the edge start to the
                // point. The point is inside when all four signs agree, making count 4 or -4.
                // Example: rectangle (0,0)-(10,10) and point (5,5) give four positive products, so
                // count is -4 and it is a hit; point (15,5) gives mixed signs and misses.
                int x1 = (m_touchPoints[(i + 1) % 4].x - m_touchPoints[i].x);
                int y1 = (m_touchPoints[(i + 1) % 4].y - m_touchPoints[i].y);
                int x2 = (x - m_touchPoints[i].x);
                int y2 = (y - m_touchPoints[i].y);
                // A zero product counts like a positive one, so points on an edge are hits. Point
                // (5,0) on the top edge gives 0, 50, 100 and 50, so count is -4; the right and
                // bottom edges are included too.
                if ((x1 * y2 - x2 * y1) < 0) {
                    count++;
                } else {
                    count--;
                }
            }
            if (count == 4 || count == -4) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 画像・参照の解放
     */
    protected void onDetachedFromWindow() {
        // Recycling frees each bitmap's pixel memory, and nulling makes the loops skip it on a
        // second detach.
        if (m_frameImage != null) {
            m_frameImage.recycle();
            m_frameImage = null;
        }
        for (int i = 0; i < m_buttonImages.length; i++) {
            if (m_buttonImages[i] != null) {
                m_buttonImages[i].recycle();
                m_buttonImages[i] = null;
            }
        }

        for (int i = 0; i < m_buttonPushImages.length; i++) {
            if (m_buttonPushImages[i] != null) {
                m_buttonPushImages[i].recycle();
                m_buttonPushImages[i] = null;
            }
        }

        // The alternate arrays are both MAX_DIFF_BUTTON long, so one loop releases both.
        for (int i = 0; i < MAX_DIFF_BUTTON; i++) {
            if(m_buttonDiffImages[i] != null){
                m_buttonDiffImages[i].recycle();
                m_buttonDiffImages[i] = null;
            }

            if(m_buttonDiffPushImages[i] != null){
                m_buttonDiffPushImages[i].recycle();
                m_buttonDiffPushImages[i] = null;
            }
        }

        // Dropping these references leaves the fields null; onDraw and touchButton read them
        // without null checks.
        m_frameRect = null;
        m_frameScaleRect = null;
        m_buttonRects = null;
        m_buttonScaleRects = null;
        m_paintObj = null;
        m_touchPoints = null;
        m_touchedListener = null;

        super.onDetachedFromWindow();
    }

    /**
     * @param listener リスナーオブジェクト
     */
    public void setTouchedListener(TouchedSubMenuListener listener) {
        // Replaces any earlier listener; passing null stops notifications.
        m_touchedListener = listener;
    }
}
