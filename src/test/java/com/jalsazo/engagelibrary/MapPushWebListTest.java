/*
 * Robolectric tests that drive the app's map picker, wizard address fields, push notifications,
 * push registration, web host and feed list end to end. Each test gets a fresh FakeService on port
 * 8085 that serves canned answers, and the username "dev-1" is stored in shared preferences. That
 * username is expected back as the deviceid header and in place of the [deviceid] placeholder.
 * Every Geocoder is replaced by the KnownPlaces shadow, so address lookups need no network. Work
 * the app does in the background is awaited with Looping.until, or with an idle main looper where
 * the work is only posted.
 */
package com.jalsazo.engagelibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gcm.GCMRegistrar;
import com.jalsazo.FakeService;
import com.jalsazo.Looping;
import com.jalsazo.android.data.FeedItem;
import com.jalsazo.android.data.MobileFormItem;
import com.jalsazo.android.data.RowItem;
import com.jalsazo.android.rest.RestClient;
import com.jalsazo.capitagraduates.EngageActivity;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Registering KnownPlaces here makes every Geocoder the app creates during these tests answer from
 * that shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPushWebListTest.KnownPlaces.class)
public class MapPushWebListTest {
	/** A geocoder that knows one place, Rochester Row at 51.5,-0.125. */
	@Implements(Geocoder.class)
	public static class KnownPlaces {
		/**
		 * A new Address is built on each call, so nothing a caller changes carries over to later
		 * lookups. Its feature name, thoroughfare, locality and postal code are the parts the
		 * tests expect to see joined as "17 Rochester Row, London, SW1P 1QT".
		 */
		static Address place() {
			Address address = new Address(Locale.UK);
			address.setFeatureName("17");
			address.setThoroughfare("Rochester Row");
			address.setLocality("London");
			address.setPostalCode("SW1P 1QT");
			address.setLatitude(51.5);
			address.setLongitude(-0.125);
			return address;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			// Only the exact doubles 51.5 and -0.125, which is what "51.5,-0.125" parses to, find
			// the place. Any other point gets an empty list rather than null.
			return latitude == 51.5 && longitude == -0.125 ? Arrays.asList(place()) : new ArrayList<Address>();
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			// This is a substring match, so the search text "17 Rochester Row" used below finds
			// the place, while any text without that phrase finds nothing.
			return name.contains("Rochester Row") ? Arrays.asList(place()) : new ArrayList<Address>();
		}
	}

	/**
	 * A new instance is made per test and stopped in tearDown. The image URL served to the feed
	 * test also points at localhost:8085, so the two ports must stay the same.
	 */
	private FakeService service;
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		service = new FakeService(8085);
		// commit writes at once, so the username is already stored before any activity or service
		// in a test reads it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("username", "dev-1").commit();
	}

	@After
	public void tearDown() {
		// Stopping the service frees the port for the next test's setUp.
		service.stop();
	}

	/**
	 * Clicks accept and returns whatever result the activity set. This is null when it set none,
	 * as with the map that has no point.
	 */
	private Intent accept(MapsActivity map) {
		map.findViewById(R.id.buttonAccept).performClick();
		return shadowOf(map).getResultIntent();
	}

	@Test
	public void mapPickerMarksSearchesAndReturnsThePoint() throws Exception {
		// The view and button numbers are arbitrary. The picker must echo them back unchanged in
		// its result, and the wizard uses that pair to route the result to the field that asked
		// for it.
		Intent start = new Intent(context, MapsActivity.class).putExtra("location", "51.5,-0.125").putExtra("view", 503).putExtra("button", 502);
		final MapsActivity map = Robolectric.buildActivity(MapsActivity.class, start).setup().get();
		final TextView address = (TextView) map.findViewById(R.id.textViewLocation);
		// Reverse geocoding finishes after setup, so the test waits for the address text before
		// reading it.
		Looping.until(() -> address.getText().length() > 0);
		assertEquals("17 Rochester Row, London, SW1P 1QT", address.getText().toString());
		Intent result = accept(map);
		assertEquals("51.5,-0.125", result.getStringExtra("location"));
		assertEquals("17 Rochester Row, London, SW1P 1QT", result.getStringExtra("address"));
		assertEquals(503, result.getIntExtra("view", 0));
		assertEquals(502, result.getIntExtra("button", 0));

		ToggleButton satellite = (ToggleButton) map.findViewById(R.id.toggleButtonMap);
		assertTrue(satellite.isChecked());
		satellite.setChecked(false);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("satalite", true));

		// No point yet: no provider is on, so looking for one finds nothing.
		android.location.LocationManager locations = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Both providers are turned off before the second map is built, so it can find no current
		// location.
		shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
		final MapsActivity empty = Robolectric.buildActivity(MapsActivity.class).setup().get();
		// Idling runs the work posted during setup, which is what raises the toast checked below.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("Your current location is temporarily unavilable"));
		assertNull(accept(empty));
		assertEquals("Location not set", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

		EditText search = (EditText) empty.findViewById(R.id.textViewSearch);
		search.setText("17 Rochester Row");
		// Firing the search IME action geocodes the typed text. KnownPlaces matches it and gives
		// back the same point, so accepting now returns a location.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Looping.until(() -> ((TextView) empty.findViewById(R.id.textViewLocation)).getText().length() > 0);
		assertEquals("51.5,-0.125", accept(empty).getStringExtra("location"));
	}

	@Test
	public void wizardAddressUsesTheMapPicker() throws Exception {
		// The wizard fetches its form over REST, so the form JSON that FormsTest reads from disk
		// is served at the GetForm path.
		service.answer("/engage/GetForm/graduate-report", 200, FormsTest.read(FormsTest.FORMS + "graduate-report.json"));
		Intent intent = new Intent(context, MobileWizardActivity.class).putExtra("formreference", "graduate-report").putExtra("filetype", "Wizard");
		final MobileWizardActivity wizard = Robolectric.buildActivity(MobileWizardActivity.class, intent).setup().get();
		// The Next button turning visible is the sign that the form has loaded and been laid out.
		Looping.until(() -> wizard.findViewById(R.id.buttonNext).getVisibility() == View.VISIBLE);
		// Section 1's parent is the page. The test relies on its last two children being the two
		// address sections, in form order.
		ViewGroup page = (ViewGroup) FormsTest.section(wizard, 1).getParent();
		// Two address items, each first in its own section: each map result fills its own field.
		ViewGroup entrance = pickFromMap(wizard, (ViewGroup) page.getChildAt(page.getChildCount() - 2), "North gate");
		ViewGroup row = pickFromMap(wizard, (ViewGroup) page.getChildAt(page.getChildCount() - 1), "17 Rochester Row");
		assertEquals("North gate", ((EditText) entrance.getChildAt(0)).getText().toString());
		// The entrance row's button is tagged with the entrance_gps item, so its result did not
		// land on the location row.
		assertEquals("entrance_gps", ((MobileFormItem) entrance.getChildAt(1).getTag()).FieldName);
		MobileFormItem gps = (MobileFormItem) row.getChildAt(1).getTag();
		assertEquals("location_gps", gps.FieldName);
		// The picked coordinates are stored as the GPS item's DefaultValue, while the address text
		// goes into the row's EditText.
		assertEquals("51.5,-0.125", gps.DefaultValue);
	}

	/**
	 * Clicks the map button in the section's row and checks that MapsActivity was started for
	 * result with request code 165. It then feeds back a result as the picker would send it: fixed
	 * coordinates, the given address, and the view and button extras copied from the request. The
	 * returned row has the address text in child 0 and, in child 1, the button whose tag is the
	 * MobileFormItem.
	 */
	private ViewGroup pickFromMap(MobileWizardActivity wizard, ViewGroup section, String address) {
		ViewGroup row = (ViewGroup) section.getChildAt(1);
		row.getChildAt(1).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(wizard).getNextStartedActivityForResult();
		assertEquals(MapsActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(165, pick.requestCode);

		Intent picked = new Intent().putExtra("location", "51.5,-0.125").putExtra("address", address)
				.putExtra("view", pick.intent.getIntExtra("view", -1)).putExtra("button", pick.intent.getIntExtra("button", -1));
		shadowOf(wizard).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		assertEquals(address, ((EditText) row.getChildAt(0)).getText().toString());
		return row;
	}

	/**
	 * Sends a GCM broadcast and idles so the receiver runs. The receiver only asks for the service
	 * to start, so the test takes that start request, checks that it names GCMIntentService, and
	 * then builds the service and delivers the intent to it with start id 1.
	 */
	private void handle(Intent broadcast) {
		context.sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildIntentService(GCMIntentService.class, start).create().startCommand(0, 1);
	}

	/**
	 * Waits for exactly one notification and opens NotifyActivity with the intent saved in its
	 * content PendingIntent. cancelAll clears the list so that the next push in the same test
	 * again waits for a count of one. Without it, the second push would leave two notifications
	 * and the wait would never end.
	 */
	private NotifyActivity tapNotification() throws Exception {
		final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Looping.until(() -> shadowOf(notifications).getAllNotifications().size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		notifications.cancelAll();
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		return Robolectric.buildActivity(NotifyActivity.class, tap).setup().get();
	}

	/**
	 * Clicks the given button on NotifyActivity's dialog, checks that the activity finishes, and
	 * returns the activity it started. That is null when it started none.
	 */
	private Intent ok(NotifyActivity notify, int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(notify.isFinishing());
		return shadowOf(notify).getNextStartedActivity();
	}

	/**
	 * Builds the intent that a GCM message arrives as. The package category lets the app's
	 * receiver for that category pick it up. The action and item extras choose what opening the
	 * notification leads to.
	 */
	private Intent push(String action, String item) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName())
				.putExtra("message", "Open evening tonight").putExtra("heading", "Events").putExtra("action", action)
				.putExtra("item", item).putExtra("title", "Open evening");
	}

	@Test
	public void pushMessagesNotifyAndOpenTheirAction() throws Exception {
		handle(push("form", "graduate-report"));
		NotifyActivity notify = tapNotification();
		assertEquals("Open evening tonight", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertEquals("graduate-report", ok(notify, DialogInterface.BUTTON_POSITIVE).getStringExtra("formreference"));

		handle(push("feed", "cg-careers"));
		assertEquals("cg-careers", ok(tapNotification(), DialogInterface.BUTTON_POSITIVE).getStringExtra("feed"));

		// The webpage item's [deviceid] placeholder must be replaced by the stored username, as
		// the assertion on the data URL shows.
		handle(push("webpage", "https://www.portal.example/e?d=[deviceid]"));
		Intent page = ok(tapNotification(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(WebHostActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("https://www.portal.example/e?d=dev-1", page.getDataString());
		// The web host must load the data URL of the intent it is given, placeholder already
		// filled in.
		WebHostActivity web = Robolectric.buildActivity(WebHostActivity.class, page).setup().get();
		assertEquals("https://www.portal.example/e?d=dev-1", shadowOf((WebView) web.findViewById(R.id.webViewHost)).getLastLoadedUrl());

		handle(push("feed", "cg-careers"));
		// The negative button dismisses the notification without starting anything.
		assertNull(ok(tapNotification(), DialogInterface.BUTTON_NEGATIVE));
	}

	@Test
	public void pushRegistrationReachesTheServiceOrSaysWhy() throws Exception {
		service.answer("/engage/RegisterAndroidDevice/", 200, "{}");
		// A registration_id extra makes the stub store the id and call onRegistered. The app then
		// must send the id in the path and the username in the deviceid header.
		handle(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(context.getPackageName()).putExtra("registration_id", "reg-9"));
		Looping.until(() -> service.last("/engage/RegisterAndroidDevice/reg-9") != null);
		assertEquals("dev-1", service.last("/engage/RegisterAndroidDevice/").headers.get("deviceid"));
		// The stub stores the id before onRegistered runs, so it can be read back from
		// GCMRegistrar.
		assertEquals("reg-9", GCMRegistrar.getRegistrationId(context));

		// An error extra with no registration_id goes to onError, which must explain
		// ACCOUNT_MISSING in a toast.
		handle(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(context.getPackageName()).putExtra("error", "ACCOUNT_MISSING"));
		// String.valueOf turns the null given before any toast into the text "null", so the wait
		// keeps polling instead of throwing.
		Looping.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Cannot register for notifications."));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("add a Google account."));
	}

	@Test
	public void webHostShowsTheUrlWithItsTitle() {
		Intent intent = new Intent(context, WebHostActivity.class).putExtra("url", "https://www.portal.example/graduates").putExtra("title", "Portal");
		WebHostActivity web = Robolectric.buildActivity(WebHostActivity.class, intent).setup().get();
		assertEquals("Portal", web.getTitle());
		assertEquals("https://www.portal.example/graduates", shadowOf((WebView) web.findViewById(R.id.webViewHost)).getLastLoadedUrl());
		// The home (up) item must finish the activity.
		web.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(web.isFinishing());
	}

	/**
	 * ContextMenu is an interface, so a dynamic proxy stands in for it and records one
	 * RoboMenuItem per add call. The title is taken from args[3], which only fits the
	 * four-argument add(groupId, itemId, order, title). Every other call returns the proxy itself,
	 * so calls that chain on the menu keep working. menuInfo is passed as null.
	 */
	static List<MenuItem> contextMenu(NewsHeadlinesFragment fragment, View view) {
		final List<MenuItem> items = new ArrayList<MenuItem>();
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] { ContextMenu.class },
				(proxy, method, args) -> {
					if (method.getName().equals("add")) {
						RoboMenuItem item = new RoboMenuItem();
						item.setTitle((CharSequence) args[3]);
						items.add(item);
						return item;
					}
					return proxy;
				});
		fragment.onCreateContextMenu(menu, view, null);
		return items;
	}

	@Test
	public void feedListShowsRowsAndActsOnItems() throws Exception {
		service.answer("/engage/GetFeedsShortNameHTML", 200, HomeScreenTest.PAGES).answer("/engage/GetDrawerItems", 200, "[]")
				.answer("/engage/GetFeedItemsShortName/cg-news", 200, "[{\"1\":\"301\",\"2\":\"Autumn intake\",\"3\":\"Open now\",\"11\":\"news\",\"4\":\"<p>Open</p>\",\"5\":\"http://localhost:8085/engage/images/news.png\",\"13\":\"/Date(1799625600000)/\"},"
						+ "{\"1\":\"302\",\"2\":\"Open evening\",\"11\":\"event\",\"16\":\"Leeds\",\"13\":\"/Date(1800468000000)/\",\"14\":\"/Date(1800491400000)/\"},"
						+ "{\"1\":\"graduate-report\",\"2\":\"Report it\",\"11\":\"form\"},{\"1\":\"303\",\"2\":\"Careers fair\",\"11\":\"news\"},"
						+ "{\"1\":\"304\",\"2\":\"Alumni talk\",\"11\":\"news\"},{\"1\":\"300\",\"2\":\"This week\",\"6\":\"category\"}]")
				.answer("/engage/images/news.png", 200, Files.readAllBytes(Paths.get("src/main/res/drawable/picture_add.png")));
		final EngageActivity activity = Robolectric.buildActivity(EngageActivity.class).setup().get();
		// The pager adapter appearing means the home screen has loaded from the canned answers, so
		// the activity can now host the fragment under test.
		Looping.until(() -> HomeScreenTest.pager(activity).getAdapter() != null);
		final NewsHeadlinesFragment fragment = new NewsHeadlinesFragment();
		// Template, FeedID and DeviceId are set before the fragment is added because the fragment
		// reads them when it builds its view and loads the feed.
		fragment.Template = R.layout.newsheadlines_layout;
		fragment.FeedID = "cg-news";
		fragment.DeviceId = "dev-1";
		activity.getSupportFragmentManager().beginTransaction().add(R.id.linearLayoutError, fragment).commit();
		// Running the pending transaction at once creates the fragment's view, so getView below is
		// not null.
		activity.getSupportFragmentManager().executePendingTransactions();
		final ListView list = (ListView) fragment.getView().findViewById(R.id.listViewItems);
		Looping.until(() -> list.getAdapter() != null);
		assertEquals("dev-1", service.last("/engage/GetFeedItemsShortName/cg-news").headers.get("deviceid"));
		// Besides being shown, the loaded feed must be cached to cg-news.json under FeedItems.
		assertTrue(RestClient.GetFile("cg-news.json", "FeedItems", context).exists());
		// Rows: the category on top, then rows of 1, 2 and 1 item, and the open row that the closing category leaves.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Alumni talk", ((RowItem) list.getAdapter().getItem(4)).FeedItems.get(0).Text);

		ViewGroup top = (ViewGroup) list.getAdapter().getView(0, null, list);
		assertEquals("This week", ((TextView) top.findViewById(R.id.textViewHeadline)).getText());
		ViewGroup news = (ViewGroup) list.getAdapter().getView(1, null, list);
		assertEquals("Open now", ((TextView) news.findViewById(R.id.textViewDescription)).getText());
		// The expected day is the value inside /Date(...)/ of item 301, read as milliseconds since
		// the epoch.
		assertEquals("11 Jan 2027", ((TextView) news.findViewById(R.id.textViewDate)).getText());
		final ImageView image = (ImageView) news.findViewById(R.id.imageViewHeadline);
		// The image comes from the fake service, which serves the bytes of the app's own
		// picture_add.png at that path.
		Looping.until(() -> image.getDrawable() != null);
		ViewGroup events = (ViewGroup) list.getAdapter().getView(2, null, list);
		assertEquals(2, events.getChildCount());
		View event = ((ViewGroup) events.getChildAt(0)).getChildAt(0);
		// The event ends 23,400,000 ms (six and a half hours) after it starts, so a start shown as
		// 18:00 gives an end of 00:30. The two times are shown on separate lines.
		assertEquals("18:00\n00:30", ((TextView) event.findViewById(R.id.textViewTimeRange)).getText());

		((ViewGroup) events.getChildAt(1)).getChildAt(0).performClick();
		// The event's row holds the form item as its second child, and clicking that item opens
		// the form named by its id.
		assertEquals("graduate-report", shadowOf(activity).getNextStartedActivity().getStringExtra("formreference"));

		List<MenuItem> menu = contextMenu(fragment, event);
		assertEquals(3, menu.size());
		assertEquals("Show on Map", menu.get(0).getTitle());
		assertEquals("Add to calendar", menu.get(1).getTitle());
		assertEquals("Email", menu.get(2).getTitle());
		fragment.onContextItemSelected(menu.get(1));
		Intent calendar = shadowOf(activity).getNextStartedActivity();
		// The calendar intent carries the event's start time exactly as the milliseconds given
		// under key 13.
		assertEquals(1800468000000L, calendar.getLongExtra("beginTime", 0));
		assertEquals("Open evening", calendar.getStringExtra("title"));
		// A news item offers a single context entry, where an event offers three.
		assertEquals(1, contextMenu(fragment, ((ViewGroup) news.getChildAt(0)).getChildAt(0)).size());

		// A webpage item with neither Link nor Intent opens an empty page.
		RowItem bare = new RowItem();
		bare.FeedItems.add(new FeedItem());
		bare.FeedItems.get(0).Type = "webpage";
		ViewGroup bareRow = (ViewGroup) new NewsFeedItemArrayAdapter(activity, new RowItem[] { bare }).getView(0, null, list);
		((ViewGroup) bareRow.getChildAt(0)).getChildAt(0).performClick();
		// With no Link and no Intent, the started activity's data string is empty, not null.
		assertEquals("", shadowOf(activity).getNextStartedActivity().getDataString());

		final android.widget.ListAdapter shown = list.getAdapter();
		fragment.Refresh(activity);
		// Refresh is expected to replace the adapter with a new instance, so the wait watches for
		// any adapter other than the one shown before.
		Looping.until(() -> list.getAdapter() != shown);
	}
}
