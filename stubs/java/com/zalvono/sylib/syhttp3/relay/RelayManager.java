package com.zalvono.sylib.syhttp3.relay;

import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

public class RelayManager {
    private static final RelayManager sInstance = new RelayManager();

    public static RelayManager getInstance() {
        return sInstance;
    }

    /**
     * The relay service cannot be asked for newer fingerprints here, so the record stays as it is.
     */
    public RelayRecord updateRecordFingerPrint(RelayRecordKey key) {
        return RelayUtil.getRelayRecord(key);
    }
}
