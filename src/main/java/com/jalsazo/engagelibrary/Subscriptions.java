/*
 * Shows a searchable list of organisations fetched from a REST service and lets the user subscribe
 * to or unsubscribe from them. onCreate and search() start a GetSubscriptionsWorker. It sends the
 * keyword, location and range fields to GetSubscriptions, then fills the list with one row per
 * returned JSON object. Tapping a row either opens a registration wizard, after which the list is
 * searched again, or runs a SubscribeWorker against AddSubscription or RemoveSubscription. Both
 * workers share the progress dialog field and act on their results only while isRunning is true.
 * moveNext and movePrevious step between screens according to the forward value received in the
 * launch extras.
 */
package com.jalsazo.engagelibrary;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalsazo.android.data.FeedItem;
import com.jalsazo.android.data.RowItem;
import com.jalsazo.android.helper.FeedItemHelper;
import com.jalsazo.android.helper.MyLocation;
import com.jalsazo.android.helper.MyLocation.LocationResult;
import com.jalsazo.android.rest.RestClient;
import com.jalsazo.android.rest.RestClient.RequestMethod;
import com.jalsazo.engagelibrary.constants.CoreConstants;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class Subscriptions extends EngageLibrary {

	/**
	 * Progress dialog shared by searches and subscription changes; whichever worker finishes first
	 * dismisses the current one.
	 */
	public ProgressDialog dialog = null;
	/**
	 * Set to 100 once the slide-left entry transition has been used; moveNext passes it on to the
	 * next screen.
	 */
	int animated_counter;
	/**
	 * Read from the launch extras; 1 shows the navigation buttons and makes Next open
	 * GetGoingActivity.
	 */
	int forward = 0;
	/**
	 * True between onStart and onStop; worker results and location callbacks are ignored while it
	 * is false.
	 */
	private boolean isRunning = false;
	private MyLocation myLocation;
	private Button buttonNext, buttonPrevious;
	private int page = 0;
	/**
	 * Non-null while a search started here has not delivered its result, which is how onRestart
	 * knows to search again.
	 */
	private GetSubscriptionsWorker getSubscriptionsWorker = null;
	public ProgressDialog locationDialog = null;
	private SubscribeWorker subscribeWorker = null;

	@Override
	public void onStop()
	{
		// The flag is cleared before the workers are cancelled, so a result already posted is
		// dropped by onPostExecute. Its progress dialog is closed here, and onRestart searches
		// again if a search was cancelled.
		isRunning = false;
		
		if (dialog != null)
		{
			dialog.dismiss();
		}
		
		if (getSubscriptionsWorker != null) {
			getSubscriptionsWorker.cancel(true);
		}
		
		if (subscribeWorker != null)
		{
			subscribeWorker.cancel(true);
		}
		
		super.onStop();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		isRunning = true;
	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();
		// A worker cancelled in onStop never reaches the line in onPostExecute that clears this
		// field, so a non-null value here means the list was never filled.
		if (getSubscriptionsWorker != null)
		{
			search();
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    
    	int itemId = item.getItemId();
    	
	    // Both branches still fall through to the superclass handler.
	    if (itemId == android.R.id.home)
	    {  	
    	    finish();
	    }
	    else if (itemId == R.id.publishermode)
	    {
		    // search() hides this drawer with GONE, so it has to be made visible again before it
		    // can animate open.
		    SlidingDrawer view = (SlidingDrawer) findViewById(R.id.slidingDrawerSubs);
		    view.setVisibility(View.VISIBLE);
		    view.animateOpen();
	    }
	    
	    return super.onOptionsItemSelected(item); 
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
	    MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.subscriptions, menu);
    	
	    return super.onCreateOptionsMenu(menu); 
    }
	
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{		
    	super.onCreate(savedInstanceState); 	    	

    	// Stop things from lifting off the screen
    	this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);    	
    	
    	// Action bar
    	getActionBarHelper().ShowBackButton(true);  
    	setTitle(CoreConstants.orgRef);
    	
    	// Setup animation
		Bundle bun = getIntent().getExtras();

		if(bun!=null) 
		{
			forward = bun.getInt("forward", forward);
			animated_counter = bun.getInt("animated_counter");
		}

		// Example: arriving with forward 1 and animated_counter 0 slides in from the left and sets
		// the counter to 100, so later screens in the flow that receive 100 use the right-slide
		// transition instead.
		if (animated_counter!=100&&forward!=0){overridePendingTransition(R.anim.slideleftin,R.anim.slideleftout);animated_counter=100;}
		else {overridePendingTransition(R.anim.sliderightin,R.anim.sliderightout);}
		
    	// View
    	setContentView(R.layout.subscriptions);

		buttonNext=(Button)findViewById(R.id.buttonNext);
		buttonPrevious=(Button)findViewById(R.id.buttonPrevious);
		buttonNext.setVisibility(View.GONE);
		buttonPrevious.setVisibility(View.GONE);
		
		// Only a forward value of exactly 1 shows Next and Previous; any other value keeps them
		// hidden.
		if (forward==1)
		{	
			buttonNext.setVisibility(View.VISIBLE);
			buttonPrevious.setVisibility(View.VISIBLE);
		}
    	
    	// The chosen label itself, such as "10 miles", is sent as the range parameter; there is no
    	// conversion to a number.
    	String[] items = {"1 mile", "5 miles", "10 miles", "30 miles", "50 miles", "100 miles", "No limit"};
    	Spinner spinner = (Spinner)findViewById(R.id.spinnerRange);

    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
    	        android.R.layout.simple_spinner_item, items);

    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinner.setAdapter(adapter);	
    	spinner.setPrompt("Range");
    	
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());		
    	@SuppressWarnings("unused")
		String previousUsername = settings.getString("username", ""); 
    	
    	// Search when the keyboard's search action is pressed
    	EditText textEditKeywords = (EditText)findViewById(R.id.editTextKeywords);
    	// Lets the keyboard's search key run the same search as the Search button.
    	textEditKeywords.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        	    boolean handled = false;
        	    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        	    	search();
        	        handled = true;
        	    }
        	    return handled;
        	}
    	});
    	
    	// Execute task
    	GetSubscriptionsWorker getSubscriptionsWorker = new GetSubscriptionsWorker();

		ListView listViewOrg = (ListView)findViewById(R.id.listViewOrganisations);
		listViewOrg.setClickable(true);
		
		listViewOrg.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
				
				try
				{
					// The clicked row view is expected to be the CheckBox itself, with its
					// FeedItem stored as the tag. A failed cast or any other exception is caught
					// below and only logged.
					CheckBox checkBox = (CheckBox)view;
					
					if (checkBox != null)
					{
						FeedItem feedItem = (FeedItem)view.getTag();
						
    					SubscribeWorker worker = new SubscribeWorker();
    					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());	
    					String android_id = settings.getString("username", ""); 					
						
    					if (checkBox.isChecked())
    					{
    						// A non-empty Intent value opens the registration wizard instead of
    						// changing the subscription directly. Request code 1111 makes
    						// onActivityResult refresh the list when the wizard returns.
    						if (!feedItem.Intent.equalsIgnoreCase(""))
    						{
    							Intent intent = new Intent(Subscriptions.this, MobileWizardActivity.class);
    							intent.putExtra("formreference", feedItem.ID);
    							intent.putExtra("filetype","Register");
    							startActivityForResult(intent, 1111);
    						}
    						else
    						{
    							dialog = ProgressDialog.show(Subscriptions.this, "Events", "Adding events to " + feedItem.Text + ". Please wait...", true);
								// Arguments by position: endpoint name, device id from the
								// "username" preference, and the organisation's Text as the orgs
								// value.
								worker.execute(new String[]{"AddSubscription", android_id, feedItem.Text});
    						}
    					}
    					else
    					{
							dialog = ProgressDialog.show(Subscriptions.this, "Events", "Removing events to " + feedItem.Text + ". Please wait...", true);
							worker.execute(new String[]{"RemoveSubscription", android_id, feedItem.Text});
    					}
    					
    					// Set for every handled toggle, before the service has answered.
    					Subscriptions.this.setResult(RESULT_OK);
					}
				}
				catch (Exception ex)
				{
					System.out.println("Events: Cannot get the selected index");
				}
			}
		});
		
    	getSubscriptionsWorker.TargetView = listViewOrg;

    	// Shown before execute so that onPostExecute always has a dialog to dismiss.
    	dialog = ProgressDialog.show(this, "Searching", "Please wait...", true);
    	this.getSubscriptionsWorker = getSubscriptionsWorker;
    	getSubscriptionsWorker.execute();
    	
    	// listen for a button click
    	Button buttonSearch = (Button)findViewById(R.id.buttonSearch);
    	if (buttonSearch != null)
    	{
	    	buttonSearch.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {    		

	    		search();
	    		}
	    	});
    	}
    	
    	ImageButton buttonLocationSearch = (ImageButton)findViewById(R.id.imageButtonLocation);
    	if (buttonLocationSearch != null)
    	{
    		buttonLocationSearch.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {    		
		
		    		EditText editTextSearch = (EditText)findViewById(R.id.editTextSearch);		    		
		    		// The found position is written into the search field as "latitude,longitude"
		    		// text, which the next search sends as the location parameter.
		    		Subscriptions.this.findLocation(editTextSearch);
		    		}
		    	});
    	}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any return from the wizard, whatever its result code, triggers a fresh search so the
		// check states match the server.
		if (requestCode == 1111)
		{
			search();
		}
		
	}	
	
	private void findLocation(final EditText editText)
	{		
		LocationResult locationResult = new LocationResult()
				
				{
					@Override
					public void gotLocation(final Location location)
					{
						// The callback is dropped after onStop; otherwise the UI work is posted to
						// the main thread, because the callback's thread is not fixed here.
						if (Subscriptions.this.isRunning)
						{
							Subscriptions.this.runOnUiThread(new Runnable()
							{
								public void run()
								{
									Subscriptions.this.locationDialog.dismiss();
									
									if (location == null) 
									{
								    	AlertDialog.Builder builder = new AlertDialog.Builder(Subscriptions.this);
								    	builder.setMessage("Unable to access location. Check location services are available on your device.")
								    	.setIcon(R.drawable.ic_launcher)
								    	.setTitle(CoreConstants.orgRef + " Wizard").setCancelable(false);
								    	AlertDialog alert = builder.create();
								    	alert.show();  								
									}
									else
									{
										// Example: latitude 51.5 and longitude -0.12 become the
										// text "51.5,-0.12".
										editText.setText(Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude()));
									}
								}
							});
						}
					}
				};

		myLocation = new MyLocation();
		
		// The dialog can be cancelled, and cancelling it closes the whole activity, not just the
		// location lookup.
		locationDialog = ProgressDialog.show(this, "Finding location", "Please wait...", true, true, new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				Subscriptions.this.finish();
			}	
		});
		
		myLocation.getLocation(this, locationResult);
	}	
	
	private void search()
	{
		// Closing and hiding the publisher drawer means each search starts with the list in full
		// view; only the publishermode menu item shows the drawer again.
		SlidingDrawer drawer = (SlidingDrawer)findViewById(R.id.slidingDrawerSubs);
		drawer.animateClose();
		drawer.setVisibility(View.GONE);
		
		EditText searchEditText = (EditText)findViewById(R.id.editTextSearch);
		EditText keywordEditText = (EditText)findViewById(R.id.editTextKeywords);
		
		// Dismiss the keyboard
		if (searchEditText != null)
		{
    		InputMethodManager imm = (InputMethodManager)getSystemService(
    			      Context.INPUT_METHOD_SERVICE);
    			imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);			
		}
		
		if (keywordEditText != null)
		{
    		InputMethodManager imm = (InputMethodManager)getSystemService(
    			      Context.INPUT_METHOD_SERVICE);
    			imm.hideSoftInputFromWindow(keywordEditText.getWindowToken(), 0);			
		}
		
		ListView listViewOrg = (ListView)findViewById(R.id.listViewOrganisations);	
    	// Starts the same way as in onCreate. The field now points to this new worker, so a later
    	// onRestart only repeats the newest search.
    	GetSubscriptionsWorker getSubscriptionsWorker = new GetSubscriptionsWorker();
		getSubscriptionsWorker.TargetView = listViewOrg;
		
    	dialog = ProgressDialog.show(this, "Searching", "Please wait...", true);
    	this.getSubscriptionsWorker = getSubscriptionsWorker;
    	getSubscriptionsWorker.execute();
	}

	/**
	 * Returns the raw JSON text on an HTTP 200 response; any other status code or any exception
	 * gives null, which onPostExecute treats as a connection failure.
	 */
	private class GetSubscriptionsWorker extends AsyncTask<String,Void,String>
	{
		/**
		 * Must be the ListView to fill; onPostExecute casts it.
		 */
		public View TargetView;
		
		@Override
		protected String doInBackground(String... urls)
		{
			String response = null;
			
			try
			{
		         // 30000 is passed to RestClient's constructor unchanged.
		         RestClient restClient = new RestClient(30000);

		         String address = getResources().getString(R.string.service_url);  

				 SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				 // The "username" preference is sent as the device id header, the same value the
				 // subscription calls use.
				 String android_id =  settings.getString("username", ""); 

				 ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
				 headers.add(new BasicNameValuePair("deviceid", android_id));
				 
		         ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		         
				 EditText textViewSearch = (EditText)findViewById(R.id.editTextSearch);
				 EditText textViewKeyword = (EditText)findViewById(R.id.editTextKeywords);
				 EditText textUsername = (EditText)findViewById(R.id.editTextUsername);
				 EditText textPassword = (EditText)findViewById(R.id.editTextPassword);
					
				 Spinner spinnerRange = (Spinner)findViewById(R.id.spinnerRange);		

				 // A missing or empty keyword field is sent as a single space, never as an empty
				 // value; location below is handled the same way. Example: an empty keyword,
				 // "London" and "5 miles" give query " ", location "London" and range "5 miles".
				 if (textViewKeyword == null)
				 {
					 params.add(new BasicNameValuePair("query", " "));
				 }
				 else if (textViewKeyword.getText().toString().length() == 0) 
				 {
					 params.add(new BasicNameValuePair("query", " "));
        		 }
				 else 
				 {	        
					 params.add(new BasicNameValuePair("query", textViewKeyword.getText().toString()));
        		 }									
					
				 if (textViewSearch == null)
				 {
					 params.add(new BasicNameValuePair("location", " "));
				 }
				 else if (textViewSearch.getText().toString().length() == 0)
				 {
					 params.add(new BasicNameValuePair("location", " "));
    			 }
				 else 
				 {	        
					 params.add(new BasicNameValuePair("location", textViewSearch.getText().toString()));
    			 }
				 
				 params.add(new BasicNameValuePair("range", (String)spinnerRange.getSelectedItem()));
				
    			 // Credentials come from the publisher drawer's fields and are sent as headers,
    			 // not as query parameters.
    			 headers.add(new BasicNameValuePair("Username", textUsername.getText().toString()));
				 headers.add(new BasicNameValuePair("Password", textPassword.getText().toString()));
				
				 restClient.Execute(RequestMethod.GET, address + "/GetSubscriptions", headers, params);
				  
				 if (restClient.responseCode == 200)
				 {
					 response = restClient.response;
				 }
			}
			catch (Exception ex)
			{					
			}
			
			return response;
		}		
		
		@Override
		protected void onPostExecute(String result)
		{
			if (Subscriptions.this.isRunning)
			{
				// Cleared only when the result is used, so a result that arrives after onStop
				// leaves the field set and onRestart searches again.
				getSubscriptionsWorker = null;

				if (Subscriptions.this.dialog != null)
				{
					Subscriptions.this.dialog.dismiss();
				}
	
				if (result == null)
				{
					Subscriptions.this.CantConnect();
				}
				else
				{
					
					Subscriptions.this.getActionBarHelper().setRefreshActionItemState(false);
									
					// An empty body from a 200 response leaves the current adapter in place.
					if (result != null && result.length() > 0)
					{
						try {
							JSONArray json;
							json = new JSONArray(result);
							
							// Each JSON object becomes its own RowItem holding a single FeedItem.
							// confirmLink depends on this layout when it maps a checked box back
							// to FeedItems index j.
							RowItem[] feedItemsIn = new RowItem[json.length()];

							for (int i = 0; i < json.length(); i++) { 
								
					    		feedItemsIn[i] = new RowItem();
					    		feedItemsIn[i].FeedItems.add(FeedItemHelper.BuildFeedItem(json.getJSONObject(i)));
							}
				
					        ListView feedListView = (ListView)TargetView;
							feedListView.setAdapter(new NewsFeedItemArrayAdapter(Subscriptions.this, feedItemsIn));
						  
						
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}					
				}
			}			
		}
	}
	
	/**
	 * Takes three strings: the endpoint name, the device id header and the orgs parameter. Any
	 * non-null response body counts as success, whatever the status code.
	 */
	private class SubscribeWorker extends AsyncTask<String,Void,String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			String response = null;
			
			try
			{		
		         RestClient restClient = new RestClient(30000);
				
		         String address = getResources().getString(R.string.service_url);  
		         
		         ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		         params.add(new BasicNameValuePair("orgs", urls[2]));
		         
		         ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		         headers.add(new BasicNameValuePair("deviceid", urls[1]));
		         
				 restClient.Execute(RequestMethod.GET, address + "/" + urls[0], headers, params);
				 response = restClient.response;				  
			}
			catch (Exception ex)
			{					
			}
			
			return response;
		}		
		
		@Override
		protected void onPostExecute(String result)
		{
			if (Subscriptions.this.isRunning)
			{
				subscribeWorker = null;

				if (Subscriptions.this.dialog != null)
				{
					Subscriptions.this.dialog.dismiss();
				}
	
				// A null result comes from an exception in doInBackground or from the client
				// returning no body. The alert cannot be dismissed except through OK, which closes
				// the activity.
				if (result == null)
				{
			    	AlertDialog.Builder builder = new AlertDialog.Builder(Subscriptions.this);
			    	builder.setMessage("Failed to update subscription.  Please check connectivity and try again.")
			    	.setIcon(R.drawable.ic_launcher)
			    	.setTitle("Subscription").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int id) {
			    			Subscriptions.this.finish();
			    		}
			    	});

			    	AlertDialog alert = builder.create();
			    	alert.show();  
				}
			}
		}
	}	
	
	
	/**
	 * Shown when a search returns null; the alert cannot be cancelled, and OK closes the activity.
	 */
	public void CantConnect()
	{
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage("Cannot connect to events service.")
    	.setIcon(R.drawable.ic_launcher)
    	.setTitle("Events").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			Subscriptions.this.finish();
    		}
    	});

    	AlertDialog alert = builder.create();
    	alert.show();  
	}
	
	public void cancelLink (View v)
	{
		finish();
	}
	
	/**
	 * Subscribes to every organisation whose box is checked among the rows currently on screen,
	 * sent as one comma-joined list.
	 */
	public void confirmLink (View v)
	{
		ListView listView = (ListView)findViewById(R.id.listViewOrganisations);

		String orgs = "";
		
		// getChildAt counts only visible rows, so adding getFirstVisiblePosition converts child
		// index i to the adapter position. Example: with the list scrolled so item 7 is first,
		// child 2 is item 9.
		for (int i = 0; i < listView.getChildCount(); i++)
		{
			// Each list child on screen must be a LinearLayout whose children all contain
			// checkBoxToggle. Nothing here catches a mismatch.
			LinearLayout rowView = (LinearLayout)listView.getChildAt(i);
			
			for (int j = 0; j < rowView.getChildCount(); j++)
			{
				View itemView = rowView.getChildAt(j);
				
				CheckBox checkBox = (CheckBox)itemView.findViewById(R.id.checkBoxToggle);

				if (checkBox.isChecked())
				{
		        	FeedItem feedItem = ((RowItem)listView.getItemAtPosition(listView.getFirstVisiblePosition() + i)).FeedItems.get(j);
	
		        	if (orgs.length() > 0)
		        	{
		        		orgs = orgs + ",";
		        	}
		        	
		        	// Example: checking "Alpha" and then "Beta" gives "Alpha,Beta".
		        	orgs = orgs + feedItem.Text;
				}
			}
		}
				
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());	
		String android_id = settings.getString("username", ""); 		
		
		subscribeWorker = new SubscribeWorker();
		
		// When nothing is checked, the literal text "[null]" is sent as orgs instead of an empty
		// string.
		if (orgs.equals(""))
		{
			orgs = "[null]";
		}
		
		subscribeWorker.execute(new String[]{"AddSubscription", android_id, orgs});
	}
	
	public void moveNext(View v)
	{
		overridePendingTransition(R.anim.fadein,R.anim.fadeout);

		buttons();

		// With forward 1 the animation state is carried on to GetGoingActivity; otherwise Next
		// simply closes this screen.
		if (forward==1)
		{
			Intent i_next = new Intent(this,GetGoingActivity.class);
			i_next.putExtra("forward", forward);
			i_next.putExtra("animated_counter", animated_counter);
			startActivity(i_next);
			finish();
		}
		else
		{
			finish();

		}
	}

	/**
	 * With page 0, forward 1 labels the buttons Next and Previous, and forward 0 labels them
	 * Finish and Previous; any other combination leaves the text as it is.
	 */
	private void buttons()
	{
		if (page==0 && forward==1)
		{ 
			buttonNext.setText("Next"); 
			buttonPrevious.setText("Previous");
		}

		else if (page==0 && forward==0)														

		{														
			buttonNext.setText("Finish");
			buttonPrevious.setText("Previous");
		}
	}

	public void movePrevious(View v)
	{
		// Nothing happens unless page is 0. In that case forward 0 returns to MainActivity, and
		// any other value returns to UsingEngageActivity with forward and a slide-left transition.
		if (page==0)
		{
			buttons();
			if (forward==0){
				Intent i_prev = new Intent(this, MainActivity.class);
				startActivity(i_prev);
			}
			else{
				Intent i_prev = new Intent(this, UsingEngageActivity.class);
				i_prev.putExtra("forward", forward);
				startActivity(i_prev);
				overridePendingTransition(R.anim.slideleftin,R.anim.slideleftout);
			}
			
			finish();
			
		}
	}
}
