/*
 * Plain holder for one client row: logo, name, time, price and shop name, each kept as a String
 * with a getter and setter and no checks.
 */
package com.shop.xh.model;

public class ClientModel {
    private String ClientLogo;
    private String ClientName;
    private String ClientTime;
    /**
     * Price is text, so any sum or sort needs parsing by the caller; an unset field reads as null.
     */
    private String ClientPrice;
    private String ClientShopName;

    public String getClientLogo() {
        return ClientLogo;
    }

    public void setClientLogo(String clientLogo) {
        ClientLogo = clientLogo;
    }

    public String getClientName() {
        return ClientName;
    }

    public void setClientName(String clientName) {
        ClientName = clientName;
    }

    public String getClientTime() {
        return ClientTime;
    }

    public void setClientTime(String clientTime) {
        ClientTime = clientTime;
    }

    public String getClientPrice() {
        return ClientPrice;
    }

    public void setClientPrice(String clientPrice) {
        ClientPrice = clientPrice;
    }

    public String getClientShopName() {
        return ClientShopName;
    }

    public void setClientShopName(String clientShopName) {
        ClientShopName = clientShopName;
    }
}
