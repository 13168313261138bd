/*
 * Tests ConfigureActivity, where the user reorders and hides a tab's streams through a
 * DragNDropAdapter, which are saved on Back. setUp saves a three-stream layout through
 * StreamsConfiguration and opens the activity on category 1. The helper saved then reads a
 * stream's "home" entry back from the stored list, so each test checks what was written, not just
 * what the adapter shows.
 */
package com.norvinex.norvinex;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norvinex.norvinex.adapter.DragNDropAdapter;
import com.norvinex.norvinex.adapter.IStreamsAdapter;
import com.norvinex.norvinex.data.AFConfigureStream;
import com.norvinex.norvinex.tools.StreamsConfiguration;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigureActivityTest {

	/**
	 * def 1 marks a stream as shown and position orders it within its tab. c is the only stream
	 * placed on myapps.
	 */
	private static final String LAYOUT = "["
			+ "{\"id\":\"a\",\"title\":\"A\",\"orga\":{\"home\":{\"def\":1,\"position\":0}}},"
			+ "{\"id\":\"b\",\"title\":\"B\",\"orga\":{\"home\":{\"def\":1,\"position\":1}}},"
			+ "{\"id\":\"c\",\"title\":\"C\",\"orga\":{\"home\":{\"def\":1,\"position\":2},\"myapps\":{\"def\":1,\"position\":0}}}]";

	private ConfigureActivity activity;
	private DragNDropAdapter adapter;

	@Before
	public void setUp() {
		// The adapter only has to return the layout JSON and report itself valid for saveConfig.
		StreamsConfiguration.saveConfig(RuntimeEnvironment.getApplication(), new IStreamsAdapter() {
			public String build_streams_config() { return LAYOUT; }
			public boolean is_valid() { return true; }
		});
		// Category 1 opens on home, as the count of three shows, while menu_myapps narrows the
		// list to c.
		activity = Robolectric.buildActivity(ConfigureActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ConfigureActivity.class).putExtra("category", 1)).setup().get();
		adapter = (DragNDropAdapter) activity.getListAdapter();
	}

	/**
	 * Builds a fresh row view for the position and clicks its checkbox, which toggles that
	 * stream's shown flag.
	 */
	private void uncheck(int position) {
		((CheckBox) adapter.getView(position, null, activity.getListView()).findViewById(R.id.stream_config_check)).performClick();
	}

	private void back() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private AFConfigureStream.stream_config saved(String id) {
		Context c = RuntimeEnvironment.getApplication();
		return StreamsConfiguration.getOrga(id, null, StreamsConfiguration.getList(c)).get("home");
	}

	@Test
	public void reorderedAndHiddenStreamsAreSaved() {
		assertEquals(3, adapter.getCount());
		activity.findViewById(R.id.menu_myapps).performClick();
		assertEquals(1, adapter.getCount());
		activity.findViewById(R.id.menu_home).performClick();

		// Dropping c from 2 onto 0 gives c, a, b, and unchecking row 1 hides a. On Back, c is
		// saved at 0 and a at 1 with def 0, while b keeps def 1.
		adapter.onDrop(2, 0);
		assertEquals("c", adapter.getItem(0).id);
		uncheck(1);
		back();

		assertTrue(activity.isFinishing());
		assertEquals(0, saved("c").position);
		assertEquals(1, saved("a").position);
		assertEquals(0, saved("a").def);
		assertEquals(1, saved("b").def);
	}

	@Test
	public void streamsWithNoOrganisationShowInEveryTabAfterThePlacedOnes() {
		StreamsConfiguration.saveConfig(RuntimeEnvironment.getApplication(), new IStreamsAdapter() {
			public String build_streams_config() {
				// b and a are placed on home, n has no orga and e has an empty one. Placed streams
				// come first by position, then the others in their given order: a, b, n, e.
				return "[{\"id\":\"b\",\"title\":\"B\",\"orga\":{\"home\":{\"def\":1,\"position\":1}}},{\"id\":\"n\",\"title\":\"N\"},"
						+ "{\"id\":\"e\",\"title\":\"E\",\"orga\":{}},{\"id\":\"a\",\"title\":\"A\",\"orga\":{\"home\":{\"def\":1,\"position\":0}}}]";
			}
			public boolean is_valid() { return true; }
		});
		activity = Robolectric.buildActivity(ConfigureActivity.class).setup().get();
		adapter = (DragNDropAdapter) activity.getListAdapter();
		assertEquals("a b n e", adapter.getItem(0).id + " " + adapter.getItem(1).id + " " + adapter.getItem(2).id + " " + adapter.getItem(3).id);
		assertEquals("N", ((TextView) adapter.getView(2, null, activity.getListView()).findViewById(R.id.stream_config_text)).getText().toString());

		// Moving a from 0 to the end leaves b first. On save, b gets position 0 and a gets 1.
		adapter.onDrop(0, 3);
		assertEquals("b", adapter.getItem(0).id);
		back();
		assertTrue(activity.isFinishing());
		assertEquals(0, saved("b").position);
		assertEquals(1, saved("a").position);
	}

	@Test
	public void tabWithNoStreamShownIsNotSaved() {
		// With every stream unchecked, Back does not finish. A toast asks for a stream, and the
		// stored config still has a shown.
		uncheck(0);
		uncheck(1);
		uncheck(2);
		back();

		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.enterstream), ShadowToast.getTextOfLatestToast());
		assertEquals(1, saved("a").def);
	}
}
