/*
 * Shows the installed apps that match a search keyword, read from a local database through DbTool,
 * and lets the user open, uninstall or share a tapped app from a popup menu at the bottom of the
 * screen. onCreate reads the sort order, title and keyword from the starting intent, fills applist
 * from a cursor, binds MyAdapter and calls getIconImages. getIconImages loads the icons on a
 * background thread and posts messages to imghandler, so the list refreshes on the UI thread. The
 * sort button does nothing until that thread posts its last message, a new search comes back
 * through onActivityResult, and onResume checks whether an app sent to the uninstaller is really
 * gone.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class applistsearch extends Activity {

    /**
     * Extra key under which the search activity returns the new keyword to onActivityResult.
     */
    private static final String SearchWordsReturn = "SearchWords";

    private ListView applistview;

    /**
     * Rows shown by MyAdapter; a row's item id equals its index here. Reloads put a new list in
     * the field instead of clearing it, so an icon thread keeps working on the list it started
     * with.
     */
    private List<AppInfo> applist;

    private MyAdapter appadapter;

    private String SearchWords;

    /**
     * Ordering text from the starting intent. The sort button adds or removes "desc", and
     * MyAdapter highlights the date or size column when this text contains "appdate" or "appsize".
     */
    private String OrderBy;

    private String TitleStr;

    /**
     * Gate for the sort button: getIconImages sets it false, and imghandler sets it true when the
     * icon thread posts message 2.
     */
    private boolean sortbyclick;

    private PopupWindow m_popupWindow;

    private Button titlebtn;

    private Button sortbybtn;

    private Button searchbtn;

    /**
     * Index in applist of the app sent to the uninstaller, or -1 when none is waiting; onResume
     * reads it and resets it.
     */
    private int uninstalledapplist;

    /**
     * One app row from the database plus its icon; the icon starts null and the icon thread fills
     * it in.
     */
    public static class AppInfo implements Serializable {
        String name;
        long date;
        String packageName;
        long codeSize;
        long dataSize;
        Drawable icon;

        // 构造方法，初始化
        AppInfo(Drawable _icon, String _name, String _packageName,
                long _date, long _codeSize, long _dataSize) {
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
     * Expects the starting intent to carry the extras "orderby", "title" and "searchwords"; the
     * popup view inflated here is reused for every tapped row.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applist);

        // 初始化applist，为查询数据库或得到所有的applist做准备
        applist = new ArrayList<AppInfo>();
        // ListView，显示查询到的app列表
        applistview = (ListView) findViewById(R.id.applistview);
        // -1 means no uninstall is waiting to be checked in onResume.
        uninstalledapplist = -1;

        Intent thisIntent = this.getIntent();
        Bundle parabundle = thisIntent.getExtras();
        // 设置排序条件
        OrderBy = parabundle.getString("orderby");
        // 设置窗口标题
        TitleStr = parabundle.getString("title");
        // 设置搜索框查询关键字
        SearchWords = parabundle.getString("searchwords");

        titlebtn = (Button) findViewById(R.id.titlebtn);
        sortbybtn = (Button) findViewById(R.id.sortbybtn);
        searchbtn = (Button) findViewById(R.id.searchbtn);

        titlebtn.setText(TitleStr);

        LayoutInflater inflater = getLayoutInflater();
        // 获得弹出层的view
        final View popupmenu = inflater.inflate(R.layout.popupmenu_applist, null);
        m_popupWindow = new PopupWindow(popupmenu, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // 访问数据库，按关键字查询数据
        DbTool db = new DbTool(this);
        // Cursor columns are read by position: 1 name, 2 package, 3 date, 4 code size, 5 data
        // size; column 0 is not read. This first query passes only the keyword, while later
        // reloads also pass OrderBy.
        Cursor cursor = db.queryAppListTableByName(SearchWords);
        // The count check keeps an empty result from reading a row that does not exist, and
        // moveToFirst is needed because a new cursor sits before its first row.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                AppInfo app = new AppInfo(null, // icon
                        cursor.getString(1), // name
                        cursor.getString(2), // packageName
                        cursor.getLong(3), // date
                        cursor.getLong(4), // codeSize
                        cursor.getLong(5)); // dataSize
                // 初始化所有的数据
                applist.add(app);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // 关闭数据库
        db.close();

        // 设置Adapter
        appadapter = new MyAdapter();
        applistview.setAdapter(appadapter);

        // Returning false lets the ListView still handle the touch, so scrolling and item clicks
        // keep working while any touch closes the menu.
        applistview.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // 如果有弹出菜单，点击其它地方时，关闭菜单
                if (m_popupWindow.isShowing()) {
                    m_popupWindow.dismiss();
                }
                return false;
            }
        });

        // 点击Item时调用
        applistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // 如果有弹出菜单，点取ListView，关闭菜单
                if (m_popupWindow.isShowing()) {
                    m_popupWindow.dismiss();
                }

                // 显示弹出菜单
                m_popupWindow.showAtLocation(applistview, Gravity.BOTTOM, 0, 0);

                final PackageManager pManager = getPackageManager();

                TextView selectedapptv = (TextView) popupmenu.findViewById(R.id.selectedapptv);
                TextView selectedappvertv = (TextView) popupmenu.findViewById(R.id.selectedappvertv);
                ImageView selectedappiv = (ImageView) popupmenu.findViewById(R.id.selectedappiv);

                // getItemId returns the position, so id indexes applist directly.
                selectedapptv.setText(applist.get((int) id).getName());

                try {
                    // The icon and version name come from PackageManager at tap time, not from the
                    // stored icon.
                    selectedappiv.setImageDrawable(pManager.getApplicationIcon(applist.get((int) id).getPackageName()));
                    selectedappvertv.setText(pManager.getPackageInfo(applist.get((int) id).getPackageName(), 0).versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    // A package that is gone shows the default icon and no version.
                    selectedappiv.setImageResource(R.drawable.icon);
                    selectedappvertv.setText("");
                }

                // Captured so the button listeners made below act on the row that was tapped.
                final long packint = id;

                // The same four buttons are reused for every tap; each setOnClickListener call
                // replaces the listener left by the previous tap.
                Button cancelbtn = (Button) popupmenu.findViewById(R.id.cancelbtn);
                Button uninstallbtn = (Button) popupmenu.findViewById(R.id.uninstallbtn);
                Button openbtn = (Button) popupmenu.findViewById(R.id.openbtn);
                Button sharebtn = (Button) popupmenu.findViewById(R.id.sharebtn);

                // 点击取消按钮的监听器,取消弹出菜单
                cancelbtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // 点击时，关闭弹出菜单
                        if (m_popupWindow.isShowing()) {
                            m_popupWindow.dismiss();
                        }
                    }
                });

                // 点击卸载按钮的监听器,卸载应用程序
                uninstallbtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // 点击时，关闭弹出菜单
                        if (m_popupWindow.isShowing()) {
                            m_popupWindow.dismiss();
                        }

                        // Remembered so that onResume, after the uninstaller returns, can check
                        // whether the package was really removed, since the user may cancel the
                        // prompt.
                        uninstalledapplist = (int) packint;

                        // ACTION_DELETE with a "package:" URI opens the system uninstall prompt
                        // for that package.
                        Uri packageURI = Uri.parse("package:" + applist.get((int) packint).getPackageName());
                        Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
                        startActivity(intent);
                    }
                });

                // 点击分享按钮的监听器,分享应用程序的下载链接
                sharebtn.setOnClickListener(new View.OnClickListener() {
                    // 分享内容
                    private String sharewords;

                    @Override
                    public void onClick(View view) {
                        // 点击时，关闭弹出菜单
                        if (m_popupWindow.isShowing()) {
                            m_popupWindow.dismiss();
                        }

                        // 激活分享窗口
                        final Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, applist.get((int) packint).getName());

                        // 为分享窗口准备内容
                        sharewords = "https://play.google.com/store/apps/details?id=" + applist.get((int) packint).getPackageName();

                        // Title for the system chooser that lets the user pick an app to share
                        // with.
                        final String Sharewith = (String) getText(R.string.shareto);
                        intent.putExtra(Intent.EXTRA_TEXT, sharewords);

                        // 弹出选择分享方式的窗口
                        Intent chooser = Intent.createChooser(intent, Sharewith);
                        startActivity(chooser);
                    }
                });

                // 点击打开按钮的监听器,打开应用程序
                openbtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // 点击时，关闭弹出菜单
                        if (m_popupWindow.isShowing()) {
                            m_popupWindow.dismiss();
                        }

                        // 创建新的Intent
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);

                        // Lists every launcher activity on the device and starts each one whose
                        // package matches the tapped app; if none matches, nothing starts.
                        List<ResolveInfo> acts = pManager.queryIntentActivities(intent, 0);
                        for (int i = 0, size = acts.size(); i < size; i++) {

                            ResolveInfo ri = acts.get(i);

                            if (applist.get((int) packint).getPackageName().equals(ri.activityInfo.packageName)) {
                                intent.setClassName(applist.get((int) packint).getPackageName(), ri.activityInfo.name);
                                // 在新任务中启动，并清除其上方的Activity
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // 启动应用程序
                                startActivity(intent);
                            }
                        }

                    }
                });

            }
        });

        // 设置ListView里的图像
        getIconImages();

        // One listener serves the title, sort and search buttons and branches on the view id.
        View.OnClickListener vhandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.titlebtn:
                        // 点击标题按钮时，结束该Activity
                        finish();
                        break;
                    case R.id.sortbybtn:
                        // 当正在更新SORTBY COLUMN列表时，禁止再使用列表的SORT BY功能
                        if (sortbyclick) {
                            // 如果选择了SORT_BY列的排序
                            DbTool db = new DbTool(applistsearch.this);

                            // 切换升序/降序
                            if (OrderBy.contains("desc")) {
                                OrderBy = OrderBy.replace("desc", "");
                            } else {
                                OrderBy = OrderBy + " desc";
                            }

                            // 重新初始化applist
                            applist = new ArrayList<AppInfo>();

                            // 按关键字查询数据，只列出搜索到的应用
                            Cursor cursor = db.queryAppListTableByAppName(OrderBy, SearchWords);
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                do {
                                    String name = cursor.getString(1);
                                    String packageName = cursor.getString(2);
                                    long date = cursor.getLong(3);
                                    long codeSize = cursor.getLong(4);
                                    long dataSize = cursor.getLong(5);

                                    AppInfo app = new AppInfo(null, name, packageName, date, codeSize, dataSize);

                                    // 初始化所有的数据
                                    applist.add(app);
                                } while (cursor.moveToNext());
                            }
                            cursor.close();

                            // 关闭数据库
                            db.close();

                            // 设置Adapter
                            appadapter = new MyAdapter();
                            applistview.setAdapter(appadapter);

                            // 设置ListView里的图像
                            getIconImages();
                        }
                        break;
                    case R.id.searchbtn:
                        // 如果有弹出菜单，点取ListView，关闭菜单
                        if (m_popupWindow.isShowing()) {
                            m_popupWindow.dismiss();
                        }
                        // 如果选择了SEARCH列表
                        Intent intent = new Intent(applistsearch.this, search.class);
                        // Request code 1 is the one that onActivityResult matches.
                        applistsearch.this.startActivityForResult(intent, 1);
                        break;
                    default:
                        break;
                }
            }
        };

        // 设置监听器
        titlebtn.setOnClickListener(vhandler);
        sortbybtn.setOnClickListener(vhandler);
        searchbtn.setOnClickListener(vhandler);
    }

    // 重载方法,用于实现从搜索窗口返回参数
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 is handled; a search that returns without RESULT_OK leaves the list as it
        // is.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    SearchWords = data.getStringExtra(SearchWordsReturn);

                    // A new list takes the results, as the icon thread may still be reading the old one.
                    applist = new ArrayList<AppInfo>();

                    // 访问数据库，按关键字查询数据
                    DbTool db = new DbTool(this);
                    // Passes the current OrderBy, so the chosen sort order stays in place for the
                    // new keyword.
                    Cursor cursor = db.queryAppListTableByAppName(OrderBy, SearchWords);
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            AppInfo app = new AppInfo(null, // icon
                                    cursor.getString(1), // name
                                    cursor.getString(2), // packageName
                                    cursor.getLong(3), // date
                                    cursor.getLong(4), // codeSize
                                    cursor.getLong(5)); // dataSize
                            // 初始化所有的数据
                            applist.add(app);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();

                    // 关闭数据库
                    db.close();

                    // 设置Adapter
                    appadapter = new MyAdapter();
                    applistview.setAdapter(appadapter);

                    // 设置ListView里的图像
                    getIconImages();
                }
                break;
            default:
                break;
        }
    }

    /**
     * For each app, looks the package up in the icon table. On a miss it takes the icon from
     * PackageManager and stores it as a PNG blob; on a hit it decodes the stored blob. Clearing
     * sortbyclick first blocks sorting until the thread posts message 2.
     */
    private void getIconImages() {
        sortbyclick = false;
        // The thread keeps to the list it was started for; a search or an uninstall puts a new list in the field.
        final List<AppInfo> applist = this.applist;
        new Thread() {
            @Override
            public void run() {
                PackageManager pManager = getPackageManager();

                DbTool db = new DbTool(applistsearch.this);

                for (int i = 0; i < applist.size(); i++) {
                    Drawable appicon = null;
                    Cursor cursor = db.queryAppIconTable(applist.get(i).getPackageName());
                    try {

                        // Cache miss: the icon is read from the installed package and saved, so
                        // the next load can decode it from the database.
                        if (cursor.getCount() == 0) {
                            appicon = pManager.getApplicationIcon(applist.get(i).getPackageName());
                            // 获取icon的位图
                            Bitmap bm = DbTool.getIconBitmap(appicon);

                            // 输出到byte流
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality value 100 has no effect on the
                            // stored bytes.
                            bm.compress(Bitmap.CompressFormat.PNG, 100, baos);

                            ContentValues values = new ContentValues();
                            values.put("icon", baos.toByteArray());
                            values.put("package", applist.get(i).getPackageName());
                            db.insertAppIconTable(values);

                        } else {
                            // 从ICON TABLE里把ICON图标取得出来
                            cursor.moveToFirst();
                            // Column 0 of the icon-table cursor holds the image blob.
                            byte[] iconblob = cursor.getBlob(0);
                            Bitmap bm = BitmapFactory.decodeByteArray(iconblob, 0, iconblob.length);
                            appicon = new BitmapDrawable(getResources(), bm);
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    cursor.close();

                    if (appicon == null) {
                        appicon = getResources().getDrawable(R.drawable.icon);
                    }

                    // The icon is set from the background thread, and the adapter reads it on the
                    // UI thread after message 1.
                    applist.get(i).setIcon(appicon);
                    // One refresh per app, so icons appear in the list one by one as they load.
                    sendMsg(1);
                }
                db.close();
                sendMsg(2);
            }
        }.start();
    }

    /**
     * Messages go to imghandler, which is created with the activity on the UI thread, so
     * handleMessage runs there and may touch views.
     */
    private void sendMsg(int flag) {
        Message msg = new Message();
        msg.what = flag;
        imghandler.sendMessage(msg);
    }

    private Handler imghandler = new Handler() {

        // 接收到消息后处理
        @Override
        public void handleMessage(Message msg) {
            // Message 1 redraws the list with the icons loaded so far; message 2 means every icon
            // is loaded and enables sorting.
            switch (msg.what) {
                case 1:
                    appadapter.notifyDataSetChanged();
                    break;
                case 2:
                    sortbyclick = true;
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Reads the applist field on every call, so it always shows whatever list the field holds at
     * that moment.
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return applist.size();
        }

        @Override
        public Object getItem(int pos) {
            // Returns the position itself, not the AppInfo.
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates a new row view on every call.
            View view = LayoutInflater.from(applistsearch.this).inflate(R.layout.list_item, null);

            ImageView appicon = (ImageView) view.findViewById(R.id.appicon);

            TextView appname = (TextView) view.findViewById(R.id.appname);
            TextView appsize = (TextView) view.findViewById(R.id.appsize);
            TextView appdate = (TextView) view.findViewById(R.id.appdate);

            if (applist.get(position).getIcon() == null) {
                appicon.setImageResource(R.drawable.icon);
            } else {
                appicon.setImageDrawable(applist.get(position).getIcon());
            }

            // Only the code size is shown. Example: 5,242,880 bytes / 1024 / 1024 = 5.0, shown as
            // "5.00 MB".
            float appsizemb = applist.get(position).getCodeSize() / (float) 1024 / 1024;

            String appsizestr = String.format("%.2f", appsizemb);

            appname.setText(applist.get(position).getName());
            appsize.setText(appsizestr + " MB");
            
            // Shows the date without the time, treating the stored date as milliseconds since the
            // epoch.
            int flagsDate = DateUtils.FORMAT_SHOW_DATE;

            String appdatestr = DateUtils.formatDateTime(applistsearch.this, applist.get(position).getDate(), flagsDate);

            appdate.setText(appdatestr);

            // The column the list is sorted by is shown in bold green.
            if (OrderBy.contains("appdate")) {

                appdate.setTextColor(Color.rgb(116, 152, 39));
                appdate.getPaint().setFakeBoldText(true);
            }

            if (OrderBy.contains("appsize")) {

                appsize.setTextColor(Color.rgb(116, 152, 39));
                appsize.getPaint().setFakeBoldText(true);
            }

            return view;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs when the activity comes back, for example from the uninstall prompt started by the
        // menu.
        if (uninstalledapplist > -1) {
            final PackageManager pManager = getPackageManager();

            try {
                // The icon lookup serves as a check that the package exists: it throws
                // NameNotFoundException once the package is gone.
                pManager.getApplicationIcon(applist.get(uninstalledapplist).getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // 应用已被卸载，先记下包名再从列表和数据库中删除
                String removedPackage = applist.get(uninstalledapplist).getPackageName();
                // Removing from a copy leaves any list still held by an icon thread unchanged.
                applist = new ArrayList<AppInfo>(applist);
                applist.remove(uninstalledapplist);
                appadapter.notifyDataSetChanged();
                DbTool db = new DbTool(this);
                db.deleteAppIconTable(removedPackage);
                db.deleteAppListTable(removedPackage);
                db.close();
            }

            // Reset whether or not the app was removed, so a later resume does not check it again.
            uninstalledapplist = -1;
        }

    }

    // 设置音量的控制
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys change the music stream and show the volume bar, and the key is
        // consumed. Back closes the popup first if it is open; every other key goes to the default
        // handling.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // 下-1
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // 上+1
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!m_popupWindow.isShowing()) {
                result = super.onKeyDown(keyCode, event);
            } else {
                m_popupWindow.dismiss();
                // Back with the menu open closes only the menu, and the activity stays open.
                result = false;
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }
}
