/*
 * Reads a location id and name from JSON, plus a description whose value depends on how its key
 * appears.
 */
package com.welrovel.abcsdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationModel {
    public final long id;
    public final String name;
    public final String description;

    public LocationModel(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getLong("location_id");
        name = jsonObject.getString("location_name");
        // An absent key copies the name into description, while a key present with JSON null gives
        // an empty string.
        if (jsonObject.has("location_description")) {
            if (!jsonObject.isNull("location_description")) {
                description = jsonObject.getString("location_description");
            } else {
                description = "";
            }
        } else {
            description = name;
        }
    }

    private LocationModel() {
        id = 0;
        name = "";
        description = "";
    }

    public static LocationModel empty() {
        return new LocationModel();
    }
}
