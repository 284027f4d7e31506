package com.evrovan.health.utils;

import org.json.JSONObject;

import java.util.Map;

public class MapToJson {

    public static JSONObject toJsonObject(Map<String, ?> map) {
        return new JSONObject(map);
    }
}
