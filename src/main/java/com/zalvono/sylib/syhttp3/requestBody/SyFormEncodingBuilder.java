/*
 * Copies key-value pairs into an OkHttp form builder, which URL-encodes each name and value, and
 * wraps the built form in SyRequestBody; an empty list gives an empty body.
 */
package com.zalvono.sylib.syhttp3.requestBody;

import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.util.List;

import okhttp3.FormBody;

/**
 * Builds an application/x-www-form-urlencoded body (UTF-8), the pairs in the order added.
 */
public class SyFormEncodingBuilder {
    private final FormBody.Builder mBuilder = new FormBody.Builder();

    public SyFormEncodingBuilder addAll(List<BasicKeyValuePair> params) {
        for (BasicKeyValuePair param : params) {
            mBuilder.add(param.first, param.second);
        }
        return this;
    }

    public SyRequestBody build() {
        return new SyRequestBody(mBuilder.build());
    }
}
