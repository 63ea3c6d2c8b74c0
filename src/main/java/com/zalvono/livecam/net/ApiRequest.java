/*
 * Base for typed web API calls that post form-encoded parameters and parse the JSON reply with
 * Gson. A caller builds the request with the chained setters, which all append to one parameter
 * list, then runs call directly or through an executor as a Callable. call goes through doRequest,
 * which asks WebAPI for the API's description and posts the parameters to the URL WebAPI derives
 * from it. It then wraps the response body in a UTF-8 JsonReader. buildUrl and makeRequestURI
 * instead render the same parameters as a query string on the external URL, with no network call.
 */
package com.zalvono.livecam.net;

import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;
import com.zalvono.livecam.exceptions.NoApiException;
import com.zalvono.livecam.misc.Common;
import com.zalvono.svslib.core.vos.ApiVo;
import com.zalvono.sylib.syhttp3.requestBody.SyFormEncodingBuilder;
import com.zalvono.sylib.syhttp3.requestBody.SyRequestBody;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public abstract class ApiRequest<Result> implements Callable<Result> {

    public interface ErrorCode {

        Common.ErrInfo getConnInfo();

        int getId();
    }

    /**
     * Keys under which setApiName, setApiMethod and setApiVersion add their values to the
     * parameter list.
     */
    public static final String
            SZK_API = "api",
            SZK_VERSION = "version",
            SZK_METHOD = "method";

    protected WebAPI mWebapi = WebAPI.getInstance();
    public final static String TAG = ApiRequest.class.getSimpleName();

    protected String mStrApiName;
    protected String mStrMethod;
    protected int mVersion;
    protected Type mResponseVoType;
    protected List<BasicKeyValuePair> mParams;

    /**
     * Gson uses typeOfT to build the object that call returns, so it must describe Result.
     */
    public ApiRequest(Type typeOfT) {
        mResponseVoType = typeOfT;
    }

    /**
     * Every setter appends rather than replaces, so calling one twice sends the key twice; the
     * list is created by whichever setter runs first.
     */
    public ApiRequest<Result> setApiName(String api) {
        mStrApiName = api;
        if (mParams == null) {
            mParams = new ArrayList<>();
        }
        mParams.add(new BasicKeyValuePair(SZK_API, api));
        return this;
    }

    public ApiRequest<Result> setApiMethod(String strMethod) {
        mStrMethod = strMethod;
        if (mParams == null) {
            mParams = new ArrayList<>();
        }
        mParams.add(new BasicKeyValuePair(SZK_METHOD, strMethod));
        return this;
    }

    public ApiRequest<Result> setApiVersion(int version) {
        mVersion = version;
        if (mParams == null) {
            mParams = new ArrayList<>();
        }
        mParams.add(new BasicKeyValuePair(SZK_VERSION, Integer.toString(version)));
        return this;
    }

    public ApiRequest<Result> putParams(List<BasicKeyValuePair> params) {
        if (mParams == null) {
            mParams = new ArrayList<>();
        }
        mParams.addAll(params);
        return this;
    }

    public ApiRequest<Result> putParam(String key, String value) {
        if (mParams == null) {
            mParams = new ArrayList<>();
        }
        mParams.add(new BasicKeyValuePair(key, value));
        return this;
    }

    public JsonReader doRequest() throws Exception {
        // Only the api name and version pick the endpoint; the method travels as a form parameter.
        InputStream is = connectStream(mWebapi.fetchAPI(mStrApiName, mVersion));
        return new JsonReader(new InputStreamReader(is, "UTF-8"));
    }

    @Override
    public Result call() throws Exception {
        JsonReader js = null;
        try {
            js = doRequest();
            Gson gson = new Gson();
            // A reply that is not valid JSON for the type is logged and turned into a null result;
            // network and other exceptions still propagate to the caller.
            return gson.fromJson(js, mResponseVoType);
        } catch (MalformedJsonException e) {
            Log.e(TAG, "MalformedJsonException: " + e.getMessage());
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "JsonSyntaxException: " + e.getMessage());
        } finally {
            if (js != null) {
                // Closing the reader also closes the response stream beneath it, on success and
                // failure alike.
                js.close();
            }
        }
        return null;
    }

    public InputStream doRequestInputStream() throws Exception {
        // Unlike call, this leaves the caller to read and close the stream.
        return connectStream(mWebapi.fetchAPI(mStrApiName, mVersion));
    }

    public String makeRequestURI() {
        return buildUrl(mStrApiName, mParams);
    }

    public static String buildUrl(String strApiName, List<BasicKeyValuePair> params) {
        Uri.Builder queryBuilder = new Uri.Builder();
        for (BasicKeyValuePair param : params) {
            queryBuilder.appendQueryParameter(param.first, param.second);
        }
        try {
            // Parameters appear in the order they were added; a lookup or URL failure is printed
            // and produces null instead of throwing.
            return WebAPI.getInstance().getExternalConnectURL(strApiName).toExternalForm() + "?" + queryBuilder.build().getQuery();
        } catch (NoApiException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }


    protected InputStream connectStream(ApiVo api) throws Exception {
        URL url = mWebapi.getConnectUrl(api);
        SyFormEncodingBuilder body = new SyFormEncodingBuilder();
        if (mParams != null) {
            body.addAll(mParams);
        }

        SyRequestBody requestbody = body.build();

        // POST METHOD
        Request req = new Request.Builder().url(url).post(requestbody).build();

        // The call runs synchronously on the current thread, and the body is returned unread for
        // the caller to consume.
        Response res = mWebapi.getHttpClient().newCall(req).execute();

        // Request: Header/ Body , Response: Header/ Body
        dumpWebapiLog(res);

        return res.body().byteStream();
    }


    private static void dumpWebapiLog(Response response) {
        // Returns before touching the response unless verbose logging is enabled for this tag, so
        // normal runs do not buffer bodies.
        if (!Log.isLoggable(TAG, Log.VERBOSE)) {
            return;
        }

        String sRequestUrl = response.networkResponse().request().url().toString();
        String sRequestHeader = response.networkResponse().request().headers().toString();
        String sResponseHeader = response.headers().toString();

        String sRequestBody;
        try {
            // The request is rebuilt and its body written into a buffer so it can be read as text.
            Request copy = response.networkResponse().request().newBuilder().build();
            okio.Buffer buffer = new okio.Buffer();
            copy.body().writeTo(buffer);
            sRequestBody = buffer.readUtf8();
        } catch (final IOException e) {
            e.printStackTrace();
            sRequestBody = e.toString();
        }

        String sResponseBody;
        try {
            ResponseBody body = response.body();

            // When the request parameters contain Download, only the response length is logged, so
            // large downloads are not pulled into memory here.
            if (sRequestBody.contains("Download")) {
                sResponseBody = "Download data length is " + body.contentLength();
            } else {
                okio.BufferedSource source = body.source();
                // The whole body is buffered and a clone is read, which leaves the original buffer
                // intact for the stream connectStream returns.
                source.request(Long.MAX_VALUE); /* Buffer the entire body. */
                okio.Buffer buffer = source.buffer();

                java.nio.charset.Charset charset = Charset.forName("UTF-8");
                MediaType contentType = body.contentType();

                if (contentType != null) {
                    charset = contentType.charset(Charset.forName("UTF-8"));
                }

                sResponseBody = buffer.clone().readString(charset);
            }

        } catch (final Exception e) {
            e.printStackTrace();
            sResponseBody = e.toString();
        }

        try {
            // A JSON object reply is re-printed with four-space indentation; anything else throws,
            // and the raw text is logged instead.
            JSONObject jso = new JSONObject(sResponseBody);
            sResponseBody = jso.toString(4);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // These calls sit in finally so all five entries are written whether or not
            // pretty-printing succeeded.
            Log.v("WebApi/RequestURL", sRequestUrl);
            Log.v("WebApi/RequestHeader", sRequestHeader);
            Log.v("WebApi/RequestBody", sRequestBody);

            Log.v("WebApi/ResponseHeader", sResponseHeader);
            dumpLongLog("WebApi/ResponseBody", sResponseBody);
        }
    }

    public static void dumpLongLog(String sTag, String sStr) {
        // Only the first 4000 characters are logged; the rest is dropped.
        if (sStr.length() > 4000) {
            Log.v(sTag, sStr.substring(0, 4000));
        } else {
            Log.v(sTag, sStr);
        }
    }

}
