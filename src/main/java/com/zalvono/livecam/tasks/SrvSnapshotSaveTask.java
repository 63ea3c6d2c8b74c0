/*
 * Uploads one bitmap as a snapshot for a named camera. `create` is the only way to fill the
 * private fields. `doNetworkAction` then uses `getRequest` to encode the bitmap as Base64 JPEG
 * with its size and capture time, sends it, and throws when the reply carries an error code.
 */
package com.zalvono.livecam.tasks;

import android.graphics.Bitmap;
import android.util.Base64;

import com.zalvono.livecam.net.sswebapi.ApiSrvSnapshot;
import com.zalvono.livecam.net.sswebapi.SSApiRequest;
import com.zalvono.livecam.vos.BasicVo;
import com.zalvono.livecam.vos.ErrorCodeVo;

import java.io.ByteArrayOutputStream;
import java.util.Date;

public class SrvSnapshotSaveTask extends NetworkTask<Void, Void, BasicVo>{

    private String mCamName;
    private long mCreatedTm;
    private Bitmap mBitmap;

    /**
     * The bitmap must not be null, because `getRequest` calls methods on it without a check.
     */
    public static SrvSnapshotSaveTask create(String camName, Date time, Bitmap bmp) {
        SrvSnapshotSaveTask task = new SrvSnapshotSaveTask();
        task.setCamName(camName);
        task.setTime(time);
        task.setBitmap(bmp);
        return task;
    }

    private void setCamName(String camName) {
        mCamName = camName;
    }

    private void setTime(Date time) {
        // A null time falls back to the current clock. The value is stored in whole seconds, for
        // example 12,345 ms becomes 12.
        time = time != null? time : new Date(System.currentTimeMillis());
        mCreatedTm = time.getTime() / 1000;
    }

    private void setBitmap(Bitmap bmp) {
        mBitmap = bmp;
    }

    @Override
    protected BasicVo doNetworkAction() throws Exception{

        ApiSrvSnapshot<BasicVo> request = getRequest();

        BasicVo vo = request.call();

        if(vo != null) {
            ErrorCodeVo errorVo = vo.getError();
            if (errorVo != null) {
                throw SSApiRequest.ErrorException.fromId(errorVo.getCode());
            }
        }

        return vo;
    }

    private ApiSrvSnapshot<BasicVo> getRequest() {

        ApiSrvSnapshot<BasicVo> api = new ApiSrvSnapshot<>(BasicVo.class);

        // convert bitmap to bytes
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 100 gives the least compression, so the upload is as large as JPEG allows for
        // this image.
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();
        // `NO_WRAP` keeps the Base64 text on one line with no line breaks inside the parameter.
        String encoded = Base64.encodeToString(byteArray, Base64.NO_WRAP);

        api.setApiName("SYNO.SurveillanceStation.SnapShot")
                .setApiMethod("Save")
                .setApiVersion(1)
                .putParam("width", Integer.toString(mBitmap.getWidth()))
                .putParam("height", Integer.toString(mBitmap.getHeight()))
                .putParam("byteSize", Long.toString(byteArray.length))
                .putParam("createdTm", Long.toString(mCreatedTm))
                .putParam("camName", mCamName)
                .putParam("imageData", encoded);

        return api;
    }
}
