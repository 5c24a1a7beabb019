/*
 * Shows a set of feed pages in a swipeable pager, with a thin position bar under it and a side
 * drawer of links. On a fresh launch with no "feed" extra, RegisterTask first gets a device id
 * from the service, stores it under "username", registers for GCM and schedules a repeating alarm.
 * Display is the shared reload path. It starts GetCategoryTask to load the pages and
 * GetDrawerItems to load the drawer entries. Each task reads a cached JSON file when offline or
 * not refreshing, and otherwise calls the service URL and saves a 200 response to that file. The
 * loaded pages go to FeedFragmentPagerAdapter, and UpdatePage redraws the bar, title and action
 * bar colour for the focused page.
 */
package com.jalsazo.engagelibrary;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.jalsazo.android.data.FeedItem;
import com.jalsazo.android.data.RowItem;
import com.jalsazo.android.helper.EngageLog;
import com.jalsazo.android.helper.FeedItemHelper;
import com.jalsazo.android.rest.Connectivity;
import com.jalsazo.android.rest.RestClient;
import com.jalsazo.engagelibrary.constants.CoreConstants;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The methods getActionBarHelper, called here without a qualifier, come from the base classes, as
 * does the support fragment manager used by the pager adapter.
 */
public class MainActivity extends EngageLibrary
{        
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private FeedFragmentPagerAdapter mMyFragmentPagerAdapter;
	private ViewPager mViewPager;
	public int menuFeedItem;
	/**
	 * Recreated on every Display call. UpdatePage and onBackPressed read its FocusedPage as the
	 * index into feedItems.
	 */
	private CapitaPageChangeListener myPageChangeListener;
	/**
	 * Null until the first GetCategoryTask returns a non-empty result. Holds the pages in pager
	 * order, so an index here is also a pager position.
	 */
	private FeedItem[] feedItems;
	/**
	 * The strip container that UpdatePage empties and refills on each call.
	 */
	private LinearLayout navbar;
	/**
	 * Dismissed by GetCategoryTask.onPostExecute when set. Nothing in this class assigns it.
	 */
	public ProgressDialog dialog = null;
	/**
	 * The "feed" intent extra. Null or empty selects the default home feed, named "0" on disk. It
	 * also decides which drawer entry is highlighted.
	 */
	private String homeFeed = null;
	
	/**
	 * Scans every page and compares its Text exactly. Each match calls setCurrentItem with smooth
	 * scrolling, so if several pages share the title the last one wins. Requires feedItems to be
	 * loaded.
	 */
	public void moveToPage(String page)
	{		
		boolean found = false;
    	for (int i=0;i<feedItems.length;i++)
    	{
			if (feedItems[i].Text.contentEquals(page)) 
			{
				found = true;
				mViewPager.setCurrentItem(i, true);
			}
    	}
    	if (found == false)
			Toast.makeText(this, "Not found", Toast.LENGTH_SHORT).show();
	}
	

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed()
	{
		// On any page after the first, Back returns to page 0 by its title instead of leaving. If
		// a later page has the same Text as page 0, moveToPage ends on that later page.
		if (myPageChangeListener.FocusedPage > 0)
			moveToPage(feedItems[0].Text);
		else super.onBackPressed();
	}	
	
	/**
	 * Draws the position bar as up to three strips: a black strip spanning the pages before the
	 * focused one, a highlighted strip one page wide, and a black strip for the pages after it.
	 * Then it sets the title and the action bar colour. It does nothing before Display has created
	 * the listener.
	 */
	@SuppressLint("NewApi")
	public void UpdatePage()
	{    
		if (myPageChangeListener != null)
		{			
			int index = myPageChangeListener.FocusedPage;
			
			// Cleared first so repeated calls replace the strips instead of stacking new ones
			// beside the old.
			navbar.removeAllViews(); 
			
			if (feedItems != null)
			{    
		    	if (feedItems.length > 1)
		    	{
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(0, 0, 0, 0);
					
					final float scale = getResources().getDisplayMetrics().density;
					// 3dp converted to pixels and rounded to nearest. For example, density 2.0
					// gives 6.5, which becomes 6.
					int height = (int) (3 * scale + 0.5f);
					// Integer division can leave the strips short of the screen, so the loop below
					// rounds the width up. Example: 1080 px and 7 pages give 154, and 154*7=1078
					// is short, so width becomes 155 (total 1085).
					int width = getResources().getDisplayMetrics().widthPixels / feedItems.length;
					while (width * feedItems.length < getResources().getDisplayMetrics().widthPixels) width++;
					
					// With WRAP_CONTENT params the minimum width sets each strip's size. For index
					// 2 the left strip spans two page widths.
					if (index > 0)
					{
						LinearLayout lwLeft = new LinearLayout(this);
						lwLeft.setMinimumHeight(height);
						lwLeft.setMinimumWidth(width * index);								
						lwLeft.setBackgroundColor(getResources().getColor(R.color.black));
						
						navbar.addView(lwLeft, lp);
					}
					
					LinearLayout lwPosition = new LinearLayout(this);
					lwPosition.setMinimumHeight(height);
					lwPosition.setMinimumWidth(width);
					lwPosition.setBackgroundColor(getResources().getColor(R.color.enhanced_text_color));
	
					navbar.addView(lwPosition);
					
					// The right strip covers the remaining pages. For example, index 2 of 7 leaves
					// 4 widths.
					if (index < feedItems.length -1)
					{
						LinearLayout lwRight = new LinearLayout(this);
						lwRight.setMinimumHeight(height);
						lwRight.setMinimumWidth(width * (feedItems.length - index - 1));								
						lwRight.setBackgroundColor(getResources().getColor(R.color.black));
						navbar.addView(lwRight, lp);
					}
		    	}
		    	
				if (feedItems.length > index) this.setTitle(feedItems[index].Text);

				// A BackColor of -1 leaves the action bar colour as it is. From Honeycomb on, the
				// native ActionBar is tinted; on older versions the compat bar view is tinted.
				if (feedItems[index].BackColor != -1)
				{
				    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				    {
   				    	ActionBar bar = getActionBar();
   				    	bar.setBackgroundDrawable(new ColorDrawable(feedItems[index].BackColor));	
				    } else
				    {
						View viewBar = findViewById(R.id.actionbar_compat);
						viewBar.setBackgroundDrawable(new ColorDrawable(feedItems[index].BackColor)); 
				    }
				}
			}			        
		}
	}

	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        //check if its first time user is opening App
		super.onCreate(savedInstanceState);
        // Must come before Display, which looks up the pager, nav bar and error views in this
        // layout.
        setContentView(R.layout.main1);     
        // orgRef and headerColor reach CoreConstants only when orgRef is set. The menu and dialogs
        // read the organisation name from CoreConstants.orgRef.
        if (orgRef != null)
        {
	        CoreConstants.orgRef = orgRef;
	        CoreConstants.headerColor = headerColor;
        }
        
        //Assign the HOME FEED url to String
        homeFeed = getIntent().getStringExtra("feed");
       
        /******** Initialization for WelcomeGuideActivity ********/
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean firstTime = mPreferences.getBoolean("firstTime", true);
        
        // the welcome guide is not shown on start
        firstTime = false;
        
		if (firstTime){
			
			//start Welcome Guide Activity
			Intent i_first = new Intent(this, WelcomeGuideActivity.class);
			startActivity(i_first);
		    //Update the shared preferences with firstTime(boolean) variable 
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("firstTime", false);
			editor.commit();
		}
        /******** ENDING SEGMENT OF WelcomeGuideActivity ********/
        
        
		if (savedInstanceState == null && homeFeed == null) 
		{
			// Registration runs only on a fresh launch without a "feed" extra. An activity
			// recreated from saved state, or one opened for a specific feed, skips it. The string
			// argument is never read.
			RegisterTask task = new RegisterTask();
	        task.execute(new String[]{""});        
		}				
		
		// Passing false lets the page and drawer tasks use their cached files. The tasks'
		// onPostExecute runs on the main thread after onCreate returns, so mDrawerLayout and
		// mDrawerToggle are assigned by the time those callbacks touch them.
		Display(false);
	
		//Main Navigation icon
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The open and close callbacks are empty, so the toggle only drives the home-icon state
		// and opening or closing the drawer.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) 
		{
            @Override
            public void onDrawerClosed(View view) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }
		};
		
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
	}
   	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
   	
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the toggle icon in step after rotation or other configuration changes handled by
        // this activity.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
	
	/**
	 * Called from RegisterTask's background thread. checkDevice and checkManifest throw when the
	 * device or manifest does not support GCM. The catch prints the error and skips registration.
	 * With no stored registration id it starts GCM registration, which finishes asynchronously.
	 * Otherwise the existing id is sent to the server by RegisterAndroidDeviceTask.
	 */
	private void registerNotifications(Context currentContext)
	{				
		try
		{
			// GCM needs API level 8 (Froyo) or later, so older devices never register.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			{
				
				try 
				{   
				      GCMRegistrar.checkDevice(getApplicationContext());   
				      GCMRegistrar.checkManifest(getApplicationContext());      
				      final String regId = GCMRegistrar.getRegistrationId(currentContext);
				      if (regId.equals("")) 
				      {       
				         // Automatically registers application on startup.      
				         GCMRegistrar.register(currentContext, "YOUR_GCM_SENDER_ID");       
				         GCMRegistrar.getRegistrationId(currentContext);  
				      } 
				      else 
				      {      
				         // Device is already registered on GCM, register it with the server.      
							Handler h = new Handler(Looper.getMainLooper());
							h.post(new Runnable() 
							{
								public void run()
								{          		
								}
							});

							// Receives the context passed in, not the activity, so it can run
							// without holding the activity.
							RegisterAndroidDeviceTask worker = new RegisterAndroidDeviceTask();
							worker.SetContext(currentContext);
							worker.execute(regId);
				      }     
				 }
				 catch (Exception e)
				 { 
					 e.printStackTrace();
				 }
			}
		}	
		finally
		{
			
		}		
	}
	

    /**
     * Resets the screen to its loading state and creates a fresh GetCategoryTask and page
     * listener. It turns on the refresh spinner and then starts both the page and drawer tasks.
     * Pass true to have the page task skip its cache while connected.
     */
    @SuppressLint("NewApi")
	public void Display(boolean refresh)
    {
		// Re-read on each call so a reload after reset or refresh keeps the same feed.
		homeFeed = getIntent().getStringExtra("feed");
		
		navbar = (LinearLayout) this.findViewById(R.id.pagernavbar);  
		
		View viewError = findViewById(R.id.linearLayoutError);
		View viewPager = findViewById(R.id.pager);
		View viewNavBar = findViewById(R.id.pagernavbar);
		// The error layout stays visible and the pager stays hidden until
		// GetCategoryTask.onPostExecute swaps them.
		viewError.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.GONE);
		viewNavBar.setVisibility(View.GONE);
		
    	getCategoryTask = new GetCategoryTask();
    	// The refresh mode reaches the task through this field. doInBackground reads only
    	// params[1], so the first and third execute arguments have no effect.
    	getCategoryTask.Refresh = refresh;
    	    	
        mViewPager = (ViewPager) findViewById(R.id.pager);
        myPageChangeListener = new CapitaPageChangeListener(this);
        mViewPager.setOnPageChangeListener(myPageChangeListener);
     
        // Turned off again in GetCategoryTask.onPostExecute.
        getActionBarHelper().setRefreshActionItemState(true);
        
        if (refresh)
        {	
        	// if Engage Pages is Refresh
        	if (homeFeed != null && homeFeed.length() > 0)
        		getCategoryTask.execute(new String[]{"%20", homeFeed, "true"});	
        	else
        		getCategoryTask.execute(new String[]{"%20", "%20", "true"});
        	       	
        }else
        {
        	//else its just a normal Engage pages
        	if (homeFeed != null && homeFeed.length() > 0)
        		getCategoryTask.execute(new String[]{"%20", homeFeed});
        	else
        		getCategoryTask.execute(new String[]{"%20", "%20"});
        	
        }
        
        
        // The drawer list is rebuilt on every Display. Its Context field must be set before
        // execute, because doInBackground passes it to Connectivity and RestClient.
        GetDrawerItems task = new GetDrawerItems();
        task.Context = this;
        task.execute(new String[] {});
    }

   
    /**
     * Holds the running page load. onPostExecute sets it back to null.
     */
    private GetCategoryTask getCategoryTask = null;
    
    /**
     * Loads the page list for one feed and returns it as FeedItems, or null on failure. Feedback
     * carries a one-off connection message to show as a toast.
     */
    private class GetCategoryTask extends AsyncTask<String, Void, FeedItem[]> 
    {
    	public boolean Refresh = false;
    	public String Feedback = null;
    	
        @Override
        protected FeedItem[] doInBackground(String... params) 
        {
        	String response = null;
        	FeedItem[] feedItems = null;
        	try 
        	{   
        		String feed;
        		// The "%20" placeholder means the default feed, which is requested and cached as
        		// "0", so it is stored in Engagehome/0.json.
        		if (!params[1].equals("%20")) feed = params[1]; else feed = "0";
       			File file = RestClient.GetFile(feed + ".json", "Engagehome", MainActivity.this);
       			// isConn is true on any connection, and isFast records whether it is a fast one.
       			boolean isFast = Connectivity.isConnectedFast(getApplicationContext());
       			boolean isConn = isFast;
       			if (!isConn) isConn = Connectivity.isConnected(getApplicationContext());
               	// The cache is used only when the file exists and the device is offline or Refresh
               	// is false. Offline, the file is always loaded. Online without refresh, it is
               	// loaded unless the connection is fast and RestClient.FileAged reports the file
               	// aged. Example: fast, not refreshing and aged leaves response null, so the page
               	// list is fetched over the network.
               	if (file.exists() && (!isConn | !Refresh))
               	{
               		if (!isConn) response = RestClient.LoadFile(file);
               		else if (!isFast | !RestClient.FileAged(file)) 
               		{
               			response = RestClient.LoadFile(file);
               		}
               	} 
                
                if (response == null  || response.equals(""))
                {                
    	        	String url = getResources().getString(R.string.service_url);	    	        	
    	        	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    				// The device id written by RegisterTask. While it is empty no request is sent,
    				// and the code falls through to the cache fallback below.
    				String android_id = preferences.getString("username", "");
    				if (isConn)
    				{
    		        	RestClient restClient = new RestClient(5000);    		        	
		        		if (android_id.length() > 0)
		        		{	        			
		    	        	ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		    	   	        headers.add(new BasicNameValuePair("deviceid", android_id));	    	        
		        			// The feed short name goes in the query string, with the device id as
		        			// a header.
		        			restClient.Execute(RestClient.RequestMethod.GET, url + "/GetFeedsShortNameHTML" + "?feed=" + feed + "&platform=app", headers, null);	        		
		        			if (restClient.responseCode == 200)
	    	    	        {
		        				response = restClient.response;	        				
	    	    				// Only a 200 response is cached. Any other status leaves response
	    	    				// null.
	    	    				RestClient.SaveFile(file, response, getBaseContext());
	    	    	        }
    	        		}
    				}
    				
                    if (response == null)
                    {
               			// EngageApplication.failedConnection is process-wide, so only the first
               			// failure sets Feedback while the flag stays set.
               			if (!EngageApplication.failedConnection)
               			{
               				EngageApplication.failedConnection = true;
               				Feedback = "Unable to connect to server.";
               			}        
               			// Falls back to the cached file even when Refresh caused it to be skipped
               			// above.
               			if (file.exists()) response = RestClient.LoadFile(file);
                    } 
                }
                
	    	    if (response != null)
	    	    	if (response.length() > 0)
	    	        {
			    	    // The response is a JSON array with one object per page, each converted by
			    	    // FeedItemHelper.
			    	    JSONArray pages = new JSONArray(response);
			    	    feedItems = new FeedItem[pages.length()];
		            	for (int i=0;i<pages.length();i++)
		            	{
		            		feedItems[i] = FeedItemHelper.BuildFeedItemShortName(pages.getJSONObject(i));		            		
		            	}
		            	
		            	// An empty array deletes the cache file so the next load goes back to the
		            	// network.
		            	if (feedItems.length == 0 && file.exists())
		            		file.delete();
	    	        }
	    	        
	    		} catch (Exception e1) {
	    			EngageLog.LogError(e1);
				}

    		return feedItems;
        }

        @Override        
        protected void onPostExecute(FeedItem[] feedItems) 
        {
        	// Stops the spinner even when the activity is finishing.
        	getActionBarHelper().setRefreshActionItemState(false);
		    if(!MainActivity.this.isFinishing())
		    {
	        	getCategoryTask = null;			
				if (dialog != null) dialog.dismiss();
						
				View viewError = MainActivity.this.findViewById(R.id.linearLayoutError);
				View viewPager = MainActivity.this.findViewById(R.id.pager);
				View viewNavBar = MainActivity.this.findViewById(R.id.pagernavbar);
				
				// With no pages, every content view is hidden and an alert is shown. Both its OK
				// button and cancelling it close the activity.
				if (feedItems == null || feedItems.length == 0)
				{
					
					viewError.setVisibility(View.GONE);
					viewPager.setVisibility(View.GONE);
					viewNavBar.setVisibility(View.GONE);
					
		
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage("No pages found. Check your internet connection.")
						.setIcon(R.drawable.ic_launcher)
			            .setTitle(getResources().getString(R.string.app_name))
			            .setOnCancelListener(new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface dialog) {
								MainActivity.this.finish();
							}
			            	
			            })
						.setPositiveButton("OK", new DialogInterface.OnClickListener()
						   {
				               public void onClick(DialogInterface dialog, int id)
				               {
				            	   MainActivity.this.finish();
				               }
						    }
				       );
					
					builder.show();
				} else
				{
					viewError.setVisibility(View.GONE);
					viewPager.setVisibility(View.VISIBLE);
					viewNavBar.setVisibility(View.VISIBLE);
					
					// Stored on the activity so UpdatePage, moveToPage and onBackPressed see the
					// new list.
					MainActivity.this.feedItems = feedItems;
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String android_id = preferences.getString("username", "");  
					mMyFragmentPagerAdapter = new FeedFragmentPagerAdapter(getSupportFragmentManager(), 
							MainActivity.this.feedItems, android_id);
		
					// A limit equal to the page count keeps every page's fragment alive on both
					// sides, so swiping never rebuilds a page.
					mViewPager.setOffscreenPageLimit(mMyFragmentPagerAdapter.getCount());
					mViewPager.setAdapter(mMyFragmentPagerAdapter);			        			        
					
					// Draws the bar and title for the listener's current index.
					UpdatePage();
				}
				// Shown whether or not pages were found.
				if (Feedback != null) Toast.makeText(MainActivity.this, Feedback, Toast.LENGTH_SHORT).show();
		    }
        }
     }

    /**
     * Copied to CoreConstants in onCreate when set. GetDrawerItems builds its URL from this field
     * directly, so if it is null that call throws, the catch records the message, and the drawer
     * ends up empty and locked.
     */
    public String orgRef = null;
    public int backColor = Color.WHITE;
    /**
     * Copied to CoreConstants.headerColor together with orgRef.
     */
    public int headerColor = 0;
    /**
     * Gets or confirms the device id in the background and returns it in a one-element array, or
     * null on failure. With no stored "username" it calls GetDeviceId, sending a homepage header
     * unless orgRef is "Engage". On a 200 it stores GetDeviceIdResult and registers notifications.
     * With an id already stored, it only registers notifications.
     */
    private class RegisterTask extends AsyncTask<String, Void, String[]> 
    {
        protected String[] doInBackground(String... urls) 
        {    	
        	        	
        	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());  
			RestClient restClient = new RestClient(600000);
    		String url = getResources().getString(R.string.service_url);

			String android_id = preferences.getString("username", "");
	        if (android_id.length() == 0)
	        {
	    		try 
	    		{
		    	    // A null CoreConstants.orgRef throws here. The exception is printed, null is
		    	    // returned, and onPostExecute shows the failure dialog.
		    	    if (!CoreConstants.orgRef.equalsIgnoreCase("Engage"))
		    	    {
	    		        ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
	    		        headers.add(new BasicNameValuePair("homepage", CoreConstants.orgRef));
						restClient.Execute(RestClient.RequestMethod.GET, url + "/GetDeviceId", headers, null);
		    	    } else
		    	    {
						restClient.Execute(RestClient.RequestMethod.GET, url + "/GetDeviceId", null, null);
		    	    }
	   	        							
		   	        if (restClient.responseCode == 200)
	    	        {
	    				JSONObject json = new JSONObject(restClient.response);
	    				android_id = json.getString("GetDeviceIdResult");
	    				// On platforms where AsyncTask.execute runs tasks one at a time, the
	    				// GetCategoryTask that Display starts after this task sees the stored id.
	    				preferences.edit().putString("username", android_id).commit();
	    				
	    				//Register through GCM
	    				registerNotifications(getApplicationContext());
	    				
	    				return new String[] { android_id };
	    	        }
	    		} catch (Exception e) {
					e.printStackTrace();
				}
	    		} else
	    		{
	    			registerNotifications(getApplicationContext());
	    			return new String[] { android_id };
	    		}
	    		
	        	return null;
        }

        /**
         * Treats a null result, an empty array or an empty id as failure. On success it sets an
         * RTC_WAKEUP alarm that broadcasts to AlarmReceiver 5 seconds from now and then every 15
         * seconds.
         */
        @Override
        protected void onPostExecute(String[] result) 
        {
    		boolean failed = false;
        	if (result == null) failed = true;
        	else if (result.length == 0) failed = true;
        	else if (!result[0].equals("")) 
        	{
        		 AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		         Intent myIntent = new Intent(MainActivity.this, AlarmReceiver.class);
		         // The same request code and intent give an equal PendingIntent, so a later
		         // registration replaces this alarm instead of adding a second one.
		         PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, 780, myIntent, 0);
		         long t = System.currentTimeMillis();
		         alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, t + 5000, 15000, pendingIntent);	
        	} else
        	{
        		failed = true;
        	}
        		
        	// The failure dialog cannot be cancelled, and its only button closes the activity.
        	if (failed)
        	{
        		AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(MainActivity.this);
            	String title = CoreConstants.orgRef;
            	aboutBuilder.setMessage("Cannot connect register with " + CoreConstants.orgRef + " server.")
		        .setIcon(R.drawable.ic_launcher)
		        .setTitle(title)
		        .setPositiveButton("Close", new DialogInterface.OnClickListener()
		        {
		               public void onClick(DialogInterface dialog, int id) {
		            	   MainActivity.this.finish();
		               }
		        }
		        ).setCancelable(false); 
		        aboutBuilder.show();	   
        	}
        }
    }
    
    /**
     * Sends urls[0] in the RegisterAndroidDevice path, with the stored id as the deviceid header,
     * and returns the raw response. It returns null when no id is stored or any exception occurs.
     */
    @SuppressLint("NewApi")
	private class RegisterIdTask extends AsyncTask<String, Void, String> 
    {
        protected String doInBackground(String... urls) 
        {    	
        	try {
	        	String xml = null;
	        	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());  
	    		String url = getResources().getString(R.string.service_url);
	    		String android_id = preferences.getString("username", "");  
	    		if (android_id.length() > 0)
	    		{        			
	    			RestClient restClient = new RestClient(600000);    		
		        	ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		   	        headers.add(new BasicNameValuePair("deviceid", android_id));	    	        
		        	restClient.Execute(RestClient.RequestMethod.GET, url + "/RegisterAndroidDevice/" + urls[0], headers, null);
		        	xml = restClient.response;
	    		}		        		        	
	    		return xml;
        	} catch (Exception e) {

	        	return null;
	    	}
        }
    }
   
		
    /**
     * Loads the drawer entries as a raw JSON string from Feeditems/drawer.json or from
     * GetDrawerItems/<orgRef>. It returns null when neither source yields data.
     */
    private class GetDrawerItems extends AsyncTask<String, Void, String> 
    {
    	public String Feedback = null;
    	public Context Context = null;
    	
    	@Override
        protected String doInBackground(String... params) 
        {
        	String response = null;
            boolean isConn = Connectivity.isConnectedFast(Context);
            if (!isConn) isConn = Connectivity.isConnected(Context);
            	
        	// refresh is true only while CoreConstants.refreshTime is still 0. The timestamp is
        	// then set, so later runs use an existing drawer.json whenever one is present.
        	boolean refresh = false;
        	if (CoreConstants.refreshTime == 0) refresh = true;
        	CoreConstants.refreshTime = System.currentTimeMillis();  
        		
        	File file = RestClient.GetFile("drawer.json", "FeedItems", Context);
        	try 
        	{        	
               	// As in GetCategoryTask, the file is used when offline or not refreshing, but here
               	// with no age check.
               	if (file.exists() && (!isConn | !refresh))
               	{
               		response = RestClient.LoadFile(file);
               	} 
                
                if (response == null)
                {
            		if (isConn)
            		{
            			RestClient restClient = new RestClient(5000); 
            		
            			String url = getResources().getString(R.string.service_url);

						ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
						// The header sends the literal "%20", not the stored device id.
						String deviceId = "%20";
						headers.add(new BasicNameValuePair("deviceid", deviceId));
						// Spaces in orgRef are encoded, so "My Org" becomes "My%20Org" in the
						// path.
						restClient.Execute(RestClient.RequestMethod.GET, url + "/GetDrawerItems/" + orgRef.replace(" ", "%20"), headers, null);
	    	        							
						if (restClient.responseCode == 200)
	    	        	{
	    	    			response = restClient.response;
	    	    			RestClient.SaveFile(file, response, Context);
	    	        	}
	    	        	else if (restClient.responseCode == 0)
		            	{
	    	        		Feedback = CoreConstants.orgRef + " services not available. Request timed out.";
                   			if (file.exists()) response = RestClient.LoadFile(file);		        	              				        		   
		            	} else
	    	        	{
	    	        		Feedback = CoreConstants.orgRef + " services not available: Error Code " + String.valueOf(restClient.responseCode);
                   			if (file.exists()) response = RestClient.LoadFile(file);	    	        		
	    	        	}
            		} else
            		{
		            	//Check if a network connection is available
                   		if (!EngageApplication.failedConnection)
                   		{
                 			EngageApplication.failedConnection = true;
                 			Feedback = "Network connection not available.";
                   		}
                   		if (file.exists()) response = RestClient.LoadFile(file);
            		}
                }
    		} catch (Exception e1) {
    			Feedback = e1.getMessage();
			}    		
    		
    		return response;
        }

        /**
         * Builds one RowItem per JSON entry, each holding a single FeedItem with KillStack set. It
         * then fills the drawer list or locks the drawer. A null or empty response gives zero
         * rows.
         */
        @SuppressLint("NewApi")
		@Override        
        protected void onPostExecute(String response) 
        {        	
    	    if(!isFinishing())
    	    {
    	    	try
    	    	{    	    	
    	        	RowItem[] rowItems = new RowItem[0];
    	        	if (response != null)
    	        	{
        	    	    if (response.length() > 0)
        	    	    {
        	    	    	JSONArray entries = new JSONArray(response);
        	            	rowItems = new RowItem[entries.length()];
        	            	for (int i=0;i<entries.length();i++)
        	            	{
        	            		rowItems[i] = new RowItem();
        	            		FeedItem feedItem = FeedItemHelper.BuildFeedItemShortName(entries.getJSONObject(i));
        	            		feedItem.KillStack = true;
        	            		
        	            	    // The entry whose Intent matches homeFeed is tinted light blue and
        	            	    // has its Type cleared, marking it as the current home.
        	            	    if (feedItem.Intent.equals(homeFeed)) {
        	            	    	feedItem.BackColor = getResources().getColor(R.color.lightblue); // highlight the home item
        	            	    	feedItem.Type = null;
        	            	    }
        	            	    // if feedintent is '0' or null or empty
        	            	    else if ((feedItem.Intent.equals("0") || feedItem.Intent.equals("") || feedItem.Intent == null) &&
        	            	    			("0".equals(homeFeed) || "".equals(homeFeed) || homeFeed == null)) {
        	            	    	// Treats "0", "" and null as the same default home on both
        	            	    	// sides. For example, launched without a "feed" extra, the
        	            	    	// entry with Intent "0" is highlighted.
        	            	    	feedItem.BackColor = getResources().getColor(R.color.lightblue); // highlight the home item
        	            	    	feedItem.Type = null;
        	            	    }        	            	    
        	            		rowItems[i].FeedItems.add(feedItem);
        	            		
        	            	}
        	    	    }
        	        }
    	        	
    	        	DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout); 
    	        	
    	        	// With entries, the list is bound and the home-as-up icon is enabled so the
    	        	// toggle can open the drawer.
    	        	if (rowItems.length > 0)
    	        	{
    		            ListView lv = (ListView) findViewById(R.id.left_drawer);
    		            
    		            // Bind data to the ListView.
    		            NewsFeedItemArrayAdapter myarrayAdapter = new NewsFeedItemArrayAdapter(MainActivity.this, rowItems);
    		            lv.setAdapter(myarrayAdapter); 
    		            lv.setTextFilterEnabled(true);
	
    		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
    		            {
    		            	getActionBar().setDisplayHomeAsUpEnabled(true);  
        				    getActionBar().setHomeButtonEnabled(true);		        			    
    		            } else
    		            {
    		            	getActionBarHelper().ShowBackButton(true);
    		            }
    	        	} else
    	        	{
    	        		// With no entries, the drawer is locked shut and the up icon is hidden.
    	        		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    		            
    		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
    		            {
    		            	getActionBar().setDisplayHomeAsUpEnabled(false);  
        				    getActionBar().setHomeButtonEnabled(false);		        			    
    		            } else
    		            {
    		            	getActionBarHelper().ShowBackButton(false);
    		            }
    	        	}
    	    	} catch (JSONException e) {
    	    		// A malformed response discards every parsed entry and disables the drawer
    	    		// layout.
    	    		mDrawerLayout.setEnabled(false);
    	    	}
    	    }        	
        } 
    }
   
    
    /**
     * Static, so it keeps no reference to the activity. It builds each page fragment on demand
     * from the array it was given.
     */
    private static class FeedFragmentPagerAdapter extends FragmentStatePagerAdapter 
    {
    	private FeedItem[] feedItems = null;
    	private String deviceId = null;
    	
        public FeedFragmentPagerAdapter(FragmentManager fm, FeedItem[] feedItems, String deviceId) {
            super(fm);
            this.feedItems = feedItems;
            this.deviceId = deviceId;
        }

        @Override
        public Fragment getItem(int index) 
        {
            // Return information about the requested page.
        	NewsHeadlinesFragment pageFragment = new NewsHeadlinesFragment();
        	// Each fragment receives the page's ID and its HTML Description, and is shown with the
        	// weblist layout.
        	pageFragment.FeedID = feedItems[index].ID;
        	pageFragment.DeviceId = deviceId;
        	pageFragment.HTML = feedItems[index].Description;            	
        	pageFragment.Template = R.layout.weblist;

        	return pageFragment;
        }

        @Override
        public int getCount() 
        {
            // Get the number of pages that should be in the carousel.
            return feedItems.length;
        }
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main, menu);
        // The Connect link and the welcome guide show only when CoreConstants.orgRef is "Engage"
        // or "EngageEvents", which requires orgRef to be non-null. Reset is always hidden.
        MenuItem menuItem = menu.findItem(R.id.itemLinkToConnect);
    	menuItem.setVisible(
    			CoreConstants.orgRef.equals("Engage") | CoreConstants.orgRef.equals("EngageEvents"));//on condition      	
        MenuItem itemIntro = menu.findItem(R.id.menu_welcome);
        itemIntro.setVisible(
    			CoreConstants.orgRef.equals("Engage") | CoreConstants.orgRef.equals("EngageEvents"));        
        itemIntro = menu.findItem(R.id.menu_reset);
        itemIntro.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
  	    // The toggle gets the first chance so the home icon opens and closes the drawer.
  	    if (mDrawerToggle.onOptionsItemSelected(item)) 
        {
    		return true;
    	} 
    	
    	if (item.getItemId() == R.id.menu_reset) 
		{
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage("Reset will clear all data, history and personal details.  Continue?")
		    		.setIcon(R.drawable.ic_launcher)
			        .setTitle("Reset " + CoreConstants.orgRef)
			        .setNegativeButton("Cancel", null)
			        .setPositiveButton("OK", new DialogInterface.OnClickListener()
			        {
			            public void onClick(DialogInterface dialog, int id) {
			            			
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							// Removes the device id along with all RestClient files and image
							// cache, then reloads with refresh.
							preferences.edit().remove("username").commit();			
							RestClient.ClearFiles();
							FileCache fc = new FileCache(getApplicationContext());
							fc.clear();
							Display(true);
			            }
			        });
		    builder.show();
			
		} else if(item.getItemId() == R.id.menu_welcome)
		{
			//start Welcome Guide Activity
			Intent i_welcome = new Intent(this, WelcomeGuideActivity.class);
			startActivity(i_welcome);
			
		} else if (item.getItemId() == R.id.menu_refresh)
    	{   		
    		// SetRefresh is always called. A full reload happens only when no pages have loaded
    		// yet or the first page is showing. On any other page, only SetRefresh runs.
    		RestClient.SetRefresh();

            FragmentStatePagerAdapter pagerAdapter = (FragmentStatePagerAdapter)this.mViewPager.getAdapter();
            
            if (pagerAdapter == null)
            	Display(true);
            else if (mViewPager.getCurrentItem() == 0)
            	Display(true);
        	return true;
    	} else if (item.getItemId() == R.id.itemLinkToConnect)
    	{    		
    		if (Connectivity.isConnected(this))
    		{
    			Intent intentLink = new Intent(this, Subscriptions.class);
    			// Request code 1111 is matched in onActivityResult so that returning with
    			// RESULT_OK reloads the pages.
    			startActivityForResult(intentLink, 1111);
    		}
    		else
    		{
    			AlertDialog.Builder builderSubs = new AlertDialog.Builder(this);
    			builderSubs.setMessage("No internet connection.")
    		        .setIcon(R.drawable.ic_launcher)
    		        .setTitle(CoreConstants.orgRef)
    		        .setPositiveButton("Ok", null);
    			builderSubs.show();
    		}
    	} else if (item.getItemId() == R.id.menu_history)
    	{    		
    		Intent intentHistoryActivity = new Intent(this, HistoryActivity.class);
        	startActivity(intentHistoryActivity);    		
		} else if (item.getItemId() == R.id.menu_settings) 
		{	
			Intent intent = new Intent(this, AccountActivity.class);
			startActivity(intent);	
		} else if (item.getItemId() == R.id.itemAbout) 
		{	
			AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(this);
	        // Stays "Unknown" if the package lookup fails.
	        String version = "Unknown";
	        try {
	                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	                version = pInfo.versionName;
	        } catch (PackageManager.NameNotFoundException e) {}	        
	        String title = "About " + getResources().getText(R.string.app_name); 
	        aboutBuilder.setMessage("Version " + version)
	                .setIcon(R.drawable.ic_launcher)
	                .setTitle(title)
	                .setPositiveButton("Close", null);
			aboutBuilder.show();
		}	
        // Reached by every branch except refresh and the toggle, which return true above.
        return super.onOptionsItemSelected(item);
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Only a successful return from Subscriptions reloads, with refresh. Any other request or
    	// result is ignored.
    	if (requestCode == 1111 && resultCode == RESULT_OK)
    	{
    		Display(true);     				    		
    	}
    }
    
}
