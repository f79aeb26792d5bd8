/*
 * Reads and writes login and permission settings in a private SharedPreferences file named
 * "prefs". Each stored value has a key constant, a getter that returns the key's name, and typed
 * accessors that call getString or getBoolean with a default and write through
 * edit().put...().apply(). The permission list is stored as a Gson JSON string and parsed back on
 * read. Every instance opens the same file by name, so separate instances see the same values.
 */
package com.solmetor.util;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.google.gson.Gson;
import com.solmetor.network.PermissionList;

public final class SharedPrefs {

    // [Companion]
    public static final Companion Companion = new Companion(null);
    public static final String CREDENTIALS_EMAIL_KEY = "CREDENTIALS_EMAIL_KEY";
    public static final String CREDENTIALS_TOKEN_KEY = "CREDENTIALS_TOKEN_KEY";
    public static final String CREDENTIALS_UID_KEY = "CREDENTIALS_UID_KEY";

    /**
     * Instance field initialisers run before the constructor body, so this name is already set
     * when getSharedPreferences uses it.
     */
    private final String PREFS_FILENAME = "prefs";
    private final SharedPreferences prefs;

    // [Fields]
    private final String IS_LOGGED_IN = "isLoggedIn";
    /**
     * TOKEN and AUTH_TOKEN are separate keys, so setToken and setAuthToken store independent
     * values.
     */
    private final String TOKEN = "token";
    private final String AUTH_TOKEN = "authToken";
    private final String USER_NAME = "userName";
    private final String USER_PASS = "userPass";
    private final String USER_NAMES = "userNames";

    private final String IS_USER_PASS_SAVE_CHECKED = "isUserPassSaveChecked";
    private final String FIRST_TIME_PERMISSION_DIALOG_SHOWED = "firstTimePermissionDialogShowed";
    private final String FIRST_TIME_DENY_PERMISSION_DIALOG_SHOWED = "firstTimeDenyPermissionDialogShowed";
    private final String RECOMMENDED_UPDATE_VERSION = "recommendedUpdateVersion";
    private final String PERMISSION_LIST = "permissionList";

    // [Properties]
    public final String getAUTH_TOKEN() {
        return this.AUTH_TOKEN;
    }

    public final String getAuthToken() {
        // An unset key reads back as an empty string rather than null, as do the other string
        // getters here.
        return this.prefs.getString(this.AUTH_TOKEN, "");
    }

    public final String getFIRST_TIME_DENY_PERMISSION_DIALOG_SHOWED() {
        return this.FIRST_TIME_DENY_PERMISSION_DIALOG_SHOWED;
    }

    public final String getFIRST_TIME_PERMISSION_DIALOG_SHOWED() {
        return this.FIRST_TIME_PERMISSION_DIALOG_SHOWED;
    }

    public final String getIS_LOGGED_IN() {
        return this.IS_LOGGED_IN;
    }

    public final String getIS_USER_PASS_SAVE_CHECKED() {
        return this.IS_USER_PASS_SAVE_CHECKED;
    }

    public final String getPERMISSION_LIST() {
        return this.PERMISSION_LIST;
    }

    public final SharedPreferences getPrefs() {
        return this.prefs;
    }

    public final String getRECOMMENDED_UPDATE_VERSION() {
        return this.RECOMMENDED_UPDATE_VERSION;
    }

    public final String getRecommendedUpdateVersion() {
        return this.prefs.getString(this.RECOMMENDED_UPDATE_VERSION, "");
    }

    // Not getTOKEN(): Kotlin would read that as property "token" too, which clashes with getToken().
    public final String getTOKEN_KEY() {
        return this.TOKEN;
    }

    public final String getToken() {
        return this.prefs.getString(this.TOKEN, "");
    }

    public final String getUSER_NAME() {
        return this.USER_NAME;
    }

    public final String getUSER_NAMES() {
        return this.USER_NAMES;
    }

    public final String getUSER_PASS() {
        return this.USER_PASS;
    }

    public final String getUserName() {
        return this.prefs.getString(this.USER_NAME, "");
    }

    public final String getUserNames() {
        return this.prefs.getString(this.USER_NAMES, "");
    }

    public final String getUserPass() {
        return this.prefs.getString(this.USER_PASS, "");
    }


    public final PermissionList getUserPermissions() {
        Gson gson = new Gson();
        // Gson returns null for a null JSON string, so this is null until setUserPermissions has
        // stored a list.
        return gson.fromJson(this.prefs.getString(PERMISSION_LIST, null), PermissionList.class);
    }

    public final boolean isLoggedIn() {
        return this.prefs.getBoolean(this.IS_LOGGED_IN, false);
    }

    public final boolean isUserClickedNerverShowAgainPermissionForFirstTime() {
        // Defaults to true, so before anything has been written the flag reads as set.
        return this.prefs.getBoolean(this.FIRST_TIME_DENY_PERMISSION_DIALOG_SHOWED, true);
    }

    public final boolean isUserLoggedInForFirstTime() {
        // Also defaults to true until setUserLoggedInForFirstTime writes a value.
        return this.prefs.getBoolean(this.FIRST_TIME_PERMISSION_DIALOG_SHOWED, true);
    }

    public final boolean isUserPassSaveChecked() {
        return this.prefs.getBoolean(this.IS_USER_PASS_SAVE_CHECKED, false);
    }


    public final void setAuthToken(String value) {
        // Rejects null at once, before anything is written; the other string setters do the same.
        Intrinsics.checkParameterIsNotNull(value, "value");
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        this.prefs.edit().putString(this.AUTH_TOKEN, value).apply();
    }

    public final void setLoggedIn(boolean value) {
        this.prefs.edit().putBoolean(this.IS_LOGGED_IN, value).apply();
    }

    public final void setRecommendedUpdateVersion(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        this.prefs.edit().putString(this.RECOMMENDED_UPDATE_VERSION, value).apply();
    }

    public final void setToken(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        this.prefs.edit().putString(this.TOKEN, value).apply();
    }

    public final void setUserClickedNerverShowAgainPermissionForFirstTime(boolean value) {
        this.prefs.edit().putBoolean(this.FIRST_TIME_DENY_PERMISSION_DIALOG_SHOWED, value).apply();
    }

    public final void setUserLoggedInForFirstTime(boolean value) {
        this.prefs.edit().putBoolean(this.FIRST_TIME_PERMISSION_DIALOG_SHOWED, value).apply();
    }

    public final void setUserName(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        this.prefs.edit().putString(this.USER_NAME, value).apply();
    }

    public final void setUserNames(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        this.prefs.edit().putString(this.USER_NAMES, value).apply();
    }

    public final void setUserPass(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        this.prefs.edit().putString(this.USER_PASS, value).apply();
    }

    public final void setUserPassSaveChecked(boolean value) {
        this.prefs.edit().putBoolean(this.IS_USER_PASS_SAVE_CHECKED, value).apply();
    }

    public final void setUserPermissions(PermissionList permissionList) {
        Gson gson = new Gson();
        // Gson writes a null list as the text null, which getUserPermissions parses back to null.
        this.prefs.edit().putString(PERMISSION_LIST, gson.toJson(permissionList)).apply();
    }

    // [Constructor]
    public SharedPrefs(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // MODE_PRIVATE limits the file to this app.
        this.prefs = context.getSharedPreferences(this.PREFS_FILENAME, Context.MODE_PRIVATE);
    }

    // [Companion]
    public static final class Companion {

        private Companion() {}

        /**
         * Only delegates to the private constructor; the marker is ignored, and the Companion
         * field passes null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
