/*
 * Maps a template name, ignoring case, to a layout resource id, and returns the caller's default
 * for null or unrecognised names.
 */
package com.jalsazo.engagelibrary;

public class TemplateConverter {

	public static String DrawerItem = "DrawerItem";
	public static String DrawerItem1 = "Drawer Item";
	public static String Category = "category";
	
	public static String HeadlineTextToggle = "HeadlineTextToggle";

	/**
	 * Every comparison runs, but the names differ even ignoring case, so at most one matches.
	 * Example: "drawer item" and "DRAWERITEM" both give drawer_item.
	 */
	public static int GetTemplate(String templateName, int defaultTemplate)
	{
		int template = defaultTemplate;
		
		if (templateName != null)
		{
			if (templateName.equalsIgnoreCase(HeadlineTextToggle)) { template = R.layout.headlinetexttoggle; }
			if (templateName.equalsIgnoreCase("history_sent")) { template = R.layout.history_sent; }
			if (templateName.equalsIgnoreCase("history_pending")) { template = R.layout.history_pending; }
			if (templateName.equalsIgnoreCase(DrawerItem)) { template = R.layout.drawer_item; }
			if (templateName.equalsIgnoreCase(DrawerItem1)) { template = R.layout.drawer_item; }
			if (templateName.equalsIgnoreCase(Category)) { template = R.layout.category; }
		}
		
		return template;
	}
}
