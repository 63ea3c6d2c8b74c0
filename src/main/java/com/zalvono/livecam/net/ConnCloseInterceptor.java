package com.zalvono.livecam.net;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sends "Connection: close", so each connection serves one request and none is reused after the
 * server dropped it.
 */
public class ConnCloseInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header("Connection", "close").build());
    }
}
