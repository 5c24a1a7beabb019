/*
 * Builds the launcher activity under Robolectric and waits until both its page pager and its side
 * drawer have adapters. It then selects each page in turn and prints the title that selection
 * leaves on the activity, and prints every drawer entry's text with its type. Nothing is asserted,
 * and an entry with no type is printed as home.
 */
package com.jalsazo.capitagraduates;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.jalsazo.Looping;
import com.jalsazo.android.data.FeedItem;
import com.jalsazo.android.data.RowItem;
import com.jalsazo.engagelibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher would, against the service at service_url (start
 * stubs/engage-server first), and prints what it shows: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		final EngageActivity activity = Robolectric.buildActivity(EngageActivity.class).setup().get();
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		final ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// Both adapters are set only after the activity's loads finish, so calling getCount before
		// this wait would meet a null adapter.
		Looping.until(() -> pager.getAdapter() != null && drawer.getAdapter() != null);

		System.out.println("Title: " + activity.getTitle());
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			// Passing false selects the page without a smooth scroll, so no animation has to run
			// before the title is read.
			pager.setCurrentItem(i, false);
			System.out.println("Page: " + activity.getTitle());
		}
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			// Each drawer row holds a list of feed items, and only the first one names the entry.
			FeedItem entry = ((RowItem) drawer.getAdapter().getItem(i)).FeedItems.get(0);
			System.out.println("Drawer: " + entry.Text + (entry.Type == null ? " (home)" : " (" + entry.Type + ")"));
		}
	}
}
