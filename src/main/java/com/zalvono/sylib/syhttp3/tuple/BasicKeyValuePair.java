package com.zalvono.sylib.syhttp3.tuple;

/**
 * A request parameter: name and value.
 */
public class BasicKeyValuePair {
    public final String first;
    public final String second;

    public BasicKeyValuePair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
