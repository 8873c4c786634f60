/*
 * Stand-in for the kernel's usbfs and tun device in tests (this machine has neither a USB device
 * nor a VPN). Preloaded into the test JVM, it answers USBDEVFS_BULK on a socket with one message
 * per transfer: OUT sends the buffer, IN receives one message within the transfer's timeout.
 * Every other ioctl goes to the kernel unchanged. It also gives the stand-ins in this folder
 * SOCK_SEQPACKET socket pairs (bellator.stubs.SocketPair), one end of which the app's code gets.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <errno.h>
#include <poll.h>
#include <stdarg.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <linux/usbdevice_fs.h>

static int await_message(int fd, int timeout)
{
	struct pollfd p = { fd, POLLIN, 0 };
	int n;
	do
		n = poll(&p, 1, timeout > 0 ? timeout : -1);
	while (n < 0 && errno == EINTR);
	return n;
}

int ioctl(int fd, unsigned long request, ...)
{
	static int (*next)(int, unsigned long, void *);
	struct usbdevfs_bulktransfer *t;
	struct stat st;
	va_list args;
	int n;

	va_start(args, request);
	t = va_arg(args, struct usbdevfs_bulktransfer *);
	va_end(args);
	if (request != USBDEVFS_BULK || fstat(fd, &st) < 0 || !S_ISSOCK(st.st_mode)) {
		if (!next)
			next = (int (*)(int, unsigned long, void *)) dlsym(RTLD_NEXT, "ioctl");
		return next(fd, request, t);
	}
	if (!(t->ep & 0x80))
		return send(fd, t->data, t->len, MSG_NOSIGNAL);
	if ((n = await_message(fd, t->timeout)) == 0) {
		errno = ETIMEDOUT;
		return -1;
	}
	if (n < 0 || (n = recv(fd, t->data, t->len, 0)) < 0)
		return -1;
	if (n == 0)
		errno = ENODEV;
	return n ? n : -1;
}

JNIEXPORT jintArray JNICALL Java_bellator_stubs_SocketPair_open(JNIEnv *env, jclass cls)
{
	int fds[2];
	jintArray result;
	if (socketpair(AF_UNIX, SOCK_SEQPACKET, 0, fds) < 0)
		return NULL;
	result = (*env)->NewIntArray(env, 2);
	(*env)->SetIntArrayRegion(env, result, 0, 2, fds);
	return result;
}

JNIEXPORT jint JNICALL Java_bellator_stubs_SocketPair_send(JNIEnv *env, jclass cls, jint fd,
		jbyteArray buf, jint len)
{
	jbyte *data = (*env)->GetByteArrayElements(env, buf, NULL);
	int n = send(fd, data, len, MSG_NOSIGNAL);
	(*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
	return n;
}

JNIEXPORT jint JNICALL Java_bellator_stubs_SocketPair_receive(JNIEnv *env, jclass cls, jint fd,
		jbyteArray buf, jint timeout)
{
	jbyte data[65536];
	int n = await_message(fd, timeout);
	if (n == 0)
		return -2;
	if (n < 0 || (n = recv(fd, data, sizeof data, 0)) <= 0)
		return -1;
	if (n > (*env)->GetArrayLength(env, buf))
		n = (*env)->GetArrayLength(env, buf);
	(*env)->SetByteArrayRegion(env, buf, 0, n, data);
	return n;
}

JNIEXPORT void JNICALL Java_bellator_stubs_SocketPair_close(JNIEnv *env, jclass cls, jint fd)
{
	shutdown(fd, SHUT_RDWR);
	close(fd);
}
