/*
 * Keeps an app launcher's data in one SQLite database: the installed-app list, app icons,
 * most-used apps and past search words. Each method opens the database through the helper and
 * builds SQL by string concatenation. Text values are put inside single quotes with each quote
 * doubled. Write methods mostly close the database when they finish. Query methods return an open
 * cursor, and the caller must close it. App-list records come in as text split on "=WA=" into
 * eight columns and are inserted as one batch inside a single transaction.
 */
package com.quataza;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * The constructor opens or creates the database on first use. The helper's onCreate and onUpgrade
 * run no statements.
 */
public class DbTool extends SQLiteOpenHelper{
	private static final String DATABASE_NAME = "appdb";//数据库名称
	private static final int DATABASE_VERSION = 1;//数据库版本
	private static final String AppListTable = "applist";//应用信息数据表
	private static final String AppIconTable = "appicon";//应用图标数据表
	private static final String MostUsedAppTable = "mostusedapp";//最常用应用
	private static final String SearchWordsAppTable = "searchwords";//应用搜索词条
	
	public DbTool(Context context) {
		//打开或者创建数据库
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	//创建数据库时执行的操作
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	//升级数据库时执行的操作
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public void deleteAppListTable(){//删除应用信息数据表所有记录
    	SQLiteDatabase db = getWritableDatabase();
		String sqlstr="delete from "+AppListTable;
		db.execSQL(sqlstr); 
		db.close();
	}
	public void deleteAppListTableByType(String type){//删除应用信息数据表特定类型记录
    	SQLiteDatabase db = getWritableDatabase();
		// type is added without quotes, so it must be numeric text; for example "1" gives "where
		// apptype=1".
		String sqlstr="delete from "+AppListTable+" where apptype="+type;
		db.execSQL(sqlstr); 
		db.close();
	}
	
	public void deleteAppListTable(String packagename){//删除应用信息数据表特定记录
    	SQLiteDatabase db = getReadableDatabase();
		// Doubling quotes turns a'b into 'a''b'. String.valueOf turns a null package name into the
		// text "null", so no NullPointerException is thrown.
		String sqlstr="delete from "+AppListTable+" where apppackage='"+String.valueOf(packagename).replace("'", "''")+"'";
		db.execSQL(sqlstr); 
		db.close();
	}
	
	/**
	 * Each record must split into at least eight parts. Fewer parts throw
	 * ArrayIndexOutOfBoundsException and abandon the whole batch.
	 */
	public void insertAppListTable(String [] fieldsvalue){
		//插入应用信息数据表文本数据，每条记录各字段以"=WA="分隔
		SQLiteDatabase db = getWritableDatabase();
		String[] DataElement=null;
		String SqlStr="";
		String[] TableElement={"appid","appname","apppackage","appdate","appsize",
				"appdatasize","apptype","apporder"};
		
		db.beginTransaction();//开启事务
		try {
		for(int j=0;j<fieldsvalue.length;j++){
			SqlStr="insert into "+AppListTable+"(";
			// split drops trailing empty strings, so a record whose last fields are empty yields
			// fewer than eight parts.
			DataElement=fieldsvalue[j].split("=WA=");
			for(int i=0;i<TableElement.length;i++){
				SqlStr=SqlStr+TableElement[i]+",";
			}
			// Removing the trailing comma gives "insert into applist(appid,...,apporder) values(".
			SqlStr=SqlStr.substring(0, SqlStr.length()-1)+") values(";
			// Each branch closes the current value and opens the next one, so only appname,
			// apppackage and apporder are quoted. For example
			// "7=WA=Maps=WA=com.x=WA=5=WA=10=WA=2=WA=1=WA=3" gives
			// values(7,'Maps','com.x',5,10,2,1,'3'). The unquoted fields must be numeric text.
			for(int i=0;i<TableElement.length;i++){
				if(i==0){
					SqlStr=SqlStr+DataElement[i].replace("'", "''")+",'";
				}
				if(i==1){
					SqlStr=SqlStr+DataElement[i].replace("'", "''")+"','";
				}
				if(i==2){
					SqlStr=SqlStr+DataElement[i].replace("'", "''")+"',";
				}
				if(i==3){
					SqlStr=SqlStr+DataElement[i].replace("'", "''")+",";
				}
				if(i==4){
					SqlStr=SqlStr+DataElement[i].replace("'", "''")+",";
				}
				if(i==5){
					SqlStr=SqlStr+DataElement[i].replace("'", "''")+",";
				}
				if(i==6){
					SqlStr=SqlStr+DataElement[i].replace("'", "''")+",'";
				}
				if(i==7){
					SqlStr=SqlStr+DataElement[i].replace("'", "''")+"',";
				}
			}
			// Removes the comma after apporder's closing quote and ends the statement.
			SqlStr=SqlStr.substring(0, SqlStr.length()-1)+");";
			db.execSQL(SqlStr);  	        
		}
		// Only reached after every record has run, so either all rows are committed or none are.
		db.setTransactionSuccessful();//标记事务成功
		} finally {
			// A failing record ends the transaction without committing it.
			db.endTransaction();//结束事务
		}
	}
	
	/**
	 * Only the first fieldsnumber records are inserted. A value larger than the array length
	 * throws and commits nothing.
	 */
	public void insertAppListTable(String [] fieldsvalue,int fieldsnumber){
		//插入应用信息数据表前fieldsnumber条文本数据
		SQLiteDatabase db = getWritableDatabase();
		String[] DataElement=null;
		String SqlStr="";
		String[] TableElement={"appid","appname","apppackage","appdate","appsize",
				"appdatasize","apptype","apporder"};
		
		db.beginTransaction();//开启事务
		try {
		for(int j=0;j<fieldsnumber;j++){
			SqlStr="insert into "+AppListTable+"(";
			DataElement=fieldsvalue[j].split("=WA=");
			for(int i=0;i<TableElement.length;i++){
				SqlStr=SqlStr+TableElement[i]+",";
			}
			SqlStr=SqlStr.substring(0, SqlStr.length()-1)+") values(";
			for(int i=0;i<TableElement.length;i++){
				if(i==0){
					SqlStr=SqlStr+DataElement[i].replace("'", "''")+",'";
				}
				if(i==1){
					SqlStr=SqlStr+DataElement[i].replace("'", "''")+"','";
				}
				if(i==2){
					SqlStr=SqlStr+DataElement[i].replace("'", "''")+"',";
				}
				if(i==3){
					SqlStr=SqlStr+DataElement[i].replace("'", "''")+",";
				}
				if(i==4){
					SqlStr=SqlStr+DataElement[i].replace("'", "''")+",";
				}
				if(i==5){
					SqlStr=SqlStr+DataElement[i].replace("'", "''")+",";
				}
				if(i==6){
					SqlStr=SqlStr+DataElement[i].replace("'", "''")+",'";
				}
				if(i==7){
					SqlStr=SqlStr+DataElement[i].replace("'", "''")+"',";
				}
			}
			SqlStr=SqlStr.substring(0, SqlStr.length()-1)+");";
			db.execSQL(SqlStr);  	        
		}
		db.setTransactionSuccessful();//标记事务成功
		} finally {
			// A failing record ends the transaction without committing it.
			db.endTransaction();//结束事务
		}
	}
	
	public Cursor queryMostUsedAppTable(){
		
		SQLiteDatabase db = getReadableDatabase();
		// Returns every column and row with no ordering clause.
		Cursor cursor=db.query(MostUsedAppTable, null, null, null, null, null, null);
		return cursor;
	}
	
	public Cursor querySearchWordsAppTable(){
		
		SQLiteDatabase db = getReadableDatabase();
		// Sorting by time descending puts the most recent search first.
		Cursor cursor=db.query(SearchWordsAppTable, null, null, null, null, null, "time desc");
		return cursor;
	}
	
	public void insertSearchWordsAppTable(String words,long time){
		SQLiteDatabase db = getReadableDatabase();
		// No column list is given, so the table's columns must be, in order, the words and then a
		// numeric time.
		String sql="insert into "+SearchWordsAppTable+" values('"+words.replace("'", "''")+"',"+Long.toString(time)+")";
		db.execSQL(sql);
		db.close();
	}
	
	public Cursor queryAppListTable(String byorder){//查询应用数据表所有记录，byorder为排序条件
		
		SQLiteDatabase db = getReadableDatabase();
		// byorder is used as the ORDER BY text. A null value leaves the row order unspecified.
		Cursor cursor=db.query(AppListTable, null, null, null, null, null, byorder);
		return cursor;
	}
	
	
	public Cursor queryAppListTableByName(String appname){//按应用名称模糊查询应用数据表，按apporder排序
		
		SQLiteDatabase db = getReadableDatabase();
		// Matches the name anywhere in appname. A % or _ typed by the user acts as a LIKE
		// wildcard.
		Cursor cursor=db.query(AppListTable, null, "appname like '%"+appname.replace("'", "''")+"%'", null, null, null, "apporder");
		return cursor;
	}
	
	public Cursor queryAppListTable(String byorder,String type){//查询应用数据表特定类型记录，byorder为排序条件
		
		SQLiteDatabase db = getReadableDatabase();
		// As with the delete by type, type must be numeric text.
		Cursor cursor=db.query(AppListTable, null, "apptype="+type, null, null, null, byorder);
		return cursor;
	}
	
	public Cursor queryAppListTableByAppName(String byorder,String searchwords){//按应用名称模糊查询应用数据表，byorder为排序条件
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor=db.query(AppListTable, null, "appname like '%"+searchwords.replace("'", "''")+"%'", null, null, null, byorder);
		return cursor;
	}
	
	public String queryAppName(String packagename){//按包名查询应用名称，未找到时返回空串
		
		SQLiteDatabase db = getReadableDatabase();
		String wheresql = "apppackage='"+String.valueOf(packagename).replace("'", "''")+"'";
		Cursor cursor=db.query(AppListTable, null, wheresql, null, null, null, null);
		String appname="";
		// When several rows match, only the first one is read.
		if(cursor.getCount()>0)
		{
			cursor.moveToFirst();
			// Index 1 is the table's second column, read by position rather than by name.
			appname=cursor.getString(1);
			cursor.close();
		}
		else{
			cursor.close();
		}	
		return appname;
	}
	
	public String queryMostUsedAppTable(String packagename){//按包名查询最常用应用数据表第二列，未找到时返回空串
		
		SQLiteDatabase db = getReadableDatabase();
		String wheresql = "apppackage='"+String.valueOf(packagename).replace("'", "''")+"'";
		Cursor cursor=db.query(MostUsedAppTable, null, wheresql, null, null, null, null);
		String appname="";
		if(cursor.getCount()>0)
		{
			cursor.moveToFirst();
			appname=cursor.getString(1);
			cursor.close();
		}
		else{
			cursor.close();
		}	
		return appname;
	}
	
	public static Bitmap getIconBitmap(Drawable icon){//取得图标位图，存为PNG前使用
		if(icon instanceof BitmapDrawable){
			return ((BitmapDrawable) icon).getBitmap();
		}
		// An adaptive or vector launcher icon has no bitmap, so it is drawn into one at its own size.
		Bitmap bm = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		// A drawable draws only inside its bounds, and a new drawable's bounds are empty, so
		// without this call nothing would be painted.
		icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		icon.draw(canvas);
		return bm;
	}
	
	/**
	 * The keys in values must be column names of the icon table.
	 */
	public void insertAppIconTable(ContentValues values){//插入应用图标数据表
    	SQLiteDatabase db = getReadableDatabase();
    	db.insert(AppIconTable, null, values);
    	db.close();
	}
	
	public void insertMostUsedAppTable(ContentValues values){//插入最常用应用数据表
    	SQLiteDatabase db = getReadableDatabase();
    	db.insert(MostUsedAppTable, null, values);
    	db.close();
	}
	
	public void deleteMostUsedAppTable(){//删除最常用应用数据表所有记录
    	SQLiteDatabase db = getReadableDatabase();
		String sqlstr="delete from "+MostUsedAppTable;
		db.execSQL(sqlstr); 
		db.close();
	}
	
	public void deleteAppIconTable(String packagename){//删除应用图标数据表特定记录
    	SQLiteDatabase db = getReadableDatabase();
		// The icon table's key column is named package, not apppackage as in the other tables.
		String sqlstr="delete from "+AppIconTable+" where package='"+String.valueOf(packagename).replace("'", "''")+"'";
		db.execSQL(sqlstr); 
		db.close();
	}
	
	public void deleteMostUsedAppTable(String packagename){//删除最常用应用数据表特定记录
    	SQLiteDatabase db = getReadableDatabase();
		String sqlstr="delete from "+MostUsedAppTable+" where apppackage='"+String.valueOf(packagename).replace("'", "''")+"'";
		db.execSQL(sqlstr); 
		db.close();
	}
	
	/**
	 * Returns an open cursor over the matching rows, which the caller must close.
	 */
	public Cursor queryAppIconTable(String packagename){//查询应用图标数据表特定记录
    	SQLiteDatabase db = getReadableDatabase();
    	String wheresql = "package='"+String.valueOf(packagename).replace("'", "''")+"'";
    	Cursor cursor=db.query(AppIconTable, null, wheresql, null, null, null, null);
    	return cursor;
	}
}
