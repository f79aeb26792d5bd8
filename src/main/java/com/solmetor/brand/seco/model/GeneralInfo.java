/*
 * Gson model for one entry in a product's general_info list. Each field is filled from the JSON
 * key named in its @SerializedName. Every value is kept as a String, so entries such as
 * MinSalesQty and Weight arrive as unparsed text, and a key that is absent from the JSON leaves
 * its field null.
 */
package com.solmetor.brand.seco.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GeneralInfo {

    @SerializedName("DesignationAnsi")
    @Expose
    private String designationAnsi;
    /**
     * The field is named eDPNo, but its getter and setter use the EDPNo form.
     */
    @SerializedName("EDPNo")
    @Expose
    private String eDPNo;
    @SerializedName("Grade")
    @Expose
    private String grade;
    @SerializedName("InventoryClassCode")
    @Expose
    private String inventoryClassCode;
    /**
     * This is held as text, so a caller that needs a number must parse it and handle a null or
     * non-numeric value.
     */
    @SerializedName("MinSalesQty")
    @Expose
    private String minSalesQty;
    @SerializedName("PriceBookCode")
    @Expose
    private String priceBookCode;
    /**
     * The key is Tooltype with a lower-case t, and Gson matches names case by case, so a TOOLTYPE
     * or ToolType key would leave this null.
     */
    @SerializedName("Tooltype")
    @Expose
    private String tooltype;
    @SerializedName("Weight")
    @Expose
    private String weight;

    public String getDesignationAnsi() {
        return designationAnsi;
    }

    public void setDesignationAnsi(String designationAnsi) {
        this.designationAnsi = designationAnsi;
    }

    public String getEDPNo() {
        return eDPNo;
    }

    public void setEDPNo(String eDPNo) {
        this.eDPNo = eDPNo;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getInventoryClassCode() {
        return inventoryClassCode;
    }

    public void setInventoryClassCode(String inventoryClassCode) {
        this.inventoryClassCode = inventoryClassCode;
    }

    public String getMinSalesQty() {
        return minSalesQty;
    }

    public void setMinSalesQty(String minSalesQty) {
        this.minSalesQty = minSalesQty;
    }

    public String getPriceBookCode() {
        return priceBookCode;
    }

    public void setPriceBookCode(String priceBookCode) {
        this.priceBookCode = priceBookCode;
    }

    public String getTooltype() {
        return tooltype;
    }

    public void setTooltype(String tooltype) {
        this.tooltype = tooltype;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

}
