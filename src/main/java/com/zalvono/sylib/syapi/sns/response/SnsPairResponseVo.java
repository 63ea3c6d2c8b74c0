package com.zalvono.sylib.syapi.sns.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to a pair request: the id under which the SNS server now reaches this device.
 */
public class SnsPairResponseVo extends SnsResponseVo {
    @SerializedName("target_id")
    private Long targetId;

    public Long getTargetId() {
        return targetId;
    }
}
