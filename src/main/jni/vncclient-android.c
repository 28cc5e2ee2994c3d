/*
 * vncclient-android: the JNI library behind VncClientService.
 *
 * Each client instance (handle) holds where to connect; establishing a
 * connection starts a thread that opens the link with libvncclient, reads the
 * server's messages and calls back the static On... methods of
 * VncClientService.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <rfb/rfbclient.h>

#define MAX_INSTANCES 8
#define CONNECT_TIMEOUT 3 /* seconds */
#define LINK_FAILED (-1)
#define LINK_TIMEOUT (-2)

typedef struct {
	int used;
	char *host;
	int port;
	char *password;
	pthread_t thread;
	int started; /* a thread to join */
	volatile int stop;
	volatile int failed; /* the link could not be opened */
	volatile int finished; /* the thread is done with the link */
	rfbClient *volatile cl; /* set while connected */
	JNIEnv *env; /* the thread's own */
	int x, y; /* the pointer's position */
} ClientContext;

static ClientContext contexts[MAX_INSTANCES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *jvm;
static jclass serviceClass;
static int contextTag;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	jvm = vm;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	serviceClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env,
			"com/galdador/android/smartcontrol/services/VncClientService"));
	return JNI_VERSION_1_6;
}

static void callback(JNIEnv *env, const char *name, int inst) {
	jmethodID method = (*env)->GetStaticMethodID(env, serviceClass, name, "(I)V");
	if (method)
		(*env)->CallStaticVoidMethod(env, serviceClass, method, inst);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static ClientContext *live(int inst) {
	return inst >= 0 && inst < MAX_INSTANCES && contexts[inst].used ? &contexts[inst] : NULL;
}

static char *getPassword(rfbClient *cl) {
	ClientContext *c = rfbClientGetClientData(cl, &contextTag);
	return strdup(c->password ? c->password : "");
}

static void onBell(rfbClient *cl) {
	ClientContext *c = rfbClientGetClientData(cl, &contextTag);
	callback(c->env, "OnBellRing", (int) (c - contexts));
}

/* Waits up to CONNECT_TIMEOUT for the socket to become ready for events */
static int waitFor(int fd, short events) {
	struct pollfd p = { fd, events, 0 };
	int n = poll(&p, 1, CONNECT_TIMEOUT * 1000);
	return n == 0 ? LINK_TIMEOUT : n < 0 ? LINK_FAILED : 0;
}

/* Connects to the server and waits for its first words: the socket, or LINK_FAILED or LINK_TIMEOUT */
static int openLink(ClientContext *c) {
	struct addrinfo hints = { 0 }, *res;
	char port[12];
	int fd, err = 0, result = LINK_FAILED;
	socklen_t len = sizeof(err);

	hints.ai_socktype = SOCK_STREAM;
	snprintf(port, sizeof(port), "%d", c->port);
	if (!c->host || getaddrinfo(c->host, port, &hints, &res) != 0)
		return LINK_FAILED;
	fd = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
	if (fd >= 0) {
		fcntl(fd, F_SETFL, O_NONBLOCK);
		if (connect(fd, res->ai_addr, res->ai_addrlen) == 0 || errno == EINPROGRESS) {
			result = waitFor(fd, POLLOUT);
			if (result == 0 && (getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) || err))
				result = LINK_FAILED;
			if (result == 0)
				result = waitFor(fd, POLLIN);
		}
		if (result == 0)
			result = fd;
		else
			close(fd);
	}
	freeaddrinfo(res);
	return result;
}

static void *clientThread(void *arg) {
	ClientContext *c = arg;
	int inst = (int) (c - contexts);
	rfbClient *cl = NULL;
	JNIEnv *env;
	int fd, n;

	(*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
	c->env = env;
	fd = openLink(c);
	if (fd >= 0) {
		cl = rfbGetClient(8, 3, 4);
		cl->sock = fd;
		cl->listenSpecified = TRUE; /* the socket is already connected */
		cl->serverHost = strdup(c->host);
		cl->serverPort = c->port;
		cl->readTimeout = CONNECT_TIMEOUT;
		cl->GetPassword = getPassword;
		cl->Bell = onBell;
		rfbClientSetClientData(cl, &contextTag, c);
		if (!rfbInitClient(cl, NULL, NULL))
			cl = NULL; /* rfbInitClient has freed it */
	}
	if (!cl) {
		c->failed = c->finished = 1;
		callback(env, fd == LINK_TIMEOUT ? "OnConnectionTimeout" : "OnConnectionFailure", inst);
	} else {
		pthread_mutex_lock(&lock);
		c->cl = cl;
		pthread_mutex_unlock(&lock);
		callback(env, "OnConnectionSuccess", inst);
		while (!c->stop) {
			n = WaitForMessage(cl, 200000);
			if (n < 0 || (n > 0 && !HandleRFBServerMessage(cl)))
				break;
		}
		pthread_mutex_lock(&lock);
		c->cl = NULL;
		pthread_mutex_unlock(&lock);
		c->finished = 1;
		if (!c->stop)
			callback(env, "OnSocketError", inst);
		free(cl->frameBuffer);
		rfbClientCleanup(cl);
	}
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

static void joinThread(ClientContext *c) {
	if (c->started)
		pthread_join(c->thread, NULL);
	c->started = 0;
}

/* Ends the instance's link, if any: false when it has none */
static jboolean endLink(JNIEnv *env, int inst) {
	ClientContext *c = live(inst);
	if (!c || !c->started || c->failed) {
		if (c)
			joinThread(c);
		return JNI_FALSE;
	}
	callback(env, "OnDisconnecting", inst);
	c->stop = 1;
	joinThread(c);
	callback(env, "OnDisconnected", inst);
	return JNI_TRUE;
}

#define NATIVE(type, name) JNIEXPORT type JNICALL \
	Java_com_galdador_android_smartcontrol_services_VncClientService_##name

NATIVE(jint, newClientContext)(JNIEnv *env, jclass clazz) {
	int i;
	for (i = 0; i < MAX_INSTANCES; i++) {
		if (!contexts[i].used) {
			memset(&contexts[i], 0, sizeof(ClientContext));
			contexts[i].used = 1;
			return i;
		}
	}
	return -1;
}

NATIVE(void, freeClientContext)(JNIEnv *env, jclass clazz, jint inst) {
	ClientContext *c = live(inst);
	if (!c)
		return;
	endLink(env, inst);
	free(c->host);
	free(c->password);
	c->used = 0;
}

static char *copyString(JNIEnv *env, jstring s) {
	const char *chars;
	char *copy;
	if (!s)
		return NULL;
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

NATIVE(void, setClientContext)(JNIEnv *env, jclass clazz, jint inst,
		jstring host, jint port, jstring password) {
	ClientContext *c = live(inst);
	if (!c)
		return;
	free(c->host);
	free(c->password);
	c->host = copyString(env, host);
	c->port = port;
	c->password = copyString(env, password);
}

NATIVE(jboolean, clientConnect)(JNIEnv *env, jclass clazz, jint inst) {
	ClientContext *c = live(inst);
	if (!c || (c->started && !c->finished)) /* connecting or connected */
		return JNI_FALSE;
	joinThread(c); /* a link that failed or was dropped */
	c->stop = c->failed = c->finished = 0;
	if (pthread_create(&c->thread, NULL, clientThread, c) != 0)
		return JNI_FALSE;
	c->started = 1;
	return JNI_TRUE;
}

NATIVE(jboolean, clientDisconnect)(JNIEnv *env, jclass clazz, jint inst) {
	return endLink(env, inst);
}

NATIVE(jboolean, isClientConnected)(JNIEnv *env, jclass clazz, jint inst) {
	ClientContext *c = live(inst);
	return c && c->cl;
}

static jint screenSize(int inst, int height) {
	ClientContext *c = live(inst);
	int size;
	pthread_mutex_lock(&lock);
	size = c && c->cl ? (height ? c->cl->height : c->cl->width) : 0;
	pthread_mutex_unlock(&lock);
	return size;
}

NATIVE(jint, getServerScreenWidth)(JNIEnv *env, jclass clazz, jint inst) {
	return screenSize(inst, 0);
}

NATIVE(jint, getServerScreenHeight)(JNIEnv *env, jclass clazz, jint inst) {
	return screenSize(inst, 1);
}

NATIVE(jboolean, clientSendKeyEvent)(JNIEnv *env, jclass clazz, jint inst,
		jint key, jboolean down) {
	ClientContext *c = live(inst);
	jboolean sent;
	pthread_mutex_lock(&lock);
	sent = c && c->cl && SendKeyEvent(c->cl, (uint32_t) key, down);
	pthread_mutex_unlock(&lock);
	return sent;
}

/* Moves the pointer to (x, y), or by (x, y) kept inside the screen when relative is set, and sends it */
static jboolean sendPointer(int inst, int x, int y, int buttonMask, int relative) {
	ClientContext *c = live(inst);
	jboolean sent = JNI_FALSE;
	pthread_mutex_lock(&lock);
	if (c && c->cl) {
		if (relative) {
			x += c->x;
			y += c->y;
			x = x < 0 ? 0 : x >= c->cl->width ? c->cl->width - 1 : x;
			y = y < 0 ? 0 : y >= c->cl->height ? c->cl->height - 1 : y;
		}
		c->x = x;
		c->y = y;
		sent = SendPointerEvent(c->cl, x, y, buttonMask);
	}
	pthread_mutex_unlock(&lock);
	return sent;
}

NATIVE(jboolean, clientSendPointerEvent)(JNIEnv *env, jclass clazz, jint inst,
		jint x, jint y, jint buttonMask) {
	return sendPointer(inst, x, y, buttonMask, 0);
}

NATIVE(jboolean, clientSendDeltaPointerEvent)(JNIEnv *env, jclass clazz,
		jint inst, jint dx, jint dy, jint buttonMask) {
	return sendPointer(inst, dx, dy, buttonMask, 1);
}

NATIVE(jboolean, clientSendMultiFingerEvent)(JNIEnv *env, jclass clazz,
		jint inst, jint nFngr, jintArray arrDx, jintArray arrDy, jint buttonMask) {
	long sumX = 0, sumY = 0;
	jint *dx, *dy;
	int i;
	dx = (*env)->GetIntArrayElements(env, arrDx, NULL);
	dy = (*env)->GetIntArrayElements(env, arrDy, NULL);
	for (i = 0; i < nFngr; i++) {
		sumX += dx[i];
		sumY += dy[i];
	}
	(*env)->ReleaseIntArrayElements(env, arrDx, dx, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, arrDy, dy, JNI_ABORT);
	if (nFngr > 0) {
		sumX /= nFngr;
		sumY /= nFngr;
	}
	return sendPointer(inst, (int) sumX, (int) sumY, buttonMask, 1);
}
