package com.zalrolia.sgflight.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;
import com.zalrolia.util.NetworkUtil;

/**
 * Overrides methods in {@link RequestManager} to return {@link AppRequestBuilder} instances.
 */
public class AppRequestManager extends RequestManager {
    public AppRequestManager(Glide glide, Lifecycle lifecycle,
                      RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Typed builder requests, including those through asBitmap() and asDrawable(), end here, so
     * callers get an AppRequestBuilder.
     */
    public <ResourceType> AppRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new AppRequestBuilder<>(glide, this, resourceClass, context);
    }

    /**
     * The cast throws ClassCastException if super.asBitmap returns a builder not created by as.
     */
    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }

    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }

    /** URLs go through NetworkUtil.serverUrl, as the app's downloads do. */
    public AppRequestBuilder<Drawable> loadString(String string) {
        return (AppRequestBuilder<Drawable>) super.load(NetworkUtil.serverUrl(string));
    }

    /**
     * Options that are not AppRequestOptions are copied into a new one, so super.setRequestOptions
     * always receives that subclass.
     */
    @Override
    protected void setRequestOptions(RequestOptions e) {
        if (e instanceof AppRequestOptions) {
            super.setRequestOptions(e);
        } else {
            super.setRequestOptions(new AppRequestOptions().applyOptions(e));
        }
    }

    @Override
    public AppRequestBuilder<Drawable> load(String s) {
        return loadString(s);
    }
}
