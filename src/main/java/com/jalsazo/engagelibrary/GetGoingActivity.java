/*
 * Shows the Get Going step with its labels in the asset font. The forward and animated_counter
 * extras decide its behaviour. animated_counter 100 selects the right-slide pair on entry and any
 * other value the left-slide pair. A forward value of 1 marks the guided flow, in which Previous
 * returns to Subscriptions.
 */
package com.jalsazo.engagelibrary;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class GetGoingActivity extends EngageLibrary {

	TextView textView13, textView14, txt_steps;
	int animated_counter;

	private Button buttonNext;
	private Button buttonPrevious;
	private int page = 0;
	int forward = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Get Going");
		Bundle bun = getIntent().getExtras();
		
		if (bun != null)
		{
			forward = bun.getInt("forward");
			animated_counter = bun.getInt("animated_counter");
		}
		
        // Example: arriving with no extras leaves the counter at 0, so the left-slide pair plays
        // and the counter becomes 100.
        if (animated_counter == 100)
        {
        	overridePendingTransition(R.anim.sliderightin, R.anim.sliderightout);
        }
        
        else
        {
        	overridePendingTransition(R.anim.slideleftin, R.anim.slideleftout);
        	animated_counter = 100;
        }
        
		setContentView(R.layout.get_going);
		
		buttonNext = (Button) findViewById(R.id.buttonNext);
		buttonPrevious = (Button) findViewById(R.id.buttonPrevious);
		
		textView13 = (TextView) findViewById(R.id.textView13);
		textView14 = (TextView) findViewById(R.id.textView14);
		txt_steps = (TextView) findViewById(R.id.txt_steps);
		
		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/Noteworthy.ttc");

        textView13.setTypeface(tf);
		textView14.setTypeface(tf);
		txt_steps.setTypeface(tf);
		
		
		
		
	}


	public void moveNext(View v)
	{
		overridePendingTransition(R.anim.sliderightin, R.anim.sliderightout);
		// Outside the guided flow (forward 0) Next does nothing beyond requesting the transition.
		if (forward == 1)
		{

			buttons();
			finish();
		}

	}

	private void buttons()
	{
		
		if (page == 0)
		{
			
			buttonNext.setText("Finish");
		}

		buttonPrevious.setText("Previous");
	}

	public void movePrevious(View v)
	{
		// page is never changed from 0, so Previous always closes the screen, first starting
		// Subscriptions when in the guided flow.
		if (page == 0)
		{

			buttons();
			
			if (forward == 1)
			{
				Intent i_prev = new Intent(this, Subscriptions.class);
		        i_prev.putExtra("forward", forward);
		        startActivity(i_prev);
			}
			overridePendingTransition(R.anim.slideleftin, R.anim.slideleftout);
			finish();
		}
	}

}
