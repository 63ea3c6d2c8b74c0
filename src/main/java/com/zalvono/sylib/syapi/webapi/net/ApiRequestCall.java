package com.zalvono.sylib.syapi.webapi.net;

import com.zalvono.sylib.syapi.webapi.net.exceptions.NoApiException;

import java.io.IOException;

/**
 * One web API request, ready to be sent, whose JSON reply becomes a Result.
 */
public interface ApiRequestCall<Result> {
    Result call() throws NoApiException, IOException;
}
