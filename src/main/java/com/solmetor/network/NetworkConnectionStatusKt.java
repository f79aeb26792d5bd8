/*
 * Integer codes for the connection kind, with zero meaning no connection.
 */
package com.solmetor.network;

public final class NetworkConnectionStatusKt {

    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;
    public static final int TYPE_NOT_CONNECTED = 0;
}
