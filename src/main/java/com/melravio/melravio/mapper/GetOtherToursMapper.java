/*
 * Asks a separate tours service for its tours, passing the given os string, and reports the
 * outcome to a listener. A successful reply's body goes through onTaskCompleted and anything else
 * through onFailure, so each request ends in exactly one of the two.
 */
package com.melravio.melravio.mapper;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.data.response.OtherToursResponse;
import com.melravio.melravio.retrofitservice.GetOtherToursService;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class GetOtherToursMapper {

    private OnGetToursListener mGetToursListener;

    /**
     * Unlike the files request, there is no connectivity check or progress dialog here; an offline
     * device surfaces as a call to onFailure.
     */
    public void getFiles(String os,final OnGetToursListener listener) {
        // Each call's result goes to the listener given with that call.
        mGetToursListener = listener;
        GetOtherToursService getOtherToursService= MyApp.getInstance().getOtherToursService();
        Call<OtherToursResponse> otherToursResponseCall=getOtherToursService.getToursResponse(os);
        otherToursResponseCall.enqueue(new Callback<OtherToursResponse>() {
            @Override
            public void onResponse(Response<OtherToursResponse> response, Retrofit retrofit) {
                // Non-2xx responses reach the listener as a failure.
                if(response.isSuccess()){
                    OtherToursResponse otherToursResponse=response.body();
                    listener.onTaskCompleted(otherToursResponse);
                } else {
                    // A 404 reply, for example, reaches the listener as an Exception whose message
                    // is the code followed by the status text, such as "404 Not Found".
                    listener.onFailure(new Exception(response.code() + " " + response.message()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                listener.onFailure(t);
            }
        });
    }

    public interface OnGetToursListener {
        void onTaskCompleted(OtherToursResponse otherToursResponse);
        void onFailure(Throwable t);
    }
}
