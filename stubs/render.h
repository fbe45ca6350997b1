/* Stand-in for the phone's OpenGL ES renderer: it takes the Surface, and each decoded picture with its
 * display mode, rotation and full-screen flag, and draws nothing. */
#include <jni.h>
#include <libavutil/frame.h>

/* Lets the old surface go and takes the new one (NULL for none); returns what it now holds. */
jobject render_surface(JNIEnv *env, jobject old, jobject surface);
/* 0 when a surface takes the picture, -1 when there is none. */
int render_draw(jobject surface, const AVFrame *f, int mode, int rotate, int full);
