/*
 * Serializable record of one feed entry, filled from JSON by FeedItemHelper and read when it
 * builds calendar, web, email and map intents.
 */
package com.jalsazo.android.data;

import java.io.Serializable;
import java.util.Date;

public class FeedItem implements Serializable  {
	private static final long serialVersionUID = 1L;
	public String ID;
    public String Text;
    public String SubText;
    public String ImageURL;
    public String Category;
    public Date Start;
    public Date End;
    public String Link;
    public String Description;
    public String Intent;
    public String Location;
    public String Template;
    public String CID;
    /**
     * FeedItemHelper stores -1 here when the colour is absent.
     */
    public int BackColor;
    public int TextColor;
    public String Type;
    public String FieldName;
    public boolean KillStack=false;
}
