package com.solmetor.compatibility;

public final class CompatibilityCheckQueryActivityKt {
    /**
     * The key under which CompatibilityCheckActivity and ScanTagIdActivity pass the tag id.
     */
    public static final String SCANNED_PRODUCT_EXTRA_KEY = "firstProduct";
    public static final String SCANNED_PRODUCT_WITH_EMPTY_TAG_EXTRA_KEY = "firstProductEmptyTag";
}
