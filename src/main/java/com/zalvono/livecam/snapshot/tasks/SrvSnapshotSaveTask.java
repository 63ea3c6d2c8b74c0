/*
 * Uploads one bitmap as a new snapshot. The image is compressed to JPEG at quality 100 and
 * Base64-encoded on a single line, then sent with its byte size, dimensions, camera name and
 * timestamp. create hands over the parameter object, which is read only when the task runs. The
 * parsed reply is kept in mVo, but the task itself returns nothing.
 */
package com.zalvono.livecam.snapshot.tasks;

import android.graphics.Bitmap;
import android.util.Base64;

import com.zalvono.livecam.net.sswebapi.ApiSrvSnapshot;
import com.zalvono.livecam.snapshot.vos.SrvSnapshotSaveVo;
import com.zalvono.livecam.tasks.NetworkTask;
import com.zalvono.livecam.utils.SynoUtils;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SrvSnapshotSaveTask extends NetworkTask<Void, Void, Void> {
    private static final String TAG = "SrvSnapshotSaveTask";
    private SnapshotSaveParam mParam;
    /**
     * Set only by a successful call; it stays null when no bitmap was given or when the call
     * threw.
     */
    private SrvSnapshotSaveVo mVo;

    private SrvSnapshotSaveTask(SnapshotSaveParam param) {
        mParam = param;
    }

    public static SrvSnapshotSaveTask create(SnapshotSaveParam param) {
        return new SrvSnapshotSaveTask(param);
    }

    @Override
    protected Void doNetworkAction() throws Exception {
        ApiSrvSnapshot<SrvSnapshotSaveVo> request = new ApiSrvSnapshot<>(SrvSnapshotSaveVo.class);
        List<BasicKeyValuePair> paramList = new ArrayList<>();
        byte[] imageBuf;

        // Without a bitmap no request is sent and the task returns null quietly.
        if (mParam.bitmap == null) {
            return null;
        }

        Bitmap bitmap = mParam.bitmap;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteStream);
        imageBuf = byteStream.toByteArray();

        paramList.add(new BasicKeyValuePair("width", String.valueOf(bitmap.getWidth())));
        paramList.add(new BasicKeyValuePair("height", String.valueOf(bitmap.getHeight())));
        // The text fields camName and imageData go through SynoUtils.getDoubleQuotedString, while
        // the numeric fields are sent as plain strings.
        paramList.add(new BasicKeyValuePair("camName", SynoUtils.getDoubleQuotedString(mParam.camName)));
        paramList.add(new BasicKeyValuePair("createdTm", String.valueOf(mParam.timeStamp)));
        // This is the length of the raw JPEG bytes, not of the Base64 text, which is a third
        // longer; for example, 3000 bytes encode to 4000 characters.
        paramList.add(new BasicKeyValuePair("byteSize", String.valueOf(imageBuf.length)));
        // NO_WRAP keeps the encoded image free of line breaks inside the parameter value.
        paramList.add(new BasicKeyValuePair("imageData",
                SynoUtils.getDoubleQuotedString(Base64.encodeToString(imageBuf, Base64.NO_WRAP))));

        request.setApiName("SYNO.SurveillanceStation.SnapShot")
                .setApiMethod("Save")
                .setApiVersion(1)
                .putParams(paramList);

        // The exception is printed and then rethrown, so callers still see the failure.
        try {
            mVo = request.call();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return null;
    }

    /**
     * A plain holder filled by the caller; a null bitmap makes the task do nothing.
     */
    public static class SnapshotSaveParam {
        public String camName;
        public Bitmap bitmap;
        public long timeStamp;
    }
}
