/*
 * An ArrayList of af_Notification, used as the SDK's list type.
 */
package com.norvinex.appbooster.jar.tools;

import java.util.ArrayList;

/**
 * Notifications as read from the server or the database.
 */
public class af_List extends ArrayList<af_Notification> {
	private static final long serialVersionUID = 1L;
}
