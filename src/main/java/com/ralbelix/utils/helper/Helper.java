/*
 * Logs and toasts messages, keeps one shared progress dialog, and dumps a native ad's fields to
 * the debug log. The dialog reference `loading` is the only state the methods share. ShowLoading
 * and HideLoading touch it only inside runnables posted to the main looper, so they take effect
 * later, in the order they were posted, whatever thread calls them.
 */
package com.ralbelix.utils.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.anythink.nativead.unitgroup.api.CustomNativeAd;

public class Helper {
    private static final String TAG = "Helper";
    /**
     * Holds at most one dialog and is read or written only on the main thread.
     */
    private static ProgressDialog loading;

    public static void logToast(Context context, String msg) {
        Log.d(TAG, msg);
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    // 对话框只能在主线程操作, OkHttp 的回调不在主线程
    public static void ShowLoading(final Context context, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Dismissing the previous dialog first means a second ShowLoading never leaves a
                // dialog behind that HideLoading could no longer reach.
                if (loading != null) {
                    loading.dismiss();
                }
                loading = ProgressDialog.show(context, null, msg);
            }
        });
    }

    public static void HideLoading() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (loading != null) {
                    loading.dismiss();
                    // Clearing the field makes a second HideLoading, or one before any
                    // ShowLoading, do nothing.
                    loading = null;
                }
            }
        });
    }

    public static void DebugNativeAd(CustomNativeAd ad) {
        // String concatenation prints null getters as "null", but the ad itself must not be null.
        Log.d(TAG, "title: " + ad.getTitle() + ", text: " + ad.getDescriptionText()
                + ", cta: " + ad.getCallToActionText() + ", icon: " + ad.getIconImageUrl()
                + ", image: " + ad.getMainImageUrl() + ", adChoice: " + ad.getAdChoiceIconUrl()
                + ", rating: " + ad.getStarRating() + ", express: " + ad.isNativeExpress());
    }
}
