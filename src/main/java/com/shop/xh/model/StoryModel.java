/*
 * Serializable, so entries can be passed between screens as Intent extras. Each field is plain
 * storage behind a getter and setter, and nothing enforces which of text and image is set.
 */
package com.shop.xh.model;

import java.io.Serializable;

/**
 * 图文详情的一项：文字或图片（网络地址或本地路径）
 */
public class StoryModel implements Serializable {
    private String objectId;
    private String text;
    private String image;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
