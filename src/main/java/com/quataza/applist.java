/*
 * Shows the app rows stored through DbTool in a list, ordered by the "orderby" string from the
 * launching intent, and lets the user open, share or uninstall an app from a bottom popup. Rows
 * are read from the app list table into appList. getIconImages then fills in each row's icon on a
 * background thread, taking it from the icon table or from PackageManager and caching new ones.
 * That thread posts messages to imghandler so the adapter redraws on the UI thread. The sort and
 * search buttons rebuild appList from a fresh query and restart icon loading, and onResume drops
 * an app whose uninstall went through.
 */
package com.quataza;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class applist extends Activity {
	private List<AppInfo> appList = new ArrayList<AppInfo>();
	private ListView applistview;
	/**
	 * Order clause handed to the DbTool queries; the sort button appends or strips "desc", and the
	 * adapter checks it for "appdate" or "appsize" to highlight that column.
	 */
	private String OrderBy;
	private String TitleStr;
	private Button titlebtn,sortbybtn,searchbtn;
	private MyAdapter appadapter;
	private PopupWindow m_popupWindow;	
	/**
	 * Position in appList of the app last sent to the uninstaller, or -1 when none is pending;
	 * onResume reads it and resets it.
	 */
	private int uninstalledapplist;
	/**
	 * Extra key under which the search activity returns its words.
	 */
	private static final String SearchWordsReturn = "SearchWords";
	private String sharewords="";
	/**
	 * False while an icon thread is running and true once message 2 arrives; the sort button does
	 * nothing while it is false.
	 */
	private boolean sortbyclick;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.applist);
        applistview = (ListView) findViewById(R.id.applistview);
        uninstalledapplist = -1;
        Intent thisIntent = getIntent();
    	Bundle parabundle = thisIntent.getExtras(); 
    	// The launching intent must carry extras holding "orderby" and "title", since getString is
    	// called on the bundle directly.
    	OrderBy = parabundle.getString("orderby");
    	TitleStr = parabundle.getString("title");    	
    	titlebtn = (Button) findViewById(R.id.titlebtn);
    	sortbybtn = (Button) findViewById(R.id.sortbybtn);
    	searchbtn = (Button) findViewById(R.id.searchbtn);
    	titlebtn.setText(TitleStr);
    	
        // One popup view is inflated here and reused for every tapped row; each tap overwrites its
        // texts, icon and button listeners.
        final View popupmenu = getLayoutInflater().inflate(R.layout.popupmenu_applist, null);

        m_popupWindow = new PopupWindow(popupmenu, WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

    	
    	DbTool db = new DbTool(this);
    	Cursor cursor = db.queryAppListTable(OrderBy);
    	if(cursor.getCount()>0){
    		cursor.moveToFirst();
        	do{					
        		// Columns 1 to 5 go into name, package, date, code size and data size, and column
        		// 0 is skipped. The icon starts null, so the adapter shows the default one until
        		// the thread sets it.
        		AppInfo app = new AppInfo(null,cursor.getString(1),cursor.getString(2),cursor.getLong(3),cursor.getLong(4),cursor.getLong(5));
        		appList.add(app);
        		
        	}while(cursor.moveToNext());
    	}
    	cursor.close();
    	db.close();
    	
        appadapter = new MyAdapter();
        applistview.setAdapter(appadapter);
        // Any touch on the list closes an open popup; returning false lets the list still handle
        // the touch as a scroll or click.
        applistview.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (m_popupWindow.isShowing()) {						
					m_popupWindow.dismiss();							
				}
				return false;
			}
		});
        applistview.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long id) {
				if (m_popupWindow.isShowing()) {						
					m_popupWindow.dismiss();							
				}
				// Dismissing first lets the single popup be shown again for the newly tapped row.
				m_popupWindow.showAtLocation(applistview, Gravity.BOTTOM ,0, 0);
				
				PackageManager pManager = getPackageManager();				
	    		
	    		TextView selectedapptv = (TextView)popupmenu.findViewById(R.id.selectedapptv);
	    		TextView selectedappvertv = (TextView)popupmenu.findViewById(R.id.selectedappvertv);
	    		ImageView selectedappiv = (ImageView)popupmenu.findViewById(R.id.selectedappiv);
	    		// The id from this adapter equals the row position, so it indexes appList
	    		// directly.
	    		selectedapptv.setText(appList.get((int) id).getName());
	    		try {
	    			
		    		DbTool db = new DbTool(applist.this);
		    		// Prefers the icon blob cached in the icon table and falls back to
		    		// PackageManager when none is stored yet.
		    		Cursor cursor = db.queryAppIconTable(appList.get((int) id).getPackageName());
		    		if(cursor.getCount()>0){
		    			cursor.moveToFirst();
		    			byte[] iconBlob = cursor.getBlob(0);						    						        	
		            	Bitmap bm = BitmapFactory.decodeByteArray(iconBlob, 0, iconBlob.length);
		            	BitmapDrawable appicon = new BitmapDrawable(getResources(),bm);
		            	selectedappiv.setImageDrawable(appicon);			    							    		
		    		}else{    		
		    			selectedappiv.setImageDrawable(pManager.getApplicationIcon(appList.get((int) id).getPackageName()));			    								    		
		    		}
		    		cursor.close();
		    		db.close();
					// If the package cannot be found, the catch clears the version text.
					selectedappvertv.setText(pManager.getPackageInfo(appList.get((int) id).getPackageName(), 0).versionName);
					
				} catch (NameNotFoundException e) {
					e.printStackTrace();
					selectedappvertv.setText("");
				}
				// Copied to a final local so the button listeners below can use the tapped
				// position.
				final long packint = id;
				Button cancelbtn = (Button)popupmenu.findViewById(R.id.cancelbtn);
				Button uninstallbtn = (Button)popupmenu.findViewById(R.id.uninstallbtn);
				Button openbtn = (Button)popupmenu.findViewById(R.id.openbtn);
				Button sharebtn = (Button)popupmenu.findViewById(R.id.sharebtn);
				cancelbtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						if (m_popupWindow.isShowing()) {						
							m_popupWindow.dismiss();							
						}
					}
				});
				uninstallbtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						if (m_popupWindow.isShowing()) {						
							m_popupWindow.dismiss();							
						}
						// Remembered so onResume can check, when the user comes back, whether the
						// uninstall happened.
						uninstalledapplist =(int)packint;
						// ACTION_DELETE with a package: URI asks the system to uninstall that
						// package.
						Uri packageURI = Uri.parse("package:"+appList.get((int)packint).getPackageName());
		    			Intent intent = new Intent(Intent.ACTION_DELETE,packageURI);  
		        		startActivity(intent); 
					}
				});
				sharebtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						if (m_popupWindow.isShowing()) {						
							m_popupWindow.dismiss();							
						}
						// Let's sent the messages!
						
							// Construct an Intent as normal
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_SUBJECT, appList.get((int)packint).getName());		
							
							// The share text is a store page link built from the package name, and
							// the app name goes in the subject.
							sharewords = "https://play.google.com/store/apps/details?id="+appList.get((int)packint).getPackageName();
			    		   	String Sharewith = (String) getText(R.string.shareto);			    		   	
			    		   	
			    		   	intent.putExtra(Intent.EXTRA_TEXT, sharewords);
							// Wraps the send intent in a chooser titled with the shareto string.
							Intent chooser = Intent.createChooser(intent, Sharewith);
							startActivity(chooser);					
					}						
				});
				openbtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						if (m_popupWindow.isShowing()) {						
							m_popupWindow.dismiss();							
						}
						Intent intent = new Intent(Intent.ACTION_MAIN);
		    		    intent.addCategory(Intent.CATEGORY_LAUNCHER);		    		    
		    		    // 通过查询，获得所有ResolveInfo对象.  
		    		    List<ResolveInfo> resolveInfos = pManager.queryIntentActivities(intent, 0);  
		    		    // Walks the launcher activities of the installed apps and starts each one
		    		    // whose package matches the tapped app, in a new task.
		    		    int size = resolveInfos.size();  
		    		    for(int i = 0 ; i < size; ++i){  
		    		        //这里是取出ResolveInfo里面的一些信息 ， 因为ResolveInfo 对象里面信息很多。  
		    		        ResolveInfo resolveInfo = resolveInfos.get(i);  
		    		        if(appList.get((int)packint).getPackageName().equals(resolveInfo.activityInfo.packageName)){		    		            
		    		            intent.setClassName(appList.get((int)packint).getPackageName(), resolveInfo.activityInfo.name);  
		    		            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		    		            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		            startActivity(intent);		    		            					    		            		    		            				    					
		    		        }
		    		    }
					}
				});
				
			}
        });
        
        
        // Starts loading icons for the freshly read list; sorting stays blocked until that thread
        // finishes.
        getIconImages();
        OnClickListener vhandler = new OnClickListener() {			
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.titlebtn:
					finish();
					break;
				case R.id.sortbybtn:
					// Ignored while the icon thread is still running.
					if(sortbyclick){
					DbTool db = new DbTool(applist.this);
					// Toggles the direction. For example, "appdate" becomes "appdate desc", and
					// "appdate desc" becomes "appdate " once the keyword is removed.
					if(OrderBy.contains("desc")){
						OrderBy = OrderBy.replace("desc", "");
					}else{
						OrderBy +=" desc";

					}
					// A new list object, so an icon thread still holding the old list does not
					// share it with the new rows.
					appList = new ArrayList<AppInfo>();
	    			Cursor cursor = db.queryAppListTable(OrderBy);
	    			if(cursor.getCount()>0){
	    				cursor.moveToFirst();
	                	do{	
	                		String AppName = cursor.getString(1);
	                		String PackageName = cursor.getString(2);
	                		long Date = cursor.getLong(3);
	                		long CodeSize = cursor.getLong(4);
	                		long DataSize = cursor.getLong(5);
	                		
	                		AppInfo app = new AppInfo(null,AppName,PackageName,Date,CodeSize,DataSize);
	                		appList.add(app);
	                		
	                	}while(cursor.moveToNext());
	    			}
	    			cursor.close();	    			
	    			db.close();
	    			// A new adapter is set on the re-sorted list, and icons are then loaded again
	    			// for it.
	    			appadapter = new MyAdapter();
	    	        applistview.setAdapter(appadapter);	    	        	    			
	    			getIconImages();
					}
	    			
					
					break;
				case R.id.searchbtn:
					if (m_popupWindow.isShowing()) {						
						m_popupWindow.dismiss();							
					}
					Intent intent = new Intent(applist.this,search.class);
					// Request code 1 is the case that onActivityResult handles.
					startActivityForResult(intent, 1);
					break;
				}		
				
			}
		};
        titlebtn.setOnClickListener(vhandler);
        sortbybtn.setOnClickListener(vhandler);
        searchbtn.setOnClickListener(vhandler);
      
    }
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:

			if (resultCode == RESULT_OK) { // 從啟動的Activity接收回傳的資料
				
				String searchwords = data.getStringExtra(SearchWordsReturn);
				// A new list takes the search results, as the icon thread may still be reading the old one.
				appList = new ArrayList<AppInfo>();
				DbTool db = new DbTool(this);
		    	// Filters by app name with the current order; a search that matches nothing leaves
		    	// an empty list.
		    	Cursor cursor = db.queryAppListTableByAppName(OrderBy,searchwords);
		    	if(cursor.getCount()>0){
		    		cursor.moveToFirst();
		        	do{					
		        		AppInfo app = new AppInfo(null,cursor.getString(1),cursor.getString(2),cursor.getLong(3),cursor.getLong(4),cursor.getLong(5));
		        		appList.add(app);
		        		
		        	}while(cursor.moveToNext());
		    	}
		    	cursor.close();
		    	db.close();
		    	
		        appadapter = new MyAdapter();
		        applistview.setAdapter(appadapter);
        
		        getIconImages();
			}
			break;
		default:
			break;
		}
	}

    /**
     * Loads an icon for every row of the current list on a worker thread. Any icon not yet in the
     * icon table is cached there as a PNG. Progress goes to imghandler as message 1 after each row
     * and message 2 at the end.
     */
    private void getIconImages(){
    	// Blocks sorting until this thread sends message 2.
    	sortbyclick =false;
    	// The thread keeps to the list it was started for; a search or an uninstall puts a new list in the field.
    	final List<AppInfo> appList = this.appList;
    	new Thread() {
			public void run() {
				PackageManager pManager = getPackageManager();
				DbTool db = new DbTool(applist.this);				
				for(int i=0;i<appList.size();i++){
					Drawable appicon = null;
		    		// Each package gets its own query, and the cursor is closed after the icon is
		    		// chosen, also when NameNotFoundException was caught.
		    		Cursor cursor = db.queryAppIconTable(appList.get(i).getPackageName());
					try {
						
			    		if(cursor.getCount()==0){
			    			appicon = pManager.getApplicationIcon(appList.get(i).getPackageName());
			    			//An icon that is not a BitmapDrawable is drawn into a bitmap to be stored
			    			Bitmap bm = DbTool.getIconBitmap(appicon);
			    			
			    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    			// PNG is lossless, so the quality value of 100 has no effect on the
			    			// stored bytes.
			    			bm.compress(CompressFormat.PNG, 100, baos);
			    			
			    			ContentValues values = new ContentValues();
		        			values.put("icon",baos.toByteArray());
		        			values.put("package",appList.get(i).getPackageName());
		        			db.insertAppIconTable(values);
			    			
			    		}else{
			    			cursor.moveToFirst();
			    			byte[] iconBlob = cursor.getBlob(0);						    						        	
			            	Bitmap bm = BitmapFactory.decodeByteArray(iconBlob, 0, iconBlob.length);
			            	appicon = new BitmapDrawable(getResources(),bm);
			    		}
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
					cursor.close();
					// A package that PackageManager no longer finds gets the bundled icon.
					if(appicon == null){			    		
						appicon=getResources().getDrawable(R.drawable.icon);
					}			    				    				
					
					appList.get(i).setIcon(appicon);
					// Asks for a redraw after each row so icons appear one by one. The handler
					// runs notifyDataSetChanged on the UI thread, since views must not be touched
					// from this thread.
					sendMsg(1);   
					    	
			    	
				}			     	
				db.close();
				sendMsg(2);
				
			}
		}.start();	    	
    }
	/**
	 * Builds each row fresh from appList without reusing convertView. It reads the activity's
	 * field, so swapping the field shows the new list.
	 */
	private class MyAdapter extends BaseAdapter {
    	

		@Override
		public int getCount() {
			return applist.this.appList.size();
		}

		@Override
		public Object getItem(int pos) {
			// Returns the position itself, not the AppInfo; callers index appList with it.
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(applist.this);
			View view = inflater.inflate(R.layout.list_item,null);		
			ImageView appicon = (ImageView)view.findViewById(R.id.appicon);
			TextView appname = (TextView)view.findViewById(R.id.appname);
			TextView appsize = (TextView)view.findViewById(R.id.appsize);
			TextView appdate = (TextView)view.findViewById(R.id.appdate);

			if(appList.get(position).getIcon()==null){
				appicon.setImageResource(R.drawable.icon);
			}else{
				appicon.setImageDrawable(appList.get(position).getIcon());	
			}			
			
			// Code size in bytes is shown as MB with two decimals, e.g. 5242880 / 1024 / 1024 =
			// 5.00.
			String appsizestr = String.format("%.2f",((float)appList.get(position).getCodeSize()/1024/1024));
			appname.setText(appList.get(position).getName());
			appsize.setText(appsizestr+" MB");
			int flagsDate = DateUtils.FORMAT_SHOW_DATE;			
			// date is in epoch milliseconds and is shown as a date only.
			String appdatestr = DateUtils.formatDateTime(applist.this, appList.get(position).getDate(), flagsDate);
			appdate.setText(appdatestr);
			
        	// The column the list is sorted by is drawn green and bold.
        	if(OrderBy.contains("appdate")){
        		appdate.setTextColor(Color.rgb(116, 152, 39));
        		appdate.getPaint().setFakeBoldText(true);
        	}
        	if(OrderBy.contains("appsize")){
        		appsize.setTextColor(Color.rgb(116, 152, 39));
        		appsize.getPaint().setFakeBoldText(true);
        	}
			return view;
		}
		
	}
   
  
	
    /**
     * Holder for one row; icon stays null until the icon thread sets it.
     */
    public static class AppInfo implements Serializable {
		
		String name;
		long codeSize;
		long dataSize;
		long date;
		String packageName;
		Drawable icon;
 
		AppInfo(Drawable _icon, String _name, String _packageName, long _date, long _codeSize, long _dataSize) {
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
    /**
     * Created with the activity on the UI thread, so messages from the icon thread are handled
     * there: 1 refreshes the list and 2 unblocks sorting.
     */
    private Handler imghandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				appadapter.notifyDataSetChanged();
				break;
			case 2:
				sortbyclick =true;
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		imghandler.sendMessage(msg);
	}

	protected void onResume() {
		super.onResume();
		
		// Runs on return from the uninstall dialog. If PackageManager still finds the package, the
		// uninstall did not happen and the list stays as it is.
		if(uninstalledapplist>-1){
			PackageManager pManager = getPackageManager();
			String uninstalledPackage = appList.get(uninstalledapplist).getPackageName();
			try {
				pManager.getApplicationIcon(uninstalledPackage);
			} catch (NameNotFoundException e) {
				// The package is gone, so drop it from the list and the tables
				e.printStackTrace();
				// Removes from a copy so an icon thread still walking the old list is not
				// affected.
				appList = new ArrayList<AppInfo>(appList);
				appList.remove(uninstalledapplist);
				appadapter.notifyDataSetChanged();
				DbTool db = new DbTool(applist.this);
				db.deleteAppIconTable(uninstalledPackage);
				db.deleteAppListTable(uninstalledPackage);
				db.close();
			}
			// Cleared in both cases so a later resume does not check again.
			uninstalledapplist = -1;
		}		
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isReturn=true;
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);  
		// Volume keys adjust the media stream and show the volume panel; the key counts as handled
		// because isReturn stays true.
		if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN){
			audioManager.adjustStreamVolume(  
				     AudioManager.STREAM_MUSIC,
				     AudioManager.ADJUST_LOWER,  
				     AudioManager.FLAG_SHOW_UI);
		}else if(keyCode==KeyEvent.KEYCODE_VOLUME_UP){
			audioManager.adjustStreamVolume(  
				     AudioManager.STREAM_MUSIC,
				     AudioManager.ADJUST_RAISE,  
				     AudioManager.FLAG_SHOW_UI);
		}else if(keyCode== KeyEvent.KEYCODE_BACK){
			
			// Back first closes an open popup and consumes the key; only when no popup is showing
			// does it go to the default handling.
			if (m_popupWindow.isShowing()) {						
				m_popupWindow.dismiss();
				isReturn = false;
			}else{				
				isReturn = super.onKeyDown(keyCode, event);
			}
		}else{
			isReturn = super.onKeyDown(keyCode, event);
		}
		return isReturn;
	}
}
