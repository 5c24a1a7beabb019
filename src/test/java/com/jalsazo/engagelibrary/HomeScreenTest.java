/*
 * Starts the home activity against a FakeService that answers the device id, page and drawer
 * calls. It then checks the pages in the pager, the drawer entries and what they open, links
 * inside pages, the options menu, and reset. setUp writes static fields in CoreConstants and
 * EngageApplication so that each test starts from the same values whatever the previous test set.
 * start waits until both adapters exist and all three pages are laid out, because several helpers
 * find views by scanning the pager's laid-out children.
 */
package com.jalsazo.engagelibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jalsazo.FakeService;
import com.jalsazo.Looping;
import com.jalsazo.android.data.FeedItem;
import com.jalsazo.android.data.RowItem;
import com.jalsazo.android.rest.RestClient;
import com.jalsazo.capitagraduates.EngageActivity;
import com.jalsazo.engagelibrary.constants.CoreConstants;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	/**
	 * Three pages; the first two carry a "20" value that becomes the action bar color when that
	 * page is selected, and the third has none.
	 */
	static final String PAGES = "[{\"1\":\"101\",\"2\":\"Welcome\",\"20\":\"-16777024\",\"4\":\"<p>Welcome page</p>\"},"
			+ "{\"1\":\"102\",\"2\":\"Report it\",\"20\":\"-13730510\",\"4\":\"<p>Report page</p>\"},"
			+ "{\"1\":\"103\",\"2\":\"Contact\",\"4\":\"<p>Contact page</p>\"}]";
	/**
	 * Seven drawer entries covering feed, form, map, webpage, page and link. The entry for the
	 * feed on show comes back with a null Type: entry 0 on the home feed "0", entry 1 on
	 * cg-careers.
	 */
	static final String DRAWER = "[{\"1\":\"h\",\"2\":\"Home\",\"11\":\"feed\",\"9\":\"0\",\"6\":\"DrawerItem\"},"
			+ "{\"1\":\"careers\",\"2\":\"Careers\",\"11\":\"feed\",\"9\":\"cg-careers\",\"6\":\"DrawerItem\"},"
			+ "{\"1\":\"graduate-report\",\"2\":\"Report it\",\"11\":\"form\",\"9\":\"graduate-report\",\"6\":\"DrawerItem\"},"
			+ "{\"1\":\"m\",\"2\":\"Find us\",\"11\":\"map\",\"9\":\"map\",\"16\":\"Leeds\",\"6\":\"DrawerItem\"},"
			+ "{\"1\":\"w\",\"2\":\"Portal\",\"11\":\"webpage\",\"9\":\"https://www.portal.example/graduates\",\"6\":\"DrawerItem\"},"
			+ "{\"1\":\"c\",\"2\":\"Contact\",\"11\":\"page\",\"9\":\"Contact\",\"6\":\"DrawerItem\"},"
			+ "{\"1\":\"s\",\"2\":\"Subscriptions\",\"11\":\"link\",\"9\":\"subscriptions\",\"6\":\"DrawerItem\"}]";

	private FakeService service;
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		CoreConstants.refreshTime = 0;
		// orgRef "Engage" is the value under which menuShowsItsItemsAndActs expects the link,
		// welcome and reset items hidden.
		CoreConstants.orgRef = "Engage";
		// Cleared so a connection failure recorded by an earlier test does not carry over.
		EngageApplication.failedConnection = false;
		service = new FakeService(8085).answer("/engage/GetDeviceId", 200, "{\"GetDeviceIdResult\":\"dev-1\"}")
				.answer("/engage/GetFeedsShortNameHTML", 200, PAGES).answer("/engage/GetDrawerItems", 200, DRAWER);
	}

	@After
	public void tearDown() {
		service.stop();
	}

	private EngageActivity start() throws Exception {
		final EngageActivity activity = Robolectric.buildActivity(EngageActivity.class).setup().get();
		final ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// Checking getChildCount for 3 waits until every page is laid out, which page() needs
		// because it scans laid-out children.
		Looping.until(() -> pager(activity).getAdapter() != null && drawer.getAdapter() != null && pager(activity).getChildCount() == 3);
		return activity;
	}

	static ViewPager pager(android.app.Activity activity) {
		return (ViewPager) activity.findViewById(R.id.pager);
	}

	static FeedItem drawerEntry(android.app.Activity activity, int i) {
		// Returns the first feed item of drawer row i, which names the entry.
		return ((RowItem) ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getItem(i)).FeedItems.get(0);
	}

	static List<String> dialogMessages() {
		// Collects the message of every AlertDialog shown so far, so a check can find an error
		// even after later dialogs.
		List<String> messages = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof android.app.AlertDialog)
				messages.add(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage()));
		return messages;
	}

	private WebView page(EngageActivity activity, String html) {
		ViewPager pager = pager(activity);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Each pager child holds its WebView as its first child; the page is matched by the
			// exact HTML last passed to loadDataWithBaseURL.
			WebView view = (WebView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
			if (shadowOf(view).getLastLoadDataWithBaseURL().data.equals(html)) return view;
		}
		throw new AssertionError("no page shows " + html);
	}

	@Test
	public void startShowsPagesAndDrawer() throws Exception {
		EngageActivity activity = start();

		// The id GetDeviceId returns is stored as the username and then sent as the deviceid
		// header.
		assertEquals("dev-1", PreferenceManager.getDefaultSharedPreferences(context).getString("username", null));
		assertEquals("Capita Graduates", service.last("/engage/GetDeviceId").headers.get("homepage"));
		assertEquals("dev-1", service.last("/engage/GetFeedsShortNameHTML").headers.get("deviceid"));
		// The home feed is requested as feed 0.
		assertEquals("feed=0&platform=app", service.last("/engage/GetFeedsShortNameHTML").query);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Starting schedules an alarm whose intent targets AlarmReceiver, the receiver FormsTest
		// broadcasts to for uploads.
		assertEquals(AlarmReceiver.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());

		assertEquals("Welcome", activity.getTitle());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pagernavbar).getVisibility());
		// On the first page the nav bar has two children; on the middle page it has three.
		assertEquals(2, ((LinearLayout) activity.findViewById(R.id.pagernavbar)).getChildCount());
		page(activity, "<p>Contact page</p>");

		assertEquals(7, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
		FeedItem home = drawerEntry(activity, 0);
		assertNull(home.Type);
		// The entry for the feed on show is painted lightblue.
		assertEquals(context.getResources().getColor(R.color.lightblue), home.BackColor);
		assertEquals("feed", drawerEntry(activity, 1).Type);
		// The drawer is also saved as drawer.json in the FeedItems folder.
		assertTrue(RestClient.GetFile("drawer.json", "FeedItems", context).exists());
	}

	@Test
	public void startWithoutPagesOrDeviceIdSaysSo() throws Exception {
		service.answer("/engage/GetFeedsShortNameHTML", 200, "[]");
		EngageActivity activity = Robolectric.buildActivity(EngageActivity.class).setup().get();
		// An empty page list shows the no-pages message.
		Looping.until(() -> dialogMessages().contains("No pages found. Check your internet connection."));

		// Clearing preferences removes the stored device id, so the next start asks GetDeviceId
		// again, and the 500 answer shows the register error.
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		service.answer("/engage/GetDeviceId", 500, "refused");
		Robolectric.buildActivity(EngageActivity.class).setup();
		Looping.until(() -> dialogMessages().contains("Cannot connect register with Capita Graduates server."));
	}

	@Test
	public void pagesFollowSelectionAndBack() throws Exception {
		EngageActivity activity = start();
		pager(activity).setCurrentItem(1, false);
		assertEquals("Report it", activity.getTitle());
		assertEquals(3, ((LinearLayout) activity.findViewById(R.id.pagernavbar)).getChildCount());
		View bar = activity.getWindow().getDecorView().findViewById(
				context.getResources().getIdentifier("action_bar_container", "id", "android"));
		// The action bar container keeps its background in a private mBackground field, read by
		// reflection; its color equals page 2's "20" value.
		Field background = bar.getClass().getDeclaredField("mBackground");
		background.setAccessible(true);
		assertEquals(-13730510, ((ColorDrawable) background.get(bar)).getColor());

		activity.moveToPage("Nowhere");
		// moveToPage with a name that no page has shows a toast instead of moving.
		assertEquals("Not found", ShadowToast.getTextOfLatestToast());

		activity.onBackPressed();
		// The first back press returns to page 0 without finishing; the second finishes.
		assertEquals(0, pager(activity).getCurrentItem());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	private Intent follow(EngageActivity activity, WebView view, String url) {
		// shouldOverrideUrlLoading must return true; the intent is null when a link moves the
		// pager instead of starting an activity.
		assertTrue(url, shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void pageLinksOpenWhatTheySay() throws Exception {
		EngageActivity activity = start();
		WebView view = page(activity, "<p>Welcome page</p>");

		Intent feed = follow(activity, view, "engage://{\"Type\":\"feed\",\"Intent\":\"cg-careers\",\"ID\":\"9\",\"Text\":\"Careers\"}");
		assertEquals(MainActivity.class.getName(), feed.getComponent().getClassName());
		assertEquals("cg-careers", feed.getStringExtra("feed"));
		Intent news = follow(activity, view, "engage://{\"Type\":\"news\",\"Intent\":\"\",\"ID\":\"201\",\"Text\":\"News\"}");
		assertEquals(WebHostActivity.class.getName(), news.getComponent().getClassName());
		assertEquals("News", news.getStringExtra("title"));
		Intent form = follow(activity, view, "engage://{\"Type\":\"form\",\"Intent\":\"\",\"ID\":\"graduate-report\",\"Text\":\"Report\"}");
		assertEquals("graduate-report", form.getStringExtra("formreference"));
		assertEquals("Wizard", form.getStringExtra("filetype"));
		// The [deviceid] placeholder in Intent is replaced with the stored device id.
		Intent web = follow(activity, view, "engage://{\"Type\":\"webpage\",\"Intent\":\"https://www.portal.example/p?d=[deviceid]\",\"ID\":\"1\",\"Text\":\"Portal\"}");
		assertEquals("https://www.portal.example/p?d=dev-1", web.getStringExtra("url"));
		assertNull(follow(activity, view, "engage://{\"Type\":\"page\",\"Intent\":\"Contact\",\"ID\":\"103\",\"Text\":\"Contact\"}"));
		// A page link selects the page with that name, Contact, at index 2.
		assertEquals(2, pager(activity).getCurrentItem());

		// mailto, tel and geo links are passed on unchanged as the intent's data.
		assertEquals("mailto:a@b.example", follow(activity, view, "mailto:a@b.example").getDataString());
		assertEquals("tel:0123", follow(activity, view, "tel:0123").getDataString());
		assertEquals("geo:51.5,-0.1", follow(activity, view, "geo:51.5,-0.1").getDataString());
		// The browser: prefix is stripped and the rest opened with ACTION_VIEW.
		Intent browser = follow(activity, view, "browser:https://www.portal.example/");
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.portal.example/", browser.getDataString());
	}

	private Intent click(EngageActivity activity, int position) {
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// Each row view is built fresh from the adapter, and the click goes to the first child of
		// its first child.
		ViewGroup row = (ViewGroup) drawer.getAdapter().getView(position, null, drawer);
		((ViewGroup) row.getChildAt(0)).getChildAt(0).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void drawerEntriesActByType() throws Exception {
		EngageActivity activity = start();
		Intent feed = click(activity, 1);
		assertEquals("cg-careers", feed.getStringExtra("feed"));
		// Feed entries start MainActivity with FLAG_ACTIVITY_CLEAR_TOP set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, feed.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertEquals(MobileWizardActivity.class.getName(), click(activity, 2).getComponent().getClassName());
		// Map entries open the maps app by package name.
		assertEquals("com.google.android.apps.maps", click(activity, 3).getComponent().getPackageName());
		assertEquals("https://www.portal.example/graduates", click(activity, 4).getStringExtra("url"));
		assertNull(click(activity, 5));
		// The page entry starts nothing and selects the Contact page.
		assertEquals(2, pager(activity).getCurrentItem());
		click(activity, 6);
		org.robolectric.shadows.ShadowActivity.IntentForResult link = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Subscriptions.class.getName(), link.intent.getComponent().getClassName());
		// The link entry starts Subscriptions for result with request code 1111.
		assertEquals(1111, link.requestCode);

		// The feed entry's MainActivity shows that feed, its entry highlighted.
		final MainActivity careers = Robolectric.buildActivity(MainActivity.class, feed).setup().get();
		Looping.until(() -> ((ListView) careers.findViewById(R.id.left_drawer)).getAdapter() != null
				&& pager(careers).getAdapter() != null);
		// The feed name from the intent extra is sent as the feed parameter.
		assertEquals("feed=cg-careers&platform=app", service.last("/engage/GetFeedsShortNameHTML").query);
		assertNull(drawerEntry(careers, 1).Type);
		assertEquals("form", drawerEntry(careers, 2).Type);
	}

	@Test
	public void menuShowsItsItemsAndActs() throws Exception {
		EngageActivity activity = start();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.itemLinkToConnect).isVisible());
		assertFalse(menu.findItem(R.id.menu_welcome).isVisible());
		assertFalse(menu.findItem(R.id.menu_reset).isVisible());
		// With orgRef "Engage", the link, welcome and reset items are hidden while history is
		// shown.
		assertTrue(menu.findItem(R.id.menu_history).isVisible());

		int loads = service.requests.size();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		// Refresh counts as acted on once any new request reaches the service.
		Looping.until(() -> service.requests.size() > loads);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_history));
		assertEquals(HistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		assertEquals(AccountActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.itemAbout));
		assertTrue(dialogMessages().contains("Version 1.0"));

		CoreConstants.orgRef = "EngageEvents";
		menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Visibility is decided in onCreateOptionsMenu, so the menu is built again after orgRef
		// changes.
		assertTrue(menu.findItem(R.id.itemLinkToConnect).isVisible());
		assertTrue(menu.findItem(R.id.menu_welcome).isVisible());
	}

	@Test
	public void resetDropsTheDeviceIdFilesAndImages() throws Exception {
		EngageActivity activity = start();
		// start stores the home feed as 0.json under Engagehome.
		assertTrue(RestClient.GetFile("0.json", "Engagehome", context).exists());
		File image = new FileCache(context).getFile("http://localhost/a.png");
		// Creating a cached image file gives reset something to delete.
		image.createNewFile();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reset));
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		// The default "" means either a removed or an emptied username passes.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("username", ""));
		assertFalse(RestClient.GetFile("0.json", "Engagehome", context).exists());
		// Confirming the reset clears the device id, the feed file and the cached images.
		assertFalse(image.exists());
		// Without a device id the reload finds no pages.
		Looping.until(() -> dialogMessages().contains("No pages found. Check your internet connection."));
	}
}
