/* Stand-in for the native FB2 to EPUB converter EbookConv, for this project's build and Robolectric
   runs: it converts nothing and reports failure (a non-zero code). */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_com_welrelio_reader_reader_util_ConvLib_fb2ToEpubNative(JNIEnv *env, jobject thiz, jstring fb2FileName,
                                                            jstring epubFileName, jstring cssDir, jstring fontsDir)
{
    return -1;
}
