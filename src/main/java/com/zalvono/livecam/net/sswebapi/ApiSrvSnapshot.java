/*
 * Talks to the SnapShot API and also builds snapshot-load URLs and id lists. call() splits on the
 * method name: Download returns the raw response stream cast to Result, and every other method is
 * decoded from JSON with Gson. makeSnapshotUrl builds and configures a request but sends nothing.
 * getIdJsonStr turns plain ids into the array format the lock, unlock and delete methods take.
 */
package com.zalvono.livecam.net.sswebapi;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiSrvSnapshot<Result> extends SSApiRequest<Result> {

    public static final String TAG = ApiSrvSnapshot.class.getSimpleName();

    public static final String SZ_API = "SYNO.SurveillanceStation.SnapShot";

    public static final int API_VERSION_DEFAULT = 1;

    public static final String SZ_METHOD_DOWNLOAD        = "Download";
    public static final String SZ_METHOD_LIST            = "List";
    public static final String SZ_METHOD_LOCK            = "Lock";
    public static final String SZ_METHOD_PUSH_SERV       = "GetPushServSnapshot";
    public static final String SZ_METHOD_SAVE            = "Save";
    public static final String SZ_METHOD_TAKE            = "TakeSnapshot";
    public static final String SZ_METHOD_UNLOCK          = "Unlock";
    public static final String SZ_METHOD_DELETE          = "Delete";
    public static final String SZ_METHOD_LOAD            = "LoadSnapshot";
    public static final String SZ_METHOD_LOCK_FILTERED   = "LockFiltered";
    public static final String SZ_METHOD_UNLOCK_FILTERED = "UnlockFiltered";
    public static final String SZ_METHOD_DELETE_FILTERED = "DeleteFiltered";

    public ApiSrvSnapshot(Type result) {
        super(result);
    }

    /**
     * The method name must be set first, since equals is called on it. Malformed or mismatched
     * JSON is logged and returns null, and the reader is closed on every JSON path. For Download,
     * the Result type must accept an input stream.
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
            if (reader != null) {
                reader.close();
            }
        }

        return null;
    }

    /**
     * Always asks for the larger image size.
     */
    public static String makeSnapshotUrl(int iSnapshotId) {
        return makeSnapshotUrl(iSnapshotId, true);
    }

    /**
     * isLarge picks imgSize "2" over "1". For id 42 the request carries LoadSnapshot, version 1,
     * imgSize=2 and id=42. The Bitmap result type only satisfies the constructor, since
     * makeRequestURI returns the address without performing the request.
     */
    private static String makeSnapshotUrl(int iSnapshotId, boolean isLarge) {
        String sizeStr = isLarge ? "2" : "1";
        ApiSrvSnapshot<Bitmap> apiSnapshot = new ApiSrvSnapshot<>(Bitmap.class);
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("imgSize", sizeStr));
        params.add(new BasicKeyValuePair("id", Integer.toString(iSnapshotId)));
        apiSnapshot.setApiName(SZ_API)
                .setApiMethod(SZ_METHOD_LOAD)
                .setApiVersion(API_VERSION_DEFAULT)
                .putParams(params);
        return apiSnapshot.makeRequestURI();
    }

    /**
     * Prefixes each id with "0:" and sets dsId 0. For [7] it gives [{"dsId":0,"id":"0:7"}]. An
     * empty list yields "[]".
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

            // Added even if put failed, keeping one entry per id.
            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }
}
