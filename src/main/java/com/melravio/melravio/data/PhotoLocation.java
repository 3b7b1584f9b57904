/*
 * Stores a photo location's id and coordinates as strings, converting the coordinates to double
 * only when a getter is called.
 */
package com.melravio.melravio.data;

public class PhotoLocation {

    String PhotoLocationLatitude;
    String PhotoLocationLongitude;
    String PhotoLocationId;

    public String getPhotoLocationId() {
        return PhotoLocationId;
    }

    public void setPhotoLocationId(String photoLocationId) {
        PhotoLocationId = photoLocationId;
    }

    /**
     * There is no fallback here: a null field throws NullPointerException and "" or "abc" throws
     * NumberFormatException, while "41.9" returns 41.9.
     */
    public double getPhotoLocationLatitude() {
        return Double.parseDouble(PhotoLocationLatitude);
    }

    public void setPhotoLocationLatitude(String photoLocationLatitude) {
        PhotoLocationLatitude = photoLocationLatitude;
    }

    public double getPhotoLocationLongitude() {
        return Double.parseDouble(PhotoLocationLongitude);
    }

    public void setPhotoLocationLongitude(String photoLocationLongitude) {
        PhotoLocationLongitude = photoLocationLongitude;
    }
}
