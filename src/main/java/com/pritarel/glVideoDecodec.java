/*
 * Wraps a native video decoder. The constructor creates native state, videoDecodecStart binds a
 * Surface, videoDecodec feeds frame bytes with timestamps, and videoDecodecStop and release end
 * it. takeJpeg stores a callback and native code reports back through the private takeJpeg, which
 * forwards the err flag under the instance lock. A private device check, built from manufacturer,
 * model, hardware string and SDK level, decides whether hardware decoding is treated as available.
 */
package com.pritarel;

import android.os.Build;
import android.util.Log;
import android.view.Surface;

public class glVideoDecodec {
	private static final String TAG = "glVideoDecodec";
	private long mNativeContext;

	/**
	 * Only two cases match: one manufacturer on its own, or a second manufacturer together with
	 * one model. compareTo makes both checks exact and case-sensitive, so a manufacturer string in
	 * different case does not match.
	 */
	private static boolean IsInAndroidHardwareBlacklist()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		String hardware = Build.HARDWARE;

		Log.i("problem", "manufacturer:" + manufacturer + " model:" + model + " hardware:" + hardware);

		if(manufacturer.compareTo("HUAWEI") == 0){     //判断是否为华为手机

			return true;

		}else if(manufacturer.compareTo("Meizu") == 0 && model.compareTo("MX4 Pro") == 0){     //判断是否为魅族MX4Pro手机

			return true;

		}
		return false;
	}
	/**
	 * The qcom branch and the branch after it both give true for SDK 21 (LOLLIPOP) or higher, so
	 * the result reduces to not blacklisted and SDK at least 21. For example, a non-listed device
	 * on SDK 19 gets false, and on SDK 23 gets true.
	 */
	private boolean isHWCodecAvaliableFromNative() {
		boolean ret = false;

		String hardware = Build.HARDWARE; // 硬件


		if (IsInAndroidHardwareBlacklist()) {
			// 处于黑名单
			ret = false;

		} else if (((hardware.compareTo("qcom") == 0) || (hardware
				.compareTo("QCOM") == 0))
				&& (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
			// 5.0以上硬件解码

			ret = true;

		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// 在非黑名单内5.0以上硬件解码
			ret = true;

		} else {
			ret = false;
		}

		return ret;
	}
    public interface takeJpegCallback
    {
		public void takeJpeg(boolean err);
	}
	/**
	 * Written by the public takeJpeg and read by the native-called takeJpeg, both under the
	 * instance lock.
	 */
	private takeJpegCallback mtakeJpegCallback;
	
	// called from native code
	private void takeJpeg(boolean err)
	{
		synchronized (this) {
			if(mtakeJpegCallback != null){
				mtakeJpegCallback.takeJpeg(err);
			}
		}
	}

	public glVideoDecodec() {
		native_videoDecodecInit();
		mtakeJpegCallback = null;
	}

	public void release()
	{
		videoDecodecDestory();
	}

	private void videoDecodecDestory() {
		native_videoDecodecDestroy();
	}

	public void videoDecodecStop() {
		native_videoDecodecStop();
	}

	// surface显示对象
	public int videoDecodecStart(Surface surface) {
		return native_videoDecodecStart(surface);
	}

	// 视频解码
	public int videoDecodec(byte[] data, long pts) {
		return native_videoDecodec(data, pts);
	}

	// 截图
	public int takeJpeg(String path, takeJpegCallback callback) {
		synchronized (this) {
			mtakeJpegCallback = callback;
		}
		// The callback is passed to native code as well as stored. The int returned is the native
		// call's result, and the err flag comes back separately through the private takeJpeg.
		return native_videoDecodecTakeJpeg(path, callback);
	}

	/**
	 * All natives here are synchronized on the instance, the same monitor that the callback store
	 * and dispatch use.
	 */
	private synchronized native void native_videoDecodecInit();

	private synchronized native void native_videoDecodecDestroy();

	private synchronized native int native_videoDecodecStart(Surface surface);

	private synchronized native void native_videoDecodecStop();

	private synchronized native int native_videoDecodec(byte[] data, long pts);

	private synchronized native int native_videoDecodecTakeJpeg(String path, takeJpegCallback callback);

	static {
		try {

			// 加载so库

			System.loadLibrary("videoDecodec");

		} catch (UnsatisfiedLinkError ule) {

			System.out.println("loadLibrary video_decoder: " + ule.getMessage());
		}
	}
}
