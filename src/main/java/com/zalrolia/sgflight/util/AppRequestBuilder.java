/*
 * Extends Glide's RequestBuilder so that chained calls keep returning AppRequestBuilder. Each
 * typed method calls the superclass method and casts its result. The overrides of apply, load and
 * clone forward to those typed methods, so calls made through the base type follow the same path.
 * Each cast succeeds only if the superclass returns an object of this runtime class.
 */
package com.zalrolia.sgflight.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * The constructor is package-private, so builders come from AppRequestManager.as in this
     * package.
     */
    AppRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType>
            transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Turns animation off. If getMutableOptions() is already an AppRequestOptions it is used as is;
     * otherwise requestOptions is first copied into a new AppRequestOptions. Returns this.
     */
    public AppRequestBuilder<TranscodeType> applyDefaults() {
        if (getMutableOptions() instanceof AppRequestOptions) {
            requestOptions = ((AppRequestOptions) getMutableOptions()).dontAnimate();
        } else {
            requestOptions = new AppRequestOptions().applyOptions(requestOptions).dontAnimate();
        }

        return this;
    }

    /**
     * This must call super.apply rather than apply, because apply is overridden to call
     * applyOptions and would recurse without end. loadObject, loadString and copyBuilder call
     * super for the same reason.
     */
    public AppRequestBuilder<TranscodeType> applyOptions(RequestOptions eVar) {
        return (AppRequestBuilder<TranscodeType>) super.apply(eVar);
    }

    public AppRequestBuilder<TranscodeType> transition(TransitionOptions<?,
            ? super TranscodeType> options) {
        return (AppRequestBuilder<TranscodeType>) super.transition(options);
    }

    public AppRequestBuilder<TranscodeType> loadObject(Object o) {
        return (AppRequestBuilder<TranscodeType>) super.load(o);
    }

    public AppRequestBuilder<TranscodeType> loadString(String s) {
        return (AppRequestBuilder<TranscodeType>) super.load(s);
    }

    public AppRequestBuilder<TranscodeType> copyBuilder() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public RequestBuilder apply(RequestOptions eVar) {
        return applyOptions(eVar);
    }

    @Override
    public RequestBuilder load(Object o) {
        return loadObject(o);
    }

    @Override
    public RequestBuilder load(String s) {
        return loadString(s);
    }

    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        return copyBuilder();
    }
}
