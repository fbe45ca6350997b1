#include "common.h"

#define F(n) JNICALL Java_com_pritarel_Thumbnail_##n

/* The first decoded picture of the file's video stream, or NULL. */
static AVFrame *first_picture(JNIEnv *env, jstring jpath)
{
	AVFormatContext *fmt = open_file(env, jpath);
	if (!fmt)
		return NULL;
	int vi, got = -1;
	AVCodecContext *dec = open_stream(fmt, AVMEDIA_TYPE_VIDEO, &vi);
	AVPacket *pkt = av_packet_alloc();
	AVFrame *f = av_frame_alloc();
	while (dec && got < 0 && av_read_frame(fmt, pkt) >= 0) {
		if (pkt->stream_index == vi && avcodec_send_packet(dec, pkt) >= 0)
			got = avcodec_receive_frame(dec, f);
		av_packet_unref(pkt);
	}
	if (dec && got < 0 && avcodec_send_packet(dec, NULL) >= 0)
		got = avcodec_receive_frame(dec, f);
	if (got < 0)
		av_frame_free(&f);
	av_packet_free(&pkt);
	avcodec_free_context(&dec);
	avformat_close_input(&fmt);
	return f;
}

JNIEXPORT jobject F(native_1getThumbnail)(JNIEnv *env, jclass c, jstring path, jint w, jint h, jobject config)
{
	AVFrame *f = first_picture(env, path), *o = f ? scale_frame(f, w, h, AV_PIX_FMT_RGB32) : NULL;
	jobject bmp = NULL;
	if (o) {
		jintArray colors = (*env)->NewIntArray(env, w * h);
		for (int y = 0; y < h; y++)
			(*env)->SetIntArrayRegion(env, colors, y * w, w, (jint *)(o->data[0] + y * o->linesize[0]));
		jclass cls = (*env)->FindClass(env, "android/graphics/Bitmap");
		bmp = (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "createBitmap",
			"([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), colors, w, h, config);
	}
	av_frame_free(&o);
	av_frame_free(&f);
	return bmp;
}

JNIEXPORT jlong F(native_1getVideoFileTotalTime)(JNIEnv *env, jclass c, jstring jpath)
{
	AVFormatContext *fmt = open_file(env, jpath);
	jlong ms = fmt ? fmt->duration / 1000 : -1;
	avformat_close_input(&fmt);
	return ms;
}

JNIEXPORT jint F(native_1getThumbnail2)(JNIEnv *env, jclass c, jstring path, jstring jout, jint w, jint h)
{
	AVFrame *f = first_picture(env, path);
	int ret = f ? -jpeg_failed(env, f, jout, w, h) : -1;
	av_frame_free(&f);
	return ret;
}
