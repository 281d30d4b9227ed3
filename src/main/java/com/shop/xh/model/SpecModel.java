/*
 * Holds one type/content pair and converts lists of such pairs to and from JSON arrays.
 * list2JSONArray writes each model as an object with type and content keys. JSONArray2List reads
 * each element back only when it is a HashMap of strings.
 */
package com.shop.xh.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecModel implements Serializable {
    private String type;
    private String content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public static JSONArray list2JSONArray(List<SpecModel> specList) {
        JSONArray array = new JSONArray();
        // A null list throws NullPointerException. A JSONException on one model skips only that
        // model, so the array can be shorter than the list.
        for (SpecModel model : specList) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", model.getType());
                jsonObject.put("content", model.getContent());
                array.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<SpecModel> JSONArray2List(JSONArray array) {
        // A null array throws here, before the try is entered.
        int length = array.length();
        ArrayList<SpecModel> specModels = new ArrayList<SpecModel>();
        try {
            for (int i = 0; i < length; i++) {
                SpecModel specModel = new SpecModel();
                // An element that is not a HashMap, or any other failure, lands in the catch and
                // discards the whole result. Three elements with a bad third give null, not two
                // models.
                HashMap<String, String> object = (HashMap<String, String>) array.get(i);
                specModel.setContent(object.get("content"));
                specModel.setType(object.get("type"));
                specModels.add(specModel);
            }
        } catch (Exception e) {
            specModels = null;
        }
        return specModels;
    }
}
