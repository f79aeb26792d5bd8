/*
 * Gson model for a product looked up from a scan. It carries flat text fields, a nested
 * ExtraDetails object, and three lists of nested records: general info, images and technical info.
 * The JSON keys mix styles such as Details, general_info and Vendor_key, and each must match
 * exactly for its field to be filled. The getters and setters hand back and store the very objects
 * they are given, with no copy or check.
 */
package com.solmetor.brand.seco.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.solmetor.network.TechnicalInfo;

import java.util.List;

public class ProductResponse {

    @SerializedName("Details")
    @Expose
    private String details;
    /**
     * This is parsed as a nested object; if the key is missing or null, the field stays null.
     */
    @SerializedName("ExtraDetails")
    @Expose
    private ExtraDetails extraDetails;
    /**
     * The list starts as null and stays null when the key is absent, so callers must check for
     * null as well as for an empty list.
     */
    @SerializedName("general_info")
    @Expose
    private List<GeneralInfo> generalInfo = null;
    /**
     * The field is named iD, but its getter and setter use the ID form.
     */
    @SerializedName("ID")
    @Expose
    private String iD;
    @SerializedName("Image")
    @Expose
    private String image;
    /**
     * Like general_info, this stays null unless the JSON carries an Image_list array.
     */
    @SerializedName("Image_list")
    @Expose
    private List<ImageList> imageList = null;
    /**
     * This is a key separate from Image, and either one can be present without the other.
     */
    @SerializedName("image_uuid")
    @Expose
    private String imageUuid;
    @SerializedName("LNG")
    @Expose
    private String lNG;
    @SerializedName("Name")
    @Expose
    private String name;
    @SerializedName("Number")
    @Expose
    private String number;
    @SerializedName("product_uuid")
    @Expose
    private String productUuid;
    /**
     * The element type comes from the com.solmetor.network package, not from this model package;
     * the list stays null when the key is absent.
     */
    @SerializedName("technical_info")
    @Expose
    private List<TechnicalInfo> technicalInfo = null;
    @SerializedName("Vendor")
    @Expose
    private String vendor;
    @SerializedName("Vendor_key")
    @Expose
    private String vendorKey;
    @SerializedName("Vendor_url")
    @Expose
    private String vendorUrl;

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public ExtraDetails getExtraDetails() {
        return extraDetails;
    }

    public void setExtraDetails(ExtraDetails extraDetails) {
        this.extraDetails = extraDetails;
    }

    /**
     * This returns the stored list itself, so a caller that changes it also changes this response.
     */
    public List<GeneralInfo> getGeneralInfo() {
        return generalInfo;
    }

    /**
     * This stores the given reference as it is, null included.
     */
    public void setGeneralInfo(List<GeneralInfo> generalInfo) {
        this.generalInfo = generalInfo;
    }

    public String getID() {
        return iD;
    }

    public void setID(String iD) {
        this.iD = iD;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public List<ImageList> getImageList() {
        return imageList;
    }

    public void setImageList(List<ImageList> imageList) {
        this.imageList = imageList;
    }

    public String getImageUuid() {
        return imageUuid;
    }

    public void setImageUuid(String imageUuid) {
        this.imageUuid = imageUuid;
    }

    public String getLNG() {
        return lNG;
    }

    public void setLNG(String lNG) {
        this.lNG = lNG;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getProductUuid() {
        return productUuid;
    }

    public void setProductUuid(String productUuid) {
        this.productUuid = productUuid;
    }

    public List<TechnicalInfo> getTechnicalInfo() {
        return technicalInfo;
    }

    public void setTechnicalInfo(List<TechnicalInfo> technicalInfo) {
        this.technicalInfo = technicalInfo;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVendorKey() {
        return vendorKey;
    }

    public void setVendorKey(String vendorKey) {
        this.vendorKey = vendorKey;
    }

    public String getVendorUrl() {
        return vendorUrl;
    }

    public void setVendorUrl(String vendorUrl) {
        this.vendorUrl = vendorUrl;
    }

}
