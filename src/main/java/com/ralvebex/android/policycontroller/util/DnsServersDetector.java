/*
 * Returns the DNS server addresses of the active network as host-address strings, read from
 * ConnectivityManager's link properties.
 */
package com.ralvebex.android.policycontroller.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.net.InetAddress;
import java.util.List;

/**
 * The DNS servers of the active network.
 */
public class DnsServersDetector {

    private final Context mContext;

    public DnsServersDetector(Context context) {
        mContext = context;
    }

    public String[] getServers() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        LinkProperties properties =
                network == null ? null : connectivityManager.getLinkProperties(network);
        // Covers both the case of no active network and that of a network without link properties;
        // callers then get an empty array, not null.
        if (properties == null) {
            return new String[0];
        }
        List<InetAddress> addresses = properties.getDnsServers();
        String[] servers = new String[addresses.size()];
        for (int i = 0; i < servers.length; i++) {
            // getHostAddress gives the literal IP text, IPv4 or IPv6, without any name lookup.
            servers[i] = addresses.get(i).getHostAddress();
        }
        return servers;
    }
}
