/*
 * Looks up relay data for a URL. Each call builds a RelayRecordKey from the app context, the host,
 * and whether the protocol is HTTPS, ignoring port and path. It then asks RelayUtil for the
 * connectivity value or the stored record, which may be null.
 */
package com.zalvono.svslib.core.util

import com.zalvono.svslib.core.model.SVSManager
import com.zalvono.sylib.syhttp3.relay.RelayRecord
import com.zalvono.sylib.syhttp3.relay.RelayRecordKey
import com.zalvono.sylib.syhttp3.relay.utils.RelayCommon
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil
import java.net.URL

/**
 * Supply the methods to get something for network from SY Lib
 */
object SVSNetworkUtils {
    fun getConnectivity(url: URL): Int {
        return RelayUtil.getConnectivity(getRelayRecordKey(url))
    }

    fun getRelayRecord(url: URL): RelayRecord? {
        return RelayUtil.getRelayRecord(getRelayRecordKey(url))
    }

    fun getRelayRecordKey(url: URL): RelayRecordKey {
        return RelayRecordKey.getInstance(SVSManager.context, url.host, RelayCommon.isHttps(url.protocol))
    }
}
