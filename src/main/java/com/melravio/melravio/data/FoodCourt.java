/*
 * Keeps a food court id and coordinates as text; coordinate getters parse to double on each call,
 * so bad text is accepted when set and fails only when read.
 */
package com.melravio.melravio.data;

public class FoodCourt {

    String foodCourtLatitude;
    String foodCourtLongitude;
    String foodCourtId;

    public String getFoodCourtId() {
        return foodCourtId;
    }

    public void setFoodCourtId(String foodCourtId) {
        this.foodCourtId = foodCourtId;
    }

    /**
     * Double.parseDouble throws NullPointerException if the field is unset and
     * NumberFormatException for empty or non-numeric text.
     */
    public double getFoodCourtLatitude() {
        return Double.parseDouble(foodCourtLatitude);
    }

    public void setFoodCourtLatitude(String foodCourtLatitude) {
        this.foodCourtLatitude = foodCourtLatitude;
    }

    public double getFoodCourtLongitude() {
        return Double.parseDouble(foodCourtLongitude);
    }

    public void setFoodCourtLongitude(String foodCourtLongitude) {
        this.foodCourtLongitude = foodCourtLongitude;
    }
}
