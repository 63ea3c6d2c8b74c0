// Stand-in for the relay service's record updates: records stay as they are.
package com.zalvono.sylib.syhttp3.relay;

import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

public class RelayManager {
    private static final RelayManager sInstance = new RelayManager();

    public static RelayManager getInstance() {
        return sInstance;
    }

    /**
     * The record of the key as it is kept, with its fingerprint unchanged.
     */
    public RelayRecord updateRecordFingerPrint(RelayRecordKey key) {
        return RelayUtil.getRelayRecord(key);
    }
}
