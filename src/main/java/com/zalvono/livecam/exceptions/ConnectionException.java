/*
 * Turns a caught exception into a Common.ErrInfo code for reporting. getErrInfo looks up the
 * exception's exact runtime class in a fixed, read-only table. Network and I/O classes mostly map
 * to ERR_NETWORK, security and SSL classes to ERR_SSL, ConnectionClosedException to
 * ERROR_FAILED_CONNECTION and FileNotFoundException to ERR_NORUNNING_STATION. A null argument or
 * an unlisted class yields ERROR_UNKNOWN, and unlisted classes are also logged.
 */
package com.zalvono.livecam.exceptions;

import android.accounts.NetworkErrorException;
import android.util.Log;

import com.zalvono.livecam.misc.Common;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

public class ConnectionException {
	private static final String TAG = ConnectionException.class.getSimpleName();

	/**
	 * Built once at class load by an anonymous HashMap subclass and then wrapped as unmodifiable,
	 * so later put calls on exceptionMap throw.
	 */
	private final static Map<Class<?>, Common.ErrInfo> exceptionMap = Collections
			.unmodifiableMap(new HashMap<Class<?>, Common.ErrInfo>() {
				private static final long serialVersionUID = -4206573364401739115L;

				{
					// Network
					put(ConnectException.class, Common.ErrInfo.ERR_NETWORK);
					put(ConnectionClosedException.class, Common.ErrInfo.ERROR_FAILED_CONNECTION);
					put(ConnectTimeoutException.class, Common.ErrInfo.ERR_NETWORK);
					put(NoHttpResponseException.class, Common.ErrInfo.ERR_NETWORK);
					put(SocketTimeoutException.class, Common.ErrInfo.ERR_NETWORK);
					put(SocketException.class, Common.ErrInfo.ERR_NETWORK);
					put(UnknownHostException.class, Common.ErrInfo.ERR_NETWORK);
					put(NetworkErrorException.class, Common.ErrInfo.ERR_NETWORK);
					// NoApiException, thrown when an API name, method or version is unsupported,
					// is reported as a network error.
					put(NoApiException.class, Common.ErrInfo.ERR_NETWORK);
					// File Not Found
					put(FileNotFoundException.class, Common.ErrInfo.ERR_NORUNNING_STATION);
					put(IOException.class, Common.ErrInfo.ERR_NETWORK);
					// Bad-URL
					put(NoRouteToHostException.class, Common.ErrInfo.ERR_NETWORK);
					put(IllegalArgumentException.class, Common.ErrInfo.ERR_NETWORK);
					// SSL
					put(CertificateException.class, Common.ErrInfo.ERR_SSL);
					put(SignatureException.class, Common.ErrInfo.ERR_SSL);
					put(NoSuchProviderException.class, Common.ErrInfo.ERR_SSL);
					put(InvalidKeyException.class, Common.ErrInfo.ERR_SSL);
					put(NoSuchAlgorithmException.class, Common.ErrInfo.ERR_SSL);
					put(SSLHandshakeException.class, Common.ErrInfo.ERR_SSL);
					put(SSLException.class, Common.ErrInfo.ERR_SSL);
				}
			});

	public static Common.ErrInfo getErrInfo(Exception e) {
		if (e == null) {
			return Common.ErrInfo.ERROR_UNKNOWN;
		}
		Class<?> exceptionClass = e.getClass();
		// No superclass walk happens here. SSLPeerUnverifiedException, for example, extends
		// SSLException, but it is not a key, so it gets ERROR_UNKNOWN.
		if (exceptionMap.containsKey(exceptionClass)) {
			return exceptionMap.get(exceptionClass);
		}
		Log.e(TAG, "get an unknown error", e);
		return Common.ErrInfo.ERROR_UNKNOWN;
	}
}
