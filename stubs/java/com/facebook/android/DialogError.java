// Stand-in for the old Facebook Android SDK's DialogError (sign-in is local here, see Facebook).
package com.facebook.android;

/**
 * Only a no-argument constructor here; the SDK class is built from a message, an error code and
 * the failing URL, which it returns.
 */
public class DialogError extends Throwable {
}
