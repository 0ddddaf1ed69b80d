package com.quataza;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.AdapterView;

import java.io.File;
import java.io.RandomAccessFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The phone's installed apps, standing in on Robolectric's package manager. */
final class StandInApps {

	/** Installs an app whose APK file has the given size and date, with a launcher activity and a solid icon. */
	static void install(String pkg, String label, long date, int size, boolean system, int color) throws Exception {
		File apk = File.createTempFile(pkg, ".apk");
		apk.deleteOnExit();
		try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
			file.setLength(size);
		}
		apk.setLastModified(date);
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1." + size;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.publicSourceDir = apk.getPath();
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		ComponentName launcher = new ComponentName(pkg, pkg + ".Start");
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);
		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		icon.eraseColor(color);
		pm.setApplicationIcon(pkg, new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), icon));
	}

	/** Uninstalls an app the way the system's uninstaller would. */
	static void uninstall(String pkg) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.deletePackage(pkg);
		pm.setApplicationIcon(pkg, null);
	}

	/** Runs the main looper until a loading thread has handed the view its adapter. */
	static void waitForAdapter(AdapterView<?> view) throws InterruptedException {
		for (int i = 0; i < 200 && view.getAdapter() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
