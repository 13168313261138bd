/*
 * The host's part of the start (not the app's code): Robolectric stands in for Android and launches
 * the app as its launcher would, against the backend stand-in. Run by the README's start command
 * (mvn -B -q test -Dtest=Launcher); its name keeps it out of the normal test run.
 */
package com.norvinex.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvinex.norvinex.DefaultActivity;
import com.norvinex.norvinex.R;
import com.norvinex.server.BackendServer;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		// Native graphics loads its JNI class references on the first thread that uses a buffer; this
		// thread goes first, so the app's image-loading threads never do (the runtime aborts if they do).
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		BackendServer server = BackendServer.start(0);
		System.setProperty("norvinex.server", server.baseUrl());
		try {
			DefaultActivity activity = Robolectric.buildActivity(DefaultActivity.class).setup().get();
			settle();
			View root = activity.getWindow().getDecorView();
			if (activity.findViewById(R.id.splash).getVisibility() == View.VISIBLE) {
				System.out.println("== First start: the splash shows ==\n" + texts(root) + "== Tapping Later ==");
				activity.findViewById(R.id.buttonLater).performClick();
				settle();
			}
			System.out.println("== The home screen shows ==\n" + texts(root));
			settle();
			texts(root);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/home.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== Picture: target/home.png ==");
		} finally {
			server.stop();
		}
	}

	/** Runs the main looper, its clock going on, while the app's background loading goes on. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	private static String texts(View root) {
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		return texts.toString();
	}

	private static void collect(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
