package com.zalvono.lib.net;

import org.apache.http.conn.scheme.SchemeRegistry;

/**
 * Each image holding the image path, content size, scheme and clean cache flag.
 *
 */
public class NetImageItem{
	/** Image path */
	private String mPath = null;

	/** Content size */
	private long mSize = 0;
	
	/** Scheme registry **/
	private SchemeRegistry mScheme = null;
	
	/** Clean the cache flag*/
	private boolean mCleanCache = false;
	
	public NetImageItem(String path, long size, SchemeRegistry scheme, boolean cache) {
		this.mPath = path;
		this.mSize = size;
		this.mScheme = scheme;
		this.mCleanCache = cache;
	}
	
	public NetImageItem(String path, long size, SchemeRegistry scheme) {
		this(path, size, scheme, false);
	}
	
	public void setCleanCache(boolean isCleanCache){
		this.mCleanCache = isCleanCache;
	}
	
	public boolean isCleanCache(){
		return this.mCleanCache;
	}
	
	/**
	 * Get this image path.
	 * @return return the image path.
	 */
	public String getPath() {
		return this.mPath;
	}

	/**
	 * Get this image content size.
	 * @return return the image size.
	 */
	public long getSize() {
		return this.mSize;
	}
	
	/**
	 * Get the scheme registry to connect the server 
	 * @return return the scheme registry.
	 */
	public SchemeRegistry getSchemeRegistry() {
		return this.mScheme;
	}
}
