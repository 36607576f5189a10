/*
 * Provides a per-install identifier: getUUID returns the cached value, else loads it from the
 * app's private preferences, else creates a random UUID and saves it there. The cache is static,
 * so setUUID replaces it for every later call. getEncodedUUID returns its SHA-1 form through
 * StringUtils and falls back to the plain id.
 */
package jp.co.evbelio.wol.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renvirio.wolnew.R;

import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import jp.co.tordalix.util.StringUtils;
import jp.co.tordalix.util.Trace;

public class UuidManager {
	private static UuidManager sInstance;
    private static String mUuid = null;

    public static UuidManager getInstance() {
		if (sInstance == null) {
			sInstance = new UuidManager();
		}
		return sInstance;
	}

    public static void setUUID(String uuid) {
    	mUuid = uuid;
    }

    public String getEncodedUUID(Context context) {
        String uuid;

        try {
        	uuid = StringUtils.sha1(getUUID(context));
        } catch (NoSuchAlgorithmException e) {
            Trace.log(Log.ERROR, "sha1 error : " , e);
            uuid = getUUID(context);
        }

        return uuid;
    }

    public String getUUID(Context context) {
        if (mUuid != null) {
            return mUuid;
        }

        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.prefs_app_name),
                Context.MODE_PRIVATE);

        mUuid = pref.getString(context.getString(R.string.prefs_uuid), "");
        // An empty stored value counts as missing and is replaced; commit writes it synchronously,
        // so the same id survives restarts.
        if (mUuid.equals("")) {
            mUuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(context.getString(R.string.prefs_uuid), mUuid);
            editor.commit();
        }

        return mUuid;
    }
}
