package fr.raldario.core.utils;

import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import fr.raldario.core.beans.PatientBeans;

import java.util.ArrayList;
import java.util.List;

public class GeocodingUtils {

    /**
     * Postal address of the patient on one line, e.g. "12 rue des Lilas, Bât. B, 75011 Paris".
     * Missing parts are left out; never null, empty when the patient has no address.
     */
    public static String getAddress(final PatientBeans patient) {
        final List<String> parts = new ArrayList<String>();
        addPart(parts, patient.getAdr1());
        addPart(parts, patient.getAdr2());
        final List<String> city = new ArrayList<String>();
        addPart(city, patient.getPostCodeNumber());
        addPart(city, patient.getTown());
        addPart(parts, TextUtils.join(" ", city));
        return TextUtils.join(", ", parts);
    }

    /**
     * Navigation URI of Google Maps towards the patient: his stored coordinates, else his
     * address. Null when he has neither.
     */
    public static String getNavigationUri(final PatientBeans patient) {
        if (patient.getLatitude() != null && patient.getLongitude() != null) {
            return String.format("google.navigation:q=%s,%s", patient.getLatitude(), patient.getLongitude());
        }
        final String address = getAddress(patient);
        if (address.isEmpty()) {
            return null;
        }
        return "google.navigation:q=" + Uri.encode(address);
    }

    /**
     * The most recent position known by the enabled providers, or null when there is none or the
     * location permission is not granted.
     */
    public static LatLng getMyLocation(final LocationManager locationManager) {
        Location best = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                final Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best == null ? null : new LatLng(best.getLatitude(), best.getLongitude());
    }

    private static void addPart(final List<String> parts, final String part) {
        if (part != null && !part.trim().isEmpty()) {
            parts.add(part.trim());
        }
    }
}
