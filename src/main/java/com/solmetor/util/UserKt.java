/*
 * Copies a decoded token's fields into User and its grant flags into UserPermissions, and clears
 * the user's current group. setUserInfo writes the uuid, vendor key, username and expiry first. It
 * then resolves each of six permissions through grants, then the section, then the read or write
 * flag.
 */
package com.solmetor.util;

import kotlin.jvm.internal.Intrinsics;

public final class UserKt {
    public static final void setUserInfo(JWTDecodeResponse userInfo) {
        // Throws at once if userInfo is null, before any field changes.
        Intrinsics.checkParameterIsNotNull(userInfo, "userInfo");
        // The User setters reject null, so a null getter result here throws and leaves the later
        // fields, including all permissions, unchanged.
        User.INSTANCE.setUserUuid(userInfo.getUuid());
        User.INSTANCE.setUserVendorKey(userInfo.getVendor_key());
        User.INSTANCE.setUsername(userInfo.getUsername());
        // First name, last name and the current group are not touched here.
        User.INSTANCE.setUserTokenExpirationTime(userInfo.getExp());

        //get Permission
        // Any missing level (grants, the section, or the flag) stores null, which UserPermissions
        // reads as false. So a token without grants resets all six permissions rather than keeping
        // earlier values.
        Grants tagscansReadGrants = userInfo.getGrants();
        // A boxed Boolean, so a missing level can be passed on as null.
        Boolean tagscansRead = null;
        if (tagscansReadGrants != null) {
            Permissions tagscansReadPerms = tagscansReadGrants.getTag_scans();
            if (tagscansReadPerms != null) {
                tagscansRead = tagscansReadPerms.getRead();
            }
        }
        UserPermissions.INSTANCE.setUserPermissionTagScansRead(tagscansRead);

        Grants tagsReadGrants = userInfo.getGrants();
        Boolean tagsRead = null;
        if (tagsReadGrants != null) {
            Permissions tagsReadPerms = tagsReadGrants.getTags();
            if (tagsReadPerms != null) {
                tagsRead = tagsReadPerms.getRead();
            }
        }
        UserPermissions.INSTANCE.setUserPermissionTagsRead(tagsRead);

        Grants productsReadGrants = userInfo.getGrants();
        Boolean productsRead = null;
        if (productsReadGrants != null) {
            Permissions productsReadPerms = productsReadGrants.getProducts();
            if (productsReadPerms != null) {
                productsRead = productsReadPerms.getRead();
            }
        }
        UserPermissions.INSTANCE.setUserPermissionProductsRead(productsRead);

        // Write flags come from the same sections as the read flags above, and grants is fetched
        // again for each permission.
        Grants tagscansWriteGrants = userInfo.getGrants();
        Boolean tagscansWrite = null;
        if (tagscansWriteGrants != null) {
            Permissions tagscansWritePerms = tagscansWriteGrants.getTag_scans();
            if (tagscansWritePerms != null) {
                tagscansWrite = tagscansWritePerms.getWrite();
            }
        }
        UserPermissions.INSTANCE.setUserPermissionTagScansWrite(tagscansWrite);

        Grants tagsWriteGrants = userInfo.getGrants();
        Boolean tagsWrite = null;
        if (tagsWriteGrants != null) {
            Permissions tagsWritePerms = tagsWriteGrants.getTags();
            if (tagsWritePerms != null) {
                tagsWrite = tagsWritePerms.getWrite();
            }
        }
        UserPermissions.INSTANCE.setUserPermissionTagsWrite(tagsWrite);

        Grants productsWriteGrants = userInfo.getGrants();
        Boolean productsWrite = null;
        if (productsWriteGrants != null) {
            Permissions productsWritePerms = productsWriteGrants.getProducts();
            if (productsWritePerms != null) {
                productsWrite = productsWritePerms.getWrite();
            }
        }
        UserPermissions.INSTANCE.setUserPermissionProductsWrite(productsWrite);

    }

    /**
     * Order matters: the uuid and name are cleared before the admin flag, so the role-change
     * callback fired by setAdminOfCurrentGroup sees the group already cleared.
     */
    public static final void userGroupClear() {
        User.INSTANCE.setUserCurrentGroupUuid("");
        User.INSTANCE.setUserCurrentGroupName("");
        User.INSTANCE.setAdminOfCurrentGroup(false);
    }
}
