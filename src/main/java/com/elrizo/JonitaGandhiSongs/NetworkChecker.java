package com.elrizo.JonitaGandhiSongs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network connection.
 */
public class NetworkChecker
{
	/**
	 * @return true when a network interface other than loopback is up.
	 */
	public static boolean isOnline() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// A null enumeration counts as offline.
			while(interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				// Only the interface state is checked and no host is contacted, so true here
				// doesn't mean the internet is reachable.
				if(networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch(SocketException e) {
		}
		// A SocketException also ends here as offline.
		return false;
	}
}
