/*
 * Wraps a second native video decoder that adds display modes, audio sync and playback controls.
 * The constructor loads the library once through LoadLibrary and then creates native state whose
 * handle sits in an AtomicLong reached by a private getter and setter. Public setters and getters
 * forward to natives. Three callback slots, for synced audio, jpeg results and render timestamps,
 * are set under the instance lock and read under it by private methods that native code calls. A
 * Surface is attached with videoDecodecCreateSurface and detached with videoDecodecDestorySurface.
 */
package com.pritarel;

import android.view.Surface;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class glVideoDecodec2 {
	private static final String TAG = "glVideoDecodec2";
	/**
	 * Values for setDisplayMode, matching the KHJMediaPlayer display constants number for number,
	 * from 0 to 9.
	 */
	public static int GLVIDEODECODEC2_DISPLAY_NOMAR = 0;
	/**  垂直分屏 */
	public static int GLVIDEODECODEC2_DISPLAY_V = 1;
	/**  水平分屏 */
	public static int GLVIDEODECODEC2_DISPLAY_H = 2;
	/**  上下各偏移 1/6 */
	public static int GLVIDEODECODEC2_DISPLAY_UPMAX = 3;
	/**  上下下对齐*/
	public static int GLVIDEODECODEC2_DISPLAY_DOWNMAX = 4;
	/**
	 *   模拟三摄像头效果0.9clip 第一个摄像头；0.9clip  第三个摄像头
	 *   第二个不在使用
	 */
	public static int GLVIDEODECODEC2_FAKETHREECAMERA_V = 5;
	/**
	 *   模拟三摄像头效果0.9clip 第一个摄像头；0.9clip  第三个摄像头
	 *   第二个不在使用
	 */
	public static int GLVIDEODECODEC2_FAKETHREECAMERA_H = 6;
	public static int GLVIDEODECODEC2_FAKETHREECAMERA_MAX1 = 7;
	public static int GLVIDEODECODEC2_FAKETHREECAMERA_MAX2 = 8;
	public static int GLVIDEODECODEC2_FAKETHREECAMERA_MAX3 = 9;
	/**
	 * 截图回调接口
	 */
	public interface takeJpegCallback {
		void takeJpeg(String jpegPath, boolean err);
	}
	/**
	 * 上层音视频同步元素接口
	 */
	public interface renderPtsCallback {
		/**
		 * Called from renderPts with each timestamp the native side reports, while the instance
		 * lock is held.
		 */
		void reander(long pts);
	}
	public interface syncAudioCallback{
		void syncAudio(byte[] data);
	}

	/**
	 * Set and cleared only under the instance lock in enableAudio and disableAudio, and read under
	 * it in naitveSyncAudioCallback.
	 */
	private syncAudioCallback audiocallback = null;

	public void enableAudio(syncAudioCallback callback){
		synchronized (this){
			// The callback is stored before the native enable, so audio handed back right after
			// enabling is not dropped by the null check.
			audiocallback = callback;
		}
		native_videodecodecEnableAudio();
	}

	public void disableAudio(){
		synchronized (this){
			// Clearing first means sync data arriving after this point is dropped even before the
			// native disable returns.
			audiocallback = null;
		}
		native_videodecodecDisableAudio();
	}
	public int writeAudio(byte[] data, long pts){
		// No lock is taken here, and pts is passed through unchanged.
		return native_videodecodecWriteAudio(data, pts);
	}

	// called from native code
	private void naitveSyncAudioCallback(byte[] data)
	{
		synchronized (this){
			// Runs on the native caller's thread; with no callback set, the data is dropped.
			if(audiocallback != null){
				audiocallback.syncAudio(data);
			}
		}
	}

	public void setFull(boolean full)
	{
		native_videoDecodecSetFull(full);
	}
	public boolean getFull()
	{
		return native_videodecodecGetFull();
	}
	public void setLive(boolean live)
	{
		native_videoDecodecSetLive(live);
	}
	public boolean getLive()
	{
		return native_videoDecodecGetLive();
	}
	public void setSync(boolean sync)
	{
		native_videoDecodecSetSync(sync);
	}
	public boolean getSync()
	{
		return native_videoDecodecGetSync();
	}
	private native void native_videoDecodecSetFull(boolean full);
	private native boolean native_videodecodecGetFull();

	private native void native_videodecodecEnableAudio();
	private native void native_videodecodecDisableAudio();
	private native int native_videodecodecWriteAudio(byte[] data, long pts);

	private native void native_videoDecodecSetLive(boolean live);
	private native boolean native_videoDecodecGetLive();
	private native void native_videoDecodecSetSync(boolean sync);
	private native boolean native_videoDecodecGetSync();
	// called from native code
	private void takeJpeg(String jpeg_path, boolean err) {
		synchronized (this) {
			if(mtakeJpegCallback != null){
				mtakeJpegCallback.takeJpeg(jpeg_path, err);
			}
		}
	}
	// called from native code
	private void renderPts(long pts) {
		// A null slot drops the timestamp, so nothing is reported until setRenderPts installs a
		// callback.
		synchronized (this){
			if(mrenderPtsCallback != null){
				mrenderPtsCallback.reander(pts);
			}
		}
	}

	public glVideoDecodec2() {
		// This must come before the first native call, because this class has no static
		// initializer to load its library.
		LoadLibrary();
		native_videoDecodecInit();
		// Both slots stay null until takeJpeg or setRenderPts installs them.
		mtakeJpegCallback = null;
		mrenderPtsCallback = null;
	}
	/**
	 * 设置显示效果
	 * @param mode 见上
	 * @return
	 */
	public int setDisplayMode(int mode)
	{
		// The mode is passed unchanged, and the native int result is returned.
		return native_videoDecodecSetDisplayMOde(mode);
	}

	private native int native_videoDecodecSetDisplayMOde(int mode);

	/**
	 * 释放解码资源
	 */
	public void release() {
		videoDecodecDestory();
	}

	private void videoDecodecDestory() {
		native_videoDecodecDestroy();
	}
	/**
	 * 创建surface
	 * @param surface 显示对象
	 */
	public void videoDecodecCreateSurface(Surface surface) {
		native_videoDecodec_createSurface(surface);
	}

	/**
	 * 销毁窗口
	 * 本接口和
	 * void videoDecodecCreateSurface(Surface surface);
	 * 结对使用
	 */
	public void videoDecodecDestorySurface() {
		native_videoDecodec_destorySurface();
	}
	/**
	 * 改变surface显示对象
	 */
	public void videoDecodecChangeSurface() {
		// No Surface is passed here; only the native call is made and its int result is discarded.
		native_videoDecodec_setSurface();
	}

	/**
	 * 解码器
	 * @param data 数据
	 * @param pts 时间戳
	 * @return 错误码
	 */
	public int videoDecodec(byte[] data, long pts) {
		return native_videoDecodec(data, pts);
	}

	/**
	 * 实时解码截图
	 * @param path 截图地址
	 * @param callback 回调函数
	 * @return
	 */
	public int takeJpeg(String path, takeJpegCallback callback) {
		synchronized (this) {
			mtakeJpegCallback = callback;
		}
		// Unlike glVideoDecodec, only the path goes to native code; the jpeg path and err flag
		// come back through the private takeJpeg.
		return native_videoDecodecTakeJpeg(path);
	}
	
	public void setRenderPts(renderPtsCallback callback){
		synchronized (this){
			mrenderPtsCallback = callback;
		}
	}

	private native void native_videoDecodecInit();

	private native void native_videoDecodecDestroy();

	private native int native_videoDecodec_setSurface();

	private native int native_videoDecodec_createSurface(Surface surface);

	private native int native_videoDecodec_destorySurface();

	private native int native_videoDecodec(byte[] data, long pts);

	private native int native_videoDecodecTakeJpeg(String path);
	
	/**
	 * 视频快进快退
	 * @param speed   >0 前进；<0 后退， xN*0.1倍速
	 */
	public void setSpeed(int speed) {
		// speed is passed unchecked, and getSpeed returns whatever native code holds.
		native_videoDecodecSetSpeed(speed); 
	}
	public int getSpeed() {
		return native_videoDecodecGetSpeed();    
	}
	
	private native void native_videoDecodecSetSpeed(int speed);
	private native int native_videoDecodecGetSpeed();
	
	/**
	 * 切屏时需要设置此接口为false, 回来再设置
	 * @param hw
	 */
	public void setHw(boolean hw)
	{
		native_videoDecodecSetHw(hw);
	}
	
	public boolean getHw()
	{
		return native_videoDecodecGetHw();
	}
	
	private native void native_videoDecodecSetHw(boolean hw);
	private native boolean native_videoDecodecGetHw();

	public void setPause(boolean pause)
	{
		native_videoDecodecSetPause(pause);
	}
	public boolean getPause()
	{
		return native_videoDecodecGetPause();
	}
	
	private native void native_videoDecodecSetPause(boolean pause);
	private native boolean native_videoDecodecGetPause();
	
	/**
	 * 当sps或者pps改变时需要重新初始化解码器
	 */
	public void reInit()
	{
		// No lock is taken; the native reinit runs on the caller's thread.
		native_videoDecodecReinit();
	}

	private native void native_videoDecodecReinit();
	
	public void cleanCache()
	{
		native_videoDecodecCleanCache();
	}
	private native void native_videoDecodecCleanCache();


	
	private long getmNativeContext() {
		// Reading through the AtomicLong gives a whole 64-bit value even when another thread set
		// it, which a plain non-volatile long does not guarantee.
		return mNativeContext.get();
	}

	private void setmNativeContext(long val) {
		mNativeContext.set(val);
	}

	/**
	 * Holds 0 until the native side stores a handle through setmNativeContext.
	 */
	private AtomicLong mNativeContext = new AtomicLong(0);
	private takeJpegCallback mtakeJpegCallback;     //用于获取地址和错误码
	private renderPtsCallback mrenderPtsCallback;   //用于获取视频得到时间戳

	/**
	 * Set true only after a successful load, so a failure leaves it false and the next LoadLibrary
	 * call tries again.
	 */
	static AtomicBoolean isLoadLibrary = new AtomicBoolean(false);
	public static void LoadLibrary() {
		// Locking glVideoDecodec.class makes the check and the load one step, so two first-time
		// callers, for example a KhjAudio and a glVideoDecodec2 built at once, load the library
		// only once.
		synchronized (glVideoDecodec.class) {
			if (isLoadLibrary.get() == false) {
				try {
					System.loadLibrary("videoDecodec2");
					isLoadLibrary.set(true);
				} catch (UnsatisfiedLinkError ule) {
					System.out.println("loadLibrary video_decoder2: " + ule.getMessage());
					isLoadLibrary.set(false);
				}
			}
		}
	}
}
