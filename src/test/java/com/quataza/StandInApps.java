/*
 * Builds the phone the tests run on through Robolectric's ShadowPackageManager. Each install
 * writes a temporary APK file of the given size and date, then registers the package, a pkg.Start
 * launcher activity and a solid 48x48 bitmap icon. GatedIcon is an icon that is not a bitmap; its
 * draw blocks off the main looper until opened. The held set it shares with loaderRunning lets
 * waitForLoaders stop waiting for blocked threads. Other helpers tap items, read icon colours,
 * query DbTool's database and check the volume keys.
 */
package com.quataza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/** The phone's installed apps, standing in on Robolectric's package manager. */
final class StandInApps {

	/**
	 * Fixed once when the class loads, so every date in the tests is an offset from the same
	 * instant.
	 */
	static final long NOW = System.currentTimeMillis();
	static final long DAY = 86400000L;

	/** A phone with three user apps, one of them with a Chinese name, and a system app. */
	static void installPhone() throws Exception {
		// Sizes and dates differ for every app, so each sort order is unambiguous: 5, 2, 3 and 9
		// MB, and 1, 0, 3 and 2 days old.
		install("org.example.maps", "Maps", NOW - DAY, 5 << 20, false, Color.BLUE);
		install("org.example.notes", "Notes", NOW, 2 << 20, false, Color.RED);
		install("org.example.chat", "\u5fae\u4fe1", NOW - 3 * DAY, 3 << 20, false, Color.GREEN);
		install("org.example.settings", "Settings", NOW - 2 * DAY, 9 << 20, true, Color.GRAY);
	}

	/** Starts the launcher activity main and waits until its loading thread has filled the galleries. */
	static ActivityController<main> startMain() throws InterruptedException {
		ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
		waitForLoaders();
		return controller;
	}

	/** Installs an app whose APK file has the given size and date, with a launcher activity and a solid icon. */
	static void install(String pkg, String label, long date, int size, boolean system, int color) throws Exception {
		// setLength gives the file its size in bytes and setLastModified its date; the list
		// screens show both.
		File apk = File.createTempFile(pkg, ".apk");
		apk.deleteOnExit();
		try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
			file.setLength(size);
		}
		apk.setLastModified(date);
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		// For 5 << 20 this gives "1.5242880".
		info.versionName = "1." + size;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.publicSourceDir = apk.getPath();
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		// Flattens to "pkg/.Start", the form the open tests compare against.
		ComponentName launcher = new ComponentName(pkg, pkg + ".Start");
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);
		// A solid colour makes colorOf's centre pixel equal the colour passed in.
		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		icon.eraseColor(color);
		pm.setApplicationIcon(pkg, new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), icon));
	}

	/** Gives an installed app a launcher icon that is not a bitmap, as adaptive and vector icons are. */
	static GatedIcon gate(String pkg, boolean open) {
		// Replaces the bitmap icon that install set.
		GatedIcon icon = new GatedIcon(open);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(pkg, icon);
		return icon;
	}

	/** A yellow icon that a loading thread can draw only once its gate is open, so a test can act while the thread is busy. */
	static final class GatedIcon extends ColorDrawable {
		/** The threads waiting at a closed gate, which waitForLoaders does not wait for. */
		static final Set<Thread> held = ConcurrentHashMap.newKeySet();
		/**
		 * A count of 0 means open and 1 means closed.
		 */
		private final CountDownLatch gate;

		GatedIcon(boolean open) {
			super(Color.YELLOW);
			gate = new CountDownLatch(open ? 0 : 1);
		}

		void open() {
			// draw checks the count and adds its thread under the same lock, so no thread can join
			// held after open has cleared it.
			synchronized (held) {
				gate.countDown();
				held.clear();
			}
		}

		@Override
		public int getIntrinsicWidth() {
			return 48;
		}

		@Override
		public int getIntrinsicHeight() {
			return 48;
		}

		@Override
		public void draw(Canvas canvas) {
			// Only loader threads wait. Drawing on the main looper, where the test runs, never
			// blocks.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				synchronized (held) {
					if (gate.getCount() > 0) {
						held.add(Thread.currentThread());
					}
				}
				try {
					// After 20 seconds the thread draws anyway, but it stays in held until open
					// clears the set.
					gate.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
			super.draw(canvas);
		}
	}

	/** Uninstalls an app the way the system's uninstaller would. */
	static void uninstall(String pkg) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.deletePackage(pkg);
		// Also drops the icon the shadow keeps for the package.
		pm.setApplicationIcon(pkg, null);
	}

	/** Taps the item at a position, as a finger would. */
	static void tap(AdapterView<?> view, int position) {
		// getChildAt takes an index among laid-out children, so the position is shifted by the
		// first visible one.
		View item = view.getChildAt(position - view.getFirstVisiblePosition());
		view.performItemClick(item, position, view.getItemIdAtPosition(position));
	}

	/** The centre pixel of an icon, which tells the stand-in apps apart. */
	static int colorOf(Drawable icon) {
		// The centre of a 48x48 icon. Anything other than a BitmapDrawable throws
		// ClassCastException.
		return ((BitmapDrawable) icon).getBitmap().getPixel(24, 24);
	}

	/** Volume up, then down, on a screen changes the music stream's volume by one step each. */
	static void assertVolumeKeysChangeMusicVolume(Activity screen) {
		AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
		// Starting at 5 leaves room for one step up and back down; flag 0 shows no UI.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** The values of a query's first column, joined by commas. */
	static String column(String sql, String... args) {
		Cursor cursor = new DbTool(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, args);
		List<String> values = new ArrayList<String>();
		while (cursor.moveToNext()) {
			values.add(cursor.getString(0));
		}
		cursor.close();
		// No rows join to an empty string.
		return String.join(",", values);
	}

	/** Waits until the app's loading threads have ended or wait at a closed gate, then runs what they posted to the main looper. */
	static void waitForLoaders() throws InterruptedException {
		// Polls every 25 ms up to 400 times, about 10 seconds, then runs the UI work the threads
		// posted.
		for (int i = 0; i < 400 && loaderRunning(); i++) {
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean loaderRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Loader threads are recognised by a thread class declared under com.quataza. The
			// test's own threads use other classes, and threads held at a gate are skipped.
			if (thread.isAlive() && thread.getClass().getName().startsWith("com.quataza.") && !GatedIcon.held.contains(thread)) {
				return true;
			}
		}
		return false;
	}
}
