package com.melravio.melravio.data.response;

import com.melravio.melravio.data.FileData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of tour/get: the list of files (audio and images) that make up a tour.
 */
public class GetFilesResponse {

    /**
     * Boxed so an absent key stays null; getSuccess reads null as false.
     */
    @SerializedName("success")
    @Expose
    private Boolean success;

    @SerializedName("data")
    @Expose
    private Data data;

    public boolean getSuccess() {
        return success != null && success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {

        /**
         * Starts as an empty ArrayList, and Gson also fills a List field with an ArrayList, so
         * callers may cast it to ArrayList. An explicit JSON null still leaves it null.
         */
        @SerializedName("files")
        @Expose
        private List<FileData> files = new ArrayList<FileData>();

        public List<FileData> getFiles() {
            return files;
        }

        public void setFiles(List<FileData> files) {
            this.files = files;
        }
    }
}
