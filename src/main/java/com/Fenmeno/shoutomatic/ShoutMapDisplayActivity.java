/*
 * Shows one shout's location on a Google map, with a single marker and a close button. onCreate
 * reads the coordinates and labels as strings from the intent extras, parses them into doubles and
 * builds a camera position centred on them. It then obtains the map from the layout's
 * SupportMapFragment and adds the marker. mMap stays null until the fragment returns a map, so
 * setUpMapIfNeeded runs again in onResume and checkReady guards the later uses. closeMap returns
 * to PlayShoutActivity with the shouter and shout identifiers.
 */
package com.Fenmeno.shoutomatic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.Fenmeno.shoutomatic.util.Utilities;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Handle Google Maps API
 */
public class ShoutMapDisplayActivity extends FragmentActivity {

    /**
     * Start at 0.0 and keep that value for any coordinate whose extra fails to parse.
     */
    private Double lat = 0.0;
    private Double lng = 0.0;
    public String mLatitude;
    public String mLongitude;
    public String shouter;
    public String shoutID;
    public String shouterName;
    public String shoutTitle;
    
    public Shout mShout;
    public Marker shoutMarker;
    
    private GoogleMap mMap;
    private Button mapCloseButton;
    private LatLng shoutGMLocation;
    private CameraPosition shoutMapCenter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shout_map_display_activity);
        Bundle extras = getIntent().getExtras();

        // When initialization fails, closeMap starts PlayShoutActivity, but onCreate carries on
        // with the steps below.
        try {
            // Set the map
            MapsInitializer.initialize(this);
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
            Utilities.graphicalToast(this, "Sorry, no maps are available right now.", null, null, null);
            closeMap();
        }
        
        this.shouter = extras.getString("shouter_id");
        this.mLongitude = extras.getString("shout_longitude");
        this.mLatitude = extras.getString("shout_latitude");
        this.shoutID = extras.getString("shout_identifier");
        this.shouterName = extras.getString("shout_shouter_name");
        this.shoutTitle = extras.getString("shout_title");
        
        // Blank defaults make the marker show empty text instead of null.
        if (this.shoutTitle == null) { this.shoutTitle = ""; }
        if (this.shouterName == null) { this.shouterName = ""; }
        
        try {
            lat =  Double.parseDouble(mLatitude);
            lng =  Double.parseDouble(mLongitude);
            
        } catch (NumberFormatException e) {
            Utilities.graphicalToast(this, "Unable to parse Shout location!", null, null, null);
            closeMap();
        }
        
        try {
            shoutGMLocation = new LatLng(lat, lng);
            // Fixed view: zoom 15.5, bearing 0 so north is up, and a 25 degree tilt.
            shoutMapCenter = new CameraPosition.Builder().target(shoutGMLocation).zoom(15.5f).bearing(0.0f).tilt(25.0f).build();
            
        } catch (NullPointerException e) {
            Utilities.graphicalToast(this, "Unable to set the map camera location!", null, null, null);
            closeMap();
        }
        
        // Set up the map.
        setUpMapIfNeeded();
        // changeCamera does nothing but say so when setUpMapIfNeeded obtained no map.
        changeCamera(CameraUpdateFactory.newCameraPosition(shoutMapCenter));
        
        mapCloseButton = (Button) findViewById(R.id.mapCloseButton);
        final View.OnClickListener mapCloseButtonClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                closeMap();
            }
        };
        mapCloseButton.setOnClickListener(mapCloseButtonClickListener);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Retries getting the map on each resume, since the fragment may return none at creation;
        // once mMap is set, this does nothing.
        setUpMapIfNeeded();
    }
    
    /**
     * return to PlayShoutActivity.
     */
    public void closeMap() {
        Intent close = new Intent(ShoutMapDisplayActivity.this, PlayShoutActivity.class);
        close.putExtra("shouter_id", shouter);
        close.putExtra("shout_identifier", shoutID);
        close.putExtra("from_welcome", false);
        close.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(close);
    }
    
    /**
     * Add the Shout Marker to the map.
     */
    private void addMarkersToMap() {
        // The marker is kept in shoutMarker. mMap must be non-null here, which both callers
        // ensure: setUpMap runs only after a null check, and onResetMap only after checkReady.
        shoutMarker = mMap.addMarker(new MarkerOptions()
            .position(shoutGMLocation)
            .title(shoutTitle)
            .snippet("Shouter: " + shouterName)
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.google_map_pin)));
    }
    
    /**
     * Ensure the map is set up and added.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            if (mMap != null) {
                setUpMap();
            }
        }
    }
    
    /**
     * Add the map's contents.
     */
    private void setUpMap() {
        addMarkersToMap();
    }

    /**
     * Return false if the map is not ready.
     * @returns true | false
     */
    private boolean checkReady() {
        // Shows a toast instead of failing silently, so every caller can simply return when this
        // is false.
        if (mMap == null) {
            Utilities.graphicalToast(this, "Map not ready!", null, null, null);
            return false;
        }
        return true;
    }
    
    /**
     * Clear the map and add the Shout marker again, if the map is ready.
     * @param view the Android view.
     */
    public void onResetMap(View view) {
        if (!checkReady()) {
            return;
        }
        // clear removes every marker, so the shout marker has to be added back.
        mMap.clear();
        addMarkersToMap();
    }

    /**
     * Move the map's camera.
     * @param update the update to the camera
     */
    private void changeCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    private void changeCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {
        if (!checkReady()) {
            return;
        }
        // moveCamera applies the update at once, without animation.
        mMap.moveCamera(update);
    }

}
