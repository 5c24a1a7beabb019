/*
 * Shows the welcome screen of the guide in a custom font, starts AccountActivity on Next with
 * forward fixed at 1, and closes itself on Previous. The entry slide follows the same
 * animated_counter rule as UsingEngageActivity: 100 slides in from the right, any other value
 * slides from the left and is then set to 100.
 */
package com.jalsazo.engagelibrary;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class WelcomeGuideActivity extends EngageLibrary {

	private Button buttonNext, buttonPrevious;
	private int page = 0;
	int forward = 1;
	/**
	 * Stays 100 when the intent carries no extras; a bundle without this key yields 0 and the
	 * slide-left entry.
	 */
	int animated_counter = 100;
	TextView txt_welcome, txt_welcome_two, txt_welcome_three, txt_welcome_four, txt_welcome_five, txt_welcome_six, txt_welcome_seven, txt_welcome_eight, txt_steps;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setTitle("Welcome");
		
		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			animated_counter = bun.getInt("animated_counter");
		}
		
		if (animated_counter == 100) {
			overridePendingTransition(R.anim.sliderightin, R.anim.sliderightout);
		} else {
			overridePendingTransition(R.anim.slideleftin, R.anim.slideleftout);
			animated_counter = 100;
		}
		
		setContentView(R.layout.welcome_guide_info);
		///////////////////////////////////////////
		// Setup / get references to buttons
		buttonNext = (Button) findViewById(R.id.buttonNext);
		buttonPrevious = (Button) findViewById(R.id.buttonPrevious);
		///////////////////////////////////////////
		// Setup / get references to Text Views
		txt_welcome = (TextView) findViewById(R.id.txt_welcome);
		txt_welcome_two = (TextView) findViewById(R.id.txt_welcome_two);
		txt_welcome_three = (TextView) findViewById(R.id.txt_welcome_three);
		txt_welcome_four = (TextView) findViewById(R.id.txt_welcome_four);
		txt_welcome_five = (TextView) findViewById(R.id.txt_welcome_five);
		txt_welcome_six = (TextView) findViewById(R.id.txt_welcome_six);
		txt_welcome_seven = (TextView) findViewById(R.id.txt_welcome_seven);
		txt_welcome_eight = (TextView) findViewById(R.id.txt_welcome_eight);
		txt_steps = (TextView) findViewById(R.id.txt_steps);
		///////////////////////////////////////////
		
		// CHANGE FONT
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Noteworthy.ttc");

		txt_welcome.setTypeface(tf);		
		txt_welcome_two.setTypeface(tf);
		txt_welcome_two.setTextSize(20);
		txt_welcome_three.setTypeface(tf);		
		txt_welcome_four.setTypeface(tf);
		txt_welcome_five.setTypeface(tf);		
		txt_welcome_six.setTypeface(tf);
		txt_welcome_seven.setTypeface(tf);		
		txt_welcome_eight.setTypeface(tf);
		
		txt_steps.setTypeface(tf);	
	}
	
	public void moveNext(View v) {
		// Next always continues to AccountActivity with forward 1 and animated_counter 100, then
		// finishes so this screen leaves the back stack.
		buttons();
		Intent i_next = new Intent(this, AccountActivity.class);
		i_next.putExtra("forward", forward);
		i_next.putExtra("animated_counter", animated_counter);
		startActivity(i_next);
		overridePendingTransition(R.anim.sliderightin, R.anim.sliderightout);
		finish();
	}

	private void buttons() {
		// Button NEXT
		if (page == 0) {
			buttonNext.setText("Next");
		}
		// Button PREVIOUS
		buttonPrevious.setText("Previous");
	}

	public void movePrevious(View v) {
		if (page == 0) {
			buttons();
			finish();
			// The slide-left transition is set right after finish() so closing plays it in place
			// of the default exit animation.
			overridePendingTransition(R.anim.slideleftin, R.anim.slideleftout);
			finish(); // Previous
		}
	}
}
