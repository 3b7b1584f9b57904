/*
 * Holds a tour's ids, order, map flag, names, linked site ids, start-button text, the Tour_sites,
 * Tour_Cards and Tour_IsPurchased strings, image, five description lines, cost and included text;
 * getters and setters copy fields without checks, and Serializable lets an instance be passed in
 * an Intent or Bundle.
 */
package com.melravio.melravio.data;

import java.io.Serializable;

/**
 * Without a declared serialVersionUID the JVM computes one from the fields, so changing any field
 * breaks reading instances serialized before the change.
 */
public class Tour_M implements Serializable {

    /**
     * Primitive int fields default to 0 when never assigned, so an unset id or order looks like a
     * real 0.
     */
    int Tour_id;
    int Monument_id;
    int Tour_Order;
    /**
     * A boxed Boolean can stay null; unboxing it, as in if (getTour_Show_Map()), throws
     * NullPointerException, so Boolean.TRUE.equals is the null-tolerant test.
     */
    Boolean Tour_Show_Map;
    String Tour_Name;
    String Tour_ShortName;
    String Introduction_SiteId;
    String Tour_Start_Button;
    /**
     * Sites and cards are single strings; this class does no splitting, so any list structure is
     * up to the code that reads them.
     */
    String Tour_sites;
    String WrappingUp_SiteId;
    /**
     * This is text rather than a boolean, so any check on it is a string comparison and depends on
     * the exact spelling stored.
     */
    String Tour_IsPurchased;
    String Tour_Cards;
    String Tour_Image;
    /**
     * Descriptions are five separate fields rather than a list; a sixth would need its own field,
     * getter and setter.
     */
    String Tour_Desc1;
    String Tour_Desc2;
    String Tour_Desc3;
    String Tour_Desc4;
    String Tour_Desc5;
    /**
     * Cost is text here while Tour_G keeps price as a double, so moving between them needs
     * parsing.
     */
    String Tour_Cost;
    String Tour_Included;

    public int getTour_id() {
        return Tour_id;
    }

    public void setTour_id(int tour_id) {
        Tour_id = tour_id;
    }

    public int getMonument_id() {
        return Monument_id;
    }

    public void setMonument_id(int monument_id) {
        Monument_id = monument_id;
    }

    public int getTour_Order() {
        return Tour_Order;
    }

    public void setTour_Order(int tour_Order) {
        Tour_Order = tour_Order;
    }

    public String getTour_Start_Button() {
        return Tour_Start_Button;
    }

    public void setTour_Start_Button(String tour_Start_Button) {
        Tour_Start_Button = tour_Start_Button;
    }

    public Boolean getTour_Show_Map() {
        return Tour_Show_Map;
    }

    public void setTour_Show_Map(Boolean tour_Show_Map) {
        Tour_Show_Map = tour_Show_Map;
    }

    public String getTour_Name() {
        return Tour_Name;
    }

    public void setTour_Name(String tour_Name) {
        Tour_Name = tour_Name;
    }

    public String getTour_ShortName() {
        return Tour_ShortName;
    }

    public void setTour_ShortName(String tour_ShortName) {
        Tour_ShortName = tour_ShortName;
    }

    public String getTour_sites() {
        return Tour_sites;
    }

    public void setTour_sites(String tour_sites) {
        Tour_sites = tour_sites;
    }

    public String getTour_IsPurchased() {
        return Tour_IsPurchased;
    }

    public void setTour_IsPurchased(String tour_IsPurchased) {
        Tour_IsPurchased = tour_IsPurchased;
    }

    public String getTour_Cards() {
        return Tour_Cards;
    }

    public void setTour_Cards(String tour_Cards) {
        Tour_Cards = tour_Cards;
    }

    public String getIntroduction_SiteId() {
        return Introduction_SiteId;
    }

    public void setIntroduction_SiteId(String introduction_SiteId) {
        Introduction_SiteId = introduction_SiteId;
    }

    public String getWrappingUp_SiteId() {
        return WrappingUp_SiteId;
    }

    public void setWrappingUp_SiteId(String wrappingUp_SiteId) {
        WrappingUp_SiteId = wrappingUp_SiteId;
    }

    public String getTour_Image() {
        return Tour_Image;
    }

    public void setTour_Image(String tour_Image) {
        Tour_Image = tour_Image;
    }

    public String getTour_Desc1() {
        return Tour_Desc1;
    }

    public void setTour_Desc1(String tour_Desc1) {
        Tour_Desc1 = tour_Desc1;
    }

    public String getTour_Desc2() {
        return Tour_Desc2;
    }

    public void setTour_Desc2(String tour_Desc2) {
        Tour_Desc2 = tour_Desc2;
    }

    public String getTour_Desc3() {
        return Tour_Desc3;
    }

    public void setTour_Desc3(String tour_Desc3) {
        Tour_Desc3 = tour_Desc3;
    }

    public String getTour_Desc4() {
        return Tour_Desc4;
    }

    public void setTour_Desc4(String tour_Desc4) {
        Tour_Desc4 = tour_Desc4;
    }

    public String getTour_Desc5() {
        return Tour_Desc5;
    }

    public void setTour_Desc5(String tour_Desc5) {
        Tour_Desc5 = tour_Desc5;
    }

    public String getTour_Cost() {
        return Tour_Cost;
    }

    public void setTour_Cost(String tour_Cost) {
        Tour_Cost = tour_Cost;
    }

    public String getTour_Included() {
        return Tour_Included;
    }

    public void setTour_Included(String tour_Included) {
        Tour_Included = tour_Included;
    }
}
