/*
 * Fills the form parameters of one register.php call and pairs them with the Gson class its reply
 * is read into, via SnsRequestCall. Every setAs* writes an action parameter plus its own fields
 * through put, which leaves out null values, so a token whose data is missing simply sends no
 * token. The parameters build up in the single list inherited from SnsRequest, so a second setAs*
 * call on the same instance adds its parameters after the first call's.
 */
package com.zalvono.sylib.syapi.sns.request;

import com.zalvono.sylib.syapi.sns.SnsDeviceInfo;
import com.zalvono.sylib.syapi.sns.response.SnsPairInfoResponseVo;
import com.zalvono.sylib.syapi.sns.response.SnsPairResponseVo;
import com.zalvono.sylib.syapi.sns.response.SnsResponseVo;
import com.zalvono.sylib.syapi.webapi.vos.response.PersonalNotificationTokenGetResponseVo;

/**
 * Parameters of the SNS server's register.php: one of pair info, pair (per push service), unpair and
 * unpair all. Each setAs* fills this request and returns it with its reply type.
 */
public class SnsRegisterRequest extends SnsRequest {

    /**
     * Asks for the pairing state of the device with this uuid under the token, and the reply is
     * read as SnsPairInfoResponseVo.
     */
    public SnsRequestCall<SnsRegisterRequest, SnsPairInfoResponseVo> setAsPairInfo(
            PersonalNotificationTokenGetResponseVo token, String uuid) {
        put("action", "pair_info");
        put("token", token.getToken());
        put("uuid", uuid);
        return new SnsRequestCall<>(this, SnsPairInfoResponseVo.class);
    }

    /**
     * The four pair variants differ only in the service value they pass to setAsPair: gcm, baidu,
     * xiaomi or xinge.
     */
    public SnsRequestCall<SnsRegisterRequest, SnsPairResponseVo> setAsPairGCM(PersonalNotificationTokenGetResponseVo token,
            String packageName, String uuid, String registrationId, SnsDeviceInfo deviceInfo) {
        return setAsPair("gcm", token, packageName, uuid, registrationId, deviceInfo);
    }

    public SnsRequestCall<SnsRegisterRequest, SnsPairResponseVo> setAsPairBaidu(PersonalNotificationTokenGetResponseVo token,
            String packageName, String uuid, String registrationId, SnsDeviceInfo deviceInfo) {
        return setAsPair("baidu", token, packageName, uuid, registrationId, deviceInfo);
    }

    public SnsRequestCall<SnsRegisterRequest, SnsPairResponseVo> setAsPairXiaomi(PersonalNotificationTokenGetResponseVo token,
            String packageName, String uuid, String registrationId, SnsDeviceInfo deviceInfo) {
        return setAsPair("xiaomi", token, packageName, uuid, registrationId, deviceInfo);
    }

    public SnsRequestCall<SnsRegisterRequest, SnsPairResponseVo> setAsPairXinge(PersonalNotificationTokenGetResponseVo token,
            String packageName, String uuid, String registrationId, SnsDeviceInfo deviceInfo) {
        return setAsPair("xinge", token, packageName, uuid, registrationId, deviceInfo);
    }

    public SnsRequestCall<SnsRegisterRequest, SnsResponseVo> setAsUnPair(PersonalNotificationTokenGetResponseVo token,
            String packageName, String uuid) {
        put("action", "unpair");
        put("token", token.getToken());
        put("package", packageName);
        put("uuid", uuid);
        return new SnsRequestCall<>(this, SnsResponseVo.class);
    }

    /**
     * Unlike the other actions, unpair all sends no token, only the package and uuid.
     */
    public SnsRequestCall<SnsRegisterRequest, SnsResponseVo> setAsUnPairAll(String packageName, String uuid) {
        put("action", "unpair_all");
        put("package", packageName);
        put("uuid", uuid);
        return new SnsRequestCall<>(this, SnsResponseVo.class);
    }

    /**
     * Shared body of the pair variants. For example, setAsPairXiaomi yields action=pair and
     * service=xiaomi, then token, package, uuid, registration_id, device_name and os_version, with
     * any null one dropped, and the reply is read as SnsPairResponseVo with its target_id.
     */
    private SnsRequestCall<SnsRegisterRequest, SnsPairResponseVo> setAsPair(String service, PersonalNotificationTokenGetResponseVo token,
            String packageName, String uuid, String registrationId, SnsDeviceInfo deviceInfo) {
        put("action", "pair");
        put("service", service);
        put("token", token.getToken());
        put("package", packageName);
        put("uuid", uuid);
        put("registration_id", registrationId);
        put("device_name", deviceInfo.getName());
        put("os_version", deviceInfo.getOsVersion());
        return new SnsRequestCall<>(this, SnsPairResponseVo.class);
    }
}
