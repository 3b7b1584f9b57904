/*
 * Maps the login reply that Gson parses: the user's info, a list of purchase records, an access
 * token, a first-tour-free value kept as raw text, and share details. The class only stores what
 * the JSON held and hands it back through getters and setters.
 */
package com.melravio.melravio.data.response;

import com.melravio.melravio.data.post.UserInfo;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LoginResponseData {

    @SerializedName("user_info")
    @Expose
    private UserInfo userInfo;

    @SerializedName("purchase_info")
    @Expose
    private List<PurchaseInfoResponse> purchaseInfo = new ArrayList<PurchaseInfoResponse>();
    @SerializedName("access_token")
    @Expose
    private String accessToken;
    @SerializedName("first_tour_free")
    @Expose
    private String firstTourFree;

    @SerializedName("share_info")
    @Expose
    private ShareInfo shareInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * 
     * @return
     *     The purchaseInfo
     */
    public List<PurchaseInfoResponse> getPurchaseInfo() {
        return purchaseInfo;
    }

    /**
     * 
     * @param purchaseInfo
     *     The purchaseInfo
     */
    public void setPurchaseInfo(List<PurchaseInfoResponse> purchaseInfo) {
        this.purchaseInfo = purchaseInfo;
    }

    /**
     * 
     * @return
     *     The accessToken
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * 
     * @param accessToken
     *     The access_token
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * 
     * @return
     *     The firstTourFree
     */
    public String getFirstTourFree() {
        return firstTourFree;
    }

    /**
     * 
     * @param firstTourFree
     *     The first_tour_free
     */
    public void setFirstTourFree(String firstTourFree) {
        this.firstTourFree = firstTourFree;
    }

    public ShareInfo getShareInfo() {
        return shareInfo;
    }

    public void setShareInfo(ShareInfo shareInfo) {
        this.shareInfo = shareInfo;
    }
}
