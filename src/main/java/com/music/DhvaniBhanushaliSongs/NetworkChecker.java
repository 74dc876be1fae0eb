/*
 * Guesses connectivity from java.net alone: any interface that is up and not loopback counts,
 * whether or not it reaches the internet.
 */
package com.music.DhvaniBhanushaliSongs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkChecker
{
	/**
	 * True when a network interface other than loopback is up.
	 */
	public static boolean isOnline ()
	{
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
			}
		}
		catch (SocketException error) {}
		// A SocketException while listing the interfaces also ends here, as offline.
		return false;
	}
}
