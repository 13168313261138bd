package com.norvinex.norvinex.data;

import com.devsmart.android.ui.HorizontalListView;

import java.util.HashMap;
import java.util.List;

public class AFStream extends AFConfigureStream {
	public enum MODE {
		APPS, APPMIXES, PEOPLE, FACEBOOK, AOTD
	};

	public MODE mode = null;
	public List<? extends AFObject> cells = null;
	public String button_caption;
	public HorizontalListView hlv = null;
	public int nb_news = 0;

	public boolean needRefresh = false;
	public boolean loading = false;
	public boolean local = false;
	public boolean filtered = false;

	/**
	 * Each stream passes its parent a new empty stream_config map. cells is a wildcard list: elements can
	 * be read, but nothing can be added through it.
	 */
	public AFStream(String caption, String id, String section,
			String icon_url, List<? extends AFObject> cells, MODE mode) {
		super(caption, id, section, new HashMap<String, stream_config>());
		this.icon_url = icon_url;
		this.cells = cells;
		this.mode = mode;
	}
}
