package com.selladex.dlc_manager.client.preset;

import java.util.Locale;

/**
 * A preset's saved state. The state file stores it as "on" or "off".
 */
public enum DlcPresetStatus {
    ON,
    OFF;

    /**
     * Matches ignoring case and surrounding blanks, so " On " gives ON. Anything else throws
     * IllegalArgumentException.
     */
    public static DlcPresetStatus fromString(String raw) {
        if (raw != null) {
            for (DlcPresetStatus value : values()) {
                if (value.name().equalsIgnoreCase(raw.trim())) {
                    return value;
                }
            }
        }
        throw new IllegalArgumentException("Unknown preset status: " + raw);
    }

    public String toConfigValue() {
        return name().toLowerCase(Locale.ROOT);
    }
}
