package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for Fabric, which no registry serves: with() only holds the kits it is given for the
 * app's run; it sends nothing anywhere.
 */
public class Fabric {
    private final Crashlytics[] kits;

    private Fabric(Crashlytics[] kits) {
        this.kits = kits;
    }

    /**
     * Each call makes a new instance, unlike Fabric's singleton.
     */
    public static Fabric with(Context context, Crashlytics... kits) {
        return new Fabric(kits);
    }
}
