/*
 * Drives the account, welcome-guide and subscription screens against a FakeService on port 8085
 * that answers the three subscription calls, with a device id stored in default preferences before
 * each test. Guide tests move forward and back by building each next activity from the intent the
 * previous one started, so extras travel as they would on a device. Subscription tests wait on
 * background loads with Looping.until and then check the query strings and headers the service
 * recorded. One test swaps the AsyncTask executor for a paused one to choose when a load runs
 * relative to a stop.
 */
package com.jalsazo.engagelibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.jalsazo.FakeService;
import com.jalsazo.Looping;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DetailsAndSubscriptionsTest {
	/**
	 * Both organisations come back as rows, the first ticked and the second not. The second
	 * carries a non-empty Intent, and ticking it starts a registration form for its ID instead of
	 * subscribing at once.
	 */
	static final String ORGANISATIONS = "[{\"ID\":\"capita-graduates\",\"Text\":\"Capita Graduates\",\"Description\":\"Schemes\","
			+ "\"Template\":\"HeadlineTextToggle\",\"Intent\":\"\",\"Start\":\"/Date(1797000000000)/\",\"End\":null},"
			+ "{\"ID\":\"leeds-graduates\",\"Text\":\"Leeds Graduate Society\",\"Description\":\"Leeds\","
			+ "\"Template\":\"HeadlineTextToggle\",\"Intent\":\"leeds-registration\",\"Start\":null,\"End\":null}]";
	private FakeService service;
	/**
	 * The same application context backs every activity built in these tests, so preferences
	 * written here are the ones the screens read.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

	@Before
	public void setUp() throws Exception {
		// Each answer ties a path to a status and body, and answering a path again replaces its
		// body, which subscriptionsSearchAndToggle relies on to change the list mid-test.
		service = new FakeService(8085).answer("/engage/GetSubscriptions", 200, ORGANISATIONS)
				.answer("/engage/AddSubscription", 200, "{\"AddSubscriptionResult\":true}")
				.answer("/engage/RemoveSubscription", 200, "{\"RemoveSubscriptionResult\":true}");
		// "dev-1" is the value the checks below expect in the deviceid header; commit writes it
		// synchronously, before any activity starts.
		preferences.edit().putString("username", "dev-1").commit();
	}

	@After
	public void tearDown() {
		// Stopping frees port 8085 for the next test's service.
		service.stop();
	}

	/**
	 * Returns the current text of the EditText with that id; any other view type throws
	 * ClassCastException.
	 */
	static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	static Intent next(Activity activity, Class<?> expected) {
		// Robolectric hands out started intents one at a time, so successive calls see successive
		// starts; with none left this is null and the next line throws.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void personalDetailsAreShownPickedAndSaved() throws Exception {
		preferences.edit().putString("surname", "Smith").putString("town", "Leeds").commit();
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		assertEquals("Smith", text(account, R.id.EditTextSurname));
		assertEquals("Leeds", text(account, R.id.editTextTown));

		View dob = account.findViewById(R.id.editTextDoB);
		// A single ACTION_UP at 0,0 is enough to open the date picker, which is then taken as the
		// latest dialog.
		dob.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so month 2 is March and the field reads "07 Mar
		// 1985".
		picker.updateDate(1985, 2, 7);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the button click, so the field holds the
		// date before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("07 Mar 1985", text(account, R.id.editTextDoB));

		ViewFlipper flipper = (ViewFlipper) account.findViewById(R.id.viewFlipperRegister);
		Button nextButton = (Button) account.findViewById(R.id.buttonNext);
		account.moveNext(null);
		account.moveNext(null);
		// Two moveNext calls from page 0 reach index 2, the last page, where the next button reads
		// Finish.
		assertEquals(2, flipper.getDisplayedChild());
		assertEquals("Finish", nextButton.getText());
		account.movePrevious(null);
		account.movePrevious(null);
		assertEquals("Cancel", ((Button) account.findViewById(R.id.buttonPrevious)).getText());
		// Back on page 0, the previous button reads Cancel.
		assertEquals(0, flipper.getDisplayedChild());

		((EditText) account.findViewById(R.id.editTextPhone)).setText("0113 000");
		account.moveNext(null);
		account.moveNext(null);
		account.moveNext(null);
		// From page 0, the first two moveNext calls reach the last page and the third saves and
		// finishes.
		assertTrue(account.isFinishing());
		assertEquals("07 Mar 1985", preferences.getString("dob", null));
		assertEquals("0113 000", preferences.getString("phone", null));
		assertEquals("Smith", preferences.getString("surname", null));
		// Email was never stored or typed, yet it is saved as an empty string, so empty fields are
		// written rather than left out.
		assertEquals("", preferences.getString("email", null));
	}

	@Test
	public void welcomeGuideWalksForwardAndBack() throws Exception {
		WelcomeGuideActivity welcome = Robolectric.buildActivity(WelcomeGuideActivity.class).setup().get();
		welcome.moveNext(null);
		Intent toAccount = next(welcome, AccountActivity.class);
		// The guide's first step starts AccountActivity with "forward" set to 1, and the account
		// screen then shows step "2 of 6".
		assertEquals(1, toAccount.getIntExtra("forward", 0));

		AccountActivity account = Robolectric.buildActivity(AccountActivity.class, toAccount).setup().get();
		assertEquals("2 of 6", ((android.widget.TextView) account.findViewById(R.id.textView14)).getText());
		account.moveNext(null);
		account.moveNext(null);
		account.moveNext(null);
		// Three moveNext calls go from the account screen's first page past its last page to the
		// next guide step.
		Intent toUsing = next(account, UsingEngageActivity.class);

		UsingEngageActivity using = Robolectric.buildActivity(UsingEngageActivity.class, toUsing).setup().get();
		using.moveNext(null);
		Intent toSubscriptions = next(using, Subscriptions.class);
		Subscriptions subscriptions = Robolectric.buildActivity(Subscriptions.class, toSubscriptions).setup().get();
		// Opened from the guide, the subscriptions screen shows both navigation buttons.
		assertEquals(View.VISIBLE, subscriptions.findViewById(R.id.buttonNext).getVisibility());
		assertEquals(View.VISIBLE, subscriptions.findViewById(R.id.buttonPrevious).getVisibility());
		subscriptions.moveNext(null);
		Intent toGetGoing = next(subscriptions, GetGoingActivity.class);
		GetGoingActivity getGoing = Robolectric.buildActivity(GetGoingActivity.class, toGetGoing).setup().get();
		getGoing.moveNext(null);
		assertEquals("Finish", ((Button) getGoing.findViewById(R.id.buttonNext)).getText());
		// GetGoing is the last step: its next button reads Finish and moving on finishes the
		// activity.
		assertTrue(getGoing.isFinishing());

		// A fresh GetGoing built from the same intent walks backward, because the first one is
		// already finishing.
		getGoing = Robolectric.buildActivity(GetGoingActivity.class, toGetGoing).setup().get();
		getGoing.movePrevious(null);
		subscriptions = Robolectric.buildActivity(Subscriptions.class, next(getGoing, Subscriptions.class)).setup().get();
		subscriptions.movePrevious(null);
		using = Robolectric.buildActivity(UsingEngageActivity.class, next(subscriptions, UsingEngageActivity.class)).setup().get();
		using.movePrevious(null);
		Intent backToAccount = next(using, AccountActivity.class);
		// Backward steps carry "backward" set to 1, and the account screen then opens on its last
		// page, index 2, rather than its first.
		assertEquals(1, backToAccount.getIntExtra("backward", 0));
		account = Robolectric.buildActivity(AccountActivity.class, backToAccount).setup().get();
		assertEquals(2, ((ViewFlipper) account.findViewById(R.id.viewFlipperRegister)).getDisplayedChild());
		account.movePrevious(null);
		account.movePrevious(null);
		account.movePrevious(null);
		next(account, WelcomeGuideActivity.class);
	}

	/**
	 * Builds a Subscriptions screen and waits until both ORGANISATIONS rows are laid out;
	 * getChildCount counts laid-out rows, not adapter items.
	 */
	private Subscriptions subscriptions() throws Exception {
		final Subscriptions activity = Robolectric.buildActivity(Subscriptions.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.listViewOrganisations);
		Looping.until(() -> list.getChildCount() == 2);
		return activity;
	}

	/**
	 * Reads the row by getChildAt, so the row must be laid out, and finds the CheckBox inside it.
	 */
	static CheckBox tick(Subscriptions activity, int row) {
		ListView list = (ListView) activity.findViewById(R.id.listViewOrganisations);
		return (CheckBox) list.getChildAt(row).findViewById(R.id.checkBoxToggle);
	}

	@Test
	public void subscriptionsSearchAndToggle() throws Exception {
		Subscriptions activity = subscriptions();
		assertTrue(tick(activity, 0).isChecked());
		assertFalse(tick(activity, 1).isChecked());

		((EditText) activity.findViewById(R.id.editTextKeywords)).setText("graduate");
		((EditText) activity.findViewById(R.id.editTextSearch)).setText("51.5,-0.12");
		((Spinner) activity.findViewById(R.id.spinnerRange)).setSelection(5);
		((EditText) activity.findViewById(R.id.editTextUsername)).setText("publisher");
		// The count is taken before the click, so the wait below needs a new request and not the
		// initial load.
		int before = service.requests.size();
		activity.findViewById(R.id.buttonSearch).performClick();
		// The search shows a dialog while it runs; the latest dialog existing and no longer
		// showing marks the search as done.
		Looping.until(() -> service.requests.size() > before && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		FakeService.Request search = service.last("/engage/GetSubscriptions");
		// Spinner position 5 goes out as "100 miles", with the comma encoded as %2C and spaces as
		// +.
		assertEquals("query=graduate&location=51.5%2C-0.12&range=100+miles", search.query);
		// The typed publisher name goes in the username header while the stored device id stays in
		// deviceid.
		assertEquals("publisher", search.headers.get("username"));
		assertEquals("dev-1", search.headers.get("deviceid"));

		tick(activity, 0).setChecked(false);
		Looping.until(() -> service.last("/engage/RemoveSubscription") != null);
		// Unticking sends the organisation's Text, not its ID, in orgs.
		assertEquals("orgs=Capita+Graduates", service.last("/engage/RemoveSubscription").query);
		tick(activity, 0).setChecked(true);
		Looping.until(() -> service.last("/engage/AddSubscription") != null);
		assertEquals("dev-1", service.last("/engage/AddSubscription").headers.get("deviceid"));

		tick(activity, 1).setChecked(true);
		// Ticking the organisation with an Intent starts an activity for result instead of sending
		// AddSubscription.
		ShadowActivity.IntentForResult register = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("Register", register.intent.getStringExtra("filetype"));
		assertEquals("leeds-graduates", register.intent.getStringExtra("formreference"));
		// confirmLink sends the Text of every ticked row, comma-joined and encoded, once the
		// registration is confirmed.
		activity.confirmLink(null);
		Looping.until(() -> "orgs=Capita+Graduates%2CLeeds+Graduate+Society".equals(service.last("/engage/AddSubscription").query));
		// Counted before the result arrives, so the wait below needs the reload that the result
		// triggers.
		int searches = service.requests.size();
		// A list longer than the screen: only the rows on it are read.
		StringBuilder many = new StringBuilder("[");
		for (int i = 0; i < 40; i++)
			many.append(i == 0 ? "" : ",").append("{\"Text\":\"Org " + i + "\",\"Intent\":\"\",\"Start\":null,\"Template\":\"HeadlineTextToggle\"}");
		// The next GetSubscriptions answer holds 40 organisations with no ID, more than fit on
		// screen.
		service.answer("/engage/GetSubscriptions", 200, many + "]");
		// Delivering RESULT_OK for the registration reloads the list from the service.
		shadowOf(activity).receiveResult(register.intent, Activity.RESULT_OK, null);
		final ListView list = (ListView) activity.findViewById(R.id.listViewOrganisations);
		// getCount is the adapter size, 40, unlike getChildCount, which counts only laid-out rows.
		Looping.until(() -> service.requests.size() > searches && list.getCount() == 40);
		activity.confirmLink(null);
		// With this list, the orgs value confirmLink sends is the percent-encoded text [null].
		Looping.until(() -> "orgs=%5Bnull%5D".equals(service.last("/engage/AddSubscription").query));
	}

	@Test
	public void subscriptionsSearchAgainAfterAStop() throws Exception {
		PausedExecutorService background = new PausedExecutorService();
		// A paused executor holds AsyncTask work until runAll, so the test decides when the load
		// runs relative to the stop.
		ShadowPausedAsyncTask.overrideExecutor(background);
		ActivityController<Subscriptions> controller = Robolectric.buildActivity(Subscriptions.class).setup();
		controller.pause().stop();
		// The first load runs while the activity is stopped, and idling the main looper delivers
		// what it posted.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		controller.restart().start().resume();
		background.runAll();
		final ListView list = (ListView) controller.get().findViewById(R.id.listViewOrganisations);
		// The wait needs both rows and no dialog still showing, so a dialog left open by the
		// stopped load would make it time out.
		Looping.until(() -> list.getChildCount() == 2 && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	@Test
	public void subscriptionsLocationPublisherModeAndNoService() throws Exception {
		LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// With GPS enabled, the location button's request is answered by the simulated fix below.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Subscriptions activity = subscriptions();
		activity.findViewById(R.id.imageButtonLocation).performClick();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(53.8);
		here.setLongitude(-1.5);
		shadowOf(locations).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
		// The fix is written as latitude and longitude joined by a comma with no space.
		assertEquals("53.8,-1.5", text(activity, R.id.editTextSearch));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.publishermode));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.slidingDrawerSubs).getVisibility());

		service.stop();
		Robolectric.buildActivity(Subscriptions.class).setup();
		// dialogMessages scans every dialog shown so far, so the connection error is found even if
		// another dialog came after it.
		Looping.until(() -> HomeScreenTest.dialogMessages().contains("Cannot connect to events service."));
	}
}
