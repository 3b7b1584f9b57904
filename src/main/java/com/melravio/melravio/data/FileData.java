package com.melravio.melravio.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One downloadable file of a tour, an item of the "files" list in the tour/get response.
 */
public class FileData {

    @SerializedName("filename")
    @Expose
    private String filename;
    @SerializedName("url")
    @Expose
    private String url;
    /**
     * Size in bytes, kept as text; DownloadTourService parses it with Long.parseLong.
     */
    @SerializedName("filesize")
    @Expose
    private String filesize;
    /**
     * MD5 of the file as 32 lower-case hex digits, compared with MyApp.getCheckSum.
     */
    @SerializedName("checksum")
    @Expose
    private String checksum;
    /**
     * "audio" for audio files; any other value (e.g. "image") is stored as an image.
     */
    @SerializedName("file_type")
    @Expose
    private String fileType;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilesize() {
        return filesize;
    }

    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
