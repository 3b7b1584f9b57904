package com.melravio.melravio.data.response;

import com.melravio.melravio.data.post.UserInfo;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response of user/info: the signed-in user's details.
 */
public class UserInfoResponse {

    /**
     * Boxed so an absent key stays null; getSuccess reads null as false.
     */
    @SerializedName("success")
    @Expose
    private Boolean success;

    @SerializedName("data")
    @Expose
    private UserInfo data;

    public boolean getSuccess() {
        return success != null && success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public UserInfo getData() {
        return data;
    }

    public void setData(UserInfo data) {
        this.data = data;
    }
}
