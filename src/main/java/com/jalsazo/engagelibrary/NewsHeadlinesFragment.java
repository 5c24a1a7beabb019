package com.jalsazo.engagelibrary;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalsazo.android.controls.CapitaListView;
import com.jalsazo.android.data.FeedItem;
import com.jalsazo.android.data.RowItem;
import com.jalsazo.android.helper.FeedItemHelper;
import com.jalsazo.android.rest.Connectivity;
import com.jalsazo.android.rest.RestClient;
import com.jalsazo.engagelibrary.constants.CoreConstants;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsHeadlinesFragment  extends Fragment {
	/**
	 * Non-null while a worker exists; Refresh does nothing in that state, and onStop, onCreateView
	 * and onPostExecute clear it.
	 */
	private GetFeedItemsWorker getFeedItemsWorker = null;
	/**
	 * Rebuilt from scratch on every completed fetch and handed to the adapter as an array.
	 */
	private ArrayList<RowItem> rows = null;
	public String DeviceId = null;
	public int Template;
	public String FeedID;
	public String HTML;
	/**
	 * Root of the inflated Template layout; Refresh reads it, so Refresh must not run before
	 * onCreateView.
	 */
	private View targetView;
	
	/**
	 * Every item added by onCreateContextMenu has id 1, so the attached intent is what tells them
	 * apart; returning true marks the selection as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item titled "Remove Pin" never launches anything here, and an item without an intent
		// is ignored.
		if (!item.getTitle().equals("Remove Pin"))
			 if (item.getIntent() != null)
				 startActivity(item.getIntent());
		return true;
	}
	
	@Override
	public void onStop() {
		if(getFeedItemsWorker != null)
		{
			getFeedItemsWorker.cancel(true);
			getFeedItemsWorker = null;
		}
		super.onStop();
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
		// The pressed view's tag must be a FeedItem and the host activity a MainActivity, or the
		// casts throw.
		FeedItem feed = (FeedItem)v.getTag();
		((MainActivity)getActivity()).menuFeedItem = v.getId();
		// A FeedItem with a null Type gets no header and no items.
		if (feed.Type != null)
		{
			menu.setHeaderTitle(feed.Text);
			menu.setHeaderIcon(R.drawable.ic_launcher);
			if (feed.Location != null && !feed.Location.equals(""))
			{
				MenuItem map = menu.add(0, 1, 1, "Show on Map");
				map.setIntent(FeedItemHelper.BuildMapIntent(feed));
			}
			// Events get calendar and email entries; form, page and feed items get only the map
			// entry when they have a location; every other type gets email.
			if (feed.Type.equals("event"))
			{
			  	MenuItem cal = menu.add(0, 1, 1, "Add to calendar");
			    cal.setIcon(android.R.drawable.ic_menu_my_calendar);
			    cal.setIntent(FeedItemHelper.BuildCalendarIntent(feed));
				  	
			   	MenuItem email = menu.add(0, 1, 1, "Email");
			   	email.setIcon(android.R.drawable.ic_menu_send);
			   	email.setIntent(FeedItemHelper.BuildEmailIntent(feed));
			}
			else if (!feed.Type.equals("form") && !feed.Type.equals("page")  && !feed.Type.equals("feed"))
			{
			   	MenuItem email = menu.add(0, 1, 1, "Email");
			   	email.setIcon(android.R.drawable.ic_menu_send);
			   	email.setIntent(FeedItemHelper.BuildEmailIntent(feed));
			}
		}
    }
	
	/**
	 * Starts a reload of the list unless a worker is already pending or the fragment is detached
	 * from its activity.
	 */
	public void Refresh(Context ctxt)
	{
		if(getFeedItemsWorker != null)
			return;
		
	  	EngageLibrary engageLibrary = (EngageLibrary)getActivity();
	
		if (engageLibrary != null)
		{
			engageLibrary.getActionBarHelper().setRefreshActionItemState(true);
			getFeedItemsWorker = new GetFeedItemsWorker();
			getFeedItemsWorker.Context = ctxt;
			// With a WebView layout this finds the WebView, and onPostExecute then takes its
			// WebView branch instead of building rows.
			getFeedItemsWorker.TargetView = targetView.findViewById(R.id.listViewItems);
			if (getFeedItemsWorker.TargetView != null)
			{
		    	LinearLayout wait = (LinearLayout)getView().findViewById(R.id.linearLayoutWait);
		    	if (wait != null)
		    		wait.setVisibility(LinearLayout.VISIBLE);
		    	// The third argument is never read by doInBackground.
		    	getFeedItemsWorker.execute(FeedID, DeviceId,"true");
		 		
			}
		}
	}

	/**
	 * These four values are read back at the top of onCreateView.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Template", Template);
		outState.putString("DeviceId", DeviceId);
		outState.putString("FeedID", FeedID);
		outState.putString("HTML", HTML);
	}
	
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The instance is retained across configuration changes, so the public fields usually
		// survive even without the bundle.
		this.setRetainInstance(true);
		
		if (savedInstanceState != null)
		{  
			Template = savedInstanceState.getInt("Template");
			FeedID = savedInstanceState.getString("FeedID");
			DeviceId = savedInstanceState.getString("DeviceId");
			HTML = savedInstanceState.getString("HTML");
		}
		  
		// A pending worker still points at the old view, so it is cancelled before the new layout
		// is inflated.
		if(getFeedItemsWorker != null)
			getFeedItemsWorker.cancel(true);
		getFeedItemsWorker = null;
		
		targetView = inflater.inflate(Template, container, false);
 		// In the WebView branch this worker is created but never executed, so getFeedItemsWorker
 		// stays non-null and Refresh returns at once until onStop clears it.
 		getFeedItemsWorker = new GetFeedItemsWorker();
 		getFeedItemsWorker.Context = container.getContext();
 		View view = targetView.findViewById(R.id.listViewItems);
 		if (view instanceof WebView)
 		{
 			WebView webView = (WebView)view;
 			webView.setWebViewClient(new WebViewClient() {
		     
				@SuppressWarnings("deprecation")
				@Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) 
		    	{
			    	boolean Override = false;
			    	// mailto:, geo: and tel: links are handed to whatever activity views that
			    	// scheme.
			    	if (url.startsWith("mailto:"))
			    	{
			    		Intent email = new Intent(android.content.Intent.ACTION_VIEW);
			    		email.setData(Uri.parse(url));
			    		getActivity().startActivity(email);
			    		Override = true;
			    	}
			    	else if (url.startsWith("geo:"))
			    	{
			        	Intent searchAddress = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			        	startActivity(searchAddress);
			        	Override = true;
			    	}
			    	else if (url.startsWith("tel:"))
		        	{
		            	Intent searchAddress = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		            	startActivity(searchAddress);
		            	Override = true;
		        	}
			   		else if (url.startsWith("browser:"))
			   		{
			   			url = url.replace("browser:", "");
				     	Intent searchAddress = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				     	startActivity(searchAddress);
				     	Override = true;
			   		}
			    	else if (url.startsWith("engage://"))
			    	{
			    		String data = url.substring(9);
			    		try {
			    			JSONObject json = new JSONObject(data);
		    				String type = json.getString("Type");
		    				String intent = json.getString("Intent");
		    				String id = json.getString("ID");
		    				String text = json.getString("Text");
		    				if (type.equals("feed"))
		    				{
		    					Intent openFeed;
		    					openFeed = new Intent(getActivity(), MainActivity.class);
		    					// A non-empty Intent value names the feed to open; otherwise the
		    					// item's ID is used.
		    					if (intent != null)
		    						if (intent.length() > 0)
		        						openFeed.putExtra("feed", intent);
		    						else
		        						openFeed.putExtra("feed", id);
		    					else
		    						openFeed.putExtra("feed", id);
		        				getActivity().startActivity(openFeed);
		    					Override = true;
		    				}
		    				else if (type.equals("news"))
		    				{
		    					Intent openWebPage = new Intent(getActivity(), WebHostActivity.class);
		        				// The whole JSON payload is URL-encoded into the query together
		        				// with this fragment's FeedID.
		        				String urlPage = "https://www.portal.example/webaccess.aspx?feedid=" + FeedID;
		        				urlPage += "&platform=app&data=" + Uri.encode(data);
		        				openWebPage.setData(Uri.parse(urlPage));
		        				openWebPage.putExtra("url", urlPage);
		        				openWebPage.putExtra("title", text);
		        				getActivity().startActivity(openWebPage);
		        				Override = true;
		    				}
		    				else if (type.equals("page"))
		    				{
		    					((MainActivity)getActivity()).moveToPage(intent);
		    					Override = true;
		    				}
		    				else if (type.equals("form"))
		    				{
		    					Intent openWizard = new Intent(getActivity(), MobileWizardActivity.class);
		        				openWizard.putExtra("formreference", id);
		        				openWizard.putExtra("filetype", "Wizard");
		        				getActivity().startActivity(openWizard);
		        				Override = true;
		    				}
			    			else if (type.equals(""))
			    			{
			    				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			    				builder.setMessage("No action configured.").setIcon(R.drawable.ic_launcher).setTitle("Select Option").setPositiveButton("OK", null);
			    				builder.show();
				                Override = true;
			    			}
				        	else
				        	{
				        		// For webpage links the Intent value is routed by the same
				        		// prefixes as top-level URLs, plus a leading "@" that is stripped
				        		// before opening externally.
				        		if (type.equals("webpage"))
				        		{
				        			if (intent.startsWith("mailto:"))
				        			{
				        				Intent email = new Intent(android.content.Intent.ACTION_VIEW);
				        	    		email.setData(Uri.parse(intent));
				        	    		getActivity().startActivity(email);
				        	    		Override = true;
				        			}
				        			else if (intent.startsWith("geo:"))
				        			{
				        		    	Intent searchAddress = new Intent(Intent.ACTION_VIEW, Uri.parse(intent));
				        		    	startActivity(searchAddress);
				        		    	Override = true;
				        			}
				        			else if (intent.startsWith("tel:"))
				        			{
				        		    	Intent searchAddress = new Intent(Intent.ACTION_VIEW, Uri.parse(intent));
				        		    	startActivity(searchAddress);
				        		    	Override = true;
				        			}
				        			else if (intent.startsWith("browser:"))
				        			{
				        				intent = intent.replace("browser:", "");
				        		     	Intent searchAddress = new Intent(Intent.ACTION_VIEW, Uri.parse(intent));
				        		     	startActivity(searchAddress);
				        		     	Override = true;
				        			}
				        			else if (intent.startsWith("@"))
				     	   			{
				     	   				String urlIntent = intent.substring(1);
				     	   				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlIntent));
				     	   				startActivity(browserIntent);
				     	   			}
				        			else
				        			{
				        				Intent openWebPage = null;
    		    						openWebPage = new Intent(getActivity(), WebHostActivity.class);
										// On URLs under this host the [deviceid] placeholder
										// becomes the stored "username" preference, or an empty
										// string when none is stored.
										if (intent.startsWith("https://www.portal.example/"))
										{
									  		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
									  		String android_id = prefs.getString("username", "");
											intent = intent.replace("[deviceid]", android_id);
										}
			        					openWebPage.setData(Uri.parse(intent));
		        						openWebPage.putExtra("url", intent);
		        						openWebPage.putExtra("title", text);
		        						getActivity().startActivity(openWebPage);
		        	    		    	Override = true;
				        			}
					        		Override = true;
				        		}
				        		else
				        		{
				        			// Every other Type reaches this dialog.
				        			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				        			builder.setMessage("No internet connection.").setIcon(R.drawable.ic_launcher).setTitle("Open Webpage").setPositiveButton("OK", null);
				        			builder.show();
				     		    	Override = true;
				        		}
				        	}
			    		} catch (JSONException e) {
							e.printStackTrace();
							Override = false;
						}
			    	}
			    	else
			    	{
			    		// Any other URL is loaded in this same WebView rather than in a browser.
			    		view.loadUrl(url);
			        	Override = true;
			    	}
			    	return Override;
			    }
		     
		     
			});
 			WebSettings webSettings =  ((WebView) targetView.findViewById(R.id.listViewItems)).getSettings();
 			webSettings.setJavaScriptEnabled(true);
 			webSettings.setPluginsEnabled(true);
 			webSettings.setJavaScriptEnabled(true);
 			// Pages come from the cache when possible, falling back to the network.
 			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
 			webSettings.setLoadsImagesAutomatically(true);
 			webSettings.setUseWideViewPort(true);
 			webSettings.setAppCacheEnabled(true);
 			webSettings.setBuiltInZoomControls(false);
 			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
 				webSettings.setPluginState(WebSettings.PluginState.ON);
 			((WebView) targetView.findViewById(R.id.listViewItems)).setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
 			((WebView) targetView.findViewById(R.id.listViewItems)).setScrollbarFadingEnabled(false);
 			((WebView) targetView.findViewById(R.id.listViewItems)).loadDataWithBaseURL("https://www.portal.example", HTML, "text/html", "UTF-8", null);
 		}
 		else
 		{
     		getFeedItemsWorker.TargetView = targetView.findViewById(R.id.listViewItems);
     		// The wait panel is looked up on the activity because the fragment's own view is not
     		// attached yet.
     		LinearLayout wait = (LinearLayout)getActivity().findViewById(R.id.linearLayoutWait);
     		if (wait != null)
     			wait.setVisibility(LinearLayout.VISIBLE);
	     	((EngageLibrary)getActivity()).getActionBarHelper().setRefreshActionItemState(true);
	     	// Only FeedID and DeviceId are passed; doInBackground reads them as params[0] and
	     	// params[1].
	     	getFeedItemsWorker.execute(FeedID, DeviceId);
 		}
 		return targetView;
	}
	
	/**
	 * doInBackground returns the raw JSON text or null, and Feedback carries a message that
	 * onPostExecute shows as a toast.
	 */
	private class GetFeedItemsWorker extends AsyncTask<String, Void, String> {
		
		public View TargetView;
		public String Feedback = null;
		public Context Context;
		
		@Override
		protected String doInBackground(String... params) {
			// Five seconds, passed to RestClient as 5000 milliseconds.
			int TIMEOUT_SECONDS = 5;
			boolean online = Connectivity.isConnected(getActivity());
			String data = null;
			// One cache file per feed, named from FeedID plus ".json", in the FeedItems folder.
			File file = RestClient.GetFile(params[0] + ".json", "FeedItems", getActivity());
			try
			{
				// The cache is used when offline, or when online and the file is not aged;
				// otherwise data stays null and a download follows.
				if (file.exists())
					if (!online)
						data = RestClient.LoadFile(file);
					else if (!(RestClient.FileAged(file)))
						data = RestClient.LoadFile(file);
				if (data == null)
				{
					if (online)
					{
						RestClient client = new RestClient(TIMEOUT_SECONDS * 1000);
						String url = getResources().getString(R.string.service_url);
						ArrayList<NameValuePair> headers = new  ArrayList<NameValuePair>();
						headers.add(new BasicNameValuePair("deviceid", params[1]));
						client.Execute(RestClient.RequestMethod.GET, url + "/GetFeedItemsShortName/" + params[0], headers, null);
						// Only a 200 response is saved to the cache.
						if (client.responseCode == 200)
						{
							data = client.response;
							RestClient.SaveFile(file, data, getActivity());
						}
						else
						{
							// A response code of 0 is reported as a timeout; on any failure a
							// stale cache file is still used when it exists.
							if (client.responseCode == 0)
							{
								this.Feedback = CoreConstants.orgRef + " services not available. Request timed out.";
	 							if (file.exists())
	 								data = RestClient.LoadFile(file);
							}
							else
							{
								this.Feedback = CoreConstants.orgRef + " services not available: Error Code " + String.valueOf(client.responseCode);
	 							if (file.exists())
	 								data = RestClient.LoadFile(file);
							}
						}
					}
					else
					{
						// EngageApplication.failedConnection is a shared flag, so the offline
						// message is shown only while that flag is still false.
						if (!EngageApplication.failedConnection)
						{
							EngageApplication.failedConnection = true;
							this.Feedback = "Network connection not available.";
						}
						if (file.exists())
							data = RestClient.LoadFile(file);
					}
				}
			}
			catch (Exception ex)
			{
			}
			// Exceptions above are swallowed, so the result is whatever data held when one
			// occurred, possibly null.
			return data;
			
		}

		@SuppressLint("NewApi")
		protected void onPostExecute(String result) {
			// getActivity() must still be non-null here, or the outer catch handles the resulting
			// exception.
			boolean finishing = getActivity().isFinishing();
			try
			{
				if (!finishing)
				{
					// Cleared first so Refresh can start a new worker.
					getFeedItemsWorker = null;
			    	((EngageLibrary)getActivity()).getActionBarHelper().setRefreshActionItemState(false);
					if (Feedback != null)
					    Toast.makeText(getActivity(), Feedback, Toast.LENGTH_SHORT).show();
			        try {
			        	FeedItem[] feedItemsIn = new FeedItem[0];
						// A null or empty result becomes zero items, giving an empty list rather
						// than an error.
						if (result == null || result.length() <= 0)
							feedItemsIn = new FeedItem[0];
						else
						{
				            JSONArray entries = new JSONArray(result);
			            	feedItemsIn = new FeedItem[entries.length()];
				    		for(int i = 0; i < entries.length(); i++)
				    			feedItemsIn[i] = FeedItemHelper.BuildFeedItemShortName(entries.getJSONObject(i));
						}
			    		// The WebView branch ignores the parsed items and loads an empty document
			    		// after reapplying the settings.
			    		if (TargetView instanceof WebView)
			    		{
			    			WebView view = (WebView) TargetView;
			    			if (view != null)
			    			{
			    				String html = "";
			    				WebSettings webSettings =  view.getSettings();
			    				webSettings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
			    				view.setInitialScale(1);
			    				webSettings.setJavaScriptEnabled(true);
			    				webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			    				webSettings.setLoadsImagesAutomatically(true);
			    				webSettings.setUseWideViewPort(true);
			    				webSettings.setAppCacheEnabled(true);
			    				webSettings.setBuiltInZoomControls(false);
			    				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			    					webSettings.setPluginState(WebSettings.PluginState.ON);
			    				view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				    			view.setScrollbarFadingEnabled(false);
			    				view.loadDataWithBaseURL("https://www.portal.example", html, "text/html", "UTF-8", null);
			    			}
			    		}
			    		else
			    		{
			    			CapitaListView lv = (CapitaListView) TargetView;
				    		int indexer = 0;
				    		rows = new ArrayList<RowItem>();
				    		RowItem currentRow = new RowItem();
				    		RowItem topRow = new RowItem();
				    		for(int i = 0; i < feedItemsIn.length; i++)
				    		{					
				    			// Items whose template maps to the category layout are collected
				    			// into topRow, which is later placed first.
				    			boolean IsHeader = (TemplateConverter.GetTemplate(feedItemsIn[i].Template, -1) == R.layout.category);
				    			boolean IsPast = (TemplateConverter.GetTemplate(feedItemsIn[i].Template, -1) == R.layout.category) | IsHeader;
				    			if (IsPast)
				    				topRow.FeedItems.add(feedItemsIn[i]);
				    			else
				    			{
				    				currentRow.FeedItems.add(feedItemsIn[i]);
					    			// A row closes when it reaches the current RowPatterns width
					    			// or holds the last item; indexer then cycles through the
					    			// patterns. With patterns {2,3} and items a..d: [a,b] closes
					    			// at width 2, then c and d fill the next row, which closes
					    			// because d is last.
					    			if ((currentRow.FeedItems.size() == lv.RowPatterns[indexer] || i == feedItemsIn.length - 1))
					    			{
					    				rows.add(currentRow);
					    				if (i < feedItemsIn.length - 1)
					    				{
					    					currentRow = new RowItem();
					    					indexer+=1;
					    					if (indexer > (lv.RowPatterns.length - 1))
						    					indexer = 0;
					    				}
					    				else
					    					while (currentRow.FeedItems.size() < lv.RowPatterns[indexer])
					    					{
					    						FeedItem blankFeedItem = new FeedItem();
					    						blankFeedItem.Template = "Headline";
					    						blankFeedItem.ID = "320000";
					    						currentRow.FeedItems.add(blankFeedItem);
					    					}
					    			}
				    			}
				    		}
				    		// A category as the last item leaves the row being filled open.
				    		if (currentRow.FeedItems.size() > 0 && !rows.contains(currentRow))
				    			rows.add(currentRow);
				    		// Category items go above all grouped rows.
				    		if (topRow.FeedItems.size() > 0)
				    			rows.add(0, topRow);
							LinearLayout wait = (LinearLayout)getView().findViewById(R.id.linearLayoutWait);
					    	if (wait != null)
					    	{
					    		// Hidden only once the rows are built; the catch blocks below also
					    		// hide it so it cannot stay visible after a failure.
					    		wait.setVisibility(LinearLayout.GONE);
			    	    		wait.getParent().requestLayout();
					    	}
					    	((CapitaListView)TargetView).setAdapter(new NewsFeedItemArrayAdapter(Context, rows.toArray(new RowItem[rows.size()]), 2, NewsHeadlinesFragment.this));
			    		}
					} catch (JSONException e) {
				    	LinearLayout wait = (LinearLayout)getView().findViewById(R.id.linearLayoutWait);
				    	if (wait != null)
				    		wait.setVisibility(LinearLayout.GONE);
						e.printStackTrace();
					}
	    		}
			}
			catch (Exception ex)
			{
		    	LinearLayout wait = (LinearLayout)getView().findViewById(R.id.linearLayoutWait);
		    	if (wait != null)
		    		wait.setVisibility(LinearLayout.GONE);
		    	ex.printStackTrace();
			}
		}
	}
}
