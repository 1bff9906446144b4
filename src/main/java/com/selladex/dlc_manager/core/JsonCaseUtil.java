package com.selladex.dlc_manager.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Key lookups that ignore case, so hand-edited files may write "DirectUrl" or "directurl". An
 * exact key always wins over one that only differs in case.
 */
public final class JsonCaseUtil {
    private JsonCaseUtil() {}

    public static JsonElement getIgnoreCase(JsonObject obj, String key) {
        if (obj == null || key == null) return null;
        if (obj.has(key)) return obj.get(key);
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key)) return entry.getValue();
        }
        return null;
    }

    public static boolean hasIgnoreCase(JsonObject obj, String key) {
        if (obj == null || key == null) return false;
        if (obj.has(key)) return true;
        for (String name : obj.keySet()) {
            if (name.equalsIgnoreCase(key)) return true;
        }
        return false;
    }

    public static JsonObject getObjectIgnoreCase(JsonObject obj, String key) {
        JsonElement element = getIgnoreCase(obj, key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    public static JsonArray getArrayIgnoreCase(JsonObject obj, String key) {
        JsonElement element = getIgnoreCase(obj, key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    // A primitive gives its text, so the number 5 reads as "5"; anything else gives null.
    public static String getStringIgnoreCase(JsonObject obj, String key) {
        JsonElement element = getIgnoreCase(obj, key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    public static boolean getBooleanIgnoreCase(JsonObject obj, String key, boolean fallback) {
        JsonElement element = getIgnoreCase(obj, key);
        if (element == null || !element.isJsonPrimitive()) return fallback;
        return element.getAsBoolean();
    }

    // Every key equal to the name ignoring case is removed, not only the first.
    public static void removeIgnoreCase(JsonObject obj, String key) {
        if (obj == null || key == null) return;
        List<String> names = new ArrayList<>();
        for (String name : obj.keySet()) {
            if (name.equalsIgnoreCase(key)) names.add(name);
        }
        for (String name : names) {
            obj.remove(name);
        }
    }

    // "zh-CN " becomes "zh_cn"; null or blank gives null.
    public static String normalizeLangKey(String key) {
        if (key == null || key.isBlank()) return null;
        return key.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }
}
