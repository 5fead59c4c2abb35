/*
 * Callback contract for one request: parseResponse turns the body and headers into a T, which
 * onSuccess takes as its last argument, while onFailure takes the error.
 */
package com.bradaria.motupai.mode.response;

import okhttp3.Headers;

public abstract class ResponseCallBack<T> {

    public abstract T parseResponse(String responseString, Headers headers, boolean isFromCache);

    public abstract void onFailure(Throwable throwable);

    public abstract void onSuccess(int statusCode, Headers headers, String responseString, T t);
}
