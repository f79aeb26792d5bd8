package com.solmetor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Stand-in for Google Play services and the Play Store on the device, which Robolectric lacks (its
 * play-services shadows ended with Robolectric 4.15). install() puts both packages into Robolectric's
 * package manager, signed with the first certificate the client library (play-services-basement
 * 16.0.1) trusts and at the version it requires, so that its availability check,
 * GooglePlayServicesUtil.isGooglePlayServicesAvailable, answers SUCCESS. They offer no services.
 */
public final class PlayServices {
    private PlayServices() {
    }

    public static void install() {
        Signature google = new Signature(trustedCertificate());
        for (String name : new String[]{GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_PACKAGE, GooglePlayServicesUtilLight.GOOGLE_PLAY_STORE_PACKAGE}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[]{google};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /** The library keeps the certificates it trusts in com.google.android.gms.common.zzh.zzx, each a zze holding the bytes. */
    private static byte[] trustedCertificate() {
        try {
            Field trusted = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
            trusted.setAccessible(true);
            Object certificate = ((Object[]) trusted.get(null))[0];
            Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
            bytes.setAccessible(true);
            return (byte[]) bytes.invoke(certificate);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("play-services-basement keeps its certificates elsewhere", e);
        }
    }
}
