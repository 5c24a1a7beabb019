/*
 * Drives Honeycomb's native action bar. onCreateOptionsMenu keeps the menu it receives. Refresh
 * state and item visibility are then applied to that menu's items, so both calls do nothing until
 * the menu exists. While refreshing, the refresh item shows an inflated indeterminate progress
 * view as its action view.
 */
package com.jalsazo.engagelibrary;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Action bar helper for Honeycomb's native action bar.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ActionBarHelperHoneycomb extends ActionBarHelper {
  private Menu mOptionsMenu;
  private View mRefreshIndeterminateProgressView = null;

  protected ActionBarHelperHoneycomb(Activity activity) {
    super(activity);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Kept so later state changes can find items. Until then, the setters do nothing.
    mOptionsMenu = menu;
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * While refreshing, an indeterminate progress stands in place of the menu's refresh item.
   */
  @Override
  public void setRefreshActionItemState(boolean refreshing) {
    if (mOptionsMenu == null) {
      return;
    }
    MenuItem refreshItem = mOptionsMenu.findItem(R.id.menu_refresh);
    if (refreshItem != null) {
      if (refreshing) {
        // Inflated once and reused on every later refresh.
        if (mRefreshIndeterminateProgressView == null) {
          // Inflated with the bar's themed context, which here is the activity itself.
          LayoutInflater inflater = (LayoutInflater) getActionBarThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          mRefreshIndeterminateProgressView = inflater.inflate(R.layout.actionbar_indeterminate_progress, null);
        }
        refreshItem.setActionView(mRefreshIndeterminateProgressView);
      } else {
        // Clearing the action view brings back the item's normal look.
        refreshItem.setActionView(null);
      }
    }
  }

  protected Context getActionBarThemedContext() {
    return mActivity;
  }

  public void ShowBackButton(boolean showBackButton) {
    // Enables the native bar's up affordance, which WebHostActivity answers on android.R.id.home.
    mActivity.getActionBar().setDisplayHomeAsUpEnabled(showBackButton);
  }

  /**
   * The action bar's icon can only be set from ICS on.
   */
  public void SetHomeIcon(int iconResourceId) {
  }

  public void setActionItemVisibleState(int actionItemResource, boolean visible) {
    if (mOptionsMenu != null) {
      MenuItem item = mOptionsMenu.findItem(actionItemResource);
      if (item != null) {
        item.setVisible(visible);
      }
    }
  }
}
