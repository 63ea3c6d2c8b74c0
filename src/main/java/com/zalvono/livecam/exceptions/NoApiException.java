/*
 * Signals an unsupported API name, method or version. The message is the detail prefixed with a
 * phrase chosen by the type, so NOT_SUPPORT_VERSION with detail "3" gives "Unsupported API
 * version: 3".
 */
package com.zalvono.livecam.exceptions;

import java.io.IOException;

public class NoApiException extends IOException {
	private static final long serialVersionUID = 7364257652086595682L;

	public enum NoAPIErrType {
		NO_SUCH_API, NO_SHCH_METHOD, NOT_SUPPORT_VERSION
	}

	public NoApiException(NoAPIErrType type, String detail) {
		super(getErrorPrefix(type) + detail);
	}

	private static String getErrorPrefix(NoAPIErrType type) {
		switch (type) {
			case NO_SUCH_API:
				return "Unsupported API name: ";
			case NO_SHCH_METHOD:
				return "Unsupported API method: ";
			case NOT_SUPPORT_VERSION:
				return "Unsupported API version: ";
			default:
				return "";
		}
	}
}
