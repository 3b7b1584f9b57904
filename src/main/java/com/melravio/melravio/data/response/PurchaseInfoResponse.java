package com.melravio.melravio.data.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One purchased tour: an item of the "purchase_info" list of the login response.
 */
public class PurchaseInfoResponse {

    /**
     * Ids are kept as text; BaseDrawerActivity.syncPurchases parses them with Integer.parseInt.
     */
    @SerializedName("monument_id")
    @Expose
    private String monumentId;

    @SerializedName("tour_id")
    @Expose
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
