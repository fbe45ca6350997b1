#include "common.h"
#include "render.h"

#define F(n) JNICALL Java_com_pritarel_glVideoDecodec_##n

typedef struct {
	AVCodecContext *dec;
	AVFrame *last;
	jobject surface;
} Dec;

JNIEXPORT void F(native_1videoDecodecInit)(JNIEnv *env, jobject thiz)
{
	Dec *d = calloc(1, sizeof(Dec));
	d->last = av_frame_alloc();
	set_ctx(env, thiz, d);
}

JNIEXPORT void F(native_1videoDecodecStop)(JNIEnv *env, jobject thiz)
{
	Dec *d = get_ctx(env, thiz);
	avcodec_free_context(&d->dec);
	d->surface = render_surface(env, d->surface, NULL);
}

JNIEXPORT void F(native_1videoDecodecDestroy)(JNIEnv *env, jobject thiz)
{
	Dec *d = get_ctx(env, thiz);
	if (!d)
		return;
	F(native_1videoDecodecStop)(env, thiz);
	av_frame_free(&d->last);
	free(d);
	set_ctx(env, thiz, NULL);
}

JNIEXPORT jint F(native_1videoDecodecStart)(JNIEnv *env, jobject thiz, jobject surface)
{
	Dec *d = get_ctx(env, thiz);
	jboolean hw = (*env)->CallBooleanMethod(env, thiz, method(env, thiz, "isHWCodecAvaliableFromNative", "()Z"));
	avcodec_free_context(&d->dec);
	if (!(d->dec = open_h264(hw)))
		return -1;
	d->surface = render_surface(env, d->surface, surface);
	return 0;
}

JNIEXPORT jint F(native_1videoDecodec)(JNIEnv *env, jobject thiz, jbyteArray data, jlong pts)
{
	Dec *d = get_ctx(env, thiz);
	int ret = d->dec ? decode_h264(env, d->dec, data, d->last) : -1;
	if (!ret)
		render_draw(d->surface, d->last, 0, 0, 0);
	return ret < 0 ? ret : 0;
}

JNIEXPORT jint F(native_1videoDecodecTakeJpeg)(JNIEnv *env, jobject thiz, jstring jpath, jobject callback)
{
	Dec *d = get_ctx(env, thiz);
	jboolean err = jpeg_failed(env, d->last, jpath, 0, 0);
	(*env)->CallVoidMethod(env, thiz, method(env, thiz, "takeJpeg", "(Z)V"), err);
	return err ? -1 : 0;
}
