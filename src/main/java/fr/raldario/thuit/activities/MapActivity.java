/*
 * Shows on a map the patients of the appointments passed in, plus the device's last known
 * position, and frames the camera around them. The list arrives as a serializable extra and is
 * kept in the saved state. Once the map is ready and loaded, and again on each resume while a map
 * exists, mapLoaded adds a marker for each appointment that is not over. It geocodes the patient's
 * address when coordinates are missing and writes the found coordinates back to the patient
 * record. Location updates requested while finding the device position are removed in onPause.
 */
package fr.raldario.thuit.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.dao.sql.PatientDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.GeocodingUtils;
import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

/**
 * Registers itself as the LocationListener for the updates it requests, but all its location
 * callbacks are empty, so new fixes never move markers or the camera.
 */
public class MapActivity extends ThuitActivity implements OnMapReadyCallback, LocationListener {
    private static final String TAG = "fr.raldario";

    /**
     * Taken from the application in onCreate and used when persisting the patient coordinates.
     */
    private Environment mEnvironment;

    private static final String EXTRA_LIST = "fr.raldario.thuit.activities.MapActivity.mList";
    private ArrayList<AppointmentBeans> mList;

    /**
     * Null until onMapReady runs, which is why onResume checks it before redrawing.
     */
    private GoogleMap mGoogleMap;

    public static final int DEFAULT_MAP_TYPE = GoogleMap.MAP_TYPE_NORMAL;

    /**
     * Minimum time in milliseconds between location updates, passed to requestLocationUpdates.
     */
    public static final int REFRESH_VIEW_TS = 4000;

    /**
     * Padding in pixels between the framed bounds and the map edges.
     */
    public static final int EDGE_OFFSET = 20;

    /**
     * Zoom level used when exactly one point is available to frame.
     */
    public static final int INIT_ZOOM = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_map);
        // The saved state, when present, replaces the intent extras; both hold the list under
        // EXTRA_LIST.
        Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        mEnvironment = ((ThuitApplication) getApplication()).getEnvironment();

        mList = (ArrayList<AppointmentBeans>) bundle.getSerializable(EXTRA_LIST);

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // removeUpdates can throw SecurityException when location permission is missing. It is
            // reported to the analytics tracker as non-fatal instead of crashing the pause.
            locationManager.removeUpdates(this);
        } catch (SecurityException e) {
            ThuitApplication application = (ThuitApplication) getApplication();
            Tracker tracker = application.getDefaultTracker();
            tracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(StackTraceUtils.print(e))
                    .setFatal(false)
                    .build());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // mapLoaded adds markers on every call, so the map is cleared first; otherwise markers
        // would pile up on each resume. On the first start this is skipped, because the map is not
        // ready yet.
        if (mGoogleMap != null) {
            mGoogleMap.clear();
            mapLoaded();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.setMapType(DEFAULT_MAP_TYPE);

        // The my-location layer is turned on only if permission is granted. A refusal leaves it
        // off, but markers and framing still proceed.
        PermissionRequest.checkLocationPermission(this, new PermissionCallback() {
            @Override
            public void permissionGranted() {
                //noinspection all
                mGoogleMap.setMyLocationEnabled(true);
            }

            @Override
            public void permissionRefused() {

            }
        });

        // Placing markers and framing wait for the map to finish loading, since newLatLngBounds
        // needs the map view to have its size.
        mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                mapLoaded();
            }
        });
    }

    private void mapLoaded() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        List<LatLng> latLng = new ArrayList<>();
        // Each appointment with a usable position yields a point; those that are over or cannot be
        // located are skipped.
        for (AppointmentBeans a : mList) {
            LatLng l = localizeAppointment(a);
            if (l != null) {
                latLng.add(l);
            }
        }

        try {
            // The device position joins the points, so the framing covers both the patients and
            // the user.
            LatLng myLocation = getMyLocation(locationManager);
            if (myLocation != null) {
                latLng.add(myLocation);
            }
        } catch (SecurityException e) {
            ThuitApplication application = (ThuitApplication) getApplication();
            Tracker tracker = application.getDefaultTracker();
            tracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(StackTraceUtils.print(e))
                    .setFatal(false)
                    .build());
        }

        // No point leaves the camera where it is, and one point centres it at zoom 10. With, say,
        // two patients and the device, all three are fitted inside bounds with 20 pixels of
        // padding.
        if (latLng.size() == 1) {
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng.get(0), INIT_ZOOM));
        } else if (latLng.size() > 1) {
            LatLngBounds.Builder b = new LatLngBounds.Builder();
            for (LatLng l : latLng) {
                b.include(l);
            }

            LatLngBounds latLngBounds = b.build();
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, EDGE_OFFSET));
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    private LatLng localizeAppointment(AppointmentBeans appointmentBeans) {
        // Appointments that are over get no marker and count for nothing in the framing.
        if (appointmentBeans.isOver()) {
            return null;
        }

        PatientBeans patientBeans = appointmentBeans.getPatient();
        Double lat = patientBeans.getLatitude();
        Double lng = patientBeans.getLongitude();
        String address = GeocodingUtils.getAddress(patientBeans);
        LatLng latLng = null;

        // Stored coordinates are used only when both are present. Otherwise the address is
        // geocoded, and with neither the appointment is skipped.
        if (lat != null && lng != null) {
            latLng = new LatLng(lat, lng);
        } else if (address != null) {
            latLng = getLocationFromAddress(address);
        }

        if (latLng == null) {
            return null;
        }

        // Found coordinates are written back and persisted, so the next visit skips geocoding;
        // this also rewrites coordinates that were already stored. A DaoException is only
        // reported, and the marker is still added.
        patientBeans.setLatitude(latLng.latitude);
        patientBeans.setLongitude(latLng.longitude);

        try {
            new PatientDaoImpl(this).update(mEnvironment, patientBeans);
        } catch (DaoException e) {
            ThuitApplication application = (ThuitApplication) getApplication();
            Tracker tracker = application.getDefaultTracker();
            tracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(StackTraceUtils.print(e))
                    .setFatal(false)
                    .build());
        }

        // Each marker has the patient's name and first name as its title and the address as its
        // snippet.
        int resId = R.drawable.marker_black;
        mGoogleMap.addMarker(new MarkerOptions()
                .position(latLng)
                .title(String.format("%s %s", patientBeans.getName(), patientBeans.getFirstName()))
                .snippet(address)
                .icon(BitmapDescriptorFactory.fromResource(resId)));

        return latLng;
    }

    private LatLng getMyLocation(LocationManager locationManager) {
        // Without fine location permission, no device point is added, which avoids the
        // SecurityException the provider calls could throw.
        if (!Nammu.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return null;
        }

        String bestProvider = null;
        Location bestLocation = null;

        // Keeps the newest last-known fix across all providers by its timestamp; e.g. GPS at 10:00
        // and network at 10:05 selects network.
        List<String> allProviders = locationManager.getAllProviders();
        for (String provider : allProviders) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                if (bestLocation == null || location.getTime() > bestLocation.getTime()) {
                    bestProvider = provider;
                    bestLocation = location;
                }
            }
        }

        if (bestLocation != null && bestProvider != null) {
            // Updates are requested from the chosen provider every 4000 ms with no distance
            // threshold. Because mapLoaded runs again on each resume, they are re-registered after
            // onPause removes them.
            locationManager.requestLocationUpdates(bestProvider, REFRESH_VIEW_TS, 0, this);
            return new LatLng(bestLocation.getLatitude(), bestLocation.getLongitude());
        }

        return null;
    }

    private LatLng getLocationFromAddress(String strAddress) {
        Geocoder coder = new Geocoder(this);
        List<Address> address;

        try {
            // Asks for up to five matches and uses the first. An IOException, null or an empty
            // result gives null, so the appointment gets no marker.
            address = coder.getFromLocationName(strAddress, 5);
            if (address == null || address.isEmpty()) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }

        Address location = address.get(0);
        location.getLatitude();
        location.getLongitude();

        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the list under the same key onCreate reads, so a recreated screen redraws the
        // same appointments.
        outState.putSerializable(EXTRA_LIST, mList);
    }

    /**
     * The list must be an ArrayList because it travels as a Serializable extra and is cast back to
     * ArrayList in onCreate.
     */
    public static Intent newInstance(Context context, ArrayList<AppointmentBeans> list) {
        Intent intent = new Intent(context, MapActivity.class);
        intent.putExtra(EXTRA_LIST, list);
        return intent;
    }
}
