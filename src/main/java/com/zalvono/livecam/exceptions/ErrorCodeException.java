/*
 * Carries a Common.ErrInfo code through IOException-based call paths. Two optional string
 * parameters are set after construction; the message stays null, and each parameter stays null
 * until its setter runs.
 */
package com.zalvono.livecam.exceptions;

import com.zalvono.livecam.misc.Common;

import java.io.IOException;

public class ErrorCodeException extends IOException {
	private static final long serialVersionUID = -8296131960299360034L;

	private Common.ErrInfo errInfo;
	private String errorParam1;
	private String errorParam2;

	public ErrorCodeException(Common.ErrInfo errInfo) {
		super();
		this.errInfo = errInfo;
	}

	public Common.ErrInfo getErrInfo() {
		return this.errInfo;
	}

	public void setErrorParam1(String errorParam1) {
		this.errorParam1 = errorParam1;
	}

	public void setErrorParam2(String errorParam2) {
		this.errorParam2 = errorParam2;
	}

	public String getErrorParam1() {
		return this.errorParam1;
	}

	public String getErrorParam2() {
		return this.errorParam2;
	}
}
