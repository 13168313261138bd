/*
 * Robolectric tests of how StreamsConfiguration saves a stream layout built by an IStreamsAdapter
 * and reads it back per stream. LAYOUT holds two streams. Stream a is shown by default on home.
 * Stream b, with param p, sits on home at position 1 without being a default there, and is the
 * default on myapps at position 0.
 */
package com.norvinex.norvinex.tools;

import static org.junit.Assert.*;

import android.content.Context;

import com.norvinex.norvinex.adapter.IStreamsAdapter;
import com.norvinex.norvinex.data.AFConfigureStream;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamsConfigurationTest {

	static final String LAYOUT = "[{\"id\":\"a\",\"title\":\"A\",\"orga\":{\"home\":{\"def\":1,\"position\":0}}},"
			+ "{\"id\":\"b\",\"param\":\"p\",\"title\":\"B\",\"orga\":{\"home\":{\"def\":0,\"position\":1},\"myapps\":{\"def\":1,\"position\":0}}}]";

	/**
	 * Replaces a real adapter with fixed JSON and a fixed validity, so that saveConfig can be fed
	 * both good and bad layouts.
	 */
	static IStreamsAdapter adapter(final String json, final boolean valid) {
		return new IStreamsAdapter() {
			public String build_streams_config() { return json; }
			public boolean is_valid() { return valid; }
		};
	}

	@Test
	public void savedLayoutIsReadBackPerStream() {
		Context c = RuntimeEnvironment.getApplication();
		assertNull(StreamsConfiguration.getList(c));
		StreamsConfiguration.saveConfig(c, adapter(LAYOUT, true));
		// This layout is marked invalid, and the list read afterwards still holds LAYOUT's two
		// streams, so an invalid adapter's output is not stored.
		StreamsConfiguration.saveConfig(c, adapter("[]", false));

		List<AFConfigureStream> saved = StreamsConfiguration.getList(c);
		assertEquals(2, saved.size());
		Map<String, AFConfigureStream.stream_config> orga = StreamsConfiguration.getOrga("b", "p", saved);
		assertEquals(1, orga.get("myapps").def);
		assertEquals(1, orga.get("home").position);
		// Lookup matches both id and param: b, saved with param p, is not found with a null param,
		// while a, saved without one, is. A null list gives null.
		assertNull(StreamsConfiguration.getOrga("b", null, saved));
		assertNotNull(StreamsConfiguration.getOrga("a", null, saved));
		assertNull(StreamsConfiguration.getOrga("a", null, null));
	}

	@Test
	public void streamHiddenInAllTabsIsNotVisible() {
		Context c = RuntimeEnvironment.getApplication();
		StreamsConfiguration.saveConfig(c, adapter(LAYOUT, true));
		Map<String, AFConfigureStream.stream_config> orga = StreamsConfiguration.getOrga("b", "p", StreamsConfiguration.getList(c));

		// b is visible through its myapps default, and after hideAlltabs it is not. A null
		// organization, as returned for an unknown stream, counts as visible.
		assertTrue(StreamsConfiguration.isVisible(orga));
		StreamsConfiguration.hideAlltabs(orga);
		assertFalse(StreamsConfiguration.isVisible(orga));
		assertTrue(StreamsConfiguration.isVisible(StreamsConfiguration.getOrga("none", null, null)));
	}
}
