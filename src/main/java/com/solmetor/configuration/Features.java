/*
 * Keeps the set of enabled features, built from a permission list's subscription permissions, in
 * one static set that initialize fills, support queries and restart empties. Permission codenames
 * are mapped to Feature constants by exact string match.
 */
package com.solmetor.configuration;

import kotlin.jvm.internal.Intrinsics;

import com.solmetor.network.PermissionList;

import java.util.HashSet;

public final class Features {
    /**
     * Static and shared by every caller of INSTANCE; initialize only adds to it, so call restart
     * first to replace a previous permission list rather than merge with it.
     */
    private static HashSet<Feature> features = new HashSet<>();
    public static final Features INSTANCE = new Features();

    private Features() {}

    public final void initialize(PermissionList list ){
        // Unknown codenames map to null and are skipped; a codename listed twice adds one entry,
        // since the set ignores duplicates.
        for (int i=0; i<list.getSubscription_permissions().size(); i++){
            Feature feature = Feature.Companion.getByPermissionName(list.getSubscription_permissions().get(i).getCodename());
            if(feature != null) {
                features.add(feature);
            }
        }
    }

    public final boolean isEmpty() {
        return features.isEmpty();
    }

    public final void restart() {
        features.clear();
    }

    public final boolean support(Feature feature) {
        return features.contains(feature);
    }

    public enum Feature {
        CREATE_PRODUCT("create_product"),
        CREATE_GROUP("create_customer_group"),
        COMPATIBILITY_CHECK("compatibility_check"),
        SYNC_TAG("can_sync_tag"),
        CREATE_SUPPORT_REQUEST("create_product_support"),
        VIEW_SUPPORT_REQUEST("read_product_support"),
        RESTORE_PRODUCT("restore_product"),
        TRANSFER_HISTORY("transfer_product_history"),
        LIST_PRODUCTS_EVENTS_DELETED("list_products_events_deleted");

        private final String permission;
        Feature( String permission){
            this.permission = permission;
        }

        public final String getPermission() {
            return permission;
        }

        public static final class Companion{
            private Companion() {}

            public final Feature getByPermissionName(String permission){
                // Linear scan over the constants; the null-safe equality means a null name matches
                // no constant and the method returns null.
                for (Feature feature : values()){
                    if (Intrinsics.areEqual(feature.getPermission(), permission)){
                        return feature;
                    }
                }
                return null;
            }
        }

        public static final Features.Feature.Companion Companion = new Features.Feature.Companion();
    }

}
