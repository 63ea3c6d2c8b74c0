package com.zalvono.sylib.syapi.webapi.net.exceptions;

/**
 * The server offers no such web API, or not in the version asked for.
 */
public class NoApiException extends Exception {
}
