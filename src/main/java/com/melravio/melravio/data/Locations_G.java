package com.melravio.melravio.data;

/**
 * One row of the global database's locations table (a city), as read by
 * DBManager.cursorToLocation. The natural order is by distance from the user, nearest first;
 * DBManager.getLocations sets the distances before it sorts.
 */
public class Locations_G implements Comparable<Locations_G> {

    int id;
    String name;
    boolean live;
    double latitude;
    double longitude;
    int country_id;
    /**
     * Set only when the query joined the countries table; otherwise null.
     */
    String country_name;
    /**
     * Whole meters from the user's location. Stays 0 when no user location was known.
     */
    int distace;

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

    public int getCountry_id() {
        return country_id;
    }

    public void setCountry_id(int country_id) {
        this.country_id = country_id;
    }

    public String getCountry_name() {
        return country_name;
    }

    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    public int getDistace() {
        return distace;
    }

    public void setDistace(int distace) {
        this.distace = distace;
    }

    /**
     * Nearer locations come first. Integer.compare avoids the overflow that subtracting two
     * distances could cause.
     */
    @Override
    public int compareTo(Locations_G another) {
        return Integer.compare(distace, another.distace);
    }
}
