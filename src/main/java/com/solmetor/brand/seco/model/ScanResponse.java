/*
 * Gson model for a scan reply, holding the editable flag and the product_instance string, each
 * filled only when its key is present.
 */
package com.solmetor.brand.seco.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ScanResponse {

    /**
     * This is a Boolean, not a boolean, so it is null when the key is missing, and unboxing it
     * then throws NullPointerException.
     */
    @SerializedName("editable")
    @Expose
    private Boolean editable;
    @SerializedName("product_instance")
    @Expose
    private String product_instance;

    public Boolean getEditable() {
        return editable;
    }

    public String getProduct_instance() {
        return product_instance;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    public void setProduct_instance(String product_instance) {
        this.product_instance = product_instance;
    }
}
