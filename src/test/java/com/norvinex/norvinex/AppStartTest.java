package com.norvinex.norvinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void everyShippedResourceKeepsItsRJavaNumber() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int shipped = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				int found = res.getIdentifier(f.getName(), type.getSimpleName(), "com.norvinex.norvinex");
				if (found != 0) {
					shipped++;
					assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), found);
				}
			}
		}
		assertTrue(shipped > 300);
	}

	@Test
	public void theHomeScreenListsTheHomeStreamsOfTheBackend() throws Exception {
		Host.backend();
		final DefaultActivity home = Robolectric.buildActivity(DefaultActivity.class).setup().get();
		final List<String> rows = new ArrayList<String>();
		Host.until(() -> {
			rows.clear();
			ListView list = home.getListView();
			ListAdapter adapter = list.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				TextView title = (TextView) adapter.getView(i, null, list).findViewById(R.id.header_bar_title);
				if (title != null) {
					rows.add(title.getText().toString());
				}
			}
			return rows.contains("Games");
		});
		// The backend's sections for the Home tab in their positions; "Tools" is hidden by default.
		assertEquals("[Your friends, New this week, Top free, Top paid, Games]", rows.toString());
		View firstCell = ((android.view.ViewGroup) home.getListView().getAdapter().getView(3, null, home.getListView())
				.findViewById(R.id.streamcontent)).getChildAt(0);
		assertEquals("Sky Racer", ((TextView) firstCell.findViewById(R.id.app_cell_title)).getText().toString());
	}
}
