/*
 * Keeps app-wide state in static fields behind the single INSTANCE: connection and network status,
 * battery text, selected tab, tag and user identifiers, role uuids, the last location as text, the
 * product picture path and a stack of navigation item ids. Code anywhere reads and writes these
 * through getters and setters, and every string setter rejects null. setConnectionStatus also
 * derives the connected flag and clears the battery text. The navigation stack grows at its end
 * through addNavigationItem and shrinks from either end or by value, and getNavigationLastItem
 * falls back to the scan item when it is empty.
 */
package com.solmetor.util;

import kotlin.jvm.internal.Intrinsics;

import com.solmetor.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public final class Globals {
    public static final Globals INSTANCE = new Globals();

    private static boolean connected = false;
    private static boolean isBLEInitialized = false;
    private static int lastSelectedTab = 0;
    /**
     * Left at the boolean default of false until setNewScan is called.
     */
    private static boolean newScan;
    private static boolean notificationActivated = false;
    private static String batteryStatus = "";
    private static String connectionStatus = "Disconnected";
    private static String networkConnectionStatus = "Disconnected";
    /**
     * Null until setJobTitleList runs, so getJobTitleList can return null before then.
     */
    private static HashMap<String, String> jobTitleList;
    private static String tagID = "";
    private static String userName = "";
    /**
     * Text "0" until the first location update writes a real coordinate.
     */
    private static String locationLat = "0";
    private static String locationLon = "0";
    private static String productPicture = "";
    private static String tagUuid = "";


    /*
    * Navigation field defined here
    * */
    private static ArrayList<Integer> navBarStack = new ArrayList<>();


    private static String notificationTagID = "";
    private static String adminRoleUuid = "";
    private static String defaultRoleUuid = "";
    /**
     * The getter hands out this list itself, so changes a caller makes to it show here.
     */
    private static List<String> latestUnsyncedTags = new ArrayList<>();

    private Globals() {
    }

    public final String getAdminRoleUuid() {
        return adminRoleUuid;
    }

    public final boolean getBLEInitializationStatus() {
        return isBLEInitialized;
    }

    public final String getBatteryStatus() {
        return batteryStatus;
    }

    public final String getConnectionStatus() {
        return connectionStatus;
    }

    public final String getDefaultRoleUuid() {
        return defaultRoleUuid;
    }

    public final HashMap<String, String> getJobTitleList() {
        return jobTitleList;
    }

    public final int getLastSelectedTab() {
        return lastSelectedTab;
    }

    public final List<String> getLatestUnsyncedTags() {
        return latestUnsyncedTags;
    }

    public final String getLocationLat() {
        return locationLat;
    }

    public final String getLocationLon() {
        return locationLon;
    }

    /**
     * Adds a navigation item to the list.
     * @param lastItem Pass layout navigation item.
     */


    public final void addNavigationItem(int lastItem){
        // The newest item goes at the end, which is the slot getNavigationLastItem reads.
        navBarStack.add(lastItem);
    }

    /**
     *Get last clicked navigation item.
     * @return R.id.item.
     */

    public final int getNavigationLastItem(){
        // Example: after adding a then b this returns b; after removeAllNavigationItem it returns
        // the scan item id.
        if(!navBarStack.isEmpty()){
            return navBarStack.get(navBarStack.size() - 1);
        }
        else
            return R.id.navigation_scan;
    }

    /**
     * Returns the live list, so callers that change it change the stack.
     */
    public final ArrayList<Integer> getNavigationItemList(){
        return navBarStack;
    }

    /**
     * Removes first index element from list.
     */

    public final void removeFirstNavigationItem(){
        // first throws NoSuchElementException on an empty stack; remove(Object) then drops the
        // first entry equal to that value, which is index 0.
        navBarStack.remove(kotlin.collections.CollectionsKt.first(navBarStack));
    }

    /**
     * Removes last index element from list.
     */

    public final void removeLastNavigationItem(){
        // Removes by index, so the final slot goes even when the same id appears earlier too. An
        // empty stack throws.
        navBarStack.remove(navBarStack.size() - 1);
    }

    /**
     * Removes all items from navigation list.
     */

    public final void removeAllNavigationItem(){
        navBarStack.clear();
    }

    /**
     *
     * @param itemToRemove Pass the layout navigation item which needs to be removed.
     */

    public final void removeNavigationItem(int itemToRemove) {
        // Integer.valueOf picks remove(Object), not remove(int index), so this removes by value:
        // only the first match, and nothing when absent. Example: [3, 5, 3] with 3 gives [5, 3].
        navBarStack.remove(Integer.valueOf(itemToRemove));
    }


    public final String getNetworkConnectionStatus() {
        return networkConnectionStatus;
    }

    public final boolean getNewScan() {
        return newScan;
    }

    public final String getNotificationTagId() {
        return notificationTagID;
    }

    public final String getProductPicture() {
        return productPicture;
    }

    public final String getTagId() {
        return tagID;
    }

    public final String getTagUuid() {
        return tagUuid;
    }

    public final String getTime() {
        // Current date and time in Date.toString form, using the default time zone.
        return Calendar.getInstance().getTime().toString();
    }

    public final String getUsername() {
        return userName;
    }

    public final boolean isConnected() {
        return connected;
    }

    public final boolean isNotificationActivated() {
        return notificationActivated;
    }

    // Kotlin callers use the property name notificationActivated as well as isNotificationActivated.
    public final boolean getNotificationActivated() {
        return notificationActivated;
    }

    public final void setAdminRoleUuid(String value) {
        // A null value throws here, and the field keeps its old value.
        Intrinsics.checkParameterIsNotNull(value, "value");
        adminRoleUuid = value;
    }

    public final void setBLEInitializationStatus(boolean isBLEInitialized) {
        Globals.isBLEInitialized = isBLEInitialized;
    }

    public final void setBatteryStatus(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        batteryStatus = value;
    }

    public final void setConnectionStatus(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        connectionStatus = value;
        // Only the exact, case-sensitive text "Connected" sets connected; any other value, such as
        // "connected", clears the flag and empties batteryStatus.
        if ("Connected".equals(connectionStatus)) {
            connected = true;
            return;
        }
        connected = false;
        batteryStatus = "";
    }

    public final void setDefaultRoleUuid(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        defaultRoleUuid = value;
    }

    public final void setJobTitleList(HashMap<String, String> value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        jobTitleList = value;
    }

    public final void setLastSelectedTab(int lastSelectedTab) {
        Globals.lastSelectedTab = lastSelectedTab;
    }

    public final void setLatestUnsyncedTags(List<String> latestUnsyncedTags) {
        // "<set-?>" is only the parameter name shown in the exception message.
        Intrinsics.checkParameterIsNotNull(latestUnsyncedTags, "<set-?>");
        Globals.latestUnsyncedTags = latestUnsyncedTags;
    }

    public final void setLocationLat(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        locationLat = value;
    }

    public final void setLocationLon(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        locationLon = value;
    }

    public final void setNetworkConnectionStatus(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        networkConnectionStatus = value;
    }

    public final void setNewScan(boolean newScan) {
        Globals.newScan = newScan;
    }

    public final void setNotificationActivated(boolean notificationActivated) {
        Globals.notificationActivated = notificationActivated;
    }

    public final void setNotificationTagId(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        notificationTagID = value;
    }

    public final void setProductPicture(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        productPicture = value;
    }

    public final void setTagId(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        tagID = value;
    }

    public final void setTagUuid(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        tagUuid = value;
    }

    public final void setUsername(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        userName = value;
    }
}
