/*
 * Holds one picture reference for a product: a link string, a product type and an optional local
 * Uri. The link and type are non-null and default to empty strings. imagePath may be null, and
 * both its constructor argument and its setter accept null without a check.
 */
package com.solmetor.search;

import android.net.Uri;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ReceivedImage {
    private String imageLink;
    private Uri imagePath;
    private String productType;

    public ReceivedImage() {
        // Mask 7 sets all three bits, giving "", "" and a null imagePath.
        this(null, null, null, 7, null);
    }

    public ReceivedImage(String imageLink, String productType, Uri imagePath) {
        Intrinsics.checkParameterIsNotNull(imageLink, "imageLink");
        Intrinsics.checkParameterIsNotNull(productType, "productType");
        this.imageLink = imageLink;
        this.productType = productType;
        // imagePath is stored unchecked and may be null.
        this.imagePath = imagePath;
    }

    // Default-argument constructor: each set bit in mask replaces the matching argument with its default
    public ReceivedImage(String imageLink, String productType, Uri imagePath, int mask, DefaultConstructorMarker marker) {
        // For example, mask 4 with ("l", "t", uri) gives ("l", "t", null).
        this((mask & 1) != 0 ? "" : imageLink, (mask & 2) != 0 ? "" : productType, (mask & 4) != 0 ? null : imagePath);
    }

    public final String getImageLink() {
        return this.imageLink;
    }

    public final Uri getImagePath() {
        return this.imagePath;
    }

    public final String getProductType() {
        return this.productType;
    }

    public final void setImageLink(String imageLink) {
        // "<set-?>" is the parameter name that the exception reports on null.
        Intrinsics.checkParameterIsNotNull(imageLink, "<set-?>");
        this.imageLink = imageLink;
    }

    public final void setImagePath(Uri imagePath) {
        // Null is accepted and clears the path.
        this.imagePath = imagePath;
    }

    public final void setProductType(String productType) {
        Intrinsics.checkParameterIsNotNull(productType, "<set-?>");
        this.productType = productType;
    }
}
