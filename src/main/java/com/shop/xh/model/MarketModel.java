/*
 * Plain holder for one market listing's image, name, time, price, order count and month, all
 * stored as Strings behind getters and setters with no validation.
 */
package com.shop.xh.model;

public class MarketModel {
    private String MarketImage;
    private String MarketName;
    private String MarketTime;
    private String MarketPrice;
    /**
     * Order count is text, not a number, so arithmetic on it needs parsing first; any field never
     * set reads as null.
     */
    private String MarketOderCount;
    private String MarketMonth;

    public String getMarketImage() {
        return MarketImage;
    }

    public void setMarketImage(String marketImage) {
        MarketImage = marketImage;
    }

    public String getMarketName() {
        return MarketName;
    }

    public void setMarketName(String marketName) {
        MarketName = marketName;
    }

    public String getMarketTime() {
        return MarketTime;
    }

    public void setMarketTime(String marketTime) {
        MarketTime = marketTime;
    }

    public String getMarketPrice() {
        return MarketPrice;
    }

    public void setMarketPrice(String marketPrice) {
        MarketPrice = marketPrice;
    }

    public String getMarketOderCount() {
        return MarketOderCount;
    }

    public void setMarketOderCount(String marketOderCount) {
        MarketOderCount = marketOderCount;
    }

    public String getMarketMonth() {
        return MarketMonth;
    }

    public void setMarketMonth(String marketMonth) {
        MarketMonth = marketMonth;
    }
}
