/*
 * Keeps a restroom id plus coordinates as strings, parsed to double on each getter call.
 */
package com.melravio.melravio.data;

public class RestRoom {
    String RestRoomLatitude;
    String RestRoomLongitude;
    String RestRoomId;

    public String getRestRoomId() {
        return RestRoomId;
    }

    public void setRestRoomId(String restRoomId) {
        RestRoomId = restRoomId;
    }

    /**
     * Both coordinate getters use Double.parseDouble, which trims surrounding spaces, so " 2.35 "
     * gives 2.35, but null fails with NullPointerException and empty text with
     * NumberFormatException.
     */
    public double getRestRoomLatitude() {
        return Double.parseDouble(RestRoomLatitude);
    }

    public void setRestRoomLatitude(String restRoomLatitude) {
        RestRoomLatitude = restRoomLatitude;
    }

    public double getRestRoomLongitude() {
        return Double.parseDouble(RestRoomLongitude);
    }

    public void setRestRoomLongitude(String restRoomLongitude) {
        RestRoomLongitude = restRoomLongitude;
    }
}
