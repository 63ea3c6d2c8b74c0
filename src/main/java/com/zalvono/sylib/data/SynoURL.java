package com.zalvono.sylib.data;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * A server address typed by the user, and URL clean-up for requests.
 */
public class SynoURL {
    private final String mHost;

    /**
     * Reads an address in any form that com.zalvono.lib.util.SynoURL accepts.
     */
    public SynoURL(String address) throws MalformedURLException {
        com.zalvono.lib.util.SynoURL url = com.zalvono.lib.util.SynoURL.composeValidURL(address, false, 80, 443);
        if (url == null) {
            throw new MalformedURLException("Invalid address: " + address);
        }
        mHost = url.getOriginalHost();
    }

    public String getHost() {
        return mHost;
    }

    /**
     * Replaces an IPv4-mapped IPv6 host ([::ffff:192.168.1.2]) with the IPv4 address.
     */
    public static URL convertIPv4MappingUrl(URL url) {
        String host = url.getHost();
        if (host.startsWith("[")) {
            try {
                // a literal address: no name look-up happens
                InetAddress address = InetAddress.getByName(host.substring(1, host.length() - 1));
                if (address instanceof Inet4Address) {
                    host = address.getHostAddress();
                }
            } catch (UnknownHostException e) {
                // not a literal: left as it is
            }
        }
        if (host.equals(url.getHost())) {
            return url;
        }
        try {
            return new URL(url.getProtocol(), host, url.getPort(), url.getFile());
        } catch (MalformedURLException e) {
            return url;
        }
    }
}
