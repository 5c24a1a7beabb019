/*
 * Records the index of the selected ViewPager page in FocusedPage and, when built with a
 * MainActivity, asks it to refresh through UpdatePage.
 */
package com.jalsazo.engagelibrary;

import android.support.v4.view.ViewPager;

public class CapitaPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

	public int FocusedPage = 0;
	private MainActivity mainActivity;
	public CapitaPageChangeListener(MainActivity ma)
	{
		this.mainActivity = ma; 
	}
	
	public CapitaPageChangeListener()
	{
	}
	
	@Override
	public void onPageSelected(int position) {
		FocusedPage = position;
		if (mainActivity != null) {
			mainActivity.UpdatePage();
		}		
	}

}
