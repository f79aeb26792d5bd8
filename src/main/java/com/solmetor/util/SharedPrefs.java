package com.solmetor.util;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.google.gson.Gson;
import com.solmetor.network.PermissionList;

/**
 * Wrapper over the private "prefs" SharedPreferences file. Every getter falls back to a default
 * when the key is absent, and every setter writes with apply(), which is asynchronous, so a value
 * read straight after a write in another process may be stale.
 */
public final class SharedPrefs {

    // [Companion]
    public static final Companion Companion = new Companion(null);
    public static final String CREDENTIALS_EMAIL_KEY = "CREDENTIALS_EMAIL_KEY";
    public static final String CREDENTIALS_TOKEN_KEY = "CREDENTIALS_TOKEN_KEY";
    public static final String CREDENTIALS_UID_KEY = "CREDENTIALS_UID_KEY";

    /**
     * Renaming the file or any key below makes previously stored values unreachable, and the
     * defaults are returned instead.
     */
    private final String PREFS_FILENAME = "prefs";
    private final SharedPreferences prefs;

    // [Fields]
    private final String IS_LOGGED_IN = "isLoggedIn";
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

    /**
     * An empty string means no token is stored.
     */
    public final String getAuthToken() {
        String str = this.prefs.getString(this.AUTH_TOKEN, "");
        Intrinsics.checkExpressionValueIsNotNull(str, "prefs.getString(AUTH_TOKEN,\"\")");
        return str;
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
        String str = this.prefs.getString(this.RECOMMENDED_UPDATE_VERSION, "");
        Intrinsics.checkExpressionValueIsNotNull(str, "prefs.getString(RECOMMENDED_UPDATE_VERSION,\"\")");
        return str;
    }

    // Not getTOKEN(): Kotlin would read that as property "token" too, which clashes with getToken().
    public final String getTOKEN_KEY() {
        return this.TOKEN;
    }

    public final String getToken() {
        String str = this.prefs.getString(this.TOKEN, "");
        Intrinsics.checkExpressionValueIsNotNull(str, "prefs.getString(TOKEN,\"\")");
        return str;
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
        String str = this.prefs.getString(this.USER_NAME, "");
        Intrinsics.checkExpressionValueIsNotNull(str, "prefs.getString(USER_NAME,\"\")");
        return str;
    }

    public final String getUserNames() {
        String str = this.prefs.getString(this.USER_NAMES, "");
        Intrinsics.checkExpressionValueIsNotNull(str, "prefs.getString(USER_NAMES,\"\")");
        return str;
    }

    /**
     * Returns whatever setUserPass stored, as the same plain string.
     */
    public final String getUserPass() {
        String str = this.prefs.getString(this.USER_PASS, "");
        Intrinsics.checkExpressionValueIsNotNull(str, "prefs.getString(USER_PASS,\"\")");
        return str;
    }


    /**
     * Returns null when no list has been stored, since Gson yields null for a null JSON string. A
     * stored value that does not match PermissionList makes Gson throw.
     */
    public final PermissionList getUserPermissions() {
        Gson gson = new Gson();
        return gson.fromJson(this.prefs.getString(PERMISSION_LIST, null), PermissionList.class);
    }

    public final boolean isLoggedIn() {
        return this.prefs.getBoolean(this.IS_LOGGED_IN, false);
    }

    /**
     * Defaults to true until explicitly set, unlike the login flags, which default to false.
     */
    public final boolean isUserClickedNerverShowAgainPermissionForFirstTime() {
        return this.prefs.getBoolean(this.FIRST_TIME_DENY_PERMISSION_DIALOG_SHOWED, true);
    }

    /**
     * Also defaults to true on first run; callers set it to false after the dialog is shown.
     */
    public final boolean isUserLoggedInForFirstTime() {
        return this.prefs.getBoolean(this.FIRST_TIME_PERMISSION_DIALOG_SHOWED, true);
    }

    public final boolean isUserPassSaveChecked() {
        return this.prefs.getBoolean(this.IS_USER_PASS_SAVE_CHECKED, false);
    }


    public final void setAuthToken(String str) {
        Intrinsics.checkParameterIsNotNull(str, "value");
        this.prefs.edit().putString(this.AUTH_TOKEN, str).apply();
    }

    public final void setLoggedIn(boolean z) {
        this.prefs.edit().putBoolean(this.IS_LOGGED_IN, z).apply();
    }

    public final void setRecommendedUpdateVersion(String str) {
        Intrinsics.checkParameterIsNotNull(str, "value");
        this.prefs.edit().putString(this.RECOMMENDED_UPDATE_VERSION, str).apply();
    }

    public final void setToken(String str) {
        Intrinsics.checkParameterIsNotNull(str, "value");
        this.prefs.edit().putString(this.TOKEN, str).apply();
    }

    public final void setUserClickedNerverShowAgainPermissionForFirstTime(boolean z) {
        this.prefs.edit().putBoolean(this.FIRST_TIME_DENY_PERMISSION_DIALOG_SHOWED, z).apply();
    }

    public final void setUserLoggedInForFirstTime(boolean z) {
        this.prefs.edit().putBoolean(this.FIRST_TIME_PERMISSION_DIALOG_SHOWED, z).apply();
    }

    public final void setUserName(String str) {
        Intrinsics.checkParameterIsNotNull(str, "value");
        this.prefs.edit().putString(this.USER_NAME, str).apply();
    }

    public final void setUserNames(String str) {
        Intrinsics.checkParameterIsNotNull(str, "value");
        this.prefs.edit().putString(this.USER_NAMES, str).apply();
    }

    public final void setUserPass(String str) {
        Intrinsics.checkParameterIsNotNull(str, "value");
        this.prefs.edit().putString(this.USER_PASS, str).apply();
    }

    public final void setUserPassSaveChecked(boolean z) {
        this.prefs.edit().putBoolean(this.IS_USER_PASS_SAVE_CHECKED, z).apply();
    }

    /**
     * A null list is serialized as the JSON "null", which getUserPermissions reads back as null.
     */
    public final void setUserPermissions(PermissionList permissionList) {
        Gson gson = new Gson();
        this.prefs.edit().putString(PERMISSION_LIST, gson.toJson(permissionList)).apply();
    }

    // [Constructor]
    public SharedPrefs(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences sharedPreferences = context.getSharedPreferences(this.PREFS_FILENAME,
                Context.MODE_PRIVATE);
        Intrinsics.checkExpressionValueIsNotNull(sharedPreferences, "context.getSharedPreferences(PREFS_FILENAME,0)");
        this.prefs = sharedPreferences;
    }

    // [Companion]
    public static final class Companion {

        private Companion() {}

        public Companion(DefaultConstructorMarker eVar) {
            this();
        }
    }
}
