/*
 * Delegates content type, length and writing to the wrapped body unchanged; its package-private
 * constructor lets only code in this package, such as SyFormEncodingBuilder, create it.
 */
package com.zalvono.sylib.syhttp3.requestBody;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * A form body built by SyFormEncodingBuilder.
 */
public class SyRequestBody extends RequestBody {
    private final RequestBody mBody;

    SyRequestBody(RequestBody body) {
        mBody = body;
    }

    @Override
    public MediaType contentType() {
        return mBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return mBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        mBody.writeTo(sink);
    }
}
