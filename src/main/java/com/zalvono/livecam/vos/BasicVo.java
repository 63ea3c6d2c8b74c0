/*
 * Base response shape: a success flag and an error object.
 */
package com.zalvono.livecam.vos;

public class BasicVo {
	private boolean success;
	private ErrorCodeVo error;
	
	public boolean isSuccess(){
		return success;
	}
	
	public ErrorCodeVo getError() {
		return error;
	}
}
