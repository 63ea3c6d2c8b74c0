/*
 * Playback configuration for one recording, built from an edge profile, a recording model or a
 * timeline recording. Its URLs follow one order: an edge file path, when set, is returned as is
 * for both the web socket and HTTP URLs. Otherwise getWebSocketUrl builds a MixStream web socket
 * URL. getRecUrl builds an EventStream request, sent straight to entry.cgi, or for a nonzero dsId
 * wrapped as JSON inside a CMS Redirect request. Default and fallback URLs are the same, and
 * needToTryFallback reports false.
 */
package com.zalvono.livecam.synoplayer;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalvono.livecam.edge.EdgeProfile;
import com.zalvono.svslib.core.define.CamDefine;
import com.zalvono.svslib.core.model.RecModel;
import com.zalvono.svslib.core.model.TimelineRecModel;

public class SVSRecConfig extends SVSPlayerBaseConfig {

    private int mRecId;
    private String mEdgeFilePath;
    private int mEventType = 0;
    private int mMountId = 0;
    private int mArchId = 0;

    public SVSRecConfig(EdgeProfile profile, long seekTime) {
        // Edge recordings pass dsId 0, so isRedirect is false; the file path set below
        // short-circuits both URL builders.
        super(0, null, profile.startTime, profile.stopTime, seekTime, CamDefine.VideoType.UNKNOWN);
        this.mEdgeFilePath = profile.getFile().getPath();
    }

    public SVSRecConfig(RecModel rec, long seekTime) {
        super(rec.getDsId(), null, rec.getStartDate(), rec.getStopDate(), seekTime, rec.getVideoType());
        // A nonzero dsId takes the recording's id on its recording server, since that id goes into
        // the redirected request; dsId 0 keeps the model's own id.
        this.mRecId = (rec.getDsId() == 0) ? rec.getId()
                : rec.getIdOnRecServer();
        this.mMountId = rec.getMountId();
        this.mArchId = rec.getArchId();
    }

    public SVSRecConfig(TimelineRecModel rec, long seekTime) {
        // Timeline recordings supply no mount or archive ids, so both stay 0.
        super(rec.getDsId(), null, rec.getStartDate(), rec.getStopDate(), seekTime, CamDefine.VideoType.UNKNOWN);
        this.mRecId = rec.getId();
    }

    @Override
    public boolean isLiveView() {
        // Recording playback only, never a live stream.
        return false;
    }

    @Override
    protected boolean needToTryFallback() {
        return false;
    }

    @Override
    public String getWebSocketUrl() {
        if (!TextUtils.isEmpty(mEdgeFilePath)) {
            return mEdgeFilePath;
        }
        // appendPath("") adds a trailing slash after ss_webstream_task. Seek time is sent in whole
        // seconds, e.g. mSeekTimeMs 90500 gives start=90 and flushTo=90, and mount and archive ids
        // are sent as 0 here whatever the fields hold.
        Uri uri = new Uri.Builder()
                .scheme(getWebSockectProtocol())
                .encodedAuthority(getAddress())
                .appendPath(SZ_WEBSOCKET_URL)
                .appendPath("")
                .appendQueryParameter(SZK_METHOD, SZ_WEBSOCKET_METHOD)
                .appendQueryParameter(SZ_WEBSOCKET_STREAM_SOURCE, String.valueOf(1))
                .appendQueryParameter(SZK_EVENT_TYPE, String.valueOf(mEventType))
                .appendQueryParameter(SZ_WEBSOCKET_AUDIO, String.valueOf(true))
                .appendQueryParameter(SZK_DS_ID, String.valueOf(mDsId))
                .appendQueryParameter(SZK_ID, String.valueOf(mRecId))
                .appendQueryParameter(SZK_MOUNT_ID, String.valueOf(0))
                .appendQueryParameter(SZK_ARCH_ID, String.valueOf(0))
                .appendQueryParameter("start", String.valueOf(mSeekTimeMs / 1000L))
                .appendQueryParameter("flushTo", String.valueOf(mSeekTimeMs / 1000L))
                .appendQueryParameter("autoDrop", String.valueOf(true))
                .appendQueryParameter("refreshHeader", String.valueOf(true))
                .appendQueryParameter("reverse", mIsReverse ? "true" : "false")
                .build();
        return uri.toString();
    }

    @Override
    public String getDefaultUrl() {
        return getRecUrl();
    }

    @Override
    public String getFallbackUrl() {
        // The fallback is the same URL as the default.
        return getDefaultUrl();
    }

    private String getRecUrl() {
        // An edge file path takes precedence over any server URL.
        if (!TextUtils.isEmpty(mEdgeFilePath)) {
            return mEdgeFilePath;
        }
        if (!isRedirect()) {
            // Direct request: the playback EventStream call with event type, mount, event and
            // archive ids as plain query parameters.
            Uri uri = new Uri.Builder()
                    .scheme(getProtocol())
                    .encodedAuthority(getAddress())
                    .appendPath(SZ_BASE_URL)
                    .appendPath(SZ_PATH_ENTRY_CGI)
                    .appendQueryParameter(SZK_API, SZ_WEBAPI_PLAYBACK)
                    .appendQueryParameter(SZK_METHOD, SZ_WEBAPI_PLAYBACK_METHOD)
                    .appendQueryParameter(SZK_VERSION, String.valueOf(SZ_WEBAPI_PLAYBACK_VERSION))
                    .appendQueryParameter(SZK_EVENT_TYPE, String.valueOf(mEventType))
                    .appendQueryParameter(SZK_MOUNT_ID, String.valueOf(mMountId))
                    .appendQueryParameter(SZK_EVENT_ID, String.valueOf(mRecId))
                    .appendQueryParameter(SZK_ARCH_ID, String.valueOf(mArchId))
                    .build();
            return uri.toString();
        } else {
            // For a redirect the same playback request is serialized to JSON by buildWebApi and
            // sent as the webAPI parameter, which Uri.Builder percent-encodes, next to the target
            // dsId.
            String webAPI = buildWebApi();
            Uri uri = new Uri.Builder()
                    .scheme(getProtocol())
                    .encodedAuthority(getAddress())
                    .appendPath(SZ_BASE_URL)
                    .appendPath(SZ_PATH_ENTRY_CGI)
                    .appendQueryParameter(SZK_API, SZ_WEBAPI_CMS)
                    .appendQueryParameter(SZK_METHOD, SZ_WEBAPI_CMS_REDIRECT_METHOD)
                    .appendQueryParameter(SZK_VERSION, String.valueOf(SZ_WEBAPI_CMS_REDIRECT_VERSION))
                    .appendQueryParameter("isEventStream", String.valueOf(true))
                    .appendQueryParameter(SZK_DS_ID, String.valueOf(mDsId))
                    .appendQueryParameter("webAPI", webAPI)
                    .build();
            return uri.toString();
        }
    }

    // Playback request wrapped for the CMS redirect
    protected String buildWebApi() {
        // Keys mirror the direct request in getRecUrl, and numbers stay JSON numbers, so the
        // result reads like
        // {"api":"SYNO.SurveillanceStation.Stream","method":"EventStream","version":1,"recEvtType":0,...}.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(SZK_API, SZ_WEBAPI_PLAYBACK);
        jsonObject.addProperty(SZK_METHOD, SZ_WEBAPI_PLAYBACK_METHOD);
        jsonObject.addProperty(SZK_VERSION, SZ_WEBAPI_PLAYBACK_VERSION);
        jsonObject.addProperty(SZK_EVENT_TYPE, mEventType);
        jsonObject.addProperty(SZK_MOUNT_ID, mMountId);
        jsonObject.addProperty(SZK_EVENT_ID, mRecId);
        jsonObject.addProperty(SZK_ARCH_ID, mArchId);
        return new Gson().toJson(jsonObject);
    }
}
