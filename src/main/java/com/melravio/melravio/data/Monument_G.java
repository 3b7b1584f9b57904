package com.melravio.melravio.data;

import java.io.Serializable;

/**
 * One row of the global database's monuments table, as read by DBManager.cursorToMonument.
 * Serializable so it can travel as an Intent extra (DownloadTourService reads it back with
 * getSerializableExtra("monument")).
 */
public class Monument_G implements Serializable {

    int id;
    String name;
    /**
     * Short monument code, e.g. "TJMHL". It names the monument's folder and its database file.
     */
    String code;
    String description;
    /**
     * Null when the query that produced this object did not include the image column.
     */
    String image_name;
    boolean live;
    double latitude;
    double longitude;
    int location_id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage_name() {
        return image_name;
    }

    public void setImage_name(String image_name) {
        this.image_name = image_name;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getLocation_id() {
        return location_id;
    }

    public void setLocation_id(int location_id) {
        this.location_id = location_id;
    }
}
