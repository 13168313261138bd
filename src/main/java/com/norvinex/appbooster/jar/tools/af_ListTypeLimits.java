/*
 * Applies the server's per-type limits to a flat list of notifications, giving a map from type to
 * the notifications kept.
 */
package com.norvinex.appbooster.jar.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The server's limits per notification type: a type with fewer than min notifications is left out,
 * and at most max of a type are kept (max -1: no limit).
 */
public class af_ListTypeLimits extends ArrayList<af_ListTypeLimits.af_TypeLimits> {
	private static final long serialVersionUID = 1L;

	public class af_TypeLimits {
		public final int id;
		public final int min;
		public final int max;
		
		af_TypeLimits(int id, int min, int max) {
			this.id = id;
			this.min = min;
			this.max = max;
		}
	}
	
	/**
	 * Groups ns by type; within a type the best ones (see af_Notification.compareTo) are kept.
	 */
	public af_ArrayList group(List<af_Notification> ns) {
		af_ArrayList groups = new af_ArrayList();
		for(af_Notification n : ns) {
			if(!groups.containsKey(n.type)) groups.put(n.type, new af_List());
			groups.get(n.type).add(n);
		}
		// A type without a limit entry is kept whole.
		for(af_TypeLimits l : this) {
			af_List g = groups.get(l.id);
			if(g == null) continue;
			if(g.size() < l.min) {
				groups.remove(l.id);
			} else if(l.max >= 0 && g.size() > l.max) {
				Collections.sort(g);
				// E.g. min 2 and max 3 with five notifications of a type: the list is sorted and
				// indexes 3 and 4 removed, leaving three; with a single notification the type is
				// dropped.
				g.subList(l.max, g.size()).clear();
			}
		}
		return groups;
	}
}
