/*
 * Builds the exceptions of the SNS pairing flow through named factory methods, each with a fixed
 * message. The four that report a missing value or a failed reply carry no cause, while the two
 * for failed web API and SNS requests wrap the exception that stopped them.
 */
package com.zalvono.sylib.syapi.sns;

/**
 * A step of the SNS pairing flow failed.
 */
public class SnsException extends Exception {

    private SnsException(String message, Throwable cause) {
        super(message, cause);
    }

    public static SnsException generateInstance_NoToken() {
        return new SnsException("no notification token", null);
    }

    public static SnsException generateInstance_NoTargetId() {
        return new SnsException("no target id from the SNS server", null);
    }

    public static SnsException generateInstance_NoSnsClient() {
        return new SnsException("no SNS client", null);
    }

    public static SnsException generateInstance_ErrorInResult() {
        return new SnsException("the server reported a failure", null);
    }

    public static SnsException generateInstance_ErrorInDoWebApi(Exception e) {
        return new SnsException("web API request failed", e);
    }

    public static SnsException generateInstance_ErrorInSnsRequest(Exception e) {
        return new SnsException("SNS request failed", e);
    }
}
