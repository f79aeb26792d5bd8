/*
 * Gson model for a tag sync reply, holding the tag id and a uuid as strings.
 */
package com.solmetor.brand.seco.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SyncTagResponse {

    /**
     * The key is Tag_id with a capital T; any other casing leaves this null.
     */
    @SerializedName("Tag_id")
    @Expose
    private String tagId;
    @SerializedName("uuid")
    @Expose
    private String uuid;

    public String getTagId() {
        return tagId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
