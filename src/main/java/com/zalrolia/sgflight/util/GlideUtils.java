/*
 * Returns Glide request managers cast to AppRequestManager; the cast throws ClassCastException
 * unless Glide produces that subclass.
 */
package com.zalrolia.sgflight.util;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class GlideUtils {

    public static AppRequestManager getRequestManager(Context context) {
        return (AppRequestManager) Glide.with(context);
    }

    public static AppRequestManager getRequestManager(FragmentActivity activity) {
        return (AppRequestManager) Glide.with(activity);
    }
}
