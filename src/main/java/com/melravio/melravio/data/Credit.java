/*
 * Carries an image reference with its attribution text and an attribution-uncertainty string, all
 * exposed by plain getters and setters that store whatever they are given, null included.
 */
package com.melravio.melravio.data;

public class Credit {

    String Image;
    String Attribution;
    String Attributionuncertainty;

    public String getImage() {
        return Image;
    }

    public void setImage(String image) {
        Image = image;
    }

    public String getAttribution() {
        return Attribution;
    }

    public void setAttribution(String attribution) {
        Attribution = attribution;
    }

    public String getAttributionuncertainty() {
        return Attributionuncertainty;
    }

    public void setAttributionuncertainty(String attributionuncertainty) {
        Attributionuncertainty = attributionuncertainty;
    }
}
