#include <pthread.h>
#include <curl/curl.h>
#include "common.h"

#define F(n) JNICALL Java_com_pritarel_KhjDownLoad_native_1download_1##n

typedef struct {
	JavaVM *vm;
	JNIEnv *env;
	jobject self;
	pthread_t th;
	int busy, done, stop, n, i;
	char **urls;
	FILE *fp;
	CURL *curl;
	curl_off_t got;
} Down;

static void report(Down *d, int err, curl_off_t total, curl_off_t got)
{
	JNIEnv *env = d->env;
	(*env)->CallVoidMethod(env, d->self, method(env, d->self, "download", "(IIJJ)V"), d->i, err, (jlong)total, (jlong)got);
}

static size_t body(char *b, size_t size, size_t n, void *arg)
{
	Down *d = arg;
	curl_off_t total = 0;
	n = d->stop ? 0 : fwrite(b, size, n, d->fp);
	curl_easy_getinfo(d->curl, CURLINFO_CONTENT_LENGTH_DOWNLOAD_T, &total);
	report(d, 0, total < 0 ? 0 : total, d->got += n);
	return n;
}

static void *run(void *arg)
{
	Down *d = arg;
	(*d->vm)->AttachCurrentThread(d->vm, (void **)&d->env, NULL);
	d->curl = curl_easy_init();
	for (d->i = 0; d->i < d->n && !d->stop; d->i++) {
		long status = 0;
		d->got = 0;
		curl_easy_setopt(d->curl, CURLOPT_URL, d->urls[d->i]);
		curl_easy_setopt(d->curl, CURLOPT_WRITEFUNCTION, body);
		curl_easy_setopt(d->curl, CURLOPT_WRITEDATA, d);
		curl_easy_setopt(d->curl, CURLOPT_FAILONERROR, 1L);
		int res = curl_easy_perform(d->curl);
		curl_easy_getinfo(d->curl, CURLINFO_RESPONSE_CODE, &status);
		fflush(d->fp);
		if (d->stop)
			break;
		d->done = res || d->i + 1 == d->n;
		report(d, res ? (status >= 400 ? -status : -res) : 1, d->got, d->got);
		if (res)
			break;
	}
	curl_easy_cleanup(d->curl);
	fclose(d->fp);
	(*d->env)->DeleteGlobalRef(d->env, d->self);
	(*d->vm)->DetachCurrentThread(d->vm);
	return NULL;
}

JNIEXPORT void F(init)(JNIEnv *env, jobject thiz)
{
	Down *d = calloc(1, sizeof(Down));
	(*env)->GetJavaVM(env, &d->vm);
	set_ctx(env, thiz, d);
}

JNIEXPORT void F(stop)(JNIEnv *env, jobject thiz)
{
	Down *d = get_ctx(env, thiz);
	if (!d || !d->busy)
		return;
	d->stop = 1;
	pthread_join(d->th, NULL);
	d->busy = 0;
	while (d->n)
		free(d->urls[--d->n]);
	free(d->urls);
}

JNIEXPORT void F(deinit)(JNIEnv *env, jobject thiz)
{
	F(stop)(env, thiz);
	free(get_ctx(env, thiz));
	set_ctx(env, thiz, NULL);
}

JNIEXPORT jint F(start)(JNIEnv *env, jobject thiz, jobject list, jstring jout)
{
	Down *d = get_ctx(env, thiz);
	jclass cls = (*env)->GetObjectClass(env, list);
	int n = (*env)->CallIntMethod(env, list, (*env)->GetMethodID(env, cls, "size", "()I"));
	if (d->busy && !d->done)
		return -1;
	F(stop)(env, thiz);
	const char *out = (*env)->GetStringUTFChars(env, jout, NULL);
	d->fp = n ? fopen(out, "wb") : NULL;
	(*env)->ReleaseStringUTFChars(env, jout, out);
	if (!d->fp)
		return -1;
	d->urls = malloc(n * sizeof(char *));
	for (d->n = 0; d->n < n; d->n++) {
		jstring s = (*env)->CallObjectMethod(env, list, (*env)->GetMethodID(env, cls, "get", "(I)Ljava/lang/Object;"), d->n);
		const char *u = (*env)->GetStringUTFChars(env, s, NULL);
		d->urls[d->n] = strdup(u);
		(*env)->ReleaseStringUTFChars(env, s, u);
	}
	d->self = (*env)->NewGlobalRef(env, thiz);
	d->stop = d->done = 0;
	d->busy = 1;
	pthread_create(&d->th, NULL, run, d);
	return 0;
}
