/*
 * Customises the library's main activity by calling RestClient.SetRefresh, then setting inherited
 * colour and organisation fields before the base onCreate runs.
 */
package com.jalsazo.capitagraduates;

import android.os.Bundle;

import com.jalsazo.android.rest.RestClient;
import com.jalsazo.engagelibrary.MainActivity;

public class EngageActivity extends MainActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		RestClient.SetRefresh();

		backColor = 0xFF0000C0;
		headerColor = 0xFF000000;
		orgRef = "Capita Graduates";
		super.onCreate(savedInstanceState);
	}
}
