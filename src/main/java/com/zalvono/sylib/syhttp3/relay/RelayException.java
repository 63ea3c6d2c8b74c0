package com.zalvono.sylib.syhttp3.relay;

import java.io.IOException;

/**
 * A failure of the relay service, with its error number (19: tunnel disabled).
 */
public class RelayException extends IOException {
    private final int mErrno;

    public RelayException(int errno, String message) {
        super(message);
        mErrno = errno;
    }

    public int getErrno() {
        return mErrno;
    }
}
