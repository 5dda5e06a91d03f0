/*
 * Stand-in for the scanner's native detector library STNDK (libSTNDK.so), which can't be had.
 * It is not the real detector: it implements only STNative.detect, the one method the app calls,
 * and reads the frame that STDetectUtil hands over as an OpenCV 4 cv::Mat (int flags, int dims,
 * int rows, int cols, then the data pointer). When the frame's data starts with a text made of
 * digits and '&' (the layout DetectResult.setResult parses), ended by a 0 byte, that text is the
 * answer; otherwise "notFound". Built by build/android.sh with gcc.
 */
#include <jni.h>
#include <stdint.h>
#include <stddef.h>

struct mat_header {
    int flags;
    int dims;
    int rows;
    int cols;
    unsigned char *data;
};

JNIEXPORT jstring JNICALL
Java_com_ixbevex_moduleUtil_stnative_STNative_detect(JNIEnv *env, jobject self, jlong mat_address, jint stn_flag)
{
    const struct mat_header *mat = (const struct mat_header *) (intptr_t) mat_address;
    char text[256];
    size_t size, length = 0;

    (void) self;
    (void) stn_flag;
    if (mat == NULL || mat->data == NULL || mat->rows <= 0 || mat->cols <= 0)
        return (*env)->NewStringUTF(env, "notFound");
    size = (size_t) mat->rows * (size_t) mat->cols;
    while (length < size && length < sizeof(text) - 1
           && ((mat->data[length] >= '0' && mat->data[length] <= '9') || mat->data[length] == '&')) {
        text[length] = (char) mat->data[length];
        length++;
    }
    if (length == 0 || (length < size && mat->data[length] != 0))
        return (*env)->NewStringUTF(env, "notFound");
    text[length] = 0;
    return (*env)->NewStringUTF(env, text);
}
