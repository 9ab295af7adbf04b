/*
 * Stand-in for the native core library "xplatform" (libxplatform.so, served by no registry) that
 * core/XplatformUtils loads with System.loadLibrary("xplatform"). One JNI function per `external` of the
 * Kotlin object com.landeria.onepassword.core.XplatformUtils; each hands its String argument to the static
 * String method of the same name in stubs/java/xplatform/XplatformCore.java, which does the work, and
 * returns its reply (an exception it throws stays pending for the caller).
 *
 * The class is looked up on every call with FindClass, which in a native method uses the class loader of
 * the class declaring that method (under Robolectric its sandbox class loader), so nothing is cached.
 * Built by scripts/native-stubs.sh into <buildDir>/native/libxplatform.so.
 */
#include <jni.h>

static jstring call_core(JNIEnv *env, const char *name, jstring input) {
    jclass cls = (*env)->FindClass(env, "xplatform/XplatformCore");
    if (cls == NULL) {
        return NULL;
    }
    jstring reply = NULL;
    jmethodID method = (*env)->GetStaticMethodID(env, cls, name, "(Ljava/lang/String;)Ljava/lang/String;");
    if (method != NULL) {
        reply = (jstring) (*env)->CallStaticObjectMethod(env, cls, method, input);
    }
    (*env)->DeleteLocalRef(env, cls);
    return reply;
}

#define XPLATFORM_FUNCTION(name) \
    JNIEXPORT jstring JNICALL Java_com_landeria_onepassword_core_XplatformUtils_##name( \
            JNIEnv *env, jobject self, jstring input) { \
        (void) self; \
        return call_core(env, #name, input); \
    }

XPLATFORM_FUNCTION(nakedDomainForHost)
XPLATFORM_FUNCTION(nakedDomainForURL)
XPLATFORM_FUNCTION(createFillScript)
XPLATFORM_FUNCTION(generateTotp)
XPLATFORM_FUNCTION(markdownToJSON)
XPLATFORM_FUNCTION(parseMarkdown)
XPLATFORM_FUNCTION(generatePassword)
XPLATFORM_FUNCTION(strengthForPassword)
XPLATFORM_FUNCTION(generateSharableItemLink)
XPLATFORM_FUNCTION(classifyB5Url)
XPLATFORM_FUNCTION(generateFallbackSharableItemLink)
XPLATFORM_FUNCTION(watchtowerDiff)
XPLATFORM_FUNCTION(watchtowerNewCompromisedWebsiteItems)
XPLATFORM_FUNCTION(b5SignInAddress)
