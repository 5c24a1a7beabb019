/*
 * Drives the native ActionBar on Ice Cream Sandwich and later devices, inheriting the rest of its
 * behaviour from the Honeycomb helper.
 */
package com.jalsazo.engagelibrary;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActionBarHelperICS extends ActionBarHelperHoneycomb {
  protected ActionBarHelperICS(Activity activity) {
    super(activity);
  }

  protected Context getActionBarThemedContext() {
    return mActivity.getActionBar().getThemedContext();
  }

  public void ShowBackButton(boolean showBackButton) {
	  mActivity.getActionBar().setDisplayHomeAsUpEnabled(showBackButton);
  }
  
  public void SetHomeIcon(int iconResourceId) {
	  mActivity.getActionBar().setIcon(iconResourceId);
  }

  /**
   * Shows or hides the action item by looking up its view in the activity by id; if no such view
   * is drawn, the call does nothing.
   */
  public void setActionItemVisibleState(int actionItemResource, boolean visible) {
    // on ICS devices, we rely on a view to be drawn in the action bar
    View refreshItem = mActivity.findViewById(actionItemResource);
    if (refreshItem != null) {
      refreshItem.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }
}
