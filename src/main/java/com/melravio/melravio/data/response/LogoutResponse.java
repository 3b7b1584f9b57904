package com.melravio.melravio.data.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response of user/logout. Local session data is cleared only when getSuccess() is true.
 */
public class LogoutResponse {

    /**
     * Boxed so an absent key stays null; getSuccess reads null as false.
     */
    @SerializedName("success")
    @Expose
    private Boolean success;

    public boolean getSuccess() {
        return success != null && success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
