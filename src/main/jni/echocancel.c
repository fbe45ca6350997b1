#include <stdlib.h>
#include <speex/speex_echo.h>
#include "common.h"

#define F(n) JNICALL Java_com_pritarel_echoCancel_native_1echoCancel##n

typedef struct {
	SpeexEchoState *st;
	int frame;
} Echo;

JNIEXPORT void F(Create)(JNIEnv *env, jobject thiz) { set_ctx(env, thiz, calloc(1, sizeof(Echo))); }

JNIEXPORT void F(Destory)(JNIEnv *env, jobject thiz)
{
	Echo *e = get_ctx(env, thiz);
	if (e && e->st)
		speex_echo_state_destroy(e->st);
	free(e);
	set_ctx(env, thiz, NULL);
}

JNIEXPORT jint F(Init)(JNIEnv *env, jobject thiz, jint rate, jint frame, jint tail_ms)
{
	Echo *e = get_ctx(env, thiz);
	if (rate <= 0 || frame <= 0 || tail_ms <= 0)
		return -1;
	if (e->st)
		speex_echo_state_destroy(e->st);
	e->st = speex_echo_state_init(e->frame = frame, tail_ms * rate / 1000);
	speex_echo_ctl(e->st, SPEEX_ECHO_SET_SAMPLING_RATE, &rate);
	return 0;
}

JNIEXPORT void F(Playback)(JNIEnv *env, jobject thiz, jbyteArray data)
{
	Echo *e = get_ctx(env, thiz);
	int n = (*env)->GetArrayLength(env, data) / 2;
	jbyte *d = e->st ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
	if (d && n >= e->frame)
		speex_echo_playback(e->st, (int16_t *)d);
	if (d)
		(*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
}

JNIEXPORT jbyteArray F(Capture)(JNIEnv *env, jobject thiz, jbyteArray data)
{
	Echo *e = get_ctx(env, thiz);
	int len = (*env)->GetArrayLength(env, data);
	jbyteArray out = (*env)->NewByteArray(env, len);
	jbyte *d = (*env)->GetByteArrayElements(env, data, NULL), *o = (*env)->GetByteArrayElements(env, out, NULL);
	memcpy(o, d, len);
	if (e->st && len / 2 >= e->frame)
		speex_echo_capture(e->st, (int16_t *)d, (int16_t *)o);
	(*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, out, o, 0);
	return out;
}
