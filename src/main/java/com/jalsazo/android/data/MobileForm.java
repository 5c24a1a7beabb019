/*
 * Serializable root of a form tree of pages, sections and items, built by
 * MobileFormHelper.BuildForm, which fills the text, description and four optional fields and
 * leaves the rest null.
 */
package com.jalsazo.android.data;

import java.io.Serializable;
import java.util.ArrayList;

public class MobileForm implements Serializable  {
	private static final long serialVersionUID = 1L;
	
	public String ID;
    public String Text;
    public String ImageURL;
    public String Description;
    public String CaseNumber;
    public String Wizard;
    public String Organisation;
    public String Payment;
    public String Location;
	public String Account;
	public String RegistrationId;
    public String LocationAddress;
    
	public ArrayList<MobileFormPage> Pages = new ArrayList<MobileFormPage>();
}
