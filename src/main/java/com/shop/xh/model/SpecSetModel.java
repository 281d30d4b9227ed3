/*
 * Groups one spec label with two lists of options: detail entries, and selectable entries that
 * track a check flag. The list getters create an empty list on first use, so they never return
 * null, even after a setter stored null. The entry types are inner classes bound to an enclosing
 * SpecSetModel.
 */
package com.shop.xh.model;

import java.io.Serializable;
import java.util.ArrayList;

public class SpecSetModel implements Serializable {
    private String Spec;
    private ArrayList<DetailSpec> detailList;
    private ArrayList<SelectSpec> selectList;

    public ArrayList<SelectSpec> getSelectList() {
        if (selectList == null) {
            selectList = new ArrayList<SelectSpec>();
        }
        return selectList;
    }

    public void setSelectList(ArrayList<SelectSpec> selectList) {
        this.selectList = selectList;
    }

    public void addSelectSpec(SelectSpec element) {
        if (selectList == null) {
            selectList = new ArrayList<SelectSpec>();
        }
        selectList.add(element);
    }

    public String getSpec() {
        return Spec;
    }

    public void setSpec(String spec) {
        Spec = spec;
    }

    /**
     * There is no add method for details, so adding goes through this getter, which returns the
     * live list.
     */
    public ArrayList<DetailSpec> getDetailList() {
        if (detailList == null) {
            detailList = new ArrayList<DetailSpec>();
        }
        return detailList;
    }

    public void setDetailList(ArrayList<DetailSpec> detailList) {
        this.detailList = detailList;
    }

    /**
     * Non-static, so instances are made as outer.new DetailSpec(), and serializing one also writes
     * its enclosing SpecSetModel; SelectSpec behaves the same way.
     */
    public class DetailSpec implements Serializable {
        private String specName;
        private String objectId;

        public String getSpecName() {
            return specName;
        }

        public void setSpecName(String specName) {
            this.specName = specName;
        }

        public String getObjectId() {
            return objectId;
        }

        public void setObjectId(String objectId) {
            this.objectId = objectId;
        }

    }

    public class SelectSpec implements Serializable {
        private String specName;
        private String objectId;
        /**
         * Boxed, so getIsCheck returns null until set, and unboxing it in a condition throws
         * NullPointerException.
         */
        private Boolean isCheck;

        public String getObjectId() {
            return objectId;
        }

        public void setObjectId(String objectId) {
            this.objectId = objectId;
        }

        public String getSpecName() {
            return specName;
        }

        public void setSpecName(String specName) {
            this.specName = specName;
        }

        public Boolean getIsCheck() {
            return isCheck;
        }

        public void setIsCheck(Boolean isCheck) {
            this.isCheck = isCheck;
        }
    }
}
