package com.zalvono.sylib.syapi.sns.request;

import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Form parameters of a request to the SNS server.
 */
public abstract class SnsRequest {
    private final List<BasicKeyValuePair> mParams = new ArrayList<>();

    /** A null value is left out. */
    protected void put(String key, String value) {
        if (value != null) {
            mParams.add(new BasicKeyValuePair(key, value));
        }
    }

    public List<BasicKeyValuePair> getParams() {
        return mParams;
    }
}
