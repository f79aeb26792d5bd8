/*
 * Defines four string key constants for a product re-sync: a flag key and keys for vendor key, id
 * and name.
 */
package com.solmetor.sync;

public final class ReSyncProductActivityKt {
    public static final String RE_SYNC_PRODUCT_EXTRA_KEY = "re_sync_a_new_product";
    public static final String PRODUCT_VENDOR_KEY_EXTRA_KEY = "product_vendor_key";
    public static final String PRODUCT_ID_EXTRA_KEY = "product_id";
    public static final String PRODUCT_NAME_EXTRA_KEY = "product_name";
}
