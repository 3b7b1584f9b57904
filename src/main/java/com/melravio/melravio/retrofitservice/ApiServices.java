/*
 * Declares the backend HTTP calls as a Retrofit interface: Retrofit builds the implementation, and
 * each method returns a Call that the caller executes or enqueues. Relative paths resolve against
 * the client's base URL. Purchase and user-info calls send the session in a Cookie header and
 * credentials in the access-token header. Login and one logout overload take a prebuilt JSON body.
 */
package com.melravio.melravio.retrofitservice;

import com.melravio.melravio.data.LogoutData;
import com.melravio.melravio.data.response.GetFilesResponse;
import com.melravio.melravio.data.response.LoginResponse;
import com.melravio.melravio.data.response.LogoutResponse;
import com.melravio.melravio.data.response.PurchaseInfoResponse;
import com.melravio.melravio.data.response.PurchaseVerifyResponse;
import com.melravio.melravio.data.response.UserInfoResponse;
import com.melravio.melravio.data.response.VersionResponse;
import com.google.gson.JsonElement;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;

public interface ApiServices {

    @POST("purchase/verify")
    Call<PurchaseVerifyResponse> verifyPurchase(@Header("Cookie") String cookie,
                                                @Header("access-token") String accessToken, @Body JsonElement body);

    @GET("purchase/info")
    Call<PurchaseInfoResponse> getPurchaseInfo(@Header("access-token") String accessToken, @Query("user_id") String userId);

    @GET("tour/get")
    Call<GetFilesResponse> getTourFilesResponse(@Query("monument_id") int monId, @Query("tour_id") int tour_id, @Query("updated_at") String updated_at);

    @Headers("Content-Type: application/json")
    @POST("user/login")
    Call<LoginResponse> logInBackEnd(@Body JsonElement body);

    /**
     * Both logOutBackEnd overloads hit the same endpoint: this one serializes a LogoutData object,
     * and the next sends a Cookie header with a raw JSON element.
     */
    @Headers("Content-Type: application/json")
    @POST("user/logout")
    Call<LogoutResponse> logOutBackEnd(@Body LogoutData body);

    @Headers("Content-Type: application/json")
    @POST("user/logout")
    Call<LogoutResponse> logOutBackEnd(@Header("Cookie") String cookie, @Body JsonElement body);

    @GET("user/info")
    Call<UserInfoResponse> getUserInfo(@Header("Cookie") String cookie, @Header("access-token") String accessToken,@Query("user_id") String userId);


    /**
     * The os=android query is fixed in the path, so the method takes no arguments.
     */
    @GET("index/get-latest-version?os=android")
    Call<VersionResponse> get_global_db_latest_version();


}
