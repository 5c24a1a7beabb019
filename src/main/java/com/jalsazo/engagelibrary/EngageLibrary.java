/*
 * Base activity that forwards creation, menu creation, menu inflation and title changes to a
 * version-specific ActionBarHelper.
 */
package com.jalsazo.engagelibrary;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base activity of the library's screens; it hands the action bar hooks to its ActionBarHelper.
 */
public class EngageLibrary extends FragmentActivity {
	/**
	 * Created during field initialization, before onCreate runs, so the helper exists for every
	 * callback below.
	 */
	final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);

	public ActionBarHelper getActionBarHelper() {
		return mActionBarHelper;
	}

	@Override
	public MenuInflater getMenuInflater() {
		// Lets the helper wrap or replace the platform inflater.
		return mActionBarHelper.getMenuInflater(super.getMenuInflater());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper runs after the activity's own creation.
		mActionBarHelper.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mActionBarHelper.onPostCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retValue = mActionBarHelper.onCreateOptionsMenu(menu);
		// The menu is shown if either the helper or the activity asks for it.
		retValue |= super.onCreateOptionsMenu(menu);
		return retValue;
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		// The helper sees the new title before the activity handles it.
		mActionBarHelper.onTitleChanged(title, color);
		super.onTitleChanged(title, color);
	}
}
