/*
 * Checks the map screen that the appointments' menu opens. After login, the first appointment is
 * marked over, location permission is granted and a last known GPS fix is set. The map activity is
 * then built from the intent the menu started. Once the Google map and its camera target are
 * ready, the test expects one marker per visit still to do, in list order. It also expects camera
 * bounds that are the tightest box around those markers and the device.
 */
package fr.raldario.thuit.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.raldario.thuit.LabServerTest;
import fr.raldario.thuit.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class MapTest extends LabServerTest {

    @Before
    public void countTheTasks() {
        // Runs the same AppointmentsTest.countTasks hook that OrdersTest runs before each test.
        AppointmentsTest.countTasks();
    }

    @Test
    public void marksTheAppointmentsToDoAndTheDeviceThenFitsTheCamera() throws Exception {
        AppointmentsActivity appointments = AppointmentsTest.open(logIn()).get();
        // BERNARDIN's visit is over.
        AppointmentsTest.adapter(appointments).getList().get(0).setOver(true);

        shadowOf(appointments.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) appointments.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.70);
        here.setLongitude(4.80);
        here.setTime(System.currentTimeMillis());
        // The fix is set on the GPS provider with the current time.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        shadowOf(appointments).clickMenuItem(R.id.action_apps_map);
        Intent intent = shadowOf(appointments).getNextStartedActivity();
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        // A one-element array lets the callback hand the map back to the test.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // A non-null camera target shows that the camera has moved as well as the map being ready.
        waitFor(() -> map[0] != null && map[0].getCameraTarget() != null);

        List<String> titles = new ArrayList<>();
        for (MarkerOptions marker : map[0].getMarkers()) {
            titles.add(marker.getTitle());
        }
        // Only two titles remain: the visit marked over gets no marker, and the device is not
        // among these markers.
        assertEquals(Arrays.asList("AUBERTIN Marcel", "FONTANEL Odile"), titles);
        // AUBERTIN (45.7601, 4.8607), FONTANEL (45.7589, 4.8251) and the device (45.70, 4.80).
        assertNotNull(map[0].getCameraBounds());
        // Southwest takes the smallest latitude and longitude, both from the device. Northeast
        // takes the largest, both from one patient. The 1e-9 tolerance means the bounds are exact,
        // with no padding.
        assertEquals(45.70, map[0].getCameraBounds().southwest.latitude, 1e-9);
        assertEquals(4.80, map[0].getCameraBounds().southwest.longitude, 1e-9);
        assertEquals(45.7601, map[0].getCameraBounds().northeast.latitude, 1e-9);
        assertEquals(4.8607, map[0].getCameraBounds().northeast.longitude, 1e-9);
    }
}
