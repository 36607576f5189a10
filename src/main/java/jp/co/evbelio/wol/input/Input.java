package jp.co.evbelio.wol.input;

import java.util.List;

/**
 * タッチイベントなどの入力を感知・処理するインターフェース
 */
public interface Input {

	/**
	 * タッチイベントに関する情報を保持
	 */
	public static class TouchEvent {
		/**
		 * Values stored in type. Each event records one pointer's action together with its x and y
		 * position.
		 */
		public static final int TOUCH_UP = 0;
		public static final int TOUCH_DOWN = 1;
		public static final int TOUCH_DRAGGED = 2;
		public int type;
		public int x;
		public int y;
		/**
		 * Pointer number that raised the event, the same number passed to getTouchX, getTouchY and
		 * isTouchDown.
		 */
		public int pointer;
	}
	
	/**
	 * タッチイベント発生時の処理を別スレッドで動作させるか
	 * スレッドを分けて処理させる場合、オリジナルのTouchEventオブジェクトが作成されることに注意すること
	 * @param isSync スレッドを分けて処理させる場合 false
	 */
	void setTouchMode(boolean isSync);
	
	/**
	 * 発生したタッチイベントの情報を取得
	 * @return 発生したタッチイベントの情報
	 */
	List<TouchEvent> getTouchEvents();
	
	/**
	 * ポインタの番号のX座標を取得
	 * @param pointer ポインタの番号
	 * @return その番号のX座標
	 */
	int getTouchX(int pointer);
	/**
	 * ポインタの番号のY座標を取得
	 * @param pointer ポインタの番号
	 * @return その番号のY座標
	 */
	int getTouchY(int pointer);
	
	/**
	 * その番号のポインタの下に画面があるかをチェック
	 * @param pointer ポインタの番号
	 * @return 下にある場合true 押されていない場合または画面外の場合false
	 */
	boolean isTouchDown(int pointer);
	
}
