/*
 * Holds one product from a search result. It has seven non-null strings (name, number, vendor,
 * image, id, vendor key and type) and three values that may be null: vendor uuid, uuid and
 * ownerData. Both the full constructor and the setters reject null for the seven strings only.
 * ProductListAdapter reads name, number, vendor, image, type and owner to fill a row. An empty
 * productImage makes it clear the picture, and a null ownerData makes it show a public vendor
 * product.
 */
package com.solmetor.search;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.solmetor.brand.seco.model.OwnerData;

public final class ReceivedProduct {
    /**
     * Null means no owner, which ProductListAdapter shows with the public icon and the
     * vendor-product string.
     */
    private OwnerData ownerData;
    private String productId;
    /**
     * ProductListAdapter passes this string to LoadBase64Picture when productType equals
     * TOOLS_UNITED, and to Picasso.load otherwise. An empty string starts no load.
     */
    private String productImage;
    private String productName;
    private String productNumber;
    /**
     * Compared with TOOLS_UNITED to choose the picture loader.
     */
    private String productType;
    private String productUuid;
    private String productVendor;
    private String productVendorKey;
    private String productVendorUuid;

    public ReceivedProduct() {
        // 1023 is 1 + 2 + ... + 512, so all ten bits are set. The seven checked strings become "",
        // and the three unchecked values become null.
        this(null, null, null, null, null, null, null, null, null, null, 1023, null);
    }

    /**
     * Only the seven strings are checked. productVendorUuid, productUuid and ownerData are stored
     * even when null.
     */
    public ReceivedProduct(String productName, String productNumber, String productVendor, String productImage, String productId, String productVendorKey, String productVendorUuid, String productType, String productUuid, OwnerData ownerData) {
        Intrinsics.checkParameterIsNotNull(productName, "productName");
        Intrinsics.checkParameterIsNotNull(productNumber, "productNumber");
        Intrinsics.checkParameterIsNotNull(productVendor, "productVendor");
        Intrinsics.checkParameterIsNotNull(productImage, "productImage");
        Intrinsics.checkParameterIsNotNull(productId, "productId");
        Intrinsics.checkParameterIsNotNull(productVendorKey, "productVendorKey");
        Intrinsics.checkParameterIsNotNull(productType, "productType");
        this.productName = productName;
        this.productNumber = productNumber;
        this.productVendor = productVendor;
        this.productImage = productImage;
        this.productId = productId;
        this.productVendorKey = productVendorKey;
        this.productVendorUuid = productVendorUuid;
        this.productType = productType;
        this.productUuid = productUuid;
        this.ownerData = ownerData;
    }

    // Default-argument constructor: each set bit in mask replaces the matching argument with its default
    public ReceivedProduct(String productName, String productNumber, String productVendor, String productImage, String productId, String productVendorKey, String productVendorUuid, String productType, String productUuid, OwnerData ownerData, int mask, DefaultConstructorMarker marker) {
        // Bit values follow the parameter order, doubling from 1 for productName to 512 for
        // ownerData. For example, mask 520 (8 + 512) replaces productImage with "" and ownerData
        // with null, and keeps every other argument as passed.
        this((mask & 1) != 0 ? "" : productName, (mask & 2) != 0 ? "" : productNumber, (mask & 4) != 0 ? "" : productVendor, (mask & 8) != 0 ? "" : productImage, (mask & 16) != 0 ? "" : productId, (mask & 32) != 0 ? "" : productVendorKey, (mask & 64) != 0 ? null : productVendorUuid, (mask & 128) != 0 ? "" : productType, (mask & 256) != 0 ? null : productUuid, (mask & 512) != 0 ? null : ownerData);
    }

    public final OwnerData getOwnerData() {
        return this.ownerData;
    }

    public final String getProductId() {
        return this.productId;
    }

    public final String getProductImage() {
        return this.productImage;
    }

    public final String getProductName() {
        return this.productName;
    }

    public final String getProductNumber() {
        return this.productNumber;
    }

    public final String getProductType() {
        return this.productType;
    }

    public final String getProductUuid() {
        return this.productUuid;
    }

    public final String getProductVendor() {
        return this.productVendor;
    }

    public final String getProductVendorKey() {
        return this.productVendorKey;
    }

    public final String getProductVendorUuid() {
        return this.productVendorUuid;
    }

    public final void setOwnerData(OwnerData ownerData) {
        // Null is accepted and marks the product as having no owner.
        this.ownerData = ownerData;
    }

    public final void setProductId(String productId) {
        Intrinsics.checkParameterIsNotNull(productId, "<set-?>");
        this.productId = productId;
    }

    public final void setProductImage(String productImage) {
        // A non-null value is required. An empty string makes the next bind clear the row's
        // picture.
        Intrinsics.checkParameterIsNotNull(productImage, "<set-?>");
        this.productImage = productImage;
    }

    public final void setProductName(String productName) {
        Intrinsics.checkParameterIsNotNull(productName, "<set-?>");
        this.productName = productName;
    }

    public final void setProductNumber(String productNumber) {
        Intrinsics.checkParameterIsNotNull(productNumber, "<set-?>");
        this.productNumber = productNumber;
    }

    public final void setProductType(String productType) {
        Intrinsics.checkParameterIsNotNull(productType, "<set-?>");
        this.productType = productType;
    }

    public final void setProductUuid(String productUuid) {
        // Null is accepted, as in the constructor.
        this.productUuid = productUuid;
    }

    public final void setProductVendor(String productVendor) {
        Intrinsics.checkParameterIsNotNull(productVendor, "<set-?>");
        this.productVendor = productVendor;
    }

    public final void setProductVendorKey(String productVendorKey) {
        Intrinsics.checkParameterIsNotNull(productVendorKey, "<set-?>");
        this.productVendorKey = productVendorKey;
    }

    public final void setProductVendorUuid(String productVendorUuid) {
        // Null is accepted, as in the constructor.
        this.productVendorUuid = productVendorUuid;
    }
}
