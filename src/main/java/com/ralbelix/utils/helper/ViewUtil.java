/*
 * Detaches a view from its ViewGroup parent and looks up a resource id by name in the app's own
 * package.
 */
package com.ralbelix.utils.helper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class ViewUtil {
    public enum ResType {
        id
    }

    public static void removeFromParent(View view) {
        // A null view, or a parent that is not a ViewGroup, is left as it is.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static int GetResourcesId(Context context, String name, ResType type) {
        // getIdentifier returns 0 when no resource matches.
        return context.getResources().getIdentifier(name, type.name(), context.getPackageName());
    }
}
