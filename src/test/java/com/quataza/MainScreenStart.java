/*
 * Installs three apps with different dates, sizes and icon colours, starts main, and prints three
 * things: the user:system app count, the newest user apps in the order main's own query returns
 * them, and the gallery's icon count. It then saves a PNG of the whole window. The install calls
 * must come before startMain, because main scans the package manager when it starts. The
 * screenshot is taken only after startMain has waited for the loading threads, so the galleries
 * are already filled.
 */
package com.quataza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start, as a launcher would start it on Robolectric, its host: three stand-in apps
 * are installed, then the launcher activity main. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenStart {

	@Test
	public void start() throws Exception {
		long now = System.currentTimeMillis();
		// Dates are offsets from now in days of 86400000 ms, and sizes are shifted megabytes.
		// Maps, for example, is one day old and 5 << 20 = 5242880 bytes.
		StandInApps.install("org.example.maps", "Maps", now - 86400000L, 5 << 20, false, Color.BLUE);
		StandInApps.install("org.example.notes", "Notes", now, 2 << 20, false, Color.RED);
		StandInApps.install("org.example.settings", "Settings", now - 2 * 86400000L, 9 << 20, true, Color.GRAY);
		// The phone knows this app's own icon too.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(R.drawable.icon));
		main activity = StandInApps.startMain().get();
		Gallery gallery = activity.findViewById(R.id.appbydategallery);

		System.out.println("user:system apps: " + ((TextView) activity.findViewById(R.id.appnumbertv)).getText());
		// The gallery shows the icons of the newest user apps, in the order of main's own query.
		Cursor newest = new DbTool(activity).queryAppListTable("appdate desc limit 16", "0");
		System.out.println("newest apps in the gallery (" + gallery.getAdapter().getCount() + " icons):");
		while (newest.moveToNext()) {
			System.out.println("  " + newest.getString(1) + " (" + newest.getString(2) + ")");
		}
		newest.close();

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size, which setup in startMain has already laid out.
		// Native graphics mode makes draw produce real pixels.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The path is relative to the working directory, so the target folder must exist there or
		// FileOutputStream throws.
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
