/*
 * jauth: the native methods of com.e1c.chassis.auth.linux.gssapi.internal.NativeAuthentication,
 * server-side (acceptor) GSS-API authentication over MIT Kerberos' libgssapi_krb5.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <gssapi/gssapi.h>
#include <gssapi/gssapi_krb5.h>

#define NATIVE(name) JNICALL Java_com_e1c_chassis_auth_linux_gssapi_internal_NativeAuthentication_##name

/* One authenticator's state; Java holds it as a direct ByteBuffer and never reads it. */
typedef struct {
    gss_cred_id_t cred;
    gss_ctx_id_t ctx;
    gss_name_t client;
    gss_buffer_desc output;
    OM_uint32 lifetime;
    time_t established;
    jboolean authenticated;
    jboolean authenticationError;
    jboolean clientError;
    char error[1024];
} peer_t;

static jclass serverException;
static jclass instantClass;
static jmethodID instantOfEpochSecond;

static peer_t *peerOf(JNIEnv *env, jobject peer) {
    return (peer_t *) (*env)->GetDirectBufferAddress(env, peer);
}

/* Appends the text of one status code to out, parts separated by ": ". */
static void appendStatus(char *out, size_t size, OM_uint32 code, int type, gss_OID mech) {
    OM_uint32 minor, more = 0;
    gss_buffer_desc text;
    do {
        const size_t used = strlen(out);
        if (GSS_ERROR(gss_display_status(&minor, code, type, mech, &more, &text))) {
            return;
        }
        snprintf(out + used, size - used, "%s%.*s", used ? ": " : "", (int) text.length, (const char *) text.value);
        gss_release_buffer(&minor, &text);
    } while (more != 0);
}

/* Sets the peer's error text from the major, then the minor status. */
static void setError(peer_t *p, OM_uint32 major, OM_uint32 minor, gss_OID mech) {
    p->error[0] = '\0';
    appendStatus(p->error, sizeof p->error, major, GSS_C_GSS_CODE, GSS_C_NO_OID);
    if (minor != 0) {
        appendStatus(p->error, sizeof p->error, minor, GSS_C_MECH_CODE, mech);
    }
}

JNIEXPORT void NATIVE(initIDs)(JNIEnv *env, jclass cls) {
    jclass server = (*env)->FindClass(env, "com/e1c/chassis/auth/linux/gssapi/GssApiAuthenticationServerException");
    jclass instant = server != NULL ? (*env)->FindClass(env, "java/time/Instant") : NULL;
    jmethodID of = instant != NULL
        ? (*env)->GetStaticMethodID(env, instant, "ofEpochSecond", "(J)Ljava/time/Instant;") : NULL;
    if (of == NULL) {
        (*env)->ExceptionClear(env);
        jclass init = (*env)->FindClass(env, "com/e1c/chassis/auth/linux/gssapi/GssApiAuthenticationInitializationException");
        if (init != NULL) {
            (*env)->ThrowNew(env, init, "Cannot initialize the native library jauth");
        }
        return;
    }
    serverException = (*env)->NewGlobalRef(env, server);
    instantClass = (*env)->NewGlobalRef(env, instant);
    instantOfEpochSecond = of;
}

JNIEXPORT jobject NATIVE(gssNew)(JNIEnv *env, jclass cls, jstring principal) {
    /* Zeroed: no credential (any key in the keytab), no context, no name, an empty buffer. */
    peer_t *p = calloc(1, sizeof(peer_t));
    if (p == NULL) {
        (*env)->ThrowNew(env, serverException, "Out of memory");
        return NULL;
    }
    if (principal != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, principal, NULL);
        if (chars == NULL) {
            free(p);
            return NULL;
        }
        gss_buffer_desc text = { strlen(chars), (void *) chars };
        gss_name_t name = GSS_C_NO_NAME;
        OM_uint32 minor, ignored;
        OM_uint32 major = gss_import_name(&minor, &text, GSS_KRB5_NT_PRINCIPAL_NAME, &name);
        if (!GSS_ERROR(major)) {
            major = gss_acquire_cred(&minor, name, GSS_C_INDEFINITE, GSS_C_NO_OID_SET, GSS_C_ACCEPT,
                &p->cred, NULL, NULL);
            gss_release_name(&ignored, &name);
        }
        (*env)->ReleaseStringUTFChars(env, principal, chars);
        if (GSS_ERROR(major)) {
            setError(p, major, minor, GSS_C_NO_OID);
            (*env)->ThrowNew(env, serverException, p->error);
            free(p);
            return NULL;
        }
    }
    return (*env)->NewDirectByteBuffer(env, p, sizeof(peer_t));
}

JNIEXPORT void NATIVE(gssDelete)(JNIEnv *env, jclass cls, jobject peer) {
    peer_t *p = peerOf(env, peer);
    OM_uint32 minor;
    gss_delete_sec_context(&minor, &p->ctx, GSS_C_NO_BUFFER);
    gss_release_cred(&minor, &p->cred);
    gss_release_name(&minor, &p->client);
    gss_release_buffer(&minor, &p->output);
    free(p);
}

JNIEXPORT jboolean NATIVE(gssAuthenticate)(JNIEnv *env, jclass cls, jobject peer, jobject token) {
    peer_t *p = peerOf(env, peer);
    gss_buffer_desc input = { (size_t) (*env)->GetDirectBufferCapacity(env, token),
        (*env)->GetDirectBufferAddress(env, token) };
    gss_OID mech = GSS_C_NO_OID;
    OM_uint32 minor, ignored;
    gss_release_buffer(&ignored, &p->output);
    gss_release_name(&ignored, &p->client);
    const OM_uint32 major = gss_accept_sec_context(&minor, &p->ctx, p->cred, &input, GSS_C_NO_CHANNEL_BINDINGS,
        &p->client, &mech, &p->output, NULL, &p->lifetime, NULL);
    if (!GSS_ERROR(major)) {
        if (major & GSS_S_CONTINUE_NEEDED) {
            return JNI_FALSE;
        }
        p->authenticated = JNI_TRUE;
        p->established = time(NULL);
        return JNI_TRUE;
    }
    setError(p, major, minor, mech);
    switch (GSS_ROUTINE_ERROR(major)) {
    case GSS_S_NO_CRED:
        /* The server has no credentials of its own: not the client's fault. */
        (*env)->ThrowNew(env, serverException, p->error);
        break;
    case GSS_S_DEFECTIVE_TOKEN:
    case GSS_S_BAD_MECH:
        p->clientError = JNI_TRUE;
        break;
    default:
        p->authenticationError = JNI_TRUE;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean NATIVE(gssIsAuthenticated)(JNIEnv *env, jclass cls, jobject peer) {
    return peerOf(env, peer)->authenticated;
}

JNIEXPORT jboolean NATIVE(gssIsAuthenticationError)(JNIEnv *env, jclass cls, jobject peer) {
    return peerOf(env, peer)->authenticationError;
}

JNIEXPORT jboolean NATIVE(gssIsClientError)(JNIEnv *env, jclass cls, jobject peer) {
    return peerOf(env, peer)->clientError;
}

JNIEXPORT jstring NATIVE(gssGetErrorText)(JNIEnv *env, jclass cls, jobject peer) {
    return (*env)->NewStringUTF(env, peerOf(env, peer)->error);
}

/* The client name split at its last '@': the part before it, or the domain after it. */
static jstring clientNamePart(JNIEnv *env, jobject peer, int domain) {
    peer_t *p = peerOf(env, peer);
    gss_buffer_desc text;
    OM_uint32 minor;
    if (p->client == GSS_C_NO_NAME || GSS_ERROR(gss_display_name(&minor, p->client, &text, NULL))) {
        return NULL;
    }
    char *name = strndup(text.value, text.length);
    gss_release_buffer(&minor, &text);
    if (name == NULL) {
        return NULL;
    }
    char *at = strrchr(name, '@');
    jstring part = NULL;
    if (!domain) {
        if (at != NULL) {
            *at = '\0';
        }
        part = (*env)->NewStringUTF(env, name);
    } else if (at != NULL) {
        part = (*env)->NewStringUTF(env, at + 1);
    }
    free(name);
    return part;
}

JNIEXPORT jstring NATIVE(gssGetClientUserName)(JNIEnv *env, jclass cls, jobject peer) {
    return clientNamePart(env, peer, 0);
}

JNIEXPORT jstring NATIVE(gssGetClientDomain)(JNIEnv *env, jclass cls, jobject peer) {
    return clientNamePart(env, peer, 1);
}

JNIEXPORT jobject NATIVE(getExpirationMoment)(JNIEnv *env, jclass cls, jobject peer) {
    peer_t *p = peerOf(env, peer);
    if (!p->authenticated || p->lifetime == GSS_C_INDEFINITE) {
        return NULL;
    }
    return (*env)->CallStaticObjectMethod(env, instantClass, instantOfEpochSecond,
        (jlong) p->established + (jlong) p->lifetime);
}

JNIEXPORT jobject NATIVE(gssGetServerToken)(JNIEnv *env, jclass cls, jobject peer) {
    peer_t *p = peerOf(env, peer);
    if (p->output.length == 0) {
        return NULL;
    }
    return (*env)->NewDirectByteBuffer(env, p->output.value, (jlong) p->output.length);
}
