package com.zalvono.sylib.syhttp3.relay;

import android.content.Context;

import java.util.Locale;

/**
 * Identifies the relay record of a host (a relay id) for http or https.
 */
public class RelayRecordKey {
    private final String mHost;
    private final boolean mHttps;

    private RelayRecordKey(String host, boolean https) {
        mHost = host.toLowerCase(Locale.ROOT);
        mHttps = https;
    }

    /**
     * The context is not part of the key: records are kept per process.
     */
    public static RelayRecordKey getInstance(Context context, String host, boolean https) {
        return new RelayRecordKey(host, https);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RelayRecordKey && ((RelayRecordKey) o).mHost.equals(mHost) && ((RelayRecordKey) o).mHttps == mHttps;
    }

    @Override
    public int hashCode() {
        return mHost.hashCode() * 2 + (mHttps ? 1 : 0);
    }
}
