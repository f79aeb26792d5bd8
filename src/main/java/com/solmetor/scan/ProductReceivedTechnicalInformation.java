package com.solmetor.scan;

import b.e.b.e;
import b.e.b.i;

/**
 * A key and value pair with a description. None of the three fields may be null.
 */
public final class ProductReceivedTechnicalInformation {
    private String description;
    private String productKey;
    private String productValue;

    public ProductReceivedTechnicalInformation() {
        // A mask of 7 sets all three low bits, so all three strings become "".
        this(null, null, null, 7, null);
    }

    /**
     * Each i.b call rejects a null argument, so this constructor never builds an object with a
     * null field.
     */
    public ProductReceivedTechnicalInformation(String productKey, String productValue, String description) {
        i.b(productKey, "productKey");
        i.b(productValue, "productValue");
        i.b(description, "description");
        this.productKey = productKey;
        this.productValue = productValue;
        this.description = description;
    }

    // Default-argument constructor: each set bit in mask replaces the matching argument with its default
    public ProductReceivedTechnicalInformation(String productKey, String productValue, String description, int mask, e marker) {
        // For example, a mask of 5 sets bits 1 and 4, so the key and the description become "" and
        // the given value is kept.
        this((mask & 1) != 0 ? "" : productKey, (mask & 2) != 0 ? "" : productValue, (mask & 4) != 0 ? "" : description);
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getProductKey() {
        return this.productKey;
    }

    public final String getProductValue() {
        return this.productValue;
    }

    public final void setDescription(String description) {
        i.b(description, "<set-?>");
        this.description = description;
    }

    public final void setProductKey(String productKey) {
        i.b(productKey, "<set-?>");
        this.productKey = productKey;
    }

    public final void setProductValue(String productValue) {
        i.b(productValue, "<set-?>");
        this.productValue = productValue;
    }
}
