package com.solmetor.compatibility;

public final class CompatibilityCheckQueryActivityKt {
    /**
     * Must match the literal key that CompatibilityCheckActivity passes to putExtra.
     */
    public static final String SCANNED_PRODUCT_EXTRA_KEY = "firstProduct";
    public static final String SCANNED_PRODUCT_WITH_EMPTY_TAG_EXTRA_KEY = "firstProductEmptyTag";
}
