/*
 * Drives the list, most-used, search and search-result screens the way main reaches them. A button
 * on main leaves an intent that Robolectric records; start builds the named screen from that
 * intent and waits for its loading threads. Rows are read through the adapter's getView, so every
 * row is seen, not only those laid out. Aardvark tests install an app with a GatedIcon and delete
 * its stored icon, so the next screen must draw it on its loader. There the closed gate holds the
 * thread while the test searches, uninstalls or saves.
 */
package com.quataza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The list, most-used and search screens, reached from main as the app reaches them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherScreensTest {

	/**
	 * The chat app's label, as installPhone sets it.
	 */
	private static final String CHAT = "\u5fae\u4fe1";
	/**
	 * The text colour of the column a list is sorted by. The test checks it only by equality with
	 * the row's colour.
	 */
	private static final int HIGHLIGHT = Color.rgb(116, 152, 39);
	private static final String AARDVARK = "org.example.aardvark";

	/**
	 * Replaced by installAardvark's restart; open always reads the intents of the current home.
	 */
	private ActivityController<main> home;

	@Before
	public void phone() throws Exception {
		StandInApps.installPhone();
		home = StandInApps.startMain();
	}

	/** Taps a button on main and starts the screen it asks for. */
	private <T extends Activity> ActivityController<T> open(int button, Class<T> screen) throws Exception {
		home.get().findViewById(button).performClick();
		return start(shadowOf(home.get()).getNextStartedActivity(), screen);
	}

	/**
	 * Fails at once if the intent names a different screen than expected. The wait lets the new
	 * screen's loader fill its rows.
	 */
	private static <T extends Activity> ActivityController<T> start(Intent intent, Class<T> screen) throws Exception {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		StandInApps.waitForLoaders();
		return controller;
	}

	/**
	 * A null convertView makes the adapter inflate a new row from its current data.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static Drawable rowIcon(Activity screen, int position) {
		ListView list = screen.findViewById(R.id.applistview);
		return ((ImageView) row(list, position).findViewById(R.id.appicon)).getDrawable();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The names a list shows, in order; the app itself is left out, as its APK date and size are the build's. */
	private static List<String> names(Activity screen) {
		ListView list = screen.findViewById(R.id.applistview);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(text(row(list, i), R.id.appname));
		}
		names.remove("APP Manager");
		return names;
	}

	/**
	 * Returns -1 when no row has the name; checkAppPopup uses this to tell that a row is gone.
	 */
	private static int position(Activity screen, String name) {
		ListView list = screen.findViewById(R.id.applistview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text(row(list, i), R.id.appname).equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * tap needs the row to be laid out as a child of the list. A row off screen gives a null item.
	 */
	private static PopupWindow tapRow(Activity screen, String name) {
		StandInApps.tap((ListView) screen.findViewById(R.id.applistview), position(screen, name));
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static void search(Activity screen, String words) {
		((EditText) screen.findViewById(R.id.searchwordstext)).setText(words);
		screen.findViewById(R.id.searchbtn).performClick();
	}

	/**
	 * Calls onKeyDown directly so that tests can check its return value.
	 */
	private static boolean back(Activity screen) {
		return screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Installs Aardvark, first by name, with an icon that is not a bitmap, and starts main again so that it is listed. */
	private void installAardvark(String pkg) throws Exception {
		// Dated now and named Aardvark, it is the newest app and the first row by name, ahead of
		// APP Manager.
		StandInApps.install(pkg, "Aardvark", StandInApps.NOW, 1 << 20, false, Color.YELLOW);
		// An open gate lets main draw this icon without blocking, and main then stores it in
		// appicon.
		StandInApps.gate(pkg, true);
		home = StandInApps.startMain();
	}

	/** Takes Aardvark's icon out of the icon table, so that the next screen's loader stops at it until the gate opens. */
	private static StandInApps.GatedIcon undrawnAardvark(String pkg, boolean open) {
		// Without its stored row, the next screen has to draw the icon again on its loading
		// thread.
		new DbTool(RuntimeEnvironment.getApplication()).deleteAppIconTable(pkg);
		return StandInApps.gate(pkg, open);
	}

	/**
	 * Aardvark's package if its icon row exists, otherwise an empty string.
	 */
	private static String storedIcon() {
		return StandInApps.column("select package from appicon where package=?", AARDVARK);
	}

	@Test
	public void sortedListsShowTheOrderMainAsksForAndFlipOnceIconsLoaded() throws Exception {
		// Each entry holds the button, the title, the names without APP Manager, and the
		// highlighted column, where -1 means none. By date: Notes now, Maps one day, Settings two,
		// chat three. By size: Notes 2, chat 3, Maps 5, Settings 9 MB.
		Object[][] lists = {
				{R.id.bynamebtn, "By name", Arrays.asList("Maps", "Notes", "Settings", CHAT), -1},
				{R.id.bydatebtn, "By date", Arrays.asList("Notes", "Maps", "Settings", CHAT), R.id.appdate},
				{R.id.bysizebtn, "By size", Arrays.asList("Notes", CHAT, "Maps", "Settings"), R.id.appsize}};
		for (Object[] list : lists) {
			applist screen = open((Integer) list[0], applist.class).get();
			assertEquals(list[1], ((Button) screen.findViewById(R.id.titlebtn)).getText().toString());
			assertEquals(list[2], names(screen));
			View maps = row((ListView) screen.findViewById(R.id.applistview), position(screen, "Maps"));
			// 5 << 20 bytes shows as "5.00 MB".
			assertEquals("5.00 MB", text(maps, R.id.appsize));
			assertEquals(DateUtils.formatDateTime(screen, StandInApps.NOW - StandInApps.DAY, DateUtils.FORMAT_SHOW_DATE),
					text(maps, R.id.appdate));
			for (int column : new int[] {R.id.appdate, R.id.appsize}) {
				// Only the column named in the entry is highlighted; with -1, neither column
				// matches.
				assertEquals(column == (Integer) list[3], ((TextView) maps.findViewById(column)).getCurrentTextColor() == HIGHLIGHT);
			}
			// The sort button reloads the list in reverse order, so the test waits for the loader
			// again.
			screen.findViewById(R.id.sortbybtn).performClick();
			StandInApps.waitForLoaders();
			List<String> flipped = new ArrayList<String>((List<String>) list[2]);
			Collections.reverse(flipped);
			assertEquals(flipped, names(screen));
		}
	}

	@Test
	public void appPopupOnEveryListOpensSharesAndUninstalls() throws Exception {
		ActivityController<applist> byName = open(R.id.bynamebtn, applist.class);
		checkAppPopup(byName, "Notes", "org.example.notes", Color.RED);
		searchmain finder = open(R.id.searchbtn, searchmain.class).get();
		search(finder, "Maps");
		// The result screen is built from the intent that searchmain recorded for "Maps".
		checkAppPopup(start(shadowOf(finder).getNextStartedActivity(), applistsearch.class), "Maps", "org.example.maps", Color.BLUE);
		checkAppPopup(open(R.id.byusebtn, appmostusedlist.class), CHAT, "org.example.chat", Color.GREEN);
	}

	private static void checkAppPopup(ActivityController<? extends Activity> controller, String name, String pkg, int color) throws Exception {
		Activity screen = controller.get();
		ShadowActivity shadow = shadowOf(screen);
		PopupWindow popup = tapRow(screen, name);
		View menu = popup.getContentView();
		assertTrue(popup.isShowing());
		assertEquals(name, text(menu, R.id.selectedapptv));
		// install sets the version name to "1." + size, so the popup must show the package
		// manager's value.
		assertEquals(RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(pkg, 0).versionName,
				text(menu, R.id.selectedappvertv));
		assertEquals(color, StandInApps.colorOf(((ImageView) menu.findViewById(R.id.selectedappiv)).getDrawable()));
		// Cancel closes the popup and starts nothing.
		menu.findViewById(R.id.cancelbtn).performClick();
		assertFalse(popup.isShowing());
		assertNull(shadow.getNextStartedActivity());

		tapRow(screen, name);
		menu.findViewById(R.id.openbtn).performClick();
		assertEquals(pkg + "/.Start", shadow.getNextStartedActivity().getComponent().flattenToShortString());
		tapRow(screen, name);
		menu.findViewById(R.id.sharebtn).performClick();
		Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://play.google.com/store/apps/details?id=" + pkg, share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(name, share.getStringExtra(Intent.EXTRA_SUBJECT));

		// A cancelled uninstall keeps the row; a real one takes it out of the list and both tables.
		for (boolean gone : new boolean[] {false, true}) {
			tapRow(screen, name);
			menu.findViewById(R.id.uninstallbtn).performClick();
			assertEquals("package:" + pkg, shadow.getNextStartedActivity().getDataString());
			if (gone) {
				StandInApps.uninstall(pkg);
			}
			controller.pause().resume();
			assertEquals(gone, position(screen, name) < 0);
		}
		// After the real uninstall, both tables have lost the package as well.
		assertEquals("", StandInApps.column("select apppackage from applist where apppackage=?", pkg));
		assertEquals("", StandInApps.column("select package from appicon where package=?", pkg));
	}

	@Test
	public void choosingMostUsedAppsSavesThemForTheShelf() throws Exception {
		appmostusedlist chooser = open(R.id.byusebtn, appmostusedlist.class).get();
		assertEquals("Choose your most used apps", ((Button) chooser.findViewById(R.id.titlebtn)).getText().toString());
		ListView list = chooser.findViewById(R.id.applistview);
		// Checks Notes, then Maps; the saved rows keep that click order.
		row(list, position(chooser, "Notes")).findViewById(R.id.appselect).performClick();
		row(list, position(chooser, "Maps")).findViewById(R.id.appselect).performClick();
		// Tapping the title saves the choice and finishes the chooser.
		chooser.findViewById(R.id.titlebtn).performClick();
		assertTrue(chooser.isFinishing());
		assertEquals("org.example.notes,org.example.maps", StandInApps.column("select apppackage from mostusedapp"));
		// Resuming makes main read the shelf again, so it now shows two icons.
		home.pause().resume();
		assertEquals(View.VISIBLE, home.get().findViewById(R.id.bottomlayout).getVisibility());
		assertEquals(2, ((Gallery) home.get().findViewById(R.id.appbymostusedgallery)).getAdapter().getCount());

		// Back saves too, even when it only closes the popup.
		chooser = open(R.id.byusebtn, appmostusedlist.class).get();
		list = chooser.findViewById(R.id.applistview);
		// The chooser starts with the saved apps already checked.
		assertTrue(((CheckBox) row(list, position(chooser, "Notes")).findViewById(R.id.appselect)).isChecked());
		assertFalse(((CheckBox) row(list, position(chooser, "Settings")).findViewById(R.id.appselect)).isChecked());
		// Unchecks Notes and leaves Maps' popup open. Back then closes the popup and still saves,
		// leaving only Maps.
		row(list, position(chooser, "Notes")).findViewById(R.id.appselect).performClick();
		tapRow(chooser, "Maps");
		back(chooser);
		assertEquals("org.example.maps", StandInApps.column("select apppackage from mostusedapp"));
	}

	@Test
	public void searchFromMainSavesMatchingWordsAndOpensResults() throws Exception {
		searchmain finder = open(R.id.searchbtn, searchmain.class).get();
		// Blank words show no toast, since the toast count is 1 after the "zzz" search. Neither
		// search saves any words.
		search(finder, "  ");
		search(finder, "zzz");
		assertEquals("No app matches that name.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		assertNull(shadowOf(finder).getNextStartedActivity());
		assertEquals("", StandInApps.column("select words from searchwords"));

		search(finder, "Not");
		Intent results = shadowOf(finder).getNextStartedActivity();
		// The results intent carries the words, the sort column and the title for the result
		// screen.
		assertEquals("Not", results.getStringExtra("searchwords"));
		assertEquals("apporder", results.getStringExtra("orderby"));
		assertEquals("By name", results.getStringExtra("title"));
		assertTrue(finder.isFinishing());
		// Advancing the clock makes the two saves differ in time; the history then lists the later
		// "Map" first.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		finder = open(R.id.searchbtn, searchmain.class).get();
		search(finder, "Map");

		finder = open(R.id.searchbtn, searchmain.class).get();
		ListView history = finder.findViewById(R.id.searchwordlistview);
		assertEquals("Map", text(row(history, 0), R.id.searchwordtv));
		assertEquals("Not", text(row(history, 1), R.id.searchwordtv));
		// Tapping a history row puts its words back into the field.
		history.performItemClick(row(history, 1), 1, 1);
		assertEquals("Not", ((EditText) finder.findViewById(R.id.searchwordstext)).getText().toString());
	}

	/** Runs the search screen that a list asked for and hands its answer back to the list. */
	private static void searchAgain(ActivityController<? extends Activity> list, String words) throws Exception {
		list.get().findViewById(R.id.searchbtn).performClick();
		// The list asks for a result. The test builds the search screen from that request and
		// hands the result back with receiveResult.
		ShadowActivity.IntentForResult request = shadowOf(list.get()).getNextStartedActivityForResult();
		search searcher = start(request.intent, search.class).get();
		search(searcher, "zzz");
		assertEquals("No app matches that name.", ShadowToast.getTextOfLatestToast());
		// A search without matches shows the toast and keeps the screen open.
		assertFalse(searcher.isFinishing());
		search(searcher, words);
		assertTrue(searcher.isFinishing());
		ShadowActivity result = shadowOf(searcher);
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		shadowOf(list.get()).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
		// The list reloads after the result, so its loader has to finish.
		StandInApps.waitForLoaders();
	}

	@Test
	public void searchResultsShowMatchesSortAndSearchAgain() throws Exception {
		searchmain finder = open(R.id.searchbtn, searchmain.class).get();
		search(finder, "Map");
		ActivityController<applistsearch> results = start(shadowOf(finder).getNextStartedActivity(), applistsearch.class);
		assertEquals(Arrays.asList("Maps"), names(results.get()));
		// "e" matches Notes and Settings; names drops APP Manager, which also matches.
		searchAgain(results, "e");
		assertEquals(Arrays.asList("Notes", "Settings"), names(results.get()));
		results.get().findViewById(R.id.sortbybtn).performClick();
		StandInApps.waitForLoaders();
		assertEquals(Arrays.asList("Settings", "Notes"), names(results.get()));
	}

	@Test
	public void searchInsideAListShowsOnlyMatches() throws Exception {
		ActivityController<applist> byName = open(R.id.bynamebtn, applist.class);
		searchAgain(byName, "Set");
		assertEquals(Arrays.asList("Settings"), names(byName.get()));
	}

	@Test
	public void keysOnListScreensClosePopupFirstAndChangeVolume() throws Exception {
		searchmain finder = open(R.id.searchbtn, searchmain.class).get();
		search(finder, "Maps");
		// All three screens are built before the loop, each from its own recorded intent.
		Activity[] screens = {open(R.id.bynamebtn, applist.class).get(),
				start(shadowOf(finder).getNextStartedActivity(), applistsearch.class).get(),
				open(R.id.byusebtn, appmostusedlist.class).get()};
		for (Activity screen : screens) {
			PopupWindow popup = tapRow(screen, "Maps");
			assertFalse(back(screen));
			assertFalse(popup.isShowing());
			assertFalse(screen.isFinishing());
			StandInApps.assertVolumeKeysChangeMusicVolume(screen);
		}
	}

	@Test
	public void iconsThatAreNotBitmapsAreDrawnAndStoredOnEveryScreen() throws Exception {
		installAardvark(AARDVARK);
		assertEquals(AARDVARK, storedIcon());
		searchmain finder = open(R.id.searchbtn, searchmain.class).get();
		search(finder, "Aardvark");
		Intent results = shadowOf(finder).getNextStartedActivity();
		// Each screen starts with Aardvark's icon row deleted, so storedIcon shows that screen
		// drew and saved the icon itself. The open gate never blocks.
		undrawnAardvark(AARDVARK, true);
		open(R.id.bynamebtn, applist.class);
		assertEquals(AARDVARK, storedIcon());
		undrawnAardvark(AARDVARK, true);
		start(results, applistsearch.class);
		assertEquals(AARDVARK, storedIcon());
		undrawnAardvark(AARDVARK, true);
		open(R.id.byusebtn, appmostusedlist.class);
		assertEquals(AARDVARK, storedIcon());
	}

	@Test
	public void aSearchWhileIconsLoadLeavesEachIconWithItsApp() throws Exception {
		installAardvark(AARDVARK);
		searchmain finder = open(R.id.searchbtn, searchmain.class).get();
		search(finder, "a");
		Intent results = shadowOf(finder).getNextStartedActivity();
		// The loader waits at Aardvark, the first row, while the list is searched again.
		for (int screen = 0; screen < 2; screen++) {
			// A closed gate holds the loader at Aardvark, the first row of both the by-name list
			// and the "a" results.
			StandInApps.GatedIcon icon = undrawnAardvark(AARDVARK, false);
			ActivityController<? extends Activity> list = screen == 0 ? open(R.id.bynamebtn, applist.class) : start(results, applistsearch.class);
			// While the loader is held, the list becomes just Maps. Once released, its Aardvark
			// icon must not land on Maps' row, which stays blue.
			searchAgain(list, "Maps");
			icon.open();
			StandInApps.waitForLoaders();
			assertEquals(Color.BLUE, StandInApps.colorOf(rowIcon(list.get(), 0)));
		}
	}

	@Test
	public void anUninstallWhileIconsLoadLeavesEachIconWithItsApp() throws Exception {
		searchmain finder = open(R.id.searchbtn, searchmain.class).get();
		search(finder, "a");
		Intent results = shadowOf(finder).getNextStartedActivity();
		// The loader waits at Aardvark, the first row, while it is uninstalled.
		for (int screen = 0; screen < 3; screen++) {
			// Each pass installs its own package name, from org.example.aardvark0 to
			// org.example.aardvark2.
			installAardvark(AARDVARK + screen);
			StandInApps.GatedIcon icon = undrawnAardvark(AARDVARK + screen, false);
			ActivityController<? extends Activity> list = screen == 0 ? open(R.id.bynamebtn, applist.class)
					: screen == 1 ? start(results, applistsearch.class) : open(R.id.byusebtn, appmostusedlist.class);
			tapRow(list.get(), "Aardvark").getContentView().findViewById(R.id.uninstallbtn).performClick();
			StandInApps.uninstall(AARDVARK + screen);
			list.pause().resume();
			icon.open();
			StandInApps.waitForLoaders();
			assertEquals("APP Manager", text(row((ListView) list.get().findViewById(R.id.applistview), 0), R.id.appname));
			// With Aardvark gone, row 0 is APP Manager, and its icon must be a BitmapDrawable
			// rather than Aardvark's held yellow icon.
			assertTrue(rowIcon(list.get(), 0) instanceof BitmapDrawable);
		}
	}

	@Test
	public void mostUsedChoiceIsSavedBeforeItsIconHasLoaded() throws Exception {
		installAardvark(AARDVARK);
		StandInApps.GatedIcon icon = undrawnAardvark(AARDVARK, false);
		appmostusedlist chooser = open(R.id.byusebtn, appmostusedlist.class).get();
		ListView list = chooser.findViewById(R.id.applistview);
		row(list, position(chooser, "Maps")).findViewById(R.id.appselect).performClick();
		// Back is pressed while the loader is still held at Aardvark's icon; the saved choice must
		// still be Maps.
		back(chooser);
		icon.open();
		StandInApps.waitForLoaders();
		assertEquals("org.example.maps", StandInApps.column("select apppackage from mostusedapp"));
	}
}
