/*
 * Checks main on the phone that installPhone builds before each test: the first-start scan into
 * the applist and appicon tables, the newest-apps gallery and its popup menu, the most-used shelf,
 * the about dialog and the keys. Each test starts main through startMain, which waits for the
 * loading threads. It then drives views with clicks and key events and reads Robolectric's shadows
 * for started intents, the latest popup and dialogs. galleryColors and hex format colours the same
 * way, so the icon order can be compared as plain strings.
 */
package com.quataza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The launcher screen main, started as the program starts, on a phone of stand-in apps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

	/**
	 * Runs before every test, so each test starts with the same four installed apps.
	 */
	@Before
	public void phone() throws Exception {
		StandInApps.installPhone();
	}

	/**
	 * Builds each item through getView with a null convertView, so fresh views come from the
	 * adapter's data. Each item must be an ImageView holding a BitmapDrawable, or the casts throw.
	 * Red, blue, green gives "ffff0000 ff0000ff ff00ff00".
	 */
	private static String galleryColors(Gallery gallery) {
		StringBuilder colors = new StringBuilder();
		for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
			ImageView icon = (ImageView) gallery.getAdapter().getView(i, null, gallery);
			colors.append(Integer.toHexString(StandInApps.colorOf(icon.getDrawable()))).append(' ');
		}
		return colors.toString().trim();
	}

	/**
	 * Formats exactly as galleryColors does; trim drops the trailing space.
	 */
	private static String hex(int... colors) {
		StringBuilder text = new StringBuilder();
		for (int color : colors) {
			text.append(Integer.toHexString(color)).append(' ');
		}
		return text.toString().trim();
	}

	/**
	 * The most recently shown popup; tests use it to check which menu is open.
	 */
	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void startScansAppsIntoTablesAndShowsNewestFirst() throws Exception {
		main activity = StandInApps.startMain().get();
		// com.quataza itself is a user app here too.
		assertEquals("4:1", ((TextView) activity.findViewById(R.id.appnumbertv)).getText().toString());
		// User apps are stored with apptype 0 and system apps with 1.
		assertEquals("com.quataza,org.example.chat,org.example.maps,org.example.notes",
				StandInApps.column("select apppackage from applist where apptype=0 order by apppackage"));
		assertEquals("Settings", StandInApps.column("select appname from applist where apptype=1"));
		// apporder is the per-app sort key; the next line checks that ordering by it gives this
		// name order.
		assertEquals("MAPS", StandInApps.column("select apporder from applist where apppackage=?", "org.example.maps"));
		assertEquals("ZZWX", StandInApps.column("select apporder from applist where apppackage=?", "org.example.chat"));
		assertEquals("APP Manager,Maps,Notes,Settings,\u5fae\u4fe1", StandInApps.column("select appname from applist order by apporder"));
		// com.quataza has no icon on this phone, so the gallery holds the three others, newest first.
		Gallery gallery = activity.findViewById(R.id.appbydategallery);
		// Newest APK date first: Notes (now, red), Maps (one day, blue), chat (three days, green).
		// Settings is left out as a system app.
		assertEquals(hex(Color.RED, Color.BLUE, Color.GREEN), galleryColors(gallery));
		// One appicon row per cached icon; com.quataza has none.
		assertEquals("org.example.chat,org.example.maps,org.example.notes",
				StandInApps.column("select package from appicon order by package"));
		// The most-used shelf stays hidden while no app has been chosen for it.
		assertEquals(View.GONE, activity.findViewById(R.id.bottomlayout).getVisibility());
		// The first start leaves "1" under FIRSTTIME; later starts see it and leave the system
		// rows as they were.
		assertEquals("1", activity.getSharedPreferences(main.SETTING_INFO, 0).getString(main.FIRSTTIME, ""));

		// A later start rescans the user apps only.
		StandInApps.install("org.example.clock", "Clock", StandInApps.NOW, 1 << 20, true, Color.BLACK);
		StandInApps.install("org.example.game", "Game", StandInApps.NOW - 5 * StandInApps.DAY, 1 << 20, false, Color.YELLOW);
		StandInApps.startMain();
		assertEquals("Settings", StandInApps.column("select appname from applist where apptype=1"));
		assertEquals("5", StandInApps.column("select count(*) from applist where apptype=0"));
	}

	@Test
	public void newestAppPopupOpensSharesAndUninstalls() throws Exception {
		ActivityController<main> controller = StandInApps.startMain();
		main activity = controller.get();
		Gallery gallery = activity.findViewById(R.id.appbydategallery);
		// Position 0 is Notes, the newest, so the popup shows its red icon.
		StandInApps.tap(gallery, 0);
		View menu = popup().getContentView();
		assertTrue(popup().isShowing());
		assertEquals(Color.RED, StandInApps.colorOf(((ImageView) menu.findViewById(R.id.selectedappiv)).getDrawable()));

		// Open starts the launcher activity that install registered as pkg + ".Start", then
		// dismisses the popup.
		menu.findViewById(R.id.openbtn).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals("org.example.notes/.Start", open.getComponent().flattenToShortString());
		assertFalse(popup().isShowing());

		// The buttons clicked below belong to the content view taken from the first popup, so this
		// relies on main showing that same view on each tap.
		StandInApps.tap(gallery, 0);
		menu.findViewById(R.id.sharebtn).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// Share goes through a chooser; the intent it offers sits in EXTRA_INTENT and carries the
		// store link and the app's name.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://play.google.com/store/apps/details?id=org.example.notes", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Notes", share.getStringExtra(Intent.EXTRA_SUBJECT));

		// A cancelled uninstall changes nothing.
		StandInApps.tap(gallery, 0);
		// Uninstall only sends ACTION_DELETE with a package: URI. Nothing changes until the
		// package manager itself does.
		menu.findViewById(R.id.uninstallbtn).performClick();
		Intent delete = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:org.example.notes", delete.getDataString());
		// Pause and resume make main check again; Notes is still installed, so all three icons
		// stay.
		controller.pause().resume();
		assertEquals(3, gallery.getAdapter().getCount());

		StandInApps.tap(gallery, 0);
		menu.findViewById(R.id.uninstallbtn).performClick();
		// The package is removed while the uninstall screen would be in front, before main
		// resumes.
		StandInApps.uninstall("org.example.notes");
		controller.pause().resume();
		assertEquals(hex(Color.BLUE, Color.GREEN), galleryColors(gallery));
		// column returns an empty string when no row matches, so both tables have lost Notes.
		assertEquals("", StandInApps.column("select appname from applist where apppackage=?", "org.example.notes"));
		assertEquals("", StandInApps.column("select package from appicon where package=?", "org.example.notes"));
	}

	@Test
	public void mostUsedShelfMovesOpensAndKeepsItsOrder() throws Exception {
		main first = StandInApps.startMain().get();
		DbTool db = new DbTool(first);
		// The rows are written straight into mostusedapp with ids 0 to 2 and PNG icons. The first
		// start above has already created the tables.
		String[][] shelf = {{"Maps", "org.example.maps"}, {"Notes", "org.example.notes"}, {"Chat", "org.example.chat"}};
		int[] colors = {Color.BLUE, Color.RED, Color.GREEN};
		for (int i = 0; i < shelf.length; i++) {
			Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
			icon.eraseColor(colors[i]);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			icon.compress(Bitmap.CompressFormat.PNG, 100, png);
			ContentValues values = new ContentValues();
			values.put("id", "" + i);
			values.put("appname", shelf[i][0]);
			values.put("apppackage", shelf[i][1]);
			values.put("appicon", png.toByteArray());
			db.insertMostUsedAppTable(values);
		}

		// A second start reads the rows, so the shelf becomes visible.
		main activity = StandInApps.startMain().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomlayout).getVisibility());
		Gallery gallery = activity.findViewById(R.id.appbymostusedgallery);
		assertEquals(hex(Color.BLUE, Color.RED, Color.GREEN), galleryColors(gallery));
		// Taps Notes at position 1. On this shelf's popup, the uninstall and share buttons move
		// the app left and right.
		StandInApps.tap(gallery, 1);
		View menu = popup().getContentView();
		View left = menu.findViewById(R.id.uninstallbtn);
		View right = menu.findViewById(R.id.sharebtn);
		// First left: blue red green becomes red blue green, with Notes at 0. The second left,
		// already at the end, changes nothing.
		left.performClick();
		left.performClick();
		assertEquals(hex(Color.RED, Color.BLUE, Color.GREEN), galleryColors(gallery));
		// Rights from position 0: blue red green, then blue green red, then the third click
		// changes nothing.
		right.performClick();
		right.performClick();
		right.performClick();
		assertEquals(hex(Color.BLUE, Color.GREEN, Color.RED), galleryColors(gallery));
		// Open still starts Notes after the moves, so the popup follows the app rather than the
		// position.
		menu.findViewById(R.id.openbtn).performClick();
		assertEquals("org.example.notes/.Start", shadowOf(activity).getNextStartedActivity().getComponent().flattenToShortString());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A fresh start shows the moved order, so the order was written to the table.
		main next = StandInApps.startMain().get();
		assertEquals(hex(Color.BLUE, Color.GREEN, Color.RED), galleryColors(next.findViewById(R.id.appbymostusedgallery)));
	}

	@Test
	public void aboutDialogOpensStorePageOnOkOnly() throws Exception {
		main activity = StandInApps.startMain().get();
		activity.findViewById(R.id.aboutmebtn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View about = shadowOf(dialog).getView();
		// The dialog's custom view is a ViewGroup whose first child is a TextView holding
		// aboutme1.
		assertEquals(activity.getString(R.string.aboutme1), ((TextView) ((ViewGroup) about).getChildAt(0)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs what the click posted before the dialog is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		activity.findViewById(R.id.aboutmebtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Only the positive button opens the store page of com.quataza, through a market: URI.
		assertEquals("market://details?id=com.quataza", store.getDataString());
	}

	@Test
	public void backClosesPopupFirstAndVolumeKeysChangeMusicVolume() throws Exception {
		main activity = StandInApps.startMain().get();
		StandInApps.tap(activity.findViewById(R.id.appbydategallery), 0);
		// With a popup open, back returns false, closes the popup and leaves the activity running.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(popup().isShowing());
		assertFalse(activity.isFinishing());
		StandInApps.assertVolumeKeysChangeMusicVolume(activity);
	}

	@Test
	public void leavingALaterStartBeforeItHasLoadedAndComingBackFillsTheGallery() throws Exception {
		// The first start sets FIRSTTIME, so the build below is a later start.
		StandInApps.startMain();
		StandInApps.install("org.example.paint", "Paint", StandInApps.NOW, 1 << 20, false, Color.YELLOW);
		// The loader waits at the new app's icon while the spinner is cancelled and a list is opened and left.
		StandInApps.GatedIcon icon = StandInApps.gate("org.example.paint", false);
		ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
		StandInApps.waitForLoaders();
		// The latest dialog is the loading spinner. Cancelling it, opening the by-name list, then
		// pausing and resuming all happen while the loader is held.
		ShadowDialog.getLatestDialog().cancel();
		controller.get().findViewById(R.id.bynamebtn).performClick();
		controller.pause().resume();
		// Opening the gate lets the thread finish, and the gallery must then hold Paint plus the
		// three earlier icons.
		icon.open();
		StandInApps.waitForLoaders();
		assertEquals(4, ((Gallery) controller.get().findViewById(R.id.appbydategallery)).getAdapter().getCount());
	}
}
