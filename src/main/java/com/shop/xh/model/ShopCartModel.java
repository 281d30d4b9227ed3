/*
 * Describes one product line in a shopping cart. It holds names, ids, category, banner, two
 * prices, quantity, postage, shop name and an activity flag, all set and read through accessors
 * with no checks.
 */
package com.shop.xh.model;

import java.io.Serializable;

public class ShopCartModel implements Serializable {
    private String CartCate;
    /**
     * Read and written only through getCartBanner and setCartBanner.
     */
    private String cartBanne;
    private String cartName;
    private String cartId;
    /**
     * The boxed Number and Double prices read as null until set, while the primitive postPrice and
     * cartcount default to 0.
     */
    private Number cartsellPrice;
    private Double cartPrice;
    private String storeId;
    private int cartcount;
    /**
     * Exposed as isRunActivity and setRunActivity, and false until set.
     */
    private boolean isRunActivity;
    private String cartshopName;
    private double postPrice;
  
    private String objectId;
    public double getPostPrice() {
		return postPrice;
	}
	public void setPostPrice(double postPrice) {
		this.postPrice = postPrice;
	}
	public String getCartshopName() {
        return cartshopName;
    }

    public void setCartshopName(String cartshopName) {
        this.cartshopName = cartshopName;
    }

    public String getCartCate() {
        return CartCate;
    }

    public void setCartCate(String cartCate) {
        CartCate = cartCate;
    }

    public String getCartBanner() {
        return cartBanne;
    }

    public void setCartBanner(String cartBanner) {
        this.cartBanne = cartBanner;
    }

    public String getCartName() {
        return cartName;
    }

    public void setCartName(String cartName) {
        this.cartName = cartName;
    }

    public String getCartId() {
        return cartId;
    }

    public void setCartId(String cartId) {
        this.cartId = cartId;
    }

    public Double getCartPrice() {
        return cartPrice;
    }

    public void setCartPrice(Double cartPrice) {
        this.cartPrice = cartPrice;
    }

    public Number getCartsellPrice() {
        return cartsellPrice;
    }

    public void setCartsellPrice(Number cartsellPrice) {
        this.cartsellPrice = cartsellPrice;
    }

    public String getStoreId() {
        return storeId;
    }

    /**
     * Stores the argument in storeId; the parameter is simply named ID.
     */
    public void setStoreId(String ID) {
        storeId = ID;
    }

    public int getCartcount() {
        return cartcount;
    }

    public void setCartcount(int cartcount) {
        this.cartcount = cartcount;
    }

    public boolean isRunActivity() {
        return isRunActivity;
    }

    public void setRunActivity(boolean isRunActivity) {
        this.isRunActivity = isRunActivity;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
