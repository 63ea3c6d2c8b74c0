package com.zalvono.sylib.syapi.webapi.vos.response;

/**
 * The NAS's push notification token and the SNS server (site) it is registered with.
 */
public class PersonalNotificationTokenGetResponseVo extends BasicResponseVo {
    private Data data;

    private static class Data {
        private String site;
        private String token;
    }

    public String getSite() {
        return data == null ? null : data.site;
    }

    public String getToken() {
        return data == null ? null : data.token;
    }
}
