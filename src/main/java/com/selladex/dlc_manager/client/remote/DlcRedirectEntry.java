/*
 * Mutable holder for one redirect config: setters store the config path, redirect URL, available
 * text and fallback name, while each entry builds its three language maps once and hands them out
 * by reference.
 */
package com.selladex.dlc_manager.client.remote;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * One redirect config from remote/redirect. The language maps are live: DlcRedirectLoader fills
 * them through the getters.
 */
public class DlcRedirectEntry {
    private Path configPath;
    private String redirectUrl;
    private String available;
    private String fallbackName;
    /**
     * Final, so a map returned by a getter stays the one this entry keeps; as a HashMap it keeps
     * one value per key, and a repeated key overwrites the earlier value.
     */
    private final Map<String, String> displayNames = new HashMap<>();
    private final Map<String, String> notices = new HashMap<>();
    private final Map<String, String> tips = new HashMap<>();

    public void setConfigPath(Path configPath) {
        this.configPath = configPath;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public void setAvailable(String available) {
        this.available = available;
    }

    public void setFallbackName(String fallbackName) {
        this.fallbackName = fallbackName;
    }

    public Map<String, String> getDisplayNames() {
        return displayNames;
    }

    public Map<String, String> getNotices() {
        return notices;
    }

    public Map<String, String> getTips() {
        return tips;
    }
}
