/*
 * Integer codes, 0 through 21, for the kind of control a form field uses; MobileFormHelper stores
 * the parsed code in MobileFormItem.ControlType without checking it lies in this range.
 */
package com.jalsazo.android.data;

public class MobileControlType {

	public final static int Name = 0;
	public final static int Postcode = 1;
	public final static int Address = 2;
	public final static int Location = 3;
	public final static int Date = 4;
	public final static int Time = 5;
	public final static int Number = 6;
	/**
	 * MobileFormHelper falls back to this code when ControlType is not an integer string.
	 */
	public final static int TextSingleLine = 7;
	public final static int TextMultiLine = 8;
	public final static int CheckBox = 9;
	public final static int List = 10;
	public final static int Photo = 11;
	public final static int Phone = 12;
	public final static int Email = 13;
	public final static int Label = 14;
	public final static int Slider = 15;	
	public final static int Choice = 16;
	public final static int Submit = 17;
	public final static int StaticImage = 18;
	public final static int MonthPicker = 19;
	public final static int CreditCardNumber = 20;
	public final static int CSCNumber = 21;
		
}
