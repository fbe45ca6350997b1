/*
 * Forwards audio record and playback control and byte-array reads and writes to native code. The
 * constructor first makes sure glVideoDecodec2's library is loaded, then creates native state from
 * samples and channels. Release destroys that state, and no finalizer exists here, so skipping
 * Release leaves it in place.
 */
package com.pritarel;

public class KhjAudio {
	public KhjAudio(int samples, int channels)
	{
		// This class has no static loader of its own, so its natives depend on the library
		// LoadLibrary brings in; repeat calls after one success do nothing.
		glVideoDecodec2.LoadLibrary();
		native_KhjAudioCreate(samples, channels);
	}

	private long mNativeContext;// accessed by native methods


	public void Release()
	{
		native_KhjAudioDestory();
	}

	private native int native_KhjAudioCreate(int sample, int channels);
	private native void native_KhjAudioDestory();
	private native boolean native_KhjAudioRecordIsStarted();
	private native boolean native_KhjAudioPlayIsStarted();

	private native boolean native_KhjAudioRecordStart();
	private native boolean native_KhjAudioPlayStart();

	private native boolean native_KhjAudioRecordStop();
	private native boolean  native_KhjAudioPlayStop();

	/**
	 * Read passes limit straight through, and both Read and Write return the native int unchanged.
	 */
	private native int native_KhjAudioRead(byte[] data, int limit);
	private native int native_KhjAudioWrite(byte[] data);

	public boolean RecordIsStarted()
	{
		return native_KhjAudioRecordIsStarted();
	}
	public boolean PlayIsStarted()
	{
		return native_KhjAudioPlayIsStarted();
	}
	public boolean RecordStart()
	{
		return native_KhjAudioRecordStart();
	}
	public boolean PlayStart()
	{
		return native_KhjAudioPlayStart();
	}
	public boolean RecordStop()
	{
		return native_KhjAudioRecordStop();
	}
	public boolean PlayStop()
	{
		return native_KhjAudioPlayStop();
	}
	public int Read(byte[] data, int limit)
	{
		return native_KhjAudioRead(data, limit);
	}
	public int Write(byte[] data)
	{
		return native_KhjAudioWrite(data);
	}
}
