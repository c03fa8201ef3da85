/*
 * Stand-in for the game's native engine (libmain.so). It implements every native method that
 * the Java side (org.libsdl.app) declares and prints each call with its arguments on standard
 * output. It does nothing more: it draws nothing and calls nothing back.
 */
#include <jni.h>
#include <stdio.h>

#define FN(cls, name) Java_org_libsdl_app_##cls##_##name

/* Prints a Java string quoted, or null. */
static void print_str(JNIEnv *env, jstring s) {
    if (s == NULL) {
        printf("null");
        return;
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    printf("\"%s\"", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void begin(const char *name) {
    printf("[engine] %s(", name);
}

static void sep(void) {
    printf(", ");
}

static void end(void) {
    printf(")\n");
    fflush(stdout);
}

JNIEXPORT void JNICALL FN(SDLActivity, nativeOnDrawFrame)(JNIEnv *env, jclass cls) {
    begin("nativeOnDrawFrame");
    end();
}

JNIEXPORT void JNICALL FN(SDLActivity, nativeOnSurfaceChanged)(JNIEnv *env, jclass cls,
        jint width, jint height) {
    begin("nativeOnSurfaceChanged");
    printf("%d, %d", width, height);
    end();
}

JNIEXPORT void JNICALL FN(SDLActivity, nativeOnSurfaceCreated)(JNIEnv *env, jclass cls) {
    begin("nativeOnSurfaceCreated");
    end();
}

JNIEXPORT void JNICALL FN(SDLActivity, onNativeTouch)(JNIEnv *env, jclass cls, jint touchDevId,
        jint pointerFingerId, jint action, jfloat x, jfloat y, jfloat pressure) {
    begin("onNativeTouch");
    printf("%d, %d, %d, %g, %g, %g", touchDevId, pointerFingerId, action, x, y, pressure);
    end();
}

JNIEXPORT void JNICALL FN(SDLActivity, onNativeKeyDown)(JNIEnv *env, jclass cls, jint keyCode) {
    begin("onNativeKeyDown");
    printf("%d", keyCode);
    end();
}

JNIEXPORT void JNICALL FN(SDLActivity, onNativeKeyUp)(JNIEnv *env, jclass cls, jint keyCode) {
    begin("onNativeKeyUp");
    printf("%d", keyCode);
    end();
}

JNIEXPORT void JNICALL FN(SDLActivity, screenMessageNative)(JNIEnv *env, jclass cls,
        jstring message, jfloat red, jfloat green, jfloat blue) {
    begin("screenMessageNative");
    print_str(env, message);
    printf(", %g, %g, %g", red, green, blue);
    end();
}

JNIEXPORT void JNICALL FN(SDLActivity, scriptCommandNative)(JNIEnv *env, jclass cls,
        jstring command) {
    begin("scriptCommandNative");
    print_str(env, command);
    end();
}

JNIEXPORT void JNICALL FN(SDLActivity, joystickEventNative)(JNIEnv *env, jclass cls, jint type,
        jint deviceId, jint code, jfloat value, jstring name) {
    begin("joystickEventNative");
    printf("%d, %d, %d, %g, ", type, deviceId, code, value);
    print_str(env, name);
    end();
}

JNIEXPORT void JNICALL FN(SDLActivity, miscCommandNative)(JNIEnv *env, jclass cls,
        jstring command) {
    begin("miscCommandNative");
    print_str(env, command);
    end();
}

JNIEXPORT void JNICALL FN(SDLActivity, miscCommand2Native)(JNIEnv *env, jclass cls,
        jstring command, jstring value) {
    begin("miscCommand2Native");
    print_str(env, command);
    sep();
    print_str(env, value);
    end();
}

JNIEXPORT void JNICALL FN(SDLActivity, miscCommand3Native)(JNIEnv *env, jclass cls,
        jstring command, jstring value1, jstring value2) {
    begin("miscCommand3Native");
    print_str(env, command);
    sep();
    print_str(env, value1);
    sep();
    print_str(env, value2);
    end();
}

JNIEXPORT void JNICALL FN(SDLActivity, miscCommandArrayNative)(JNIEnv *env, jclass cls,
        jstring command, jobjectArray args) {
    begin("miscCommandArrayNative");
    print_str(env, command);
    printf(", [");
    jsize n = args == NULL ? 0 : (*env)->GetArrayLength(env, args);
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, args, i);
        if (i > 0) {
            sep();
        }
        print_str(env, s);
        (*env)->DeleteLocalRef(env, s);
    }
    printf("]");
    end();
}

JNIEXPORT void JNICALL FN(SDLActivity, miscCommandBufferNative)(JNIEnv *env, jclass cls,
        jstring command, jstring value, jbyteArray data) {
    begin("miscCommandBufferNative");
    print_str(env, command);
    sep();
    print_str(env, value);
    jsize n = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    printf(", %d bytes [", n);
    jbyte *bytes = n > 0 ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    for (jsize i = 0; i < n; i++) {
        printf(i > 0 ? " %02x" : "%02x", (unsigned char) bytes[i]);
    }
    if (bytes != NULL) {
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    printf("]");
    end();
}

JNIEXPORT void JNICALL FN(SDLInputConnection, nativeCommitText)(JNIEnv *env, jclass cls,
        jstring text, jint newCursorPosition) {
    begin("nativeCommitText");
    print_str(env, text);
    printf(", %d", newCursorPosition);
    end();
}
