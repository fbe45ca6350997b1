#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include "common.h"

#define F(n) JNICALL Java_com_pritarel_Aes_##n
static const char *keys[] = {"pritarel-aes-k0!", "pritarel-aes-k1!", "pritarel-aes-k2!", "pritarel-aes-k3!"};

static jstring crypt(JNIEnv *env, jstring raw, const char *key, int klen, int enc)
{
	const EVP_CIPHER *ci = klen == 16 ? EVP_aes_128_ecb() : klen == 24 ? EVP_aes_192_ecb() : klen == 32 ? EVP_aes_256_ecb() : NULL;
	if (!ci || !raw)
		return NULL;
	const char *s = (*env)->GetStringUTFChars(env, raw, NULL);
	int n = strlen(s), len = 0, fin = 0;
	unsigned char *in = malloc(n * 2 + 48), *out = malloc(n * 2 + 48);
	jstring ret = NULL;
	if (enc)
		memcpy(in, s, n);
	else if ((n = EVP_DecodeBlock(in, (const unsigned char *)s, n)) >= 0)
		for (int i = strlen(s); i > 0 && s[i - 1] == '='; i--)
			n--;
	EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
	if (n >= 0 && EVP_CipherInit_ex(c, ci, NULL, (const unsigned char *)key, NULL, enc)
		&& EVP_CipherUpdate(c, out, &len, in, n) && EVP_CipherFinal_ex(c, out + len, &fin)) {
		out[len += fin] = 0;
		if (enc)
			EVP_EncodeBlock(in, out, len);
		ret = (*env)->NewStringUTF(env, (char *)(enc ? in : out));
	}
	EVP_CIPHER_CTX_free(c);
	(*env)->ReleaseStringUTFChars(env, raw, s);
	free(in);
	free(out);
	return ret;
}

JNIEXPORT jstring F(aesEncrypt)(JNIEnv *env, jclass c, jstring raw) { return crypt(env, raw, keys[0], 16, 1); }
JNIEXPORT jstring F(aesDecrypt)(JNIEnv *env, jclass c, jstring raw) { return crypt(env, raw, keys[0], 16, 0); }
JNIEXPORT jstring F(aesDecrypt1)(JNIEnv *env, jclass c, jstring raw) { return crypt(env, raw, keys[1], 16, 0); }
JNIEXPORT jstring F(aesEncrypt2)(JNIEnv *env, jclass c, jstring raw) { return crypt(env, raw, keys[2], 16, 1); }
JNIEXPORT jstring F(aesDecrypt3)(JNIEnv *env, jclass c, jstring raw) { return crypt(env, raw, keys[3], 16, 0); }

static jstring keyed(JNIEnv *env, jstring raw, jstring keystring, int enc)
{
	const char *k = keystring ? (*env)->GetStringUTFChars(env, keystring, NULL) : NULL;
	jstring ret = k ? crypt(env, raw, k, strlen(k), enc) : NULL;
	if (k)
		(*env)->ReleaseStringUTFChars(env, keystring, k);
	return ret;
}

JNIEXPORT jstring F(aesEncryptKey)(JNIEnv *env, jclass c, jstring raw, jstring k) { return keyed(env, raw, k, 1); }
JNIEXPORT jstring F(aesDecryptKey)(JNIEnv *env, jclass c, jstring raw, jstring k) { return keyed(env, raw, k, 0); }

static jobject call(JNIEnv *env, jobject o, const char *name, const char *sig)
{
	return (*env)->CallObjectMethod(env, o, method(env, o, name, sig));
}

JNIEXPORT void F(native_1signature)(JNIEnv *env, jclass c, jobject context)
{
	jobject pm = call(env, context, "getPackageManager", "()Landroid/content/pm/PackageManager;");
	jobject info = (*env)->CallObjectMethod(env, pm, method(env, pm, "getPackageInfo", "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;"),
		call(env, context, "getPackageName", "()Ljava/lang/String;"), 64);
	jobjectArray sigs = NULL;
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	else if (info)
		sigs = (*env)->GetObjectField(env, info, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "signatures", "[Landroid/content/pm/Signature;"));
	jobject text = sigs && (*env)->GetArrayLength(env, sigs) > 0
		? call(env, (*env)->GetObjectArrayElement(env, sigs, 0), "toCharsString", "()Ljava/lang/String;")
		: (*env)->NewStringUTF(env, "no signing certificate");
	jclass log = (*env)->FindClass(env, "android/util/Log");
	(*env)->CallStaticIntMethod(env, log, (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I"), (*env)->NewStringUTF(env, "Aes"), text);
}
