package com.zalvono.sylib.syapi.webapi.net;

/**
 * Looks up a web API by name.
 */
public interface ApiRetriever {
    Api retrieve(String apiName);
}
