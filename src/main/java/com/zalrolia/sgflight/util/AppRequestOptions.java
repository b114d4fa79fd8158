package com.zalrolia.sgflight.util;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.c.h;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Every inherited single-letter override delegates to a named method with the same parameters.
 * That method calls the superclass version and casts the result, so a chain of calls keeps the
 * AppRequestOptions type. Each cast assumes the superclass returns an AppRequestOptions; a plain
 * RequestOptions would throw ClassCastException.
 */
public final class AppRequestOptions extends RequestOptions implements Cloneable {

    /**
     * These overrides make calls through the RequestOptions type reach the named methods too.
     */
    @Override
    public final RequestOptions a(float f) {
        return sizeMultiplier(f);
    }

    public final AppRequestOptions sizeMultiplier(float f) {
        return (AppRequestOptions) super.a(f);
    }

    @Override
    public final RequestOptions a(boolean b) {
        return useCache(b);
    }

    public final AppRequestOptions useCache(boolean b) {
        return (AppRequestOptions) super.a(b);
    }

    @Override
    public final RequestOptions b(DiskCacheStrategy i) {
        return diskCacheStrategy(i);
    }

    public final AppRequestOptions diskCacheStrategy(DiskCacheStrategy i) {
        return (AppRequestOptions) super.b(i);
    }

    @Override
    public final RequestOptions a(Priority i) {
        return priority(i);
    }

    public final AppRequestOptions priority(Priority i) {
        return (AppRequestOptions) super.a(i);
    }

    @Override
    public final RequestOptions b(boolean b) {
        return onlyRetrieveFromCache(b);
    }

    public final AppRequestOptions onlyRetrieveFromCache(boolean b) {
        return (AppRequestOptions) super.b(b);
    }

    @Override
    public final RequestOptions a(int i, int i1) {
        return overrideSize(i, i1);
    }

    public final AppRequestOptions overrideSize(int i, int i1) {
        return (AppRequestOptions) super.a(i, i1);
    }

    @Override
    public final RequestOptions b(h h) {
        return decodeFormat(h);
    }

    public final AppRequestOptions decodeFormat(h h) {
        return (AppRequestOptions) super.b(h);
    }

    @Override
    public final RequestOptions a() {
        return copyOptions();
    }

    public final AppRequestOptions copyOptions() {
        return (AppRequestOptions) super.a();
    }

    /**
     * Raw Option and Object here; the typed setOption below ties the value to the option's type
     * parameter.
     */
    @Override
    public final RequestOptions a(Option i, Object o) {
        return setOption(i, o);
    }

    /**
     * T binds the value to Option<T>, so direct callers get a compile error for a mismatched
     * value.
     */
    public final <T> AppRequestOptions setOption(Option<T> i, T t) {
        return (AppRequestOptions) super.a(i, t);
    }

    @Override
    public final RequestOptions b(Class aClass) {
        return resourceClass(aClass);
    }

    public final AppRequestOptions resourceClass(Class<?> aClass) {
        return (AppRequestOptions) super.b(aClass);
    }

    @Override
    public final RequestOptions a(DownsampleStrategy j) {
        return downsample(j);
    }

    public final AppRequestOptions downsample(DownsampleStrategy j) {
        return (AppRequestOptions) super.a(j);
    }

    @Override
    public final RequestOptions d() {
        return dontTransform();
    }

    public final AppRequestOptions dontTransform() {
        return (AppRequestOptions) super.d();
    }

    @Override
    public final RequestOptions e() {
        return dontAnimate();
    }

    public final AppRequestOptions dontAnimate() {
        return (AppRequestOptions) super.e();
    }

    @Override
    public final RequestOptions f() {
        return centerCrop();
    }

    public final AppRequestOptions centerCrop() {
        return (AppRequestOptions) super.f();
    }

    @Override
    public final RequestOptions g() {
        return fitCenter();
    }

    public final AppRequestOptions fitCenter() {
        return (AppRequestOptions) super.g();
    }

    @Override
    public final RequestOptions a(Transformation<Bitmap> mVar) {
        return transform(mVar);
    }

    public final AppRequestOptions transform(Transformation<Bitmap> mVar) {
        return (AppRequestOptions) super.a(mVar);
    }

    /**
     * Accepts any RequestOptions, not only this subclass; the result is still cast to
     * AppRequestOptions.
     */
    @Override
    public final RequestOptions a(RequestOptions eVar) {
        return applyOptions(eVar);
    }

    public final AppRequestOptions applyOptions(RequestOptions eVar) {
        return (AppRequestOptions) super.a(eVar);
    }

    @Override
    public final RequestOptions h() {
        return centerInside();
    }

    public final AppRequestOptions centerInside() {
        return (AppRequestOptions) super.h();
    }

    @Override
    public final RequestOptions i() {
        return circleCrop();
    }

    public final AppRequestOptions circleCrop() {
        return (AppRequestOptions) super.i();
    }

    /**
     * clone goes through copyOptions, so a clone stays an AppRequestOptions rather than a plain
     * RequestOptions.
     */
    @Override
    public final Object clone() {
        return copyOptions();
    }
}
