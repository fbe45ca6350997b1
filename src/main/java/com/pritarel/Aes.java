/*
 * Exposes string transforms and a context-based call whose work is all done in the native library
 * that the static block loads; the Java side only forwards arguments and results.
 */
package com.pritarel;

import android.content.Context;

public class Aes {
	
	static{
		try {
			// A failed load is only printed, so the class still initialises and any later native
			// call throws UnsatisfiedLinkError.
			System.loadLibrary("aes");
		} catch (UnsatisfiedLinkError ule) {
			System.out.println("loadLibrary aes: " + ule.getMessage());
		}
	}

	/**
	 * 获取数字签名
	 * @param context
	 */
	public static void signature(Context context)
	{
		native_signature(context);
	}
	
	public static native String aesEncrypt(String raw);
	public static native String aesDecrypt(String raw);
	
	public static native String aesDecrypt1(String raw);
	public static native String aesEncrypt2(String raw);
	public static native String aesDecrypt3(String raw);

	
	public static native String aesEncryptKey(String raw, String keystring);
	public static native String aesDecryptKey(String raw, String keystring);

	private static native void native_signature(Context context);
}
