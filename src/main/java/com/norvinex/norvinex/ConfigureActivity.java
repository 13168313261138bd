/*
 * Lists the stream configurations from StreamsConfiguration in a drag-and-drop list, and a tab
 * switch in the menu narrows the adapter to that category. The adapter is the list's drop and
 * remove listener, so reordering and removal change its data directly. Back runs a validity check
 * instead of finishing; a valid layout is saved, the home activity is recorded as the last class
 * and RESULT_OK is returned.
 */
package com.norvinex.norvinex;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norvinex.norvinex.adapter.DragNDropAdapter;
import com.norvinex.norvinex.data.AFConfigureStream;
import com.norvinex.norvinex.tools.StreamsConfiguration;
import com.norvinex.norvinex.widgets.Menu;
import com.ericharlow.DragNDrop.DragNDropListView;

import java.util.ArrayList;
import java.util.List;

/**
 * "Personalize": the streams of one tab, shown or hidden with their check boxes and reordered by
 * dragging. The "category" extra is the Menu tab index to start on.
 */
public final class ConfigureActivity extends ListActivity implements View.OnClickListener {

	private Menu mMenu;
	private DragNDropAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.configure);

		List<AFConfigureStream> streams = StreamsConfiguration.getList(this);
		// A null list becomes an empty one, which leaves the empty view showing.
		mAdapter = new DragNDropAdapter(this, streams == null ? new ArrayList<AFConfigureStream>() : streams);

		mMenu = (Menu) findViewById(R.id.menu);
		mMenu.setMetaOnClickListener(this);
		// The tasks tab has no category to configure.
		findViewById(R.id.menu_tasks).setVisibility(View.GONE);
		// Tab 1 when the extra is absent; the category is then read back from the menu, so the
		// adapter matches the tab actually selected.
		mMenu.setCurrentTab(getIntent().getIntExtra("category", 1));
		mAdapter.setCategory(mMenu.getCurrentCategory());

		// This screen shows neither the notifications button nor a loading spinner; only the empty
		// text remains.
		findViewById(R.id.af_smalloverlay).setVisibility(View.GONE);
		findViewById(R.id.progressBarEmpty).setVisibility(View.GONE);
		((TextView) findViewById(R.id.textViewEmpty)).setText(R.string.noinfos);
		getListView().setEmptyView(findViewById(R.id.streams_empty));

		DragNDropListView list = (DragNDropListView) getListView();
		list.setDropListener(mAdapter);
		list.setRemoveListener(mAdapter);
		setListAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		// Any menu click reads the current category again, so the list follows the tab the menu
		// switched to.
		mAdapter.setCategory(mMenu.getCurrentCategory());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed even when the layout is invalid, which keeps the user here until
		// _finish succeeds.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			_finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Leaves only with a valid layout, which is saved and makes the home screen reload; otherwise
	 * the user is asked to keep a stream in each tab.
	 */
	private void _finish() {
		if (mAdapter.is_valid()) {
			StreamsConfiguration.saveConfig(this, mAdapter);
			((App) getApplication()).setLastClass(DefaultActivity.class);
			setResult(RESULT_OK);
			finish();
		} else {
			Toast.makeText(this, R.string.enterstream, Toast.LENGTH_LONG).show();
		}
	}
}
