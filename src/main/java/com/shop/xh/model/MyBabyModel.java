/*
 * Plain holder for one listed item's image, name, price, inventory and status, each a String with
 * a getter and setter and no checks.
 */
package com.shop.xh.model;

public class MyBabyModel {
    private String BabyImage;
    private String BabyName;
    private String BabyPrice;
    /**
     * Inventory and status are text as well, so counting stock or testing status means parsing or
     * string comparison by the caller.
     */
    private String BabyInventory;
    private String BabyStatus;

    public String getBabyImage() {
        return BabyImage;
    }

    public void setBabyImage(String babyImage) {
        BabyImage = babyImage;
    }

    public String getBabyName() {
        return BabyName;
    }

    public void setBabyName(String babyName) {
        BabyName = babyName;
    }

    public String getBabyPrice() {
        return BabyPrice;
    }

    public void setBabyPrice(String babyPrice) {
        BabyPrice = babyPrice;
    }

    public String getBabyInventory() {
        return BabyInventory;
    }

    public void setBabyInventory(String babyInventory) {
        BabyInventory = babyInventory;
    }

    public String getBabyStatus() {
        return BabyStatus;
    }

    public void setBabyStatus(String babyStatus) {
        BabyStatus = babyStatus;
    }
}
