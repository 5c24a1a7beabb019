/*
 * Before Honeycomb, the refresh and visibility calls act on compat bar views found by id, and the
 * icon calls do nothing.
 */
package com.jalsazo.engagelibrary;

import android.app.Activity;
import android.view.View;

/**
 * Action bar helper below Honeycomb: it acts on the compat bar views when the window has them.
 */
public class ActionBarHelperBase extends ActionBarHelper {
  protected ActionBarHelperBase(Activity activity) {
    super(activity);
  }

  /**
   * The compat bar has no home button or icon to change.
   */
  public void ShowBackButton(boolean showBackButton) {
  }

  public void SetHomeIcon(int iconResourceId) {
  }

  public void setRefreshActionItemState(boolean refreshing) {
    // Shows the refresh button or its progress view, whichever matches the state, and hides the
    // other.
    setActionItemVisibleState(R.id.actionbar_compat_item_refresh, !refreshing);
    setActionItemVisibleState(R.id.actionbar_compat_item_refresh_progress, refreshing);
  }

  public void setActionItemVisibleState(int actionItemResource, boolean visible) {
    // Null when the layout has no compat bar item with this id, and then nothing changes.
    View view = mActivity.findViewById(actionItemResource);
    if (view != null) {
      view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }
}
