package com.zalvono.lib.net;

import org.apache.http.conn.scheme.SchemeRegistry;

/**
 * Holding the object's basic information, source URL and dest file path.
 */
public class NetDownloadItem{

	/** Source URL */
	private String mSrcPath = null;

	/** Dest file path */
	private String mDstPath = null;
	
	/** Content size */
	private long mSize = 0;
	
	/** Scheme registry **/
	private SchemeRegistry mScheme = null;

	public NetDownloadItem(String src, String dst, long size, SchemeRegistry scheme) {
		this.mSrcPath = src;
		this.mDstPath = dst;
		this.mSize = size;
		this.mScheme = scheme;
	}

	public String getSrcPath() {
		return this.mSrcPath;
	}

	public String getDstPath() {
		return this.mDstPath;
	}

	public long getSize() {
		return this.mSize;
	}
	
	public SchemeRegistry getSchemeRegistry() {
		return this.mScheme;
	}
}
