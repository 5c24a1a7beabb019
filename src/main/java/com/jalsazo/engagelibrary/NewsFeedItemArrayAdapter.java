/*
 * Builds list rows for a feed screen, where each row lays one or more feed items side by side and
 * each item's look and click action come from its own fields. The public getView makes a fresh
 * horizontal LinearLayout per position, inflates each item through the private getView helper,
 * wraps it in a padded container and wires touch and click listeners. The private helper picks a
 * layout template, fills whichever headline, image, toggle, button, description, date and time
 * views that template contains, and hides the ones with no data. A click dispatches on the item's
 * Type string to start another activity, move to a page, open a web host or show an alert. Both
 * methods share the backing array, the context and the image loader.
 */
package com.jalsazo.engagelibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.jalsazo.android.data.FeedItem;
import com.jalsazo.android.data.RowItem;
import com.jalsazo.android.helper.FeedItemHelper;
import com.jalsazo.android.helper.ImageLoader;
import com.jalsazo.android.rest.Connectivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class NewsFeedItemArrayAdapter extends ArrayAdapter<RowItem> {
	
	/**
	 * Kept alongside the superclass copy so the click handler can scan every row, not just the
	 * clicked one.
	 */
	private final RowItem[] values;
	private final Context context;
	/**
	 * One loader per adapter, created in each constructor and used by the helper for headline
	 * images.
	 */
	public ImageLoader imageLoader;
	/**
	 * Null when built with the two-argument constructor; when set, each item view is registered
	 * for that fragment's context menu.
	 */
	private final Fragment fragment;
	
	 private ViewFlipper viewFlipper;
	
    /**
     * The numCols argument is accepted but not stored or read anywhere in this class.
     */
    public NewsFeedItemArrayAdapter(Context context, RowItem[] values, int numCols, Fragment fragment) {
        super(context, R.layout.category, values);
        this.fragment = fragment;
        this.values = values;
        this.context = context;
        imageLoader = new ImageLoader(this.context);
    }

    public NewsFeedItemArrayAdapter(Context context, RowItem[] values) {
        super(context, R.layout.category, values);
        this.fragment = null;
        this.values = values;
        this.context = context;
        imageLoader = new ImageLoader(this.context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Each position maps to one RowItem, whose FeedItems list supplies the items placed across
        // that row.
        final RowItem rowItem = values[position];

        // A new row layout is built on every call, so convertView is never reused and every item
        // view is inflated again.
        LinearLayout linearRow = new LinearLayout(parent.getContext());
        linearRow.setOrientation(LinearLayout.HORIZONTAL);
       
        View rowView = linearRow;

        // Retrieve as a LayoutInflater instance from the system.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        for (int index = 0; index < rowItem.FeedItems.size(); index++) {
        	final FeedItem feedItem = rowItem.FeedItems.get(index);
        	
        	// The last argument tells the helper whether the item sits in a flipper; the helper
        	// then hides the headline layout.
        	View itemView = getView(feedItem,parent,inflater,rowView instanceof ViewFlipper);
        	
        	// Width FILL_PARENT with weight 1 makes every item in the row take an equal share of
        	// the width.
        	LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        	
        	int intTop = 0;
        	int intLeft = 0;
        	int intRight = 0;
        	
        	// Density converts the dp gutter values below into pixels when the padding is applied.
        	float scale = context.getResources().getDisplayMetrics().density;
        	
        	// Items with KillStack set keep all three gutters at zero, so they sit flush against
        	// their neighbours.
        	if ((rowView instanceof LinearLayout) && !feedItem.KillStack) {
        	
	        	rowView.invalidate();
	           	
	        	// Outer edges get 6 dp and inner edges 3 dp, so two neighbours add up to a 6 dp
	        	// gap. With three items, the first gets left 6 and right 3, the middle 3 and 3,
	        	// and the last 3 and 6.
	        	if (rowItem.FeedItems.size() == 1) {
	        		intTop = 6;
	        		intRight = 6;
	        		intLeft = 6;
	        	} else if (index == 0) {
	        		intTop = 6;
	        		intRight = 3;
	        		intLeft = 6;	
	        	} else if (index == rowItem.FeedItems.size() - 1) {
	        		intTop = 6;
	        		intRight = 6;
	        		intLeft = 3;
	        	} else {
	        		intTop = 6;
	        		intRight = 3;
	        		intLeft = 3;
	        	}
        	}
        	
        	
        	itemView.setHapticFeedbackEnabled(true);
        	
        	itemView.setLongClickable(true);
        	itemView.setLayoutParams(param);
        	itemView.setTag(feedItem);
	        itemView.setClickable(true);
	        
	        if (fragment != null) {
	        	fragment.registerForContextMenu(itemView);
        	}
	        
	        // Items with no Type get neither touch animations nor a click action.
	        if (feedItem.Type != null) {
	        
				
			    itemView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {				
					if (event.getAction() == MotionEvent.ACTION_DOWN){
						Animation touchAnimation = AnimationUtils.loadAnimation(context, R.anim.touchdown);
						v.startAnimation(touchAnimation);					
					} else if (event.getAction() == MotionEvent.ACTION_UP){
						 Animation   touchAnimation = AnimationUtils.loadAnimation(context, R.anim.touchup);
						 v.startAnimation(touchAnimation); 
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL){
						 Animation   touchAnimation = AnimationUtils.loadAnimation(context, R.anim.touchup);
						 v.startAnimation(touchAnimation);				
					} 
					// Returning false leaves the event unconsumed, so the click listener below
					// still fires after the animation.
					return false;
				}
			});
			
		    itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					 // close the drawer
			        DrawerLayout drawerLayout = (DrawerLayout) ((android.app.Activity)context).findViewById(R.id.drawer_layout);
					drawerLayout.closeDrawers();
					
					v.setPressed(false);
					v.setBackgroundResource(android.R.drawable.list_selector_background);
					
					
					// The item is read back from the view tag set above, not from the enclosing
					// loop variable.
					FeedItem f = (FeedItem)v.getTag();
					
					if (f.Type.equals("form")) {
					    Intent intent = new Intent(context, MobileWizardActivity.class);
					    // The wizard receives the item ID as the form reference.
					    intent.putExtra("formreference", f.ID);
					    intent.putExtra("filetype", "Wizard");                        
					    context.startActivity(intent);                                  	                           
						
					} else if (f.Type.equals("map")) {
	                    Intent intent = FeedItemHelper.BuildMapIntent(f);
	                    // A null intent from the helper means no map can be built, and the click
	                    // then does nothing.
	                    if (intent != null)
	                    	context.startActivity(intent);
	                    
					} else if (f.Type.equals("webpage")) {
					    if (Connectivity.isConnected(getContext())) {
					        
					        String url = f.Link;
	                        // An empty or missing Link falls back to the item's Intent field as
	                        // the URL; with neither, the URL is empty.
	                        if ((url == null) || (url.length() == 0))
	                            url = f.Intent;
	                        if (url == null)
	                            url = "";
	                                        
					        // Open Webhost with URL
					        Intent i = new Intent(context, WebHostActivity.class);
					    
					        // For URLs with this prefix, the [deviceid] placeholder is replaced
					        // with the stored "username" preference, or with nothing if it is
					        // absent.
					        if (url.startsWith("https://www.feedportal.example/")) {
					            // Handle the starting url to add the device id
					            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
					            String android_id = sharedPrefs.getString("username", "");
					            url = url.replace("[deviceid]", android_id);
					        }
					    
                            // The URL goes both into the intent data and into the "url" extra,
                            // with the item text as the page title.
                            i.setData(Uri.parse(url));
                            i.putExtra("url", url);
                            i.putExtra("title", f.Text);
                            
                            context.startActivity(i);
				    
				        } else {
				            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	                        builder.setMessage("No internet connection.")
	                            .setIcon(R.drawable.ic_launcher)
	                            .setTitle("Open Webpage")
	                            .setPositiveButton("OK", null);
	                        builder.show();
				        }
					} else if (f.Type.equals("page")) {
					    
	                    // Requires the hosting activity to be a MainActivity; any other context
	                    // makes this cast fail.
	                    MainActivity activity = (MainActivity)context;
	                    activity.moveToPage(f.Text);
					
					} else if (f.Type.equals("feed")) {    			
		    			Intent intent = new Intent(context,MainActivity.class);                        
	                    
		    			// CLEAR_TOP makes an existing MainActivity below in the stack come to the
		    			// front, with the activities above it closed.
		    			if (f.KillStack) 
		    				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			
		    			// A non-empty Intent field names the feed to open; otherwise the item's
		    			// own ID does.
		    			if ((f.Intent != null) && (!f.Intent.equals(""))) {
		                    intent.putExtra("feed", f.Intent);
	                    } else {
	                    	intent.putExtra("feed", f.ID);
                        }
		    			
	                    context.startActivity(intent);                     
	                          			
					} else if (f.Type.equals("link")) {
	                    
					    if (Connectivity.isConnected(getContext())) {
					        Intent intentLink = new Intent(context,Subscriptions.class);
	                        MainActivity activity = (MainActivity)context;
	                        // Started for a result with request code 1111, so MainActivity's
	                        // result handling receives the outcome of the subscription screen.
	                        activity.startActivityForResult(intentLink,1111);
	                          
					    } else {
	                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	                        builder.setMessage("No internet connection.")
	                            .setIcon(R.drawable.ic_launcher)
	                            .setTitle("Subscribe")
	                            .setPositiveButton("OK", null);
	                        builder.show();
					    }
	                    
					} else if (f.Description != null) {
	                    
						// With a non-empty description, every row is walked and the news or event
						// items that have a description are gathered; an empty one shows a toast
						// instead.
						if (f.Description.length() > 0) {

							ArrayList<FeedItem> feedItems = new ArrayList<FeedItem>();
							
							for (int index = 0;index < values.length;index++) {
								RowItem allRowItem = values[index];
								
								for (int feedItemIndex = 0;feedItemIndex < allRowItem.FeedItems.size();feedItemIndex++) {
									FeedItem newsFeedItem = allRowItem.FeedItems.get(feedItemIndex);
									if ((newsFeedItem.Type != null) && (newsFeedItem.Type.equals("news") || newsFeedItem.Type.equals("event"))) {
										if ((newsFeedItem.Description != null) && (newsFeedItem.Description.length() > 0)) {
											feedItems.add(newsFeedItem);
										}
									}
								}
							}
		                    
						} else
	                    Toast.makeText(getContext(), "No Description found", Toast.LENGTH_SHORT).show(); 
					}
					
					
				}
			});
	        }
	        
	        
	        if (rowView instanceof LinearLayout) {
	        
	        	LinearLayout viewParent = new LinearLayout(context);	        	
	        	// Rounds dp to pixels: 6 dp at density 2.0 gives (int)(12 + 0.5) = 12 px, and 3 dp
	        	// at density 1.5 gives (int)(4.5 + 0.5) = 5 px.
	        	viewParent.setPadding((int)(intLeft * scale + 0.5f),(int)(intTop * scale + 0.5f),(int)(intRight * scale + 0.5f),0);
	        	
	        	// The container takes the same weighted params as the item, so the equal-width
	        	// split applies to the containers in the row.
	        	viewParent.setLayoutParams(param);
	        	
	        	((LinearLayout)rowView).addView(viewParent);
	        	viewParent.addView(itemView);
	        } else
	        	((ViewFlipper)rowView).addView(itemView);
        	}
        
        if (rowView instanceof ViewFlipper) {
        	((ViewFlipper)rowView).startFlipping();
        	((ViewFlipper)rowView).showNext();
        }
        
        return rowView;
    }


    /**
     * Fills only the views that the chosen template actually contains; each lookup is
     * null-checked, so templates may leave any of them out.
     */
    private View getView(FeedItem feedItem,ViewGroup parent,LayoutInflater inflater,boolean animated) {
        
    	// The category layout is passed as the second argument, alongside the item's Template
    	// value.
    	int template = TemplateConverter.GetTemplate(feedItem.Template,R.layout.category);
    	
    	View rowView = inflater.inflate(template, parent, false);
        
        // A colour of -1 means unset, both here and for TextColor below.
        if (feedItem.BackColor != -1) {
            View backView = rowView.findViewById(R.id.colorBackground);
            // Templates without a colorBackground view get the colour on their root view.
            if (backView == null)
            	backView = rowView;
            
            if (backView != null)
                backView.setBackgroundColor(feedItem.BackColor);
        }

        View imageViewHeadline = rowView.findViewById(R.id.imageViewHeadline);
        if (imageViewHeadline != null) {
            if ((feedItem.ImageURL != null) && (feedItem.ImageURL.length() > 0))
                imageLoader.DisplayImage(feedItem.ImageURL, (ImageView)imageViewHeadline);
            else {
            	// INVISIBLE, unlike GONE, keeps the headline area's space when no image URL is
            	// given.
            	View viewHeadline = rowView.findViewById(R.id.linearLayoutHeadline);
            	if (viewHeadline != null)
            		viewHeadline.setVisibility(View.INVISIBLE);
            }
        }
 
        // Toggle
        View toggleView = rowView.findViewById(R.id.checkBoxToggle);
        if (toggleView != null) {
            toggleView.setTag(feedItem);
            
            // init state
            CheckBox checkBox = (CheckBox)toggleView;
            // The toggle shows checked exactly when the item has a Start time.
            checkBox.setChecked(feedItem.Start != null);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Hack to trigger click event on parent view
                                        
                    View currentView = (View)buttonView.getParent();
                    // Walks up the parent chain to the nearest ListView; if none is found the loop
                    // ends at null and nothing happens.
                    while ((!(currentView instanceof ListView)) && (currentView != null))
                        currentView = ((View)currentView.getParent());
                    
                    // The item click is raised with position and id both -1, so handlers cannot
                    // take the row from those arguments.
                    if(currentView != null)
                        ((ListView)currentView).performItemClick(buttonView,-1,-1);
                }
            });
        }

        TextView textViewHeadline = (TextView) rowView.findViewById(R.id.textViewHeadline);
        if (textViewHeadline != null) {

            
            if (feedItem.Text == null) 
            	textViewHeadline.setVisibility(View.INVISIBLE);
            else {
	            // Leading and trailing whitespace is trimmed before display.
	            textViewHeadline.setText(feedItem.Text.trim());
	            
	            if (animated) {
	            	LinearLayout headlineLayout = (LinearLayout)rowView.findViewById(R.id.linearLayoutHeadline);
	            	if (headlineLayout != null)
	            		headlineLayout.setVisibility(View.INVISIBLE);
	            }
	            
	            if (feedItem.TextColor != -1)
	                textViewHeadline.setTextColor(feedItem.TextColor);
            }
        }
        
        Button buttonHeadline = (Button)rowView.findViewById(R.id.buttonHeadline);
        if (buttonHeadline != null) {
            if (feedItem.Text != null)
            	buttonHeadline.setText(feedItem.Text);
            
            if (feedItem.TextColor != -1)
                buttonHeadline.setTextColor(feedItem.TextColor);
            
            if (feedItem.BackColor != -1)
                buttonHeadline.setBackgroundColor(feedItem.BackColor);

            buttonHeadline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is forwarded to the button's direct parent, so that parent's click
                    // listener handles it.
                    View view = (View)v.getParent();
                    view.performClick();
                }
            });
        }
        
        View textViewDescription = rowView.findViewById(R.id.textViewDescription);
        if (textViewDescription != null) {
        	
        	// GONE, unlike INVISIBLE, releases the description's space when there is no subtext.
        	if (feedItem.SubText == null) 
        		textViewDescription.setVisibility(View.GONE);
        	else {
        		TextView textViewItemDescription = (TextView)textViewDescription;
        		textViewItemDescription.setText(feedItem.SubText.trim());
           } 
        }
        
        View textViewDate = rowView.findViewById(R.id.textViewDate);
        if (textViewDate != null) {
            if (feedItem.Start == null) 
        		textViewDate.setVisibility(View.GONE);
            else {
            
	            // FORMAT : 11:35 29 Apr 2014 
            	TextView tview = (TextView) textViewDate;
            	// Dates always use UK month names and London time, whatever the device locale or
            	// zone.
            	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm dd MMM yyyy",Locale.UK);
            	simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
            	
            	String dateText =  simpleDateFormat.format(feedItem.Start);
            	
            	// A start exactly at midnight loses its time part, so only the day, month and year
            	// are shown.
            	if (dateText.startsWith("00:00"))
            		dateText = dateText.replace("00:00 ", "");
            	
	        	tview.setText(dateText);
            } 
        }

        TextView textViewTimeRange = (TextView) rowView.findViewById(R.id.textViewTimeRange);
        if (textViewTimeRange != null) {
            if (feedItem.Start == null) 
        		textViewTimeRange.setVisibility(View.GONE);
            else {
                // Shows the start time, plus the end time on a second line when End is set; for
                // example "09:00\n17:30".
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm",Locale.UK);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
                            	
                String timeValue = simpleDateFormat.format(feedItem.Start);
                
                if (feedItem.End != null) 
                	timeValue += "\n" + simpleDateFormat.format(feedItem.End);
                
                textViewTimeRange.setText(timeValue);
           	} 
        }
        
        return rowView;
    }
}
