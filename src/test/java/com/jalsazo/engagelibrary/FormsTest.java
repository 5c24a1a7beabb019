/*
 * Exercises the form wizard, outbox upload and history screens against a FakeService that serves
 * form definitions read from files under FORMS, with user details stored in preferences for
 * prefilling. The wizard helper builds MobileWizardActivity from a form reference and file type
 * and waits until the form is built or an error dialog appears. section then reaches into a page's
 * layout so tests can address fields by child index. Saved forms move between the Outbox, History
 * and Error folders through RestClient, and upload drives the alarm broadcast, the service it
 * starts and the notification that service posts.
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
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalsazo.FakeService;
import com.jalsazo.Looping;
import com.jalsazo.android.controls.CapitaSpinner;
import com.jalsazo.android.controls.SafeViewFlipper;
import com.jalsazo.android.data.MobileFormItem;
import com.jalsazo.android.data.RowItem;
import com.jalsazo.android.rest.RestClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FormsTest {
	/**
	 * A relative path, resolved against the working directory, so tests must run from the project
	 * root.
	 */
	static final String FORMS = "stubs/engage-server/data/forms/";
	private FakeService service;
	private final Context context = RuntimeEnvironment.getApplication();

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
	}

	@Before
	public void setUp() throws Exception {
		// SubmitWizard answers case number 1001, which the upload test later sees in the History
		// file name and notification title.
		service = new FakeService(8085).answer("/engage/GetForm/graduate-report", 200, read(FORMS + "graduate-report.json"))
				.answer("/engage/GetForm/", 200, "")
				.answer("/engage/GetRegistrationForm/leeds-graduates", 200, read(FORMS + "leeds-registration.json"))
				.answer("/engage/SubmitWizard", 200, "{\"SaveWizardResult\":\"1001\"}");
		// Surname, postcode and email stored here reappear prefilled in the report's later pages.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("username", "dev-1")
				.putString("surname", "Smith").putString("postcode", "LS1 1AA").putString("email", "a@b.example").commit();
	}

	@After
	public void tearDown() {
		service.stop();
	}

	private MobileWizardActivity wizard(String ref, String filetype) throws Exception {
		Intent intent = new Intent(context, MobileWizardActivity.class).putExtra("formreference", ref).putExtra("filetype", filetype);
		final MobileWizardActivity activity = Robolectric.buildActivity(MobileWizardActivity.class, intent).setup().get();
		// The wait ends when Next becomes visible, meaning the form is built, or once more than
		// one dialog has been shown, which is how the error cases below end.
		Looping.until(() -> activity.findViewById(R.id.buttonNext).getVisibility() == View.VISIBLE || ShadowDialog.getShownDialogs().size() > 1);
		return activity;
	}

	static ViewGroup section(MobileWizardActivity activity, int page) {
		// Each flipper page is a ScrollView whose first child is a LinearLayout; that page's
		// fields sit in the layout's last child.
		LinearLayout container = (LinearLayout) ((ScrollView) ((SafeViewFlipper) activity.findViewById(R.id.viewFlipperRegister)).getChildAt(page)).getChildAt(0);
		return (ViewGroup) container.getChildAt(container.getChildCount() - 1);
	}

	static String latestMessage() {
		// String.valueOf turns a null message into "null" rather than throwing.
		return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	private void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the button handler posted, so the test sees its result at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fillReportAndSaveItToTheOutbox() throws Exception {
		MobileWizardActivity activity = wizard("graduate-report", "Wizard");
		// Loading the form also stores it as graduate-report.json in the Wizard folder.
		assertTrue(RestClient.GetFile("graduate-report.json", "Wizard", context).exists());
		assertEquals("Site Report", activity.getTitle());
		SafeViewFlipper flipper = (SafeViewFlipper) activity.findViewById(R.id.viewFlipperRegister);
		assertEquals(3, flipper.getChildCount());
		Button next = (Button) activity.findViewById(R.id.buttonNext);
		Button previous = (Button) activity.findViewById(R.id.buttonPrevious);
		assertEquals("Next", next.getText());
		assertEquals("Cancel", previous.getText());

		// Field positions on this page come from the form file: subject at child 2, a checkbox at
		// 9, a four-item spinner at 11, a photo at 13 and a severity bar at 15.
		ViewGroup problem = section(activity, 0);
		assertEquals("Fields marked as required must be filled in.", ((TextView) problem.getChildAt(0)).getText());
		EditText subject = (EditText) problem.getChildAt(2);
		assertTrue(problem.getChildAt(9) instanceof CheckBox);
		CapitaSpinner category = (CapitaSpinner) problem.getChildAt(11);
		assertEquals(4, category.getCount());
		assertTrue(problem.getChildAt(13) instanceof ImageView);
		SeekBar severity = (SeekBar) problem.getChildAt(15);
		assertEquals(10, severity.getMax());
		assertEquals(2, severity.getProgress());
		severity.setProgress(7);

		activity.moveNext(next);
		assertEquals("Page has errors.", latestMessage());
		assertEquals("Mandatory field.", subject.getError());
		// With the required subject empty, Next stays on page 0, shows the page error and marks
		// the subject field.
		assertEquals(0, flipper.getDisplayedChild());

		subject.setText("Broken window");
		((EditText) problem.getChildAt(4)).setText("Second floor");
		((CheckBox) problem.getChildAt(9)).setChecked(true);
		activity.moveNext(next);
		// Once the fields are set, Next moves to page 1 and the previous button turns from Cancel
		// to Previous.
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals("Previous", previous.getText());
		ViewGroup where = section(activity, 1);
		// The postcode is prefilled from preferences.
		assertEquals("LS1 1AA", ((EditText) where.getChildAt(3)).getText().toString());
		((EditText) ((ViewGroup) where.getChildAt(1)).getChildAt(0)).setText("Reception");
		activity.moveNext(next);
		assertEquals("Finish", next.getText());
		ViewGroup you = section(activity, 2);
		assertEquals("Smith", ((EditText) you.getChildAt(5)).getText().toString());
		assertEquals("a@b.example", ((EditText) you.getChildAt(15)).getText().toString());

		activity.moveNext(next);
		// Finish asks for confirmation before saving.
		assertEquals("Submit report?", latestMessage());
		confirm();
		assertTrue(activity.isFinishing());
		File[] outbox = RestClient.GetFiles("Outbox", context);
		assertEquals(1, outbox.length);
		// The outbox file is named from the title with its space replaced: "Site Report" becomes
		// Site_Report.json.
		assertEquals("Site_Report.json", outbox[0].getName());
		JSONObject saved = new JSONObject(RestClient.LoadFile(outbox[0]));
		JSONArray problemItems = saved.getJSONArray("Pages").getJSONObject(0).getJSONArray("Sections").getJSONObject(0).getJSONArray("Items");
		assertEquals("Broken window", problemItems.getJSONObject(1).getString("DefaultValue"));
		// Answers are written back as the DefaultValue of each item, and item indices differ from
		// view indices: subject view 2 is item 1, severity view 15 is item 8, stored as the text
		// "7".
		assertEquals("7", problemItems.getJSONObject(8).getString("DefaultValue"));
	}

	private static MobileFormItem gps(MobileWizardActivity activity) {
		// The GPS field's form item is the tag of child 1 inside the nested group at child 1 of
		// page 1.
		return (MobileFormItem) ((ViewGroup) section(activity, 1).getChildAt(1)).getChildAt(1).getTag();
	}

	@Test
	public void wizardLoadsAgainAfterAStopAndKeepsItsAnswersWhenRecreated() throws Exception {
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		Intent intent = new Intent(context, MobileWizardActivity.class).putExtra("formreference", "graduate-report").putExtra("filetype", "Wizard");
		// Recreated, then stopped and started again, while the form is still loading.
		ActivityController<MobileWizardActivity> controller = Robolectric.buildActivity(MobileWizardActivity.class, intent).setup().recreate();
		controller.pause().stop();
		controller.restart().start().resume();
		// The held load finishes only after the recreate and the stop and start cycle, so the
		// activity in place then must build the form.
		background.runAll();
		final MobileWizardActivity loaded = controller.get();
		Looping.until(() -> loaded.findViewById(R.id.buttonNext).getVisibility() == View.VISIBLE);

		((EditText) section(loaded, 0).getChildAt(2)).setText("Broken window");
		// Page 1's view count before recreation, so the rebuilt form can be checked to add no
		// views twice.
		int whereViews = section(loaded, 1).getChildCount();
		// Setting DefaultValue on the tag stands in for a GPS fix, with no location provider
		// involved.
		gps(loaded).DefaultValue = "51.5,-0.125";
		// The form is built again at once from the saved state.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MobileWizardActivity recreated = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Broken window", ((EditText) section(recreated, 0).getChildAt(2)).getText().toString());
		// The same view count proves the saved state rebuilds page 1 without adding its views
		// twice.
		assertEquals(whereViews, section(recreated, 1).getChildCount());
		assertEquals("51.5,-0.125", gps(recreated).DefaultValue);
		// No photo view asked for this picture.
		recreated.onActivityResult(1888, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void unknownOrUnreachableFormsSaySo() throws Exception {
		wizard("no-such-form", "Wizard");
		// The message shown when the service answers but has no such wizard.
		assertEquals("Unable to find wizard on server.", latestMessage());
		service.stop();
		wizard("other-form", "Wizard");
		// With the service stopped, the wizard shows the rest_cannotconnect string instead.
		assertEquals(context.getString(R.string.rest_cannotconnect), latestMessage());
	}

	private MobileWizardActivity register() throws Exception {
		MobileWizardActivity activity = wizard("leeds-graduates", "Register");
		((EditText) section(activity, 0).getChildAt(1)).setText("Ann");
		((EditText) section(activity, 0).getChildAt(3)).setText("Lee");
		// First name at child 1 and surname at child 3; with both set, Next goes straight to the
		// submit question.
		activity.moveNext(null);
		return activity;
	}

	@Test
	public void registerPostsTheFormAtOnce() throws Exception {
		final MobileWizardActivity activity = register();
		assertEquals("Submit Registration?", latestMessage());
		confirm();
		// A Register form posts to SubmitWizard once confirmed and the activity finishes, instead
		// of the form being saved to the outbox.
		Looping.until(() -> service.last("/engage/SubmitWizard") != null && activity.isFinishing());
		FakeService.Request post = service.last("/engage/SubmitWizard");
		assertEquals("dev-1", post.headers.get("deviceid"));
		// The posted "form" field holds the form JSON with its Organisation set.
		assertEquals("Leeds Graduate Society", new JSONObject(post.form("form")).getString("Organisation"));

		service.answer("/engage/SubmitWizard", 500, "");
		MobileWizardActivity again = register();
		confirm();
		Looping.until(() -> "Unabled to submit registration.".equals(latestMessage()));
		// A 500 answer shows the registration error and leaves the wizard open.
		assertFalse(again.isFinishing());
	}

	private MobileFormItem photoFromResult(MobileWizardActivity activity, int choice, int request, Intent result) {
		// Clicking the photo opens a choice dialog; item choice starts an activity for result, and
		// delivering RESULT_OK with result hands the picture back through the photo view's tag.
		ImageView photo = (ImageView) section(activity, 0).getChildAt(13);
		photo.performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(request, started.requestCode);
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
		return (MobileFormItem) photo.getTag();
	}

	@Test
	public void photosFromGalleryAndCameraAreStored() throws Exception {
		MobileWizardActivity activity = wizard("graduate-report", "Wizard");
		Bitmap picture = Bitmap.createBitmap(240, 180, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		// Registers a cursor for the gallery URI in which moveToFirst succeeds, every int column
		// reads 90, and close does nothing.
		shadowOf(context.getContentResolver()).setCursor(uri, new BaseCursor() {
			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public int getInt(int column) {
				return 90;
			}

			@Override
			public void close() {
			}
		});

		MobileFormItem item = photoFromResult(activity, 1, 10, new Intent().setData(uri));
		// The gallery choice, item 1, uses request code 10 and leaves DefaultValue as "-1".
		assertEquals("-1", item.DefaultValue);
		assertNotNull(item.Image);
		Bitmap shown = ((BitmapDrawable) ((ImageView) section(activity, 0).getChildAt(13)).getDrawable()).getBitmap();
		// The 240-wide source is shown 120 wide, half its width.
		assertEquals(120, shown.getWidth());

		// Clearing Image first means a non-null Image afterward comes from the camera result.
		item.Image = null;
		// The camera choice, item 0, uses request code 1888 and passes the picture in the "data"
		// extra.
		item = photoFromResult(activity, 0, 1888, new Intent().putExtra("data", Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)));
		assertNotNull(item.Image);
	}

	private Notification upload() throws Exception {
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cleared so the check for a single notification counts only this upload.
		notifications.cancelAll();
		context.sendBroadcast(new Intent(context, AlarmReceiver.class));
		// Idling runs the receiver, which starts UploadService; the started intent is then taken
		// from the application.
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UploadService.class.getName(), start.getComponent().getClassName());
		final UploadService uploader = Robolectric.buildIntentService(UploadService.class, start).create().get();
		// onHandleIntent runs on its own thread, as in an IntentService, and the test waits until
		// that thread ends.
		Thread worker = new Thread(() -> uploader.onHandleIntent(start));
		worker.start();
		Looping.until(() -> !worker.isAlive());
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		return shadowOf(notifications).getAllNotifications().get(0);
	}

	static String text(Notification notification) {
		// String.valueOf gives "null" when the notification has no text.
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void uploadMovesOutboxFilesByTheAnswer() throws Exception {
		String form = read(FORMS + "graduate-report.json");
		// GetUniqueFile picks a new file under Outbox whose name starts with Site_Report.
		RestClient.SaveFile(RestClient.GetUniqueFile("Outbox", "Site_Report", context), form, context);
		Notification done = upload();
		// The file's content is posted unchanged in the "form" field.
		assertEquals(form, service.last("/engage/SubmitWizard").form("form"));
		assertEquals("1001", String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("Site Report " + context.getString(R.string.uploadservice_success), text(done));
		File[] history = RestClient.GetFiles("History", context);
		// On success the file moves to History, prefixed with the case number: "1001
		// Site_Report.json".
		assertEquals("1001 Site_Report.json", history[0].getName());
		assertEquals("1001", new JSONObject(RestClient.LoadFile(history[0])).getString("CaseNumber"));
		// After a successful upload the Outbox is empty.
		assertEquals(0, RestClient.GetFiles("Outbox", context).length);

		RestClient.SaveFile(RestClient.GetUniqueFile("Outbox", "Site_Report", context), form, context);
		service.answer("/engage/SubmitWizard", 200, "{\"SaveWizardResult\":\"false\"}");
		// SaveWizardResult "false" counts as a server problem, and the file moves to Error.
		assertEquals(context.getString(R.string.uploadservice_serverproblem), text(upload()));
		assertEquals(1, RestClient.GetFiles("Error", context).length);

		RestClient.SaveFile(RestClient.GetUniqueFile("Outbox", "Site_Report", context), form, context);
		service.stop();
		assertEquals(context.getString(R.string.uploadservice_failed), text(upload()));
		// When the service cannot be reached, the file stays in Outbox for a later upload.
		assertEquals(1, RestClient.GetFiles("Outbox", context).length);
	}

	@Test
	public void historyListsAndClearsTheFolders() throws Exception {
		for (String folder : new String[] { "Outbox", "History", "Error" })
			RestClient.SaveFile(RestClient.GetUniqueFile(folder, folder + "_form", context), "{}", context);
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		ListView list = (ListView) history.findViewById(R.id.listViewItems);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Outbox_form", ((RowItem) list.getAdapter().getItem(0)).FeedItems.get(0).Text);
		// Rows list Outbox, then History, then Error, each headline being the file name without
		// its extension.
		assertEquals("History_form", ((RowItem) list.getAdapter().getItem(1)).FeedItems.get(0).Text);
		View row = list.getAdapter().getView(2, null, list);
		TextView headline = (TextView) row.findViewById(R.id.textViewHeadline);
		assertEquals("Error_form", headline.getText());
		// The Error row's headline is opaque black, and its date is shown.
		assertEquals(0xFF000000, headline.getCurrentTextColor());
		assertEquals(View.VISIBLE, row.findViewById(R.id.textViewDate).getVisibility());

		history.onCreateOptionsMenu(new RoboMenu(history));
		history.onOptionsItemSelected(new RoboMenuItem(R.id.itemClearHistory));
		assertEquals("Include unsent items?", latestMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, RestClient.GetFiles("Outbox", context).length);
		// The negative answer to "Include unsent items?" clears History and Error but keeps the
		// Outbox file.
		assertEquals(0, RestClient.GetFiles("History", context).length + RestClient.GetFiles("Error", context).length);

		history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		history.onOptionsItemSelected(new RoboMenuItem(R.id.itemClearHistory));
		confirm();
		// A fresh screen and the positive answer clear the Outbox too.
		assertEquals(0, RestClient.GetFiles("Outbox", context).length);
	}
}
