/*
 * Shows the device's running app processes, minus this app's own, as a checkable list and kills
 * the ones the user picks. While the activity is resumed, a Timer starts the updateList task 300
 * ms after resume and then every PERIOD ms. That task gathers each process's memory info, its
 * package info and a saved checked flag, then hands the list to a TaskAdapter. That adapter is
 * created on the first scan. Killing, scanning and saving check flags each lock on the activity,
 * so a kill never runs in the middle of a rescan. Most actions end by starting a new scan so the
 * list shows what is still running.
 */
package com.norvinex.norvinex;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;

import com.norvinex.appbooster.jar.af_NotificationsManager;
import com.norvinex.norvinex.adapter.TaskAdapter;
import com.norvinex.norvinex.data.KillInfo;
import com.norvinex.norvinex.tools.Reflect;
import com.norvinex.norvinex.widgets.KillAllButton;
import com.norvinex.norvinex.widgets.Menu;
import com.norvinex.norvinex.widgets.SdkButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class TaskKill extends ListActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Refresh interval in milliseconds, so the list is rescanned every 10 seconds while resumed.
	 */
	private static int PERIOD = 10000;
	
	private ActivityManager mActivityMngr;
	private PackageManager mPackageMngr;
	private SharedPreferences mSharedPrefs;
	private Menu mMenu;
	
	/**
	 * Latest result of getRunningAppProcesses, replaced on each scan from the background thread.
	 */
	private List<ActivityManager.RunningAppProcessInfo> mActivities;
	
	private Timer mTimer;

    private KillAllButton mKillAllBtn;

    /**
     * Stays null until the first scan finishes, which is why each use checks it first.
     */
    private TaskAdapter mTaskAdapter;
    
    @Override
	public void onStart() {
		super.onStart();
		((App) getApplication()).setLastClass(AFDetailActivity.class);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.task_kill);
        
        mMenu = (Menu) findViewById(R.id.menu);
        mMenu.setMetaOnClickListener(this);
        mMenu.setCurrentTab(0);

        mActivityMngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        mPackageMngr = getPackageManager();
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        mKillAllBtn = new KillAllButton(this);
        mKillAllBtn.findViewById(R.id.textView_perso).setOnClickListener(this);
        // The header is added here, before the adapter is set in onPostExecute, because older
        // ListView versions only accept headers before setAdapter.
        getListView().addHeaderView(mKillAllBtn);
        // The progress bar stands in for the list until the first scan fills the adapter.
        getListView().setEmptyView(findViewById(R.id.progressBarLoading));
        
        findViewById(R.id.checkedTextViewAZ).setOnClickListener(this);
        findViewById(R.id.checkedTextViewRecent).setOnClickListener(this);
        findViewById(R.id.imageViewHelp).setOnClickListener(this);
        findViewById(R.id.LinearLayoutCheck).setOnClickListener(this);
        
        final SdkButton botLeft = (SdkButton) findViewById(R.id.af_smalloverlay);
        botLeft.setBadge(af_NotificationsManager.getInstance().getDrawableCount(20, 0));
        af_NotificationsManager.getInstance().setSmallOverlay(
				this, (CheckedTextView) findViewById(R.id.af_smalloverlay), false);

        findViewById(R.id.relativeLayoutSort).startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up_in));
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// A cancelled Timer cannot schedule again, so each resume makes a new one to pair with the
    	// cancel in onPause.
    	mTimer = new Timer();
    	TimerTask t = new TimerTask() {
			@Override
			public void run() {
				new updateList().execute((Void)null);
			}
		};
		
    	mTimer.schedule(t, 300, PERIOD);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	// Stops the periodic rescans while the activity is not in the foreground.
    	mTimer.cancel();
    }
    
    private void _finish() {
    	finish();
    	
		Reflect.tryoverridePendingTransition(this, 0, 0);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId())
        {
            case R.id.textView_perso:
                synchronized (this) {
                    // Only checked rows are killed, and the list is rescanned afterwards. Before the
                    // first scan there is no list and nothing to kill.
                    for (int i = 0; mTaskAdapter != null && i < mTaskAdapter.getCount(); ++i) {
                        if (mTaskAdapter.getItemChecked(i))
                            Reflect.trykillBackgroundProcesses(mActivityMngr, mTaskAdapter.getItemPname(i));
                    }
                    new updateList().execute((Void)null);
                }
                break;

			// Each menu tab finishes with its own result code: home 1, my apps 2, country 3,
			// people 4.
			case R.id.menu_home:
				setResult(1);
				_finish();
                break;
			case R.id.menu_myapps:
				setResult(2);
				_finish();
                break;
			case R.id.menu_country:
				setResult(3);
				_finish();
                break;
			case R.id.menu_people:
				setResult(4);
				_finish();
                break;

            // The check-all box applies its current state to every row and then flips. If it is
            // checked, all rows become checked and the box clears, so the next tap unchecks every
            // row.
            case R.id.LinearLayoutCheck:
                final CheckedTextView ctv = (CheckedTextView) findViewById(R.id.checkedTextViewCheck);

                if (ctv != null)
                {
                    final boolean isCheckAllBoxChecked = ctv.isChecked();

                    if (mTaskAdapter != null)
                        mTaskAdapter.setAllChecked(isCheckAllBoxChecked);

                    ctv.setChecked(!isCheckAllBoxChecked);
                }

                break;

            // The two sort boxes act as a pair: checking one clears the other. "Recent" maps to
            // the SIZE sort.
            case R.id.checkedTextViewRecent:
				((CheckedTextView) v).setChecked(true);
                ((CheckedTextView) findViewById(R.id.checkedTextViewAZ)).setChecked(false);

                if (mTaskAdapter != null)
                    mTaskAdapter.setSort(TaskAdapter.SORT.SIZE);
				break;

			case R.id.checkedTextViewAZ:
				((CheckedTextView) v).setChecked(true);
				((CheckedTextView) findViewById(R.id.checkedTextViewRecent)).setChecked(false);

                if (mTaskAdapter != null)
                    mTaskAdapter.setSort(TaskAdapter.SORT.AZ);
				break;
			case R.id.imageViewHelp:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.help);
				builder.setMessage(R.string.help_desc);
				android.content.DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				};
				builder.setPositiveButton(android.R.string.ok, listener);
				builder.create().show();
                break;
			// The button's tag holds the package name. The DELETE request code makes
			// onActivityResult rescan once the uninstall screen returns.
			case R.id.imageButtonUninstall:
				String pname = (String) v.getTag();
				Uri uri = Uri.fromParts("package", pname, null);
				Intent it = new Intent(Intent.ACTION_DELETE, uri);
				startActivityForResult(it, DefaultActivity.DELETE);
				break;
			// Any other clicked view must carry a process name in its tag. That single process is
			// killed and the list rescanned.
			default:
				Reflect.trykillBackgroundProcesses(mActivityMngr, (String) v.getTag());
				new updateList().execute((Void)null);
                break;
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean r = false;

	    // Back is consumed and finishes with RESULT_OK. Other keys get the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			_finish();
	    	
	    	r = true;
	    }
	    else
	    	r = super.onKeyDown(keyCode, event);

	    return r;
	}
	
	/**
	 * Builds a fresh KillInfo list on a background thread. onPostExecute then pushes it into the
	 * adapter on the UI thread.
	 */
	class updateList extends AsyncTask<Void, Void, Void> {
		List<KillInfo> ais;
		ArrayList<Integer> pids;
		
		@TargetApi(Build.VERSION_CODES.ECLAIR)
		@Override
		protected Void doInBackground(Void... params) {
			mActivities = mActivityMngr.getRunningAppProcesses();
			ais = new ArrayList<KillInfo>();
			pids = new ArrayList<Integer>();
			
			synchronized (TaskKill.this) {
				for (ActivityManager.RunningAppProcessInfo activity : mActivities) {
					// Uses contains rather than equals, so any process whose name includes this
					// app's package name is left out.
					if (pids.contains(activity.pid) || activity.processName.contains(getPackageName()))
						continue;
						
					KillInfo ki = new KillInfo();
					// Asks for one pid, so the returned array has a single entry.
					ki.mi = mActivityMngr.getProcessMemoryInfo(new int[]{activity.pid})[0];
					// A process with no saved choice starts out checked.
					ki.checked = mSharedPrefs.getBoolean("kill_" + activity.processName, true);
					try {
						// The lookup uses the process name as a package name. A process whose name
						// is not an installed package throws NameNotFoundException and is left out
						// of the list.
						ki.ai = mPackageMngr.getPackageInfo(activity.processName, PackageManager.GET_META_DATA).applicationInfo;
						ais.add(ki);
					} catch (PackageManager.NameNotFoundException e) {
					}
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			if (mTaskAdapter == null) {
				// On the first scan this creates the adapter and attaches it with an animation.
				// The updateActs call below runs on every scan, the first included.
				mTaskAdapter = new TaskAdapter(TaskKill.this, ais);
				
				getListView().startAnimation(AnimationUtils.loadAnimation(TaskKill.this, R.anim.appear));
				getListView().setAdapter(mTaskAdapter);
			}
			
			mTaskAdapter.updateActs(ais);
            // The button shows how many processes are listed, not how many are checked.
            mKillAllBtn.setNb(ais.size());
		}
	}

	/**
	 * Locks on the activity like the kill loop and the scan. The checkbox tag holds the process
	 * name, and an empty or null tag is ignored.
	 */
	@Override
	public synchronized void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String pname = (String) buttonView.getTag();
		
		if (!TextUtils.isEmpty(pname)) {
			SharedPreferences.Editor edit = mSharedPrefs.edit();
			edit.putBoolean("kill_" + pname, isChecked);
			// commit writes the flag synchronously, so the rescan that follows reads the new value
			// under the "kill_" key.
			edit.commit();
			
			new updateList().execute((Void)null);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Rescans after the uninstall screen closes, whatever its result code, so the list shows
		// whether the package is gone.
		if (requestCode == DefaultActivity.DELETE)
			new updateList().execute((Void)null);
	}
}
