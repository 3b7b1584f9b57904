/*
 * Runs one tour download in four steps: onHandleIntent reads the monument and tour id from the
 * intent, getFiles asks GetFilesMapper for the file list, the listener checks free space and
 * connectivity, and the downloadFiles AsyncTask fetches each file in order. fileIndex, filesData
 * and monument_g are shared by these steps. The download's global state lives in MyApp statics
 * (isDownloadingTour, isDownloadStopped, cur_downloading_TourId and cur_downloading_mon_id), which
 * the end paths reset. The Done, Cancelled and failure paths each broadcast a status, while a
 * timeout starts a new task that resumes at the same file.
 */
package com.melravio.melravio.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.data.FileData;
import com.melravio.melravio.data.Monument_G;
import com.melravio.melravio.data.response.GetFilesResponse;
import com.melravio.melravio.mapper.GetFilesMapper;
import com.melravio.melravio.provider.Preferences;
import com.melravio.tajmahal.R;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Downloads a monument's tour files into the app's external files dir, under <code>/<audio or
 * image dir>. Progress, completion, failure and cancellation go out as broadcasts through
 * sendToActivity.
 */
public class DownloadTourService extends IntentService {
    private static final String TAG = "DownloadService";
    private Monument_G monument_g;
    private ArrayList<FileData> filesData;
    /**
     * Status codes are sent in the Status extra of each broadcast: running with an n/total
     * progress message, finished, or error.
     */
    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_ERROR = 2;
    private static boolean running = false;
    private int tour_id;
    /**
     * Index of the next file to handle; it lives on the service, so it is shared by every task
     * instance started for this download.
     */
    private int fileIndex = 0;

    public DownloadTourService() {
        super(DownloadTourService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Service Started!");
        // While running is set, the intent is dropped with a toast and no broadcast.
        if (running) {
            MyApp.showToast("Other Download OnGoing.Please try later.");
        } else {
            // monument_g must be set before any broadcast, because sendToActivity reads its code.
            monument_g = (Monument_G) intent.getSerializableExtra("monument");
            // The tour id defaults to 1 when the intent has none.
            tour_id = intent.getIntExtra("tour_id", 1);
            try {

                getFiles();
            } catch (Exception e) {
                e.printStackTrace();
                // Ends as STATUS_ERROR, and the message is the exception text.
                downloadFailed("" + e.toString());
            }
        }
    }


    private void getFiles() {
        GetFilesMapper getFilesReq = new GetFilesMapper();
        getFilesReq.getFiles(monument_g.getId(), tour_id, getFilesListener);
    }

    GetFilesMapper.OnGetFilesListener getFilesListener = new GetFilesMapper.OnGetFilesListener() {
        @Override
        public void onTaskCompleted(GetFilesResponse response) {

            // A null response (the request failed) ends the download as failed.
            if (response != null && response.toString().length() > 0) {
                downloadFiles(response);
            } else {
                downloadFailed("No file list.");
            }
        }
    };


    private void downloadFiles(GetFilesResponse response) {
        // The mapper's list is cast to ArrayList and kept in filesData for the task to walk by
        // index.
        filesData = (ArrayList<FileData>) response.getData().getFiles();
        // An empty list ends here with no broadcast and no change to MyApp's download state.
        if (filesData.size() > 0) {
            long totalFileSizeInMB = calculateTotalfilesSize(filesData);
            // The check is strict and in whole megabytes: with both values at 5, the download is
            // refused.
            if (MyApp.getInstance().getAvailableSpaceInMB() > totalFileSizeInMB) {
                if (MyApp.isConnectedToInterNet()) {
                    new downloadFiles().execute();
                } else {
                    MyApp.showToast(getString(R.string.no_internet));
                    downloadFailed(getString(R.string.no_internet));
                }
            } else {
                MyApp.showToast(getString(R.string.insufficient_memory));
                downloadFailed(getString(R.string.insufficient_memory));
            }
        }
    }

    private long calculateTotalfilesSize(ArrayList<FileData> filesData) {
        long TotalSize = 0;

        for (int i = 0; i < filesData.size(); i++) {
            String filesize_str = filesData.get(i).getFilesize();
            // Long.parseLong throws NumberFormatException if a filesize string is not a plain
            // integer.
            long fileSize = Long.parseLong(filesize_str);
            TotalSize += fileSize;
        }

        // Integer division truncates to whole megabytes: 5,500,000 bytes gives 5371 KB, then 5 MB.
        return TotalSize / 1024 / 1024;
    }


    private void downloadFromUrl(int file_index, String folder_name) throws SocketTimeoutException, MalformedURLException, IOException, Exception {
        // folder_name already starts and ends with a slash; File collapses the doubled separators,
        // so this dir matches the path checked in doInBackground.
        File dir = new File(getExternalFilesDir(null) + "/" + folder_name + "/");
        dir.mkdirs();
        File f = new File(dir, filesData.get(file_index).getFilename());
        // Rejects a filename whose canonical path falls outside dir, such as one containing "../".
        // In the loop this surfaces as a generic exception, which ends the download as failed.
        if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid file name: " + filesData.get(file_index).getFilename());
        }
        if (!f.exists()) {
            f.createNewFile();
        }
        urlToFile(filesData.get(file_index).getUrl(), f.getAbsolutePath());
    }


    private void urlToFile(String url, String path) throws SocketTimeoutException, MalformedURLException, IOException, Exception {

        //Now read the input of the created InputStream into OutputStream
        OutputStream output = new FileOutputStream(path);
        // The output file is opened, and so truncated, before the connection is made, so a failed
        // or timed-out fetch leaves a partial file. The next attempt finds that file exists and
        // re-downloads it on a checksum mismatch.
        try {
            int cnt;
            URL url_ = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) url_.openConnection();
            // The connect timeout is 4 s and the read timeout 2 s. Either one raises
            // SocketTimeoutException, which the task turns into a retry.
            conn.setConnectTimeout(4 * 1000);
            conn.setReadTimeout(2 * 1000);
            conn.connect();
            InputStream input = conn.getInputStream();
            try {
                byte data[] = new byte[6096];

                // read returns -1 at end of stream, and each chunk of up to 6096 bytes is written
                // as it is read.
                while ((cnt = input.read(data)) > 0) {
                    output.write(data, 0, cnt);
                }
            } finally {
                input.close();
            }
        } finally {
            output.close();
        }

    }

    /**
     * Walks filesData from fileIndex and returns Done, Cancelled, Time Out or an exception's text.
     * onPostExecute then picks the end path from that string on the main thread.
     */
    public class downloadFiles extends AsyncTask<Void, Void, String> {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        int count;


        @Override
        protected String doInBackground(Void... params) {
            while (fileIndex < filesData.size()) {
                // Progress is sent before the cancel check, as position over total: for example
                // 3/10 when fileIndex is 2 of 10 files.
                sendToActivity(STATUS_RUNNING, "" + (fileIndex + 1) + "/" + filesData.size());
                // Cancellation is seen only between files, so a file already in progress finishes
                // first.
                if (MyApp.isDownloadStopped) {
                    return "Cancelled";
                }
                FileData myFileData = filesData.get(fileIndex);
                String folder_name;
                // Files whose type is audio go under <code>/<audio dir>/, and all others go under
                // the image dir.
                if (myFileData.getFileType().equals("audio")) {
                    folder_name = "/"
                            + monument_g.getCode()
                            + "/"
                            + MyApp.getInstance().getString(
                            R.string.audio_dir_name) + "/";
                } else {
                    folder_name = "/"
                            + monument_g.getCode()
                            + "/"
                            + MyApp.getInstance().getString(
                            R.string.image_dir_name) + "/";
                }

                String path = getExternalFilesDir(null)
                        + "/" + folder_name + "/" + myFileData.getFilename();
                // A missing file is always fetched; an existing one is verified by checksum below.
                if (!isFileExists(path)) {
                    try {
                        downloadFromUrl(fileIndex, folder_name);

                    } catch (SocketTimeoutException e) {
                        Log.e("SocketTimeoutException " + fileIndex, e.toString());
                        // A timeout returns without advancing fileIndex, so the retry resumes with
                        // this file.
                        return "Time Out";
                    } catch (Exception e) {
                        // Other failures (a server error, a missing file) end the download, and
                        // the tour is not marked downloaded.
                        Log.e("Exception " + fileIndex, e.toString());
                        return e.toString();
                    }

                } else {
                    // Existing file is downloaded again only if its checksum differs
                    String checksum = MyApp.getCheckSum(getExternalFilesDir(null)
                            + "/" + folder_name + "/" + filesData.get(fileIndex).getFilename());
                    if (!checksum.equals(filesData.get(fileIndex).getChecksum())) {
                        try {
                            downloadFromUrl(fileIndex, folder_name);
                        } catch (SocketTimeoutException e) {
                            Log.e("SocketTimeoutException " + fileIndex, e.toString());
                            return "Time Out";
                        } catch (Exception e) {
                            Log.e("Exception " + fileIndex, e.toString());
                            return e.toString();
                        }

                    }
                }
                fileIndex++;
            }
            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result.equals("Done")) {
                Log.d("downloading", result);
                // Records the elapsed seconds (95,400 ms gives 95) and marks the tour downloaded
                // in Preferences before the current ids are reset to -1. Reversing that order
                // would store -1 ids.
                MyApp.isDownloadingTour = false;

                ArrayList<String> tourIdsList = new ArrayList<String>();
                tourIdsList.add(MyApp.cur_downloading_TourId + "");
                HashMap<String, String> map = MyApp.getInstance().getLocationData();
                MyApp.downloadStopTime = System.currentTimeMillis();
                int duration_to_download = (int) ((MyApp.downloadStopTime - MyApp.downloadStartTime) / 1000);
                map.put(getString(R.string.Duration), "" + duration_to_download);
                map.put(getString(R.string.Tour_ID), "" + MyApp.cur_downloading_TourId);
                FlurryAgent.logEvent(getString(R.string.Tour_Download_Completed), map);
                Preferences pref = new Preferences(DownloadTourService.this);
                pref.setTourDownloaded(MyApp.cur_downloading_mon_id, MyApp.cur_downloading_TourId);
                MyApp.cur_downloading_TourId = -1;
                MyApp.cur_downloading_mon_id = -1;
                // The tour_id extra is read after the reset, so it is -1 here; the same holds for
                // the cancel and failure broadcasts.
                sendToActivity(STATUS_FINISHED, "" + result);
            } else if (result.equals("Time Out")) {
                Log.e("Exception", "socket timeout");
                // A new AsyncTask is required because a task instance can execute only once.
                new downloadFiles().execute();

            } else if (result.equals("Cancelled")) {
                postDownloadCancelledEvent();
                MyApp.isDownloadingTour = false;
                MyApp.cur_downloading_TourId = -1;
                MyApp.cur_downloading_mon_id = -1;
                // Clearing the stop flag keeps the next download from being cancelled at its first
                // file.
                MyApp.isDownloadStopped = false;
                sendToActivity(STATUS_ERROR, getString(R.string.cancelled));
                Log.d("STATUS_ERROR", "Download stopped.");
                MyApp.showToast("Download stopped.");

            } else {
                // A file failed: the result is its error.
                downloadFailed(result);
            }
        }
    }

    /** Ends a download that failed: the tour stays not downloaded, and a new download may start. */
    private void downloadFailed(String msg) {
        MyApp.isDownloadingTour = false;
        MyApp.cur_downloading_TourId = -1;
        MyApp.cur_downloading_mon_id = -1;
        sendToActivity(STATUS_ERROR, msg);
    }


    private void sendToActivity(int status, String msg) {
        Intent intentUpdate = new Intent();
        // Receivers filter on the app name as the action. The extras carry the status, message,
        // monument code and current tour id.
        intentUpdate.setAction(getString(R.string.app_name));
        intentUpdate.putExtra("Status", status);
        intentUpdate.putExtra(Intent.EXTRA_TEXT, msg);
        intentUpdate.putExtra("monument", monument_g.getCode());
        intentUpdate.putExtra("tour_id", MyApp.cur_downloading_TourId);
        sendBroadcast(intentUpdate);
    }

    private void postDownloadCancelledEvent() {
        // Logs the cancel to Flurry with the tour id and the network type: mobile data, wifi, or
        // not found when offline.
        HashMap<String, String> map = MyApp.getInstance().getLocationData();
        map.put(getString(R.string.Tour_ID), "" + MyApp.cur_downloading_TourId);
        if (MyApp.isConnectedToInterNet()) {
            if (!(isOnWIFI(this))) {
                map.put(getString(R.string.network_type), getString(R.string.mobile_data));
            } else {
                map.put(getString(R.string.network_type), getString(R.string.wifi));
            }
        } else {
            map.put(getString(R.string.network_type), getString(R.string.not_found));
        }
        FlurryAgent.logEvent(getString(R.string.Download_Cancelled), map);
    }


    public boolean isOnWIFI(Context context) {
        boolean wifiON = false;
        // Uses this service's own system service; the context argument only supplies the constant
        // name.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            wifiON = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
        }
        return wifiON;
    }


    private boolean isFileExists(String path) {
        File file_zip = new File(path);
        if (file_zip.exists()) {
            return true;
        }
        return false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("service", "on destroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, so it is only started with intents.
        return null;
    }


}
