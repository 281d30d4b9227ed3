/*
 * Carries one order: identifiers, status, postage number, price and the shop-grouped cart items,
 * plus the backing AVObject records for the order and the company. Nothing here links the String
 * status to the int orderStatus, so each is set separately.
 */
package com.shop.xh.model;

import com.avos.avoscloud.AVObject;

import java.util.ArrayList;

public class OrderModel {
    private int footer;
    private String orderId;
    private String status;
    private String orderNum; // 订单号
    
    private AVObject orderObject;
    private String postNumber;

    /**
     * Starts null, so getCartModels returns null until setCartModels or addCartModels runs.
     */
    private ArrayList<NewCartItem> cartModels;
    private AVObject companyObject;

    private int orderStatus;
    /**
     * Boxed, so getPrice returns null until setPrice runs, and unboxing that null into a double
     * throws NullPointerException.
     */
    private Double price;
    
    public Double getPrice() {
		return price;
	}
	public void setPrice(Double price) {
		this.price = price;
	}
	public int getOrderStatus() {
		return orderStatus;
	}
	public void setOrderStatus(int orderStatus) {
		this.orderStatus = orderStatus;
	}
	public AVObject getCompanyObject() {
		return companyObject;
	}
	public void setCompanyObject(AVObject companyObject) {
		this.companyObject = companyObject;
	}
	public String getPostNumber() {
		return postNumber;
	}
	public void setPostNumber(String postNumber) {
		this.postNumber = postNumber;
	}
	public String getOrderNum() {
		return orderNum;
	}
	public void setOrderNum(String orderNum) {
		this.orderNum = orderNum;
	}
	public AVObject getOrderObject() {
		return orderObject;
	}
	public void setOrderObject(AVObject orderObject) {
		this.orderObject = orderObject;
	}
	public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public int getFooter() {
        return footer;
    }

    public void setFooter(int footer) {
        this.footer = footer;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ArrayList<NewCartItem> getCartModels() {
        return cartModels;
    }

    public void setCartModels(ArrayList<NewCartItem> cartModels) {
        this.cartModels = cartModels;
    }

    public void addCartModels(NewCartItem model) {
        // Created on the first add, so callers can add items without calling setCartModels first.
        if (cartModels == null) {
            cartModels = new ArrayList<NewCartItem>();
        }
        cartModels.add(model);
    }

}
