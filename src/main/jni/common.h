#ifndef COMMON_H
#define COMMON_H
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <time.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswscale/swscale.h>

static inline jmethodID method(JNIEnv *env, jobject o, const char *name, const char *sig)
{
	return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig);
}

#define CTX (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeContext", "J")
static inline void *get_ctx(JNIEnv *env, jobject thiz) { return (void *)(intptr_t)(*env)->GetLongField(env, thiz, CTX); }
static inline void set_ctx(JNIEnv *env, jobject thiz, void *p) { (*env)->SetLongField(env, thiz, CTX, (intptr_t)p); }

static inline jlong now_ms(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static inline AVCodecContext *open_decoder(const AVCodec *c, const AVCodecParameters *par)
{
	AVCodecContext *ctx = c ? avcodec_alloc_context3(c) : NULL;
	if (ctx && ((par && avcodec_parameters_to_context(ctx, par) < 0) || avcodec_open2(ctx, c, NULL) < 0))
		avcodec_free_context(&ctx);
	return ctx;
}

static inline AVCodecContext *open_h264(int hw)
{
	const AVCodec *c = hw ? avcodec_find_decoder_by_name("h264_mediacodec") : NULL;
	return open_decoder(c ? c : avcodec_find_decoder(AV_CODEC_ID_H264), NULL);
}

/* The best stream of the type in fmt, with its decoder open; *index is its number. */
static inline AVCodecContext *open_stream(AVFormatContext *fmt, enum AVMediaType type, int *index)
{
	const AVCodec *c = NULL;
	*index = av_find_best_stream(fmt, type, -1, -1, &c, 0);
	return *index < 0 ? NULL : open_decoder(c, fmt->streams[*index]->codecpar);
}

static inline AVFormatContext *open_file(JNIEnv *env, jstring jpath)
{
	AVFormatContext *fmt = NULL;
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	if (avformat_open_input(&fmt, path, NULL, NULL) >= 0 && avformat_find_stream_info(fmt, NULL) < 0)
		avformat_close_input(&fmt);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return fmt;
}

/* Decodes one Annex-B access unit, keeping its picture in last: 0 with a picture, 1 without one yet, negative on error. */
static inline int decode_h264(JNIEnv *env, AVCodecContext *dec, jbyteArray data, AVFrame *last)
{
	AVPacket *pkt = av_packet_alloc();
	AVFrame *f = av_frame_alloc();
	int n = (*env)->GetArrayLength(env, data), ret = av_new_packet(pkt, n);
	if (!ret) {
		(*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)pkt->data);
		ret = avcodec_send_packet(dec, pkt);
	}
	if (!ret && (ret = avcodec_receive_frame(dec, f)) == AVERROR(EAGAIN))
		ret = 1;
	if (!ret) {
		av_frame_unref(last);
		av_frame_move_ref(last, f);
	}
	av_frame_free(&f);
	av_packet_free(&pkt);
	return ret;
}

/* A new frame of src's picture at w x h (src's own size for 0) in the pixel format fmt. */
static inline AVFrame *scale_frame(const AVFrame *src, int w, int h, int fmt)
{
	AVFrame *o = av_frame_alloc();
	o->width = w ? w : src->width;
	o->height = h ? h : src->height;
	o->format = fmt;
	struct SwsContext *sws = sws_getContext(src->width, src->height, src->format, o->width, o->height, fmt, SWS_BILINEAR, NULL, NULL, NULL);
	if (!sws || av_frame_get_buffer(o, 0) < 0 || sws_scale(sws, (const uint8_t *const *)src->data, src->linesize, 0, src->height, o->data, o->linesize) <= 0)
		av_frame_free(&o);
	sws_freeContext(sws);
	return o;
}

/* Writes f, scaled to w x h (its own size for 0), as a JPEG at jpath with ffmpeg's mjpeg encoder:
 * JNI_TRUE when f holds no picture or the file can't be written. */
static inline jboolean jpeg_failed(JNIEnv *env, const AVFrame *f, jstring jpath, int w, int h)
{
	const AVCodec *c = avcodec_find_encoder(AV_CODEC_ID_MJPEG);
	AVCodecContext *ctx = avcodec_alloc_context3(c);
	AVFrame *o = f->data[0] ? scale_frame(f, w, h, AV_PIX_FMT_YUVJ420P) : NULL;
	AVPacket *pkt = av_packet_alloc();
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	FILE *fp = NULL;
	jboolean err = JNI_TRUE;
	if (o) {
		ctx->width = o->width;
		ctx->height = o->height;
		ctx->pix_fmt = o->format;
		ctx->time_base = (AVRational){1, 25};
	}
	if (o && avcodec_open2(ctx, c, NULL) >= 0 && avcodec_send_frame(ctx, o) >= 0 && avcodec_receive_packet(ctx, pkt) >= 0 && (fp = fopen(path, "wb")))
		err = (fwrite(pkt->data, 1, pkt->size, fp) != pkt->size) | (fclose(fp) != 0);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	av_packet_free(&pkt);
	av_frame_free(&o);
	avcodec_free_context(&ctx);
	return err;
}
#endif
