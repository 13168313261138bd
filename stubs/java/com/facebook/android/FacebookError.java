// Stand-in for the old Facebook Android SDK's FacebookError (sign-in is local here, see Facebook).
package com.facebook.android;

/**
 * Only a no-argument constructor here; the SDK class carries a message and can carry an error type
 * and code.
 */
public class FacebookError extends RuntimeException {
}
