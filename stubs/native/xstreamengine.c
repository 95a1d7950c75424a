/*
 * Stand-in for the native XStreamEngine library (renderer, dongle check and sign-in service),
 * loaded through JNA by com.belteza.api.xstreamengine.XStreamEngineBridge. It has only the
 * functions the Java code calls. No dongle is present and every sign-in is refused, so it never
 * grants a licence; renderer calls are accepted and draw nothing.
 */
#include <wchar.h>

#define NO_DONGLE 1
#define LOGIN_REFUSED 1

/* Non-zero: no dongle is attached. */
int dinkeyCheck(void) {
	return NO_DONGLE;
}

/* There is no sign-in service here: every user and password is refused. */
int loginZappcha(const wchar_t *user, const wchar_t *pwd, int persist) {
	(void) user; (void) pwd; (void) persist;
	return LOGIN_REFUSED;
}

/* Nobody is signed in, so the account tier is 0. */
int getZappchaTier(void) {
	return 0;
}

/* Clip box for the point renderer: taken, but there are no points to clip. */
void activateClipBox(const double *position, const float *size, int mode) {
	(void) position; (void) size; (void) mode;
}
