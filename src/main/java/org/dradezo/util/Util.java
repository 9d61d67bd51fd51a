/*
 * Finds an address to report for this machine by walking the network interfaces in the order
 * NetworkInterface lists them.
 */
package org.dradezo.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class Util {

    /**
     * This machine's first non-loopback IPv4 address, else the loopback one.
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // The first IPv4 address that is not loopback wins. Interface state is not
                    // checked, so the listing order decides on machines with several addresses.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        // Reached when no address qualifies or when listing the interfaces fails.
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
