/*
 * Runs a multi-page form. GetWizardTask reads the form JSON from saved state, a cached file or the
 * REST service, builds a MobileForm from it and lays out one scrolling page per form page in the
 * view flipper. Each input view carries its MobileFormItem as its tag, and its listener writes the
 * user's input back into that item's DefaultValue (and Image for photos), so currentMobileForm
 * holds the answers. Next checks mandatory text fields before moving on. On the last page the form
 * is serialised with Gson and either written to an Outbox file or posted by SubmitWizardNowTask.
 * onStop cancels a pending load and onStart starts it again.
 */
package com.jalsazo.engagelibrary;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalsazo.android.controls.CapitaSpinner;
import com.jalsazo.android.controls.SafeViewFlipper;
import com.jalsazo.android.data.MobileControlType;
import com.jalsazo.android.data.MobileForm;
import com.jalsazo.android.data.MobileFormItem;
import com.jalsazo.android.data.MobileFormPage;
import com.jalsazo.android.data.MobileFormSection;
import com.jalsazo.android.helper.EngageLog;
import com.jalsazo.android.helper.MobileFormHelper;
import com.jalsazo.android.rest.Connectivity;
import com.jalsazo.android.rest.RestClient;
import com.jalsazo.engagelibrary.constants.CoreConstants;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileWizardActivity extends EngageLibrary {
	/**
	 * Holds one ScrollView per form page. It stays null until GetWizardTask.onPostExecute builds
	 * the pages, and onSaveInstanceState uses that null to tell that the form has not loaded yet.
	 */
	private SafeViewFlipper viewFlipper  = null;
	private Button buttonNext = null;
	private Button buttonPrevious = null;
	private static final int SELECT_PHOTO = 100;
	private static final int CAMERA_REQUEST = 1888;
	/**
	 * Index of the final page. It is set to the page count minus one once the form loads. On this
	 * page Next asks to submit instead of moving on, and buttons() labels it Finish.
	 */
	private int lastPage = 4;
	private String wizardName = null;
	
	
	/**
	 * One progress dialog shared by loading, saving and registering. Each step that shows a new
	 * one overwrites this field, and onStop and the task callbacks dismiss whatever it holds.
	 */
	public ProgressDialog dialog = null;
	public ProgressDialog locationDialog  = null;
	private AlertDialog alertNoConnection  = null;

	/**
	 * The loaded form. Every input view writes into its items, and this is what gets serialised on
	 * save, on register and when state is saved.
	 */
	private MobileForm currentMobileForm = null;
	/**
	 * True unless the filetype extra is Wizard or Register. It changes the page title, the submit
	 * prompt and whether fields are prefilled from preferences.
	 */
	private boolean editMode = true;
	/**
	 * Set when filetype is Register. The form then loads from the registration endpoint and is
	 * submitted over the network instead of to the Outbox.
	 */
	private boolean registrationMode = false;
	private GetWizardTask getWizardTask = null;
	
	/**
	 * persistedForm and currentPage are filled from the saved state in onCreate, before
	 * GetWizardTask starts, and again by onRestoreInstanceState; they are read when GetWizardTask
	 * runs and finishes.
	 */
	public String persistedForm = null;
	public int currentPage = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobileform);	
		
		Intent intent = getIntent();
		// formreference becomes the cached file name and the last segment of the download URL.
		this.wizardName = intent.getStringExtra("formreference");
		String filetype = intent.getStringExtra("filetype");
		
		// An empty reference is treated like a missing one.
		if (wizardName == null || wizardName.length() == 0) {
			wizardName = null;
		
		}
		
		// Register is loaded as a Wizard, so it shares the Wizard folder and download rule and
		// never has edit mode set; only registrationMode keeps the difference.
		registrationMode = filetype.equals("Register");
		
		if(registrationMode) {
			filetype = "Wizard";
		}
		
		
		editMode = !filetype.equals("Wizard");
		
		
		
		// Cancelling the loading dialog closes the activity, because there is no form to show yet.
		dialog = ProgressDialog.show(this, "Loading", "Please wait...", true,true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		// On recreation the saved form JSON and page are read before the task starts, so
		// doInBackground builds from them instead of reading the file or the network.
		if(savedInstanceState != null) {
			persistedForm = savedInstanceState.getString("persistedForm");
			currentPage = savedInstanceState.getInt("currentPage");
		}
		getWizardTask = new GetWizardTask();
		getWizardTask.execute(wizardName,filetype);
		
			
	}

	@Override
	public void onBackPressed() {
		// Back takes the same path as the Previous button, so on the first page it asks before
		// closing.
		this.movePrevious(null);
	}
	
	
	/**
	 * Writes the serialised form to a new file in the Outbox folder, named from the form text with
	 * spaces turned into underscores, then closes the activity. On an IOException the dialog is
	 * dismissed, the error is logged and the user stays on the last page.
	 */
	public void save () {
		try{
			dialog = ProgressDialog.show(this, "Submitting Wizard","Please wait...", true, false);
			
			Gson gson = new Gson();
			String json = gson.toJson(this.currentMobileForm);	
			
			
			File file = RestClient
					.GetUniqueFile("Outbox",
							currentMobileForm.Text.replace(" ", "_"), this);
			RestClient.SaveFile(file, json, getBaseContext());
			
			finish();
			
		} catch (IOException e) {
			if(dialog!= null) {
				dialog.dismiss();
			}
			
			EngageLog.LogError(e);
		}
		
	}
	
	

	/**
	 * Serialises the form and hands it to SubmitWizardNowTask. The non-cancelable dialog stays up
	 * until that task's onPostExecute dismisses it.
	 */
	public void register () {
		
		dialog = ProgressDialog.show(this, "Registering","Please wait...", true, false);

		Gson gson = new Gson();
		String json = gson.toJson(this.currentMobileForm);	
		
		SubmitWizardNowTask submit = new SubmitWizardNowTask();
		submit.execute(json);
	}


	/**
	 * Validates the visible page, then either moves forward one page or, on the last page, asks to
	 * submit. Validation reads each mandatory item's DefaultValue rather than the view's text; the
	 * text watchers keep the two in step.
	 */
	public void moveNext(View v) {
		
		
		// A page is ScrollView, then page container, then one LinearLayout per section, with
		// headings and descriptions as TextViews. So only the section layouts are scanned, and
		// only their direct children are checked.
		LinearLayout linearView = (LinearLayout)((ScrollView)viewFlipper.getCurrentView()).getChildAt(0);
		for(int index = 0; index <linearView.getChildCount(); index++) {
			if(linearView.getChildAt(index) instanceof LinearLayout ) {
				LinearLayout childView  = (LinearLayout)linearView.getChildAt(index);
			
				if(childView != null) {
					int errorCount = 0;
					for(int iChild = 0; iChild < childView.getChildCount(); iChild++) {
						View itemView = childView.getChildAt(iChild);
						if( itemView.getTag() != null && itemView.getTag() instanceof MobileFormItem) {
							MobileFormItem item = (MobileFormItem)itemView.getTag();
							if( item != null && item.Mandatory) { 
								
								// Null and the empty string both count as unanswered; text made
								// only of spaces counts as an answer.
								boolean isNull = item.DefaultValue == null;
								if(!isNull) {
									isNull = item.DefaultValue.equals("");
								}
								
								
								
								// Only text fields get an error mark. Mandatory checkboxes, lists,
								// sliders and photos are not checked here.
								if(itemView instanceof EditText) {
									EditText editText = (EditText)itemView;
									if(editText != null) {
										if(isNull) {
											editText.setError("Mandatory field.");
											errorCount++;
										} else {
											editText.setError(null);
										}
									}
								}
								
								
							}
							
							
							
						}
						
						
					}
					// The check returns at the first section with errors, so later sections on the
					// page are not marked in this pass.
					if(errorCount > 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage("Page has errors.")
						.setIcon(R.drawable.ic_launcher)
						.setTitle(CoreConstants.orgRef + " Wizard")
						.setCancelable(false)
						.setPositiveButton("Ok", null);
						AlertDialog alert = builder.create();
						alert.show();	
						return;
					}
				}
			}
			
		}		
		
		// On the last page the flipper does not move. Confirming submits through register() in
		// registration mode and through save() otherwise.
		if(this.viewFlipper.getDisplayedChild() == this.lastPage) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Submit report?")
			.setIcon(R.drawable.ic_launcher)
			.setTitle(CoreConstants.orgRef + " Wizard")
			.setCancelable(false)
			.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					if(registrationMode) {
						register();
					} else {
						save();
					}
				}

				
			
				
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		
			// The messages are applied in order, so edit mode's text wins. Registration mode never
			// has edit mode set, because Register is loaded as a Wizard.
			if(this.registrationMode) {
				builder.setMessage("Submit Registration?");
			}
			
			if(this.editMode) {
				builder.setMessage("Resubmit Wizard?  This will create a new case linked case.");
			}
			

			
			AlertDialog alertSave = builder.create();
			alertSave.show();
		} else {
		
			viewFlipper.setInAnimation(this, R.anim.sliderightin );
			viewFlipper.setOutAnimation(this, R.anim.slideleftout1);
			viewFlipper.setDisplayedChild(viewFlipper.getDisplayedChild()+1);
			// The keyboard is hidden so it does not stay open over the newly shown page.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(viewFlipper.getWindowToken(), 0);
			buttons();
		}
	}
	
	/**
	 * Relabels the two buttons from the displayed page index: Finish on the last page and Cancel
	 * on the first. A one-page form therefore shows both Finish and Cancel.
	 */
	private void buttons () {
		if(this.viewFlipper.getDisplayedChild() == this.lastPage) {
			this.buttonNext.setText("Finish");
		} else {
			buttonNext.setText("Next");
		}
		
		if(this.viewFlipper.getDisplayedChild() == 0) {
			this.buttonPrevious.setText("Cancel");
		} else {
			buttonPrevious.setText("Previous");
		}		
	}
	
	/**
	 * Steps back one page. On the first page it asks for confirmation before closing the activity.
	 */
	public void movePrevious(View v) {
		
		if(this.viewFlipper.getDisplayedChild() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure you want to cancel?")
			.setIcon(R.drawable.ic_launcher)
			.setTitle(CoreConstants.orgRef + " Wizard")
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}

				
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();		
		} else {
			viewFlipper.setInAnimation(this, R.anim.slideleftin);
			viewFlipper.setOutAnimation(this, R.anim.sliderightout1);
			viewFlipper.setDisplayedChild(viewFlipper.getDisplayedChild()-1);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(viewFlipper.getWindowToken(), 0);
			buttons();	
		}
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {       
	    super.onRestoreInstanceState(savedInstanceState);
	    persistedForm = savedInstanceState.getString("persistedForm");
	    currentPage = savedInstanceState.getInt("currentPage");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

	
		// The form JSON includes every DefaultValue, so typed answers and photo bytes survive
		// recreation. While the form is still loading, the state it is loading from is kept.
		Gson gson = new Gson();
		String json = gson.toJson(this.currentMobileForm);
		  
		outState.putString("persistedForm", viewFlipper == null ? persistedForm : json);
		outState.putInt("currentPage", viewFlipper == null ? currentPage : viewFlipper.getDisplayedChild());
		super.onSaveInstanceState(outState);	
	}	

	/**
	 * The photo view whose chooser was opened last. onActivityResult writes the camera or gallery
	 * image into this view and its item; it is null until a photo view is tapped.
	 */
	private ImageView imageView = null; 
			
	/**
	 * Checked is stored as "-1" and unchecked as null. A saved "-1" comes back checked, and any
	 * other value, including "0", comes back unchecked.
	 */
	private void addCheckBoxView(LinearLayout targetview, String labelText, LinearLayout.LayoutParams layoutParams, MobileFormItem item) {

		final CheckBox newCheckBoxItem = new CheckBox(
				this);
		newCheckBoxItem.setClickable(true);
		newCheckBoxItem.setText(labelText);
		newCheckBoxItem.setTag(item);
		if(item.DefaultValue != null) {
			newCheckBoxItem.setChecked(item.DefaultValue.equals("-1"));
		}
		targetview.addView(newCheckBoxItem, layoutParams);
		
		newCheckBoxItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MobileFormItem item = (MobileFormItem)buttonView.getTag();
				if(buttonView.isChecked()) {
					item.DefaultValue = "-1";
				} else {
					item.DefaultValue = null;
				}
				
			}
		});
	}	
	


	/**
	 * Shows a placeholder image that opens a Camera/Gallery chooser. The chosen image reaches the
	 * item through onActivityResult, which finds the view through the imageView field set when the
	 * view is tapped.
	 */
	private void addPhotoView(LinearLayout targetview, String labelText, LinearLayout.LayoutParams layoutParams, MobileFormItem item) {
		ImageView imageView = new ImageView(this);
		LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(vp);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageResource(R.drawable.pictures_stack);
		imageView.setTag(item);
		// This second scale type replaces the FIT_XY set above, so the placeholder and any later
		// photo are centred inside the view.
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		// The id is the section's child count before adding, plus 666: a section already holding
		// two views gives 668.
		int targetId = targetview.getChildCount() + 666;
		imageView.setId(targetId);
		
		targetview.addView(imageView, layoutParams);
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Remembering the tapped view is what lets a later result land on the right photo
				// item.
				MobileWizardActivity.this.imageView = (ImageView)v;
				
				final CharSequence[] items = {"Camera", "Gallery"};

				AlertDialog.Builder builder = new AlertDialog.Builder(MobileWizardActivity.this);
				builder.setTitle("Add Picture");
				
				
				
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					builder.setIcon(R.drawable.picture_add);
				} else {
					builder.setIcon(R.drawable.picture_light);
				}
				
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int item) {
				        // The chosen row is matched by its label, so the labels in items and these
				        // checks must stay equal.
				        if(items[item].equals("Camera")) {
				        	Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				            startActivityForResult(cameraIntent, CAMERA_REQUEST);
				        }
				        if(items[item].equals("Gallery")) {
				        	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				            intent.setType("image/*");
				            // gallery pick request code
				            startActivityForResult(intent, 10);
				        }
				    }
				});
			    AlertDialog alert = builder.create();
			    alert.show();					
				
				
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		
		// Handled outside the switch below; 1888 matches none of its cases.
		// After recreation no photo view is waiting for the result, so it is dropped.
		if(requestCode == CAMERA_REQUEST && resultCode != RESULT_CANCELED && imageView != null) {
			// With no output URI, ACTION_IMAGE_CAPTURE returns only a small bitmap in the "data"
			// extra. That bitmap is stored as it is, without the rotation and scaling the gallery
			// path applies.
			Bitmap photo = (Bitmap) data.getExtras().get("data"); 
			imageView.setImageBitmap(photo);
			
			MobileFormItem item = (MobileFormItem)imageView.getTag();
			
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			// PNG is lossless, so the quality argument 30 does not change the bytes.
			photo.compress(Bitmap.CompressFormat.PNG, 30, baos);
			byte[] bytes = baos.toByteArray();
			
			// DefaultValue "-1" marks the photo as present, so a check on DefaultValue sees the
			// item as answered; the image bytes travel in Image.
			item.DefaultValue = "-1";
			item.Image = bytes;
		}
		


		
		
		switch (requestCode) 
		{
			// 165 comes from the first location button in a section and 166 from any later one.
			// Both update the field and its GPS item; only 165 also sets the form's own Location
			// and LocationAddress.
			case 165:
			case 166:
				if(resultCode == RESULT_OK){  
					String address = data.getStringExtra("address");
					String location  = data.getStringExtra("location");
					// -1 is the fallback when the result lacks the extra. The view and button ids
					// are the ones assigned from 500 up when the form was built.
					int viewId =  data.getIntExtra("view",-1);
					int viewButton =  data.getIntExtra("button",-1);
					
					if(viewId > -1) {
						EditText editText = (EditText)findViewById(viewId);
						// Setting the text fires the field's watcher, which stores the address in
						// the Location item's DefaultValue.
						editText.setText(address);						
					}
					
					if(viewButton > -1) {
						ImageButton button = (ImageButton)findViewById(viewButton);
						MobileFormItem item = (MobileFormItem)button.getTag();
						// The GPS item tagged on the button receives the map location, and the
						// next map click sends it back to MapsActivity.
						item.DefaultValue = location;
					}
					
					if(requestCode == 165) {
						this.currentMobileForm.Location = location;
						this.currentMobileForm.LocationAddress = address;
					}
					
				}
				break;
			
			case 10:
				// The gallery result is ignored when no photo view is waiting, as happens after
				// recreation.
				if(resultCode == RESULT_OK && imageView != null){  
					Uri selectedImage = data.getData();
					InputStream imageStream;
					try {
						imageStream = getContentResolver().openInputStream(selectedImage);
						Bitmap yourSelectedImage = BitmapFactory.decodeStream(imageStream);
		
						imageStream.close();
						
						// The MediaStore orientation in degrees. It is 0 when the query returns
						// no row.
						int orientation = MobileWizardActivity.getOrientation(this,selectedImage);
						// The image is rotated before scaling. A 90 degree rotation swaps width
						// and height, so the scaling below works on the turned image.
						Matrix mat = new Matrix();
						mat.postRotate(orientation);
						Bitmap bMapRotate = Bitmap.createBitmap(yourSelectedImage, 0, 0, yourSelectedImage.getWidth(), yourSelectedImage.getHeight(), mat, true);						
						
						
						
						
						
						// The image is scaled to 120 px wide, keeping its shape: 1000x750 gives
						// scale 8.33 and height 90, and a 100x80 image gives height 96.
						int targetWidth = 120;
						float scale = (float)bMapRotate.getWidth()/targetWidth;
						// images narrower than the target width have a scale below 1 and are scaled up
						int targetHeight = (int)(bMapRotate.getHeight()/scale);
						
					    Bitmap selectedImageNew = Bitmap.createScaledBitmap(bMapRotate, targetWidth, targetHeight, false);
					    
						
						
						imageView.setImageBitmap(selectedImageNew);
						
						MobileFormItem item = (MobileFormItem)imageView.getTag();
						
						
						ByteArrayOutputStream baos = new ByteArrayOutputStream();  
						
						selectedImageNew.compress(Bitmap.CompressFormat.PNG, 30, baos);
						byte[] bytes = baos.toByteArray();
						
						item.DefaultValue = "-1";
						item.Image = bytes;
					
						
						
					} catch (FileNotFoundException e) {
						// A missing or unreadable image leaves both the view and the item as they
						// were.
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
		 
			 break;	
		}	

		
		
	}
	
	/**
	 * Reads the ORIENTATION column for the picked URI and returns the first row's value, or 0 when
	 * no row comes back. The finally block closes the cursor on both return paths.
	 */
	public static int getOrientation(Context context, Uri photoUri) {
	    Cursor cursor = context.getContentResolver().query(photoUri,
	            new String[] { android.provider.MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

	    try {
		    if (cursor.moveToFirst()) {

		        return cursor.getInt(0);
		    } else {
		        return 0;
		    }	    	
	    } finally {
	    	cursor.close();
	    }

	}	
	
	
	/**
	 * True between onStart and onStop. GetWizardTask checks it so that a finished load does not
	 * build views while the activity is stopped.
	 */
	private boolean isRunning = false;
	@Override
	public void onStop () {
		this.isRunning = false;
		if(locationDialog != null) {
			locationDialog.dismiss();
		}
		
		if(dialog != null) {
			dialog.dismiss();
		}
		
		if(alertNoConnection != null) {
			alertNoConnection.dismiss();			
		}
		
		if(getWizardTask != null) {
			// cancel(true) interrupts the background work, and AsyncTask then skips onPostExecute.
			// The cancelled flag is what onStart looks for to start the load again.
			getWizardTask.cancel(true);
		}
				
		super.onStop();
	}
	
	@Override
	public void onStart () {
		super.onStart();
		this.isRunning = true;
		// A load that onStop cancelled starts again.
		if(getWizardTask != null && getWizardTask.isCancelled()) {
			// The loading dialog that onStop dismissed is shown again.
			dialog.show();
			getWizardTask = new GetWizardTask();
			// The folder argument is rebuilt the way onCreate builds it: the original filetype in
			// edit mode, and Wizard otherwise, which covers Register too.
			getWizardTask.execute(wizardName, editMode ? getIntent().getStringExtra("filetype") : "Wizard");
		}
	}

	/**
	 * The date field whose picker is open. It is set on each tap so the shared myDateSetListener
	 * writes into the right field.
	 */
	private TextView mTargetDate = null;
	
	/**
	 * The maximum is set before the progress because SeekBar clamps progress to its maximum. With
	 * MaxLength 500 and DefaultValue "300" the bar starts at 300. With MaxLength 0 or less, the
	 * platform's default maximum stays in place.
	 */
	private void addSliderView(LinearLayout targetview, String labelText, LinearLayout.LayoutParams layoutParams, MobileFormItem item) {
		final SeekBar newSliderItem = new SeekBar(this);
		newSliderItem.setTag(item);
		if(item.MaxLength > 0) {
			newSliderItem.setMax(item.MaxLength);
		}
		if(item.DefaultValue != null) {
			try {
				newSliderItem.setProgress(Integer.parseInt(item.DefaultValue));
			} catch(NumberFormatException ex) {
				// not a number: the slider starts at 0
			}
		}
		
		// The listener is attached after the first setProgress, so only later moves rewrite
		// DefaultValue, as the decimal progress string.
		newSliderItem.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				MobileFormItem item = (MobileFormItem)seekBar.getTag();
				item.DefaultValue = String.valueOf(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		
		targetview.addView(newSliderItem, layoutParams);
	}	
		
	
	/**
	 * Values is a comma list that is not trimmed. "Red,Green" with DefaultValue "Green" flags the
	 * second entry, while "Red, Green" yields " Green", which does not match. A null Values leaves
	 * the spinner empty.
	 */
	private void addSpinnerView(LinearLayout targetview, String labelText, LinearLayout.LayoutParams layoutParams, String values, MobileFormItem item) {
		final CapitaSpinner newItemLabel = (CapitaSpinner)getLayoutInflater().inflate(R.layout.mobileform_spinner, null);
		newItemLabel.setPrompt(labelText);
		
		if(values != null) {
			String[] separated = values.split(",");
			for(int i = 0; i < separated.length; i++) {
				
				newItemLabel.addItem(separated[i],separated[i].equals(item.DefaultValue));
				
			}
		}
		
		newItemLabel.setTag(item);
		newItemLabel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
					MobileFormItem item = (MobileFormItem)newItemLabel.getTag();
					item.DefaultValue = newItemLabel.getSelected();
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		targetview.addView(newItemLabel, layoutParams);
	}	
	
	
	
	/**
	 * Label views are inflated without a parent, so the layout params passed to addView decide
	 * their width and margins; the two methods below work the same way.
	 */
	private void addLabel(LinearLayout targetview, String labelText, LinearLayout.LayoutParams layoutParams) {
		TextView newLabel = (TextView)getLayoutInflater().inflate(R.layout.mobileform_label, null);
		
		newLabel.setText(labelText);
		targetview.addView(newLabel, layoutParams);
	}


	
	private void addLabelDescription(LinearLayout targetview, String labelText, LinearLayout.LayoutParams layoutParams) {
		TextView newLabel = (TextView)getLayoutInflater().inflate(R.layout.mobileform_labeldescription, null);
		
		newLabel.setText(labelText);
		targetview.addView(newLabel, layoutParams);
	}
	
	private void addLabelHeading(LinearLayout targetview, String labelText, LinearLayout.LayoutParams layoutParams) {
		TextView newLabel = (TextView)getLayoutInflater().inflate(R.layout.mobileform_heading, null);
		
		newLabel.setText(labelText);
		targetview.addView(newLabel, layoutParams);
	}	
	
	/**
	 * One listener serves every date field and writes into whichever field mTargetDate names.
	 * DatePicker months start at 0, as Date's do, and Date counts years from 1900, which is why
	 * 1900 is subtracted.
	 */
	private DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener() {


		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {

			TextView mDateDisplay = mTargetDate;
			
			if(mDateDisplay != null) {
				Date date = new Date(year-1900,monthOfYear,dayOfMonth);
				
				String dateText = DateFormat.format("dd MMM yyyy", date).toString();
				
				// Setting the text fires the field's watcher, so the formatted date becomes the
				// item's DefaultValue.
				mDateDisplay.setText(dateText);
			}
			
		}
	};
	

	/**
	 * Builds a text field bound to item and returns it. lines of 1 gives a single-line field, and
	 * any other count gives a fixed-height field aligned top-left. defaultValue is either -1 or a
	 * string resource id whose text is a preference key. In that case the stored preference, or ""
	 * if it is absent, replaces both the field text and item.DefaultValue, overriding any saved
	 * answer.
	 */
	private EditText addEditTextView(LinearLayout targetview, MobileFormItem item, LinearLayout.LayoutParams layoutParams, 
			final int lines, final int defaultValue) {
		
		
		final EditText newItem = new EditText(this);
	    // EditorInfoAction comes from the form item and is passed straight in as the keyboard
	    // action.
	    newItem.setImeOptions(item.EditorInfoAction);

		newItem.setTag(item);

		if(defaultValue > -1) {
			String valueName = MobileWizardActivity.this.getResources().getString(defaultValue);
			String defaultPreference  = PreferenceManager.getDefaultSharedPreferences(MobileWizardActivity.this.getApplicationContext()).getString(valueName , "");
			newItem.setText(defaultPreference);
			item.DefaultValue = defaultPreference;
		} else {
			newItem.setText(item.DefaultValue);	
		}
		
		
		
		
		// With Hint set, the item's text goes inside the field, and the callers skip the separate
		// label.
		if(item.Hint) {
			newItem.setHint(item.Text);
		}

		if(item.ControlType == MobileControlType.Email) {
			newItem.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}else if(item.ControlType == MobileControlType.Phone) {
			newItem.setInputType(InputType.TYPE_CLASS_PHONE);
		}
		else if(item.ControlType == MobileControlType.Date) {
			newItem.setInputType(InputType.TYPE_CLASS_DATETIME);
			
			final TextView mDateDisplay = (TextView)newItem;


			
			mDateDisplay.setClickable(true);
			// Only ACTION_UP opens the picker and returns true. Other touch events return false
			// and reach the field as usual.
			mDateDisplay.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean flagForConsumed = false;
					
					if(event.getAction() == MotionEvent.ACTION_UP) {
						
						// The current text is parsed as dd MMM yyyy in the UK locale and London
						// time. Empty or other text throws, the exception is printed, and the
						// picker opens on the current date instead.
						SimpleDateFormat formatter = new SimpleDateFormat(
								"dd MMM yyyy", Locale.UK);

						Date currentDate = new Date();
						Calendar calendar = Calendar.getInstance();
						try {

							String temp = mDateDisplay.getText().toString().trim();
							formatter.setTimeZone(TimeZone
									.getTimeZone("Europe/London"));
							currentDate = formatter.parse(temp);
							calendar.setTime(currentDate);

						} catch (Exception e) {
							e.printStackTrace();
						}

						

						
						
						int myYear = calendar.get(Calendar.YEAR);
						int myMonth = calendar.get(Calendar.MONTH);
						int myDay = calendar.get(Calendar.DATE);
						
						DatePickerDialog datePickerDialog = new DatePickerDialog(
								MobileWizardActivity.this, myDateSetListener, myYear,
								myMonth, myDay);
						
						// The target is recorded just before the picker is shown, because the one
						// listener serves every date field.
						MobileWizardActivity.this.mTargetDate = mDateDisplay;
						datePickerDialog.show();
						flagForConsumed = true;
					}
					return flagForConsumed;
				}
			});
		} else if(item.ControlType == MobileControlType.Number) {
			
			newItem.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		} else if(item.ControlType == MobileControlType.Address) {
			newItem.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
		} else if(item.ControlType == MobileControlType.Postcode) {
			newItem.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
		}
		 else {
			// Multi-line until setSingleLine below makes a one-line field of it.
			newItem.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					
		}
		
		
		
	
		
		
		// A null layoutParams falls back to addView's default params.
		if(layoutParams == null) {
			targetview.addView(newItem);
		} else {
			targetview.addView(newItem, layoutParams);
		}
		
		// A count above one keeps the field multi-line with that many visible lines, aligned
		// top-left.
		if(lines == 1 ) {
			newItem.setSingleLine(true);
		} else {
			newItem.setGravity(Gravity.LEFT | Gravity.TOP);
			newItem.setLines(lines);
		}
		 
		// Every edit writes the full text into the tagged item, which is what validation, saving
		// and state saving read.
		newItem.addTextChangedListener(new TextWatcher() {
	        
	        @Override
	        public void afterTextChanged(Editable s) {
	        	MobileFormItem item = (MobileFormItem)newItem.getTag();
	        	item.DefaultValue = newItem.getText().toString();
	        	
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
		});

		
		
		return newItem;
	}
	
	
	
	
	
	/**
	 * Loads the form off the UI thread from params[0], the form reference, and params[1], the
	 * folder name, then builds the pages on the UI thread. Feedback is set only when no response
	 * could be got at all, so onPostExecute can tell a connection failure from a form that is
	 * empty or does not parse.
	 */
	private class GetWizardTask extends AsyncTask<String, Void, MobileForm> {
		private String Feedback = null;
		
		@Override
		protected MobileForm doInBackground(String... params) {


			MobileForm mobileForm = null;
			try {
				
				String response = null;
			
				// Saved state takes priority over the file and the network, which keeps the user's
				// answers after recreation.
				if(persistedForm != null) {
					response = persistedForm;
				} else {
					
					
					String wizard = params[0];
					// The cache file is the reference plus .json inside the params[1] folder; it
					// may not exist yet.
					File file = RestClient.GetFile(wizard + ".json",params[1], MobileWizardActivity.this);
					
					
					boolean isFast = Connectivity.isConnectedFast(
							MobileWizardActivity.this.getApplicationContext());
					boolean download = isFast;
					
					if(!download) {
						download =Connectivity.isConnected(
								MobileWizardActivity.this.getApplicationContext());
					}
					
					// | binds tighter than &&, so this reads ((connected and no cached file) |
					// fast) && folder is Wizard. A Wizard with no cache downloads on any
					// connection, one with a cache downloads only on a fast connection, and other
					// folders never download.
					if((download && !file.exists()) | isFast && params[1].equals("Wizard")) {
						RestClient restClient = new RestClient(5000);
						
						String url  = getResources().getString(R.string.service_url);
						try { 
							
							if(registrationMode) {
								restClient.Execute(
										RestClient.RequestMethod.GET,
										url + "/GetRegistrationForm/" + wizard, null, null);	
								
								
							} else {
								restClient.Execute(
										RestClient.RequestMethod.GET,
										url + "/GetForm/" + wizard, null, null);	
								
							}
							
							// Only a 200 response is used, and it replaces the cached file. Any
							// other code, or an exception, falls through to the cached copy.
							if(restClient.responseCode == 200) {
								response = restClient.response;
								RestClient.SaveFile(file, response,MobileWizardActivity.this.getBaseContext());	
							}
							
							
							
							
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						
					} 
					
					
					// A failed or skipped download falls back to the cached file. Feedback becomes
					// the cannot-connect message only when that file is missing too.
					if(response== null ) {
						if(file.exists()) {
							response = RestClient.LoadFile(file);	
						}
						
						if(response == null ){
							Feedback = getResources().getString(R.string.rest_cannotconnect);
						}
					}		
				} 
				
				// An empty response leaves the form null without Feedback, and so does a
				// JSONException; onPostExecute reports both as a wizard not found.
				if(response != null && !response.equals("")) {
					JSONObject obj;
					obj = new JSONObject(response);

					mobileForm =MobileFormHelper.BuildForm(obj);
				}
				

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return mobileForm;
			
			
		}
		
		@Override
		protected void onPostExecute(final MobileForm mobileForm) {
			// A result that arrives while the activity is stopped is dropped.
			if(!isRunning) {
				return;
			}
			
			// Clearing the task stops onStart from loading again once this result has been
			// handled.
			getWizardTask = null;
			
			if(dialog != null) {
				dialog.dismiss();
			}
			
			
			// No form with Feedback means nothing could be fetched or read; no form without
			// Feedback means the response was empty or did not parse. Both alerts close the
			// activity when dismissed.
			if(mobileForm  == null && Feedback != null) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(MobileWizardActivity.this);
				builder.setMessage(Feedback)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(CoreConstants.orgRef + " Wizard")
				.setCancelable(false)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
				builder.show();				
				return;	
				
			} else if(mobileForm  == null && Feedback == null) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(MobileWizardActivity.this);
				builder.setMessage("Unable to find wizard on server.")
				.setIcon(R.drawable.ic_launcher)
				.setTitle(CoreConstants.orgRef + " Wizard")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
				builder.show();				
				return;	
			} else {
				currentMobileForm = mobileForm;
				
				if(editMode) {
					setTitle("Edit " +  mobileForm.CaseNumber + ": " + mobileForm.Text);
				} else {
					setTitle(mobileForm.Text);
				}
				
				
				// A form with three pages gives lastPage 2.
				lastPage = mobileForm.Pages.size()-1;
				
				viewFlipper = (SafeViewFlipper)findViewById(R.id.viewFlipperRegister);

				// Address buttons and text fields take their ids from 500 up, one counter for the
				// whole form, so each map result finds its own views.
				int addressViewId = 500;
				for(int pageIndex = 0; pageIndex < mobileForm.Pages.size(); pageIndex++) {
					// This page variable hides the int field currentPage inside the loop; after
					// the loop the name refers to the field again.
					MobileFormPage currentPage = mobileForm.Pages.get(pageIndex);
					ScrollView pageView = new ScrollView(MobileWizardActivity.this);

					LinearLayout pageContainer = new LinearLayout(MobileWizardActivity.this);
					pageContainer.setOrientation(LinearLayout.VERTICAL);
					
					LinearLayout.LayoutParams layoutParams =
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);	
					
					// 6dp converted to pixels, used as the left, top and right margin of every
					// row; at a density of 2 it is 12 px.
					int px = (int)TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 6,
							getResources().getDisplayMetrics());							
					
					layoutParams.setMargins(px, px, px, 0);
					addLabelHeading(pageContainer, currentPage.Text, layoutParams);
					
					if(currentPage.Description != null) {
						addLabelDescription(pageContainer, currentPage.Description, layoutParams);	
					}
					
					for(int sectionIndex = 0; sectionIndex < currentPage.Sections.size(); sectionIndex++) {
						MobileFormSection currentSection = currentPage.Sections.get(sectionIndex);

						LinearLayout sectionLayout = new LinearLayout(MobileWizardActivity.this);
						sectionLayout.setOrientation(LinearLayout.VERTICAL);

						// Reset for each section: the first Location item in a section gets
						// request code 165, and any later ones get 166.
						int locationCode = 165;
						for(int itemIndex =0; itemIndex < currentSection.Items.size(); itemIndex++) {
							MobileFormItem currentItem = currentSection.Items.get(itemIndex);
							// A saved GPS item is shown by the address item that follows it.
							if(itemIndex + 1 < currentSection.Items.size() && currentSection.Items.get(itemIndex + 1).ControlType == MobileControlType.Location
									&& (currentSection.Items.get(itemIndex + 1).FieldName + "_gps").equals(currentItem.FieldName)) {
								continue;
							}

							if(currentItem.ControlType == MobileControlType.Label){
								addLabel(sectionLayout, currentItem.Text,layoutParams);
							} else if(currentItem.ControlType == MobileControlType.Location){
								if(!currentItem.Hint) {
									addLabel(sectionLayout, currentItem.Text,layoutParams);	
								}
								 
								LinearLayout la = new LinearLayout(MobileWizardActivity.this);
								la.setOrientation(LinearLayout.HORIZONTAL);
								
								final ImageButton button = new ImageButton(MobileWizardActivity.this);
								
								button.setImageResource(R.drawable.current_location);
								
								// Ids come in pairs for each location item: the first pair is 500
								// for the button and 501 for the text field, the next pair 502 and
								// 503.
								button.setId(addressViewId++);
								
								// Synthetic item holding the map location. It is added to the
								// section so the coordinates are serialised under FieldName +
								// "_gps". A form saved with it already has it just before the
								// address item, and that one is used again.
								final boolean savedGps = itemIndex > 0 && (currentItem.FieldName + "_gps").equals(currentSection.Items.get(itemIndex - 1).FieldName);
								final MobileFormItem item = savedGps ? currentSection.Items.get(itemIndex - 1) : new MobileFormItem();
								// Type, mandatory flag, field name and text are set on every
								// build, including on a reused saved item, so they follow the
								// address item.
								item.ControlType = MobileControlType.TextSingleLine;
								item.Mandatory = currentItem.Mandatory;
								item.FieldName = currentItem.FieldName + "_gps";
								item.Text = currentItem.Text + " (GPS)";
								button.setTag(item);
								
								LinearLayout.LayoutParams param = 
										new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,1f);
																								
								// The text field is bound to the Location item itself, so the
								// typed or returned address is that item's answer.
								final EditText textLocation  = addEditTextView(la, currentItem,param,1,-1);
								textLocation.setHint("Type location or use map.");
								// Inserting at itemIndex pushes the Location item to itemIndex +
								// 1. This extra increment, together with the loop's own, moves
								// past it, so neither item is visited twice.
								if(!savedGps) {
									currentSection.Items.add(itemIndex,item);
									itemIndex++;
								}
								la.addView(button);
								
								sectionLayout.addView(la,layoutParams);
								
								textLocation.setId(addressViewId++);
								// The code is copied into a final local because the click listener
								// outlives this loop while locationCode changes.
								final int code = locationCode;
								locationCode = 166;

								button.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(MobileWizardActivity.this,
												MapsActivity.class);
										// The GPS item's current value goes out as the starting
										// location, and the view and button ids let
										// onActivityResult find these views.
										intent.putExtra("location", ((MobileFormItem)button.getTag()).DefaultValue);
										intent.putExtra("view", textLocation.getId());
										intent.putExtra("button", button.getId());
										
										startActivityForResult(intent, code);	
									}
								});
								
								
							} else if(currentItem.ControlType == MobileControlType.Postcode){
								if(!currentItem.Hint) {
									addLabel(sectionLayout, "Postcode",layoutParams);	
								}
								int defaultValue = -1;
								// A field named postcode is prefilled from preferences in every
								// mode, even when the item already has a value. The other
								// prefilled fields below fill only empty items outside edit mode.
								if(currentItem.FieldName != null && currentItem.FieldName.equals("postcode")) {
									defaultValue = R.string.user_postcode;
								}
								addEditTextView(sectionLayout, currentItem,layoutParams,1,defaultValue);
							} else if(currentItem.ControlType == MobileControlType.Date){
								if(!currentItem.Hint) {
									addLabel(sectionLayout, currentItem.Text,layoutParams);	
								}
								addEditTextView(sectionLayout, currentItem,layoutParams,1,-1);
							}else if(currentItem.ControlType == MobileControlType.Number){
								if(!currentItem.Hint) {
									addLabel(sectionLayout, currentItem.Text,layoutParams);	
								}
								addEditTextView(sectionLayout, currentItem,layoutParams,1,-1);
							} else if(currentItem.ControlType == MobileControlType.TextSingleLine){
								if(!currentItem.Hint) {
									addLabel(sectionLayout, currentItem.Text,layoutParams);	
								}
							
								int defaultValue = -1;
								
								// Each recognised field name picks the string resource whose text
								// is the preference key to prefill from.
								if(currentItem.DefaultValue == null && !editMode && currentItem.FieldName != null) {
									if(currentItem.FieldName.equals("surname")) {
										defaultValue = R.string.user_surname;
									} 
									
									if(currentItem.FieldName.equals("forenames")) {
										defaultValue = R.string.user_forenames;
									}	
									
									if(currentItem.FieldName.equals("title")) {
										defaultValue = R.string.user_title;
									}			

									if(currentItem.FieldName.equals("address1")) {
										defaultValue = R.string.user_house_name_or_number;
									}					
									
									if(currentItem.FieldName.equals("address2")) {
										defaultValue = R.string.user_street;
									}	
									
									if(currentItem.FieldName.equals("address3")) {
										defaultValue = R.string.user_area;
									}	
									
	
									if(currentItem.FieldName.equals("address4")) {
										defaultValue = R.string.user_town;
									}									
								}
								
								addEditTextView(sectionLayout, currentItem,layoutParams,1,defaultValue);
							} else if(currentItem.ControlType == MobileControlType.TextMultiLine){
								
								if(!currentItem.Hint) {
									addLabel(sectionLayout, currentItem.Text,layoutParams);	
								}
								
								// Multi-line text fields show 5 lines.
								addEditTextView(sectionLayout, currentItem,layoutParams,5,-1);
	
							}  else if(currentItem.ControlType == MobileControlType.Phone){
								
								if(!currentItem.Hint) {
									addLabel(sectionLayout, currentItem.Text,layoutParams);	
								}
								int defaultValue = -1;
								
								if(currentItem.DefaultValue == null && !editMode  && currentItem.FieldName != null) {
									if(currentItem.FieldName.equals("phone")) {
										defaultValue = R.string.user_phone;
									}
								}										
								addEditTextView(sectionLayout, currentItem,layoutParams,1,defaultValue);
								
							}  else if(currentItem.ControlType == MobileControlType.Email){
								
								if(!currentItem.Hint) {
									addLabel(sectionLayout, currentItem.Text,layoutParams);	
								}
								
								int defaultValue = -1;
								
								if(currentItem.DefaultValue == null && !editMode && currentItem.FieldName != null) {
									if(currentItem.FieldName.equals("email")) {
										defaultValue = R.string.user_email;
									}
								}										
								addEditTextView(sectionLayout, currentItem,layoutParams,1,defaultValue);
							} else if(currentItem.ControlType == MobileControlType.CheckBox){
								
								// Check boxes carry their own text, so no separate label is added.
								addCheckBoxView(sectionLayout, currentItem.Text,layoutParams,currentItem);
								
							}  else if(currentItem.ControlType == MobileControlType.List){
								
								if(!currentItem.Hint) {
									addLabel(sectionLayout, currentItem.Text,layoutParams);	
								}
								addSpinnerView(sectionLayout, currentItem.Text,layoutParams,currentItem.Values,currentItem);
							}  else if(currentItem.ControlType == MobileControlType.Photo){
								
								if(!currentItem.Hint) {
									addLabel(sectionLayout, currentItem.Text,layoutParams);	
								}
								addPhotoView(sectionLayout, currentItem.Text,layoutParams,currentItem);
								
							}else if(currentItem.ControlType == MobileControlType.Slider){
								
								if(!currentItem.Hint) {
									addLabel(sectionLayout, currentItem.Text,layoutParams);	
								}
								addSliderView(sectionLayout, currentItem.Text,layoutParams,currentItem);
	
							}
						}
						pageContainer.addView(sectionLayout);
					}
					pageView.addView(pageContainer);
					viewFlipper.addView(pageView);	
				}		
				
				buttonNext = (Button)findViewById(R.id.buttonNext);
				buttonPrevious = (Button)findViewById(R.id.buttonPrevious);
				
				
				
				
				
				buttonNext.setVisibility(View.VISIBLE);
				buttonPrevious.setVisibility(View.VISIBLE);
				
				// currentPage here is the int field: 0 on a fresh start, or the page saved before
				// recreation.
				viewFlipper.setDisplayedChild(currentPage);
				
				buttons();
						
						

			}
		}		
	}
	
	
	/**
	 * Posts the form JSON as the form parameter to SubmitWizard, with a deviceid header taken from
	 * the username preference (empty if unset). It returns SaveWizardResult from a 200 reply, or
	 * null on any other code, on a reply without that key, or on any exception.
	 */
	private class SubmitWizardNowTask extends AsyncTask<String, Void, String> {
	
	@Override
	protected String doInBackground(String... Json) {

		String notificationText = null;

		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("form", Json[0]));

		try {
			RestClient restClient = new RestClient(60000);
			String url = getResources().getString(R.string.service_url);
			String android_id = PreferenceManager.getDefaultSharedPreferences(
					MobileWizardActivity.this).getString(
					"username", "");
			ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("deviceid", android_id));

			restClient.Execute(RestClient.RequestMethod.POST, url
					+ "/SubmitWizard", headers, pairs);

			if (restClient.responseCode == 200) {
				JSONObject newId = new JSONObject(restClient.response);
				if(newId.has("SaveWizardResult")) {
					notificationText = newId.getString("SaveWizardResult");
				}
			}				
			
			
			
		} catch (Exception e) {

		}

		return notificationText;
	}

	@Override
	protected void onPostExecute(String notificationText) {
		// the non-cancelable progress dialog must not stay over the result
		if (dialog != null) {
			dialog.dismiss();
		}

		// Null and empty results both show the same failure alert and keep the activity open, so
		// the user can confirm again from the last page. Only a non-empty result closes the
		// activity.
		if (notificationText == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MobileWizardActivity.this);
			builder
					.setMessage("Unabled to submit registration.")
					.setIcon(R.drawable.ic_launcher)
					.setTitle("EngageRegistration")
					.setCancelable(false)
					.setPositiveButton("Ok", null);
			AlertDialog alert = builder.create();
			alert.show();

		} else if (notificationText.length() > 0) {
			finish();	
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MobileWizardActivity.this);
			builder
					.setMessage("Unabled to submit registration.")
					.setIcon(R.drawable.ic_launcher)
					.setTitle("EngageRegistration")
					.setCancelable(false)
					.setPositiveButton("Ok", null);
			AlertDialog alert = builder.create();
			alert.show();			
		}
	}
	} 
	
}
