/*
 * Declares the touch queries of Input on an Android View.OnTouchListener, so one object can
 * receive view touches and also answer polling for pointers and queued events.
 */
package jp.co.evbelio.wol.input;

import android.view.View;

import java.util.List;

public interface TouchHandler extends View.OnTouchListener {
    public boolean isTouchDown(int pointer);

    public int getTouchX(int pointer);

    public int getTouchY(int pointer);

    public List<Input.TouchEvent> getTouchEvents();

	/**
	 * タッチイベント発生時の処理を別スレッドで動作させるか
	 * スレッドを分けて処理させる場合、オリジナルのTouchEventオブジェクトが作成されることに注意すること
	 * @param isSync スレッドを分けて処理させる場合 false
	 */
	void setTouchMode(boolean isSync);
}
