/*
 * Keeps one process-wide stack of back URLs, newest first. push adds an entry, pop reads the top
 * without removing it and marks it used, and remove drops the top only after such a read, so
 * taking a URL off is a two-step pop then remove. init must supply the Context before push gets a
 * relative URL, since the domain comes from it.
 */
package jp.co.evbelio.wol.manager;

import android.content.Context;

import java.util.LinkedList;

import jp.co.evbelio.wol.common.BackUrl;
import jp.co.evbelio.wol.common.BladeConsts;

public class BackUrlManager {
    private static BackUrlManager sSingleton = null;
    private LinkedList<BackUrl> mUrlStack = new LinkedList<BackUrl>();
    private Context mContext;

    public static BackUrlManager getInstance() {
        if (sSingleton == null) {
            sSingleton = new BackUrlManager();
        }
        return sSingleton;
    }

    public void init(Context context) {
        mContext = context;
    }

    public boolean push(String url) {
        boolean success = false;
        if (url != null && url.length() > 0) {
            StringBuilder backurl = new StringBuilder();
            if (!url.startsWith("http")) {
                backurl.append("http://");
                backurl.append(BladeConsts.getDomain(mContext));
            }
            backurl.append(url);
            mUrlStack.addFirst(new BackUrl(backurl.toString()));
            success = true;
        }
        return success;
    }

    public String pop() {
        String url = null;
        BackUrl backurl = mUrlStack.peek();
        if (backurl != null) {
            backurl.setUsed(true);
            url = backurl.getBackUrl();
        }
        return url;
    }

    public boolean remove() {
        boolean success = false;
        BackUrl backurl = mUrlStack.peek();
        if (backurl != null && backurl.getUsed()) {
            mUrlStack.remove(backurl);
            success = true;
        }
        return success;
    }

    public void clear() {
        mUrlStack.clear();
    }

    /**
     * After this the stack field is null, so calls on a kept reference throw; getInstance then
     * builds a fresh manager.
     */
    public void dispose() {
        if (mUrlStack.size() > 0) {
            mUrlStack.clear();
        }
        mContext = null;
        mUrlStack = null;
        sSingleton = null;
    }
}
