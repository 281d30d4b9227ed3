/*
 * Holds one bank card's details and turns a single card, or a list of cards, into org.json objects
 * keyed bankName, subBank, cardNumber and ownerNamer. Both converters read through the getters, so
 * the setters must run first. The cardNumber key is filled from the encodeNumber field and never
 * from cardNumber. Conversion errors come back as null instead of an exception.
 */
package com.shop.xh.model;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankModel implements Serializable {
    private String bankName;
    private String cardNumber;
    private String ownerNamer;
    private String encodeNumber;
    private String subBank;

    public String getEncodeNumber() {
        return encodeNumber;
    }

    public void setEncodeNumber(String encodeNumber) {
        this.encodeNumber = encodeNumber;
    }
    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getOwnerNamer() {
        return ownerNamer;
    }

    public void setOwnerNamer(String ownerNamer) {
        this.ownerNamer = ownerNamer;
    }

    public static JSONArray list2JSONArray(List<BankModel> bankList) {
        // A null or empty list gives null rather than an empty array, so callers must check for
        // null in both the empty and the error case.
        if (bankList == null || bankList.size() == 0) {
            return null;
        } else {
            int bankListSize = bankList.size();
            JSONArray jsonArray = new JSONArray();

            BankModel eachBankModel;
            JSONObject eachObject;
            // One JSONException anywhere discards the whole array. For three cards where the
            // second fails, null is returned, not a one-item array.
            try {
                for (int i = 0; i < bankListSize; i++) {
                    eachObject = new JSONObject();
                    eachBankModel = bankList.get(i);
                    eachObject.put("bankName", eachBankModel.getBankName());
                    eachObject.put("subBank", eachBankModel.getSubBank());
                    eachObject.put("cardNumber", eachBankModel.getEncodeNumber());
                    eachObject.put("ownerNamer", eachBankModel.getOwnerNamer());
                    jsonArray.put(eachObject);
                }
                return jsonArray;

            } catch (JSONException e) {
                return null;
            }
        }


    }

    /**
     * A null bankModel throws NullPointerException at the first getter, and that exception is not
     * caught.
     */
    public static JSONObject toJSONObject(BankModel bankModel) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("bankName", bankModel.getBankName());
            jsonObject.put("cardNumber", bankModel.getEncodeNumber());
            jsonObject.put("ownerNamer", bankModel.getOwnerNamer());
            jsonObject.put("subBank",bankModel.getSubBank());
        } catch (JSONException e) {
            jsonObject = null;
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        // Prints only bankName, cardNumber and ownerNamer; subBank and encodeNumber are left out.
        return "BankModel{" +
            "bankName='" + bankName + '\'' +
            ", cardNumber='" + cardNumber + '\'' +
            ", ownerNamer='" + ownerNamer + '\'' +
            '}';
    }

    public void setSubBank(String subBank){this.subBank = subBank;}

    public String getSubBank(){return this.subBank;}
}
