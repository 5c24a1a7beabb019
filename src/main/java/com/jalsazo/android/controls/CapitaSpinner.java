package com.jalsazo.android.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/**
 * Spinner backed by its own string adapter, disabled while empty and re-enabled by any add.
 */
public class CapitaSpinner extends Spinner {

	private ArrayAdapter<String> arrayAdapter;
	
	public CapitaSpinner(Context context) {
		super(context);
		
		this.initialise();
	}
	
    public CapitaSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.initialise();
    }

    public CapitaSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.initialise();
    }

    /**
     * Add an item to the list
     * @param item Value to add
     */
    public void addItem (String item)
    {
    	this.addItem(item, true);
    }
    
    /**
     * Add an item to the list
     * @param item Value to add
     * @param select Select the added item
     */
    public void addItem (String item, boolean select)
    {
    	// Adding always re-enables the control, even after clearItems disabled it.
    	this.arrayAdapter.add(item);
    	this.setEnabled(true);
    	
    	if (select)
    	{
    		this.selectItem(item);
    	}
    }

    /**
     * Clear all items
     */
    public void clearItems ()
    {
    	this.arrayAdapter.clear();
    	this.setEnabled(false);
    }
    
    /**
     * Select an item based on its value
     * @param item Item to select
     * @return True if item was found
     */
    public boolean selectItem (String item)
    {
    	boolean foundItem = false;
    	for (int i = 0; i < this.getCount(); i++)
    	{
    		String current = this.arrayAdapter.getItem(i);
    		// Null-safe comparison; with duplicate entries only the first match is selected.
    		if (item == null ? current == null : item.equals(current))
    		{
    			setSelection(i);
    			foundItem = true;
    			break;
    		}
    	}

    	return foundItem;
    }

    /**
     * Get the currently selected value
     */
    public String getSelected () {
    	String selected = "";
    	// An empty list gives "" rather than null, the same as a selected empty-string item.
    	if (this.getCount() > 0)
    	{
    		selected = this.arrayAdapter.getItem(super.getSelectedItemPosition());
    	}
    	return selected;
    }

    /**
     * Set the layout used for the drop-down items
     * @param resource Layout resource id
     */
    public void setDropDownViewResource (int resource) {
    	arrayAdapter.setDropDownViewResource(resource);
    }
    
    /**
     * Initialise the spinner
     */
    private void initialise () {
        // Runs after each constructor's super call, so the context is already available.
        arrayAdapter = new ArrayAdapter<String>(super.getContext(), android.R.layout.simple_spinner_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        
        this.setAdapter(arrayAdapter);
        // Starts disabled because the adapter has no items yet.
        this.setEnabled(false);
    }
}
