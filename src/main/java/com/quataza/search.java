/*
 * Lets the user type a search word, next to a banner ad and a list of past words read from the
 * search-words table. A non-blank trimmed word is checked with queryAppListTableByName; on a match
 * it is stored with the current time and returned to the caller as a result extra, otherwise a
 * toast says nothing was found. Tapping a past word copies it into the text field.
 */
package com.quataza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class search extends Activity {
	private ListView searchwordlistview;
	private MyAdapter appadapter;
	private List<String> searchwords = new ArrayList<String>();
	private Button searchbtn;
	private Button backbtn;
	private EditText searchwordstext;
	private Cursor cursor;
	private DbTool db;
	private AdView adView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search);

		searchwordlistview = (ListView) findViewById(R.id.searchwordlistview);
		searchbtn = (Button)findViewById(R.id.searchbtn);
		backbtn = (Button)findViewById(R.id.backbtn);
		searchwordstext = (EditText)findViewById(R.id.searchwordstext);
		
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.admainLayout);
		layout.addView(adView);

		adView.loadAd(new AdRequest());

		db = new DbTool(this);
		// Column 0 of each search-words row is the word, listed in the cursor's order.
		cursor = db.querySearchWordsAppTable();
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				searchwords.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		
		appadapter = new MyAdapter();
		searchwordlistview.setAdapter(appadapter);

		backbtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				finish();	
			}
		});
		
		searchbtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				// Blank or whitespace-only input does nothing; every later use takes the trimmed
				// text.
				if(!searchwordstext.getText().toString().trim().equals("")){
					InputMethodManager imm = (InputMethodManager)arg0.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
					if(imm.isActive()){ 
						imm.hideSoftInputFromWindow(arg0.getApplicationWindowToken(), 0);} 	
					
					db = new DbTool(search.this);
					cursor = db.queryAppListTableByName(searchwordstext.getText().toString().trim());
					// Any matching app counts as a hit; the cursor is used only for its row count.
					if(cursor.getCount()>0){
						
						cursor.close();
						long timemm = System.currentTimeMillis(); 
						// The word is stored with the current time in milliseconds since the
						// epoch.
						db.insertSearchWordsAppTable(searchwordstext.getText().toString().trim(),timemm);
						
				    	// The launching intent is reused as the result, so it carries its original
				    	// extras plus the word under SearchWordsReturn.
				    	Intent resultIntent = getIntent();
				    	resultIntent.putExtra(SearchWordsReturn, searchwordstext.getText().toString().trim());
				    	setResult(RESULT_OK, resultIntent);  
				    	finish();
					}else{
						
						cursor.close();
						db.close();
						CharSequence notfind =  getText(R.string.notfind);
						Toast.makeText(search.this,notfind , Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		
		searchwordlistview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				// arg3 equals the position because getItemId returns it; the word is only filled
				// in, not searched.
				searchwordstext.setText(searchwords.get((int)arg3));				
				
			}
		});
		
	}
	
	   /**
	    * Extra key under which the found word is returned to the caller.
	    */
	   private static final String SearchWordsReturn = "SearchWords";
	   
	private class MyAdapter extends BaseAdapter {

		public int getCount() {
			return searchwords.size();
		}

		public Object getItem(int pos) {
			return pos;
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			// A new row view is inflated on every call; convertView is not reused.
			View view = LayoutInflater.from(search.this).inflate(
					R.layout.list_item_search, null);			
			TextView searchwordtv = (TextView) view.findViewById(R.id.searchwordtv);
			
			searchwordtv.setText(searchwords.get(position));
			
			return view;
		}
	}

}
