/*
 * Extends ListView so a layout can give a comma-separated rowPattern attribute, which the
 * attribute-taking constructors parse into the RowPatterns integer array. A missing or empty
 * attribute becomes the single pattern {1}. Each entry goes through Integer.parseInt, so spaces or
 * non-digits throw NumberFormatException during inflation.
 */
package com.jalsazo.android.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

import com.jalsazo.engagelibrary.R;

public class CapitaListView extends ListView {

	/**
	 * Stays null when the view is built from code with the one-argument constructor.
	 */
	public int[] RowPatterns=null;
	
	public CapitaListView(Context context) {
		super(context);
    }


	public CapitaListView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		
		// Load attributes
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CapitaListView, -1, 0);
		// Parse attributes
		String pattern = a.getString(R.styleable.CapitaListView_rowPattern);
		if(pattern==null || pattern.equals("")){pattern ="1";}
		// Example: "2,3,1" splits into three strings and yields {2,3,1}.
		String[] stringPattern = pattern.split(",");
		
		RowPatterns = new int[stringPattern.length];		
		for (int i = 0; i < stringPattern.length; i++) {
			RowPatterns[i] =  Integer.parseInt(stringPattern[i]);			
		}
		
		a.recycle();		
    }

	public CapitaListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Load attributes
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CapitaListView, defStyle, 0);
		// Parse attributes
		String pattern = a.getString(R.styleable.CapitaListView_rowPattern);
		if(pattern==null || pattern.equals("")){pattern ="1";}
		String[] stringPattern = pattern.split(",");
		
		RowPatterns = new int[stringPattern.length];		
		for (int i = 0; i < stringPattern.length; i++) {
			RowPatterns[i] =  Integer.parseInt(stringPattern[i]);			
		}
		
		a.recycle();
	}
}
