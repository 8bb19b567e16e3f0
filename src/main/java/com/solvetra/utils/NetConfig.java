/*
 * Holds per-request network settings (a cookie and a host-to-address map) and static helpers that
 * turn a URL into an ordered list of addresses to try. prepareAltUrlInfo builds a DnsPair for a
 * URL, altUrlForDns maps a try index to a concrete URL, and addDnsRepairList extends the list
 * after a lookup failure. Repair-type mappings start with the real host and add their IPs only on
 * demand; proxy-type mappings use their IPs from the first try.
 */
package com.solvetra.utils;

import android.util.Log;

import app.jsview.core.HostAltConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import util.StringUtils;

public class NetConfig {
    public String cookie = null;
    public String coreUpdateSuffix = null;
    public String cpuAbi = null;

    public static final int HOST_DNS_TYPE_REPAIR_DOMAIN  = 1;
    public static final int HOST_DNS_TYPE_PROXY_DOMAIN  = 2;

    public static class DnsMapList {
        public String domainName;
        public int hostDnsType;
        ArrayList<String> ipMaps;

        public DnsMapList(String dname, int hostType) {
            ipMaps = new ArrayList<>();
            domainName = dname;
            hostDnsType = hostType;
        }

        public void addIp(String ip) {
            ipMaps.add(ip);
        }
    }

    /**
     * Keyed by the host name exactly as URL.getHost returns it.
     */
    public HashMap<String, DnsMapList> hostDns = new HashMap<>();

    /**
     * Per-download state shared by the helpers; altIps is read by try index, and a null entry
     * means the URL's own host.
     */
    public static class DnsPair {
        public String originHost = null;
        DnsMapList bindedDnsMap;

        public ArrayList<String> altIps = new ArrayList<>();
    }

    /**
     * Does nothing unless the pair is bound to a repair-type mapping; calling it repeatedly
     * appends the same IPs again.
     */
    public static void addDnsRepairList(DnsPair container) {
        if (container.originHost == null)
            return;

        if (container.bindedDnsMap == null
                || container.bindedDnsMap.hostDnsType != HOST_DNS_TYPE_REPAIR_DOMAIN)
            return;

        for (String ip : container.bindedDnsMap.ipMaps) {
            container.altIps.add(ip);
        }
    }

    /**
     * Returns null once tryIndex passes the end of the list, which ends syncGet's loop.
     */
    public static HostAltConfig altUrlForDns(String originUrl, DnsPair container, int tryIndex) {

        if (tryIndex >= container.altIps.size()) {
            return null;
        }

        HostAltConfig dnsHostAlt = new HostAltConfig();
        dnsHostAlt.url = originUrl;
        try {
            URL url = new URL(originUrl);
            dnsHostAlt.originalHost = url.getHost();
        }
        catch (MalformedURLException e) {
            Log.e("NetConfig", "gethost failed " + originUrl, e);
            // On a malformed URL the original URL is returned without setting enabled.
            return dnsHostAlt;
        }

        String altHost = container.altIps.get(tryIndex);
        // A null entry keeps the original URL.
        if (altHost != null) {
            dnsHostAlt.url = originUrl.replaceFirst(dnsHostAlt.originalHost, altHost);
            dnsHostAlt.enabled = true;
            StringUtils.appendAndLog(new StringBuilder("DNS alter host=").append(dnsHostAlt.originalHost).append(" to url="), dnsHostAlt.url, "NetConfig");
        }
        return dnsHostAlt;
    }

    /**
     * netCfg must not be null, since its hostDns is read unchecked. On a malformed URL originHost
     * is null and altIps is empty, which openConnection treats as one plain attempt.
     */
    public static DnsPair prepareAltUrlInfo(String originUrl, NetConfig netCfg) {
        DnsPair container = new DnsPair();

        try {
            URL url = new URL(originUrl);
            container.originHost = url.getHost();
        } catch (MalformedURLException e) {
            Log.e("NetConfig", "prepareAltUrlInfo failed url=" + originUrl, e);
            container.originHost = null;
            return container;
        }

        DnsMapList dnsList = null;
        if (netCfg.hostDns.containsKey(container.originHost)) {
            dnsList = netCfg.hostDns.get(container.originHost);
        }

        if (dnsList != null) {
            container.bindedDnsMap = dnsList;
            // 域名修复列表共用一个策略，IP都是空的
            if (dnsList.hostDnsType == HOST_DNS_TYPE_REPAIR_DOMAIN) {
                container.altIps.add(null);
            } else {
                // Proxy mappings try their IPs in order from try 0, with no attempt on the
                // original host; an empty IP list leaves altIps empty.
                for (String ip : netCfg.hostDns.get(container.originHost).ipMaps) {
                    container.altIps.add(ip);
                }
            }
        } else {
            // Unmapped hosts get one null entry, i.e. a single attempt on the original host.
            container.altIps.add(null);
        }

        return container;
    }
}
