package com.jalsazo.engagelibrary;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * A class that abstracts some of the action bar APIs introduced in
 * ICS. The purpose of this class is to simplify the logic needed to adapt to
 * devices with different versions of the Android OS.
 *
 * On ICS+ devices, the AB/H will make use of ICS's native action bar APIs.
 * Older devices get a Honeycomb or base implementation.
 */
public abstract class ActionBarHelper {
  protected Activity mActivity;

  // factory
  public static ActionBarHelper createInstance(Activity activity) {
    // API 14 and up get the ICS helper, 11 to 13 get Honeycomb, and older versions get Base. The
    // ICS helper extends the Honeycomb one.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ?
      new ActionBarHelperICS(activity) :
    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ?
    new ActionBarHelperHoneycomb(activity) :
    new ActionBarHelperBase(activity);
  }

  protected ActionBarHelper(Activity activity) {
    mActivity = activity;
  }

  /**
   * The base hooks do nothing; subclasses override only the ones they need.
   */
  public void onCreate(Bundle savedInstanceState) {
  }

  public void onPostCreate(Bundle savedInstanceState) {
  }

  /**
   * Returning true lets the options menu be shown.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  public void onTitleChanged(CharSequence title, int color) {
  }

  public abstract void ShowBackButton(boolean showBackButton);
  public abstract void SetHomeIcon(int iconResourceId);

  public abstract void setRefreshActionItemState(boolean refreshing);
  public abstract void setActionItemVisibleState(int actionItemResource, boolean visible);

  /**
   * Returns the given inflater unchanged unless a subclass wraps it.
   */
  public MenuInflater getMenuInflater(MenuInflater delegate) {
    return delegate;
  }
}
