#include <jni.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>
#include <sys/socket.h>

enum { WILL = 251, WONT, DO, DONT, IAC };

/* Refuses each option request in what the camera says and passes over the rest; waits up to ms for it. */
static void answer(int fd, int *st, int ms)
{
	unsigned char b[512];
	int n;
	while (poll(&(struct pollfd){fd, POLLIN, 0}, 1, ms) > 0 && (n = recv(fd, b, sizeof b, 0)) > 0)
		for (int i = 0; i < n; i++) {
			if (*st == DO || *st == WILL) {
				unsigned char r[] = {IAC, *st == DO ? WONT : DONT, b[i]};
				send(fd, r, 3, MSG_NOSIGNAL);
			}
			*st = *st == IAC && b[i] >= WILL && b[i] < IAC ? b[i] : !*st && b[i] == IAC ? IAC : 0;
		}
}

JNIEXPORT jint JNICALL Java_com_pritarel_telnetUpdate_TelnetUpdate(JNIEnv *env, jclass c, jstring jhost, jstring jpath)
{
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL), *host;
	FILE *fp = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (!fp)
		return -1;
	fseek(fp, 0, SEEK_END);
	long k = 0;
	unsigned char *out = malloc(ftell(fp) * 2 + 1);
	rewind(fp);
	for (int ch; (ch = fgetc(fp)) != EOF;)
		if ((out[k++] = ch) == IAC)
			out[k++] = IAC;
	fclose(fp);
	struct addrinfo *ai = NULL, hints = {.ai_socktype = SOCK_STREAM};
	host = (*env)->GetStringUTFChars(env, jhost, NULL);
	int fd = -1, st = 0, ret = -2;
	if (!getaddrinfo(host, "23", &hints, &ai))
		for (struct addrinfo *a = ai; a && fd < 0; a = a->ai_next)
			if ((fd = socket(a->ai_family, a->ai_socktype, 0)) >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) < 0) {
				close(fd);
				fd = -1;
			}
	(*env)->ReleaseStringUTFChars(env, jhost, host);
	freeaddrinfo(ai);
	if (fd >= 0) {
		answer(fd, &st, 300);
		long sent = 0;
		for (int r = 0; sent < k && r >= 0; sent += r) {
			answer(fd, &st, 0);
			r = send(fd, out + sent, k - sent > 4096 ? 4096 : k - sent, MSG_NOSIGNAL);
		}
		ret = sent == k ? 0 : -2;
		shutdown(fd, SHUT_WR);
		answer(fd, &st, 300);
		close(fd);
	}
	free(out);
	return ret;
}
