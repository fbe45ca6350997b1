/*
 * Wraps a native media player whose per-instance state is created by the constructor and torn down
 * by release or finalize. Each public method forwards to a native call and returns its result
 * unchanged. Only setVolume checks its argument first. open, close, getCurrentDuration, release
 * and finalize hold the instance lock around their native call, and the other forwarding calls do
 * not. Native code reports playback events by calling notify_event, which passes them to the
 * listener stored by setEventListener under the same lock.
 */
package com.pritarel;

import android.view.Surface;

public class KHJMediaPlayer {


	public KHJMediaPlayer() {
		// Runs before any public method can be reached, so the native state exists before the
		// first forwarding call.
		native_KHJMediaPlayer_init();
	}

	/**
	* Interface definition of a callback to be invoked when a
	* playback event is issued to the media player.
	*/
	public interface KHJMediaPlayerEventListener
	{
		/**
		 * Invoked inside notify_event's synchronized block, so while it runs, the player's
		 * synchronized methods (open, close, release, getCurrentDuration, setEventListener) wait
		 * on this instance.
		 */
		void KHJMediaPlayerEvent(KHJMediaPlayer mediaplayer, int what, int arg1, int arg2);
	}

	
	public static final int MSG_FLUSH = 0;
	public static final int MSG_COMPLETED = 1;// 完成
	public static final int MSG_READY = 2;// 准备就绪
	public static final int MSG_OPEN_FILE_FAILED = 3;
	public static final int MSG_SEEK_COMPLETED = 4;

	/////////////////////////////////////
	// 显示效果
	/////////////////////////////////////

	/** 正常显示, */
	public static int KHJMEDIAPLAYER_DISPLAY_NOMAR = 0;
	/**  垂直分屏 */
	public static int KHJMEDIAPLAYER_DISPLAY_V = 1;
	/**  水平分屏 */
	public static int KHJMEDIAPLAYER_DISPLAY_H = 2;
	/**  上下各偏移 1/6 */
	public static int KHJMEDIAPLAYER_DISPLAY_UPMAX = 3;
	/**  上下下对齐 */
	public static int KHJMEDIAPLAYER_DISPLAY_DOWNMAX = 4;
	/**
	 *   模拟三摄像头效果0.9clip 第一个摄像头；0.9clip  第三个摄像头
	 *   第二个不在使用
	 */
	public static int KHJMEDIAPLAYER_FAKETHREECAMERA_V = 5;
	/**
	 *   模拟三摄像头效果0.9clip 第一个摄像头；0.9clip  第三个摄像头 
	 *   第二个不在使用
	 */
	public static int KHJMEDIAPLAYER_FAKETHREECAMERA_H = 6;
	/**
	 * These three continue the display-mode numbering after 6, and glVideoDecodec2 uses the same
	 * values 0 to 9 for its modes.
	 */
	public static int KHJMEDIAPLAYER_FAKETHREECAMERA_MAX1 = 7;
	public static int KHJMEDIAPLAYER_FAKETHREECAMERA_MAX2 = 8;
	public static int KHJMEDIAPLAYER_FAKETHREECAMERA_MAX3 = 9;

	/**
	 * No Java code reads this field, which is why the warning is suppressed; its name and type
	 * must stay as they are for the native side that uses it.
	 */
	@SuppressWarnings("unused")
	private long mNativeContext;// accessed by native methods
	/**
	 * Written only in setEventListener and read only in notify_event, both under the instance
	 * lock, so a listener swap cannot interleave with a dispatch.
	 */
	@SuppressWarnings("unused")
	private KHJMediaPlayerEventListener KHJMediaPlayerCallback = null;

	@Override
	protected void finalize() throws Throwable {
		// The lock keeps deinit from overlapping a concurrent open, close, release or event
		// dispatch on this instance; it runs whether or not release was called earlier.
		synchronized(this){
			native_KHJMediaPlayer_deinit();
		}
		super.finalize();
	}
	
	public void release()
	{
		synchronized(this){
			native_KHJMediaPlayer_deinit();
		}
	}
	
	public void setEventListener(KHJMediaPlayerEventListener callback)
	{
		synchronized (this) {
			KHJMediaPlayerCallback = callback;
		}
	}

	public int open(String file)
	{
		synchronized(this){
			// No Java-side check is made on file; the native return code is handed back as is.
			return native_KHJMediaPlayer_open(file);
		}
	}
	
	public int close()
	{
		synchronized(this){
			return native_KHJMediaPlayer_close();
		}
	}


	/**
	 * Gets the duration of the file.
	 *
	 * @return the duration
	 */
	public long getDuration()
	{
		// Unlike getCurrentDuration, this call is made without the instance lock.
		return native_KHJMediaPlayer_getDuration();
	}

	/**
	 * 得到当前播放时间戳
	 * @return
	 */
	public long getCurrentDuration() 
	{
		synchronized(this){
			return native_KHJMediaPlayer_getCurrentDuration();
		}
	}

	/**
	 * 设置播放倍速
	 *
	 * @param rate 播放倍速. 1为正常播放
	 */
	public void setPlayRate(float rate){
		// rate is passed through with no range check.
		native_KHJMediaPlayer_setPlayRate(rate);
	}
	/**
	 * 得到播放倍速
	 * @return
	 */
	public float playRate(){
		return native_KHJMediaPlayer_playRate();
	}

	public int play() 
	{
		return native_KHJMediaPlayer_play();
	}

	public int stop() 
	{
		return native_KHJMediaPlayer_stop();
	}

	/**
	 * Seeks to specified time position.
	 *
	 * @param msec the offset from the start to seek to
	 */
	public int seek(long msec) 
	{
		return native_KHJMediaPlayer_seek(msec);
	}

	public int reset()
	{
		return native_KHJMediaPlayer_reset();
	}

	public boolean isPlaying()
	{
		return native_KHJMediaPlayer_isPlaying();
	}
	/**
	 * 设置旋转
	 * @param rotate
	 * @return
	 */
	public boolean setRotate(int rotate)
	{
		return native_KHJMediaPlayer_setRotate(rotate);
	}

	public int getRotate()
	{
		return native_KHJMediaPlayer_getRatotate();
	}


	public int setDisplayMode(int mode)
	{
		return native_KHJMediaPlayer_setDisplayMOde(mode);
	}
	/**
	 * 设置视频为全屏模式， 全屏模式VIDEO需要用户手动绑定到surfaceview
	 * surfaceview充满整块屏可以为android comtent
	 * surfaceview不充满整块屏则需要设置为非充满
	 * @param full
	 */
	public void setFull(boolean full)
	{
		native_KHJMediaPlayer_setFull(full);
	}
	/**
	 * 获取全屏模式
	 * @return
	 */
	public boolean getFull()
	{
		return native_KHJMediaPlayer_getFull();
	}
	/**
	 * 设置音量
	 * @param volume
	 * @return
	 */
	public int setVolume(int volume)
	{
		int max = 100;
		
		// Only 0 through 100 inclusive reach native code. For example, 100 is forwarded, while 101
		// or -1 returns -1 with no native call.
		if(volume < 0 || volume > max){
			return -1;
		}
		
		return native_KHJMediaPlayer_setVolume(volume);
	}

	/**
	 * android 显示对象
	 * @param view
	 * @return
	 */
	public int setSurface(Surface view)
	{
		// The Surface is handed straight to native code, and its int result is returned unchanged.
		return native_KHJMediaPlayer_setSurface(view);
	}

    /**
     * resume and suspend take no lock and return nothing, so callers get no success indication.
     */
    public void resume() {
        native_KHJMediaPlayer_resume();
    }
    public void suspend() {
        native_KHJMediaPlayer_suspend();
    }
	
	private native void native_KHJMediaPlayer_suspend();
    private native void native_KHJMediaPlayer_resume();
    private native boolean native_KHJMediaPlayer_setRotate(int rotate);
	private native int native_KHJMediaPlayer_getRatotate();
	private native int native_KHJMediaPlayer_setSurface(Surface view);

	private native int native_KHJMediaPlayer_setVolume(int volume);

	private native boolean native_KHJMediaPlayer_isPlaying();

	private native int native_KHJMediaPlayer_reset();

	private native int native_KHJMediaPlayer_seek(long msec);

	private native int native_KHJMediaPlayer_stop();

	private native int native_KHJMediaPlayer_play();

	private native long native_KHJMediaPlayer_getDuration();

	private native long native_KHJMediaPlayer_getCurrentDuration();

	private native int native_KHJMediaPlayer_close();

	private native int native_KHJMediaPlayer_open(String file);

	private native void native_KHJMediaPlayer_init();

	private native void native_KHJMediaPlayer_deinit();

	private native void native_KHJMediaPlayer_setPlayRate(float rate);

	private native float native_KHJMediaPlayer_playRate();

	private native int native_KHJMediaPlayer_setDisplayMOde(int mode);
	
	private native boolean native_KHJMediaPlayer_getFull();
	private native void native_KHJMediaPlayer_setFull(boolean full);


	// called from native code
	private void notify_event(int what, int arg1, int arg2) {
		synchronized (this) {
			// A null listener simply drops the event, so native events before setEventListener, or
			// after it is set to null, are not delivered.
			if (KHJMediaPlayerCallback != null) {
				KHJMediaPlayerCallback.KHJMediaPlayerEvent(this, what, arg1, arg2);
			}
		}
	}

	static {
		try {
			// Runs once at class initialisation, before the constructor's first native call.
			System.loadLibrary("KHJMediaPlayer");
		} catch (UnsatisfiedLinkError ule) {
			System.out.println("loadLibrary KHJMediaPlayer: " + ule.getMessage());
		}
	}
}
