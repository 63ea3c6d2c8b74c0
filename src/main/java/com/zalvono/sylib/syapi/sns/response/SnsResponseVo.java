package com.zalvono.sylib.syapi.sns.response;

/**
 * Reply of the SNS server (filled by Gson).
 */
public class SnsResponseVo {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
