package com.zalvono.sylib.syapi.sns;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalvono.sylib.syapi.sns.request.SnsRequest;
import com.zalvono.sylib.syapi.sns.request.SnsRequestCall;
import com.zalvono.sylib.syapi.sns.response.SnsResponseVo;
import com.zalvono.sylib.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylib.syapi.webapi.net.exceptions.NoApiException;
import com.zalvono.sylib.syapi.webapi.vos.response.BasicResponseVo;
import com.zalvono.sylib.syhttp3.requestBody.SyFormEncodingBuilder;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * What the pairing flow needs from the app: this device's push registration, and the calls to the
 * NAS's web API and to the SNS server (form posts answered with JSON).
 */
public abstract class SnsClient {
    private static final OkHttpClient sHttpClient = new OkHttpClient();

    /** Stable id of this installation. */
    public abstract String getUUID();

    /** The push service's registration id of this device. */
    public abstract String getRegistrationId();

    /** The push service: 1 Baidu, 2 Xiaomi, 3 Xinge, anything else GCM. */
    public abstract int getServiceProvider();

    public <ResultVo extends BasicResponseVo> ResultVo doWebApiRequest(ApiRequestCall<ResultVo> requestCall)
            throws NoApiException, IOException {
        return requestCall.call();
    }

    public SnsDeviceInfo generateSnsPairClient() {
        return new SnsDeviceInfo(Build.MANUFACTURER + " " + Build.MODEL, Build.VERSION.RELEASE);
    }

    public <RequestParamsType extends SnsRequest, ResponseType extends SnsResponseVo> ResponseType doSnsRequest(
            String url, SnsRequestCall<RequestParamsType, ResponseType> requestCall) throws SnsException {
        Request request = new Request.Builder().url(url)
                .post(new SyFormEncodingBuilder().addAll(requestCall.getRequest().getParams()).build())
                .build();
        ResponseType result;
        try (Response response = sHttpClient.newCall(request).execute()) {
            result = new Gson().fromJson(response.body().charStream(), requestCall.getResponseClass());
        } catch (IOException | JsonParseException e) {
            throw SnsException.generateInstance_ErrorInSnsRequest(e);
        }
        if (result == null) {
            throw SnsException.generateInstance_ErrorInResult();
        }
        return result;
    }
}
