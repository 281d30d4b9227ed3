/*
 * Mutable bean for one store product. Each field is plain storage behind a getter and setter, with
 * no validation and no defaults beyond Java's zero and null.
 */
package com.shop.xh.model;

/**
 * 我的店铺里的一件商品
 */
public class ShopModel {
    private int status;
    private String name;
    private double price;
    private String imagePath;
    private String objectId;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
