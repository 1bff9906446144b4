/*
 * Holds one preset as given to its constructor: an id that keeps any subfolder, the bare file
 * name, the file path, per-language display names and tips, the enable and conflicts name lists,
 * an alarm flag and the saved ON or OFF status. Every field is final, but the maps and lists are
 * stored as passed, not copied.
 */
package com.selladex.dlc_manager.client.preset;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * One preset file. The id keeps the subfolder under "preset" ("pvp/hard"), while the file name is
 * the bare stem ("hard").
 */
public class DlcPresetEntry {
    private final String id;
    private final String fileName;
    private final Path path;
    private final Map<String, String> displayName;
    private final Map<String, String> tip;
    private final List<String> enable;
    private final List<String> conflicts;
    private final boolean alarm;
    private final DlcPresetStatus status;

    public DlcPresetEntry(String id, String fileName, Path path, Map<String, String> displayName, Map<String, String> tip,
                          List<String> enable, List<String> conflicts, boolean alarm, DlcPresetStatus status) {
        this.id = id;
        this.fileName = fileName;
        this.path = path;
        this.displayName = displayName;
        this.tip = tip;
        this.enable = enable;
        this.conflicts = conflicts;
        this.alarm = alarm;
        this.status = status;
    }

    public String getFileName() {
        return fileName;
    }
}
