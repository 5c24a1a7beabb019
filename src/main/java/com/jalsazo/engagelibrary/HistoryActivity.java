/*
 * Lists the files in the "Outbox", "History" and "Error" folders returned by RestClient.GetFiles
 * as one list row each, and lets the user delete them from the options menu. onCreate builds one
 * RowItem per file, each holding a single FeedItem. The FeedItem gets the file name without its
 * extension, the file's modification time and a template that marks the row as pending, sent or
 * error. Clearing history confirms first, deletes the files on the chosen branch and then closes
 * the screen.
 */
package com.jalsazo.engagelibrary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jalsazo.android.data.FeedItem;
import com.jalsazo.android.data.RowItem;
import com.jalsazo.android.rest.RestClient;

import java.io.File;
import java.util.Date;

public class HistoryActivity extends EngageLibrary {
	
	/**
	 * Strips only the last extension, e.g. "report.xml" gives "report" and "a.b.c" gives "a.b".
	 * Directory names come back whole, as do names whose only dot is at index 0 such as ".hidden",
	 * because i must be above 0.
	 */
	public static String removeExtension(File f) {
        String s;
        if (f.isDirectory()) {
            s = f.getName();
        } else {
            s = f.getName();
            int i = s.lastIndexOf('.');
            if (i > 0) {
                s = s.substring(0, i);
            }
        }
        return s;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("History");
		this.getActionBarHelper().ShowBackButton(true);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.newsheadlines_layout);
		
		File[] outbox = RestClient.GetFiles("Outbox", this);
		File[] files = RestClient.GetFiles("History", this);
		File[] errors = RestClient.GetFiles("Error", this);
		
		// Stays an empty array when files is null, so the adapter still gets a valid, empty list.
		RowItem[] items = new RowItem[0];
		if (files != null) {
			// Rows are laid out as outbox first, then history, then errors. For example 2 outbox,
			// 3 history and 1 error files fill indices 0-1, 2-4 and 5.
			items = new RowItem[outbox.length + files.length + errors.length];
			
			for (int i = 0; i < outbox.length; i++) {
				FeedItem item = new FeedItem();
				item.Text = removeExtension(outbox[i]);
				item.Start = new Date(outbox[i].lastModified());
				item.TextColor = getResources().getColor(R.color.black);
				item.Template = "history_pending";
				item.Intent = "Outbox";
	        	items[i] = new RowItem();
	        	items[i].FeedItems.add(item);
			}
			
			for (int i = 0; i < files.length; i++) {
				FeedItem item = new FeedItem();
				item.Text = removeExtension(files[i]);
				item.Start = new Date(files[i].lastModified());
				item.Template = "history_sent";
				item.Intent = "History";
				item.TextColor = getResources().getColor(R.color.black);
	        	items[outbox.length + i] = new RowItem();
	        	items[outbox.length + i].FeedItems.add(item);
			}
			
			for (int i = 0; i < errors.length; i++) {
				FeedItem item = new FeedItem();
				item.Text = removeExtension(errors[i]);
				item.Start = new Date(errors[i].lastModified());
				item.TextColor = getResources().getColor(R.color.black);
				item.Template = "history_error";
				// Error rows reuse the "History" intent value and are told apart only by their
				// "history_error" template.
				item.Intent = "History";
	        	items[outbox.length + i + files.length] = new RowItem();
	        	items[outbox.length + i + files.length].FeedItems.add(item);
			}
		}
		
		ListView lv = (ListView) findViewById(R.id.listViewItems);
		lv.setAdapter(new NewsFeedItemArrayAdapter(this, items));
		
        // The wait panel is hidden once the list is filled; the null check covers a layout without
        // it.
        LinearLayout wait = (LinearLayout) findViewById(R.id.linearLayoutWait);
        if(wait != null)
        	wait.setVisibility(View.GONE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.history, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The action bar home button just closes the screen.
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.itemClearHistory) {
	            // "Yes" answers the question about unsent items, so it also empties Outbox; "No"
	            // deletes only History and Error. Both branches finish the activity, so the stale
	            // list is never shown again.
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		builder.setMessage("Include unsent items?")
	    		.setIcon(R.drawable.ic_launcher)
	             .setTitle("Delete History")
	             .setCancelable(true)
	             .setPositiveButton("Yes",
	                     new DialogInterface.OnClickListener() {
	                         @Override
							public void onClick(DialogInterface dialog, int id) {
		    						File[] files = RestClient.GetFiles("History", HistoryActivity.this);
		    						for (int i = 0; i < files.length; i++) {files[i].delete();}
		    						
		    						files = RestClient.GetFiles("Error", HistoryActivity.this);
		    						for (int i = 0; i < files.length; i++) {files[i].delete();}
		    						
		    						files = RestClient.GetFiles("Outbox", HistoryActivity.this);
		    						for (int i = 0; i < files.length; i++) {files[i].delete();}
		    						finish();
	                		}})
                    .setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                        @Override
						public void onClick(DialogInterface dialog, int id) {
    						File[] files = RestClient.GetFiles("History", HistoryActivity.this);
    						for (int i = 0; i < files.length; i++) {files[i].delete();}
    						
    						files = RestClient.GetFiles("Error", HistoryActivity.this);
    						for (int i = 0; i < files.length; i++) {files[i].delete();}
    						
    						finish();
        		}});
	            AlertDialog alert = builder.create();
	            alert.show();
        }
        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    } 
}
