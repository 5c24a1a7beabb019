/*
 * Lets the user pick a point on a map and returns it to the calling activity as a result. The
 * start point comes from a "location" extra in "lat,lon" form, or else from the device's position
 * through MyLocation. Text typed in the search box is geocoded by SearchClicked, and
 * PinPointChanged turns a point into the address text. Both place the pin through the MapOverlay
 * stored as the first map overlay. myPoint is set only when a PinPointChanged is built through
 * updateAddress, and Accept returns it together with the shown address and the echoed "view" and
 * "button" ids.
 */
package com.jalsazo.engagelibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalsazo.android.helper.MyLocation;
import com.jalsazo.android.helper.MyLocation.LocationResult;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapsActivity extends MapActivity {
    private MapView myMapView;
    private MapController myMapController;
    /**
     * Last point passed to updateAddress; while it is null, Accept shows a prompt instead of
     * returning.
     */
    private GeoPoint myPoint;
    /**
     * Replaced by a new MyLocation on each findLocation call.
     */
    private MyLocation myLocation;

    private void CenterLocation(GeoPoint centerGeoPoint) {
        myMapController.animateTo(centerGeoPoint);
    }

    /**
     * Creating the task already stores point as myPoint, so the point Accept returns changes
     * before the address text arrives.
     */
    public void updateAddress(GeoPoint point) {
        PinPointChanged ppc = new PinPointChanged(point);
        ppc.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTheme(android.R.style.Theme_Holo);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.map_picklocation);

        final MapView mapView = (MapView) findViewById(R.id.mapView);

        String locationString = getIntent().getStringExtra("location");
        // Both ids default to -1 when absent and are only passed back unchanged in the result.
        final int targetViewId = getIntent().getIntExtra("view", -1);
        final int targetButtonId = getIntent().getIntExtra("button", -1);
        ImageView buttonHere = (ImageView) findViewById(R.id.imageButtonHere);
        buttonHere.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                findLocation();
            }
        });

        Button buttonClose = (Button) findViewById(R.id.buttonCancel);
        buttonClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final TextView textView = (TextView) findViewById(R.id.textViewLocation);
        Button buttonAccept = (Button) findViewById(R.id.buttonAccept);
        buttonAccept.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myPoint != null) {
                    Intent data = new Intent();
                    // Microdegrees are turned into degrees in the same "lat,lon" form parsed in
                    // onCreate; e.g. latitudeE6 51500000 gives 51.5.
                    data.putExtra("location", (myPoint.getLatitudeE6() / 1.0E6) + "," + (myPoint.getLongitudeE6() / 1.0E6));
                    // Sends whatever the location text shows at that moment, which PinPointChanged
                    // fills in once its lookup finishes.
                    data.putExtra("address", textView.getText());
                    data.putExtra("view", targetViewId);
                    data.putExtra("button", targetButtonId);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
                    builder.setMessage("Select a location on the map and then 'Accept'.")
                            .setIcon(R.drawable.ic_launcher)
                            .setTitle("Location not set")
                            .setCancelable(false)
                            .setPositiveButton("Ok", null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        myMapView = mapView;
        myMapController = myMapView.getController();
        myMapView.setBuiltInZoomControls(true);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Satellite view defaults to true; the key "satalite" must match the one written by the
        // toggle below.
        boolean satellite = preferences.getBoolean("satalite", true);

        myMapView.setSatellite(satellite);
        ToggleButton buttonToggle = (ToggleButton) findViewById(R.id.toggleButtonMap);
        buttonToggle.setChecked(satellite);
        buttonToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mapView.setSatellite(isChecked);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Saves the choice so the next opening starts in the same map mode.
                preferences.edit().putBoolean("satalite", isChecked).commit();
            }
        });
        myMapController.setZoom(20);

        List<Overlay> mapOverlays = myMapView.getOverlays();
        Drawable drawable = this.getResources().getDrawable(R.drawable.ic_launcher);
        // This overlay must be the first one in the list, because findLocation and SearchClicked
        // fetch it with getOverlays().get(0).
        MapOverlay itemizedoverlay = new MapOverlay(drawable, this);

        mapOverlays.add(itemizedoverlay);

        if (locationString == null) {
            findLocation();
        } else {
            String[] loc = locationString.split(",");
            // Expects exactly a comma-separated pair in degrees; e.g. "51.5,-0.12" becomes
            // 51500000 and -120000, with the int cast truncating toward zero.
            GeoPoint p = new GeoPoint((int) (Double.parseDouble(loc[0]) * 1.0E6), (int) (Double.parseDouble(loc[1]) * 1.0E6));
            itemizedoverlay.update(p);
            CenterLocation(p);
        }

        final EditText mapSearchBox = (EditText) findViewById(R.id.textViewSearch);
        mapSearchBox.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Accepts the search, done and go keyboard actions or an Enter key press; event is
                // null for plain keyboard actions, hence its null check before use.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mapSearchBox.getWindowToken(), 0);
                    // A new task is built for every search, since an AsyncTask can be executed
                    // only once.
                    new SearchClicked(mapSearchBox.getText().toString()).execute();
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void findLocation() {
        LocationResult locationResult = new LocationResult() {
            @Override
            public void gotLocation(final Location location) {
                // The callback may arrive off the UI thread, so the map is changed inside
                // runOnUiThread. setCenter jumps straight to the point, unlike the animated
                // CenterLocation.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (location != null) {
                            GeoPoint point = new GeoPoint((int) (location.getLatitude() * 1.0E6), (int) (location.getLongitude() * 1.0E6));
                            myMapController.setCenter(point);
                            List<Overlay> mapOverlays = myMapView.getOverlays();
                            MapOverlay itemizedoverlay = (MapOverlay) mapOverlays.get(0);
                            itemizedoverlay.update(point);
                        } else {
                            Toast.makeText(getApplicationContext(), "Your current location is temporarily unavilable", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        };
        myLocation = new MyLocation();
        myLocation.getLocation(this, locationResult);
        // This toast appears right after the request starts, before any result.
        Toast.makeText(getApplicationContext(), "Waiting for location", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected boolean isRouteDisplayed() {
        // MapActivity requires this; no route is ever drawn here.
        return false;
    }

    private class SearchClicked extends AsyncTask<Void, Void, String> {
        private String toSearch;
        private Address address;

        public SearchClicked(String toSearch) {
            this.toSearch = toSearch;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Searches are geocoded with Locale.UK, while PinPointChanged uses the default
                // locale; at most one match is asked for.
                Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.UK);
                List<Address> foundAddresses = geocoder.getFromLocationName(toSearch, 1);
                if (foundAddresses.size() == 0) {
                    return null;
                } else {
                    address = foundAddresses.get(0);
                    final GeoPoint p = new GeoPoint((int) (address.getLatitude() * 1.0E6), (int) (address.getLongitude() * 1.0E6));
                    // The map is changed on the UI thread, as findLocation does.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            myMapController.setCenter(p);

                            MapOverlay itemizedoverlay = (MapOverlay) myMapView.getOverlays().get(0);
                            itemizedoverlay.update(p);
                        }
                    });
                }
            } catch (Exception e) {
                // Any failure, such as a network error from the geocoder, returns null, which
                // becomes the failure toast.
                return null;
            }

            // Only whether this is null matters: onPostExecute toasts on null and otherwise
            // ignores the text.
            return address.getFeatureName() + address.getAdminArea() + address.getLocality();
        }

        @Override
        protected void onPostExecute(String code) {
            if (code == null) {
                Toast.makeText(getBaseContext(), "Unable to find location.  Check connectivity and search criteria.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class PinPointChanged extends AsyncTask<Void, Void, String> {
        private GeoPoint point;

        public PinPointChanged(GeoPoint point) {
            this.point = point;
            // Runs on the thread that creates the task, so the outer myPoint is set at once.
            myPoint = point;
        }

        @Override
        protected String doInBackground(Void... params) {
            Geocoder geo = new Geocoder(getApplicationContext(), Locale.getDefault());
            try {
                // Reverse-geocode the pinned point into a readable address
                List<Address> addresses = geo.getFromLocation((double) point.getLatitudeE6() / 1E6, (double) point.getLongitudeE6() / 1E6, 1);
                if (addresses.isEmpty()) {
                    return null;
                } else {
                    if (addresses.size() > 0) {
                        // Builds "Feature Thoroughfare, Locality, Postcode", skipping null parts.
                        // For example "10", "High St", "Town" and a null postcode give "10 High
                        // St, Town, " with the trailing separator kept.
                        String s = "";
                        if (addresses.get(0).getFeatureName() != null)
                            s += (addresses.get(0).getFeatureName() + " ");
                        if (addresses.get(0).getThoroughfare() != null)
                            s += (addresses.get(0).getThoroughfare() + ", ");
                        if (addresses.get(0).getLocality() != null)
                            s += (addresses.get(0).getLocality() + ", ");
                        if (addresses.get(0).getPostalCode() != null)
                            s += (addresses.get(0).getPostalCode());
                        return s;
                    }
                }
            } catch (IOException e) {
                // After an IOException the method falls through to return null, which shows the
                // failure toast.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String code) {
            if (code == null) {
                Toast.makeText(getBaseContext(), "Unable to find location.  Check connectivity and search criteria.", Toast.LENGTH_SHORT).show();
            } else {
                // This text is what Accept later sends back as the "address" extra.
                TextView textView = (TextView) findViewById(R.id.textViewLocation);
                textView.setText(code);
                textView.setVisibility(View.VISIBLE);
            }
        }
    }
}
