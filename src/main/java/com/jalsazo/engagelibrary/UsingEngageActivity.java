/*
 * Shows a guide screen in a custom font and moves forward to Subscriptions or back toward
 * AccountActivity, passing forward and animated_counter as intent extras. The slide direction on
 * entry depends on whether the caller passed animated_counter as 100.
 */
package com.jalsazo.engagelibrary;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalsazo.engagelibrary.constants.CoreConstants;

public class UsingEngageActivity extends EngageLibrary {
	private Button buttonNext, buttonPrevious;
	/**
	 * Assigned only here, so buttons() and movePrevious always see page 0.
	 */
	private int page = 0;
	int forward = 0;
	int backward = 1;
	int animated_counter;
	TextView txt_using_engage_one, txt_using_engage_three, txt_steps;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("Using " + CoreConstants.orgRef);	
		
		// Missing keys read as 0, so a caller that sends no animated_counter gets the slide-left
		// entry.
		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			forward = bun.getInt("forward");
			animated_counter = bun.getInt("animated_counter");
		}
		
		if (animated_counter == 100) {
			overridePendingTransition(R.anim.sliderightin, R.anim.sliderightout);
		} else {
			overridePendingTransition(R.anim.slideleftin, R.anim.slideleftout);
			// Set to 100 so the value handed on by moveNext makes the next screen slide in from
			// the right.
			animated_counter = 100;
		}
		
		setContentView(R.layout.using_engage);
	
		///////////////  Buttons //////////////
		buttonNext = (Button) findViewById(R.id.buttonNext);
		buttonPrevious = (Button) findViewById(R.id.buttonPrevious);
		///////////////  Text Views //////////////
		txt_using_engage_one = (TextView) findViewById(R.id.txt_using_engage_one);
		txt_using_engage_three = (TextView) findViewById(R.id.txt_using_engage_three);
		txt_steps = (TextView) findViewById(R.id.txt_steps);
		//////////////////////////////////////////
		// CHANGE FONT
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Noteworthy.ttc");
		
		
		txt_using_engage_one.setTypeface(tf);
		txt_using_engage_three.setTypeface(tf);
		txt_steps.setTypeface(tf);	
	}

	public void moveNext(View v) {

		// With forward at 0 the Next action does nothing.
		if (forward == 1) {		
			buttons();
			Intent i_next = new Intent(this, Subscriptions.class);
			i_next.putExtra("forward", forward);
			i_next.putExtra("animated_counter", animated_counter);
			startActivity(i_next);
			overridePendingTransition(R.anim.sliderightin, R.anim.sliderightout);
			finish();
		}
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
			// Forward 0 only closes this screen; otherwise AccountActivity is reopened with
			// backward set to 1 and no animated_counter extra.
			if (forward == 0) {
				finish(); // Previous
			} else {
				Intent i_prev = new Intent(this, AccountActivity.class);
				i_prev.putExtra("forward", forward);
				i_prev.putExtra("backward", backward);
				startActivity(i_prev);
				overridePendingTransition(R.anim.slideleftin, R.anim.slideleftout);
				Log.v("Forward", String.valueOf(forward));
				Log.v("Backward", String.valueOf(backward));
				finish();
			}
			
			finish(); // Previous
		}
	}
}
