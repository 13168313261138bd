package com.norvinex.norvinex.tools;

import static org.junit.Assert.*;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import com.norvinex.norvinex.Config;
import com.norvinex.norvinex.data.AFStream;
import com.norvinex.server.BackendServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SuggestionsProviderTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start(0);
		System.setProperty("norvinex.server", server.baseUrl());
		Robolectric.setupContentProvider(SuggestionsProvider.class, "com.norvinex.norvinex.suggestions");
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("norvinex.server");
	}

	@Test
	public void suggestedAppsOpenTheirDetailAndKeepTheirStream() throws Exception {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://com.norvinex.norvinex.suggestions/search_suggest_query/leaf?limit=50"), null, null, null, null);

		assertEquals(3, c.getCount());
		c.moveToFirst();
		assertEquals("Leaf Notes", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		assertEquals("1001:::leaf", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
		assertEquals("content://com.norvinex.norvinex.suggestions/icon/1001", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1)));

		AFStream s = (AFStream) Config.getObject("searchStream");
		assertEquals(3, s.cells.size());
		assertEquals("1001", s.cells.get(0).id);

		File icon = new File(RuntimeEnvironment.getApplication().getCacheDir(), "suggest_1001.png");
		for (int i = 0; i < 50 && icon.length() == 0; i++)
			Thread.sleep(100);
		assertTrue(icon.length() > 0);
	}
}
