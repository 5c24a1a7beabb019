/*
 * Shows a three-page personal-details form in a ViewFlipper, fills each field from the default
 * SharedPreferences, and writes every field back when the user moves past the last page. Intent
 * extras control the screen. A forward value of 1 places it in a guided sequence, with step
 * labels, a hand-off to UsingEngageActivity after the last page and to WelcomeGuideActivity before
 * the first. A backward value of 1 opens the form on its last page, and animated_counter picks the
 * slide direction. moveNext and movePrevious change the shared page index, then call buttons to
 * relabel navigation.
 */
package com.jalsazo.engagelibrary;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AccountActivity extends EngageLibrary
{

	TextView textView13, textView14, textView16, textView3;
	/**
	 * Transition marker read from the extras; 100 selects the right-slide pair in onCreate, and
	 * movePrevious sets it to 99 before passing it on.
	 */
	int animated_counter;

	// Animation Variable
	private ViewFlipper viewFlipper;
	private Button buttonNext;
	private Button buttonPrevious;
	private int page = 0;
	/**
	 * Index of the final flipper page, so the form spans pages 0, 1 and 2.
	 */
	private int lastPage = 2;
	int flag = 0, forward = 0, backward = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle("Personal Details");

		Bundle bun = getIntent().getExtras();

		if (bun != null)
		{
			forward = bun.getInt("forward");
			backward = bun.getInt("backward");
			animated_counter = bun.getInt("animated_counter");
		}

		// Example: forward 1 with animated_counter 99 takes the else branch, plays the left-slide
		// pair and resets the counter to 100, which moveNext later forwards. Outside the guided
		// flow (forward 0) the right-slide pair is always used.
		if (animated_counter == 100 || forward == 0)
		{
			overridePendingTransition(R.anim.sliderightin, R.anim.sliderightout);
		}

		else
		{
			overridePendingTransition(R.anim.slideleftin, R.anim.slideleftout);
			animated_counter = 100;
		}

		setContentView(R.layout.settings);

		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipperRegister);

		buttonNext = (Button) findViewById(R.id.buttonNext);
		buttonPrevious = (Button) findViewById(R.id.buttonPrevious);

		viewFlipper.setDisplayedChild(page);
		textView14 = (TextView) findViewById(R.id.textView14);
		textView13 = (TextView) findViewById(R.id.textView13);
		textView3 = (TextView) findViewById(R.id.textView3);
		textView16 = (TextView) findViewById(R.id.textView16);

		// A backward value of 1 means the user came back from a later step, so the form reopens on
		// its last page; any value other than 0 or 1 leaves page at 0 as set above.
		if (backward == 1)
		{
			viewFlipper.setDisplayedChild(lastPage);
			page = lastPage;
		}

		else if (backward == 0)
		{
			viewFlipper.setDisplayedChild(page);
			page = 0;
		}

		// Only inside the guided flow are the page labels renumbered as steps of the six-step
		// sequence and given the asset font.
		if (forward == 1)
		{

			textView14.setText("2 of 6");
			textView16.setText("3 of 6");
			textView3.setText("4 of 6");
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Noteworthy.ttc");

			textView14.setTypeface(tf);
			textView13.setTypeface(tf);
			textView3.setTypeface(tf);
			textView16.setTypeface(tf);
		}

		setText(R.id.EditTextSurname, R.string.user_surname);
		setText(R.id.EditTextForenames, R.string.user_forenames);
		setText(R.id.editTextTitle, R.string.user_title);
		setText(R.id.editTextDoB, R.string.user_dob);
		setText(R.id.editTextHouse, R.string.user_house_name_or_number);
		setText(R.id.editTextStreet, R.string.user_street);
		setText(R.id.editTextTown, R.string.user_town);
		setText(R.id.editTextPostcode, R.string.user_postcode);
		setText(R.id.editTextEmail, R.string.user_email);
		setText(R.id.editTextPhone, R.string.user_phone);

		final TextView mDateDisplay = (TextView) findViewById(R.id.editTextDoB);

		mDateDisplay.setClickable(true);

		mDateDisplay.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean consume = false;

				// Only the finger-up event opens the picker and is consumed; other touch actions
				// return false and get their normal handling.
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					// format for date displayed in the Date Picker Spinner
					SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.UK);
					// date object to hold the current date
					Date currentDate = new Date();
					// a calender object to set the date of the date picker
					// spinner
					Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
					// If the field text does not parse as dd MMM yyyy in UK format, for instance
					// when it is empty, the stack trace is printed and the picker starts on
					// today's date. Example: "05 Mar 1980" gives year 1980, month 2 (zero-based)
					// and day 5.
					try
					{
						// get the current date from the text view
						String temp = mDateDisplay.getText().toString().trim();
						// set the time zone
						formatter.setTimeZone(TimeZone.getTimeZone("Europe/London"));
						// parse the current date according to the given format
						currentDate = formatter.parse(temp);
						// set the date of the calender
						c.setTime(currentDate);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					// get the year, month and day values
					int myYear = c.get(Calendar.YEAR);
					int myMonth = c.get(Calendar.MONTH);
					int myDay = c.get(Calendar.DAY_OF_MONTH);
					DatePickerDialog datePickerDialog = new DatePickerDialog(AccountActivity.this, myDateSetListener, myYear,
							myMonth, myDay);
					// show the dialog
					datePickerDialog.show();
					consume = true;
				}
				return consume;
			}

		});

	}

	// Date dialog picker
	private DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		// Writes the chosen date into the date-of-birth field in the dd MMM yyyy pattern the touch
		// handler parses. The deprecated Date constructor counts years from 1900 and months from
		// 0, so picking 5 March 1980 (monthOfYear 2) shows 05 Mar 1980; it is stored only when
		// Confirm runs.
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			TextView mDateDisplay = (TextView) findViewById(R.id.editTextDoB);

			if (mDateDisplay != null)
			{
				// create a date object
				@SuppressWarnings("deprecation")
				java.util.Date date = new java.util.Date(year - 1900, monthOfYear, dayOfMonth);

				// format the date as day, short month name and year
				String dateText = DateFormat.format("dd MMM yyyy", date).toString();

				// hence display it as same as the format.
				mDateDisplay.setText(dateText);

			}
		}
	};

	/**
	 * Loads one field: the string resource's text is the preference key, and a missing key yields
	 * an empty field.
	 */
	private void setText(int id, int valueId)
	{
		String valueName = getResources().getString(valueId);
		EditText editText = (EditText) findViewById(id);
		String value = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(valueName, "");
		editText.setText(value);
	}

	/**
	 * Stores one field under the same key setText reads; commit writes synchronously before
	 * returning.
	 */
	private void saveText(int id, int valueId)
	{
		String valueName = getResources().getString(valueId);
		EditText editText = (EditText) findViewById(id);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		preferences.edit().putString(valueName, editText.getText().toString()).commit();
	}

	public void Confirm()
	{
		saveText(R.id.EditTextSurname, R.string.user_surname);
		saveText(R.id.EditTextForenames, R.string.user_forenames);
		saveText(R.id.editTextTitle, R.string.user_title);
		saveText(R.id.editTextDoB, R.string.user_dob);
		saveText(R.id.editTextHouse, R.string.user_house_name_or_number);
		saveText(R.id.editTextStreet, R.string.user_street);
		saveText(R.id.editTextTown, R.string.user_town);
		saveText(R.id.editTextPostcode, R.string.user_postcode);
		saveText(R.id.editTextEmail, R.string.user_email);
		saveText(R.id.editTextPhone, R.string.user_phone);

		finish();
	}

	public void moveNext(View v)
	{
		// On the last page the form is saved; Confirm already finishes this activity, and the
		// guided flow then starts the next step, carrying forward and the counter.
		if (page == lastPage)
		{

			Confirm();

			if (forward == 1)
			{
				Intent i_using = new Intent(this, UsingEngageActivity.class);
				i_using.putExtra("forward", forward);
				i_using.putExtra("animated_counter", animated_counter);
				startActivity(i_using);
			}

			else if (forward == 0)
			{
				finish();
			}
		}

		else
		{
			page++;
			viewFlipper.setInAnimation(this, R.anim.sliderightin);
			viewFlipper.setOutAnimation(this, R.anim.sliderightout);
			viewFlipper.setDisplayedChild(page);
			buttons();
		}
	}

	/**
	 * Relabels navigation for the current page: outside the guided flow the last page shows Finish
	 * and the first shows Cancel; every other case shows Next and Previous.
	 */
	private void buttons()
	{
		if (page == lastPage && forward == 0)
		{
			buttonNext.setText("Finish");
		}

		else
		{
			buttonNext.setText("Next");
		}

		if (page == 0 && forward == 0)
		{
			buttonPrevious.setText("Cancel");
		}

		else
		{
			buttonPrevious.setText("Previous");
		}
	}

	public void movePrevious(View v)
	{
		// Leaving from the first page closes the screen; in the guided flow it also reopens
		// WelcomeGuideActivity with animated_counter 99 as its transition marker.
		if (page == 0)
		{
			animated_counter = 99;
			finish();
			if (forward == 1)
			{
				Intent i_prev = new Intent(this, WelcomeGuideActivity.class);
				i_prev.putExtra("animated_counter", animated_counter);
				startActivity(i_prev);
			}
		}

		else
		{
			page--;
			viewFlipper.setInAnimation(this, R.anim.slideleftin);
			viewFlipper.setOutAnimation(this, R.anim.slideleftout);
			viewFlipper.setDisplayedChild(page);
			buttons();
		}
	}

}
