/*
 * Holds one process-wide flag marking the app as destroyed; requestAppDestroy sets it, init clears
 * it, and queued work such as JS callbacks checks it before running.
 */
package jp.co.evbelio.wol.manager;

public class ConfigManager {

    private static ConfigManager sSingleton;
    private boolean mIsAppDestroyed = false;

    public static ConfigManager getInstance() {
        if (sSingleton == null) {
            sSingleton = new ConfigManager();
        }
        return sSingleton;
    }

    public void init() {
        mIsAppDestroyed = false;
    }

    public void requestAppDestroy() {
        mIsAppDestroyed = true;
    }

    public boolean isAppDestroyed() {
        return mIsAppDestroyed;
    }
}
