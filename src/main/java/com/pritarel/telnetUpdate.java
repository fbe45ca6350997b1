/*
 * Offers one static native call that takes a host and a file path and returns the native int
 * result.
 */
package com.pritarel;

public class telnetUpdate {
	public static native int TelnetUpdate(String host, String filepath);
	
	static {
		try {
			System.loadLibrary("telnetupdate");
		} catch (UnsatisfiedLinkError ule) {
			System.out.println("loadLibrary telnetupdate: " + ule.getMessage());
		}
	}
}
