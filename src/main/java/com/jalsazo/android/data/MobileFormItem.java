/*
 * One form field as parsed by MobileFormHelper; the Boolean fields stay null when their key is
 * absent, and EditorInfoAction holds an IME action code.
 */
package com.jalsazo.android.data;

import java.io.Serializable;

public class MobileFormItem implements Serializable  {
	private static final long serialVersionUID = 1L;
	
	public String ID;
	public String Text;	
	public int ControlType;
	public String DefaultValue;
	public String Values;
	public String Description;
	public String FieldName;
	public int MaxLength;
	public Boolean ReadOnly;
	public Boolean Mandatory;
	public Boolean Hint;
	public byte[] Image;
	public int EditorInfoAction;
}
