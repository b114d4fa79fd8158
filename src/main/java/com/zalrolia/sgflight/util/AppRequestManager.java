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

/**
 * Overrides methods in {@link RequestManager} to return {@link AppRequestBuilder} instances.
 */
public class AppRequestManager extends RequestManager {
    public AppRequestManager(Glide glide, Lifecycle lifecycle,
                      RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Typed builder requests, including those through a(Class), end here, so callers get an
     * AppRequestBuilder.
     */
    public <ResourceType> AppRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new AppRequestBuilder<>(a, this, resourceClass, b);
    }

    /**
     * The cast throws ClassCastException if super.f returns a builder not created by as.
     */
    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder<Bitmap>) super.f();
    }

    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.g();
    }

    public AppRequestBuilder<Drawable> loadString(String string) {
        return (AppRequestBuilder<Drawable>) super.a(string);
    }

    /**
     * Options that are not AppRequestOptions are copied into a new one, so super.a always receives
     * that subclass.
     */
    @Override
    protected void a(RequestOptions e) {
        if (e instanceof AppRequestOptions) {
            super.a(e);
        } else {
            super.a(new AppRequestOptions().applyOptions(e));
        }
    }

    @Override
    public RequestBuilder a(Class aClass) {
        return as(aClass);
    }

    @Override
    public RequestBuilder a(String s) {
        return loadString(s);
    }

    @Override
    public RequestBuilder f() {
        return asBitmap();
    }

    @Override
    public RequestBuilder g() {
        return asDrawable();
    }
}
