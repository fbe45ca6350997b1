#include <pthread.h>
#include <stdlib.h>
#include <unistd.h>
#include "common.h"
#include "render.h"

#define F(n) JNICALL Java_com_pritarel_glVideoDecodec2_##n

typedef struct Chunk {
	struct Chunk *next;
	jlong pts;
	int len;
	jbyte data[];
} Chunk;

typedef struct {
	AVCodecContext *dec;
	AVFrame *last;
	jobject surface;
	int mode, full, live, sync, speed, hw, pause, audio;
	jlong drawn_pts, drawn_at;
	pthread_mutex_t m;
	Chunk *queue;
} Dec;

static Dec *dec_of(JNIEnv *env, jobject thiz)
{
	return (Dec *)(intptr_t)(*env)->CallLongMethod(env, thiz, method(env, thiz, "getmNativeContext", "()J"));
}

static void set_dec(JNIEnv *env, jobject thiz, Dec *d)
{
	(*env)->CallVoidMethod(env, thiz, method(env, thiz, "setmNativeContext", "(J)V"), (jlong)(intptr_t)d);
}

static void give_audio(JNIEnv *env, jobject thiz, jbyteArray a)
{
	(*env)->CallVoidMethod(env, thiz, method(env, thiz, "naitveSyncAudioCallback", "([B)V"), a);
}

static void sync_audio(JNIEnv *env, jobject thiz, jbyte *data, int len)
{
	jbyteArray a = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, a, 0, len, data);
	give_audio(env, thiz, a);
	(*env)->DeleteLocalRef(env, a);
}

/* Takes the queued audio whose pts is not after pts (all of it for pts < 0); hands it back unless drop. */
static void flush_audio(JNIEnv *env, jobject thiz, Dec *d, jlong pts, int drop)
{
	pthread_mutex_lock(&d->m);
	while (d->queue && (pts < 0 || d->queue->pts <= pts)) {
		Chunk *c = d->queue;
		d->queue = c->next;
		if (!drop)
			sync_audio(env, thiz, c->data, c->len);
		free(c);
	}
	pthread_mutex_unlock(&d->m);
}

JNIEXPORT void F(native_1videoDecodecInit)(JNIEnv *env, jobject thiz)
{
	Dec *d = calloc(1, sizeof(Dec));
	d->last = av_frame_alloc();
	d->speed = 10;
	d->live = d->hw = 1;
	d->drawn_at = -1;
	pthread_mutex_init(&d->m, NULL);
	set_dec(env, thiz, d);
}

JNIEXPORT void F(native_1videoDecodecDestroy)(JNIEnv *env, jobject thiz)
{
	Dec *d = dec_of(env, thiz);
	if (!d)
		return;
	flush_audio(env, thiz, d, -1, 1);
	avcodec_free_context(&d->dec);
	av_frame_free(&d->last);
	render_surface(env, d->surface, NULL);
	free(d);
	set_dec(env, thiz, NULL);
}

JNIEXPORT jint F(native_1videoDecodec_1createSurface)(JNIEnv *env, jobject thiz, jobject surface)
{
	Dec *d = dec_of(env, thiz);
	d->surface = render_surface(env, d->surface, surface);
	return 0;
}

JNIEXPORT jint F(native_1videoDecodec_1destorySurface)(JNIEnv *env, jobject thiz)
{
	return F(native_1videoDecodec_1createSurface)(env, thiz, NULL);
}

JNIEXPORT jint F(native_1videoDecodec_1setSurface)(JNIEnv *env, jobject thiz)
{
	return F(native_1videoDecodec_1createSurface)(env, thiz, dec_of(env, thiz)->surface);
}

JNIEXPORT jint F(native_1videoDecodec)(JNIEnv *env, jobject thiz, jbyteArray data, jlong pts)
{
	Dec *d = dec_of(env, thiz);
	if (!d->dec && !(d->dec = open_h264(d->hw)))
		return -1;
	int ret = decode_h264(env, d->dec, data, d->last);
	if (ret)
		return ret < 0 ? ret : 0;
	if (d->pause || !d->surface)
		return 0;
	if (!d->live && d->drawn_at >= 0 && d->speed) {
		jlong wait = d->drawn_at + (pts - d->drawn_pts) * 10 / abs(d->speed) - now_ms();
		if (wait > 0)
			usleep(wait * 1000);
	}
	render_draw(d->surface, d->last, d->mode, 0, d->full);
	d->drawn_pts = pts;
	d->drawn_at = now_ms();
	(*env)->CallVoidMethod(env, thiz, method(env, thiz, "renderPts", "(J)V"), pts);
	flush_audio(env, thiz, d, pts, 0);
	return 0;
}

JNIEXPORT void F(native_1videodecodecEnableAudio)(JNIEnv *env, jobject thiz) { dec_of(env, thiz)->audio = 1; }
JNIEXPORT void F(native_1videodecodecDisableAudio)(JNIEnv *env, jobject thiz) { dec_of(env, thiz)->audio = 0; }

JNIEXPORT jint F(native_1videodecodecWriteAudio)(JNIEnv *env, jobject thiz, jbyteArray data, jlong pts)
{
	Dec *d = dec_of(env, thiz);
	int len = (*env)->GetArrayLength(env, data);
	if (!d->audio)
		return -1;
	if (!d->sync) {
		give_audio(env, thiz, data);
		return 0;
	}
	Chunk *c = malloc(sizeof(Chunk) + len), **p = &d->queue;
	(*env)->GetByteArrayRegion(env, data, 0, len, c->data);
	c->next = NULL;
	c->pts = pts;
	c->len = len;
	pthread_mutex_lock(&d->m);
	while (*p)
		p = &(*p)->next;
	*p = c;
	pthread_mutex_unlock(&d->m);
	return 0;
}

JNIEXPORT jint F(native_1videoDecodecSetDisplayMOde)(JNIEnv *env, jobject thiz, jint mode)
{
	return mode < 0 || mode > 9 ? -1 : (dec_of(env, thiz)->mode = mode, 0);
}

#define FLAG(Set, Get, field, T) \
	JNIEXPORT void F(native_1##Set)(JNIEnv *env, jobject thiz, T v) { dec_of(env, thiz)->field = v; } \
	JNIEXPORT T F(native_1##Get)(JNIEnv *env, jobject thiz) { return dec_of(env, thiz)->field; }
FLAG(videoDecodecSetFull, videodecodecGetFull, full, jboolean)
FLAG(videoDecodecSetLive, videoDecodecGetLive, live, jboolean)
FLAG(videoDecodecSetSync, videoDecodecGetSync, sync, jboolean)
FLAG(videoDecodecSetSpeed, videoDecodecGetSpeed, speed, jint)
FLAG(videoDecodecSetHw, videoDecodecGetHw, hw, jboolean)
FLAG(videoDecodecSetPause, videoDecodecGetPause, pause, jboolean)

JNIEXPORT void F(native_1videoDecodecReinit)(JNIEnv *env, jobject thiz)
{
	avcodec_free_context(&dec_of(env, thiz)->dec);
}

JNIEXPORT void F(native_1videoDecodecCleanCache)(JNIEnv *env, jobject thiz)
{
	Dec *d = dec_of(env, thiz);
	flush_audio(env, thiz, d, -1, 1);
	av_frame_unref(d->last);
}

JNIEXPORT jint F(native_1videoDecodecTakeJpeg)(JNIEnv *env, jobject thiz, jstring jpath)
{
	Dec *d = dec_of(env, thiz);
	jboolean err = jpeg_failed(env, d->last, jpath, 0, 0);
	(*env)->CallVoidMethod(env, thiz, method(env, thiz, "takeJpeg", "(Ljava/lang/String;Z)V"), jpath, err);
	return err ? -1 : 0;
}
