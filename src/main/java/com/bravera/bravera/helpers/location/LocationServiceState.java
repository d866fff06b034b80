/*
 * Reports the device's location readiness as plain values: whether GPS is on, which runtime
 * location permissions are granted, and whether a permission prompt may still be shown. Each check
 * queries the system afresh on every call; only the prompt check also reads the injected local
 * storage.
 */
package com.bravera.bravera.helpers.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.bravera.bravera.data.LocalStorage;

public class LocationServiceState {

  private final Context context;
  private final LocalStorage localStorage;

  public LocationServiceState(Context context, LocalStorage localStorage) {
    this.context = context;
    this.localStorage = localStorage;
  }

  /**
   * Only the GPS provider counts, so a device with network location alone reports unavailable, as
   * does one where the location service is missing.
   */
  public boolean isAvailable() {
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    if (locationManager != null) {
      return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    } else {
      return false;
    }
  }

  /**
   * Once coarse permission is granted this returns false; otherwise it returns true unless the
   * stored requestedLocationAuthorization item reads exactly "true".
   */
  public boolean isAbleToRequestAuthorization() {
    if (isAuthorizedWhenInUse()) {
      return false;
    } else {
      return !localStorage.getItem("requestedLocationAuthorization", "android")
          .equals("true");
    }
  }

  public boolean isAuthorizedWhenInUse() {
    return ContextCompat.checkSelfPermission(context,
        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  public boolean isAuthorizedAlways() {
    // Below Android 10 there is no separate background permission, so coarse permission alone
    // counts as always.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (isAuthorizedWhenInUse() && ContextCompat.checkSelfPermission(context,
          Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        return true;
      } else {
        return false;
      }
    } else {
      return isAuthorizedWhenInUse() ? true : false;
    }
  }

  public String accuracyAuthorization() {
    if (ContextCompat.checkSelfPermission(context,
        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      return "full";
    } else {
      return "reduced";
    }
  }
}
