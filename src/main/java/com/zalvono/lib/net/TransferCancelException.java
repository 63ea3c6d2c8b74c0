package com.zalvono.lib.net;

import java.io.IOException;

/**
 * A transfer stopped because its thread was interrupted.
 */
public class TransferCancelException extends IOException {

    public TransferCancelException() {
        super("transfer cancelled");
    }
}
