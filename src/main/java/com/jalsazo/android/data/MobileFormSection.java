/*
 * Serializable group of form items within a page; Items starts empty and keeps JSON order.
 */
package com.jalsazo.android.data;

import java.io.Serializable;
import java.util.ArrayList;

public class MobileFormSection implements Serializable  {

	private static final long serialVersionUID = 1L;
	
	public String ID;
	public String Text;	
	public String ImageURL;
	public String Description;

	public ArrayList<MobileFormItem> Items = new ArrayList<MobileFormItem>();
}
