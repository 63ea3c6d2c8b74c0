package com.zalvono.sylib.syapi.webapi.vos.response;

/**
 * Envelope of every web API reply (filled by Gson).
 */
public class BasicResponseVo {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
