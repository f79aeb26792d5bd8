/*
 * Holds six read and write flags for tag scans, tags and products in static Boolean fields, all
 * starting false. Setters store whatever they get, including null, and each getter turns null into
 * false, so callers always get a plain boolean.
 */
package com.solmetor.util;

public final class UserPermissions {
    public static final UserPermissions INSTANCE = new UserPermissions();
    /**
     * Boxed so that a null from a missing grant can be stored; only the getters resolve it.
     */
    private static Boolean tagScansRead = false;
    private static Boolean tagsRead = false;
    private static Boolean productsRead = false;
    private static Boolean tagScansWrite = false;
    private static Boolean tagsWrite = false;
    private static Boolean productsWrite = false;

    private UserPermissions() {}

    public final boolean getUserPermissionProductsRead() {
        // For example, after setUserPermissionProductsRead(null) this returns false, the same as
        // for an explicit false.
        return productsRead != null ? productsRead.booleanValue() : false;
    }

    public final boolean getUserPermissionProductsWrite() {
        return productsWrite != null ? productsWrite.booleanValue() : false;
    }

    public final boolean getUserPermissionTagScansRead() {
        return tagScansRead != null ? tagScansRead.booleanValue() : false;
    }

    public final boolean getUserPermissionTagScansWrite() {
        return tagScansWrite != null ? tagScansWrite.booleanValue() : false;
    }

    public final boolean getUserPermissionTagsRead() {
        return tagsRead != null ? tagsRead.booleanValue() : false;
    }

    public final boolean getUserPermissionTagsWrite() {
        return tagsWrite != null ? tagsWrite.booleanValue() : false;
    }

    public final void setUserPermissionProductsRead(Boolean value) {
        productsRead = value;
    }

    public final void setUserPermissionProductsWrite(Boolean value) {
        productsWrite = value;
    }

    public final void setUserPermissionTagScansRead(Boolean value) {
        tagScansRead = value;
    }

    public final void setUserPermissionTagScansWrite(Boolean value) {
        tagScansWrite = value;
    }

    public final void setUserPermissionTagsRead(Boolean value) {
        tagsRead = value;
    }

    public final void setUserPermissionTagsWrite(Boolean value) {
        tagsWrite = value;
    }
}
