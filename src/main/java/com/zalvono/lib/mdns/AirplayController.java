/*
 * Sends photos over HTTP to an AirPlay receiver whose host and port come from an MDNSServiceInfo.
 * sendPhotoToAirplay PUTs the raw bytes to the "photo" path, using a DefaultHttpClient that is
 * created on first use and then kept. stopPhoto POSTs to "stop" and then shuts down and drops that
 * client, so the next send builds a fresh one. A password is optional; when set, it is registered
 * as credentials for the user "AirPlay", scoped to the receiver's host and port.
 */
package com.zalvono.lib.mdns;

import android.os.HandlerThread;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class AirplayController {
	private static final String sAgent = "Synology DSphoto+";
	private static final String sEncoding = "gzip";
	AbstractHttpClient mClient;
	
	HandlerThread mHandlerThread = new HandlerThread("http");
	/**
	 * The constructor always overwrites this default.
	 */
	private int mPort= 7000;
	private String mIp;
	private String mPassword = null;
	private static final String USERNAME_AIRPLAY="AirPlay";
	private String mUser = USERNAME_AIRPLAY;
	
	public AirplayController(MDNSServiceInfo info){
		mIp = info.getHostAddress();
		mPort = info.getPort();
	}
	
	public void setPassword(String password){
		mPassword = password;
	}
	
	public void resetPassword(){
		mPassword = null;
	}
	
	private HttpClient setupClient(){
		
		// The client is created lazily and reused until stopPhoto clears it.
		if(mClient == null){
			mClient = new DefaultHttpClient();
		}
		
		return mClient;
	}
	
	public boolean sendPhotoToAirplay(byte [] data)throws ClientProtocolException, IOException{
		boolean ret = false;
		String url = String.format("http://%s:%d/%s", mIp,mPort, "photo");
		HttpPut request = new HttpPut(url);
		HttpPut httpPut = new HttpPut(url);
        httpPut.setHeader("User-Agent", sAgent);
        httpPut.setHeader("Accept-Encoding", sEncoding);
        HttpResponse response;
        HttpClient client = setupClient();
        // Credentials are registered on every send while a password is set. resetPassword only
        // stops further registration and does not remove credentials the current client already
        // holds.
        if(mPassword!=null){
        	UsernamePasswordCredentials credentials=new UsernamePasswordCredentials (mUser, mPassword);
        	mClient.getCredentialsProvider().setCredentials(new AuthScope(mIp,mPort), credentials);
        }
        ByteArrayEntity dataEntity = new ByteArrayEntity(data);
        httpPut.setEntity(dataEntity);
		response = mClient.execute(httpPut);
		// Consuming the body releases the connection so the kept client can reuse it.
		response.getEntity().consumeContent();
		// Only status 200 counts as success, so a 204, for example, returns false.
		if (response.getStatusLine().getStatusCode() == 200)
            ret=true;
		else
			ret = false;
		
		return ret;
	}
	
	
	

	public void stopPhoto() throws ClientProtocolException, IOException {
		String url = String.format("http://%s:%d/%s", mIp,mPort, "stop");
		HttpResponse response;
		HttpPost request = new HttpPost(url);
		
		// Does nothing when no client exists, that is, before the first send or after a previous
		// stop.
		if (mClient != null) {
			response = mClient.execute(request);
			response.getEntity().consumeContent();
			// After shutdown the client is nulled so that setupClient builds a new one.
			mClient.getConnectionManager().shutdown();
			this.mClient = null;
		}
	}

}
