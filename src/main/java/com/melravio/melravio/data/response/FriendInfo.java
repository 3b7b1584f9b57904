package com.melravio.melravio.data.response;

/**
 * The other user of a share: the "friend_info" object of ShareInfo. Nothing reads its fields.
 */
public class FriendInfo {
}
