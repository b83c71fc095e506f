/*
 * Stand-in for the doorbell maker's native upgrade client, libUpgradeFileLib.so, behind
 * com.mitaza.doorbell.Upgrade.UpgradeFile (its natives, JNI). It sends a firmware file to a
 * doorbell's firmware port over TCP, speaking the stand-in doorbell's line protocol
 * (stubs/com/tutk/IOTC/StandInDoorbell.java, "Firmware port"):
 *   client "LOGIN <user> <password>\n"   device "OK\n" or "FAIL\n"
 *   client "FILE <size> <name>\n" and <size> raw bytes
 *   device "UPLOAD <percent>\n" ..., "UPGRADE <percent>\n" ..., "DONE\n", then closes.
 * Events go to the Context given to Init, through its method
 * void CallBack_UpgradeMsgData(int msgType, int nValue) (FirmwareUpgradleActivity has it), with
 * UpgradeFile's NETCLI_MSG_* codes: 1 connecting, 2 connected, 3 connect failed, 10 logged on,
 * 11 wrong user/password, 12 other log-on error, 19 upload percent, 20 upgrade percent,
 * 9 the doorbell closed the connection before it was done. Connect returns at once; connecting,
 * logging on and reading the doorbell's reports happen on a native thread of this library, which
 * attaches itself to the VM for the callbacks.
 *
 * Built by build/android.sh:
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o libUpgradeFileLib.so stubs/native/UpgradeFileLib.c -lpthread
 * and loaded by UpgradeFile through java.library.path.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <netinet/in.h>
#include <sys/socket.h>

/* UpgradeFile.NETCLI_FUNCRET_* */
#define FUNCRET_SUCCESS 0
#define FUNCRET_ERR_INVALID_PARAMS -1
#define FUNCRET_ERR_DVROBJ_NULL -2
#define FUNCRET_ERR_NEW_CONTTHREAD -4
#define FUNCRET_ERR_SOCKET_SEND -5

/* UpgradeFile.NETCLI_MSG_* */
#define MSG_CONTNET_DOING 1
#define MSG_CONTNET_SUCC 2
#define MSG_CONTNET_FAIL 3
#define MSG_ACTI_DISNET 9
#define MSG_LOGON_SUCC 10
#define MSG_USERPWD_ERR 11
#define MSG_LOGON_OTHERERR 12
#define MSG_UPLOAD_PROGRESS 19
#define MSG_UPGRADE_PROGRESS 20

/* One connection to a doorbell. Shared by the current-connection pointer, the connection's
 * thread and a sender in progress; the last one to let go closes the socket. */
typedef struct {
    int fd;
    int refs;
    int closing;            /* DisConnect asked for it: no "disconnected" event then */
    char host[256];
    int port;
    char logon[600];
} Conn;

static JavaVM *g_vm;
static jobject g_ctx;       /* global ref to the Context from Init */
static jmethodID g_cb;      /* its CallBack_UpgradeMsgData(II)V, or NULL */
static Conn *g_conn;        /* the current connection */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static void conn_release(Conn *c) {
    int last;
    pthread_mutex_lock(&g_lock);
    last = --c->refs == 0;
    pthread_mutex_unlock(&g_lock);
    if (last) {
        if (c->fd >= 0) {
            close(c->fd);
        }
        free(c);
    }
}

/* The current connection with a reference taken, or NULL. */
static Conn *conn_current(void) {
    Conn *c;
    pthread_mutex_lock(&g_lock);
    c = g_conn;
    if (c != NULL) {
        c->refs++;
    }
    pthread_mutex_unlock(&g_lock);
    return c;
}

/* Calls the Context's CallBack_UpgradeMsgData(msgType, value), if Init gave one. */
static void callback(JNIEnv *env, int msgType, int value) {
    jobject ctx = NULL;
    jmethodID cb;
    pthread_mutex_lock(&g_lock);
    cb = g_cb;
    if (g_ctx != NULL && cb != NULL) {
        ctx = (*env)->NewLocalRef(env, g_ctx);
    }
    pthread_mutex_unlock(&g_lock);
    if (ctx == NULL) {
        return;
    }
    (*env)->CallVoidMethod(env, ctx, cb, (jint) msgType, (jint) value);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, ctx);
}

static int send_all(int fd, const void *buf, size_t len) {
    const char *p = buf;
    while (len > 0) {
        ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
        if (n <= 0) {
            return -1;
        }
        p += n;
        len -= (size_t) n;
    }
    return 0;
}

/* Reads one line (without "\r\n") into line; returns -1 at the end of the stream. */
static int read_line(int fd, char *line, size_t size) {
    size_t len = 0;
    char ch;
    for (;;) {
        ssize_t n = recv(fd, &ch, 1, 0);
        if (n <= 0) {
            return -1;
        }
        if (ch == '\n') {
            break;
        }
        if (ch != '\r' && len + 1 < size) {
            line[len++] = ch;
        }
    }
    line[len] = '\0';
    return 0;
}

static int open_socket(const char *host, int port) {
    struct addrinfo hints, *res, *ai;
    char service[16];
    int fd = -1;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof(service), "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0) {
        return -1;
    }
    for (ai = res; ai != NULL; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) {
            continue;
        }
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
            break;
        }
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

/* The connection's thread: connects, logs on, then passes the doorbell's reports on. */
static void *conn_thread(void *arg) {
    Conn *c = arg;
    JNIEnv *env;
    char line[256];
    int fd, value, done = 0;

    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL) != JNI_OK) {
        conn_release(c);
        return NULL;
    }
    callback(env, MSG_CONTNET_DOING, 0);
    fd = open_socket(c->host, c->port);
    pthread_mutex_lock(&g_lock);
    c->fd = fd;
    if (c->closing && fd >= 0) {
        shutdown(fd, SHUT_RDWR);
    }
    pthread_mutex_unlock(&g_lock);
    if (fd < 0) {
        callback(env, MSG_CONTNET_FAIL, 0);
    } else {
        callback(env, MSG_CONTNET_SUCC, 0);
        if (send_all(fd, c->logon, strlen(c->logon)) != 0 || read_line(fd, line, sizeof(line)) != 0) {
            if (!c->closing) {
                callback(env, MSG_LOGON_OTHERERR, 0);
            }
        } else if (strcmp(line, "FAIL") == 0) {
            callback(env, MSG_USERPWD_ERR, 0);
        } else if (strcmp(line, "OK") != 0) {
            callback(env, MSG_LOGON_OTHERERR, 0);
        } else {
            callback(env, MSG_LOGON_SUCC, 0);
            while (!done && read_line(fd, line, sizeof(line)) == 0) {
                if (sscanf(line, "UPLOAD %d", &value) == 1) {
                    callback(env, MSG_UPLOAD_PROGRESS, value);
                } else if (sscanf(line, "UPGRADE %d", &value) == 1) {
                    callback(env, MSG_UPGRADE_PROGRESS, value);
                } else if (strcmp(line, "DONE") == 0) {
                    done = 1;
                }
            }
            if (!done && !c->closing) {
                callback(env, MSG_ACTI_DISNET, 0);
            }
        }
    }
    pthread_mutex_lock(&g_lock);
    if (g_conn == c) {
        g_conn = NULL;
        c->refs--;
    }
    pthread_mutex_unlock(&g_lock);
    conn_release(c);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static void disconnect(void) {
    Conn *c;
    pthread_mutex_lock(&g_lock);
    c = g_conn;
    g_conn = NULL;
    if (c != NULL) {
        c->closing = 1;
        if (c->fd >= 0) {
            shutdown(c->fd, SHUT_RDWR);
        }
    }
    pthread_mutex_unlock(&g_lock);
    if (c != NULL) {
        conn_release(c);
    }
}

/* Sends len bytes on the current connection. */
static int send_current(const void *buf, size_t len) {
    int ret;
    Conn *c = conn_current();
    if (c == NULL) {
        return FUNCRET_ERR_DVROBJ_NULL;
    }
    ret = c->fd >= 0 && send_all(c->fd, buf, len) == 0 ? FUNCRET_SUCCESS : FUNCRET_ERR_SOCKET_SEND;
    conn_release(c);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_mitaza_doorbell_Upgrade_UpgradeFile_Init(JNIEnv *env, jclass clazz,
                                                                          jobject context) {
    jobject ref = NULL;
    jmethodID cb = NULL;
    if (context == NULL) {
        return FUNCRET_ERR_INVALID_PARAMS;
    }
    (*env)->GetJavaVM(env, &g_vm);
    ref = (*env)->NewGlobalRef(env, context);
    jclass cls = (*env)->GetObjectClass(env, context);
    cb = (*env)->GetMethodID(env, cls, "CallBack_UpgradeMsgData", "(II)V");
    if (cb == NULL) {
        /* A Context without the callback method: the events go nowhere. */
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, cls);
    pthread_mutex_lock(&g_lock);
    if (g_ctx != NULL) {
        (*env)->DeleteGlobalRef(env, g_ctx);
    }
    g_ctx = ref;
    g_cb = cb;
    pthread_mutex_unlock(&g_lock);
    return FUNCRET_SUCCESS;
}

JNIEXPORT void JNICALL Java_com_mitaza_doorbell_Upgrade_UpgradeFile_Release(JNIEnv *env, jclass clazz) {
    disconnect();
    pthread_mutex_lock(&g_lock);
    if (g_ctx != NULL) {
        (*env)->DeleteGlobalRef(env, g_ctx);
        g_ctx = NULL;
    }
    g_cb = NULL;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL Java_com_mitaza_doorbell_Upgrade_UpgradeFile_Connect(JNIEnv *env, jclass clazz,
        jstring ipaddr, jint port, jstring user, jstring password) {
    const char *ip, *u, *p;
    pthread_t thread;
    Conn *c;
    if (ipaddr == NULL || user == NULL || password == NULL || port <= 0 || g_vm == NULL) {
        return FUNCRET_ERR_INVALID_PARAMS;
    }
    disconnect();
    c = calloc(1, sizeof(Conn));
    if (c == NULL) {
        return FUNCRET_ERR_NEW_CONTTHREAD;
    }
    ip = (*env)->GetStringUTFChars(env, ipaddr, NULL);
    u = (*env)->GetStringUTFChars(env, user, NULL);
    p = (*env)->GetStringUTFChars(env, password, NULL);
    snprintf(c->host, sizeof(c->host), "%s", ip);
    snprintf(c->logon, sizeof(c->logon), "LOGIN %s %s\n", u, p);
    (*env)->ReleaseStringUTFChars(env, ipaddr, ip);
    (*env)->ReleaseStringUTFChars(env, user, u);
    (*env)->ReleaseStringUTFChars(env, password, p);
    c->fd = -1;
    c->port = port;
    c->refs = 2;            /* the current-connection pointer and the thread */
    pthread_mutex_lock(&g_lock);
    g_conn = c;
    pthread_mutex_unlock(&g_lock);
    if (pthread_create(&thread, NULL, conn_thread, c) != 0) {
        pthread_mutex_lock(&g_lock);
        g_conn = NULL;
        pthread_mutex_unlock(&g_lock);
        free(c);
        return FUNCRET_ERR_NEW_CONTTHREAD;
    }
    pthread_detach(thread);
    return FUNCRET_SUCCESS;
}

JNIEXPORT void JNICALL Java_com_mitaza_doorbell_Upgrade_UpgradeFile_DisConnect(JNIEnv *env, jclass clazz) {
    disconnect();
}

JNIEXPORT jint JNICALL Java_com_mitaza_doorbell_Upgrade_UpgradeFile_SendFirstPack(JNIEnv *env, jclass clazz,
        jstring fn, jint filesize) {
    char header[600];
    const char *name;
    if (fn == NULL || filesize < 0) {
        return FUNCRET_ERR_INVALID_PARAMS;
    }
    name = (*env)->GetStringUTFChars(env, fn, NULL);
    snprintf(header, sizeof(header), "FILE %d %s\n", (int) filesize, name);
    (*env)->ReleaseStringUTFChars(env, fn, name);
    return send_current(header, strlen(header));
}

JNIEXPORT jint JNICALL Java_com_mitaza_doorbell_Upgrade_UpgradeFile_SendDataPack(JNIEnv *env, jclass clazz,
        jbyteArray buf, jint len) {
    jbyte *bytes;
    int ret;
    if (buf == NULL || len < 0 || len > (*env)->GetArrayLength(env, buf)) {
        return FUNCRET_ERR_INVALID_PARAMS;
    }
    bytes = (*env)->GetByteArrayElements(env, buf, NULL);
    ret = send_current(bytes, (size_t) len);
    (*env)->ReleaseByteArrayElements(env, buf, bytes, JNI_ABORT);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_mitaza_doorbell_Upgrade_UpgradeFile_SendLastPack(JNIEnv *env, jclass clazz) {
    /* The doorbell knows the size from the first pack: the last pack only checks the connection. */
    return send_current("", 0);
}
