#include "common.h"
#include "audio.h"

#define F(n) JNICALL Java_com_pritarel_KhjAudio_##n

typedef struct {
	audio_dev *dev;
	int rec, play;
} Audio;

JNIEXPORT jint F(native_1KhjAudioCreate)(JNIEnv *env, jobject thiz, jint samples, jint channels)
{
	Audio *a = calloc(1, sizeof(Audio));
	a->dev = audio_open();
	set_ctx(env, thiz, a);
	return 0;
}

JNIEXPORT void F(native_1KhjAudioDestory)(JNIEnv *env, jobject thiz)
{
	Audio *a = get_ctx(env, thiz);
	if (a) {
		audio_close(a->dev);
		free(a);
		set_ctx(env, thiz, NULL);
	}
}

static jboolean turn(int *state, int on)
{
	int changed = *state != on;
	*state = on;
	return changed;
}

#define A ((Audio *)get_ctx(env, thiz))
JNIEXPORT jboolean F(native_1KhjAudioRecordIsStarted)(JNIEnv *env, jobject thiz) { return A->rec; }
JNIEXPORT jboolean F(native_1KhjAudioPlayIsStarted)(JNIEnv *env, jobject thiz) { return A->play; }
JNIEXPORT jboolean F(native_1KhjAudioRecordStart)(JNIEnv *env, jobject thiz) { return turn(&A->rec, 1); }
JNIEXPORT jboolean F(native_1KhjAudioPlayStart)(JNIEnv *env, jobject thiz) { return turn(&A->play, 1); }
JNIEXPORT jboolean F(native_1KhjAudioRecordStop)(JNIEnv *env, jobject thiz) { return turn(&A->rec, 0); }
JNIEXPORT jboolean F(native_1KhjAudioPlayStop)(JNIEnv *env, jobject thiz) { return turn(&A->play, 0); }

JNIEXPORT jint F(native_1KhjAudioRead)(JNIEnv *env, jobject thiz, jbyteArray data, jint limit)
{
	Audio *a = A;
	int n = (*env)->GetArrayLength(env, data);
	if (!a->rec)
		return -1;
	jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
	n = audio_record(a->dev, b, limit < n ? (limit < 0 ? 0 : limit) : n);
	(*env)->ReleaseByteArrayElements(env, data, b, 0);
	return n;
}

JNIEXPORT jint F(native_1KhjAudioWrite)(JNIEnv *env, jobject thiz, jbyteArray data)
{
	Audio *a = A;
	if (!a->play)
		return -1;
	jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
	int n = audio_play(a->dev, b, (*env)->GetArrayLength(env, data));
	(*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
	return n;
}
