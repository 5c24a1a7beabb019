/*
 * Turns JSON objects into FeedItem records, either from named keys or from numeric short keys, and
 * turns a FeedItem into Intents for a calendar entry, an in-app web page, an email and a map. Both
 * builders read strings through GetStringValue, colours through GetIntValue and dates through
 * JsonDateToDate. A JSONException is printed and swallowed, so callers get an item with whatever
 * fields were set. A NumberFormatException from a bad number or date escapes to the caller.
 */
package com.jalsazo.android.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalsazo.android.data.FeedItem;
import com.jalsazo.android.rest.RestClient;
import com.jalsazo.engagelibrary.WebHostActivity;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedItemHelper {



	// Parses a JSON date of the form "/Date(millis+zone)/" or "/Date(millis)/"
	public static Date JsonDateToDate(String jsonDate)
	{
		// Example: "/Date(1300000000000+0100)/" or "/Date(1300000000000-0500)/" gives
		// "1300000000000"; the offset is dropped and the number is read as milliseconds.
		int startIndex = jsonDate.indexOf("(");
		// A '+' anywhere marks the start of a positive offset; indexes below 1 count as not found.
		int endIndex = jsonDate.indexOf("+");
		// A '-' offset is looked for after the number's own sign.
		if(endIndex<1) endIndex = jsonDate.indexOf("-", startIndex + 2);
		// With no offset the closing parenthesis ends the number instead.
		if(endIndex<1) 
		{
			endIndex = jsonDate.indexOf(")");
		}
		String dateVal = jsonDate.substring(startIndex+1, endIndex);

		// Long.valueOf throws NumberFormatException on a non-numeric slice, and neither builder
		// catches it.
		long serverDate = Long.valueOf(dateVal);
		Date d = new Date(serverDate);
		return d;
	}


	/**
	 * Returns null for a missing key, a JSON null, or the literal string "null"; any other value
	 * comes back as its string form.
	 */
	private static String GetStringValue(JSONObject jObject,String fieldName)
	{
		String returnVal=null;
		try {
			if(!jObject.isNull(fieldName)){
				returnVal = jObject.getString(fieldName);
				if(returnVal == null)
                {
					returnVal = null;
                }
				else if(returnVal.equals("null"))
                {
					returnVal = null;
                }
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return returnVal;
	}


	/**
	 * Returns -1 when the key is missing or null, otherwise parses the value's string form, so
	 * 16777215 gives 16777215; a non-integer or a number beyond int range throws
	 * NumberFormatException.
	 */
	private static int GetIntValue(JSONObject jObject,String fieldName)
	{
		int numVal=-1;
		try 
		{
			if(!jObject.isNull(fieldName))
			{
				String returnVal = jObject.getString(fieldName);

				if(returnVal != null)
                {
					if(!returnVal.equals("null"))
                    {
						numVal =  Integer.parseInt(returnVal);
                    }
                }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return numVal;
	}



	/**
	 * Returns null when the item has no Start, so callers must check before starting it; a missing
	 * End reuses Start, giving an event that begins and ends at the same time.
	 */
	public static Intent BuildCalendarIntent(FeedItem feedItem)
	{
		Intent intent = new Intent(Intent.ACTION_EDIT);

		intent.setType("vnd.android.cursor.item/event");

		if(feedItem.Start != null)
		{
			intent.putExtra("beginTime", RestClient.Date_to_MilliSeconds(feedItem.Start));
			if(feedItem.End != null)
			{
				intent.putExtra("endTime", RestClient.Date_to_MilliSeconds(feedItem.End));
			}
			else
			{
				intent.putExtra("endTime", RestClient.Date_to_MilliSeconds(feedItem.Start));
			}

			intent.putExtra("allDay", false);


			intent.putExtra("title", feedItem.Text);
		}
		else
		{
			intent = null;
		}

		return intent;
	}
	
	public static Intent BuildWebIntent(Context context, FeedItem feedItem)
	{
		
		// Explicit intent to WebHostActivity, which receives the item's Link as "url" and its Text
		// as "title".
		Intent i = new Intent(context,WebHostActivity.class);

		i.putExtra("url",feedItem.Link);
		i.putExtra("title", feedItem.Text);
		
		return i;
	}
	
	public static Intent BuildEmailIntent(FeedItem feedItem)
	{
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		// The recipient list holds one empty address, so the user fills it in; Text becomes the
		// subject and Description the body.
		i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, feedItem.Text);
		i.putExtra(android.content.Intent.EXTRA_TEXT, feedItem.Description);
		
		return i;
	}

	public static Intent BuildMapIntent(FeedItem feedItem)
	{
		
		// Example: Location "Town Hall" and CID "42" give ...sensor=false&q=Town%20Hall&cid=42,
		// while an empty Location with CID "42" gives ...sensor=false&cid=42.
		String url = "http://maps.google.co.uk/maps?sensor=false&";
		if(feedItem.Location != null)
        {
			if(!feedItem.Location.equals(""))
			{
				url += "q=" + Uri.encode(feedItem.Location);
				if(feedItem.CID != null)
                {
					if(!feedItem.CID.equals(""))
                    {
						url += "&cid=" + feedItem.CID;
                    }
                }
			}
			else if(feedItem.CID != null)
			{
				if(!feedItem.CID.equals("")){
					url += "cid=" + feedItem.CID;
				}
			}
        }
		else if(feedItem.CID != null)
		{
			if(!feedItem.CID.equals(""))
            {
				url += "cid=" + feedItem.CID;
            }
		}
		
		// With neither Location nor CID set, the query is discarded and a fixed whole-country map
		// view is used instead.
		if((feedItem.Location == null) || (feedItem.Location.equals(""))){
			if((feedItem.CID == null) || (feedItem.CID.equals(""))){
				url = "http://maps.google.co.in/maps?q=United+Kingdom&hl=en&ll=55.37911,-3.47168&spn=13.385928,43.286133&geocode=+&hnear=United+Kingdom&t=m&z=5";	
			}
		}
		
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
				Uri.parse(url));
		// Naming the component makes the intent resolve only to that maps activity rather than to
		// any handler of the URL.
		intent.setClassName("com.google.android.apps.maps", 
				"com.google.android.maps.MapsActivity");
				
		return intent;
		
	}


	public static FeedItem BuildFeedItem(JSONObject jObject)
	{
		FeedItem feedItem = new FeedItem();
		try {


			feedItem.Text = GetStringValue(jObject, "Text");
			feedItem.Category= GetStringValue(jObject, "Category");
			feedItem.Description = GetStringValue(jObject, "Description");
			feedItem.ID = GetStringValue(jObject, "ID");
			feedItem.Intent = GetStringValue(jObject, "Intent");
			feedItem.Link = GetStringValue(jObject, "Link");
			feedItem.Location = GetStringValue(jObject, "Location");
			feedItem.ImageURL = GetStringValue(jObject, "ImageURL");
			feedItem.Template = GetStringValue(jObject, "Template");
			feedItem.SubText = GetStringValue(jObject, "SubText");
			feedItem.CID = GetStringValue(jObject, "CID");

			feedItem.BackColor = GetIntValue(jObject, "BackColor");
			feedItem.TextColor = GetIntValue(jObject, "TextColor");
		
			// A missing Start or End reads as "null" and leaves that date unset.
			if(!jObject.optString("Start", "null").equals("null"))
            {
				feedItem.Start = FeedItemHelper.JsonDateToDate(jObject.getString("Start"));
            }

			if(!jObject.optString("End", "null").equals("null"))
            {
				feedItem.End = FeedItemHelper.JsonDateToDate(jObject.getString("End"));
            }

			feedItem.Type = GetStringValue(jObject, "Type");

		}catch (JSONException ex) { ex.printStackTrace(); }
		
		
		return feedItem;
	}



	
	// Builds a feed item from JSON that uses numeric short keys
	public static FeedItem BuildFeedItemShortName(JSONObject jObject)
	{
		FeedItem feedItem = new FeedItem();
		try {

			// Keys map as 1 ID, 2 Text, 3 SubText, 4 Description, 5 ImageURL, 6 Template, 8 CID, 9
			// Intent, 10 Category, 11 Type, 12 Link, 16 Location, 13 and 14 the dates, 20 and 21
			// the colours.
			feedItem.Text = GetStringValue(jObject, "2");
			feedItem.Category= GetStringValue(jObject, "10");
			feedItem.Description = GetStringValue(jObject, "4");
			feedItem.ID = GetStringValue(jObject, "1");
			feedItem.Intent = GetStringValue(jObject, "9");
			feedItem.Link = GetStringValue(jObject, "12");
			feedItem.Location = GetStringValue(jObject, "16");
			feedItem.ImageURL = GetStringValue(jObject, "5");
			feedItem.Template = GetStringValue(jObject, "6");
			feedItem.SubText = GetStringValue(jObject, "3");
			feedItem.CID = GetStringValue(jObject, "8");

			feedItem.BackColor = GetIntValue(jObject, "20");
			feedItem.TextColor = GetIntValue(jObject, "21");
					
			// isNull skips absent and JSON-null dates, but unlike BuildFeedItem a literal "null"
			// string is passed on to JsonDateToDate.
			if(!jObject.isNull("13")){
				feedItem.Start = FeedItemHelper.JsonDateToDate(jObject.getString("13"));
			}
		
			if(!jObject.isNull("14")){
				feedItem.End = FeedItemHelper.JsonDateToDate(jObject.getString("14"));
			}
		
			feedItem.Type = GetStringValue(jObject, "11");

		}catch (JSONException ex)
		{
			ex.printStackTrace(); 
		}


		return feedItem;
	}

	
}
