/*
 * Maps one monument's JSON record onto private String fields through Gson: @SerializedName binds
 * each snake_case key to its field, and plain getters and setters let the rest of the app read or
 * replace values after parsing.
 */
package com.melravio.melravio.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data class that wraps the Monuments Data.
 */
public class ToursData {

    @SerializedName("monument_id")
    @Expose
    private String monumentId;
    @SerializedName("monument_name")
    @Expose
    private String monumentName;
    @SerializedName("monument_description")
    @Expose
    private String monumentDescription;
    @SerializedName("monument_city")
    @Expose
    private String monumentCity;
    @SerializedName("monument_country")
    @Expose
    private String monumentCountry;
    /**
     * is_live is kept as a String, so a JSON true or 1 lands here as text and any check on it must
     * compare strings.
     */
    @SerializedName("is_live")
    @Expose
    private String isLive;
    @SerializedName("bundle_id")
    @Expose
    private String bundleId;
    @SerializedName("app_link")
    @Expose
    private String appLink;
    @SerializedName("image_url")
    @Expose
    private String imageUrl;
    /**
     * Timestamps are kept as raw strings with no date parsing, so ordering or comparing them needs
     * an explicit parse.
     */
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;

    /**
     * Gson fills fields by reflection, not through these setters, and a key missing from the JSON
     * leaves its field null, so getters may return null.
     */
    public String getMonumentId() {
        return monumentId;
    }

    public void setMonumentId(String monumentId) {
        this.monumentId = monumentId;
    }

    public String getMonumentName() {
        return monumentName;
    }

    public void setMonumentName(String monumentName) {
        this.monumentName = monumentName;
    }

    public String getMonumentDescription() {
        return monumentDescription;
    }

    public void setMonumentDescription(String monumentDescription) {
        this.monumentDescription = monumentDescription;
    }

    public String getMonumentCity() {
        return monumentCity;
    }

    public void setMonumentCity(String monumentCity) {
        this.monumentCity = monumentCity;
    }

    public String getMonumentCountry() {
        return monumentCountry;
    }

    public void setMonumentCountry(String monumentCountry) {
        this.monumentCountry = monumentCountry;
    }

    public String getIsLive() {
        return isLive;
    }

    public void setIsLive(String isLive) {
        this.isLive = isLive;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public String getAppLink() {
        return appLink;
    }

    public void setAppLink(String appLink) {
        this.appLink = appLink;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

}
