package com.melravio.melravio.data.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response of user/login. The login counts only when getSuccess() is true; the user, the access
 * token and the purchases are then in getData().
 */
public class LoginResponse {

    /**
     * Boxed so an absent key stays null; getSuccess reads null as false.
     */
    @SerializedName("success")
    @Expose
    private Boolean success;

    @SerializedName("data")
    @Expose
    private LoginResponseData data;

    public boolean getSuccess() {
        return success != null && success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public LoginResponseData getData() {
        return data;
    }

    public void setData(LoginResponseData data) {
        this.data = data;
    }
}
