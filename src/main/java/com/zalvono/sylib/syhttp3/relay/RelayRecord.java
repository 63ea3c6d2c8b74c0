package com.zalvono.sylib.syhttp3.relay;

import java.net.URL;
import java.util.List;

/**
 * Where a relay id was found: the server's real address and the certificate fingerprints the
 * relay service expects for it.
 */
public class RelayRecord {
    private final RelayRecordKey mKey;
    private final URL mRealURL;
    private final List<String> mDSExpectedFingerPrints;

    public RelayRecord(RelayRecordKey key, URL realURL, List<String> dsExpectedFingerPrints) {
        mKey = key;
        mRealURL = realURL;
        mDSExpectedFingerPrints = dsExpectedFingerPrints;
    }

    public RelayRecordKey getKey() {
        return mKey;
    }

    public URL getRealURL() {
        return mRealURL;
    }

    public List<String> getDSExpectedFingerPrints() {
        return mDSExpectedFingerPrints;
    }
}
