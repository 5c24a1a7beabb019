/*
 * Holds an ordered list of feed items, empty on construction.
 */
package com.jalsazo.android.data;

import java.util.ArrayList;

public class RowItem {
	public ArrayList<FeedItem> FeedItems = new ArrayList<FeedItem>();  
}
