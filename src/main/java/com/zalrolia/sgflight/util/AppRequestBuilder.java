package com.zalrolia.sgflight.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Builder handed out by AppRequestManager; the single-letter overrides route to named methods that
 * return this type.
 */
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Package-private: only classes in this package, such as AppRequestManager, construct it.
     */
    AppRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType>
            transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Turns animation off. If a() is already an AppRequestOptions it is used as is; otherwise b is
     * first copied into a new AppRequestOptions. Returns this.
     */
    public AppRequestBuilder<TranscodeType> applyDefaults() {
        if (a() instanceof AppRequestOptions) {
            b = ((AppRequestOptions) a()).dontAnimate();
        } else {
            b = new AppRequestOptions().applyOptions(b).dontAnimate();
        }

        return this;
    }

    public AppRequestBuilder<TranscodeType> applyOptions(RequestOptions eVar) {
        return (AppRequestBuilder<TranscodeType>) super.a(eVar);
    }

    public AppRequestBuilder<TranscodeType> transition(TransitionOptions<?,
            ? super TranscodeType> options) {
        return (AppRequestBuilder<TranscodeType>) super.a(options);
    }

    public AppRequestBuilder<TranscodeType> loadObject(Object o) {
        return (AppRequestBuilder<TranscodeType>) super.a(o);
    }

    public AppRequestBuilder<TranscodeType> loadString(String s) {
        return (AppRequestBuilder<TranscodeType>) super.a(s);
    }

    public AppRequestBuilder<TranscodeType> copyBuilder() {
        return (AppRequestBuilder<TranscodeType>) super.b();
    }

    @Override
    public RequestBuilder a(RequestOptions eVar) {
        return applyOptions(eVar);
    }

    @Override
    public RequestBuilder a(TransitionOptions transition) {
        return transition(transition);
    }

    @Override
    public RequestBuilder a(Object o) {
        return loadObject(o);
    }

    @Override
    public RequestBuilder a(String s) {
        return loadString(s);
    }

    @Override
    public RequestBuilder b() {
        return copyBuilder();
    }

    /**
     * Cloning goes through copyBuilder, keeping the AppRequestBuilder type.
     */
    @Override
    public Object clone() {
        return copyBuilder();
    }
}
