/*
 * Describes one site with name, image, monument and site ids, order and coordinates, all stored as
 * text; coordinate getters convert to double and fall back to 0.0 when the text is missing, and
 * Serializable lets instances be placed in an Intent or Bundle.
 */
package com.melravio.melravio.data;

import java.io.Serializable;

public class Site implements Serializable {

    String SiteName;
    String SiteImage;
    String SiteLatitude;
    String SiteLongitude;
    String MonumentId;
    String siteId;
    /**
     * Order is text, so comparing two values as strings puts "10" before "2"; parse them first for
     * numeric order.
     */
    String siteOrder;

    public String getMonumentId() {
        return MonumentId;
    }

    public void setMonumentId(String monumentId) {
        this.MonumentId = monumentId;
    }

    public String getSiteName() {
        return SiteName;
    }

    public void setSiteName(String siteName) {
        SiteName = siteName;
    }

    public String getSiteImage() {
        return SiteImage;
    }

    public void setSiteImage(String siteImage) {
        SiteImage = siteImage;
    }

    public double getSiteLatitude() {
        // Null or "" yields 0.0 and "12.5" yields 12.5, but whitespace-only or non-numeric text
        // still reaches parseDouble and throws NumberFormatException.
        if ((SiteLatitude != null) && (!SiteLatitude.isEmpty())) {
            return Double.parseDouble(SiteLatitude);
        } else {
            return 0.0;
        }
    }

    public void setSiteLatitude(String siteLatitude) {
        SiteLatitude = siteLatitude;
    }

    public double getSiteLongitude() {
        if ((SiteLongitude != null) && (!SiteLongitude.isEmpty())) {
            return Double.parseDouble(SiteLongitude);
        } else {
            return 0.0;
        }
    }

    public void setSiteLongitude(String siteLongitude) {
        SiteLongitude = siteLongitude;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getSiteOrder() {
        return siteOrder;
    }

    public void setSiteOrder(String siteOrder) {
        this.siteOrder = siteOrder;
    }
}
