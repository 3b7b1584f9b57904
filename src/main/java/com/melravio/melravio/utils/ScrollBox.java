/*
 * Describes a rectangular map region with zoom limits, an id, a parent id and an optional name.
 * Both constructors that take bounds derive the center as the midpoints of those bounds and build
 * an osmdroid BoundingBoxE6 from them. Setters change one field each and don't recompute the
 * center or theScrollBox, so after construction these can differ from the bound fields.
 */
package com.melravio.melravio.utils;

import org.osmdroid.util.BoundingBoxE6;

public class ScrollBox{

    private int boxId;
    private int parentBoxId;
    private int minZoom;
    private int maxZoom;
    private double northLat;
    private double southLat;
    private double westLon;
    private double eastLon;
    private String boxName;
    private double centerLat;
    private double centerLon;

    /**
     * Public and also exposed through a getter and setter; it holds the same bounds as the four
     * coordinate fields only as of construction.
     */
    public BoundingBoxE6 theScrollBox;

    public BoundingBoxE6 getTheScrollBox() {
        return theScrollBox;
    }

    public void setTheScrollBox(BoundingBoxE6 theScrollBox) {
        this.theScrollBox = theScrollBox;
    }

    public int getBoxId() {
        return boxId;
    }

    public void setBoxId(int boxId) {
        this.boxId = boxId;
    }

    public int getParentBoxId() {
        return parentBoxId;
    }

    public void setParentBoxId(int parentBoxId) {
        this.parentBoxId = parentBoxId;
    }

    public String getBoxName() {
        return boxName;
    }

    public void setBoxName(String boxName) {
        this.boxName = boxName;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(int minZoom) {
        this.minZoom = minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public double getNorthLat() {
        return northLat;
    }

    public void setNorthLat(double northLat) {
        this.northLat = northLat;
    }

    public double getSouthLat() {
        return southLat;
    }

    public void setSouthLat(double southLat) {
        this.southLat = southLat;
    }

    public double getWestLon() {
        return westLon;
    }

    public void setWestLon(double westLon) {
        this.westLon = westLon;
    }

    public double getEastLon() {
        return eastLon;
    }

    public void setEastLon(double eastLon) {
        this.eastLon = eastLon;
    }

    public ScrollBox(int boxId, int parentBoxId, String boxName, int minZoom, int maxZoom, double northLat, double southLat, double westLon, double eastLon) {
        this.boxId = boxId;
        this.parentBoxId = parentBoxId;
        this.boxName = boxName;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.northLat = northLat;
        this.southLat = southLat;
        this.westLon = westLon;
        this.eastLon = eastLon;
        // Example: north 27.18 and south 27.16 give centerLat 27.17; east 78.05 and west 78.03
        // give centerLon 78.04.
        this.centerLat = (northLat + southLat) / 2.0;
        this.centerLon = (eastLon + westLon) / 2.0;
        // BoundingBoxE6 takes its bounds in the order north, east, south, west, unlike this
        // constructor's north, south, west, east.
        this.theScrollBox = new BoundingBoxE6(northLat,eastLon,southLat,westLon);
    }

    /**
     * Same as the named constructor, except boxName stays null.
     */
    public ScrollBox(int boxId, int parentBoxId, int minZoom, int maxZoom, double northLat, double southLat, double westLon, double eastLon) {
        this.boxId = boxId;
        this.parentBoxId = parentBoxId;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.northLat = northLat;
        this.southLat = southLat;
        this.westLon = westLon;
        this.eastLon = eastLon;
        this.centerLat = (northLat + southLat) / 2.0;
        this.centerLon = (eastLon + westLon) / 2.0;
        this.theScrollBox = new BoundingBoxE6(northLat,eastLon,southLat,westLon);
    }

    public double getCenterLat() {
        return centerLat;
    }

    public void setCenterLat(double centerLat) {
        this.centerLat = centerLat;
    }

    public double getCenterLon() {
        return centerLon;
    }

    public void setCenterLon(double centerLon) {
        this.centerLon = centerLon;
    }

    /**
     * Leaves every number zero and boxName and theScrollBox null until setters fill them.
     */
    public ScrollBox()
    {

    }
}
