/*
 * Wraps a native echo canceller: the constructor creates it, init passes the clock rate, samples
 * per frame and tail length in milliseconds, playback hands played bytes in, and capture hands
 * captured bytes in and returns the native result array. Native destroy is reached from both
 * release and finalize.
 */
package com.pritarel;

public class echoCancel {
	public echoCancel()
	{
		native_echoCancelCreate();
	}
	
	public void release()
	{
		native_echoCancelDestory();
	}
	
	@Override
    protected void finalize() throws Throwable {
        // This also runs after an earlier release, so in that case native destroy is called a
        // second time.
        native_echoCancelDestory();
        super.finalize();
    }
	
	public void playback(byte[] data)
	{
		native_echoCancelPlayback(data);
	}
	
	public byte[] capture(byte[] data)
	{
		return native_echoCancelCapture(data);
	}
	
	public int init(int clock_rate, int samples_per_frame, int tail_ms)
	{
		return native_echoCancelInit(clock_rate, samples_per_frame, tail_ms);
	}
	
	private long mNativeContext;// accessed by native methods
	
	private native void native_echoCancelCreate();
	private native void native_echoCancelDestory();
	private native void native_echoCancelPlayback(byte[] data);
	private native byte[] native_echoCancelCapture(byte[] data);
	private native int native_echoCancelInit(int clock_rate, int samples_per_frame, int tail_ms);

	static {
		try {
			System.loadLibrary("echocancel");
		} catch (UnsatisfiedLinkError ule) {
			System.out.println("loadLibrary echocancel: " + ule.getMessage());
		}
	}
}
