/* Stand-in for the phone's OpenGL ES renderer: it takes the Surface and each picture, and draws nothing. */
#include <jni.h>
#include <libavutil/frame.h>

/* Lets old go and returns a hold on surface (NULL for none). */
jobject render_surface(JNIEnv *env, jobject old, jobject surface);
/* 0 when a surface takes the picture, -1 when there is none. */
int render_draw(jobject surface, const AVFrame *f, int mode, int rotate, int full);
