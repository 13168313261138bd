/*
 * Maps each notification type to its notifications, ordered by type, as built by
 * af_ListTypeLimits.group.
 */
package com.norvinex.appbooster.jar.tools;

import java.util.TreeMap;

/**
 * Notifications grouped by type, as stored by af_db.updateBatch.
 */
public class af_ArrayList extends TreeMap<Integer, af_List> {
	private static final long serialVersionUID = 1L;
}
