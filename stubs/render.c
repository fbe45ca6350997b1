/* Stand-in for the phone's OpenGL ES renderer: see render.h. */
#include "render.h"

jobject render_surface(JNIEnv *env, jobject old, jobject surface)
{
	jobject ref = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
	if (old)
		(*env)->DeleteGlobalRef(env, old);
	return ref;
}

int render_draw(jobject surface, const AVFrame *f, int mode, int rotate, int full)
{
	return surface && f ? 0 : -1;
}
