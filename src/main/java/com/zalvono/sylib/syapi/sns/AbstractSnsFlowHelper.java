package com.zalvono.sylib.syapi.sns;

import android.text.TextUtils;
import android.util.Log;

import com.zalvono.sylib.syapi.sns.request.SnsRegisterRequest;
import com.zalvono.sylib.syapi.sns.request.SnsRequest;
import com.zalvono.sylib.syapi.sns.request.SnsRequestCall;
import com.zalvono.sylib.syapi.sns.response.SnsPairInfoResponseVo;
import com.zalvono.sylib.syapi.sns.response.SnsPairResponseVo;
import com.zalvono.sylib.syapi.sns.response.SnsResponseVo;
import com.zalvono.sylib.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylib.syapi.webapi.net.exceptions.NoApiException;
import com.zalvono.sylib.syapi.webapi.vos.response.BasicResponseVo;
import com.zalvono.sylib.syapi.webapi.vos.response.PersonalNotificationTokenGetResponseVo;

import java.io.IOException;

/**
 * It is a helper to provide the flow to pair/unpair SNS server. It defines basic flow to pair/unpair SNS server, and
 * hide/provide some interface to let the extend class to customize its pair flow.
 */

abstract class AbstractSnsFlowHelper {
    private static final String TAG = AbstractSnsFlowHelper.class.getSimpleName();

    private static final String PATH_REGISTER = "register.php";

    // application package name
    protected String mPackage;

    // information we get from the token get response
    private PersonalNotificationTokenGetResponseVo mToken;
    // is SNS server already pair for target id
    private boolean mIsSnsPaired = false;
    // targetId we get from the SNS pair response
    private Long mTargetId;

    /**
     * Constructor
     * @param packageName package name, used to distinguish different client applications
     */
    public AbstractSnsFlowHelper(String packageName) {
        mPackage = packageName;
    }

    abstract protected SnsClient generateSnsClient();
    abstract protected ApiRequestCall<PersonalNotificationTokenGetResponseVo> generateTokenGetRequest();
    abstract protected ApiRequestCall<BasicResponseVo> generateMobilePairRequest(long inputTargetId) throws SnsException;

    /**
     * Check if targetId is paired with SNS server.
     *
     * @return a SNS pair status result
     */
    abstract public boolean requestQueryPairStat() throws SnsException;

    /**
     * Requests the notification token if none is held yet, and fails if no successful token is available.
     */
    private void makeSureToken() throws SnsException {
        // The token is fetched only when none is cached. requestToUnPair and requestToUnPairAll
        // clear it, so the next unpair fetches a new one.
        if (null == mToken) {
            mToken = requestTokenGet();
        }
        if (null == mToken) {
            throw SnsException.generateInstance_NoToken();
        }
        // An unsuccessful token stays cached, so later calls keep failing here without a new
        // request until an unpair clears mToken.
        if (!mToken.isSuccess()) {
            throw SnsException.generateInstance_NoToken();
        }
    }

    /**
     * Requests the SNS server to pair and keeps the target id it returns.
     */
    protected void makeSureTargetId() throws SnsException {
        // Unlike the token, the target id is requested again on every call and overwrites the
        // previous one.
        mTargetId = requestToGetTargetId();
        if (null == mTargetId) {
            throw SnsException.generateInstance_NoTargetId();
        }
    }

    private SnsClient getSnsClient() throws SnsException {
        // The client is regenerated on every call. A null client is reported as NoSnsClient rather
        // than returned.
        SnsClient client = generateSnsClient();
        if (client == null) {
            throw SnsException.generateInstance_NoSnsClient();
        }
        return client;
    }

    public void requestSnsPairInfo() throws SnsException {
        PersonalNotificationTokenGetResponseVo tokenResponse;
        // This takes a fresh token and ignores the cached mToken.
        tokenResponse = requestTokenGet();
        if (!tokenResponse.isSuccess()) {
            throw SnsException.generateInstance_ErrorInResult();
        }
        SnsRequestCall<SnsRegisterRequest, SnsPairInfoResponseVo> infoRequest = generatePairInfo(tokenResponse);
        SnsPairInfoResponseVo response = doSnsRequest(tokenResponse.getSite(), infoRequest);
    }

    /**
     * Gets a new target id from the SNS server, then requests the mobile pair with it.
     *
     * @return true for successful pair; false for failure
     */
    private boolean internallyRequestPair() throws SnsException {
        // 1. get target id from SNS server.
        makeSureTargetId();

        BasicResponseVo pairResponse;
        // mTargetId is non-null here because makeSureTargetId throws otherwise; it is unboxed to
        // long for the call.
        pairResponse = requestToPair(mTargetId);
        if (!pairResponse.isSuccess()) {
            throw SnsException.generateInstance_ErrorInResult();
        }

        // Every failure has already thrown, so a normal return is always true.
        return pairResponse.isSuccess();
    }

    /**
     * 1.register.php
     *
     * @return true for successful unpair; false for failure
     */
    private boolean internallyRequestUnPair() throws SnsException {
        // The unpair request and its URL both need a successful token, which supplies the site.
        makeSureToken();

        SnsResponseVo unPairResponse;
        SnsRequestCall<SnsRegisterRequest, SnsResponseVo> unPairRequest = generateUnPair(mToken);
        unPairResponse = doSnsRequest(mToken.getSite(), unPairRequest);
        if (!unPairResponse.isSuccess()) {
            throw SnsException.generateInstance_ErrorInResult();
        }
        return unPairResponse.isSuccess();
    }

    /**
     * 1.register.php
     *
     * @return always true; failures are only logged
     */
    private boolean internallyRequestUnPairAll() {
        // Only SnsException is caught and logged; runtime exceptions still propagate.
        try {
            makeSureToken();

            SnsRequestCall<SnsRegisterRequest, SnsResponseVo> unPairRequest = generateUnPairAll();
            doSnsRequest(mToken.getSite(), unPairRequest);
        } catch (SnsException e) {
            Log.e(TAG, "internallyRequestUnPairAll() failed: ", e);
        }

        return true;
    }

    /**
     * public directly pair API and should maintain mIsSnsPaired
     *
     * @return true if paired
     * @throws SnsException
     */
    public boolean requestToPair() throws SnsException {
        // Ask the server first so an existing pairing is not requested again.
        mIsSnsPaired = requestQueryPairStat();
        if (!mIsSnsPaired) {
            mIsSnsPaired = internallyRequestPair();
        }
        return mIsSnsPaired;
    }

    /**
     * public directly unpair API and should maintain mIsSnsPaired
     *
     * @return true for successful unpair
     * @throws SnsException
     */
    public boolean requestToUnPair() throws SnsException {
        // If this throws, the cached token, target id and paired flag are left as they were.
        boolean result = internallyRequestUnPair();
        // Reset after a successful unpair so the next flow starts from a fresh token and target
        // id.
        mIsSnsPaired = false;
        mTargetId = null;
        mToken = null;
        return result;
    }

    /**
     * public directly unpair all API and should maintain mIsSnsPaired
     *
     * @return always true
     * @throws SnsException
     */
    public boolean requestToUnPairAll() throws SnsException {
        // internallyRequestUnPairAll swallows SnsException, so the state below is always reset.
        boolean result = internallyRequestUnPairAll();
        mIsSnsPaired = false;
        mTargetId = null;
        mToken = null;
        return result;
    }

    private Long requestToGetTargetId() throws SnsException {
        // Each target id request fetches its own token rather than using mToken.
        PersonalNotificationTokenGetResponseVo tokenResponse = requestTokenGet();
        if (tokenResponse == null || !tokenResponse.isSuccess()) {
            throw SnsException.generateInstance_ErrorInResult();
        }

        SnsRequestCall<SnsRegisterRequest, SnsPairResponseVo> pairRequest = generatePair(tokenResponse);
        SnsPairResponseVo pairResponse = doSnsRequest(tokenResponse.getSite(), pairRequest);
        // Null means the server reported failure; makeSureTargetId turns that into NoTargetId.
        return pairResponse.isSuccess() ? pairResponse.getTargetId() : null;
    }

    private PersonalNotificationTokenGetResponseVo requestTokenGet() throws SnsException {
        return doWebApiRequest(generateTokenGetRequest());
    }

    private BasicResponseVo requestToPair(long targetId) throws SnsException {
        BasicResponseVo pairResponse = doWebApiRequest(generateMobilePairRequest(targetId));
        if (!pairResponse.isSuccess()) {
            throw SnsException.generateInstance_ErrorInResult();
        }
        return pairResponse;
    }

    protected SnsPairInstance generateSnsPairInstance() throws SnsException {
        // mTargetId is null before a pair or after an unpair.
        return new SnsPairInstance(mPackage, mTargetId);
    }

    protected SnsDeviceInfo generateSnsPairClient() throws SnsException {
        return getSnsClient().generateSnsPairClient();
    }

    protected String getUUID() throws SnsException {
        return getSnsClient().getUUID();
    }

    public String getRegistrationId() throws SnsException {
        return getSnsClient().getRegistrationId();
    }

    private int getServiceProvider() throws SnsException {
        return getSnsClient().getServiceProvider();
    }

    protected <ResultVo extends BasicResponseVo> ResultVo doWebApiRequest(ApiRequestCall<ResultVo> requestCall) throws SnsException {
        ResultVo result;
        try {
            result = getSnsClient().doWebApiRequest(requestCall);
        } catch (NoApiException | IOException e) {
            Log.e(TAG, "doWebApiRequest() failed: ", e);
            e.printStackTrace();
            throw SnsException.generateInstance_ErrorInDoWebApi(e);
        }
        return result;
    }

    private <RequestParamsType extends SnsRequest, ResponseType extends SnsResponseVo> ResponseType doSnsRequest(
            String site, SnsRequestCall<RequestParamsType, ResponseType> requestCall) throws SnsException {
        // check empty url
        if (TextUtils.isEmpty(site)) {
            // The site comes from the token response, so an empty site is reported as a missing
            // token.
            throw SnsException.generateInstance_NoToken();
        }
        // generate URL
        String urlSpec;
        // Avoids a doubled or missing slash: "abc/" and "abc" both become "abc/register.php".
        if (site.endsWith("/")) {
            urlSpec = site + PATH_REGISTER;
        } else {
            urlSpec = site + "/" + PATH_REGISTER;
        }
        return getSnsClient().doSnsRequest(urlSpec, requestCall);
    }

    private SnsRequestCall<SnsRegisterRequest, SnsPairInfoResponseVo> generatePairInfo(PersonalNotificationTokenGetResponseVo tokenResponse) throws SnsException {
        String uuid = getUUID();
        SnsRegisterRequest param = new SnsRegisterRequest();
        return param.setAsPairInfo(tokenResponse, uuid);
    }

    // default generation is SNS GCM
    private SnsRequestCall<SnsRegisterRequest, SnsPairResponseVo> generatePair(PersonalNotificationTokenGetResponseVo tokenResponse) throws SnsException {
        String uuid = getUUID();
        SnsRegisterRequest param = new SnsRegisterRequest();

        int serviceProvider;

        // Device info and provider both come from a newly generated client.
        SnsDeviceInfo deviceInfo = generateSnsPairClient();
        serviceProvider = getServiceProvider();

        // Provider 1 selects Baidu, 2 Xiaomi and 3 Xinge; any other value falls back to GCM.
        switch (serviceProvider) {
            case 2:
                return param.setAsPairXiaomi(tokenResponse, mPackage, uuid,
                        getRegistrationId(), deviceInfo);

            case 1:
                return param.setAsPairBaidu(tokenResponse, mPackage, uuid,
                        getRegistrationId(), deviceInfo);

            case 3:
                return param.setAsPairXinge(tokenResponse, mPackage, uuid,
                        getRegistrationId(), deviceInfo);

            default:
                return param.setAsPairGCM(tokenResponse, mPackage, uuid,
                        getRegistrationId(), deviceInfo);
        }
    }

    private SnsRequestCall<SnsRegisterRequest, SnsResponseVo> generateUnPair(PersonalNotificationTokenGetResponseVo tokenResponse) throws SnsException {
        String uuid = getUUID();
        SnsRegisterRequest param = new SnsRegisterRequest();
        return param.setAsUnPair(tokenResponse, mPackage, uuid);
    }

    private SnsRequestCall<SnsRegisterRequest, SnsResponseVo> generateUnPairAll() throws SnsException {
        String uuid = getUUID();
        SnsRegisterRequest param = new SnsRegisterRequest();
        // Unpair-all sends no token fields, only package and UUID.
        return param.setAsUnPairAll(mPackage, uuid);
    }
}
