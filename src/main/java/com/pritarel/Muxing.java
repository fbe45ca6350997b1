/*
 * Wraps a native muxer: the constructor creates native state, and open, write and close forward a
 * filename with an audio flag, packet bytes with an audio flag and pts, and a close request.
 * finalize destroys the native state.
 */
package com.pritarel;

public class Muxing {
    private long mNativeContext;

    public Muxing() {
        native_MuxingCreate();
    }

    /**
     * Every native here is synchronized, so concurrent write and close calls on one instance run
     * one at a time.
     */
    private synchronized native void native_MuxingCreate();
    private synchronized native void native_MuxingDestroy();
    private synchronized native void native_MuxingOpen(String filename, boolean enableAudio);
    private synchronized native void native_MuxingClose();
    private synchronized native void Native_MuxingWrite(byte[] data, boolean isAudio, long pts);

    public void open(String filename, boolean enableAudio) {
        native_MuxingOpen(filename, enableAudio);
    }

    public void close() {
        native_MuxingClose();
    }

    public void write(byte[] data, boolean isAudio, long pts) {
        Native_MuxingWrite(data, isAudio, pts);
    }

    @Override
    protected void finalize() throws Throwable {
        // No release method exists, so native destroy happens only here, when the object is
        // finalized.
        native_MuxingDestroy();
        super.finalize();
    }

    static {
        try {
            System.loadLibrary("muxing");
        } catch (UnsatisfiedLinkError ule) {
            System.out.println("loadLibrary muxing: " + ule.getMessage());
        }
    }
}
