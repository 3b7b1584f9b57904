/*
 * Plain Gson data holder for the four values of a logout body. Each field is marked @Expose and
 * mapped to a snake_case key, so it is written whether or not the Gson instance is set to
 * serialize only exposed fields.
 */
package com.melravio.melravio.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the user/logout request, filled by BaseDrawerActivity.signOut.
 */
public class LogoutData {

    /**
     * The user id travels as text, in the same form UserInfo keeps it after login.
     */
    @SerializedName("user_id")
    @Expose
    private String userId;
    @SerializedName("device_id")
    @Expose
    private String deviceId;
    @SerializedName("device_token")
    @Expose
    private String deviceToken;
    /**
     * The provider the user logged in with, as the backend returned it at login.
     */
    @SerializedName("service")
    @Expose
    private String service;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }
}
