/*
 * Reads typed fields from a Gson JsonObject without throwing. Each getter returns its default when
 * the object is null, the key is absent, the value is JSON null or the conversion throws.
 * hasRequired checks only that keys are present and not JSON null, not their type or content.
 */
package com.belvevik.game.server;

import com.google.gson.JsonObject;

/**
 * 消息解析工具类 — 封装 JsonObject 字段的安全提取
 */
public class MessageUtils {

    public static String getString(JsonObject data, String key, String defaultValue) {
        if (data != null && data.has(key) && !data.get(key).isJsonNull()) {
            try {
                // Gson's getAsString turns numbers and booleans into their text, so a playerName
                // of 5 reads as "5".
                return data.get(key).getAsString();
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static String getString(JsonObject data, String key) {
        return getString(data, key, null);
    }

    public static float getFloat(JsonObject data, String key, float defaultValue) {
        if (data != null && data.has(key) && !data.get(key).isJsonNull()) {
            try {
                // A numeric string such as "1.5" converts as well; text like "abc" throws inside
                // Gson and the default is returned.
                return data.get(key).getAsFloat();
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static int getInt(JsonObject data, String key, int defaultValue) {
        if (data != null && data.has(key) && !data.get(key).isJsonNull()) {
            try {
                return data.get(key).getAsInt();
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static boolean getBoolean(JsonObject data, String key, boolean defaultValue) {
        if (data != null && data.has(key) && !data.get(key).isJsonNull()) {
            try {
                return data.get(key).getAsBoolean();
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static boolean hasRequired(JsonObject data, String... keys) {
        if (data == null) return false;
        for (String key : keys) {
            // An empty string or a value of the wrong type still passes; only an absent key or
            // JSON null fails, and with no keys given the result is true.
            if (!data.has(key) || data.get(key).isJsonNull()) return false;
        }
        return true;
    }
}
