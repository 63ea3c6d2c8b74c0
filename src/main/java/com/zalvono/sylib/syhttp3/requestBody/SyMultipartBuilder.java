/*
 * Chainable wrapper over OkHttp's multipart builder: each call forwards to it and returns this.
 * Without a call to type, OkHttp uses multipart/mixed, so forms need type(FORM); build throws if
 * no part was added.
 */
package com.zalvono.sylib.syhttp3.requestBody;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Builds a multipart body, e.g. a form with a file upload.
 */
public class SyMultipartBuilder {
    public static final MediaType FORM = MultipartBody.FORM;

    private final MultipartBody.Builder mBuilder = new MultipartBody.Builder();

    public SyMultipartBuilder type(MediaType type) {
        mBuilder.setType(type);
        return this;
    }

    public SyMultipartBuilder addFormDataPart(String name, String value) {
        mBuilder.addFormDataPart(name, value);
        return this;
    }

    public SyMultipartBuilder addFormDataPart(String name, String filename, RequestBody body) {
        mBuilder.addFormDataPart(name, filename, body);
        return this;
    }

    public RequestBody build() {
        return mBuilder.build();
    }
}
