/*
 * Mutable record of one remote DLC. The constructor fixes the DLC root, base directory and
 * fallback name, and setters fill in download sources, identity, type, flags, dependency and
 * conflict names, nested dependency entries and language maps. List and map fields start as empty
 * immutable collections, so their getters return an empty value until a setter runs; setters store
 * whatever they are given, null included. getTargetPath joins the base directory and the file name
 * hint, and getResolvedDependencyNames merges the named dependencies with the identifiers of
 * nested entries.
 */
package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.core.DlcType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One remote DLC as read from a config under dlcRoot/remote, or from a dependency object nested in
 * one. DlcRemoteLoader fills it; DlcRemoteRuntime reads it to find missing files and write info
 * files.
 */
public class DlcRemoteEntry {
    private Path configPath;
    private final Path dlcRoot;
    private final Path baseDir;
    private final String fallbackName;
    /**
     * Starts empty; setDirectUrl stores one URL, while setDirectUrls replaces the whole list.
     */
    private List<String> directUrls = List.of();
    private String modrinthProjectId;
    private String modrinthVersionId;
    private String curseforgeProjectId;
    private String curseforgeFileId;
    private String downloadPriority;
    private String dlcIdentifier;
    private String fileNameHint;
    private boolean fileNameExplicit;
    /**
     * Null until setType is called.
     */
    private DlcType type;
    private String appliedTargetRaw;
    private boolean inList;
    private boolean hidden;
    private boolean allowEnableByAll;
    private boolean alarm;
    private List<String> dependencyNames = List.of();
    private List<String> conflictNames = List.of();
    /**
     * Nested entries; null elements are skipped when names are resolved.
     */
    private List<DlcRemoteEntry> remoteDependencies = List.of();
    /**
     * Map.of is immutable, so adding to a default map throws UnsupportedOperationException;
     * replace it through the setter instead.
     */
    private Map<String, String> displayNames = Map.of();
    private Map<String, String> tips = Map.of();

    /**
     * Nested dependency entries have no config file of their own, so configPath may stay null.
     */
    public DlcRemoteEntry(Path configPath, Path dlcRoot, Path baseDir, String fallbackName) {
        this.configPath = configPath;
        this.dlcRoot = dlcRoot;
        this.baseDir = baseDir;
        this.fallbackName = fallbackName;
    }

    public Path getConfigPath() {
        return configPath;
    }

    public void setConfigPath(Path configPath) {
        this.configPath = configPath;
    }

    /**
     * Where the DLC's file belongs: baseDir with the file name hint, or null when either is
     * missing.
     */
    public Path getTargetPath() {
        // Example: baseDir "mods" with hint "x.jar" gives "mods/x.jar", while a hint of only
        // blanks gives null.
        if (baseDir == null || fileNameHint == null || fileNameHint.isBlank()) {
            return null;
        }
        return baseDir.resolve(fileNameHint);
    }

    // A blank URL gives an empty list, the same as no URL at all.
    public void setDirectUrl(String directUrl) {
        // List.of gives an immutable one-element list.
        this.directUrls = directUrl == null || directUrl.isBlank() ? List.of() : List.of(directUrl);
    }

    public void setDirectUrls(List<String> directUrls) {
        // Stored as given, without a copy, so later changes by the caller show through here.
        this.directUrls = directUrls;
    }

    public void setModrinthProjectId(String modrinthProjectId) {
        this.modrinthProjectId = modrinthProjectId;
    }

    public void setModrinthVersionId(String modrinthVersionId) {
        this.modrinthVersionId = modrinthVersionId;
    }

    public void setCurseforgeProjectId(String curseforgeProjectId) {
        this.curseforgeProjectId = curseforgeProjectId;
    }

    public void setCurseforgeFileId(String curseforgeFileId) {
        this.curseforgeFileId = curseforgeFileId;
    }

    public void setDownloadPriority(String downloadPriority) {
        this.downloadPriority = downloadPriority;
    }

    public String getDlcIdentifier() {
        return dlcIdentifier;
    }

    public void setDlcIdentifier(String dlcIdentifier) {
        this.dlcIdentifier = dlcIdentifier;
    }

    public String getFileNameHint() {
        return fileNameHint;
    }

    public void setFileNameHint(String fileNameHint) {
        this.fileNameHint = fileNameHint;
    }

    public void setFileNameExplicit(boolean fileNameExplicit) {
        this.fileNameExplicit = fileNameExplicit;
    }

    public DlcType getType() {
        return type;
    }

    public void setType(DlcType type) {
        this.type = type;
    }

    public String getAppliedTargetRaw() {
        return appliedTargetRaw;
    }

    public void setAppliedTargetRaw(String appliedTargetRaw) {
        this.appliedTargetRaw = appliedTargetRaw;
    }

    public boolean isInList() {
        return inList;
    }

    public void setInList(boolean inList) {
        this.inList = inList;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isAllowEnableByAll() {
        return allowEnableByAll;
    }

    public void setAllowEnableByAll(boolean allowEnableByAll) {
        this.allowEnableByAll = allowEnableByAll;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    public List<String> getDependencyNames() {
        return dependencyNames;
    }

    public void setDependencyNames(List<String> dependencyNames) {
        this.dependencyNames = dependencyNames;
    }

    public List<String> getConflictNames() {
        return conflictNames;
    }

    public void setConflictNames(List<String> conflictNames) {
        this.conflictNames = conflictNames;
    }

    public List<DlcRemoteEntry> getRemoteDependencies() {
        return remoteDependencies;
    }

    public void setRemoteDependencies(List<DlcRemoteEntry> remoteDependencies) {
        this.remoteDependencies = remoteDependencies;
    }

    /**
     * The dependency names, then the identifiers of linked entries not named already, each once.
     * For example, names [a] with linked entries b and a give [a, b].
     */
    public List<String> getResolvedDependencyNames() {
        // LinkedHashSet keeps first-seen order and also drops repeats among the names themselves,
        // so [a, a] gives [a].
        Set<String> names = new LinkedHashSet<>(dependencyNames);
        for (DlcRemoteEntry dependency : remoteDependencies) {
            // Null entries and entries whose identifier is null or blank add nothing.
            String identifier = dependency == null ? null : dependency.getDlcIdentifier();
            if (identifier != null && !identifier.isBlank()) {
                names.add(identifier);
            }
        }
        // A fresh ArrayList, so callers may change it without touching this entry.
        return new ArrayList<>(names);
    }

    public Map<String, String> getDisplayNames() {
        return displayNames;
    }

    public void setDisplayNames(Map<String, String> displayNames) {
        this.displayNames = displayNames;
    }

    public Map<String, String> getTips() {
        return tips;
    }

    public void setTips(Map<String, String> tips) {
        this.tips = tips;
    }
}
