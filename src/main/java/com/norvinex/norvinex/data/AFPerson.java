/*
 * A person shown as a stream of apps; the constructor ignores category, passes a null section and
 * always uses APPS mode.
 */
package com.norvinex.norvinex.data;

import java.util.List;

public class AFPerson extends AFStream {
	public String cid;
	public String action;
	public String facebookid;
	public String twitter;
	public String nb_apps;

	public AFPerson(String caption, String id, String icon_url,
			List<AFObject> cells, String category) {
		super(caption, id, null, icon_url, cells, MODE.APPS);
	}
}
