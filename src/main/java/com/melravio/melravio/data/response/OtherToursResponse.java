package com.melravio.melravio.data.response;

import com.melravio.melravio.data.ToursData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of monuments/get: the monuments (ToursData) offered for the given os.
 */
public class OtherToursResponse {

    /**
     * Boxed so an absent key stays null; getSuccess reads null as false.
     */
    @SerializedName("success")
    @Expose
    private Boolean success;

    /**
     * Starts as an empty list, so it stays non-null when the key is absent.
     */
    @SerializedName("data")
    @Expose
    private List<ToursData> data = new ArrayList<ToursData>();

    public boolean getSuccess() {
        return success != null && success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public List<ToursData> getData() {
        return data;
    }

    public void setData(List<ToursData> data) {
        this.data = data;
    }
}
