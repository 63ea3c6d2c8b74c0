/*
 * Requests the Recording API and decodes its replies. Download returns the raw response stream;
 * every other method is read as JSON into the result type. getIdJsonStr builds the id array that
 * multi-item methods take as a parameter.
 */
package com.zalvono.livecam.net.sswebapi;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiSrvRecording<Result> extends SSApiRequest<Result> {

    public static final String TAG = ApiSrvRecording.class.getSimpleName();

    public static final String SZ_API = "SYNO.SurveillanceStation.Recording";

    public static final int API_VERSION_FIFTH = 5;

    public static final String SZ_METHOD_DOWNLOAD     = "Download";
    public static final String SZ_METHOD_LIST         = "List";
    public static final String SZ_METHOD_LOCK         = "Lock";
    public static final String SZ_METHOD_UNLOCK       = "UnLock";
    public static final String SZ_METHOD_DELETE_MULTI = "DeleteMulti";

    public static final int API_VERSION_FOURTH = 4;

    public ApiSrvRecording(Type result) {
        super(result);
    }

    /**
     * mStrMethod must already be set, because equals is called on it. For Download, the stream is
     * cast unchecked to Result, so this instance must have been built for a stream type. JSON
     * errors are logged and yield null; other exceptions propagate.
     */
    @Override
    public Result call() throws Exception {

        JsonReader reader = null;

        try {
            if (mStrMethod.equals(SZ_METHOD_DOWNLOAD)) {
                return (Result) doRequestInputStream();
            }
            else {
                reader = doRequest();

                Gson gson = new Gson();

                return gson.fromJson(reader, mResponseVoType);
            }
        }
        catch (MalformedJsonException jsonEx) {
            Log.e(TAG, "MalformedJsonException: " + jsonEx.getMessage());
        }
        catch (JsonSyntaxException jsonEx) {
            Log.e(TAG, "JsonSyntaxException: " + jsonEx.getMessage());
        }
        finally {
            // Stays null on the Download path, so only the JSON path closes anything here.
            if (reader != null) {
                reader.close();
            }
        }

        return null;
    }

    /**
     * For ids [5, 12] it gives [{"dsId":0,"id":"0:5"},{"dsId":0,"id":"0:12"}]. An empty list gives
     * "[]", and a null list throws NullPointerException.
     */
    public static String getIdJsonStr(List<Integer> idList) {
        JSONArray jsonArray = new JSONArray();
        for (int id : idList) {
            JSONObject jsonObject = new JSONObject();
            try {
                // use default dsId 0
                jsonObject.put("dsId", 0);
                jsonObject.put("id", "0" + ":" + id);
            }
            catch (Exception ignored) {
            }


            // Appended even if put threw, so each input id still yields one array entry.
            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }
}
