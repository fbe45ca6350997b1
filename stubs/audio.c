/* Stand-in for the phone's speaker and microphone: see audio.h. It keeps the last 64 KiB played. */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include "audio.h"

#define CAP (1 << 16)
struct audio_dev {
	pthread_mutex_t m;
	int len;
	char buf[CAP];
};

audio_dev *audio_open(void)
{
	audio_dev *a = calloc(1, sizeof(audio_dev));
	pthread_mutex_init(&a->m, NULL);
	return a;
}

void audio_close(audio_dev *a)
{
	free(a);
}

static void take(audio_dev *a, char *to, int n)
{
	if (to)
		memcpy(to, a->buf, n);
	memmove(a->buf, a->buf + n, a->len -= n);
}

int audio_play(audio_dev *a, const void *data, int n)
{
	int k = n > CAP ? CAP : n;
	pthread_mutex_lock(&a->m);
	if (a->len + k > CAP)
		take(a, NULL, a->len + k - CAP);
	memcpy(a->buf + a->len, (const char *)data + n - k, k);
	a->len += k;
	pthread_mutex_unlock(&a->m);
	return n;
}

int audio_record(audio_dev *a, void *data, int n)
{
	pthread_mutex_lock(&a->m);
	if (n > a->len)
		n = a->len;
	take(a, data, n);
	pthread_mutex_unlock(&a->m);
	return n;
}
