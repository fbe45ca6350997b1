#include <pthread.h>
#include <libswresample/swresample.h>
#include "common.h"
#include "render.h"
#include "audio.h"

#define F(n) JNICALL Java_com_pritarel_KHJMediaPlayer_native_1KHJMediaPlayer_1##n
enum { MSG_FLUSH, MSG_COMPLETED, MSG_READY, MSG_OPEN_FILE_FAILED, MSG_SEEK_COMPLETED };

static JavaVM *vm;

typedef struct {
	pthread_mutex_t m;
	pthread_cond_t c;
	AVFormatContext *fmt;
	AVCodecContext *vdec, *adec;
	SwrContext *swr;
	AVFrame *f;
	AVPacket *pkt;
	audio_dev *dev;
	jobject surface, self;
	int vi, ai, refs, running, quit, suspend, gen, rotate, mode, full, volume;
	float rate;
	jlong pos, shown_at;
} Player;

#define P ((Player *)get_ctx(env, thiz))

static void notify(JNIEnv *env, jobject obj, int what, int arg1, int arg2)
{
	(*env)->CallVoidMethod(env, obj, method(env, obj, "notify_event", "(III)V"), what, arg1, arg2);
}

/* Drops one reference to p; the last one frees it. */
static void unref(JNIEnv *env, Player *p)
{
	pthread_mutex_lock(&p->m);
	int left = --p->refs;
	pthread_mutex_unlock(&p->m);
	if (!left) {
		render_surface(env, p->surface, NULL);
		audio_close(p->dev);
		av_frame_free(&p->f);
		av_packet_free(&p->pkt);
		free(p);
	}
}

static jlong ms(Player *p, int64_t ts)
{
	return av_rescale_q(ts, p->fmt->streams[p->vi]->time_base, (AVRational){1, 1000});
}

static void show(Player *p, jlong pts)
{
	render_draw(p->surface, p->f, p->mode, p->rotate, p->full);
	p->pos = pts;
	p->shown_at = now_ms();
}

/* Decodes pkt (NULL at the end of the file) and shows each picture when it is due; m is held. */
static void show_video(Player *p, AVPacket *pkt)
{
	int gen = p->gen;
	struct timespec t;
	if (avcodec_send_packet(p->vdec, pkt) < 0)
		return;
	while (!p->quit && p->gen == gen && avcodec_receive_frame(p->vdec, p->f) >= 0) {
		jlong pts = ms(p, p->f->best_effort_timestamp), wait;
		while (!p->quit && p->gen == gen && (p->suspend || (wait = p->shown_at + (jlong)((pts - p->pos) / p->rate) - now_ms()) > 0)) {
			if (p->suspend) {
				pthread_cond_wait(&p->c, &p->m);
				continue;
			}
			clock_gettime(CLOCK_REALTIME, &t);
			t.tv_nsec += wait * 1000000;
			t.tv_sec += t.tv_nsec / 1000000000;
			t.tv_nsec %= 1000000000;
			pthread_cond_timedwait(&p->c, &p->m, &t);
		}
		if (!p->quit && p->gen == gen)
			show(p, pts);
		av_frame_unref(p->f);
	}
}

static void play_audio(Player *p)
{
	if (avcodec_send_packet(p->adec, p->pkt) < 0)
		return;
	while (avcodec_receive_frame(p->adec, p->f) >= 0) {
		int n = p->f->nb_samples * p->f->ch_layout.nb_channels;
		int16_t *pcm = malloc(n * 2);
		swr_convert(p->swr, (uint8_t **)&pcm, p->f->nb_samples, (const uint8_t **)p->f->extended_data, p->f->nb_samples);
		for (int i = 0; i < n; i++)
			pcm[i] = pcm[i] * p->volume / 100;
		audio_play(p->dev, pcm, n * 2);
		free(pcm);
		av_frame_unref(p->f);
	}
}

static void *run(void *arg)
{
	Player *p = arg;
	JNIEnv *env;
	jobject self = p->self;
	int end = 0;
	(*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
	pthread_mutex_lock(&p->m);
	while (!p->quit && !end) {
		end = av_read_frame(p->fmt, p->pkt) < 0;
		if (end || p->pkt->stream_index == p->vi)
			show_video(p, end ? NULL : p->pkt);
		else if (p->pkt->stream_index == p->ai)
			play_audio(p);
		av_packet_unref(p->pkt);
	}
	end = end && !p->quit;
	p->running = 0;
	pthread_cond_broadcast(&p->c);
	pthread_mutex_unlock(&p->m);
	if (end)
		notify(env, self, MSG_COMPLETED, 0, 0);
	(*env)->DeleteGlobalRef(env, self);
	unref(env, p);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

/* Moves to msec: from the key frame before it, decoding up to it. */
static void seek_to(Player *p, jlong msec)
{
	pthread_mutex_lock(&p->m);
	p->gen++;
	pthread_cond_broadcast(&p->c);
	av_seek_frame(p->fmt, -1, msec * 1000, AVSEEK_FLAG_BACKWARD);
	avcodec_flush_buffers(p->vdec);
	if (p->adec)
		avcodec_flush_buffers(p->adec);
	p->pos = msec;
	p->shown_at = now_ms();
	for (int done = 0; !done && av_read_frame(p->fmt, p->pkt) >= 0; av_packet_unref(p->pkt))
		if (p->pkt->stream_index == p->vi && avcodec_send_packet(p->vdec, p->pkt) >= 0)
			while (avcodec_receive_frame(p->vdec, p->f) >= 0) {
				jlong pts = ms(p, p->f->best_effort_timestamp);
				if (pts >= msec && !done++)
					show(p, pts);
				av_frame_unref(p->f);
			}
	pthread_mutex_unlock(&p->m);
}

JNIEXPORT void F(init)(JNIEnv *env, jobject thiz)
{
	Player *p = calloc(1, sizeof(Player));
	(*env)->GetJavaVM(env, &vm);
	pthread_mutex_init(&p->m, NULL);
	pthread_cond_init(&p->c, NULL);
	p->f = av_frame_alloc();
	p->pkt = av_packet_alloc();
	p->dev = audio_open();
	p->refs = 1;
	p->rate = 1;
	p->volume = 100;
	set_ctx(env, thiz, p);
}

JNIEXPORT jint F(stop)(JNIEnv *env, jobject thiz)
{
	Player *p = P;
	pthread_mutex_lock(&p->m);
	for (p->quit = 1; p->running; pthread_cond_wait(&p->c, &p->m))
		pthread_cond_broadcast(&p->c);
	pthread_mutex_unlock(&p->m);
	return 0;
}

JNIEXPORT jint F(close)(JNIEnv *env, jobject thiz)
{
	Player *p = P;
	F(stop)(env, thiz);
	avcodec_free_context(&p->vdec);
	avcodec_free_context(&p->adec);
	swr_free(&p->swr);
	avformat_close_input(&p->fmt);
	p->pos = 0;
	return 0;
}

JNIEXPORT void F(deinit)(JNIEnv *env, jobject thiz)
{
	Player *p = P;
	if (!p)
		return;
	F(close)(env, thiz);
	set_ctx(env, thiz, NULL);
	unref(env, p);
}

JNIEXPORT jint F(open)(JNIEnv *env, jobject thiz, jstring jfile)
{
	Player *p = P;
	F(close)(env, thiz);
	p->fmt = open_file(env, jfile);
	if (!p->fmt || !(p->vdec = open_stream(p->fmt, AVMEDIA_TYPE_VIDEO, &p->vi))) {
		avformat_close_input(&p->fmt);
		notify(env, thiz, MSG_OPEN_FILE_FAILED, 0, 0);
		return -1;
	}
	if ((p->adec = open_stream(p->fmt, AVMEDIA_TYPE_AUDIO, &p->ai))) {
		swr_alloc_set_opts2(&p->swr, &p->adec->ch_layout, AV_SAMPLE_FMT_S16, p->adec->sample_rate,
			&p->adec->ch_layout, p->adec->sample_fmt, p->adec->sample_rate, 0, NULL);
		swr_init(p->swr);
	}
	notify(env, thiz, MSG_READY, p->vdec->width, p->vdec->height);
	return 0;
}

JNIEXPORT void F(resume)(JNIEnv *env, jobject thiz)
{
	Player *p = P;
	pthread_mutex_lock(&p->m);
	p->suspend = 0;
	p->shown_at = now_ms();
	pthread_cond_broadcast(&p->c);
	pthread_mutex_unlock(&p->m);
}

JNIEXPORT jint F(play)(JNIEnv *env, jobject thiz)
{
	Player *p = P;
	pthread_t t;
	if (!p->fmt)
		return -1;
	F(resume)(env, thiz);
	pthread_mutex_lock(&p->m);
	if (!p->running) {
		p->running = 1;
		p->quit = 0;
		p->refs++;
		p->self = (*env)->NewGlobalRef(env, thiz);
		pthread_create(&t, NULL, run, p);
		pthread_detach(t);
	}
	pthread_mutex_unlock(&p->m);
	return 0;
}

JNIEXPORT void F(suspend)(JNIEnv *env, jobject thiz) { P->suspend = 1; }

JNIEXPORT jint F(seek)(JNIEnv *env, jobject thiz, jlong msec)
{
	Player *p = P;
	if (!p->fmt || msec < 0 || msec > p->fmt->duration / 1000)
		return -1;
	seek_to(p, msec);
	notify(env, thiz, MSG_SEEK_COMPLETED, msec, 0);
	return 0;
}

JNIEXPORT jint F(reset)(JNIEnv *env, jobject thiz)
{
	Player *p = P;
	F(stop)(env, thiz);
	if (!p->fmt)
		return -1;
	seek_to(p, 0);
	notify(env, thiz, MSG_FLUSH, 0, 0);
	return 0;
}

JNIEXPORT jlong F(getDuration)(JNIEnv *env, jobject thiz) { return P->fmt ? P->fmt->duration / 1000 : -1; }
JNIEXPORT jlong F(getCurrentDuration)(JNIEnv *env, jobject thiz) { return P->pos; }
JNIEXPORT jboolean F(isPlaying)(JNIEnv *env, jobject thiz) { return P->running && !P->suspend; }
JNIEXPORT void F(setPlayRate)(JNIEnv *env, jobject thiz, jfloat rate) { P->rate = rate; }
JNIEXPORT jfloat F(playRate)(JNIEnv *env, jobject thiz) { return P->rate; }
JNIEXPORT jint F(setVolume)(JNIEnv *env, jobject thiz, jint volume) { return P->volume = volume, 0; }
JNIEXPORT jint F(getRatotate)(JNIEnv *env, jobject thiz) { return P->rotate; }
JNIEXPORT void F(setFull)(JNIEnv *env, jobject thiz, jboolean full) { P->full = full; }
JNIEXPORT jboolean F(getFull)(JNIEnv *env, jobject thiz) { return P->full; }
JNIEXPORT jboolean F(setRotate)(JNIEnv *env, jobject thiz, jint r) { return r % 90 || r < 0 || r > 270 ? 0 : (P->rotate = r, 1); }
JNIEXPORT jint F(setDisplayMOde)(JNIEnv *env, jobject thiz, jint mode) { return mode < 0 || mode > 9 ? -1 : (P->mode = mode, 0); }

JNIEXPORT jint F(setSurface)(JNIEnv *env, jobject thiz, jobject surface)
{
	Player *p = P;
	pthread_mutex_lock(&p->m);
	p->surface = render_surface(env, p->surface, surface);
	pthread_mutex_unlock(&p->m);
	return 0;
}
