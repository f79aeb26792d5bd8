/*
 * Keeps the current user's identity, token expiry and selected group in static fields reached
 * through the single INSTANCE. Setters fill these values from elsewhere, and
 * setAdminOfCurrentGroup also calls an optional callback so observers can react to a role change.
 */
package com.solmetor.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

/**
 * Process-wide holder for the signed-in user's fields. Values are static and live only in memory,
 * so they are lost when the process dies. Strings start empty, never null, and setters reject null
 * through Intrinsics.checkParameterIsNotNull.
 */
public final class User {
    /**
     * Starts at 0 until setUserTokenExpirationTime is called.
     */
    private static int tokenExpirationTime;
    private static String uuid = "";
    private static String userName = "";
    private static String userFirstName = "";
    private static String userLastName = "";
    private static String vendorKey = "";
    private static boolean isAdminOfCurrentGroup;
    private static String currentGroupName = "";
    private static String currentGroupUuid = "";
    /**
     * A single callback slot; null means nobody is notified.
     */
    private static Function0<Unit> onAdminRoleChanged = null;

    /**
     * All state is static, so this instance is only a handle, and the private constructor keeps it
     * the only one.
     */
    public static final User INSTANCE = new User();

    private User() {}

    public final Function0<Unit> getOnAdminRoleChanged() {
        return onAdminRoleChanged;
    }

    public final String getUserCurrentGroupName() {
        return currentGroupName;
    }

    public final String getUserCurrentGroupUuid() {
        return currentGroupUuid;
    }

    public final String getUserFirstName() {
        return userFirstName;
    }

    public final String getUserLastName() {
        return userLastName;
    }

    public final int getUserTokenExpirationTime() {
        return tokenExpirationTime;
    }

    public final String getUserUuid() {
        return uuid;
    }

    public final String getUserVendorKey() {
        return vendorKey;
    }

    public final String getUsername() {
        return userName;
    }

    public final boolean isAdminOfCurrentGroup() {
        return isAdminOfCurrentGroup;
    }

    // Gives Kotlin callers the property name adminOfCurrentGroup (with setAdminOfCurrentGroup).
    public final boolean getAdminOfCurrentGroup() {
        return isAdminOfCurrentGroup;
    }

    /**
     * Stores the flag, then runs the callback on the caller's thread for every call, even when the
     * value is unchanged.
     */
    public final void setAdminOfCurrentGroup(boolean isAdmin) {
        isAdminOfCurrentGroup = isAdmin;
        // Read into a local once, so the null check and the invoke use the same callback even if
        // the slot is replaced in between.
        Function0<Unit> listener = onAdminRoleChanged;

        // notify the registered listener about the role change
        if (listener != null) {
            listener.invoke();
        }

    }

    /**
     * Replaces any earlier callback; passing null stops notifications.
     */
    public final void setOnAdminRoleChanged(Function0<Unit> onAdminRoleChanged) {
        User.onAdminRoleChanged = onAdminRoleChanged;
    }

    public final void setUserCurrentGroupName(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        currentGroupName = value;
    }

    public final void setUserCurrentGroupUuid(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        currentGroupUuid = value;
    }

    public final void setUserFirstName(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        userFirstName = value;
    }

    public final void setUserLastName(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        userLastName = value;
    }

    public final void setUserTokenExpirationTime(int value) {
        tokenExpirationTime = value;
    }

    public final void setUserUuid(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        uuid = value;
    }

    public final void setUserVendorKey(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        vendorKey = value;
    }

    public final void setUsername(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        userName = value;
    }
}
