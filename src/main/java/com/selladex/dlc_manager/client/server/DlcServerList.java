/*
 * Keeps one process-wide list of server entries and the key of the last selected entry, stored as
 * pretty-printed JSON with "servers" and "lastSelected" fields. load replaces the in-memory state
 * from disk, and save writes it back. Changes made through the setters stay in memory until save
 * runs.
 */
package com.selladex.dlc_manager.client.server;

import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DlcServerList {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static Path configPath;
	private static List<DlcServerEntry> entries = new ArrayList<>();
	private static class DlcServerListData {
		List<DlcServerEntry> servers;
		String lastSelected;
	}

	public static void load() {
		Path configDir = CrossPlatformRuntime.configDir().resolve("dlc_manager");
		Json5Util.migrateLegacy(configDir.resolve("servers.json"), GSON);
		configPath = Json5Util.resolveConfigPath(configDir, "servers");
		// State is reset before the existence check, so reloading without a file clears earlier
		// entries.
		entries = new ArrayList<>();
		lastSelectedKey = null;
		if (!Files.exists(configPath)) return;
		try {
			JsonElement element = Json5Util.readElement(configPath);
			if (element == null) return;
			DlcServerListData data = GSON.fromJson(element, DlcServerListData.class);
			if (data != null && data.servers != null) {
				entries.addAll(data.servers);
				lastSelectedKey = data.lastSelected;
			}
		}
		catch (Exception ignored) {}
	}

	public static void save() {
		// save resolves the path the same way as load, so it works even if load never ran.
		if (configPath == null) {
			Path configDir = CrossPlatformRuntime.configDir().resolve("dlc_manager");
			Json5Util.migrateLegacy(configDir.resolve("servers.json"), GSON);
			configPath = Json5Util.resolveConfigPath(configDir, "servers");
		}
		try {
			Files.createDirectories(configPath.getParent());
			try (Writer writer = Files.newBufferedWriter(configPath)) {
				DlcServerListData data = new DlcServerListData();
				data.servers = entries;
				data.lastSelected = lastSelectedKey;
				GSON.toJson(data, writer);
			}
		}
		catch (IOException ignored) {}
	}

	private static String lastSelectedKey;
	/**
	 * The view follows later add and remove calls, but not setEntries, which swaps in a new list.
	 */
	public static List<DlcServerEntry> getEntries() { return Collections.unmodifiableList(entries); }
	public static void setEntries(List<DlcServerEntry> newEntries) {
		entries = new ArrayList<>(newEntries == null ? List.of() : newEntries);
	}
	public static void addEntry(DlcServerEntry entry) {
		if (entry == null) return;
		entries.add(entry);
	}
	public static void removeEntry(String key) {
		if (key == null || key.isBlank()) return;
		// Removes every entry with a matching key and skips null entries.
		entries.removeIf(e -> e != null && key.equals(e.getKey()));
	}

	public static String getLastSelectedKey() { return lastSelectedKey; }
	public static void setLastSelectedKey(String key) {
		lastSelectedKey = key;
	}
}
