/*
 * Requests high-accuracy fused location updates at a one-second interval as soon as it is
 * constructed. It forwards every non-null location in each delivered batch to the callback, in
 * batch order, until stopLocationUpdates removes the request.
 */
package com.pelnotix.picsure.sensors;

import android.annotation.SuppressLint;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class GPSListener extends LocationCallback {

    private final FusedLocationProviderClient mFusedLocationClient;
    private final SensorCallback callBackLocation;

    /**
     * Location permission must already be granted, because the lint check is suppressed here
     * rather than enforced. With a null Looper the updates arrive on the constructing thread's
     * looper.
     */
    @SuppressLint("MissingPermission")
    public GPSListener(AppCompatActivity activity, SensorCallback sensorCallback) {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        callBackLocation = sensorCallback;
        mFusedLocationClient.requestLocationUpdates(
                new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 1000).build(),
                this,
                null
        );
    }

    public void stopLocationUpdates() {
        mFusedLocationClient.removeLocationUpdates(this);
    }

    @Override
    public void onLocationResult(@NonNull LocationResult locationResult) {
        for (Location location : locationResult.getLocations()) {
            if (location != null) {
                callBackLocation.onLocationChanged(location);
            }
        }
    }
}
