/*
 * Serializable page of a form, holding its sections in order; Sections starts empty, never null.
 */
package com.jalsazo.android.data;

import java.io.Serializable;
import java.util.ArrayList;

public class MobileFormPage  implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String ID;
	public String Text;	
	public String ImageURL;
	public String Description;

	public ArrayList<MobileFormSection> Sections = new ArrayList<MobileFormSection>();
}
