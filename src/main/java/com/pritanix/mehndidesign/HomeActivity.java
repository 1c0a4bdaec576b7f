/*
 * Lists records from the local "records" table in a grid. The list covers all records or one
 * category passed as "catId". onCreate sets up the layout for the current orientation, the
 * database, the AQuery cache, ads, analytics and an offline notice, then loads the list.
 * getListingfromDB appends rows to rssItemList and rebinds the adapter, keeping the scroll
 * position. When the query returns no rows, getListingFromService fetches records from the web
 * service, upserts them by serverId and reloads from the database if anything new was inserted.
 */
package com.pritanix.mehndidesign;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends Activity implements AbsListView.OnScrollListener {

	private String TAG = "ULS";
	GridView listView;
	private AQuery aq;
	private SharedPreferences pref;
	private Config config;
	AdView adView;
	private int currentPage = 0;
	/**
	 * The row count of the LIMIT clause; the offset is the current list size.
	 */
	private final int pagelimit = 1500;
	private boolean showFavourite = false;
	/**
	 * 0 means all records. A positive id filters by category and drops paging.
	 */
	private Integer categoryId = 0;
	/**
	 * Grows with each database load, and its size is the offset for the next page.
	 */
	private ArrayList<HashMap<String, String>> rssItemList;

	private DatabaseHandler dbHelper ;
	
	Tracker mTracker;
    Parcelable state;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Both layouts must provide the itemlisting grid and the ad container.
	    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
	    	setContentView(R.layout.app_home_tile);
		}
		else{
			setContentView(R.layout.app_home_tile_landscape);
		}
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		dbHelper = new DatabaseHandler(getApplicationContext());
		config = new Config(this);
		
		listView = findViewById(R.id.itemlisting);
		aq = new AQuery(this);
		// AQuery's cache lives in a "mehndidesign" folder on external storage.
		File ext = Environment.getExternalStorageDirectory();
	   	 
		  File cacheDir = new File(ext, "mehndidesign");
		 
		
        AQUtility.setCacheDir(cacheDir);
		pref = getApplicationContext().getSharedPreferences("mehndidesign", Context.MODE_PRIVATE);

		Intent i = getIntent();
		if(i.hasExtra("catId"))
		categoryId  = i.getIntExtra("catId", 0);

		
		rssItemList = new ArrayList<HashMap<String, String>>() ;
		// rssItemList must exist before this call, because the loader appends to it.
		getListingfromDB();
		initAds();
		
		//Google Tracker
        Tracker t = ((MyApplication) getApplication()).getTracker(
                MyApplication.TrackerName.APP_TRACKER);
		
        t.setScreenName("Home");

        //Send Hit using 
        t.send(new HitBuilders.AppViewBuilder().build()); 
        
        //Display the action bar
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        
		// Only a title suffix and a toast are shown; the listing still comes from the database.
		if (!dbHelper.isNetworkAvailable()) {
			getActionBar().setTitle(
					getString(R.string.app_name) + " - "+ "Offline");
			Toast.makeText(getApplicationContext(),
					"Application running in Offline mode", Toast.LENGTH_LONG).show();
		}
		
		 // Clearing the static sHasPermanentMenuKey flag by reflection makes the action bar show
		 // its overflow menu even on devices with a menu key. Any failure leaves the default
		 // behaviour in place.
		 try {
			   ViewConfiguration viewConfig = ViewConfiguration.get(this);
			   Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			   if(menuKeyField != null) {
			       menuKeyField.setAccessible(true);
			       menuKeyField.setBoolean(viewConfig, false);
			   }
			  } catch (Exception ex) {
			   // Ignore
			  }
	}
	
	/**
	 * Looks for a running service whose class name matches notificationService.
	 */
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (notificationService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	/**
	 * Ads appear only when a "admobFooter" unit id is stored. The smart banner is added to the
	 * R.id.ad container.
	 */
	private void initAds() {
		if (config.getLocal("admobFooter") != null) {

			LinearLayout ll = findViewById(R.id.ad);

			// Create an ad.
			adView = new AdView(this);
			adView.setAdUnitId(config.getLocal("admobFooter").toString());
			adView.setAdSize(AdSize.SMART_BANNER);
			AdRequest adRequest = new AdRequest.Builder().build();
			// The request is skipped only when both the size and the unit id are null.
			if (adView.getAdSize() == null
					&& adView.getAdUnitId() == null) {
				Log.e(TAG, "AdSize" + adView.getAdSize() + " & getAdUnitId:"
						+ adView.getAdUnitId());
			} else {
				Log.e(TAG, "Banner Requested");
				adView.loadAd(adRequest);
			}
			ll.addView(adView);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The banner is resumed after the activity, paused before it, and destroyed before it.
		if (adView != null)
			adView.resume();
	}

	@Override
	public void onPause() {
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.homemenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The action bar's up arrow acts like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
		
	
	public void getListingfromDB(){
		// Any exception is swallowed, leaving the list as it was.
		try {
			// Example: with 0 rows loaded the query ends "limit 0,1500"; after 1500 rows it ends
			// "limit 1500,1500".
			int from = rssItemList == null? 0 : rssItemList.size();
			String q = "select * from records order by serverId DESC limit "+from+","+pagelimit;
			if (categoryId > 0)
				q = "select * from records where category="+categoryId+" order by serverId DESC";
				
			Cursor  cursor =  dbHelper.query(q);
			
			if(cursor!=null){
				// An empty result, including an empty category, triggers a web fetch instead of
				// showing a list.
				if(cursor.getCount() > 0){
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						HashMap<String, String> map = new HashMap<String, String>();
						
						map.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
						map.put("favourite", cursor.getString(cursor.getColumnIndex("favourite")));
						map.put("category", cursor.getString(cursor.getColumnIndex("category")));
						map.put("title", cursor.getString(cursor.getColumnIndex("title")));
						// The grid's "image" value comes from the textlong column.
						map.put("image", cursor.getString(cursor.getColumnIndex("textlong")));
						
						rssItemList.add(map);
						cursor.moveToNext();
					}
					 // The scroll state is saved before the adapter is replaced and restored
					 // afterwards, so rebinding keeps the visible position.
					 state = listView.onSaveInstanceState();
				    	CustomListingAdp adapter = new CustomListingAdp(aq.getContext(), rssItemList);
					
				        listView.setAdapter(adapter);
					
					listView.setOnScrollListener(this);
					listView.onRestoreInstanceState(state);
				}else{
					// Now we need to get the Data from the web Service.
					getListingFromService();
				}
				cursor.close();
			}
		}catch(Exception e){
			
		}
	}
	
	
	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Counts a page each time scrolling stops with the last item visible.
			if (absListView.getLastVisiblePosition() >= absListView
					.getCount() - 1) {
				currentPage++;
			}
		}
	}

	@Override
	public void onScroll(AbsListView absListView, int i, int j, int k) {

	}
	
	public void getListingFromService(){
		
			dbHelper = new DatabaseHandler(getApplicationContext());
			
			int min = 25;
	       	// min=25 is sent as a query parameter; the reply must be a JSON array.
	       	String url = "http://api.feedhost.example/1.2/feedRecords.php?a=YOUR_API_KEY&min="+min;
			aq = new AQuery(getApplicationContext());
		       	aq.ajax(url, JSONArray.class, new AjaxCallback<JSONArray>() {

					@Override
					public void callback(String url, JSONArray json, AjaxStatus status) {
						Boolean newData = false;
						// A null reply, such as on a network error, does nothing.
						if(json != null){
			        		
							// The list is replaced before parsing, so a later reload starts again
							// at offset 0.
							rssItemList = new ArrayList<HashMap<String, String>>() ;
			    			 for (int i = 0; i < json.length(); i++) {
		    			           JSONObject c;
								try {
									c = json.getJSONObject(i);
									
									// Each top-level element holds an "item" array, and each item
									// is mapped to record columns. A JSONException abandons the
									// rest of that element's items.
									JSONArray items = c.getJSONArray("item");
									for(int j=0;j<items.length();j++){
										
										 JSONObject json_itemdata = items.getJSONObject(j);
										 ContentValues map = new ContentValues();
								                map.put("serverId",json_itemdata.getString("id"));
								                map.put("title",json_itemdata.getString("title"));
								                map.put("textlong",json_itemdata.getString("text"));
								                map.put("category",json_itemdata.getString("category"));
								                map.put("seq",json_itemdata.getString("seq"));
								                try {
													// Upserts by serverId with quotes doubled. Only
													// inserts set newData, and a failing item is skipped
													// without stopping the loop.
													Cursor  cursor =  dbHelper.query("select _id from records where serverId='"+json_itemdata.getString("id").replace("'", "''")+"'");
													if(cursor.getCount()==0){
														dbHelper.insert("records", map);
														newData=true;
													}else{
														dbHelper.update("records",map,"serverId='"+map.getAsString("serverId").replace("'", "''")+"'");
													}
													cursor.close();
												} catch (Exception e) {
												}
									}
									
								} catch (JSONException e) {
									e.printStackTrace();
								}
			    			 }
			    			 
				            /**
				             * Reload the list from the database when new records arrived
				             * */
			    			 	if(newData)
			    			 		getListingfromDB();
					        
							return;
						}
						
					}
			        	
			        });
		        
	      
			
	      
	}
	
}
