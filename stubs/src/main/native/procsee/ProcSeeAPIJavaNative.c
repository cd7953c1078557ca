/*
 * Stand-in for the process-display runtime's native library (ProcSeeAPIJavaNative), loaded by
 * no.zenriro.procsee.api.internal.misc.IPcLoadLibrary from $PROCSEE_DIR/lib/java/$ARCH.
 * It does no work of its own: every native method of
 * no.zenriro.procsee.api.internal.nativecalls.IPcNative that the project calls is handed to the
 * static Java method of the same name and signature in standin.procsee.RuntimeStandIn
 * (stubs/src/main/java), which holds the runtime's state. A Java exception thrown there is pending when the call returns.
 * Build with build.sh in this directory.
 */
#include <jni.h>
#include <stdarg.h>

#define STAND_IN "standin/procsee/RuntimeStandIn"
#define N(type, name) JNIEXPORT type JNICALL Java_no_zenriro_procsee_api_internal_nativecalls_IPcNative_##name

/* The stand-in class, found through the class loader of IPcNative on the first call. */
static jclass standIn(JNIEnv *e) {
    static jclass cls = NULL;
    if (cls == NULL) {
        jclass local = (*e)->FindClass(e, STAND_IN);
        if (local != NULL) {
            cls = (jclass) (*e)->NewGlobalRef(e, local);
        }
    }
    return cls;
}

/* Null with a pending NoClassDefFoundError or NoSuchMethodError when not found. */
static jmethodID method(JNIEnv *e, const char *name, const char *sig) {
    jclass cls = standIn(e);
    return cls == NULL ? NULL : (*e)->GetStaticMethodID(e, cls, name, sig);
}

#define CALL(suffix, type, zero, Call)                                          \
    static type call##suffix(JNIEnv *e, const char *name, const char *sig, ...) { \
        type r = zero;                                                          \
        va_list ap;                                                             \
        jmethodID m = method(e, name, sig);                                     \
        if (m != NULL) {                                                        \
            va_start(ap, sig);                                                  \
            r = (*e)->Call(e, standIn(e), m, ap);                               \
            va_end(ap);                                                         \
        }                                                                       \
        return r;                                                               \
    }

CALL(I, jint, 0, CallStaticIntMethodV)
CALL(J, jlong, 0, CallStaticLongMethodV)
CALL(Z, jboolean, JNI_FALSE, CallStaticBooleanMethodV)
CALL(L, jobject, NULL, CallStaticObjectMethodV)

static void callV(JNIEnv *e, const char *name, const char *sig, ...) {
    va_list ap;
    jmethodID m = method(e, name, sig);
    if (m != NULL) {
        va_start(ap, sig);
        (*e)->CallStaticVoidMethodV(e, standIn(e), m, ap);
        va_end(ap);
    }
}

N(void, initialize)(JNIEnv *e, jclass c) { callV(e, "initialize", "()V"); }
N(void, uninitialize)(JNIEnv *e, jclass c) { callV(e, "uninitialize", "()V"); }
N(jint, MuGetPointerSize)(JNIEnv *e, jclass c) { return callI(e, "MuGetPointerSize", "()I"); }
N(jboolean, MuIsWindows)(JNIEnv *e, jclass c) { return callZ(e, "MuIsWindows", "()Z"); }
N(jint, getpid)(JNIEnv *e, jclass c) { return callI(e, "getpid", "()I"); }
N(void, run)(JNIEnv *e, jclass c, jobject a0) { callV(e, "run", "(Lno/zenriro/procsee/api/internal/apithread/IPcAPIThread;)V", a0); }
N(void, terminate)(JNIEnv *e, jclass c) { callV(e, "terminate", "()V"); }
N(void, PfLSetRTMNotifyFunc)(JNIEnv *e, jclass c) { callV(e, "PfLSetRTMNotifyFunc", "()V"); }
N(void, PfLExistingVarReadCb)(JNIEnv *e, jclass c, jint a0) { callV(e, "PfLExistingVarReadCb", "(I)V", a0); }
N(jint, PfLCreateVarCb)(JNIEnv *e, jclass c, jlong a0, jint a1, jobject a2) { return callI(e, "PfLCreateVarCb", "(JILjava/lang/String;)I", a0, a1, a2); }
N(jboolean, suspend)(JNIEnv *e, jclass c, jobject a0) { return callZ(e, "suspend", "(Ljava/lang/Object;)Z", a0); }
N(jboolean, resume)(JNIEnv *e, jclass c) { return callZ(e, "resume", "()Z"); }
N(jint, SbSend)(JNIEnv *e, jclass c, jint a0) { return callI(e, "SbSend", "(I)I", a0); }
N(jint, SbId)(JNIEnv *e, jclass c, jobject a0) { return callI(e, "SbId", "(Ljava/lang/String;)I", a0); }
N(jobject, SbQueryControl)(JNIEnv *e, jclass c, jobject a0) { return callL(e, "SbQueryControl", "(Ljava/lang/String;)[Lno/zenriro/procsee/api/control/PcControlData;", a0); }
N(jint, PfInitAsServer)(JNIEnv *e, jclass c, jobject a0, jobject a1) { return callI(e, "PfInitAsServer", "(Ljava/lang/String;Ljava/lang/String;)I", a0, a1); }
N(jboolean, PfInitAsClient)(JNIEnv *e, jclass c, jobject a0, jobject a1, jobject a2, jobject a3) { return callZ(e, "PfInitAsClient", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", a0, a1, a2, a3); }
N(jboolean, PfFlush)(JNIEnv *e, jclass c) { return callZ(e, "PfFlush", "()Z"); }
N(void, PfExecuteAsync)(JNIEnv *e, jclass c, jobject a0, jobject a1, jobject a2) { callV(e, "PfExecuteAsync", "([Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", a0, a1, a2); }
N(void, PfUnregisterFunction)(JNIEnv *e, jclass c, jlong a0) { callV(e, "PfUnregisterFunction", "(J)V", a0); }
N(void, PfReleaseWindow)(JNIEnv *e, jclass c, jlong a0, jboolean a1) { callV(e, "PfReleaseWindow", "(JZ)V", a0, a1); }
N(jobject, PfExecute)(JNIEnv *e, jclass c, jobject a0, jobject a1, jobject a2) { return callL(e, "PfExecute", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", a0, a1, a2); }
N(jlong, PfRegisterFunction)(JNIEnv *e, jclass c, jobject a0, jobject a1, jobject a2, jint a3) { return callJ(e, "PfRegisterFunction", "(Lno/zenriro/procsee/api/internal/rtm/IPcRTM;Ljava/lang/String;Lno/zenriro/procsee/api/internal/function/IPcMethodInfo;I)J", a0, a1, a2, a3); }
N(jlong, PfExportWindow)(JNIEnv *e, jclass c, jobject a0, jobject a1, jobject a2, jobject a3) { return callJ(e, "PfExportWindow", "(Ljava/lang/String;Lno/zenriro/procsee/api/window/PgWindow;Ljava/awt/Canvas;Ljava/lang/String;)J", a0, a1, a2, a3); }
N(jobject, PfQuoteString)(JNIEnv *e, jclass c, jobject a0) { return callL(e, "PfQuoteString", "(Ljava/lang/String;)Ljava/lang/String;", a0); }
N(jobject, PfUnquoteString)(JNIEnv *e, jclass c, jobject a0) { return callL(e, "PfUnquoteString", "(Ljava/lang/String;)Ljava/lang/String;", a0); }
N(jobject, WmWindowGetDimension)(JNIEnv *e, jclass c, jlong a0) { return callL(e, "WmWindowGetDimension", "(J)Ljava/awt/Dimension;", a0); }
N(jobject, WmWindowGetLocation)(JNIEnv *e, jclass c, jlong a0) { return callL(e, "WmWindowGetLocation", "(J)Ljava/awt/Point;", a0); }
N(void, WmWindowSetBounds)(JNIEnv *e, jclass c, jlong a0, jint a1, jint a2, jint a3, jint a4, jint a5) { callV(e, "WmWindowSetBounds", "(JIIIII)V", a0, a1, a2, a3, a4, a5); }
N(jobject, WmWindowGetColour)(JNIEnv *e, jclass c, jlong a0, jint a1) { return callL(e, "WmWindowGetColour", "(JI)Ljava/awt/Color;", a0, a1); }
N(jobject, prCurrentFile)(JNIEnv *e, jclass c) { return callL(e, "prCurrentFile", "()Ljava/lang/String;"); }
N(jint, prLineNumber)(JNIEnv *e, jclass c) { return callI(e, "prLineNumber", "()I"); }
N(jlong, PcDataCtor)(JNIEnv *e, jclass c, jint a0) { return callJ(e, "PcDataCtor", "(I)J", a0); }
N(void, PcDataDtor)(JNIEnv *e, jclass c, jlong a0) { callV(e, "PcDataDtor", "(J)V", a0); }
N(void, PcDataInitialize)(JNIEnv *e, jclass c, jlong a0, jobject a1) { callV(e, "PcDataInitialize", "(J[B)V", a0, a1); }
N(void, PcDataSetValueAt)(JNIEnv *e, jclass c, jlong a0, jint a1, jobject a2) { callV(e, "PcDataSetValueAt", "(JI[B)V", a0, a1, a2); }
N(jobject, PcDataGetValueAt)(JNIEnv *e, jclass c, jlong a0, jint a1, jint a2) { return callL(e, "PcDataGetValueAt", "(JII)[B", a0, a1, a2); }
N(jlong, PcStringCtor)(JNIEnv *e, jclass c, jobject a0, jlong a1, jint a2) { return callJ(e, "PcStringCtor", "(Ljava/lang/Object;JI)J", a0, a1, a2); }
N(void, PcStringDtor)(JNIEnv *e, jclass c, jlong a0) { callV(e, "PcStringDtor", "(J)V", a0); }
N(void, PcStringSet)(JNIEnv *e, jclass c, jlong a0, jobject a1) { callV(e, "PcStringSet", "(JLjava/lang/String;)V", a0, a1); }
N(jobject, PcStringGet)(JNIEnv *e, jclass c, jlong a0) { return callL(e, "PcStringGet", "(J)Ljava/lang/String;", a0); }
N(jboolean, IPcReadScript)(JNIEnv *e, jclass c, jobject a0, jobject a1) { return callZ(e, "IPcReadScript", "(Ljava/lang/Object;[Ljava/lang/String;)Z", a0, a1); }
N(jlong, MfRegisterOutput)(JNIEnv *e, jclass c, jobject a0, jobject a1) { return callJ(e, "MfRegisterOutput", "(Lno/zenriro/procsee/api/messageoutput/PcMessageOutput;Ljava/lang/String;)J", a0, a1); }
N(void, MfEnable)(JNIEnv *e, jclass c, jlong a0, jint a1) { callV(e, "MfEnable", "(JI)V", a0, a1); }
N(void, MfDisable)(JNIEnv *e, jclass c, jlong a0, jint a1) { callV(e, "MfDisable", "(JI)V", a0, a1); }
N(void, MfSetFormat)(JNIEnv *e, jclass c, jlong a0, jobject a1) { callV(e, "MfSetFormat", "(JLjava/lang/String;)V", a0, a1); }
N(void, MfMessage)(JNIEnv *e, jclass c, jint a0, jint a1, jobject a2, jint a3, jobject a4, jobject a5, jobject a6) { callV(e, "MfMessage", "(IILjava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", a0, a1, a2, a3, a4, a5, a6); }
N(jobject, MfGetFormat)(JNIEnv *e, jclass c, jlong a0) { return callL(e, "MfGetFormat", "(J)Ljava/lang/String;", a0); }
N(jobject, MfState)(JNIEnv *e, jclass c, jlong a0) { return callL(e, "MfState", "(J)[I", a0); }
N(jboolean, MuAddToPath)(JNIEnv *e, jclass c, jobject a0) { return callZ(e, "MuAddToPath", "(Ljava/lang/String;)Z", a0); }
