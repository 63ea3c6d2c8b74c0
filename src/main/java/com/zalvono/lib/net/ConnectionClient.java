/*
 * Wraps a DefaultHttpClient configured with a user agent, HTTP/1.1, a connection limit, three
 * retries, 2-minute timeouts and a request interceptor that installs basic authentication
 * preemptively. execute adds its own Basic Authorization header once setAuthorizationInfo has
 * enabled it, and it aborts the request when it fails. doPut uploads a progress-reporting entity
 * and returns the response body. doGet downloads into a local file, choosing a name that does not
 * already exist. Both report progress through the optional OnProgressUpdate and OnProgressFinish
 * listeners. release shuts down the connection manager on a new thread.
 */
package com.zalvono.lib.net;

import com.zalvono.lib.util.Base64;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class ConnectionClient {

	/**
	 * This and MAX_CONNECTIONS are mutable statics that are read when a client is built, so
	 * changing them affects only clients created afterwards.
	 */
	public static String USER_AGENT = "Synology Inc.";
	public static int MAX_CONNECTIONS = 100;
	public static final String AUTHORIZATION = "Authorization";

	/**
	 * Only setAuthorizationInfo sets this, and nothing here resets it.
	 */
	private boolean mEnabledAuthorization = false;
	private DefaultHttpClient mHttpClient = null;

	private OnProgressUpdate mOnProgressUpdate = null;
	private OnProgressFinish mOnProgressFinish = null;
	
	public interface OnProgressUpdate {
		void update(long bytes, String message);
	}
	
	public interface OnProgressFinish {
		void update(int status, String message);
	}

	public ConnectionClient() {
		this(null);
	}

	public ConnectionClient(SchemeRegistry scheme) {
		this(scheme, USER_AGENT);
	}

	public ConnectionClient(SchemeRegistry scheme, String userAgent) {
		this(scheme, userAgent, null);
	}

	public ConnectionClient(SchemeRegistry scheme, String userAgent, HttpParams params) {
		this.mHttpClient = getHttpClient(scheme, userAgent, params);
		// 1000 * 60 * 2 = 120000 ms, which is applied to both the connect timeout and the socket
		// timeout.
		this.setConnectionTimeout(1000 * 60 * 2); // Default connection timeout is 2 minutes
	}

	public static ConnectionClient getClient(SchemeRegistry scheme) {
		return new ConnectionClient(scheme, USER_AGENT, null);
	}

	public static ConnectionClient getClient(SchemeRegistry scheme, HttpParams params) {
		return new ConnectionClient(scheme, USER_AGENT, params);
	}

	public static ConnectionClient getClient(SchemeRegistry scheme, String userAgent) {
		return new ConnectionClient(scheme, userAgent, null);
	}

	public static ConnectionClient getClient(SchemeRegistry scheme, String userAgent,
			HttpParams params) {
		return new ConnectionClient(scheme, userAgent, params);
	}

	/**
	 * Generate the default {@link HttpParams} which are used when no
	 * {@link HttpParams} is specified.
	 * 
	 * @return generated default {@link HttpParams}
	 */
	public static HttpParams getDefaultHttpParams() {
		HttpParams params = new BasicHttpParams();

		// Limit the total number of connections to MAX_CONNECTIONS.
		ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS);
		// We turn on HttpVersion 1.1 in the HTTP header. Therefore, our HTTP
		// server must support HTTP 1.1.
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		return params;
	}

	/**
	 * Generate the HttpClient Object.
	 * 
	 * @param scheme
	 *            a scheme registry
	 * @param userAgent
	 *            the user agent to set
	 * @param params
	 *            the parameters to set to DefaultHttpclient
	 * @return The Generated client.
	 */
	private static DefaultHttpClient getHttpClient(SchemeRegistry scheme, String userAgent,
			HttpParams params) {

		DefaultHttpClient ret = null;
		// Caller-supplied params are modified in place, because the user agent is written into
		// them.
		if (params == null) {
			params = getDefaultHttpParams();
		}

		HttpProtocolParams.setUserAgent(params, userAgent);

		if (scheme == null) {
			ret = new DefaultHttpClient(params);
		} else {
			// With a scheme registry, a ThreadSafeClientConnManager lets several threads share the
			// client, up to the configured total connection count.
			ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(params, scheme);
			ret = new DefaultHttpClient(connManager, params);
		}

		// Retry a failed request at most three times.
		ret.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));

		// Add a request interceptor to preemptively set basic authentication
		// credentials.
		ret.addRequestInterceptor(new HttpRequestInterceptor() {
			// Running first in the interceptor chain, this installs BasicScheme with the stored
			// credentials when no auth scheme is set yet, so the first request carries them
			// without waiting for a 401 challenge. Credentials stored under ANY_HOST and ANY_PORT
			// also match the exact target scope looked up here.
			public void process(final HttpRequest request, final HttpContext context)
					throws HttpException, IOException {
				AuthState authState = (AuthState) context
						.getAttribute(ClientContext.TARGET_AUTH_STATE);
				CredentialsProvider credsProvider = (CredentialsProvider) context
						.getAttribute(ClientContext.CREDS_PROVIDER);
				HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

				// If not auth scheme has been initialized yet
				if (authState.getAuthScheme() == null) {
					AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
					Credentials creds = credsProvider.getCredentials(authScope);
					// If credentials present, set them
					if (creds != null) {
						authState.setAuthScheme(new BasicScheme());
						authState.setCredentials(creds);
					}
				}
			}

		}, 0 /* position in the processing list: first */);

		return ret;
	}

	/**
	 * set connection and socket timeout
	 * 
	 * @param milliseconds
	 */
	public void setConnectionTimeout(int milliseconds) {
		if (null != this.mHttpClient) {
			// The client's own params object is updated and then set back on the client.
			HttpParams params = this.mHttpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, milliseconds);
			HttpConnectionParams.setSoTimeout(params, milliseconds);
			this.mHttpClient.setParams(params);
		}
	}

	public void setAuthorizationInfo(String username, String password) {
		// A null username or password leaves the previous authorization state unchanged.
		if ((username == null) || (password == null)) {
			return;
		}

		UsernamePasswordCredentials defaultcreds = new UsernamePasswordCredentials(username,
				password);
		// The ANY scope means these credentials apply to every host and port.
		this.mHttpClient.getCredentialsProvider().setCredentials(
				new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), defaultcreds);
		this.mEnabledAuthorization = true;
	}

	/**
	 * Execute the request, aborting it when it fails.
	 * 
	 * @param httpBaseRequest
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public HttpResponse execute(HttpRequestBase httpBaseRequest) throws ClientProtocolException,
			IOException {
		HttpResponse httpResponse = null;
		try {
			if (this.mEnabledAuthorization) {
				Credentials cred = this.mHttpClient.getCredentialsProvider().getCredentials(
						AuthScope.ANY);
				// The header is built by hand: "u:p" Base64-encodes to "dTpw", so the header
				// becomes "Basic dTpw". The bytes come from the platform default charset.
				String temp = cred.getUserPrincipal().getName() + ":" + cred.getPassword();
				temp = new String(temp.getBytes());
			
				temp = "Basic " + new String(Base64.byteArrayToBase64(temp.getBytes()));
				// setHeader replaces any Authorization header already on the request.
				httpBaseRequest.setHeader(AUTHORIZATION, temp);
			}
			httpResponse = this.mHttpClient.execute(httpBaseRequest);
		} catch (ClientProtocolException e) {
			// Aborting frees the connection, and the same exception is then rethrown to the
			// caller.
			httpBaseRequest.abort();
			throw e;
		} catch (IOException e) {
			httpBaseRequest.abort();
			throw e;
		}

		return httpResponse;
	}
	
	public String doPut(String src, String dst, NotifierHttpPutEntity data) throws ConnectionException,
			IOException, TransferCancelException {
		return doPut(src, dst, data, false);
	}
	
	public String doPut(String src, String dst, NotifierHttpPutEntity data, boolean isRelease) throws ConnectionException,
			IOException, TransferCancelException {
		
		// In doPut, dst is the target URL and src serves only as a label in progress reports and
		// errors.
		HttpPut putRequest = new HttpPut(dst);
		// The listener is attached before execute, so progress is reported while the entity is
		// being sent.
		data.setOnProgressUpdate(new ProgressUpdateListener() {
			public void onProgressUpdate(long transferred, String src) {
				if(mOnProgressUpdate != null){
					mOnProgressUpdate.update(transferred, src);
				}
			}
		});
		putRequest.setEntity(data);
		HttpResponse response = this.execute(putRequest);
		StatusLine status = response.getStatusLine();
		// Any status outside 2xx aborts the request and throws ConnectionException carrying the
		// code and reason phrase.
		if (!isGoodResponse(status.getStatusCode())) {
			putRequest.abort();
			throw new ConnectionException("Failed to move from source: " + src + " to destination: "
					+ dst, src, status.getStatusCode(), status.getReasonPhrase());
		} else {
			if(mOnProgressFinish != null){
				mOnProgressFinish.update(HttpStatus.SC_OK, src);
			}
		}
		
		// The body is read before an optional release, because release shuts down the connections
		// that the body would be read through.
		String result = EntityUtils.toString(response.getEntity());
		if (isRelease) {
			this.release();
		}

		return result;
	}

	public String doGet(String src, String dst, NotifierHttpGetEntity data)
			throws ConnectionException, IOException, IllegalStateException, TransferCancelException {
		return doGet(src, dst, data, false);
	}

	public String doGet(String src, String dst, NotifierHttpGetEntity data, boolean isRelease)
			throws ConnectionException, IOException, IllegalStateException, TransferCancelException {

		// In doGet the roles are reversed: src is the URL and dst is the local path.
		HttpGet getRequest = new HttpGet(src);
		HttpResponse response = this.execute(getRequest);
		String outResult;
		File dstFile = new File(dst);

		// If file exists, change file name
		int count = 1;
		// The suffix is always built from the original dst and placed before the last dot: if
		// "photo.jpg" and "photo-1.jpg" both exist, the file is saved as "photo-2.jpg".
		while (dstFile.exists()) {
			String postFix = "-" + String.valueOf(count++);
			String filePath = dst;
			int lastDotPos = dst.lastIndexOf('.');
			if (-1 != lastDotPos) { // found dot
				String extension = dst.substring(lastDotPos);
				filePath = dst.substring(0, lastDotPos) + postFix + extension;
			} else {
				filePath = dst + postFix;
			}
			dstFile = new File(filePath);
		}
		
		StatusLine status = response.getStatusLine();

		if (!isGoodResponse(status.getStatusCode())) {
			getRequest.abort();
			throw new ConnectionException("Failed to move from source: " + src + " to destination: "
					+ dst, src, status.getStatusCode(), status.getReasonPhrase());
		} else {

			data.setOnProgressUpdate(new ProgressUpdateListener() {
				public void onProgressUpdate(long transferred, String src) {
					if(mOnProgressUpdate != null){
						mOnProgressUpdate.update(transferred, src);
					}
				}
			});
			
			try {
				data.writeTo(response.getEntity().getContent(), dstFile);
			} finally {
				if(mOnProgressFinish != null){
					mOnProgressFinish.update(HttpStatus.SC_OK, src);
				}
				
				if (isRelease) {
					this.release();
				}
			}

			// A successful download returns an empty string rather than a body.
			outResult = "";
		}

		return outResult;
	}

	/**
	 * Setting user's credentials to the HttpClient instance.
	 * 
	 * @param authScope
	 *            the authentication scope to set.
	 * @param cred
	 *            the credentials to set
	 */
	public void setCredentials(AuthScope authScope, UsernamePasswordCredentials cred) {
		this.mHttpClient.getCredentialsProvider().setCredentials(authScope, cred);
	}

	/**
	 * Get user's credentials from the HttpClient instance.
	 * 
	 * @param authScope
	 *            the authentication scope to get from.
	 */
	public Credentials getCredentials(AuthScope authScope) {
		return this.mHttpClient.getCredentialsProvider().getCredentials(authScope);
	}

	/**
	 * Shuts down the connection manager on a new thread. This will close all
	 * connections, whether they are currently used or not.
	 */
	public void release() {
		if(mHttpClient != null){
			// The method returns before shutdown completes. mHttpClient stays non-null, so calling
			// release again starts another shutdown.
			new Thread(new Runnable(){
				public void run(){
					mHttpClient.getConnectionManager().shutdown();
				}
			}).start();
		}
	}

	/**
	 * set update listener.
	 * 
	 * @param listener
	 */
	public void setOnProgressUpdate(OnProgressUpdate listener) {
		this.mOnProgressUpdate = listener;
	}
	
	/**
	 * set finish listener.
	 * 
	 * @param listener
	 */
	public void setOnProgressFinish(OnProgressFinish listener) {
		this.mOnProgressFinish = listener;
	}

	/*
	 * Convenience function for checking the HTTP status code.
	 */
	public static boolean isGoodResponse(int resCode) {
		// Accepts exactly 200 through 299 inclusive.
		return (resCode >= 200) && (resCode <= 299);
	}

}
