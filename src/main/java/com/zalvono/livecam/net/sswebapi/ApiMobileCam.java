/*
 * Uploads a file to the MobileCam API as a blocking multipart form POST and returns the raw reply
 * stream. It overrides connectStream: each stored parameter becomes a text field, and the file
 * from putFile, if set beforehand, is sent as the edgeFile part.
 */
package com.zalvono.livecam.net.sswebapi;

import com.zalvono.svslib.core.vos.ApiVo;
import com.zalvono.sylib.syhttp3.requestBody.SyMultipartBuilder;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiMobileCam<Result> extends SSApiRequest<Result> {

    public static final String API = "SYNO.SurveillanceStation.MobileCam";

    public static final int API_VERSION_ONE = 1;

    public static final String METHOD_UPLOAD_EDGE = "UploadEdge";

    private File mFile;

    public ApiMobileCam(Type result) {
        super(result);
    }

    /**
     * Must be called before the request runs; a null file sends only the form fields.
     */
    public void putFile(File file) {
        mFile = file;
    }

    @Override
    protected InputStream connectStream(ApiVo vo) throws Exception {
        URL url = mWebapi.getConnectUrl(vo);

        OkHttpClient httpClient = mWebapi.getHttpClient();

        SyMultipartBuilder syMultipartBuilder = new SyMultipartBuilder().type(SyMultipartBuilder.FORM);

        if (mParams != null) {
            for (BasicKeyValuePair keyValuePair : mParams) {
                syMultipartBuilder.addFormDataPart(keyValuePair.first, keyValuePair.second);
            }
        }

        if (mFile != null) {
            // ".mp4" is always appended to the part's file name: a file named clip is sent as
            // clip.mp4, and clip.mp4 as clip.mp4.mp4.
            syMultipartBuilder.addFormDataPart("edgeFile", mFile.getName() + ".mp4", RequestBody.create(MediaType.parse("application/octet-stream"), mFile));
        }

        Request request = new Request.Builder().url(url).post(syMultipartBuilder.build()).build();

        Call call = httpClient.newCall(request);

        // execute() blocks the calling thread until the server answers.
        Response response = call.execute();

        if (response.body() == null) {

            return null;
        }
        else {

            // This stream reads directly from the open response body, so whoever consumes it must
            // close it.
            return response.body().byteStream();
        }
    }
}
