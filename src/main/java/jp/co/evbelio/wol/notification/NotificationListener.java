package jp.co.evbelio.wol.notification;

/**
 * 通知処理イベントリスナー.
 *
 */
public interface NotificationListener {
    /**
     * 通知成功時
     */
    public void onNotificationSuccess();

    /**
     * 通知失敗時
     */
    public void onNotificationFail();
}
