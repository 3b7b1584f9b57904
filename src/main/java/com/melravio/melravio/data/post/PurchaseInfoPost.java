package com.melravio.melravio.data.post;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Which tour a purchase is for, sent as "purchase_info" inside PurchaseVerifyPost. The keys match
 * the items of the purchase_info list the backend returns (PurchaseInfoResponse).
 */
public class PurchaseInfoPost {

    @Expose
    @SerializedName("monument_id")
    private String monumentId;

    @Expose
    @SerializedName("tour_id")
    private String tourId;

    public String getMonumentId() {
        return monumentId;
    }

    public void setMonumentId(String monumentId) {
        this.monumentId = monumentId;
    }

    public String getTourId() {
        return tourId;
    }

    public void setTourId(String tourId) {
        this.tourId = tourId;
    }
}
