// Stand-in for the relay service's client: addresses are used directly, records kept in memory.
package com.zalvono.sylib.syhttp3.relay.utils;

import com.zalvono.sylib.syhttp3.relay.RelayRecord;
import com.zalvono.sylib.syhttp3.relay.RelayRecordKey;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Relay ids (server names registered with a relay service) and relay records. Every address is used
 * directly, and relay records are kept in memory.
 */
public class RelayUtil {
    // a single label starting with a letter, e.g. "mynas": not a domain name nor an IP address
    private static final Pattern RELAY_ID = Pattern.compile("[A-Za-z][A-Za-z0-9-]*");
    private static final int CONNECTIVITY_DIRECT = 1;

    private static final Map<RelayRecordKey, RelayRecord> sRecords = new ConcurrentHashMap<>();

    public static boolean isQuickConnectId(String host) {
        return host != null && RELAY_ID.matcher(host).matches() && !"localhost".equalsIgnoreCase(host);
    }

    /**
     * The URL itself: no relay route is looked up.
     */
    public static URL getRealURL(URL url, boolean https) {
        return url;
    }

    /**
     * How the server is reached: always 1, a direct connection.
     */
    public static int getConnectivity(RelayRecordKey key) {
        return CONNECTIVITY_DIRECT;
    }

    /**
     * Registers the relay service's server ids and ping paths for an app and protocol; they serve
     * only to resolve relay ids, so nothing is kept.
     */
    public static void addRelayInfo(String packageName, String protocol, String[] serverIds, String[] pingPaths) {
    }

    public static RelayRecord getRelayRecord(RelayRecordKey key) {
        return sRecords.get(key);
    }

    public static void setRelayRecord(RelayRecord record) {
        sRecords.put(record.getKey(), record);
    }

    public static Collection<RelayRecord> getAllRelayRecords() {
        return new ArrayList<>(sRecords.values());
    }

    public static void clearAllRelayRecords() {
        sRecords.clear();
    }
}
