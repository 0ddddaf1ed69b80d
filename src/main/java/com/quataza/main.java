/*
 * Builds the home screen of an app manager. On start it copies a bundled database if there is
 * none, splits the installed packages into user and system lists, and loads a saved "most used"
 * row through DbTool. getIconImages then runs a background thread that writes one database row per
 * app (name, date, sizes, pinyin key) and gathers icons for the newest user apps. When that thread
 * finishes it posts to imghandler, so the galleries get their adapters on the UI thread. Tapping
 * an icon opens a popup of actions, and the buttons open other list screens and set fromfunction,
 * which makes onResume re-sync both galleries with the database. Pressing back with no popup open
 * writes the most-used order back to the database before the activity closes.
 */
package com.quataza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Each gallery is backed by three parallel lists (icon, package, name). They must stay the same
 * length and order, because a gallery position indexes all three at once.
 */
public class main extends Activity {
	
	/**
	 * Both adapters stay null until imghandler receives message 1, so any code that can run
	 * earlier has to check for null first.
	 */
	private ImageAdapter iconadapter;
	private ImageAdapter mostusediconadapter;
	
	/**
	 * Both lists are filled in onCreate from the installed packages; the loader thread later sets
	 * each entry's display name.
	 */
	private List<AppInfo> applist=new ArrayList<AppInfo>();
	private List<AppInfo> sysapplist=new ArrayList<AppInfo>();
	
	private Button bynamebtn;
	private Button bysizebtn;
	private Button bydatebtn;
	private Button byusebtn;
	private Button aboutmebtn;
	private Button searchbtn;
	
	private PackageManager pManager;
	private List<PackageInfo> paklist;
	
	private ProgressDialog dialog = null;
	/**
	 * The by-date gallery lists. The loader thread fills them, and onResume trims entries whose
	 * app has left the app list table.
	 */
	private List<Drawable> appbydateiconimages=new ArrayList<Drawable>();
    private List<String> appbydatepackagename=new ArrayList<String>();
    private List<String> appbydatename=new ArrayList<String>();
	/**
	 * The most-used gallery lists. They are loaded from the most-used table, reordered by the
	 * second popup's buttons and written back when back is pressed.
	 */
	private List<Drawable> appbymostusediconimages=new ArrayList<Drawable>();
    private List<String> appbymostusedpackagename=new ArrayList<String>();
    private List<String> appbymostusedname=new ArrayList<String>();
    
    private Gallery appbydategallery;
    private Gallery appbymostusedgallery;
    
    private PopupWindow m_popupWindow1;
    private PopupWindow m_popupWindow2;
    
    /**
     * Index of the entry selected in the most-used gallery. It moves together with the entry when
     * the popup buttons shift it.
     */
    private long currentposition=0;
    
    private String sharewords="";
    
    /**
     * Position in the by-date lists of an app whose uninstall was requested, or -1. onResume
     * checks it once and resets it.
     */
    private int uninstalledapplistbydate;
    private int uninstalledapplistbymostused;
    
    private AdView adView;
    private LinearLayout bottomlayout;
    
    /**
     * Set when a button leaves for another screen, so that the next onResume re-syncs the
     * galleries with the database.
     */
    private boolean fromfunction;
    
    /**
     * Static so that ImageAdapter can pick an icon size from the screen width.
     */
    public static int screenWidth;
    public static int screenHeight;
    
    private TextView appnumbertv;
    
    public static final String SETTING_INFO = "setting_infos";
	public static final String FIRSTTIME = "firsttime";
	/**
	 * Holds the stored preference value. It stays empty until the loader has finished once, and
	 * then holds "1".
	 */
	private String firsttime;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        appnumbertv=(TextView)findViewById(R.id.appnumbertv);
        
        // -1 means that no uninstall result is waiting to be checked.
        uninstalledapplistbydate=-1;
        uninstalledapplistbymostused=-1;
        
        screenWidth = this.getWindow().getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = this.getWindow().getWindowManager().getDefaultDisplay().getHeight();
		
        fromfunction=false;
        
        bynamebtn=(Button)findViewById(R.id.bynamebtn);
        bydatebtn=(Button)findViewById(R.id.bydatebtn);
        bysizebtn=(Button)findViewById(R.id.bysizebtn);
        byusebtn=(Button)findViewById(R.id.byusebtn);
        
        aboutmebtn=(Button)findViewById(R.id.aboutmebtn);
        searchbtn=(Button)findViewById(R.id.searchbtn);
        
        appbydategallery=(Gallery)findViewById(R.id.appbydategallery);
        appbymostusedgallery=(Gallery)findViewById(R.id.appbymostusedgallery);
        
	    // On the first start, the bundled database is copied from the raw resource to the file
	    // DbTool opens. An existing file is never overwritten.
	    String databasepath=getDatabasePath("appdb").getParent()+"/";
        String databasefilename=databasepath+"appdb";
        File dir = new File(databasepath); 
        if (!(new File(databasefilename)).exists()) {
             try {
                     // mkdir creates only the last missing directory level.
                     if(!dir.exists()) 
                     dir.mkdir(); 
                     InputStream is = getResources().openRawResource(R.raw.appdb);
                     FileOutputStream fos = new FileOutputStream(databasefilename);
                     byte[] buffer = new byte[8192]; 
                     int count = 0; 
                    
                     // read returns -1 at the end of the stream, so the loop stops there.
                     while ((count = is.read(buffer)) > 0) { 
                             fos.write(buffer, 0, count); 
                     }
                     
                     fos.close();
                     is.close();
             }
             catch (Exception e) {
            	  // On any copy error a toast is shown and the activity is asked to finish.
            	  Toast.makeText(this, "Database error!", Toast.LENGTH_SHORT).show();
            	  finish();
              }
        }
	    
		pManager =this.getPackageManager();
	
		paklist=pManager.getInstalledPackages(0);
		List<PackageInfo> apps = new ArrayList<PackageInfo>();
		List<PackageInfo> sysapps = new ArrayList<PackageInfo>();
		for (int i = 0; i < paklist.size(); i++) {  
			PackageInfo pak = paklist.get(i);  

			// Packages without FLAG_SYSTEM go to the user list; all the others go to the system
			// list.
			if((pak.applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM)<=0)
				apps.add(pak);
			else{
				sysapps.add(pak);
			}
		}
		for (PackageInfo pckInfo : apps) {
			
			ApplicationInfo appInfo = pckInfo.applicationInfo;
			String apkpath=appInfo.publicSourceDir;//应用程序apk文件路径
			// The date is the APK file's modification time in milliseconds. Both size arguments
			// are the APK file length, cast to int.
			AppInfo app = new AppInfo(appInfo,new File(apkpath).lastModified(),appInfo.packageName,
					(int)new File(apkpath).length(),(int)new File(apkpath).length());
			applist.add(app);
			
		}
		for (PackageInfo pckInfo : sysapps) {
			
			ApplicationInfo appInfo = pckInfo.applicationInfo;
			String apkpath=appInfo.publicSourceDir;//应用程序apk文件路径
			AppInfo app = new AppInfo(appInfo,new File(apkpath).lastModified(),appInfo.packageName,
					(int)new File(apkpath).length(),(int)new File(apkpath).length());
			sysapplist.add(app);
			
		}
		
		// Shows the number of user apps, then the number of system apps, separated by a colon.
		appnumbertv.setText(apps.size()+":"+sysapplist.size());
		
        SharedPreferences settings = getSharedPreferences(SETTING_INFO, MODE_PRIVATE);
		// This must be read before getIconImages, which picks between the full first-run load and
		// the quicker load based on it.
		firsttime = settings.getString(FIRSTTIME, "");
		
		DbTool db =new DbTool(this);
		List<String> nothavepackage=new ArrayList<String>();
		// In most-used rows, column 1 is the app name, column 2 the package and column 3 the PNG
		// icon blob.
		Cursor cursor =db.queryMostUsedAppTable();
		boolean havepack=false;
	    
		// The first pass collects saved packages that are not user apps. The second pass keeps
		// only those that are not system apps either, and the third deletes those rows.
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			do{	
				havepack=false;
				for(int appi=0;appi<applist.size();appi++){
				    if(applist.get(appi).getPackageName().equals(cursor.getString(2))){
				    	havepack=true;
				    }
				}
				if(havepack==false){
			    	nothavepackage.add(cursor.getString(2));
			    }
			} while(cursor.moveToNext());
		}
		cursor.close();
		for(int appi=0;appi<nothavepackage.size();appi++){
		    havepack=false;
		    for(int appj=0;appj<sysapplist.size();appj++){
			    if(sysapplist.get(appj).getPackageName().equals(nothavepackage.get(appi))){
			    	havepack=true;
			    }
		    }
		    if(havepack==true){
		    	// After a removal the index steps back, so the element that shifted into this slot
		    	// is still checked. Example: in [a,b,c], b is removed at 1, appi goes to 0 and
		    	// then 1, and c is checked.
		    	nothavepackage.remove(appi);
		    	appi=appi-1;
		    }
		}
		for(int appi=0;appi<nothavepackage.size();appi++){
			db.deleteMostUsedAppTable(nothavepackage.get(appi));
	    }
		
		// The table is queried again after the deletions, so only surviving rows fill the gallery
		// lists, in their saved order.
		cursor =db.queryMostUsedAppTable();
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			do{
			    String appname =cursor.getString(1);
			    String apppackage =cursor.getString(2);
			    appbymostusedname.add(appname);
			    appbymostusedpackagename.add(apppackage);
				Bitmap bm = BitmapFactory.decodeByteArray(cursor.getBlob(3),0,cursor.getBlob(3).length);        
				BitmapDrawable appicon = new BitmapDrawable(this.getResources(),bm);
			    appbymostusediconimages.add(appicon);
			} while(cursor.moveToNext());
		}
		cursor.close();
		
		db.close();
        bottomlayout=(LinearLayout) findViewById(R.id.bottomlayout);
        
        // The most-used bar is hidden when nothing was saved.
        if(appbymostusedname.size()==0){
        	bottomlayout.setVisibility(View.GONE);
        }
		
        // Needs applist, sysapplist and firsttime from above. It returns at once, and the loading
        // runs on its own thread.
        getIconImages();
        
        adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        LinearLayout layout = (LinearLayout)findViewById(R.id.admainLayout);
        layout.addView(adView);
        adView.loadAd(new AdRequest());
        
        // One listener serves all six buttons and picks the action by view id. Each action first
        // dismisses any open popup, so none stays over the next screen or dialog.
        View.OnClickListener vhandler = new View.OnClickListener(){
			private String bywhat;
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.bynamebtn:	
					// Marks that onResume should re-sync the galleries on return.
					fromfunction=true;
					if(m_popupWindow1.isShowing()){
						m_popupWindow1.dismiss();
					}
					if(m_popupWindow2.isShowing()){
						m_popupWindow2.dismiss();
					}
					Intent intent0 = new Intent(main.this, applist.class);
					Bundle parabundle0=new Bundle();
					// "orderby" carries the sort clause for the list screen, and "title" carries
					// its header text.
					parabundle0.putString("orderby", "apporder");
					bywhat=(String) main.this.getText(R.string.byname);
					parabundle0.putString("title",bywhat);
					intent0.putExtras(parabundle0);
					startActivity(intent0);
					break;
				case R.id.bydatebtn:
					fromfunction=true;
					if(m_popupWindow1.isShowing()){
						m_popupWindow1.dismiss();
					}
					if(m_popupWindow2.isShowing()){
						m_popupWindow2.dismiss();
					}
					Intent intent1 = new Intent(main.this, applist.class);
					Bundle parabundle1=new Bundle();
					bywhat=(String) main.this.getText(R.string.bydate);
					parabundle1.putString("orderby", "appdate desc");
					parabundle1.putString("title",bywhat);
					intent1.putExtras(parabundle1);
					startActivity(intent1);
					break;
				case R.id.bysizebtn:
					fromfunction=true;
					if(m_popupWindow1.isShowing()){
						m_popupWindow1.dismiss();
					}
					if(m_popupWindow2.isShowing()){
						m_popupWindow2.dismiss();
					}
					Intent intent2 = new Intent(main.this, applist.class);
					Bundle parabundle2=new Bundle();
					parabundle2.putString("orderby", "appsize");
					bywhat=(String) main.this.getText(R.string.bysize);
					parabundle2.putString("title",bywhat);
					intent2.putExtras(parabundle2);
					startActivity(intent2);
					break;
				case R.id.byusebtn:
					fromfunction=true;
					if(m_popupWindow1.isShowing()){
						m_popupWindow1.dismiss();
					}
					if(m_popupWindow2.isShowing()){
						m_popupWindow2.dismiss();
					}
					Intent intent3 = new Intent(main.this, appmostusedlist.class);
					Bundle parabundle=new Bundle();
					parabundle.putString("orderby", "apporder");
					bywhat=(String) main.this.getText(R.string.pleasechoose);
					parabundle.putString("title",bywhat);
					intent3.putExtras(parabundle);
					startActivity(intent3);
					break;
				case R.id.aboutmebtn:
					// About stays on this screen, so it leaves fromfunction unset.
					if(m_popupWindow1.isShowing()){
						m_popupWindow1.dismiss();
					}
					if(m_popupWindow2.isShowing()){
						m_popupWindow2.dismiss();
					}
					
					LayoutInflater factory = LayoutInflater.from(main.this);//视图容器 
					final View aboutview = factory.inflate(R.layout.aboutme, null);//用于实例化布局   
					AlertDialog.Builder aboutbuilder=new AlertDialog.Builder(main.this);
					// OK opens this package's store page through a market URI; Cancel only closes
					// the dialog.
					aboutbuilder.setView(aboutview).setPositiveButton("OK", new DialogInterface.OnClickListener(){  
					            public void onClick(DialogInterface dialog, int whichButton){  
					                startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.quataza")));
					                
					            }  
					        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {   
					            public void onClick(DialogInterface dialog, int whichButton) { }   
					        }).show();
					
					break;
				case R.id.searchbtn:
					fromfunction=true;
					if(m_popupWindow1.isShowing()){
						m_popupWindow1.dismiss();
					}
					if(m_popupWindow2.isShowing()){
						m_popupWindow2.dismiss();
					}
					Intent intent4 = new Intent(main.this, searchmain.class);
					startActivity(intent4);
					break;
				}
			}
        };
        
        bynamebtn.setOnClickListener(vhandler);
        bydatebtn.setOnClickListener(vhandler);
        bysizebtn.setOnClickListener(vhandler);
        byusebtn.setOnClickListener(vhandler);
        aboutmebtn.setOnClickListener(vhandler);
        searchbtn.setOnClickListener(vhandler);
        
        // The listeners above read the popups only when clicked, which is after these are created.
        LayoutInflater layoutInflater = this.getLayoutInflater();
        final View popupmenu1 = layoutInflater.inflate(R.layout.popupmenu_main1,null);
        m_popupWindow1 = new PopupWindow(popupmenu1,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        
        final View popupmenu2 = layoutInflater.inflate(R.layout.popupmenu_main2,null);
        m_popupWindow2 = new PopupWindow(popupmenu2,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        
        // The last argument is the item id. ImageAdapter.getItemId returns the position, so it
        // indexes the three by-date lists directly.
        appbydategallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long packint) {
				// Dismissing and reshowing moves the popup to the icon just tapped, offset half a
				// screen width to the right.
				if(m_popupWindow1.isShowing()){
					m_popupWindow1.dismiss();
				}
	            m_popupWindow1.showAsDropDown(arg1, screenWidth/2, 0);
	            ImageView selectedappiv=(ImageView)popupmenu1.findViewById(R.id.selectedappiv);
				selectedappiv.setImageDrawable(appbydateiconimages.get((int)packint));
				
				final int finalpackint =(int)packint;
				
				// The three buttons get new listeners on every tap, each capturing the index of
				// this tap.
				Button uninstallbtn=(Button) popupmenu1.findViewById(R.id.uninstallbtn);
				Button openbtn=(Button) popupmenu1.findViewById(R.id.openbtn);
				Button sharebtn=(Button) popupmenu1.findViewById(R.id.sharebtn);
				uninstallbtn.setOnClickListener(new View.OnClickListener() {   
		            public void onClick(View v){                 	
		            	if(m_popupWindow1.isShowing()){
		    				m_popupWindow1.dismiss();
		    			}
		            	// Recorded before leaving, so onResume can test whether the package is
		            	// gone.
		            	uninstalledapplistbydate=finalpackint;
	                	Uri packageURI = Uri.parse("package:" + appbydatepackagename.get(finalpackint));
						Intent intent = new Intent(Intent.ACTION_DELETE,packageURI);
						startActivity(intent);
		            }  
		        });
				sharebtn.setOnClickListener(new View.OnClickListener() {   
		            public void onClick(View v){     
		            	if(m_popupWindow1.isShowing()){
		    				m_popupWindow1.dismiss();
		    			}
		        		Intent intent = new Intent(Intent.ACTION_SEND);  
		        		intent.setType("text/plain");  
		        		String ShareTitle=appbydatename.get(finalpackint);
		        		intent.putExtra(Intent.EXTRA_SUBJECT,ShareTitle); 
		        		// The shared text is a store link built from the package id.
		        		sharewords="https://play.google.com/store/apps/details?id="+appbydatepackagename.get(finalpackint);
		        		String Sharewith=(String)getText(R.string.shareto);
		        		intent.putExtra(Intent.EXTRA_TEXT,sharewords);
		        		///设置分享列表的标题，并且每次都显示分享列表  
		        		intent = Intent.createChooser(intent, Sharewith); 
		        		startActivity(intent);
		        	
		            }  
		        });
		        openbtn.setOnClickListener(new View.OnClickListener() {   
		            public void onClick(View v){                 	
		            	if(m_popupWindow1.isShowing()){
		    				m_popupWindow1.dismiss();
		    			}
		            	// Searches all launcher activities for this package. Each match is started
		            	// with NEW_TASK and CLEAR_TOP, so a package with two launcher entries
		            	// starts both, and a package with none starts nothing.
		            	Intent intent = new Intent(Intent.ACTION_MAIN); 
		            	intent.addCategory(Intent.CATEGORY_LAUNCHER); 
		            	List<ResolveInfo> acts = pManager.queryIntentActivities(intent, 0);
		            	for(int i=0, size=acts.size(); i<size; i++){
		            		ResolveInfo ri = acts.get(i); 
		            		if(appbydatepackagename.get(finalpackint).equals(ri.activityInfo.packageName)){
		            			intent.setClassName(appbydatepackagename.get(finalpackint), ri.activityInfo.name); 	   		        		
		            			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			            		startActivity(intent);
		            		}
		            	}
		            }  
		        });
		        
			}
		});
        
        
        appbydategallery.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(m_popupWindow1.isShowing()){
					m_popupWindow1.dismiss();
				}
				if(m_popupWindow2.isShowing()){
					m_popupWindow2.dismiss();
				}
                return false;
			}	
        });

        
        
        // The id is the position here too. currentposition keeps it for the buttons below.
        appbymostusedgallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long id) {
        		m_popupWindow2.showAsDropDown(arg1, screenWidth/2, 0);
	            ImageView selectedappiv=(ImageView)popupmenu2.findViewById(R.id.selectedappiv);
				selectedappiv.setImageDrawable(appbymostusediconimages.get((int)id));
				
				currentposition=id;
				
				Button uninstallbtn=(Button) popupmenu2.findViewById(R.id.uninstallbtn);
				Button openbtn=(Button) popupmenu2.findViewById(R.id.openbtn);
				Button sharebtn=(Button) popupmenu2.findViewById(R.id.sharebtn);
				// Whatever its name, this button moves the selected entry one place left by
				// swapping slots currentposition and currentposition-1 in all three lists.
				// Example: from 2 the entry moves to 1 and currentposition becomes 1; a second
				// press moves it to 0, then the guard stops it.
				uninstallbtn.setOnClickListener(new View.OnClickListener() {   
		            public void onClick(View v){   
		            	if(currentposition>0){
		            		Drawable appicon=appbymostusediconimages.get((int)currentposition-1);
		            		String apppackagename=appbymostusedpackagename.get((int)currentposition-1);
		            		String appname=appbymostusedname.get((int)currentposition-1);
		            		appbymostusediconimages.set((int)currentposition-1,appbymostusediconimages.get((int)currentposition));
		            		appbymostusedpackagename.set((int)currentposition-1, appbymostusedpackagename.get((int)currentposition));
		            		appbymostusedname.set((int)currentposition-1, appbymostusedname.get((int)currentposition));
		            		appbymostusediconimages.set((int)currentposition,appicon);
		            		appbymostusedpackagename.set((int)currentposition, apppackagename);
		            		appbymostusedname.set((int)currentposition, appname);
		            		mostusediconadapter.notifyDataSetChanged();
		            		currentposition=currentposition-1;
		            	}
		            }
	        	});
				// Mirror of the button above: it moves the entry one place right and stops at the
				// last index, size-1.
				sharebtn.setOnClickListener(new View.OnClickListener() {   
		            public void onClick(View v){ 
		            	if(currentposition<appbymostusediconimages.size()-1){
		            		Drawable appicon=appbymostusediconimages.get((int)currentposition+1);
		            		String apppackagename=appbymostusedpackagename.get((int)currentposition+1);
		            		String appname=appbymostusedname.get((int)currentposition+1);
		            		appbymostusediconimages.set((int)currentposition+1,appbymostusediconimages.get((int)currentposition));
		            		appbymostusedpackagename.set((int)currentposition+1, appbymostusedpackagename.get((int)currentposition));
		            		appbymostusedname.set((int)currentposition+1, appbymostusedname.get((int)currentposition));
		            		appbymostusediconimages.set((int)currentposition,appicon);
		            		appbymostusedpackagename.set((int)currentposition, apppackagename);
		            		appbymostusedname.set((int)currentposition, appname);
		            		mostusediconadapter.notifyDataSetChanged();
		            		currentposition=currentposition+1;
		            	}

		            }
	        	});
				// Launches whatever package now sits at currentposition, which has followed the
				// moved entry.
				openbtn.setOnClickListener(new View.OnClickListener() {   
		            public void onClick(View v){                 	
		            	if(m_popupWindow2.isShowing()){
		    				m_popupWindow2.dismiss();
		    			}
		            	Intent intent = new Intent(Intent.ACTION_MAIN); 
		            	intent.addCategory(Intent.CATEGORY_LAUNCHER); 
		            	List<ResolveInfo> acts = pManager.queryIntentActivities(intent, 0);
		            	for(int i=0, size=acts.size(); i<size; i++){
		            		ResolveInfo ri = acts.get(i); 
		            		if(appbymostusedpackagename.get((int)currentposition).equals(ri.activityInfo.packageName)){
		            			intent.setClassName(appbymostusedpackagename.get((int)currentposition), ri.activityInfo.name); 	   		        		
		            			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			            		startActivity(intent);
		            		}
		            	}
		            }  
		        });
        	}
        });
        
        // Any touch closes the popups. Returning false leaves scrolling and clicks to the gallery.
        appbymostusedgallery.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(m_popupWindow1.isShowing()){
					m_popupWindow1.dismiss();
				}
				if(m_popupWindow2.isShowing()){
					m_popupWindow2.dismiss();
				}
                return false;
			}	
        });
    }
    
    
    /** 
     * 判断指定包名的程序是否有启动界面 
     *  
     * @param packagename 
     * @return 有启动界面时为true 
     */  
    private boolean isaRunnablePackage(String packagename) {  
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER); 
        // Every call queries the full launcher list, so on the first run the loader does this once
        // per system app.
        List<ResolveInfo> acts = pManager.queryIntentActivities(intent, 0);
        boolean isApp=false;
        for(int i=0, size=acts.size(); i<size; i++){
        	ResolveInfo ri = acts.get(i); 
        	if(packagename.equals(ri.activityInfo.packageName)){
        		isApp = true;
        	}
        }
		return isApp;
    }  
    
	/**
	 * The loader thread calls this to hand control to imghandler.
	 */
	private void sendMsg(int flag) { 
		Message msg = new Message(); 
		msg.what = flag; 
		imghandler.sendMessage(msg); 
	}  
	
 	/**
 	 * Created while the activity is constructed on the main thread, so its messages run there,
 	 * where views may be touched. Message 1 means loading is done: the adapters are attached, and
 	 * FIRSTTIME is stored so that later starts skip the system-app pass.
 	 */
 	private Handler imghandler = new Handler() { 
		public void handleMessage(Message msg) { 
			switch (msg.what) { 
				case 1: 
					dialog.dismiss(); 
					
					iconadapter=new ImageAdapter(main.this,appbydateiconimages);
			    	appbydategallery.setAdapter(iconadapter);
			    	mostusediconadapter=new ImageAdapter(main.this,appbymostusediconimages);
			    	appbymostusedgallery.setAdapter(mostusediconadapter);
			    	
			    	SharedPreferences settings = getSharedPreferences(SETTING_INFO, MODE_PRIVATE);
					settings.edit()
					.putString(FIRSTTIME, "1")
					.commit();
					
					break; 
			} 
			super.handleMessage(msg); 
		} 
	};
    
	private void getIconImages(){
		
		// When the preference has never been written, a determinate bar is shown, because the
		// system apps are also processed.
		if(firsttime.equals("")){
			dialog = new ProgressDialog(main.this); 
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//设定风格为水平进度条   
			dialog.setTitle("APP Manager");//设置标题   
			// The maximum is the total package count plus 16: one step per user app, one per
			// system app and one per by-date icon. Example: 40 user and 60 system packages give
			// 116.
			dialog.setMax(paklist.size()+16);
			dialog.setMessage(getResources().getString(R.string.init_message));   
			dialog.setIcon(R.drawable.icon);//设置图标，图片id即可 

			dialog.setIndeterminate(false);//设置进度条是否为不明确   
			dialog.setCancelable(false);//设置进度条是否可以按退回键取消   
			dialog.show();   
		}else{
			// Later starts show an indeterminate spinner that the back key can cancel.
			dialog = ProgressDialog.show(main.this, null, null,true,true);
		}
		 new Thread() { 
			public void run() { 
				String AppName;
				String pinyinstr;
				PackageManager pManager =main.this.getPackageManager();
				DbTool db =new DbTool(main.this);
				// The array is sized for every user app. fieldsvaluenumber counts only the rows
				// actually filled, and only that many are passed to insert, so a failing app
				// leaves unused slots at the end.
				String[] fieldsvalue = new String[applist.size()];	
				int fieldsvaluenumber=0;
				for(int i=0; i < applist.size(); i++){
					dialog.incrementProgressBy(1);   
					try {  
						// A name stored through DbTool wins; an empty result falls back to the
						// package manager label.
						AppName =db.queryAppName(applist.get(i).getPackageName());
						if(AppName.equals("")){
							AppName = (String)pManager.getApplicationLabel(applist.get(i).getAppinfo());
						}	
						applist.get(i).setName(AppName);
						pinyinstr=ConvertIntoPinyin(AppName);
						                 
						
						// Fields are joined by "=WA=", each followed by one: applist index, name,
						// package, date, code size, data size, type flag (0 for user apps) and
						// pinyin key. The leading index lets the later query map a row back to
						// applist.
						fieldsvalue[fieldsvaluenumber]=i+"=WA="+AppName+"=WA="+applist.get(i).getPackageName()+"=WA="+applist.get(i).getDate()+"=WA="+
						applist.get(i).getCodeSize()+"=WA="+applist.get(i).getDataSize()+"=WA="+0+"=WA="+pinyinstr+"=WA=";
						fieldsvaluenumber=fieldsvaluenumber+1;
					 } catch (Exception e) { 
					 	  System.out.println("error:"+e.getMessage());
					 }
				}
				db.close();
				DbTool db1=new DbTool(main.this);
				// User rows (type "0") are replaced on every start; system rows (type "1") only on
				// the first run.
				db1.deleteAppListTableByType("0");
				
				db1.insertAppListTable(fieldsvalue,fieldsvaluenumber);
				db1.close();
				
				if(firsttime.equals("")){
					db=new DbTool(main.this);
					fieldsvalue = new String[sysapplist.size()];
					int fnumber=0;
					for(int i=0; i < sysapplist.size(); i++){
						dialog.incrementProgressBy(1);   
						try {  
							 // Only system packages with a launcher activity are stored. Here i is
							 // an index into sysapplist.
							 if(isaRunnablePackage(sysapplist.get(i).getPackageName())){
								AppName = db.queryAppName(sysapplist.get(i).getPackageName());
								if(AppName.equals("")){
									AppName = (String)pManager.getApplicationLabel(sysapplist.get(i).getAppinfo());
								}
								sysapplist.get(i).setName(AppName);
								pinyinstr=ConvertIntoPinyin(AppName);
								                
								fieldsvalue[fnumber]=i+"=WA="+AppName+"=WA="+sysapplist.get(i).getPackageName()+"=WA="+sysapplist.get(i).getDate()+"=WA="+
								sysapplist.get(i).getCodeSize()+"=WA="+sysapplist.get(i).getDataSize()+"=WA="+1+"=WA="+pinyinstr+"=WA=";
								fnumber=fnumber+1;
							 } 
						 } catch (Exception e) { 
						 	    System.out.println("error:"+e.getMessage());
						 }
					}
					db.close();
					DbTool db2=new DbTool(main.this);
					db2.deleteAppListTableByType("1");
					db2.insertAppListTable(fieldsvalue,fnumber);
			        db2.close();
				}
				
				db =new DbTool(main.this);
		        // Reads the 16 newest user apps by date. Column 0 is the index written above,
		        // which is valid because applist is the same list built in this onCreate.
		        Cursor cursor =db.queryAppListTable("appdate desc limit 16","0");
		        
		        if(cursor.getCount()>0){     
		        	
		            cursor.moveToFirst();
		            do{
		            	
		            	dialog.incrementProgressBy(1);
		            	
		        		int apppos=cursor.getInt(0);
		        		
		        		
		        		Cursor iconcursor =db.queryAppIconTable(applist.get(apppos).getPackageName());
		        		// A cached icon blob is used when present. Otherwise the icon comes from
		        		// the package manager, is added to the lists and is saved as PNG for the
		        		// next start. If the package lookup fails, the entry is skipped in all
		        		// three lists, so they stay aligned.
		        		if(iconcursor.getCount()>0){
		        			
		        			iconcursor.moveToFirst();
		        			
		        			byte[] iconblob=iconcursor.getBlob(0);
		        			
		        			Bitmap bm = BitmapFactory.decodeByteArray(iconblob,0,iconblob.length);
		        			 
		        			BitmapDrawable appicon = new BitmapDrawable(main.this.getResources(),bm);
		        			appbydateiconimages.add(appicon);
			        		appbydatepackagename.add(applist.get(apppos).getPackageName());
			        		appbydatename.add(applist.get(apppos).getName());
		        		}
		        		else{		        			
		        			try {
		        				
		    					Drawable appicon = pManager.getApplicationIcon(applist.get(apppos).getPackageName());
		    					appbydateiconimages.add(appicon);
		    					appbydatepackagename.add(applist.get(apppos).getPackageName());
				        		appbydatename.add(applist.get(apppos).getName());
				        		
		    					Bitmap bm = DbTool.getIconBitmap(appicon);
		    					ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    				    bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		    				    
		    				    ContentValues values = new ContentValues();
		    				    values.put("icon", baos.toByteArray());
		    				    values.put("package", applist.get(apppos).getPackageName());
		    				    
		    				    db.insertAppIconTable(values);
		    					
		    				} catch (PackageManager.NameNotFoundException e) {
		    					e.printStackTrace();
		    				} 
		        		}
		        		iconcursor.close();
		            }while(cursor.moveToNext()); 
		        }
		        cursor.close();      
				db.close();
				
				// Raises the progress by one per step from its current value up to the maximum, so
				// the bar always ends full.
				for(int pi=dialog.getProgress(); pi < dialog.getMax(); pi++){
					dialog.incrementProgressBy(1);
				}
				
				// Posted only after all database work, so the handler sees complete lists.
				sendMsg(1); 
			} 
		}.start();
		
	}
	
	
	
	/**
	 * Gallery adapter over a list of Drawables. It keeps the list it is given, not a copy, so
	 * changes to that list followed by notifyDataSetChanged appear in the gallery.
	 */
	private class ImageAdapter extends BaseAdapter {

    	private Context mContext;
    	private List<Drawable> iconimages=new ArrayList<Drawable>();
        
        public ImageAdapter(Context c,List<Drawable> activityinfos){
            mContext=c;
            iconimages=activityinfos;
        }
        
        public int getCount() {
            return iconimages.size();
        }
        
        /**
         * Both methods return the position; the gallery listeners rely on the id equalling the
         * position.
         */
        public Object getItem(int position) {
            return position;
        }
        
        public long getItemId(int position) {
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is created on every call and convertView is never reused. Icons are 48 px
            // on screens narrower than 480 px and 72 px otherwise.
            ImageView appicon=new ImageView(mContext);
            appicon.setImageDrawable(iconimages.get(position));
            if( main.screenWidth < 480 ){
            	appicon.setLayoutParams(new Gallery.LayoutParams(48, 48));
            }else{
            	appicon.setLayoutParams(new Gallery.LayoutParams(72, 72));
            }
            return appicon;
        }
        
    }
    
	
	/**
	 * Holds one installed app. setName is called by the loader thread, and the date is a file time
	 * in milliseconds.
	 */
	public static class AppInfo implements Serializable{
		Drawable  icon;
		String name;
		ApplicationInfo appinfo;
		long date;
		String packageName;
		long codeSize;
		long dataSize;
		
		AppInfo(ApplicationInfo _appinfo,long _date,String _packageName,long _codeSize,long _dataSize) {     	
			appinfo=_appinfo;
			date=_date;
			packageName=_packageName;
			codeSize=_codeSize;
			dataSize=_dataSize;
	    }
		public void setName(String name){
			this.name=name;
		}
		public Drawable getIcon(){
			return icon;
		}
		public ApplicationInfo  getAppinfo(){
			return appinfo;
		}
		public String getName(){
			return name;
		}
		public long getDate(){
			return date;
		}
		public String getPackageName(){
			return packageName;
		}
		public long getCodeSize(){
			return codeSize;	
		}
		public long getDataSize(){
			return dataSize;	
		}
	}
    
    @Override
	protected void onResume() {
		super.onResume(); 		
				
		// Runs only after returning from a screen opened by a button. The flag is cleared first,
		// so a later resume does not repeat the work.
		if(fromfunction==true){
			
			fromfunction=false;
			DbTool db=new DbTool(this);
					
			int i=0;
			// Drops by-date entries whose package no longer has a name in the app list table,
			// where queryAppName gives an empty result. The index steps back after each removal.
			for(i=0;i<appbydatepackagename.size();i++){
				String appname=db.queryAppName(appbydatepackagename.get(i));
				if(appname.equals("")){
					appbydatename.remove(i);
					appbydatepackagename.remove(i);
					appbydateiconimages.remove(i);
					i=i-1;
				}
			}
			
			for(i=0;i<appbymostusedpackagename.size();i++){
				String appname=db.queryAppName(appbymostusedpackagename.get(i));
				if(appname.equals("")){
					appbymostusedname.remove(i);
					appbymostusedpackagename.remove(i);
					appbymostusediconimages.remove(i);
					i=i-1;
				}
			}
			
			// Then drops most-used entries that are no longer in the most-used table.
			for(i=0;i<appbymostusedpackagename.size();i++){
				String appname=db.queryMostUsedAppTable(appbymostusedpackagename.get(i));
				if(appname.equals("")){
					appbymostusedname.remove(i);
					appbymostusedpackagename.remove(i);
					appbymostusediconimages.remove(i);
					i=i-1;
				}
			}
			
			// Appends table rows not already shown, so entries added elsewhere appear at the end
			// and the existing order is kept.
			Cursor cursor =db.queryMostUsedAppTable();
			boolean haveapp=false;
			if(cursor.getCount()>0){
				cursor.moveToFirst();
				do{
					haveapp=false;
					for(i=0;i<appbymostusedpackagename.size();i++){
						if(cursor.getString(2).equals(appbymostusedpackagename.get(i))){
							haveapp=true;
						}
					}
					if(haveapp==false){
						appbymostusedname.add(cursor.getString(1)) ;
						appbymostusedpackagename.add(cursor.getString(2)) ;
						Bitmap bm = BitmapFactory.decodeByteArray(cursor.getBlob(3),0,cursor.getBlob(3).length);        
						BitmapDrawable appicon = new BitmapDrawable(this.getResources(),bm);
						appbymostusediconimages.add(appicon);
					}
				} while(cursor.moveToNext());
			}
			cursor.close();
			db.close();
			
			
			// The adapters are set once loading ends, and a cancelled spinner lets the user leave before that.
			if(iconadapter!=null){
				iconadapter.notifyDataSetChanged(); 
				mostusediconadapter.notifyDataSetChanged();
			}
			
	        // The bar is shown or hidden to match the list size after the sync.
	        if(appbymostusedname.size()==0){
	        	bottomlayout.setVisibility(View.GONE);
	        }else{
	        	bottomlayout.setVisibility(View.VISIBLE);
	        }
		}
        // getApplicationIcon throws NameNotFoundException when the package is not installed, which
        // tells whether the uninstall happened. If it did, the app is removed from the icon and
        // app list tables and from the gallery. If the app is still installed, nothing changes.
        // The marker is reset either way.
        if(uninstalledapplistbydate>-1){
			
        	PackageManager pManager =main.this.getPackageManager();
			try {
				pManager.getApplicationIcon(appbydatepackagename.get(uninstalledapplistbydate));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				DbTool db =new DbTool(main.this);
				db.deleteAppIconTable(appbydatepackagename.get(uninstalledapplistbydate));
				db.deleteAppListTable(appbydatepackagename.get(uninstalledapplistbydate));
				db.close();
				
				appbydateiconimages.remove(uninstalledapplistbydate);
				appbydatepackagename.remove(uninstalledapplistbydate);
				appbydatename.remove(uninstalledapplistbydate);
				
				iconadapter.notifyDataSetChanged();  
			}
			uninstalledapplistbydate=-1;
		}
        if(uninstalledapplistbymostused>-1){
			
        	PackageManager pManager =main.this.getPackageManager();
			try {
				pManager.getApplicationIcon(appbymostusedpackagename.get(uninstalledapplistbymostused));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				
				DbTool db =new DbTool(main.this);
				db.deleteMostUsedAppTable(appbymostusedpackagename.get(uninstalledapplistbymostused));
				db.close();
				
				appbymostusediconimages.remove(uninstalledapplistbymostused);
				appbymostusedpackagename.remove(uninstalledapplistbymostused);
				appbymostusedname.remove(uninstalledapplistbymostused);
				
				mostusediconadapter.notifyDataSetChanged();
			}
			uninstalledapplistbymostused=-1;
		}
	}
    
    /**
     * Volume keys adjust the music stream and show the volume UI; flag stays true, so the key
     * counts as handled. Back first closes an open popup and returns false. Only with no popup
     * does it save the most-used order and pass the key on to close the screen.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag =true;
		AudioManager audioManager=(AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) 
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);	
		else  if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		else  if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(m_popupWindow1.isShowing()){
				m_popupWindow1.dismiss();
				flag=false;
			}
			else if(m_popupWindow2.isShowing()){
				m_popupWindow2.dismiss();
				flag=false;
			}
			else{
				DbTool db =new DbTool(this);
				// The table is cleared and rewritten, so the saved order matches the gallery
				// order, with each row's id set to its index. The BitmapDrawable cast holds
				// because every most-used icon is built as a BitmapDrawable in this class.
				db.deleteMostUsedAppTable();
			    for(int appi=0;appi<appbymostusedpackagename.size();appi++){

					ContentValues values =   new ContentValues();

					BitmapDrawable bd = (BitmapDrawable) appbymostusediconimages.get(appi);
					Bitmap bm = bd.getBitmap();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
					
					values.put("id",""+appi);
					values.put("appname",appbymostusedname.get(appi));
					values.put("apppackage",appbymostusedpackagename.get(appi));
					values.put("appicon", baos.toByteArray());
					
					db.insertMostUsedAppTable(values);
			    }
			    db.close();
			    return super.onKeyDown(keyCode, event);
			}
		}  
		else  return super.onKeyDown(keyCode, event);     	
		return flag;
	}
	
	/**
	 * Builds a sort and search key from a name. Characters up to 128 are kept. Others become the
	 * first letter of their first pinyin reading, or stay as they are when they have none. A
	 * non-ASCII first character adds the prefix "zz". Example: "Maps" gives "MAPS", while two
	 * Chinese characters read ni and hao give "ZZNH".
	 */
	private String ConvertIntoPinyin(String chinesestr) {    
	    String pinyinString = "";
	    String prechar="";
	    char[] charArray = chinesestr.toCharArray();    
	    HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();    
	    /* 提取每个汉字的首字母 */    
	    try {    
		    for (int i = 0; i < charArray.length; i++) {    
			    if (charArray[i] > 128) {    
			        String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(charArray[i], defaultFormat);
			        // 非汉字字符没有拼音，保留原字符
			        if (pinyinArray != null) {
			            pinyinString += pinyinArray[0].charAt(0);
			        } else {
			            pinyinString += charArray[i];
			        }
			        if(i==0){
			        	prechar="zz";
			        }
			    } else  {    
				    pinyinString += charArray[i];    
			    }    
		    }    
	    } catch (BadHanyuPinyinOutputFormatCombination e) {    
	        e.printStackTrace();    
	        // On a format error the partial key is dropped, but the prefix is still added below.
	        pinyinString="";
	    }
	    pinyinString=prechar+pinyinString;

	    // Uppercasing makes the key ignore letter case.
	    return pinyinString.trim().toUpperCase();  
	}
}
