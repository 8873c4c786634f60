/*
 * The native side of the tunnel pumps.
 *
 * Frames: both links carry IP packets as frames of a 4-byte header, 0x51 0xB3 and the payload
 * length as 16 bits big-endian, followed by the packet (at most 1500 bytes).
 *
 * SppPump: refill reads one packet from the tunnel into a frame, drain writes whole frames to it.
 * AdbPump: a reference-counted ADB host session over usbfs bulk transfers that opens a stream to
 * the phone's service and carries the same frames to and from the tunnel.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <linux/usbdevice_fs.h>

#define FRAME_HEADER 4
#define MAX_PACKET 1500
#define POLL_MS 100

/*
 * 1 when the tunnel has a packet, 0 once its descriptor is gone or failing, -1 when timeout ms
 * pass first; a negative timeout waits on, checking every POLL_MS that the descriptor is open.
 */
static int await_tunnel(int tun, int timeout)
{
	struct pollfd p = { tun, POLLIN, 0 };
	for (;;) {
		int n = poll(&p, 1, timeout < 0 ? POLL_MS : timeout);
		if (n > 0)
			return (p.revents & POLLNVAL) ? 0 : 1;
		if (n < 0 && errno != EINTR)
			return 0;
		if (fcntl(tun, F_GETFD) < 0)
			return 0;
		if (n == 0 && timeout >= 0)
			return -1;
	}
}

/* Reads one packet from the tunnel into a frame at buf; its length, or -1. */
static int read_frame(int tun, uint8_t *buf)
{
	int n;
	do
		n = read(tun, buf + FRAME_HEADER, MAX_PACKET);
	while (n < 0 && errno == EINTR);
	if (n <= 0)
		return -1;
	buf[0] = 0x51;
	buf[1] = 0xB3;
	buf[2] = n >> 8;
	buf[3] = n;
	return n + FRAME_HEADER;
}

/*
 * Writes every whole frame of buf[start, end) to the tunnel. Returns the offset consumed, or -1
 * for bad data or a write error, and sets *next to where the next frame ends.
 */
static int drain_frames(int tun, const uint8_t *buf, int start, int end, int *next)
{
	for (;;) {
		int len;
		*next = start + FRAME_HEADER;
		if (end - start < FRAME_HEADER)
			return start;
		if (buf[start] != 0x51 || buf[start + 1] != 0xB3)
			return -1;
		len = buf[start + 2] << 8 | buf[start + 3];
		if (len > MAX_PACKET)
			return -1;
		*next = start + FRAME_HEADER + len;
		if (*next > end)
			return start;
		if (len > 0 && write(tun, buf + start + FRAME_HEADER, len) != len)
			return -1;
		start = *next;
	}
}

JNIEXPORT jint JNICALL Java_bellator_tablet_SppPump_refill(JNIEnv *env, jclass cls, jint tun,
		jbyteArray buf)
{
	uint8_t frame[FRAME_HEADER + MAX_PACKET];
	int n;
	if (!await_tunnel(tun, -1) || (n = read_frame(tun, frame)) < 0)
		return -1;
	(*env)->SetByteArrayRegion(env, buf, 0, n, (jbyte *) frame);
	return n;
}

JNIEXPORT jlong JNICALL Java_bellator_tablet_SppPump_drain(JNIEnv *env, jclass cls, jint tun,
		jbyteArray buf, jint start, jint end)
{
	int next, done;
	jbyte *data = (*env)->GetByteArrayElements(env, buf, NULL);
	done = drain_frames(tun, (uint8_t *) data, start, end, &next);
	(*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
	return (jlong) next << 32 | (uint32_t) done;
}

/* ADB, as its public protocol document gives it. */
#define A_CNXN 0x4e584e43
#define A_AUTH 0x48545541
#define A_OPEN 0x4e45504f
#define A_OKAY 0x59414b4f
#define A_CLSE 0x45534c43
#define A_WRTE 0x45545257
#define A_VERSION 0x01000000
#define AUTH_TOKEN 1
#define AUTH_SIGNATURE 2
#define AUTH_RSAPUBLICKEY 3
#define MAX_PAYLOAD 4096
#define LOCAL_ID 1

enum { ENDED, INITIALIZING, CONFIGURING, CONNECTING, APPROVING, RUNNING, CLOSING };
enum { FAILED_ESTABLISH = -1, FAILED_OPEN = -2, FAILED_USB = -3 };

struct adb_message {
	uint32_t command, arg0, arg1, length, check, magic;
	uint8_t data[MAX_PAYLOAD];
};

struct adb {
	pthread_mutex_t lock;
	int refs;
	int state;
	volatile int stop;
	int fd, out_ep, in_ep, in_mask;
	int tun;
	uint32_t remote_id, max_payload;
	struct adb_message in, out;
	uint8_t header[4096];
};

static void set_state(JNIEnv *env, jobject pump, struct adb *a, int state)
{
	pthread_mutex_lock(&a->lock);
	a->state = state;
	pthread_mutex_unlock(&a->lock);
	(*env)->CallVoidMethod(env, pump, (*env)->GetMethodID(env,
			(*env)->GetObjectClass(env, pump), "notifyStateChanged", "()V"));
}

static int bulk(struct adb *a, int ep, void *data, int len, int timeout)
{
	struct usbdevfs_bulktransfer t = { ep, len, timeout, data };
	int n;
	do
		n = ioctl(a->fd, USBDEVFS_BULK, &t);
	while (n < 0 && errno == EINTR);
	return n;
}

static int send_message(struct adb *a, uint32_t command, uint32_t arg0, uint32_t arg1,
		const void *data, uint32_t length)
{
	uint32_t i, sum = 0;
	for (i = 0; i < length; i++)
		sum += ((const uint8_t *) data)[i];
	a->out.command = command;
	a->out.arg0 = arg0;
	a->out.arg1 = arg1;
	a->out.length = length;
	a->out.check = sum;
	a->out.magic = command ^ 0xffffffff;
	if (bulk(a, a->out_ep, &a->out, 24, 1000) != 24)
		return -1;
	return length == 0 || bulk(a, a->out_ep, (void *) data, length, 1000) == (int) length ? 0 : -1;
}

/* 1 with a message in a->in, 0 when nothing came within timeout, -1 on failure. */
static int receive_message(struct adb *a, int timeout)
{
	uint32_t got = 0;
	int n = bulk(a, a->in_ep, a->header, (24 + a->in_mask) & ~a->in_mask, timeout);
	if (n < 0 && errno == ETIMEDOUT)
		return 0;
	if (n != 24)
		return -1;
	memcpy(&a->in, a->header, 24);
	if (a->in.magic != (a->in.command ^ 0xffffffff) || a->in.length > MAX_PAYLOAD)
		return -1;
	while (got < a->in.length) {
		n = bulk(a, a->in_ep, a->in.data + got,
				(a->in.length - got + a->in_mask) & ~a->in_mask, 1000);
		if (n <= 0)
			return -1;
		got += n;
	}
	return got == a->in.length ? 1 : -1;
}

static jbyteArray call_bytes(JNIEnv *env, jobject pump, const char *name, const char *sig,
		jbyteArray arg)
{
	jbyteArray result = (*env)->CallObjectMethod(env, pump,
			(*env)->GetMethodID(env, (*env)->GetObjectClass(env, pump), name, sig), arg);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	return result;
}

static int send_bytes(JNIEnv *env, struct adb *a, uint32_t type, jbyteArray bytes)
{
	jsize len = (*env)->GetArrayLength(env, bytes);
	jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
	int r = len > MAX_PAYLOAD ? -1 : send_message(a, A_AUTH, type, 0, data, len);
	(*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
	return r;
}

JNIEXPORT jlong JNICALL Java_bellator_tablet_AdbPump_create(JNIEnv *env, jclass cls, jint fd,
		jint out_ep, jint in_ep, jint in_mask)
{
	struct adb *a = calloc(1, sizeof *a);
	if (!a)
		return 0;
	pthread_mutex_init(&a->lock, NULL);
	a->refs = 1;
	a->state = INITIALIZING;
	a->fd = fd;
	a->out_ep = out_ep;
	a->in_ep = in_ep;
	a->in_mask = in_mask;
	a->tun = -1;
	return (jlong) (intptr_t) a;
}

JNIEXPORT jlong JNICALL Java_bellator_tablet_AdbPump_retain(JNIEnv *env, jclass cls, jlong ptr)
{
	struct adb *a = (struct adb *) (intptr_t) ptr;
	if (a) {
		pthread_mutex_lock(&a->lock);
		a->refs++;
		pthread_mutex_unlock(&a->lock);
	}
	return ptr;
}

JNIEXPORT jlong JNICALL Java_bellator_tablet_AdbPump_release(JNIEnv *env, jclass cls, jlong ptr)
{
	struct adb *a = (struct adb *) (intptr_t) ptr;
	int refs;
	if (!a)
		return 0;
	pthread_mutex_lock(&a->lock);
	refs = --a->refs;
	pthread_mutex_unlock(&a->lock);
	if (refs > 0)
		return ptr;
	if (a->tun >= 0)
		close(a->tun);
	pthread_mutex_destroy(&a->lock);
	free(a);
	return 0;
}

JNIEXPORT void JNICALL Java_bellator_tablet_AdbPump_shutdown(JNIEnv *env, jclass cls, jlong ptr)
{
	struct adb *a = (struct adb *) (intptr_t) ptr;
	if (a)
		a->stop = 1;
}

JNIEXPORT jint JNICALL Java_bellator_tablet_AdbPump_state(JNIEnv *env, jclass cls, jlong ptr)
{
	struct adb *a = (struct adb *) (intptr_t) ptr;
	int state;
	if (!a)
		return ENDED;
	pthread_mutex_lock(&a->lock);
	state = a->state;
	pthread_mutex_unlock(&a->lock);
	return state;
}

/* Waits for the next message, checking for shutdown; 1, else the state to end in. */
static int await_message(struct adb *a)
{
	int r;
	while (!a->stop)
		if ((r = receive_message(a, POLL_MS)) != 0)
			return r > 0 ? 1 : FAILED_USB;
	return ENDED;
}

/* The handshake, the stream to the phone's service and the tunnel. */
JNIEXPORT jboolean JNICALL Java_bellator_tablet_AdbPump_configure(JNIEnv *env, jobject pump,
		jlong ptr)
{
	static const char host[] = "host::";
	static const char service[] = "localabstract:bellator";
	struct adb *a = (struct adb *) (intptr_t) ptr;
	int signed_once = 0, key_sent = 0, r;

	set_state(env, pump, a, CONFIGURING);
	r = send_message(a, A_CNXN, A_VERSION, MAX_PAYLOAD, host, sizeof host) < 0 ? FAILED_USB : 1;
	while (r == 1 && (r = await_message(a)) == 1 && a->in.command != A_CNXN) {
		jbyteArray token, reply = NULL;
		if (a->in.command != A_AUTH || a->in.arg0 != AUTH_TOKEN || key_sent)
			continue;
		if (!signed_once) {
			signed_once = 1;
			token = (*env)->NewByteArray(env, a->in.length);
			(*env)->SetByteArrayRegion(env, token, 0, a->in.length, (jbyte *) a->in.data);
			reply = call_bytes(env, pump, "getSignature", "([B)[B", token);
		}
		if (reply) {
			r = send_bytes(env, a, AUTH_SIGNATURE, reply);
		} else if ((reply = call_bytes(env, pump, "getRsaPublicKey", "()[B", NULL))) {
			key_sent = 1;
			if ((r = send_bytes(env, a, AUTH_RSAPUBLICKEY, reply)) == 0)
				set_state(env, pump, a, APPROVING);
		} else
			r = -1;
		r = r < 0 ? FAILED_USB : 1;
	}
	if (r == 1) {
		a->max_payload = a->in.arg1 < MAX_PAYLOAD ? a->in.arg1 : MAX_PAYLOAD;
		set_state(env, pump, a, CONNECTING);
		if (send_message(a, A_OPEN, LOCAL_ID, 0, service, sizeof service) < 0)
			r = FAILED_USB;
		else
			while ((r = await_message(a)) == 1)
				if (a->in.command == A_CLSE && a->in.arg1 == LOCAL_ID) {
					r = FAILED_OPEN;
					break;
				} else if (a->in.command == A_OKAY && a->in.arg1 == LOCAL_ID) {
					a->remote_id = a->in.arg0;
					break;
				}
	}
	if (r == 1) {
		jint tun = (*env)->CallIntMethod(env, pump, (*env)->GetMethodID(env,
				(*env)->GetObjectClass(env, pump), "establish", "()I"));
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionClear(env);
			tun = -1;
		}
		if (tun >= 0) {
			a->tun = tun;
			set_state(env, pump, a, RUNNING);
			return JNI_TRUE;
		}
		send_message(a, A_CLSE, LOCAL_ID, a->remote_id, NULL, 0);
		r = FAILED_ESTABLISH;
	}
	set_state(env, pump, a, r);
	return JNI_FALSE;
}

/* Carries frames both ways, one unacknowledged WRTE at a time, until shutdown, CLSE or a fault. */
JNIEXPORT void JNICALL Java_bellator_tablet_AdbPump_run(JNIEnv *env, jobject pump, jlong ptr)
{
	static const uint8_t empty_frame[FRAME_HEADER] = { 0x51, 0xB3, 0, 0 };
	struct adb *a = (struct adb *) (intptr_t) ptr;
	uint8_t outbound[MAX_PAYLOAD], inbound[MAX_PAYLOAD + FRAME_HEADER + MAX_PACKET];
	int pending = 0, kept = 0, end = ENDED, r;

	if (send_message(a, A_WRTE, LOCAL_ID, a->remote_id, empty_frame, FRAME_HEADER) < 0)
		end = FAILED_USB;
	else
		pending = 1;
	while (end == ENDED && !a->stop) {
		int used = 0, n;
		while (!pending && used + FRAME_HEADER + MAX_PACKET <= (int) a->max_payload
				&& (r = await_tunnel(a->tun, 0)) != -1) {
			if (r == 0 || (n = read_frame(a->tun, outbound + used)) < 0)
				goto closing;
			used += n;
		}
		if (used > 0) {
			if (send_message(a, A_WRTE, LOCAL_ID, a->remote_id, outbound, used) < 0)
				end = FAILED_USB;
			pending = 1;
		}
		if ((r = receive_message(a, pending ? POLL_MS : 10)) < 0)
			end = FAILED_USB;
		else if (r == 0 || a->in.arg1 != LOCAL_ID)
			continue;
		else if (a->in.command == A_OKAY)
			pending = 0;
		else if (a->in.command == A_CLSE)
			break;
		else if (a->in.command == A_WRTE) {
			int next, done;
			memcpy(inbound + kept, a->in.data, a->in.length);
			kept += a->in.length;
			done = drain_frames(a->tun, inbound, 0, kept, &next);
			if (done < 0)
				goto closing;
			memmove(inbound, inbound + done, kept - done);
			kept -= done;
			if (send_message(a, A_OKAY, LOCAL_ID, a->remote_id, NULL, 0) < 0)
				end = FAILED_USB;
		}
	}
closing:
	if (end == ENDED) {
		set_state(env, pump, a, CLOSING);
		send_message(a, A_CLSE, LOCAL_ID, a->remote_id, NULL, 0);
	}
	close(a->tun);
	a->tun = -1;
	set_state(env, pump, a, end);
}
