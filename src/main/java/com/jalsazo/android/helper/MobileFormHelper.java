/*
 * Builds a MobileForm tree from JSON by walking its Pages array, each page's Sections and each
 * section's Items, appending objects in JSON order. Text, Description and the nested arrays are
 * required at each level, and so are an item's Text and ControlType. A missing one throws
 * JSONException, which is printed and swallowed, so the caller gets only the pages completed
 * before the failure.
 */
package com.jalsazo.android.helper;

import android.view.inputmethod.EditorInfo;

import com.jalsazo.android.data.MobileControlType;
import com.jalsazo.android.data.MobileForm;
import com.jalsazo.android.data.MobileFormItem;
import com.jalsazo.android.data.MobileFormPage;
import com.jalsazo.android.data.MobileFormSection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileFormHelper {
	
	public static MobileForm BuildForm(JSONObject jObject)
	{
		MobileForm mobileForm = new MobileForm();
		try {

			// The form's Text and Description are required; the four keys after them are optional
			// and stay null when absent.
			mobileForm.Text = jObject.getString("Text");
			mobileForm.Description = jObject.getString("Description");
			if(jObject.has("CaseReference"))
			{
				mobileForm.CaseNumber = jObject.getString("CaseReference");
			}
			if(jObject.has("Wizard"))
            {
				mobileForm.Wizard = jObject.getString("Wizard");
            }
			if(jObject.has("Payment"))
			{
				mobileForm.Payment = jObject.getString("Payment");
			}
			if(jObject.has("Organisation"))
			{
				mobileForm.Organisation = jObject.getString("Organisation");
			}

			JSONArray pagesArray = jObject.getJSONArray("Pages");

			for (int i = 0; i < pagesArray.length(); i++)
			{
				MobileFormPage newPage = new MobileFormPage();

				// A page whose Text reads as "null" gets an empty string, while a "null"
				// Description becomes null.
				if(!pagesArray.getJSONObject(i).getString("Text").equals("null")){
					newPage.Text = pagesArray.getJSONObject(i).getString("Text");
				}else{
					newPage.Text="";
				}

				if(!pagesArray.getJSONObject(i).getString("Description").equals("null")){
					newPage.Description = pagesArray.getJSONObject(i).getString("Description");
				}
				else
                {
					newPage.Description=null;
                }
					
				

				JSONArray sectionsArray = pagesArray.getJSONObject(i).getJSONArray("Sections");

				for (int j = 0; j < sectionsArray.length(); j++)
				{
					MobileFormSection newSection = new MobileFormSection();
					// Section text is copied without the "null" check that pages get.
					newSection.Text = sectionsArray.getJSONObject(j).getString("Text");
					newSection.Description = sectionsArray.getJSONObject(j).getString("Description");

					JSONArray itemsArray = sectionsArray.getJSONObject(j).getJSONArray("Items");

					for (int k = 0; k < itemsArray.length(); k++)
					{
						JSONObject itemObj= itemsArray.getJSONObject(k);

						MobileFormItem newItem = new MobileFormItem();

						// Last item closes the keyboard, others move to the next field
						if(k==itemsArray.length()-1)
                        {
							// Because k counts within a section, each section's last item gets
							// DONE: sections of 3 and 2 items mark the third and fifth field
							// overall.
							newItem.EditorInfoAction = EditorInfo.IME_ACTION_DONE;
                        }
						else
                        {
							newItem.EditorInfoAction = EditorInfo.IME_ACTION_NEXT;
                        }

						newItem.Text = itemObj.getString("Text");

						try
                        {
							// ControlType is read as a string and parsed, so 9 or "9" both give
							// CheckBox; any other integer is kept unchecked.
							newItem.ControlType = Integer.parseInt( itemObj.getString("ControlType"));
                        }
						catch(java.lang.NumberFormatException ex)
                        {
							newItem.ControlType = MobileControlType.TextSingleLine;
                        }
						// An absent key leaves DefaultValue null, and null, "null" and "" also map
						// to null.
						if(itemObj.has("DefaultValue"))
						{
							if(itemObj.getString("DefaultValue")==null)
                            {
								newItem.DefaultValue = null;
                            }
							else if(itemObj.getString("DefaultValue").equals("null"))
                            {
								newItem.DefaultValue = null;
                            }
							else if(itemObj.getString("DefaultValue").equals(""))
                            {
								newItem.DefaultValue = null;
                            }
							else 
                            {
								newItem.DefaultValue = itemObj.getString("DefaultValue");
                            }
						}
						if(itemObj.has("Values"))
                        {
							newItem.Values = itemObj.getString("Values");

                        }
						if(itemObj.has("FieldName"))
                        {
							newItem.FieldName = itemObj.getString("FieldName");
                        }
						if(itemObj.has("MaxLength"))
                        {
							// getInt throws JSONException on a non-numeric MaxLength, which
							// abandons the rest of the form; an absent key leaves 0.
							newItem.MaxLength = itemObj.getInt("MaxLength");
                        }
						if(itemObj.has("Mandatory"))
                        {
							// Only the exact string "true" gives true, so "True" or "1" give
							// false; an absent key leaves null.
							newItem.Mandatory = "true".equals(itemObj.getString("Mandatory"))? true :false;
                        }
						if(itemObj.has("Hint"))
                        {
							// An explicit JSON null Hint becomes false instead of staying null.
							if(itemObj.isNull("Hint"))
                            {
								newItem.Hint=false;
                            }
							else
                            {
								newItem.Hint = "true".equals(itemObj.getString("Hint"))? true :false;
                            }
                        }
						newSection.Items.add(newItem);
					}

					newPage.Sections.add(newSection);

				}

				// The page is appended only after all its sections parse, so a failure mid-page
				// drops that whole page.
				mobileForm.Pages.add(newPage);
			}

		}catch (JSONException ex)
		{ 
			ex.printStackTrace();
		}


		return mobileForm;
	}

}
