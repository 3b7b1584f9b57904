package com.melravio.melravio.data.response;

/**
 * Response of user/info (ApiServices.getUserInfo). Nothing reads its fields.
 */
public class UserInfoResponse {
}
