/*
 * Runs a native download of a list of URLs into one output file and reports progress back through
 * the download method that native code calls. start installs the caller's progress handler and
 * then starts the native side, and a nonzero start result puts the earlier handler back. stop,
 * release and finalize forward to native code.
 */
package com.pritarel;

import java.util.ArrayList;

public class KhjDownLoad {
    static {
        try {
            System.loadLibrary("download");
        } catch (UnsatisfiedLinkError ule) {
            System.out.println("loadLibrary cloud download: " + ule.getMessage());
        }
    }

    public interface downloadProgress{
        public void progress(int number,
                             int result,
                             long file_size,
                             long current_size);
    }

    /**
     * Guarded by the instance lock both where start swaps it and where download reads it.
     */
    private downloadProgress handler;
    private long mNativeContext;// accessed by native methods
    private native void native_download_init();
    private native void native_download_deinit();

    private native int native_download_start(ArrayList<String> url,
                                             String out_filename);

    private native void native_download_stop();

    public KhjDownLoad() {
        native_download_init();
    }

    @Override
    protected void finalize() throws Throwable {
        native_download_deinit();
        super.finalize();
    }

    public void release()
    {
        native_download_deinit();
    }

    // called from native code
    private void download(int number, int err, long totalSize, long readSize)
    {
        // A null handler drops the report, so progress arriving when no callback is installed is
        // lost.
        synchronized (this) {
            if (handler != null) {
                handler.progress(number, err, totalSize, readSize);
            }
        }
    }

    public int start(ArrayList<String> url,
                           String out_filename,
                           downloadProgress callback)
    {
        // -1 is only an initial value; the native result always overwrites it in the if below.
        int ret = -1;
        downloadProgress previous;
        // Stored before the native start, so its first reports reach it; a failed start restores.
        synchronized (this){
            previous = handler;
            handler = callback;
        }
        // The lock is not held during the native start, so progress reports fired from inside it
        // can take the lock in download without waiting. Any nonzero value counts as failure: a
        // native -1 restores the previous handler and returns -1, while 0 keeps callback.
        if((ret = native_download_start(url, out_filename)) != 0){
            synchronized (this){
                handler = previous;
            }
        }

        return ret;
    }

    public void stop()
    {
        native_download_stop();
    }
}
