/*
 * Shows a list of KillInfo entries, each row with an icon, a label, a memory size, a kill button,
 * an uninstall button and a checkbox. The list is sorted either by label A–Z or by memory, largest
 * first, as setSort chooses, and updateActs sorts a new list the same way before showing it. Every
 * button and checkbox reports to the TaskKill activity, and each carries its row's process name as
 * a tag so the activity can tell rows apart. setAllChecked sets every entry and stores each choice
 * in default shared preferences under "kill_" plus the package name.
 */
package com.norvinex.norvinex.adapter;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvinex.norvinex.R;
import com.norvinex.norvinex.TaskKill;
import com.norvinex.norvinex.data.KillInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TaskAdapter extends BaseAdapter {

	private static final String	TAG = "TaskAdapter";
	/**
	 * Collections.sort works in place, so the list handed to the constructor or to updateActs is
	 * itself reordered.
	 */
	private List<KillInfo> mActs;
	private final LayoutInflater li;
	private final PackageManager mPm;
	/**
	 * The current order; updateActs applies it again to each new list.
	 */
	private SORT s = SORT.AZ;
	private final TaskKill mTs;
	private final AZComp az = new AZComp();
	private final SizeComp ss = new SizeComp();

	public TaskAdapter(TaskKill ts, List<KillInfo> apps) {
		mActs = apps;
		li = LayoutInflater.from(ts);
		mTs = ts;
		mPm = ts.getPackageManager();
		Collections.sort(mActs, az);
	}

	public void updateActs(List<KillInfo> lre) {
		mActs = lre;
		if (s == SORT.AZ) {
			Collections.sort(mActs, az);
		} else {
			Collections.sort(mActs, ss);
		}
		notifyDataSetChanged();
	}

	public void setAllChecked(Boolean checked) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mTs).edit();

		for (KillInfo ki : mActs) {
			ki.checked = checked;
			edit.putBoolean("kill_"+ki.ai.packageName, checked);
		}
		// commit writes the preferences before returning, one write for all entries.
		edit.commit();
		notifyDataSetChanged();
	}

	public void setSort(SORT s) {
		this.s = s;
		if (s == SORT.AZ) {
			Collections.sort(mActs, az);
		} else {
			Collections.sort(mActs, ss);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mActs.size();
	}

	@Override
	public Object getItem(int position) {
		return mActs.get(position);
	}

	public String getItemPname(int pos) {
		return mActs.get(pos).ai.packageName;
	}

	public boolean getItemChecked(int pos) {
		return mActs.get(pos).checked;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static final class ViewHolder {
		public TextView title;
		public TextView size;
		public ImageView icon;
		public Button kill;
		public ImageButton unin;
		public CheckBox cb;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public View getView(int position, View convertView, ViewGroup parent) {
		KillInfo ki = mActs.get(position);
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = li.inflate(R.layout.task_kill_item, null);
			holder = new ViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.textView_task_kill_item_title);
			holder.size = (TextView)convertView.findViewById(R.id.textView_task_kill_item_size);
			holder.icon = (ImageView)convertView.findViewById(R.id.imageView_task_kill_item_icon);
			holder.kill = (Button)convertView.findViewById(R.id.ButtonKill);
			holder.unin = (ImageButton)convertView.findViewById(R.id.imageButtonUninstall);
			holder.kill.setOnClickListener(mTs);
			holder.unin.setOnClickListener(mTs);
			holder.cb = (CheckBox)convertView.findViewById(R.id.checkBoxKill);
			holder.cb.setOnCheckedChangeListener(mTs);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		// The icon is loaded once and kept on the KillInfo; after an OutOfMemoryError it stays
		// null, the next bind tries again, and the image view is left as it was.
		if(ki.icon == null){
			try {
				ki.icon = mActs.get(position).ai.loadIcon(mPm);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Unable to load icon for application " + e);
			}
		}

		if (ki.icon != null) {
			holder.icon.setImageDrawable(ki.icon);
		}

		holder.title.setText(mActs.get(position).ai.loadLabel(mPm));
		// getTotalPss is in KiB and integer division truncates: 52000 KiB shows as "50Mb".
		holder.size.setText(String.format("%dMb", (mActs.get(position).mi.getTotalPss()/1024)));

		holder.kill.setTag(mActs.get(position).ai.processName);
		holder.unin.setTag(mActs.get(position).ai.processName);
		// The tag is emptied before setChecked, so a checked-change callback fired by that call
		// sees "" instead of the process name of the row this view showed before; the real name is
		// set afterwards.
		holder.cb.setTag("");
		holder.cb.setChecked(mActs.get(position).checked);
		holder.cb.setTag(mActs.get(position).ai.processName);

		return convertView;
	}

	class AZComp implements Comparator<KillInfo> {
		@Override
		public int compare(KillInfo lhs, KillInfo rhs) {
			// Labels are loaded on every comparison, and String.compareTo is case-sensitive, so
			// capitalized labels sort before lowercase ones.
			return lhs.ai.loadLabel(mPm).toString().compareTo(rhs.ai.loadLabel(mPm).toString());
		}
	}

	class SizeComp implements Comparator<KillInfo> {
		@Override
		@TargetApi(Build.VERSION_CODES.ECLAIR)
		public int compare(KillInfo lhs, KillInfo rhs) {
			// rhs minus lhs sorts largest first: 30000 against 50000 gives 20000, so the 50000
			// entry comes first.
			return rhs.mi.getTotalPss() - lhs.mi.getTotalPss();
		}
	}



	public static enum SORT {
		AZ,
		SIZE,
	}
}
