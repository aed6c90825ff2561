/*
 * Stand-in for the Fabric SDK's entry point (crash reporting is a service not rebuilt here): with()
 * takes the kits to start and keeps them; nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric sInstance;
    private final Object[] mKits;

    private Fabric(Object[] kits) {
        mKits = kits;
    }

    public static Fabric with(Context context, Object... kits) {
        if (sInstance == null) {
            sInstance = new Fabric(kits);
        }
        return sInstance;
    }
}
