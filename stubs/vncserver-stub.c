/*
 * Stand-in for the PC-side VNC server, which can't be had here: a small RFB
 * server on Debian's libvncserver, for tests and the README's example.
 *
 * Usage: vncserver-stub PORT PASSWORD WIDTH HEIGHT BELL_SECONDS
 *
 * Listens on 127.0.0.1:PORT, asks for PASSWORD (VNC authentication), serves a
 * WIDTH x HEIGHT screen, prints each key event ("key KEYSYM down|up") and
 * pointer event ("pointer X Y MASK") on a line of its own, and rings the bell
 * of each connected client every BELL_SECONDS seconds (0: never).
 */
#include <arpa/inet.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>
#include <rfb/rfb.h>

static void onKey(rfbBool down, rfbKeySym keySym, rfbClientPtr cl) {
	printf("key %u %s\n", (unsigned) keySym, down ? "down" : "up");
}

/* Rings the bell of each client past the handshake, which a bell would break */
static void ringBell(rfbScreenInfoPtr screen) {
	rfbClientIteratorPtr clients = rfbGetClientIterator(screen);
	rfbClientPtr cl;
	char bell = rfbBell;
	while ((cl = rfbClientIteratorNext(clients)))
		if (cl->state == RFB_NORMAL)
			rfbWriteExact(cl, &bell, sz_rfbBellMsg);
	rfbReleaseClientIterator(clients);
}

static void onPointer(int buttonMask, int x, int y, rfbClientPtr cl) {
	printf("pointer %d %d %d\n", x, y, buttonMask);
}

int main(int argc, char **argv) {
	char *passwords[2] = { NULL, NULL };
	int port, width, height, bell, one = 1;
	time_t lastBell = time(NULL);
	rfbScreenInfoPtr screen;

	if (argc != 6) {
		fprintf(stderr, "usage: %s PORT PASSWORD WIDTH HEIGHT BELL_SECONDS\n", argv[0]);
		return 2;
	}
	port = atoi(argv[1]);
	passwords[0] = argv[2];
	width = atoi(argv[3]);
	height = atoi(argv[4]);
	bell = atoi(argv[5]);
	setvbuf(stdout, NULL, _IOLBF, 0);

	screen = rfbGetScreen(&one, argv, width, height, 8, 3, 4);
	screen->frameBuffer = calloc((size_t) width * height, 4);
	screen->port = port;
	screen->ipv6port = port;
	screen->autoPort = FALSE;
	screen->listenInterface = htonl(INADDR_LOOPBACK);
	screen->listen6Interface = "::1";
	screen->authPasswdData = passwords;
	screen->passwordCheck = rfbCheckPasswordByList;
	screen->kbdAddEvent = onKey;
	screen->ptrAddEvent = onPointer;
	rfbInitServer(screen);
	if (screen->listenSock == RFB_INVALID_SOCKET)
		return 1;
	printf("listening on 127.0.0.1:%d\n", port);

	while (rfbIsActive(screen)) {
		rfbProcessEvents(screen, 100000);
		if (bell > 0 && time(NULL) - lastBell >= bell) {
			ringBell(screen);
			lastBell = time(NULL);
		}
	}
	return 0;
}
