/*
 * Holds one line of technical information as a key, a value and a description, all three non-null
 * strings. The no-argument constructor goes through the default-argument constructor, which turns
 * every argument into an empty string and then calls the checking constructor. The setters reject
 * null in the same way, so no field can hold null.
 */
package com.solmetor.scan;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ProductReceivedTechnicalInformation {
    private String description;
    private String productKey;
    private String productValue;

    public ProductReceivedTechnicalInformation() {
        // Mask 7 has bits 1, 2 and 4 set, so all three null arguments are replaced by "".
        this(null, null, null, 7, null);
    }

    /**
     * Each Intrinsics.checkParameterIsNotNull call rejects a null argument, so this constructor never builds an object with a
     * null field.
     */
    public ProductReceivedTechnicalInformation(String productKey, String productValue, String description) {
        Intrinsics.checkParameterIsNotNull(productKey, "productKey");
        Intrinsics.checkParameterIsNotNull(productValue, "productValue");
        Intrinsics.checkParameterIsNotNull(description, "description");
        this.productKey = productKey;
        this.productValue = productValue;
        this.description = description;
    }

    // Default-argument constructor: each set bit in mask replaces the matching argument with its default
    public ProductReceivedTechnicalInformation(String productKey, String productValue, String description, int mask, DefaultConstructorMarker marker) {
        // For example, mask 2 with ("k", null, "d") gives ("k", "", "d"), which passes the null
        // checks.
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
        // "<set-?>" is the parameter name that the exception reports when description is null.
        Intrinsics.checkParameterIsNotNull(description, "<set-?>");
        this.description = description;
    }

    public final void setProductKey(String productKey) {
        Intrinsics.checkParameterIsNotNull(productKey, "<set-?>");
        this.productKey = productKey;
    }

    public final void setProductValue(String productValue) {
        Intrinsics.checkParameterIsNotNull(productValue, "<set-?>");
        this.productValue = productValue;
    }
}
