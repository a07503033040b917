/*
 * Picks a local IPv4 address by scoring every address on interfaces that are up and returning one
 * with the highest score. It also parses socket and host addresses written as "host/ip:port" or
 * "ip:port". Scores come from an IpPreferences weighting, where LOCAL_NETWORK ranks site-local
 * addresses above public ones. Failed lookups are rethrown unchecked through
 * ExceptionUtils.throwRuntime.
 */
package com.soltator.util;

import com.soltator.util.exception.ExceptionUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class NetworkUtil {
    public static enum IpPreferences {
        DEFAULT(10/*normal*/,5/*local*/,1/*virtual etc*/),
        LOCAL_NETWORK(5,20,1);

        int specialNetworks, normalAddress, localAreaAddress;
        /**
         * The arguments come in the order normal, local, special, which differs from the field
         * declaration; DEFAULT gives normal 10, site-local 5 and special 1.
         */
        IpPreferences(int normal, int local, int other) {
            normalAddress = normal;
            localAreaAddress = local;
            specialNetworks = other;
        }

        public static IpPreferences fromString(String setting) {
            // Only the exact lowercase string "local" selects LOCAL_NETWORK; anything else, null
            // included, gives DEFAULT.
            if ("local".equals(setting)) return LOCAL_NETWORK;
            return DEFAULT;
        }
    }

    // info-log the first time, finer-log thereafter
    private static boolean loggedPreferredLocalAddress = false;

    private static final Logger LOG = Loggers.getLoggerForClass();
    
    /** finds the IP address preferred for normal usage
     * by weighting virtual networks and link-local addresses lower,
     * and choosing a site-local address over an external one
     */
    public static InetAddress findPreferredLocalIp4() {
        return findPreferredLocalIp4(IpPreferences.DEFAULT);
    }
    
    public static InetAddress findPreferredLocalIp4(IpPreferences scores) {
        try {
            final Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            final Map<Double,List<InetAddress>> found = new TreeMap<Double, List<InetAddress>>();
            while (ifs.hasMoreElements()) {
                NetworkInterface ifi = ifs.nextElement();
                if (!ifi.isUp()) continue;
                Enumeration<InetAddress> addresses = ifi.getInetAddresses();
                if (!addresses.hasMoreElements()) continue;
                // -1 means not yet scored; the checks below force 0 for loopback, virtual or
                // vm-named interfaces, and all their IPv4 addresses then get 0.
                double score = -1;
                if (ifi.isLoopback() || ifi.isVirtual())
                    score = 0;
                // Only the interface's first address is tested here, and the whole interface
                // scores 0 if that one is loopback or the wildcard address.
                if (ifi.getInetAddresses().nextElement().isLoopbackAddress()
                        || ifi.getInetAddresses().nextElement().isAnyLocalAddress())
                    score = 0;
                if (ifi.getName().startsWith("vm"))
                    score = 0;
                Enumeration<InetAddress> inets = ifi.getInetAddresses();
                while (inets.hasMoreElements()) {
                    InetAddress inet = inets.nextElement();
                    if (inet instanceof Inet4Address) {
                        if (score==-1) {
                            // The first IPv4 address sets the score for the rest of this
                            // interface: special for link-local, multicast or loopback, then local
                            // for site-local, otherwise normal.
                            score = inet.isLinkLocalAddress() 
                            || inet.isMulticastAddress() 
                            || inet.isLoopbackAddress() 
                            ? scores.specialNetworks : inet.isSiteLocalAddress()
                            ? scores.localAreaAddress : scores.normalAddress;
                            if ((""+ifi.getName()).startsWith("vm"))
                                score = score/2d;
                        }
                        // Groups addresses by score; within a group they keep the order in which
                        // the interfaces were listed.
                        List<InetAddress> listToAddTo = found.get(score);
                        if (listToAddTo==null)
                            found.put(score, listToAddTo=new ArrayList<InetAddress>());
                        listToAddTo.add(inet);
                    }
                }
            }
            // TreeMap iterates in ascending order, so reversing puts the highest score first; for
            // example scores {0, 5, 10} become 10, 5, 0.
            ArrayList<Map.Entry<Double, List<InetAddress>>> listsOfFoundByDecreasingScore = new ArrayList<Map.Entry<Double,List<InetAddress>>>(found.entrySet());
            Collections.reverse(listsOfFoundByDecreasingScore);
            Map.Entry<Double, List<InetAddress>> bestFound = null;
            // Takes the first non-empty group; the exception is reached only when no up interface
            // has any IPv4 address.
            while (bestFound==null) {
                if (listsOfFoundByDecreasingScore.isEmpty())
                    throw new IOException("Unable to find any local IP addresses");
                bestFound = listsOfFoundByDecreasingScore.remove(0);
                if (bestFound.getValue().isEmpty()) bestFound = null;
            }
            
            // The first call logs at INFO; later calls log only when FINER is enabled.
            if (!loggedPreferredLocalAddress || LOG.isLoggable(Level.FINER)) {
                LOG.log(loggedPreferredLocalAddress ? Level.FINER : Level.INFO, "SocketAddress autodetected preferred local address "+bestFound.getValue().get(0));
                loggedPreferredLocalAddress = true;
            }
            
            return bestFound.getValue().get(0);
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    static public InetSocketAddress parseInetSocketAddress(String address) { 
        final String ipport = address.indexOf('/')>=0 ? address.substring(address.lastIndexOf('/')+	1) : address;

        final String[] parts = ipport.split(":");
        // Anything without exactly one colon, such as an IPv6 literal, is rejected.
        if (parts.length != 2) throw new IllegalArgumentException("Invalid Socket Address '"+address+"'");
        final String hostname = address.indexOf('/')>0 ?  address.substring(0,address.indexOf('/')) : null;
        final String ipStr = parts[0];
        final String portStr = parts[1];

        InetAddress inetAddr;
        try {
            // When there is a hostname it wins and the IP text is ignored, which can mean a DNS
            // lookup.
            if (hostname!=null) inetAddr = InetAddress.getByName(hostname);
            else inetAddr = InetAddress.getAllByName(ipStr)[0];
        } catch (UnknownHostException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
        // A non-numeric port throws NumberFormatException, not the wrapped lookup error.
        int port = Integer.parseInt(portStr);

        return new InetSocketAddress(inetAddr, port);
    }
    
    public static InetAddress parseInetAddress(String address){
        final String hostname = address.indexOf('/') > 0 ? address.substring(0, address.indexOf('/')) : null;
        try {
            if (hostname != null)
                return InetAddress.getByName(hostname);
            else
                return InetAddress.getAllByName(address.substring(address.indexOf('/')+1))[0];
        } catch (UnknownHostException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
}
