/*
 * Static helpers that ask native code about a video file at videoPath. One getThumbnail returns a
 * Bitmap of the requested width and height, while the other passes out_filename to native code and
 * returns an int. getVideoFileTotalTime returns a long. Nothing here keeps state between calls.
 */
package com.pritarel;

import android.graphics.Bitmap;

public class Thumbnail {
    private static native Bitmap native_getThumbnail(String videoPath,
                                                     int width,
                                                     int height,
                                                     Bitmap.Config bf);
    private static native long native_getVideoFileTotalTime(String videoPath);
    private static native int native_getThumbnail2(String videoPath,
                                                   String out_filename,
                                                   int width,
                                                   int height);

    public static Bitmap getThumbnail(String videoPath,
                                      int width,
                                      int height)
    {
        // RGB_565 is fixed here, so the bitmap has 16-bit pixels and no alpha. For example, 320 by
        // 240 takes 320 times 240 times 2, which is 153,600 bytes.
        return native_getThumbnail(videoPath,
                width,
                height,
                Bitmap.Config.RGB_565);
    }
    public static long getVideoFileTotalTime(String videoPath)
    {
        return  native_getVideoFileTotalTime(videoPath);
    }

    public static int getThumbnail(String videoPath,
                                   String out_filename,
                                   int width,
                                   int height)
    {
        // This overload returns the native int rather than a Bitmap.
        return native_getThumbnail2(videoPath, out_filename, width, height);
    }

    static {
        try {
            // Runs at class initialisation, before any of the static native calls can be made.
            System.loadLibrary("thumbnail");
        } catch (UnsatisfiedLinkError ule) {
            System.out.println("loadLibrary thumbnail: " + ule.getMessage());
        }
    }
}
