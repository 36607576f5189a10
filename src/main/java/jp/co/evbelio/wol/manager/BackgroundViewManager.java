/*
 * Holds one shared reference to the submenu background view and shows or hides it. init must run
 * first, since getInstance throws until then; a later init keeps the instance and only swaps the
 * view. The view consumes every touch, so taps on it never reach views below.
 */
package jp.co.evbelio.wol.manager;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.renvirio.wolnew.R;

/**
 * SubMenu(共有リンク)の背景Viewを管理する
 */
public class BackgroundViewManager {
    private static BackgroundViewManager sInstance;

    private View mBackgroundView;
    private Handler mHandler;

    private BackgroundViewManager(View backgroundview) {
        mBackgroundView = backgroundview;
        // The Handler binds to the Looper of the thread that first calls init, and setVisibility
        // posts there.
        mHandler = new Handler();
    }

    private void setBackgroundView(View backgroundview) {
        mBackgroundView = backgroundview;
    }

    public static BackgroundViewManager getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("Resources is not instantiate yet.");
        }
        return sInstance;
    }

    public static void init(Activity activity) {
        View view = activity.findViewById(R.id.background_submenu);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        if (sInstance == null) {
            sInstance = new BackgroundViewManager(view);
        } else {
            sInstance.setBackgroundView(view);
        }
    }

    /**
     * Viewの表示・非表示を行う
     * @param visibled trueが表示
     */
    public void setVisibility(final boolean visibled) {
        // Posting lets any thread call this; the change happens later on the Handler's thread.
        // Hiding uses INVISIBLE, so the view keeps its layout space.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (visibled) {
                    mBackgroundView.setVisibility(View.VISIBLE);
                } else {
                    mBackgroundView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
}
