package com.zalvono.lib.net;

/**
 * A transfer that the server answered with a status outside 2xx.
 */
public class ConnectionException extends Exception {

    public ConnectionException(String message, String src, int statusCode, String reason) {
        super(message + " (" + src + ": HTTP " + statusCode + " " + reason + ")");
    }
}
