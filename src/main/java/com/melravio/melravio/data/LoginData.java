package com.melravio.melravio.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the user/login request. BaseDrawerActivity fills it after a Google or Facebook sign-in
 * and turns it into JSON with Gson.
 */
public class LoginData {

    @SerializedName("device_id")
    @Expose
    private String deviceId;
    /**
     * The push (GCM) registration token of this device.
     */
    @SerializedName("device_token")
    @Expose
    private String deviceToken;
    /**
     * The provider's token: a Google id token or a Facebook access token.
     */
    @SerializedName("token")
    @Expose
    private String token;
    /**
     * "google" or "facebook".
     */
    @SerializedName("service")
    @Expose
    private String service;
    @SerializedName("token_expiry_date")
    @Expose
    private String tokenExpiryDate;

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

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getTokenExpiryDate() {
        return tokenExpiryDate;
    }

    public void setTokenExpiryDate(String tokenExpiryDate) {
        this.tokenExpiryDate = tokenExpiryDate;
    }
}
