// Stand-in for Google Play services (a host program on the device, not served as a library):
// only the availability check that the app calls.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {

    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private GooglePlayServicesUtil() {
    }

    /** 0 (SUCCESS) when the Play services package is installed on the device, else 1 (SERVICE_MISSING). */
    public static int isGooglePlayServicesAvailable(Context context) {
        // Only checks that the package is installed; Play services also reports outdated, disabled
        // or invalid installs.
        try {
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
