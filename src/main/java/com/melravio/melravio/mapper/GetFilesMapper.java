/*
 * Fetches the files for one tour of a monument and hands the parsed reply to a listener. The call
 * runs in the background, and the application's progress dialog is hidden whichever way the
 * request ends.
 */
package com.melravio.melravio.mapper;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.data.response.GetFilesResponse;
import com.melravio.tajmahal.R;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class GetFilesMapper {

    private OnGetFilesListener mGetFilesListener;

    public interface OnGetFilesListener {
        void onTaskCompleted(GetFilesResponse getLocationsResponse);
    }

    public void getFiles(int monument_id,int tour_id, final OnGetFilesListener listener) {
 
            // When offline only a toast is shown, and the listener is never called for this
            // request.
            if(!MyApp.isConnectedToInterNet()){
                MyApp.showToast(MyApp.get_cur_cntxt().getResources().getString(R.string.no_internet));
            }else {
                // Each call's result goes to the listener given with that call.
                mGetFilesListener = listener;
                Call<GetFilesResponse> call = MyApp.getInstance().getmApiServices().getTourFilesResponse(monument_id,tour_id, "");
                call.enqueue(new Callback<GetFilesResponse>() {
                    @Override
                    public void onResponse(Response<GetFilesResponse> response, Retrofit retrofit) {
                        // Read without checking the status code, so any reply, error status
                        // included, reaches the listener.
                        GetFilesResponse getFilesResponse = response.body();
                        listener.onTaskCompleted(getFilesResponse);
                        // On success the listener runs before the dialog is hidden, while on
                        // failure the dialog is hidden first.
                        MyApp.getInstance().hideProgressDialog();

                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // Failures are reported to the user, and to the listener as no response
                        // (null), as a non-2xx response is.
                        MyApp.getInstance().hideProgressDialog();
                        MyApp.getInstance().showRetrofitErrorMessage(throwable);
                        listener.onTaskCompleted(null);
                    }
                });
            }
    }
}
