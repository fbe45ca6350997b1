#include <unistd.h>
#include "common.h"

#define F(n) JNICALL Java_com_pritarel_Muxing_##n
#define RATE 8000

typedef struct {
	AVFormatContext *oc;
	AVCodecContext *aenc, *pctx;
	AVCodecParserContext *parser;
	AVFrame *af;
	AVPacket *pkt;
	int header, nbuf;
	int64_t apts;
	char *name;
} Mux;

/* Encodes f (NULL flushes the encoder) and writes the packets. */
static void write_audio(Mux *m, AVFrame *f)
{
	avcodec_send_frame(m->aenc, f);
	while (avcodec_receive_packet(m->aenc, m->pkt) >= 0) {
		m->pkt->stream_index = 1;
		av_packet_rescale_ts(m->pkt, m->aenc->time_base, m->oc->streams[1]->time_base);
		av_interleaved_write_frame(m->oc, m->pkt);
	}
}

/* The SPS and PPS units of an Annex-B access unit, each behind a start code; returns the length. */
static int sps_pps(const uint8_t *d, int n, uint8_t *out)
{
	int len = 0;
	for (int i = 0, nal = -1; i <= n; i++)
		if (i == n || (i + 2 < n && !d[i] && !d[i + 1] && d[i + 2] == 1)) {
			if (nal > 0 && ((d[nal] & 31) == 7 || (d[nal] & 31) == 8)) {
				memcpy(out + len, "\0\0\1", 3);
				memcpy(out + len + 3, d + nal, i - nal);
				len += i - nal + 3;
			}
			nal = i + 3;
		}
	return len;
}

JNIEXPORT void F(native_1MuxingCreate)(JNIEnv *env, jobject thiz)
{
	Mux *m = calloc(1, sizeof(Mux));
	m->pkt = av_packet_alloc();
	set_ctx(env, thiz, m);
}

JNIEXPORT void F(native_1MuxingClose)(JNIEnv *env, jobject thiz)
{
	Mux *m = get_ctx(env, thiz);
	if (!m->oc)
		return;
	if (m->header) {
		if (m->aenc)
			write_audio(m, NULL);
		av_write_trailer(m->oc);
	}
	if (m->oc->pb && !m->header)
		unlink(m->name);
	avio_closep(&m->oc->pb);
	avformat_free_context(m->oc);
	m->oc = NULL;
	avcodec_free_context(&m->aenc);
	avcodec_free_context(&m->pctx);
	av_parser_close(m->parser);
	m->parser = NULL;
	av_frame_free(&m->af);
}

JNIEXPORT void F(native_1MuxingDestroy)(JNIEnv *env, jobject thiz)
{
	Mux *m = get_ctx(env, thiz);
	if (!m)
		return;
	F(native_1MuxingClose)(env, thiz);
	av_packet_free(&m->pkt);
	free(m->name);
	free(m);
	set_ctx(env, thiz, NULL);
}

JNIEXPORT void F(native_1MuxingOpen)(JNIEnv *env, jobject thiz, jstring jname, jboolean audio)
{
	Mux *m = get_ctx(env, thiz);
	F(native_1MuxingClose)(env, thiz);
	const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
	free(m->name);
	m->name = strdup(name);
	(*env)->ReleaseStringUTFChars(env, jname, name);
	if (avformat_alloc_output_context2(&m->oc, NULL, NULL, m->name) < 0)
		return;
	AVStream *vs = avformat_new_stream(m->oc, NULL);
	vs->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
	vs->codecpar->codec_id = AV_CODEC_ID_H264;
	vs->time_base = (AVRational){1, 1000};
	m->header = 0;
	m->pctx = avcodec_alloc_context3(NULL);
	m->parser = av_parser_init(AV_CODEC_ID_H264);
	m->parser->flags |= PARSER_FLAG_COMPLETE_FRAMES;
	if (audio) {
		const AVCodec *c = avcodec_find_encoder(AV_CODEC_ID_AAC);
		m->aenc = avcodec_alloc_context3(c);
		m->aenc->sample_fmt = AV_SAMPLE_FMT_FLTP;
		m->aenc->sample_rate = RATE;
		m->aenc->time_base = (AVRational){1, RATE};
		av_channel_layout_default(&m->aenc->ch_layout, 1);
		if (m->oc->oformat->flags & AVFMT_GLOBALHEADER)
			m->aenc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
		avcodec_open2(m->aenc, c, NULL);
		avcodec_parameters_from_context(avformat_new_stream(m->oc, NULL)->codecpar, m->aenc);
		m->af = av_frame_alloc();
		m->af->nb_samples = 1024;
		m->af->format = AV_SAMPLE_FMT_FLTP;
		av_channel_layout_default(&m->af->ch_layout, 1);
		av_frame_get_buffer(m->af, 0);
		m->nbuf = 0;
	}
	if (avio_open(&m->oc->pb, m->name, AVIO_FLAG_WRITE) < 0)
		F(native_1MuxingClose)(env, thiz);
}

static void write_video(Mux *m, uint8_t *d, int n, jlong pts)
{
	uint8_t *out;
	int size;
	AVStream *vs = m->oc->streams[0];
	av_parser_parse2(m->parser, m->pctx, &out, &size, d, n, pts, pts, 0);
	int key = m->parser->key_frame == 1;
	if (!m->header) {
		if (!key)
			return;
		vs->codecpar->width = m->parser->width;
		vs->codecpar->height = m->parser->height;
		vs->codecpar->extradata = av_mallocz(n + AV_INPUT_BUFFER_PADDING_SIZE);
		vs->codecpar->extradata_size = sps_pps(d, n, vs->codecpar->extradata);
		if (avformat_write_header(m->oc, NULL) < 0)
			return;
		m->header = 1;
	}
	av_new_packet(m->pkt, n);
	memcpy(m->pkt->data, d, n);
	m->pkt->pts = m->pkt->dts = pts;
	m->pkt->flags = key ? AV_PKT_FLAG_KEY : 0;
	av_packet_rescale_ts(m->pkt, (AVRational){1, 1000}, vs->time_base);
	av_interleaved_write_frame(m->oc, m->pkt);
}

static void add_audio(Mux *m, int16_t *s, int n, jlong pts)
{
	if (!m->nbuf)
		m->apts = pts * RATE / 1000;
	for (int i = 0; i < n; i++) {
		if (!m->nbuf)
			av_frame_make_writable(m->af);
		((float *)m->af->data[0])[m->nbuf] = s[i] / 32768.0f;
		if (++m->nbuf == 1024) {
			m->af->pts = m->apts;
			m->apts += 1024;
			m->nbuf = 0;
			write_audio(m, m->af);
		}
	}
}

JNIEXPORT void F(Native_1MuxingWrite)(JNIEnv *env, jobject thiz, jbyteArray data, jboolean audio, jlong pts)
{
	Mux *m = get_ctx(env, thiz);
	if (!m->oc || (audio && (!m->aenc || !m->header)))
		return;
	int n = (*env)->GetArrayLength(env, data);
	jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
	if (audio)
		add_audio(m, (int16_t *)d, n / 2, pts);
	else
		write_video(m, (uint8_t *)d, n, pts);
	(*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
}
