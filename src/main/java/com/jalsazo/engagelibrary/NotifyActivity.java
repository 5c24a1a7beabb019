/*
 * Shows the notification text from the "text" extra in a dialog that cannot be dismissed by
 * tapping outside, then finishes. Pressing OK acts on the "action" extra: "form" opens the wizard
 * for "item", "feed" opens that feed, and "webpage" opens the URL in "item" when the device is
 * online.
 */
package com.jalsazo.engagelibrary;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.jalsazo.android.rest.Connectivity;
import com.jalsazo.engagelibrary.constants.CoreConstants;

public class NotifyActivity extends EngageLibrary {
	@SuppressWarnings("deprecation")
	@SuppressLint({ "NewApi", "InlinedApi" })
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  String returnedNotify = getIntent().getStringExtra("text");
	  final String action = getIntent().getStringExtra("action");
	  final String item = getIntent().getStringExtra("item");
	  final String title = getIntent().getStringExtra("title");
	  AlertDialog.Builder builder;
	  // Older platforms get the default dialog theme; newer ones use the light Holo theme.
	  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
	  {
	     builder  = new AlertDialog.Builder(this);
	  }
	  else
	  {
	      builder  = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
	  }
	  builder.setMessage(returnedNotify).setIcon(R.drawable.ic_launcher).setTitle(CoreConstants.orgRef).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
	   public void onClick(DialogInterface dialog, int id) {
		    // With no action, OK only closes the activity.
		    if (action != null)
		    {
		    	if (action.equals("form"))
				{
					Intent openWizard = new Intent(NotifyActivity.this, MobileWizardActivity.class);
					openWizard.putExtra("formreference", item);
					openWizard.putExtra("filetype", "Wizard");
					startActivity(openWizard);
				}
		    	else if (action.equals("feed"))
				{
		      		Intent openFeed = new Intent(NotifyActivity.this, MainActivity.class);
					openFeed.putExtra("feed", item);
	    			startActivity(openFeed);
				}
		    	else if (action.equals("webpage"))
		    	{
				     String url = item;
				     boolean online = Connectivity.isConnected(NotifyActivity.this);
				     // Offline, a webpage action does nothing and the activity just closes.
				     if (online)
				     {
				    	 Intent openWebPage = new Intent(NotifyActivity.this, WebHostActivity.class);
					     // Only URLs under this host get the [deviceid] placeholder replaced with
					     // the stored "username" preference.
					     if (item.startsWith("https://www.portal.example/"))
					     {
						  	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NotifyActivity.this);
						  	String android_id = prefs.getString("username", "");
							url = item.replace("[deviceid]", android_id);
					     }
					     openWebPage.setData(Uri.parse(url));
		       	    	 openWebPage.putExtra("url", item);
		       	    	 openWebPage.putExtra("title", title);
					  	 startActivity(openWebPage);
				     }
		    	}
		    }
		    // Runs after every branch, so the activity always ends once OK is pressed.
		    finish();
	   }
	  });
	  // Cancel appears only when there is an action to skip.
	  if (action != null)
	  {
		  builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
			        finish();
			   }
		  });
	  }
	  AlertDialog alert = builder.create();
	  alert.show();
	}	
}
