/*
 * Subclass of Glide's RequestOptions whose setters return AppRequestOptions, so option chains keep
 * the subtype. Each typed method calls the superclass version and casts the result. Where a base
 * method is overridden (skipMemoryCache, override, format, set, decode, apply, clone), the
 * override forwards to a differently named typed method, which then calls super. Either name
 * therefore reaches the same superclass logic. AppRequestManager.setRequestOptions and
 * AppRequestBuilder.applyDefaults use applyOptions to copy any other RequestOptions into a fresh
 * instance of this class.
 */
package com.zalrolia.sgflight.util;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

public final class AppRequestOptions extends RequestOptions implements Cloneable {

    public final AppRequestOptions sizeMultiplier(float f) {
        return (AppRequestOptions) super.sizeMultiplier(f);
    }

    /**
     * The typed partner must call super.skipMemoryCache; calling skipMemoryCache itself would loop
     * back here forever.
     */
    @Override
    public final RequestOptions skipMemoryCache(boolean b) {
        return useCache(b);
    }

    /**
     * b is passed straight to skipMemoryCache, so true skips the memory cache and false uses it.
     */
    public final AppRequestOptions useCache(boolean b) {
        return (AppRequestOptions) super.skipMemoryCache(b);
    }

    public final AppRequestOptions diskCacheStrategy(DiskCacheStrategy i) {
        return (AppRequestOptions) super.diskCacheStrategy(i);
    }

    public final AppRequestOptions priority(Priority i) {
        return (AppRequestOptions) super.priority(i);
    }

    public final AppRequestOptions onlyRetrieveFromCache(boolean b) {
        return (AppRequestOptions) super.onlyRetrieveFromCache(b);
    }

    @Override
    public final RequestOptions override(int i, int i1) {
        return overrideSize(i, i1);
    }

    public final AppRequestOptions overrideSize(int i, int i1) {
        return (AppRequestOptions) super.override(i, i1);
    }

    @Override
    public final RequestOptions format(DecodeFormat h) {
        return decodeFormat(h);
    }

    public final AppRequestOptions decodeFormat(DecodeFormat h) {
        return (AppRequestOptions) super.format(h);
    }

    public final AppRequestOptions copyOptions() {
        return (AppRequestOptions) super.clone();
    }

    @Override
    public final RequestOptions set(Option i, Object o) {
        return setOption(i, o);
    }

    /**
     * T ties the value to the option's declared type, so a mismatched pair fails to compile here
     * but not through set.
     */
    public final <T> AppRequestOptions setOption(Option<T> i, T t) {
        return (AppRequestOptions) super.set(i, t);
    }

    @Override
    public final RequestOptions decode(Class aClass) {
        return resourceClass(aClass);
    }

    public final AppRequestOptions resourceClass(Class<?> aClass) {
        return (AppRequestOptions) super.decode(aClass);
    }

    public final AppRequestOptions downsample(DownsampleStrategy j) {
        return (AppRequestOptions) super.downsample(j);
    }

    public final AppRequestOptions dontTransform() {
        return (AppRequestOptions) super.dontTransform();
    }

    public final AppRequestOptions dontAnimate() {
        return (AppRequestOptions) super.dontAnimate();
    }

    public final AppRequestOptions centerCrop() {
        return (AppRequestOptions) super.centerCrop();
    }

    public final AppRequestOptions fitCenter() {
        return (AppRequestOptions) super.fitCenter();
    }

    public final AppRequestOptions transform(Transformation<Bitmap> mVar) {
        return (AppRequestOptions) super.transform(mVar);
    }

    @Override
    public final RequestOptions apply(RequestOptions eVar) {
        return applyOptions(eVar);
    }

    /**
     * Copies every setting of eVar onto this instance, which is how a plain RequestOptions is
     * converted into this subclass.
     */
    public final AppRequestOptions applyOptions(RequestOptions eVar) {
        return (AppRequestOptions) super.apply(eVar);
    }

    public final AppRequestOptions centerInside() {
        return (AppRequestOptions) super.centerInside();
    }

    public final AppRequestOptions circleCrop() {
        return (AppRequestOptions) super.circleCrop();
    }

    @Override
    public final AppRequestOptions clone() {
        return copyOptions();
    }
}
