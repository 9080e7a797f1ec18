/*
 * Scans the device's network interfaces and reports true on the first one that is up and not
 * loopback.
 */
package com.torvevio.nadialaaroussi2019;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network up.
 */
public final class NetworkChecker
{
    private NetworkChecker()
    {
    }

    // true while a network interface other than the loopback is up
    public static boolean isNetworkAvailable()
    {
        try
        {
            for(NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                // This shows only that an interface is up, not that the internet is reachable; a
                // connected but offline network still counts.
                if(networkInterface.isUp() && !networkInterface.isLoopback())
                {
                    return true;
                }
            }
        }
        catch(SocketException e)
        {
            // no interface can be read: no network
        }
        return false;
    }
}
