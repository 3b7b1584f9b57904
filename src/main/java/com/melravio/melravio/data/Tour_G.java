/*
 * Models a tour with numeric ids, order and price alongside text name, description, store sku,
 * durations and included tours, exposed through getters and setters that copy values in and out
 * unchanged; it is Serializable so it can ride in an Intent or Bundle.
 */
package com.melravio.melravio.data;

import java.io.Serializable;

public class Tour_G implements Serializable {

    /**
     * The int fields are primitives, so a tour whose ids or order were never set reads 0 rather
     * than null, and that 0 cannot be told apart from a real zero.
     */
    int id;
    int tour_id_in_mon;
    int mon_id;
    String name;
    String description;
    String sku_android;
    /**
     * Price is held as a binary double, so amounts like 0.1 are not exact; round or format before
     * showing or comparing.
     */
    double sku_android_usd;
    String tour_duration;
    String audio_duration;
    /**
     * Included tours come as one String, left unparsed by this class.
     */
    String included_tours;
    int tour_order;

    public int getTour_order() {
        return tour_order;
    }

    public void setTour_order(int tour_order) {
        this.tour_order = tour_order;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTour_id_in_mon() {
        return tour_id_in_mon;
    }

    public void setTour_id_in_mon(int tour_id_in_mon) {
        this.tour_id_in_mon = tour_id_in_mon;
    }

    public int getMon_id() {
        return mon_id;
    }

    public void setMon_id(int mon_id) {
        this.mon_id = mon_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSku_android() {
        return sku_android;
    }

    public void setSku_android(String sku_android) {
        this.sku_android = sku_android;
    }

    public double getSku_android_usd() {
        return sku_android_usd;
    }

    public void setSku_android_usd(double sku_android_usd) {
        this.sku_android_usd = sku_android_usd;
    }

    public String getTour_duration() {
        return tour_duration;
    }

    public void setTour_duration(String tour_duration) {
        this.tour_duration = tour_duration;
    }

    public String getAudio_duration() {
        return audio_duration;
    }

    public void setAudio_duration(String audio_duration) {
        this.audio_duration = audio_duration;
    }

    public String getIncluded_tours() {
        return included_tours;
    }

    public void setIncluded_tours(String included_tours) {
        this.included_tours = included_tours;
    }
}
