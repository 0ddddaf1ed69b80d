package com.quataza;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
		StandInApps.install("org.example.maps", "Maps", now - 86400000L, 5 << 20, false, Color.BLUE);
		StandInApps.install("org.example.notes", "Notes", now, 2 << 20, false, Color.RED);
		StandInApps.install("org.example.settings", "Settings", now - 2 * 86400000L, 9 << 20, true, Color.GRAY);
		main activity = StandInApps.startMain().get();

		System.out.println("user:system apps: " + ((TextView) activity.findViewById(R.id.appnumbertv)).getText());
		Cursor newest = new DbTool(activity).queryAppListTable("appdate desc limit 16", "0");
		while (newest.moveToNext()) {
			System.out.println("newest apps: " + newest.getString(1) + " (" + newest.getString(2) + ")");
		}
		newest.close();

		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
