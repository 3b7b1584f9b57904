/*
 * Retrofit interface with one GET to /monuments/get, passing the os string as a query parameter.
 */
package com.melravio.melravio.retrofitservice;

import com.melravio.melravio.data.response.OtherToursResponse;

import retrofit.Call;
import retrofit.http.GET;
import retrofit.http.Query;

public interface GetOtherToursService {

    @GET("/monuments/get")
    Call<OtherToursResponse> getToursResponse(@Query("os") String os);

}
