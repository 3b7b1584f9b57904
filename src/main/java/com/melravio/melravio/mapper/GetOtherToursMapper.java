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

    public void getFiles(String os,OnGetToursListener listener) {
        // Shared across calls; a newer call redirects earlier results to its listener.
        mGetToursListener = listener;
        GetOtherToursService getOtherToursService= MyApp.getInstance().getOtherToursService();
        Call<OtherToursResponse> otherToursResponseCall=getOtherToursService.getToursResponse(os);
        otherToursResponseCall.enqueue(new Callback<OtherToursResponse>() {
            @Override
            public void onResponse(Response<OtherToursResponse> response, Retrofit retrofit) {
                // Non-2xx responses are dropped without notifying the listener.
                if(response.isSuccess()){
                    OtherToursResponse otherToursResponse=response.body();
                    mGetToursListener.onTaskCompleted(otherToursResponse);
                }
            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    public interface OnGetToursListener {
        void onTaskCompleted(OtherToursResponse otherToursResponse);
        void onFailure(Throwable t);
    }
}
