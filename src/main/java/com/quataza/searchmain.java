/*
 * Search screen that loads saved past search words from the database into a list, lets the user
 * tap one to refill the text box, and looks up app entries by the entered name. On a match it
 * records the word with the current time, opens applistsearch with sort key, title and word as
 * extras, then closes itself; otherwise it shows a not-found toast. The searchwords list backs the
 * adapter, and the db and cursor fields are reused by the load step and the search click handler.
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

public class searchmain extends Activity {
	private Button searchbtn;
	private Button backbtn;
	private EditText searchwordstext;
	private DbTool db;
	private Cursor cursor;
	private ListView searchwordlistview;
	private MyAdapter appadapter;
	/**
	 * History words, filled once in onCreate in the cursor's row order; the adapter reads them by
	 * position.
	 */
	private List<String> searchwords = new ArrayList<String>();
	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		//窗口数据初始化
		searchwordlistview = (ListView) this.findViewById(R.id.searchwordlistview);
		searchbtn = (Button) this.findViewById(R.id.searchbtn);
		backbtn = (Button) this.findViewById(R.id.backbtn);
		searchwordstext = (EditText) this.findViewById(R.id.searchwordstext);

		// 创建广告
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_ID"); // use your
		// AdMob_id
		// 添加广告布局
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.admainLayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		//加载数据
		db = new DbTool(searchmain.this);
		cursor = db.querySearchWordsAppTable();	
		// The do-while body reads a row before moveToNext is checked, so an empty cursor must be
		// skipped here.
		if (cursor.getCount()>0) {
			cursor.moveToFirst();
			do {
				// Only column 0 is read, giving one word per row.
				searchwords.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		// The cursor and database are closed right after loading; the list holds the strings.
		cursor.close();
		db.close();
		appadapter = new MyAdapter();
		searchwordlistview.setAdapter(appadapter);
		
		backbtn.setOnClickListener(new View.OnClickListener() {// 监听返回按钮事件
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		
		searchbtn.setOnClickListener(new View.OnClickListener() {//监听搜素按钮
					public void onClick(View v) {
						// Blank or whitespace-only input does nothing; the same trimmed text feeds
						// the query, the saved record and the extra.
						if (!searchwordstext.getText().toString().trim().equals("")) {
							InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
							if (imm.isActive()) {
								imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0); // 隐藏键盘
							}
							db = new DbTool(searchmain.this);
							cursor = db.queryAppListTableByName(searchwordstext.getText().toString().trim());
							// The word is saved to history only when at least one app row matches,
							// so a term with no match leaves history unchanged.
							if (cursor.getCount() > 0) {
								cursor.close();
								// Milliseconds since the epoch, stored beside the word.
								long timemm = System.currentTimeMillis();
								db.insertSearchWordsAppTable(
										searchwordstext
												.getText()
												.toString()
												.trim(), timemm);
								Intent intent = new Intent(searchmain.this,
									applistsearch.class);
								Bundle parabundle = new Bundle();
								// applistsearch receives three extras: "orderby", "title" from the
								// byname string, and "searchwords".
								parabundle.putString("orderby", "apporder");
								String bywhat = (String) searchmain.this
										.getText(R.string.byname);
								parabundle.putString("title", bywhat);
								parabundle.putString("searchwords",
										searchwordstext.getText().toString().trim());// 搜索的词
								intent.putExtras(parabundle);
								startActivity(intent);
								// Finishing here means going back from the results skips this
								// screen.
								finish();
							} else {
								cursor.close();
								db.close();
								CharSequence notfind = searchmain.this
										.getText(R.string.notfind);
								Toast.makeText(searchmain.this, notfind,
										Toast.LENGTH_LONG).show();
							}

						}
					}
				});

		searchwordlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {//历史纪录选择事件
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// getItemId returns the position, so id indexes searchwords directly.
						searchwordstext.setText(searchwords.get((int)id));
					}
				});

	}

	/**
	 * getItem returns the position itself rather than the word.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return searchwords.size();
		}

		@Override
		public Object getItem(int pos) {

			return pos;
		}

		@Override
		public long getItemId(int pos) {

			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row view is inflated on each call instead of reusing convertView.
			View view = LayoutInflater.from(searchmain.this).inflate(R.layout.list_item_search, null);
			TextView searchwordtv = (TextView) view.findViewById(R.id.searchwordtv);
			searchwordtv.setText(searchwords.get(position));
			return view;
		}
	}

}
