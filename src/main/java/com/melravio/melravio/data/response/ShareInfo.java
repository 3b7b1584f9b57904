/*
 * Holds the sharing state returned with a login: a status text, details of the linked friend, and
 * whether the user is the owner.
 */
package com.melravio.melravio.data.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ShareInfo {

    @SerializedName("status")
    @Expose
    private String status;


    @SerializedName("friend_info")
    @Expose
    private FriendInfo friendInfo;


    @SerializedName("is_owner")
    @Expose
    private Boolean isOwner;


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public FriendInfo getFriendInfo() {
        return friendInfo;
    }

    public void setFriendInfo(FriendInfo friendInfo) {
        this.friendInfo = friendInfo;
    }

    public Boolean getIsOwner() {
        return isOwner;
    }

    public void setIsOwner(Boolean isOwner) {
        this.isOwner = isOwner;
    }
}
