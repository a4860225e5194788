/*
 * Keeps one Context set by Init and returned by GetContext; it is null until Init runs.
 */
package com.ralbelix.utils.mopub;

import android.content.Context;

public class AdManager {
    private static Context mContext;

    public static void Init(Context context) {
        mContext = context;
    }

    public static Context GetContext() {
        return mContext;
    }
}
