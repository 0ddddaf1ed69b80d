/*
 * Shows the apps stored in the app-list table, in the order named by the launching intent, with a
 * checkbox on each row marking whether its package is in the most-used set read from the most-used
 * table. onCreate fills applist and appmostusedpackage, sets the adapter and starts a background
 * thread that attaches an icon to each row and asks the main-thread handler to redraw after every
 * one. Checkbox clicks change appmostusedpackage in memory only, and SaveMostUsedpackage rewrites
 * the most-used table from it on the title button or the back key. Tapping a row opens a bottom
 * popup to open, uninstall or share that app, and onResume drops a row whose uninstall went
 * through.
 */
package com.quataza;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class appmostusedlist extends Activity {
	/**
	 * Sort order handed to queryAppListTable; starts as the intent's "orderby" extra, and the sort
	 * button adds or strips "desc".
	 */
	private String OrderBy;
	private ListView applistview;
	/**
	 * Row position of the app whose uninstall screen was last started, or -1 when none is pending;
	 * onResume reads it and resets it.
	 */
	private int uninstalledapplist;
	private String TitleStr;
	private Button titlebtn;
	private Button sortbybtn;
	private PopupWindow m_popupWindow;
	private MyAdapter appadapter;
	/**
	 * Rows shown by the adapter; on re-sort and after an uninstall the field gets a new list
	 * rather than changing the one an icon thread may be reading.
	 */
	private List<AppInfo> applist = new ArrayList<AppInfo>();
	/**
	 * Ticked package names: loaded from the most-used table, edited by checkbox clicks and written
	 * back by SaveMostUsedpackage, whose saved row ids follow this list's order.
	 */
	private List<String> appmostusedpackage = new ArrayList<String>();
	/**
	 * Created while the activity is constructed on the main thread, so it runs on the main looper;
	 * the icon thread posts what == 1 here so notifyDataSetChanged happens on the UI thread.
	 */
	private Handler imghandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				appadapter.notifyDataSetChanged(); 
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.applist_check);

		applistview = (ListView) findViewById(R.id.applistview);
		uninstalledapplist = -1;

		Intent thisIntent = this.getIntent();
		Bundle parabundle = thisIntent.getExtras();
		// The launching intent must carry extras holding "orderby" and "title".
		OrderBy = parabundle.getString("orderby");
		TitleStr = parabundle.getString("title");

		titlebtn = (Button) this.findViewById(R.id.titlebtn);
		sortbybtn = (Button) this.findViewById(R.id.sortbybtn);

		titlebtn.setText(TitleStr);

		// One popup view is inflated once and reused for every tapped row; its texts, icon and
		// button listeners are refilled on each tap.
		final View popupmenu = getLayoutInflater().inflate(
				R.layout.popupmenu_applist, null);
		m_popupWindow = new PopupWindow(popupmenu,
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		DbTool db = new DbTool(appmostusedlist.this);
		// Columns are read by index: 1 name, 2 package, 3 date, 4 code size, 5 data size, matching
		// the AppInfo constructor order after the null icon; the getCount check keeps the do-while
		// off an empty cursor.
		Cursor cursor = db.queryAppListTable(OrderBy);
		
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				AppInfo app = new AppInfo(null, cursor.getString(1),
						cursor.getString(2), cursor.getLong(3),
						cursor.getLong(4), cursor.getLong(5));
				applist.add(app);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		cursor = db.queryMostUsedAppTable();
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				// Only column 2, the package name, of each most-used row is kept.
				appmostusedpackage.add(cursor.getString(2));
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		db.close();

		appadapter = new MyAdapter();
		applistview.setAdapter(appadapter);
		// Any touch on the list closes an open popup; returning false leaves the touch to the
		// list, so scrolling and item clicks still happen.
		applistview.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (m_popupWindow.isShowing()) {
					m_popupWindow.dismiss();
				}
				return false;
			}
		});

		applistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if (m_popupWindow.isShowing()) {
					m_popupWindow.dismiss();
				}
				// Dismissing first lets the popup be shown afresh for the newly tapped row.
				m_popupWindow.showAtLocation(applistview, Gravity.BOTTOM,
						0, 0);

				PackageManager pManager = getPackageManager();

				TextView selectedapptv = (TextView) popupmenu
						.findViewById(R.id.selectedapptv);
				TextView selectedappvertv = (TextView) popupmenu
						.findViewById(R.id.selectedappvertv);
				ImageView selectedappiv = (ImageView) popupmenu
						.findViewById(R.id.selectedappiv);
				
				// arg3 is the row id, which MyAdapter.getItemId makes equal to the position.
				selectedapptv.setText(applist.get((int) arg3).getName());
				try {
					selectedappiv.setImageDrawable(pManager
							.getApplicationIcon(applist.get((int) arg3)
									.getPackageName()));
					selectedappvertv.setText(pManager.getPackageInfo(
							applist.get((int) arg3).getPackageName(), 0).versionName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					// A package that is gone shows the default icon and no version.
					selectedappiv.setImageResource(R.drawable.icon);
					selectedappvertv.setText("");
				}

				// The tapped position is captured for the button listeners, which are replaced on
				// every tap so they act on the row tapped last.
				final long packint = arg3;

				Button cancelbtn = (Button) popupmenu
						.findViewById(R.id.cancelbtn);
				Button uninstallbtn = (Button) popupmenu
						.findViewById(R.id.uninstallbtn);
				Button openbtn = (Button) popupmenu
						.findViewById(R.id.openbtn);
				Button sharebtn = (Button) popupmenu
						.findViewById(R.id.sharebtn);
				
				cancelbtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						if (m_popupWindow.isShowing()) {
							m_popupWindow.dismiss();
						}
					}
				});

				uninstallbtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						if (m_popupWindow.isShowing()) {
							m_popupWindow.dismiss();
						}

						// Recording the position lets onResume check, once the system uninstall
						// screen closes, whether the package is gone.
						uninstalledapplist = (int) packint;
						Uri packageURI = Uri.parse("package:"
								+ applist.get((int) packint)
										.getPackageName());
						Intent intent = new Intent(
								Intent.ACTION_DELETE, packageURI);
						startActivity(intent);
					}
				});

				sharebtn.setOnClickListener(new View.OnClickListener() {
					private String sharewords;

					public void onClick(View arg0) {
						if (m_popupWindow.isShowing()) {
							m_popupWindow.dismiss();
						}
						Intent intent = new Intent(
								Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT,
								applist.get((int) packint).getName());
						// The shared text is a store page address ending in the package name; the
						// app name goes in the subject.
						sharewords = "https://play.google.com/store/apps/details?id="
								+ applist.get((int) packint)
										.getPackageName();

						String Sharewith = (String) getText(R.string.shareto);
						intent.putExtra(
								Intent.EXTRA_TEXT,
								sharewords);
						Intent chooser = Intent.createChooser(
								intent, Sharewith);
						startActivity(chooser);
					}
				});

				openbtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						if (m_popupWindow.isShowing()) {
							m_popupWindow.dismiss();
						}

						Intent intent = new Intent(
								Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						// Lists every launcher activity on the device and, for each one whose
						// package matches this row, aims the intent at that activity and starts it
						// with NEW_TASK and CLEAR_TOP.
						List<ResolveInfo> acts = pManager
								.queryIntentActivities(intent, 0);
						int size = acts.size();
						for (int i = 0; i < size; i++) {
							ResolveInfo ri = acts.get(i);
							if (applist.get((int) packint)
									.getPackageName()
									.equals(ri.activityInfo.packageName)) {
								intent.setClassName(applist.get(
										(int) packint)
										.getPackageName(),
										ri.activityInfo.name);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						}
					}
				});

			}

		});

		// Rows show the default icon in getView until the thread sets theirs.
		getIconImages();

		View.OnClickListener vhandler = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.titlebtn:

					// Saving before finish keeps the checkbox changes, which otherwise live only
					// in appmostusedpackage.
					SaveMostUsedpackage();
					finish();

					break;
				case R.id.sortbybtn:
					// sortbyclick is false while an icon thread runs, so sort taps are ignored
					// until the current icons have loaded.
					if(sortbyclick){
						DbTool db = new DbTool(appmostusedlist.this);
						// Toggles the descending suffix: for example "name" becomes "name desc",
						// and the next tap replaces "desc" to give "name " with a trailing space.
						if(OrderBy.contains("desc")){
							OrderBy = OrderBy.replace("desc", "");
						}else{
							OrderBy = OrderBy+" desc";
						}

						// A new list and adapter are built, and icons are loaded again because the
						// new AppInfo objects start without one; the ticked set is not re-read, so
						// ticks carry over.
						applist = new ArrayList<AppInfo>();
						Cursor cursor = db.queryAppListTable(OrderBy);
						if (cursor.getCount() > 0) {
							cursor.moveToFirst();
							do {
								AppInfo app = new AppInfo(null, cursor
										.getString(1), cursor.getString(2), cursor
										.getLong(3), cursor.getLong(4),
										cursor.getLong(5));
								applist.add(app);
							} while (cursor.moveToNext());
						}
						cursor.close();
						db.close();
						
						appadapter = new MyAdapter();
						applistview.setAdapter(appadapter);
						getIconImages();
					}

					break;
				}
			}
		};

		titlebtn.setOnClickListener(vhandler);
		sortbybtn.setOnClickListener(vhandler);

	}
	
	/**
	 * Gate for the sort button: false from the start of getIconImages until its thread finishes,
	 * and false before the first call as a boolean default.
	 */
	private boolean sortbyclick;
	
	/**
	 * Starts one background thread that, row by row, takes the icon from the icon cache table or,
	 * on a miss, from the package manager and stores it in the cache as PNG, then sets it on the
	 * row and posts a redraw.
	 */
	private void getIconImages() {
		sortbyclick = false;
		// The thread keeps to the list it was started for; an uninstall puts a new list in the field.
		final List<AppInfo> applist = this.applist;
		new Thread() {

			public void run() {

				PackageManager pManager = getPackageManager();
				DbTool db = new DbTool(appmostusedlist.this);
				
				for (int i = 0; i < applist.size(); i++) {
					Drawable appicon = null;
					// icons are cached in the database; load from the package manager only on a miss
					Cursor cursor = db.queryAppIconTable(applist.get(i).getPackageName());
					try {
						
						if(cursor.getCount()==0){
							appicon = pManager.getApplicationIcon(applist.get(i)
									.getPackageName());
							Bitmap bm = DbTool.getIconBitmap(appicon);

							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							// PNG is lossless, so the quality value 100 has no effect; the bytes
							// go in the "icon" column keyed by "package".
							bm.compress(Bitmap.CompressFormat.PNG, 100, baos);

							ContentValues values = new ContentValues();
							values.put("icon", baos.toByteArray());
							values.put("package", applist.get(i).getPackageName());
							db.insertAppIconTable(values);

						}else{
							cursor.moveToFirst();
							// A cache row holds the PNG blob in column 0, decoded back into a
							// bitmap drawable with the activity's resources.
							byte[] iconblob = cursor.getBlob(0);
							Bitmap bm = BitmapFactory.decodeByteArray(iconblob, 0, iconblob.length);
							appicon = new BitmapDrawable(getResources(), bm);
						}
						
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					cursor.close();

					// appicon is still null only when the package manager did not know the
					// package.
					if (appicon == null) {
						appicon = getResources().getDrawable(R.drawable.icon);
					}
					applist.get(i).setIcon(appicon);
					
					// One message per app, so the list redraws as each icon arrives rather than
					// once at the end.
					sendMsg(1);

				}
				
				db.close();
				// Set last, so a re-sort cannot start until this thread has closed its database
				// after the final row.
				sortbyclick = true;
			}
		}.start();
	}
	
	/**
	 * Builds a message with only what set; imghandler acts on what == 1.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		imghandler.sendMessage(msg);
	}
	
	/**
	 * Reads the applist field on every call, so a new list put in the field shows on the next
	 * redraw.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return applist.size();
		}

		@Override
		public Object getItem(int pos) {
			// Items are known by position only; callers read applist directly.
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call; convertView is not reused.
			View view = LayoutInflater.from(appmostusedlist.this).inflate(
					R.layout.list_item_check, null);
			
			ImageView appicon = (ImageView) view.findViewById(R.id.appicon);
			TextView appname = (TextView) view.findViewById(R.id.appname);
			final CheckBox appselect = (CheckBox)view.findViewById(R.id.appselect);

			if (applist.get(position).getIcon() == null) {
				appicon.setImageResource(R.drawable.icon);
			} else {
				appicon.setImageDrawable(applist.get(position).getIcon());
			}
			appselect.setChecked(false);			
			appname.setText(applist.get(position).getName());
			// Ticked when the row's package appears anywhere in appmostusedpackage, found by a
			// linear scan per row.
			for(int i=0;i<appmostusedpackage.size();i++){
				if(appmostusedpackage.get(i).equals(applist.get(position).getPackageName())){
					appselect.setChecked(true);
				}
			}
				
			final int fposition = position;
			// Checking adds the package once, skipping one already present; unchecking removes it
			// from the in-memory list, and nothing reaches the database until SaveMostUsedpackage.
			appselect.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					if(appselect.isChecked()){
						boolean haveit = false;
						for (int i = 0; i < appmostusedpackage.size(); i++) {
							if (appmostusedpackage.get(i).equals(applist.get(fposition).getPackageName())) {
								haveit = true;
							}
						}
						if(!haveit){
							appmostusedpackage.add(applist.get(fposition).getPackageName());
						}
					}
					if(!appselect.isChecked()){
						for (int i = 0; i < appmostusedpackage.size(); i++) {
							if (appmostusedpackage.get(i).equals(applist.get(fposition).getPackageName())) {
								appmostusedpackage.remove(i);
							}
						}
					}
								
				}				
			});

			return view;
		}

	}

	/**
	 * One app-list row; icon stays null until the icon thread sets it.
	 */
	public static class AppInfo implements Serializable {

		String name;
		long date;
		String packageName;
		long codeSize;
		long dataSize;
		Drawable icon;

		AppInfo(Drawable _icon, String _name, String _packageName, long _date,
				long _codeSize, long _dataSize) {
			name = _name;
			date = _date;
			packageName = _packageName;
			codeSize = _codeSize;
			dataSize = _dataSize;
			icon = _icon;
		}

		public Drawable getIcon() {
			return icon;
		}

		public void setIcon(Drawable _icon) {
			icon = _icon;
		}

		public String getName() {
			return name;
		}

		public long getDate() {
			return date;
		}

		public String getPackageName() {
			return packageName;
		}

		public long getCodeSize() {
			return codeSize;
		}

		public long getDataSize() {
			return dataSize;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs only after an uninstall was started from the popup; the position is reset to -1 at
		// the end whether or not the app was removed.
		if(uninstalledapplist>-1){
			PackageManager pManager = getPackageManager();
			try {
				// a missing package means the uninstall went through
				pManager.getApplicationIcon(applist
						.get(uninstalledapplist).getPackageName());
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				
				// The package leaves the ticked set, the row list, the icon cache table and the
				// app-list table, so the next save and later loads no longer see it.
				for(int i=0;i<appmostusedpackage.size();i++){
					if(appmostusedpackage.get(i).equals(applist
							.get(uninstalledapplist).getPackageName())){
						appmostusedpackage.remove(i);
					}
				}
				
				// The package name is read before the removal, since afterwards the position
				// points at the next row.
				String removedpackage = applist.get(uninstalledapplist).getPackageName();
				// Removal is made on a copy, so an icon thread still walking the old list keeps
				// its size and indices.
				applist = new ArrayList<AppInfo>(applist);
				applist.remove(uninstalledapplist);
				appadapter.notifyDataSetChanged();
				
				DbTool db = new DbTool(appmostusedlist.this);
				db.deleteAppIconTable(removedpackage);
				db.deleteAppListTable(removedpackage);
				db.close();

			}
			uninstalledapplist = -1;
		}
	}

	/**
	 * Empties the most-used table, then writes one row per ticked package found in applist, with
	 * id set to its place in appmostusedpackage; for example ticked ["a", "b"] with only "b"
	 * listed writes one row with id "1", and "a" is dropped.
	 */
	private void SaveMostUsedpackage(){
		DbTool db = new DbTool(appmostusedlist.this);
		db.deleteMostUsedAppTable();
		for(int i=0;i<appmostusedpackage.size();i++){
			for(int j=0;j<applist.size();j++){
				if(appmostusedpackage.get(i).equals(applist.get(j).getPackageName())){			
										
					// A row whose icon the thread has not loaded yet takes it from the package manager.
					Drawable appicon = applist.get(j).getIcon();
					if (appicon == null) {
						try {
							appicon = getPackageManager().getApplicationIcon(appmostusedpackage.get(i));
						} catch (PackageManager.NameNotFoundException e) {
							appicon = getResources().getDrawable(R.drawable.icon);
						}
					}
					// The icon is stored as PNG bytes in "appicon" next to the app name and
					// package.
					Bitmap bm = DbTool.getIconBitmap(appicon);

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bm.compress(Bitmap.CompressFormat.PNG, 100, baos);

					ContentValues values = new ContentValues();
					values.put("id", ""+i);
					values.put("appname", applist.get(j).getName());
					values.put("apppackage", appmostusedpackage.get(i));					
					values.put("appicon", baos.toByteArray());
					db.insertMostUsedAppTable(values);
					
				}
			}
		}
		db.close();
	}

	/**
	 * Volume keys change the music stream with the system volume UI and are consumed by returning
	 * true. Back always saves the ticked set first, then either just closes an open popup or falls
	 * through to the default handling.
	 */
	public boolean onKeyDown(int keycode, KeyEvent event) {
		boolean ifsuper = true;
		AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		if (keycode == KeyEvent.KEYCODE_VOLUME_DOWN)
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		else if (keycode == KeyEvent.KEYCODE_VOLUME_UP)
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);

		else if (keycode == KeyEvent.KEYCODE_BACK) {
			SaveMostUsedpackage();
			if (m_popupWindow.isShowing()) {
				m_popupWindow.dismiss();
				ifsuper = false;
			} else {
				ifsuper = super.onKeyDown(keycode, event);
			}
		} else {
			ifsuper = super.onKeyDown(keycode, event);
		}
		return ifsuper;
	}
}
