/*
 * Robolectric tests that drive the TaskKill activity against a faked device. setUp fills the
 * shadow ActivityManager with five running processes and installs two of them as packages in the
 * shadow PackageManager. The Device shadow turns each process's pid into its memory use. Each test
 * opens the activity through open, which ends any earlier instance and waits for the first scan,
 * then reads the list back through the header-wrapped TaskAdapter as "Title Size" strings. The
 * tests cover which apps are listed, the periodic rescan, killing one app or the ticked apps,
 * sorting, uninstalling, the help dialog, and how the tab bar and Back hand control back to
 * DefaultActivity.
 */
package com.norvinex.norvinex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Debug;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvinex.appbooster.jar.af_NotificationsManager;
import com.norvinex.norvinex.adapter.TaskAdapter;
import com.norvinex.norvinex.widgets.Menu;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TaskKillTest.Device.class)
public class TaskKillTest {

	/** What the host's ActivityManager lacks: a process's memory (its pid in MB), and a kill that ends the process. */
	@Implements(ActivityManager.class)
	public static class Device extends ShadowActivityManager {
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			Debug.MemoryInfo mi = new Debug.MemoryInfo();
			// otherPss is in kilobytes, so pid 5 becomes 5 × 1024 = 5120 KB, which the list shows
			// as "5Mb". Only the first pid is read, and a single-element array is returned.
			mi.otherPss = pids[0] * 1024;
			return new Debug.MemoryInfo[] { mi };
		}

		@Override
		@Implementation
		protected void killBackgroundProcesses(String name) {
			// Removes, from the list getRunningAppProcesses hands back, every process whose name
			// equals the package being killed; run names each process after its package, so this
			// ends exactly that app.
			getRunningAppProcesses().removeIf(p -> p.processName.equals(name));
		}
	}

	/**
	 * The application context whose ActivityManager and PackageManager shadows setUp and the tests
	 * fill.
	 */
	private final Context c = RuntimeEnvironment.getApplication();
	/**
	 * Kept so that open can end the previous activity and tearDown can pause the last one.
	 */
	private ActivityController<TaskKill> controller;

	@Before
	public void setUp() {
		// The second argument is both pid and size. The app's own process and its :remote process
		// (9 and 8 MB) and "system" (7 MB) run but are never passed to install. Every test expects
		// only Zed and Alpha to be listed, sorted by name even though Zed is installed first.
		run(c.getPackageName(), 9);
		run(c.getPackageName() + ":remote", 8);
		run("system", 7);
		install("com.example.zed", "Zed", 5);
		install("com.example.alpha", "Alpha", 2);
	}

	@After
	public void tearDown() {
		if (controller != null) controller.pause();
		af_NotificationsManager.pause();
	}

	/**
	 * Appends one process to the running list. setProcesses replaces the whole list, so the
	 * current one is copied first; without the copy each call would leave only the latest process.
	 * The null check covers the first call, before any list has been set.
	 */
	private void run(String name, int mb) {
		ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> ps = new ArrayList<>();
		if (am.getRunningAppProcesses() != null) ps.addAll(am.getRunningAppProcesses());
		// The pid slot carries the size: Device reads it back as megabytes, and the process name
		// doubles as its only package.
		ps.add(new ActivityManager.RunningAppProcessInfo(name, mb, new String[] { name }));
		shadowOf(am).setProcesses(ps);
	}

	/**
	 * Installs a package whose label becomes the row title and whose name the uninstall intent
	 * carries, then starts its process under the same name.
	 */
	private void install(String pkg, String label, int mb) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		pi.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
		shadowOf(c.getPackageManager()).installPackage(pi);
		run(pkg, mb);
	}

	/** TaskKill as the home screen's Tasks tab starts it, once its first scan is shown. */
	private TaskKill open(Intent in) throws Exception {
		// A second open in the same test (the ticks and tab tests) first takes the earlier
		// activity through pause, stop and destroy, so only one TaskKill is alive at a time.
		if (controller != null) controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(TaskKill.class, in).setup();
		TaskKill tk = controller.get();
		Host.until(() -> tk.getListView().getAdapter() != null);
		return tk;
	}

	private TaskKill open() throws Exception {
		return open(new Intent(c, TaskKill.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
	}

	private TaskAdapter adapter(TaskKill tk) {
		// The list carries a header view, so its adapter is a HeaderViewListAdapter. Unwrapping it
		// gives the TaskAdapter, whose positions count apps only: row 0 is the first app, not the
		// header.
		return (TaskAdapter) ((HeaderViewListAdapter) tk.getListView().getAdapter()).getWrappedAdapter();
	}

	private View row(TaskKill tk, int i) {
		return adapter(tk).getView(i, null, tk.getListView());
	}

	private View header(TaskKill tk) {
		ListView lv = tk.getListView();
		// Position 0 of the outer, header-wrapped adapter is the header, which holds the app count
		// and the control that kills the ticked apps.
		return lv.getAdapter().getView(0, null, lv);
	}

	/**
	 * Renders every row and joins title and size, for example "Alpha 2Mb, Zed 5Mb", so one string
	 * comparison checks both the order and the memory figures.
	 */
	private String rows(TaskKill tk) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < adapter(tk).getCount(); i++) {
			View v = row(tk, i);
			r.add(((TextView) v.findViewById(R.id.textView_task_kill_item_title)).getText() + " "
					+ ((TextView) v.findViewById(R.id.textView_task_kill_item_size)).getText());
		}
		return String.join(", ", r);
	}

	@Test
	public void listsOtherRunningAppsAndRescansEveryTenSeconds() throws Exception {
		TaskKill tk = open();
		// The own-package, :remote and system processes are left out, and the header counts the
		// two apps that are listed.
		assertEquals("Alpha 2Mb, Zed 5Mb", rows(tk));
		assertEquals("2", ((TextView) header(tk).findViewById(R.id.textViewKill_number)).getText().toString());
		assertNotNull(((ImageView) row(tk, 0).findViewById(R.id.imageView_task_kill_item_icon)).getDrawable());

		install("com.example.mid", "Mid", 3);
		// Mid starts after the first scan. Five seconds in, no rescan is due yet, so Mid must
		// still be missing; the wait that follows lasts until the ten-second rescan lists it
		// between Alpha and Zed.
		Thread.sleep(5000);
		Host.until(() -> true);
		assertFalse(rows(tk).contains("Mid"));
		Host.until(() -> rows(tk).equals("Alpha 2Mb, Mid 3Mb, Zed 5Mb"));
	}

	@Test
	public void killsOneOrTheTickedAppsAndRemembersTicks() throws Exception {
		install("com.example.mid", "Mid", 3);
		TaskKill tk = open();
		// With Mid installed the rows are Alpha, Mid, Zed, so row 1's kill button ends Mid's
		// process.
		row(tk, 1).findViewById(R.id.ButtonKill).performClick();
		Host.until(() -> rows(tk).equals("Alpha 2Mb, Zed 5Mb"));

		// The select-all control toggles: the first click leaves no row ticked and the second
		// ticks both. Zed's own box is then cleared.
		tk.findViewById(R.id.LinearLayoutCheck).performClick();
		assertFalse(adapter(tk).getItemChecked(0) || adapter(tk).getItemChecked(1));
		tk.findViewById(R.id.LinearLayoutCheck).performClick();
		assertTrue(adapter(tk).getItemChecked(0) && adapter(tk).getItemChecked(1));
		row(tk, 1).findViewById(R.id.checkBoxKill).performClick();

		// A fresh activity must show the ticks left by the previous one: Alpha ticked, Zed not.
		// The header's textView_perso then kills only the ticked Alpha, leaving Zed and a count of
		// 1.
		TaskKill next = open();
		assertTrue(adapter(next).getItemChecked(0));
		assertFalse(adapter(next).getItemChecked(1));
		header(next).findViewById(R.id.textView_perso).performClick();
		Host.until(() -> rows(next).equals("Zed 5Mb"));
		assertEquals("1", ((TextView) header(next).findViewById(R.id.textViewKill_number)).getText().toString());
	}

	@Test
	public void sortsByNameAndByMemory() throws Exception {
		// tapped while the list is still loading: its first scan is held back
		ShadowPausedAsyncTask.overrideExecutor(scan -> {});
		// These taps reach the sort controls before any scan has finished, and they must not fail.
		// reset then restores the executor so that the next open scans normally.
		controller = Robolectric.buildActivity(TaskKill.class).setup();
		controller.get().findViewById(R.id.checkedTextViewRecent).performClick();
		controller.get().findViewById(R.id.checkedTextViewAZ).performClick();
		ShadowPausedAsyncTask.reset();

		TaskKill tk = open();
		// Recent sorts by memory, largest first, so Zed 5Mb comes before Alpha 2Mb, and it
		// unchecks AZ; AZ brings back name order.
		tk.findViewById(R.id.checkedTextViewRecent).performClick();
		assertEquals("Zed 5Mb, Alpha 2Mb", rows(tk));
		assertFalse(((CheckedTextView) tk.findViewById(R.id.checkedTextViewAZ)).isChecked());
		tk.findViewById(R.id.checkedTextViewAZ).performClick();
		assertEquals("Alpha 2Mb, Zed 5Mb", rows(tk));
	}

	@Test
	public void uninstallAsksTheSystemAndRescansOnReturn() throws Exception {
		TaskKill tk = open();
		// Row 1 is Zed. Its uninstall button must start the system's delete screen for a result,
		// addressed by a package: URI.
		row(tk, 1).findViewById(R.id.imageButtonUninstall).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(tk).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_DELETE, asked.intent.getAction());
		assertEquals("package:com.example.zed", asked.intent.getDataString());

		// The system's side is acted out by hand: the package is deleted and RESULT_OK is
		// delivered. Zed's process stays in the running list, so the rescan must drop Zed because
		// its package is gone.
		shadowOf(c.getPackageManager()).deletePackage("com.example.zed");
		shadowOf(tk).receiveResult(asked.intent, Activity.RESULT_OK, null);
		Host.until(() -> rows(tk).equals("Alpha 2Mb"));
	}

	@Test
	public void helpShowsItsDialog() throws Exception {
		TaskKill tk = open();
		tk.findViewById(R.id.imageViewHelp).performClick();
		// getLatestAlertDialog picks the dialog the help icon just opened, and its positive button
		// must dismiss it.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(c.getString(R.string.help_desc), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.until(() -> !d.isShowing());
	}

	@Test
	public void tabsReturnHomeOnThatTabAndBackClosesTheApp() throws Exception {
		Host.backend();
		ActivityController<DefaultActivity> hc = Robolectric.buildActivity(DefaultActivity.class).setup();
		DefaultActivity home = hc.get();
		// Tapping the Tasks tab on the home screen must start TaskKill for a result, tagged with
		// DefaultActivity.TASKS so that home can tell the reply apart.
		home.findViewById(R.id.menu_tasks).performClick();
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(DefaultActivity.TASKS, started.requestCode);

		// Home is paused and stopped as it would be under TaskKill. The restart, result and resume
		// below replay Android's order when TaskKill finishes, with the result delivered before
		// home resumes.
		hc.pause().stop();
		TaskKill tk = open(started.intent);
		// Tapping another tab inside TaskKill finishes it. The result code it sets tells home
		// which tab to show, here index 3 for menu_country.
		tk.findViewById(R.id.menu_country).performClick();
		assertTrue(tk.isFinishing());
		hc.restart();
		shadowOf(home).receiveResult(started.intent, shadowOf(tk).getResultCode(), null);
		hc.resume();
		assertEquals(3, ((Menu) home.findViewById(R.id.menu)).getCurrentTab());

		home.findViewById(R.id.menu_tasks).performClick();
		started = shadowOf(home).getNextStartedActivityForResult();
		TaskKill again = open(started.intent);
		// Back in TaskKill also finishes it, but its result must make home finish too, so one Back
		// leaves the app.
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(again.isFinishing());
		shadowOf(home).receiveResult(started.intent, shadowOf(again).getResultCode(), null);
		assertTrue(home.isFinishing());
	}
}
