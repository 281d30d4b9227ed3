/*
 * Groups cart entries under one shop name and object id. Entries are appended through
 * addShopCartModel and read back as the same list.
 */
package com.shop.xh.model;

import java.io.Serializable;
import java.util.ArrayList;

public class NewCartItem implements Serializable {
    private String shopName;
    private String objectId;

    /**
     * Created eagerly, so adding never meets null; getCartModels hands out this live list, not a
     * copy.
     */
    private ArrayList<ShopCartModel> cartModels = new ArrayList<ShopCartModel>();

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void addShopCartModel(ShopCartModel model) {
        cartModels.add(model);
    }

    public ArrayList<ShopCartModel> getCartModels() {
        return cartModels;
    }
}
