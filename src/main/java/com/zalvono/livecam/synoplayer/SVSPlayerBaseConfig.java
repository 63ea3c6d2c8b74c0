/*
 * Base for player configurations that address a surveillance server. It holds the request key and
 * API names that subclasses join into stream URLs. It also supplies the session pieces those URLs
 * need: the scheme from the login model's HTTPS flag, host and port from WebAPI's real URL, and a
 * cookie from WebAPI's session id. A nonzero dsId marks a request that isRedirect reports so
 * subclasses can route it through the CMS Redirect method. Web sockets are not allowed here, and
 * the forced-disable fallback hook does nothing.
 */
package com.zalvono.livecam.synoplayer;

import android.graphics.Bitmap;

import com.zalvono.DScam.SynoPlayerLib.SynoPlayerConfig;
import com.zalvono.livecam.net.WebAPI;
import com.zalvono.svslib.core.define.CamDefine;
import com.zalvono.svslib.core.model.LoginModel;

import java.net.URL;
import java.util.Date;

public abstract class SVSPlayerBaseConfig extends SynoPlayerConfig {

    // Request target
    static final String SZK_API = "api";
    static final String SZK_VERSION = "version";
    static final String SZK_METHOD = "method";

    // Request data
    static final String SZK_DS_ID = "dsId";
    static final String SZK_ID = "id";
    static final String SZK_EVENT_TYPE = "recEvtType";
    static final String SZK_START_TIME = "startTime";
    static final String SZK_STOP_TIME = "stopTime";

    // SZ_WEBAPI_LIVEVIEW
    // Request data
    static final String SZK_FRAMESTART = "framestart";
    static final String SZK_FRAME_COUNT = "frameCount";
    static final String SZK_TIMESTAMP = "timestamp";

    // API SYNO.SurveillanceStation.CMS
    static final String SZ_WEBAPI_CMS = "SYNO.SurveillanceStation.CMS";
    static final int SZ_WEBAPI_CMS_REDIRECT_VERSION = 1;
    static final String SZ_WEBAPI_CMS_REDIRECT_METHOD = "Redirect";

    // API SYNO.SurveillanceStation.Stream
    static final String SZ_WEBAPI_PLAYBACK = "SYNO.SurveillanceStation.Stream";
    static final int SZ_WEBAPI_PLAYBACK_VERSION = 1;
    static final String SZ_WEBAPI_PLAYBACK_METHOD = "EventStream";

    // API SYNO.SurveillanceStation.Streaming
    static final String SZ_WEBAPI_STREAMING = "SYNO.SurveillanceStation.Streaming";
    static final int SZ_WEBAPI_STREAMING_VERSION = 2;
    static final String SZ_WEBAPI_STREAMING_METHOD = "EventStream";

    // API SYNO.SurveillanceStation.Player.LiveviewSrc
    static final String SZ_WEBAPI_LIVEVIEW = "SYNO.SurveillanceStation.Player.LiveviewSrc";
    static final int SZ_WEBAPI_LIVEVIEW_VERSION = 1;
    static final String SZ_WEBAPI_LIVEVIEW_METHOD = "Play";

    // SZ_WEBAPI_LIVEVIEW
    // Request data
    static final String SZK_IS_MJPEG_PLAYER = "isMjpegPlayer";

    // Recording
    // Request data
    static final String SZK_ARCH_ID = "archId";
    static final String SZK_MOUNT_ID = "mountId";
    static final String SZK_EVENT_ID = "eventId";

    // WebSocket
    static final String SZ_WEBSOCKET_URL = "ss_webstream_task";
    static final String SZ_WEBSOCKET_METHOD = "MixStream";
    static final String SZ_WEBSOCKET_DeviceType = "devType";
    static final String SZ_WEBSOCKET_STREAM_SOURCE = "stmSrc";
    static final String SZ_WEBSOCKET_Profile = "profile";
    static final String SZ_WEBSOCKET_AUDIO = "blAudio";

    // Other
    static final String SZ_BASE_URL = "webapi";
    static final String SZ_PATH_ENTRY_CGI = "entry.cgi";

    protected int mDsId;
    private Bitmap mSnapshot;

    SVSPlayerBaseConfig(int dsId,
                        Bitmap snapshot,
                        Date startDate,
                        Date stopDate,
                        long seekTime,
                        CamDefine.VideoType videoType) {
        // Dates, seek time and video type go to the player library's config, with the video type
        // passed as its enum ordinal.
        super(startDate, stopDate, seekTime, videoType.ordinal());
        mDsId = dsId;
        mSnapshot = snapshot;
    }

    @Override
    public boolean isAllowWebSocket() {
        // Web socket use is never allowed for these configs; isUseWebSocket below only reports the
        // inherited flag.
        return false;
    }

    @Override
    public boolean isUseWebSocket() {
        return mIsUseWebSocket;
    }

    @Override
    public String getCookie() {
        // Cookie in the form id=<session id>, read from WebAPI on each call rather than stored.
        return "id=" + WebAPI.getInstance().getSessionId();
    }

    @Override
    protected void fallbackForceDisableWebSocket() {
        // do nothing
    }

    String getProtocol() {
        return LoginModel.INSTANCE.isHttps() ? "https" : "http";
    }

    String getWebSockectProtocol() {
        // Web socket scheme matching getProtocol: wss over HTTPS, ws otherwise.
        return LoginModel.INSTANCE.isHttps() ? "wss" : "ws";
    }

    public Bitmap getSnapshot() {
        return mSnapshot;
    }

    boolean isRedirect() {
        // dsId 0 gives a direct request; any other value, e.g. 3, makes subclasses such as
        // SVSRecConfig build the redirect URL instead.
        return mDsId != 0;
    }

    protected String getAddress() {
        URL url = WebAPI.getInstance().getRealURL();
        // Authority as host:port; URL.getPort gives -1 when the URL has no explicit port, and that
        // value is used as is.
        return url.getHost() + ":" + url.getPort();
    }
}
