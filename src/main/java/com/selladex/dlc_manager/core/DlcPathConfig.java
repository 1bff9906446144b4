/*
 * Keeps the mod's client and server settings in static fields that other code reads through
 * getters and changes through setters, with a JSON5 file on disk as the stored copy. Each load
 * first resets every field to its default, reads the file section by section through readSection
 * and per-key reader maps, and then writes a default file if none exists. Both files share the
 * path, download and several ui fields, so a later load of one file replaces values that an
 * earlier load of the other had set. Path getters split comma-separated text into absolute paths,
 * and tacz entries are resolved under the DLC roots.
 */
package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

public class DlcPathConfig {
	public static final String MOD_ID = "dlc_manager";
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String CONFIG_DIR = "dlc_manager";
	private static final String CONFIG_NAME = "config";
	/**
	 * Base file name of the server settings; saving appends ".json5", while the legacy lookup
	 * appends ".json".
	 */
	private static final String CONFIG_SERVER_NAME = "config-server";

	public static final String DEFAULT_DLC_ROOT = "DLC";
	public static final String DEFAULT_TACZ_DLC_ROOT = "tacz";
	public static final String DEFAULT_RESOURCEPACK_ROOT = "resourcepacks";
	public static final String DEFAULT_DATAPACK_ROOT = "datapacks";
	public static final boolean DEFAULT_ENABLE_ALL_SHOWN = true;
	public static final boolean DEFAULT_CONFIG_BUTTON_SHOWN = false;
	public static final boolean DEFAULT_U_BUTTON_SHOWN = true;
	public static final boolean DEFAULT_UPDATE_MANAGER_ON = true;
	public static final boolean DEFAULT_SELF_UPDATE_AUTO_CHECK_ON = true;
	public static final boolean DEFAULT_PRESET_FUNC_ON = true;
	public static final boolean DEFAULT_SERVER_SUPPORT = true;
	/**
	 * Also the value clampInt substitutes when a requested server port is outside 1 to 65535.
	 */
	public static final int DEFAULT_SERVER_PORT = 29690;
	public static final String DEFAULT_SERVER_PASSWORD = "";
	public static final String DEFAULT_RCON_HOST = "";
	public static final int DEFAULT_RCON_PORT = 25575;
	public static final String DEFAULT_RCON_PASSWORD = "";
	public static final String DEFAULT_TITLE_ANCHOR = "auto";
	public static final int DEFAULT_TITLE_OFFSET_X = 0;
	public static final int DEFAULT_TITLE_OFFSET_Y = 0;
	public static final int DEFAULT_MAX_CONCURRENT_DOWNLOADS = 5;
	public static final int DEFAULT_MAX_SEGMENTS_PER_FILE = 4;
	/**
	 * Stored in megabytes; getMinSegmentBytes turns the default of 20 into 20 * 1024 * 1024 =
	 * 20971520 bytes.
	 */
	public static final int DEFAULT_MIN_SEGMENT_MB = 20;
	public static final int DEFAULT_MAX_RETRY = 5;
	public static final int DEFAULT_CONNECT_TIMEOUT_SECONDS = 10;
	public static final int DEFAULT_TASK_TIMEOUT_SECONDS = 60;
	/**
	 * Zero is the default, and the setters and readers never store a value below zero.
	 */
	public static final int DEFAULT_TITLE_WIDTH = 0;
	public static final int DEFAULT_TITLE_HEIGHT = 0;
	public static final String DEFAULT_MODPACK_URL = "";
	public static final String DEFAULT_UPDATE_GITHUB_REPO_URL = "";

	private static String dlcRoot = DEFAULT_DLC_ROOT;
	private static String taczRoot = DEFAULT_TACZ_DLC_ROOT;
	private static String resourcepackRoot = DEFAULT_RESOURCEPACK_ROOT;
	private static String datapackRoot = DEFAULT_DATAPACK_ROOT;

	private static boolean enableAllButtonShown = DEFAULT_ENABLE_ALL_SHOWN;
	private static boolean configButtonShown = DEFAULT_CONFIG_BUTTON_SHOWN;
	private static boolean uButtonShown = DEFAULT_U_BUTTON_SHOWN;
	private static boolean updateManagerOn = DEFAULT_UPDATE_MANAGER_ON;
	private static boolean selfUpdateAutoCheckOn = DEFAULT_SELF_UPDATE_AUTO_CHECK_ON;
	private static boolean presetFuncOn = DEFAULT_PRESET_FUNC_ON;
	/**
	 * Two separate flags share one default: the client file stores this one under
	 * "ui.serverSupport", and the server file stores the next one under "server.serverSupport".
	 */
	private static boolean serverSupportClient = DEFAULT_SERVER_SUPPORT;
	private static boolean serverSupportServer = DEFAULT_SERVER_SUPPORT;
	private static int serverPort = DEFAULT_SERVER_PORT;
	private static String serverPassword = DEFAULT_SERVER_PASSWORD;
	private static String serverRconHost = DEFAULT_RCON_HOST;
	private static int serverRconPort = DEFAULT_RCON_PORT;
	private static String serverRconPassword = DEFAULT_RCON_PASSWORD;

	private static String titleAnchor = DEFAULT_TITLE_ANCHOR;
	private static int titleOffsetX = DEFAULT_TITLE_OFFSET_X;
	private static int titleOffsetY = DEFAULT_TITLE_OFFSET_Y;
	private static int titleWidth = DEFAULT_TITLE_WIDTH;
	private static int titleHeight = DEFAULT_TITLE_HEIGHT;

	/**
	 * The client and server URLs are kept apart because both files use the same key names
	 * "modpackUrl" and "updateGithubRepo" in different sections.
	 */
	private static String modpackUrlClient = DEFAULT_MODPACK_URL;
	private static String updateGithubRepoClient = DEFAULT_UPDATE_GITHUB_REPO_URL;
	private static String modpackUrlServer = DEFAULT_MODPACK_URL;
	private static String updateGithubRepoServer = DEFAULT_UPDATE_GITHUB_REPO_URL;

	/**
	 * Download limits are held in the units the file uses, megabytes and seconds; the getters
	 * convert them to bytes and milliseconds.
	 */
	private static int maxConcurrentDownloads = DEFAULT_MAX_CONCURRENT_DOWNLOADS;
	private static int maxSegmentsPerFile = DEFAULT_MAX_SEGMENTS_PER_FILE;
	private static int minSegmentMb = DEFAULT_MIN_SEGMENT_MB;
	private static int maxRetryCount = DEFAULT_MAX_RETRY;
	private static int connectTimeoutSeconds = DEFAULT_CONNECT_TIMEOUT_SECONDS;
	private static int taskTimeoutSeconds = DEFAULT_TASK_TIMEOUT_SECONDS;

	public static void load() {
		loadClient();
	}

	/**
	 * Loading must come before the existence check, because when the file is missing the
	 * just-reset default values are what gets written out.
	 */
	public static void loadClient() {
		loadClientFromDisk();
		ensureClientConfigFile();
	}

	public static void loadServer() {
		loadServerFromDisk();
		ensureServerConfigFile();
	}

	public static void save() {
		saveClient();
	}

	public static void saveClient() {
		saveClientToDisk();
	}

	public static void saveServer() {
		saveServerToDisk();
	}

	/**
	 * Produces the same sections and keys as the server file on disk, so applyServerConfigJson can
	 * read the result back with the same reader maps.
	 */
	public static JsonObject buildServerConfigJson() {
		JsonObject root = new JsonObject();
		writeServer(root);
		writeServerUi(root);
		writePaths(root);
		writeDownloads(root);
		return root;
	}

	/**
	 * Unlike a disk load, no reset happens first, so any key missing from root leaves the current
	 * field value unchanged.
	 */
	public static void applyServerConfigJson(JsonObject root) {
		if (root == null) {
			return;
		}
		readSection(root, "server", buildServerReaders());
		readSection(root, "ui", buildServerUiReaders());
		readSection(root, "paths", buildPathReaders());
		readSection(root, "downloads", buildDownloadReaders());
	}

	/**
	 * get(0) cannot fail, because resolvePaths adds the default entry whenever parsing yields no
	 * paths.
	 */
	public static Path getDlcRoot() {
		return getDlcRoots().get(0);
	}

	/**
	 * The first entry is either the first existing match under a DLC root or the entry resolved
	 * under the first DLC root.
	 */
	public static Path getTaczRoot() {
		return getTaczDlcRoots().get(0);
	}

	public static Path getResourcepackRoot() {
		return getResourcepackRoots().get(0);
	}

	public static Path getDatapackRoot() {
		return getDatapackRoots().get(0);
	}

	public static List<Path> getDlcRoots() {
		return resolvePaths(getDlcRootRaw(), DEFAULT_DLC_ROOT);
	}

	public static List<Path> getTaczDlcRoots() {
		return resolvePathsRelativeToDlc(getTaczRootRaw(), DEFAULT_TACZ_DLC_ROOT);
	}

	public static List<Path> getResourcepackRoots() {
		return resolvePaths(getResourcepackRootRaw(), DEFAULT_RESOURCEPACK_ROOT);
	}

	public static List<Path> getDatapackRoots() {
		return resolvePaths(getDatapackRootRaw(), DEFAULT_DATAPACK_ROOT);
	}

	/**
	 * Returns the configured text before it is split or resolved; a null or blank value reads as
	 * the default name.
	 */
	public static String getDlcRootRaw() {
		return stringOrDefault(dlcRoot, DEFAULT_DLC_ROOT);
	}

	public static String getTaczRootRaw() {
		return stringOrDefault(taczRoot, DEFAULT_TACZ_DLC_ROOT);
	}

	public static String getResourcepackRootRaw() {
		return stringOrDefault(resourcepackRoot, DEFAULT_RESOURCEPACK_ROOT);
	}

	public static String getDatapackRootRaw() {
		return stringOrDefault(datapackRoot, DEFAULT_DATAPACK_ROOT);
	}

	public static boolean isEnableAllButtonShown() {
		return enableAllButtonShown;
	}

	public static boolean isConfigButtonShown() {
		return configButtonShown;
	}

	public static boolean isUButtomShown() {
		return uButtonShown;
	}

	public static boolean isUpdateManagerOn() {
		return updateManagerOn;
	}

	public static boolean isSelfUpdateAutoCheckOn() {
		return selfUpdateAutoCheckOn;
	}

	public static boolean isPresetFuncOn() {
		return presetFuncOn;
	}

	/**
	 * Reads the client-side flag; isServerSupportOnServer reads the flag loaded from the server
	 * file.
	 */
	public static boolean isServerSupportOn() {
		return serverSupportClient;
	}

	public static boolean isServerSupportOnServer() {
		return serverSupportServer;
	}

	public static int getServerPort() {
		return serverPort;
	}

	public static String getServerPassword() {
		return serverPassword;
	}

	public static String getServerRconHost() {
		return serverRconHost;
	}

	public static int getServerRconPort() {
		return serverRconPort;
	}

	public static String getServerRconPassword() {
		return serverRconPassword;
	}
	public static String getTitleAnchor() {
		return titleAnchor;
	}

	public static int getTitleOffsetX() {
		return titleOffsetX;
	}

	public static int getTitleOffsetY() {
		return titleOffsetY;
	}

	public static int getTitleWidth() {
		return titleWidth;
	}

	public static int getTitleHeight() {
		return titleHeight;
	}

	/**
	 * The URL getters turn null into an empty string, so callers can test with isEmpty without a
	 * null check.
	 */
	public static String getModpackUrl() {
		return modpackUrlClient == null ? "" : modpackUrlClient;
	}

	public static String getUpdateGithubRepoUrl() {
		return updateGithubRepoClient == null ? "" : updateGithubRepoClient;
	}

	public static String getServerModpackUrl() {
		return modpackUrlServer == null ? "" : modpackUrlServer;
	}

	public static String getServerUpdateGithubRepoUrl() {
		return updateGithubRepoServer == null ? "" : updateGithubRepoServer;
	}

	/**
	 * Returns {x, y}. An anchor of null, blank or "auto" keeps the caller's default position. Any
	 * other text is trimmed and lower-cased, and its spaces become underscores, so "Top Left"
	 * matches "top_left". For an 800x600 screen and a 200x20 button, "bottom_right" gives (600,
	 * 580), and "center" gives (300, 290). The offsets are then added in every case.
	 */
	public static int[] computeTitleButtonPosition(int screenWidth, int screenHeight, int buttonWidth, int buttonHeight, int defaultX, int defaultY) {
			String anchor = getTitleAnchor();
			int offsetX = getTitleOffsetX();
			int offsetY = getTitleOffsetY();
			if (anchor == null || anchor.isBlank() || "auto".equalsIgnoreCase(anchor)) {
				return new int[] {defaultX + offsetX, defaultY + offsetY};
			}
			String normalized = anchor.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
			int x;
			int y;
			switch (normalized) {
				case "top_left", "topleft", "top-left" -> {
					x = 0;
					y = 0;
				}
				case "top", "top_center", "topcenter" -> {
					// Integer division drops the remainder: for a 801-wide screen and a 200-wide
					// button, x is 601 / 2 = 300.
					x = (screenWidth - buttonWidth) / 2;
					y = 0;
				}
				case "top_right", "topright", "top-right" -> {
					x = screenWidth - buttonWidth;
					y = 0;
				}
				case "left", "center_left", "centerleft" -> {
					x = 0;
					y = (screenHeight - buttonHeight) / 2;
				}
				case "center", "middle" -> {
					x = (screenWidth - buttonWidth) / 2;
					y = (screenHeight - buttonHeight) / 2;
				}
				case "right", "center_right", "centerright" -> {
					x = screenWidth - buttonWidth;
					y = (screenHeight - buttonHeight) / 2;
				}
				case "bottom_left", "bottomleft", "bottom-left" -> {
					x = 0;
					y = screenHeight - buttonHeight;
				}
				case "bottom", "bottom_center", "bottomcenter" -> {
					x = (screenWidth - buttonWidth) / 2;
					y = screenHeight - buttonHeight;
				}
				case "bottom_right", "bottomright", "bottom-right" -> {
					x = screenWidth - buttonWidth;
					y = screenHeight - buttonHeight;
				}
				// An unrecognised anchor falls back to the caller's default position, the same
				// result as "auto".
				default -> {
					x = defaultX;
					y = defaultY;
				}
			}
			return new int[] {x + offsetX, y + offsetY};
	}

	/**
	 * Values below 1 give the default instead of being used; the setters and readers keep the
	 * field at 1 or more, so this only guards the stored state.
	 */
	public static int getMaxConcurrentDownloads() {
		int value = maxConcurrentDownloads;
		if (value < 1) {
			return DEFAULT_MAX_CONCURRENT_DOWNLOADS;
		}
		return value;
	}

	public static int getMaxSegmentsPerFile() {
		int value = maxSegmentsPerFile;
		if (value < 1) {
			return DEFAULT_MAX_SEGMENTS_PER_FILE;
		}
		return value;
	}

	public static long getMinSegmentBytes() {
		int value = minSegmentMb;
		if (value < 1) {
			value = DEFAULT_MIN_SEGMENT_MB;
		}
		// Casting to long before multiplying keeps large megabyte counts from overflowing int.
		return (long) value * 1024L * 1024L;
	}

	public static int getMaxRetryCount() {
		int value = maxRetryCount;
		if (value < 1) {
			return DEFAULT_MAX_RETRY;
		}
		return value;
	}

	public static int getConnectTimeoutMs() {
		int value = connectTimeoutSeconds;
		if (value < 1) {
			value = DEFAULT_CONNECT_TIMEOUT_SECONDS;
		}
		// Converted to milliseconds in int: the default of 10 seconds becomes 10000.
		return value * 1000;
	}

	public static int getTaskTimeoutMs() {
		int value = taskTimeoutSeconds;
		if (value < 1) {
			value = DEFAULT_TASK_TIMEOUT_SECONDS;
		}
		return value * 1000;
	}

	/**
	 * A null argument keeps the previous value; a blank one is stored, but the getters then treat
	 * it as the default name.
	 */
	public static void setDlcRoot(String value) {
		if (value != null) {
			dlcRoot = value;
		}
	}

	public static void setTaczRoot(String value) {
		if (value != null) {
			taczRoot = value;
		}
	}

	public static void setResourcepackRoot(String value) {
		if (value != null) {
			resourcepackRoot = value;
		}
	}

	public static void setDatapackRoot(String value) {
		if (value != null) {
			datapackRoot = value;
		}
	}

	public static void setEnableAllButtonShown(boolean value) {
		enableAllButtonShown = value;
	}

	public static void setConfigButtonShown(boolean value) {
		configButtonShown = value;
	}

	public static void setUButtomShown(boolean value) {
		uButtonShown = value;
	}

	public static void setUpdateManagerOn(boolean value) {
		updateManagerOn = value;
	}

	public static void setSelfUpdateAutoCheckOn(boolean value) {
		selfUpdateAutoCheckOn = value;
	}

	public static void setPresetFuncOn(boolean value) {
		presetFuncOn = value;
	}

	public static void setServerSupportOn(boolean value) {
		serverSupportClient = value;
	}

	public static void setServerSupportOnServer(boolean value) {
		serverSupportServer = value;
	}

	public static void setServerPort(int value) {
		// Out-of-range ports are replaced by the default, not moved to the nearest bound: both 0
		// and 70000 become 29690.
		serverPort = clampInt(value, 1, 65535, DEFAULT_SERVER_PORT);
	}

	public static void setServerPassword(String value) {
		serverPassword = value == null ? "" : value;
	}

	public static void setServerRconHost(String value) {
		serverRconHost = value == null ? "" : value;
	}

	public static void setServerRconPort(int value) {
		serverRconPort = clampInt(value, 1, 65535, DEFAULT_RCON_PORT);
	}

	public static void setServerRconPassword(String value) {
		serverRconPassword = value == null ? "" : value;
	}



	public static void setTitleAnchor(String value) {
		// Only null is replaced; any other text is stored as given and interpreted later by
		// computeTitleButtonPosition.
		titleAnchor = value == null ? DEFAULT_TITLE_ANCHOR : value;
	}

	public static void setTitleOffsetX(int value) {
		titleOffsetX = value;
	}

	public static void setTitleOffsetY(int value) {
		titleOffsetY = value;
	}

	public static void setTitleWidth(int value) {
		// Negative sizes are stored as 0.
		titleWidth = Math.max(0, value);
	}

	public static void setTitleHeight(int value) {
		titleHeight = Math.max(0, value);
	}

	public static void setModpackUrl(String value) {
		modpackUrlClient = value == null ? "" : value;
	}

	public static void setUpdateGithubRepoUrl(String value) {
		updateGithubRepoClient = value == null ? "" : value;
	}

	public static void setServerModpackUrl(String value) {
		modpackUrlServer = value == null ? "" : value;
	}

	public static void setServerUpdateGithubRepoUrl(String value) {
		updateGithubRepoServer = value == null ? "" : value;
	}

	public static void setMaxConcurrentDownloads(int value) {
		// Values below 1 are raised to 1 and not replaced with the default, so 0 becomes 1.
		maxConcurrentDownloads = Math.max(1, value);
	}

	public static void setMaxSegmentsPerFile(int value) {
		maxSegmentsPerFile = Math.max(1, value);
	}

	/**
	 * Examples: 1 byte and 1048576 bytes both give 1 MB, 1048577 bytes gives 2 MB, and 0 or a
	 * negative value gives 1 MB.
	 */
	public static void setMinSegmentBytes(long value) {
		// bytes are rounded up to whole megabytes, at least one
		long mb = Math.max(1L, (value + (1024L * 1024L - 1L)) / (1024L * 1024L));
		// The min with Integer.MAX_VALUE keeps the narrowing cast from wrapping to a negative
		// number.
		minSegmentMb = (int) Math.min(Integer.MAX_VALUE, mb);
	}

	public static void setMaxRetryCount(int value) {
		maxRetryCount = Math.max(1, value);
	}

	public static void setConnectTimeoutMs(int value) {
		// The division rounds up to whole seconds: 1500 ms is stored as 2 seconds, and 0 or a
		// negative value as 1 second.
		connectTimeoutSeconds = Math.max(1, (int) Math.ceil(value / 1000.0));
	}

	public static void setTaskTimeoutMs(int value) {
		taskTimeoutSeconds = Math.max(1, (int) Math.ceil(value / 1000.0));
	}

	/**
	 * Called before each load so that keys missing from the file end up at their defaults instead
	 * of keeping values from an earlier load.
	 */
	private static void resetDefaults() {
		dlcRoot = DEFAULT_DLC_ROOT;
		taczRoot = DEFAULT_TACZ_DLC_ROOT;
		resourcepackRoot = DEFAULT_RESOURCEPACK_ROOT;
		datapackRoot = DEFAULT_DATAPACK_ROOT;
		enableAllButtonShown = DEFAULT_ENABLE_ALL_SHOWN;
		configButtonShown = DEFAULT_CONFIG_BUTTON_SHOWN;
		uButtonShown = DEFAULT_U_BUTTON_SHOWN;
		updateManagerOn = DEFAULT_UPDATE_MANAGER_ON;
		selfUpdateAutoCheckOn = DEFAULT_SELF_UPDATE_AUTO_CHECK_ON;
		presetFuncOn = DEFAULT_PRESET_FUNC_ON;
		serverSupportClient = DEFAULT_SERVER_SUPPORT;
		serverSupportServer = DEFAULT_SERVER_SUPPORT;
		serverPort = DEFAULT_SERVER_PORT;
		serverPassword = DEFAULT_SERVER_PASSWORD;
		serverRconHost = DEFAULT_RCON_HOST;
		serverRconPort = DEFAULT_RCON_PORT;
		serverRconPassword = DEFAULT_RCON_PASSWORD;
		titleAnchor = DEFAULT_TITLE_ANCHOR;
		titleOffsetX = DEFAULT_TITLE_OFFSET_X;
		titleOffsetY = DEFAULT_TITLE_OFFSET_Y;
		titleWidth = DEFAULT_TITLE_WIDTH;
		titleHeight = DEFAULT_TITLE_HEIGHT;
		modpackUrlClient = DEFAULT_MODPACK_URL;
		updateGithubRepoClient = DEFAULT_UPDATE_GITHUB_REPO_URL;
		modpackUrlServer = DEFAULT_MODPACK_URL;
		updateGithubRepoServer = DEFAULT_UPDATE_GITHUB_REPO_URL;
		maxConcurrentDownloads = DEFAULT_MAX_CONCURRENT_DOWNLOADS;
		maxSegmentsPerFile = DEFAULT_MAX_SEGMENTS_PER_FILE;
		minSegmentMb = DEFAULT_MIN_SEGMENT_MB;
		maxRetryCount = DEFAULT_MAX_RETRY;
		connectTimeoutSeconds = DEFAULT_CONNECT_TIMEOUT_SECONDS;
		taskTimeoutSeconds = DEFAULT_TASK_TIMEOUT_SECONDS;
	}

	private static void loadClientFromDisk() {
		resetDefaults();
		Path configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR);
		Path jsonPath = Json5Util.resolveConfigPath(configDir, CONFIG_NAME);
		// The path that is loaded is the one migrateLegacy returns for the legacy ".json" file,
		// and it is only read when that path exists.
		jsonPath = Json5Util.migrateLegacy(configDir.resolve(CONFIG_NAME + ".json"), GSON);
		if (Files.exists(jsonPath)) {
			loadFromJson(jsonPath);
		}
	}

	private static void loadServerFromDisk() {
		resetDefaults();
		Path configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR);
		Path serverPath = Json5Util.resolveConfigPath(configDir, CONFIG_SERVER_NAME);
		serverPath = Json5Util.migrateLegacy(configDir.resolve(CONFIG_SERVER_NAME + ".json"), GSON);
		if (Files.exists(serverPath)) {
			loadFromServerJson(serverPath);
		}
	}

	/**
	 * Only the paths, ui and downloads sections are read from the client file; a null root leaves
	 * the fields at the defaults that were just reset.
	 */
	private static void loadFromJson(Path jsonPath) {
		JsonObject root = Json5Util.readObject(jsonPath);
		if (root == null) {
			return;
		}
		readSection(root, "paths", buildPathReaders());
		readSection(root, "ui", buildUiReaders());
		readSection(root, "downloads", buildDownloadReaders());
	}

	/**
	 * The server file has a server section and a reduced ui section, and it shares the paths and
	 * downloads readers with the client file.
	 */
	private static void loadFromServerJson(Path jsonPath) {
		JsonObject root = Json5Util.readObject(jsonPath);
		if (root == null) {
			return;
		}
		readSection(root, "server", buildServerReaders());
		readSection(root, "ui", buildServerUiReaders());
		readSection(root, "paths", buildPathReaders());
		readSection(root, "downloads", buildDownloadReaders());
	}

	/**
	 * Migration runs before the check, and the file is written only when no config path is found,
	 * so an existing file is never rewritten here.
	 */
	private static void ensureClientConfigFile() {
		Path configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR);
		Path jsonPath = Json5Util.resolveConfigPath(configDir, CONFIG_NAME);
		Json5Util.migrateLegacy(configDir.resolve(CONFIG_NAME + ".json"), GSON);
		if (Files.exists(jsonPath)) {
			return;
		}
		saveClientToDisk();
	}

	private static void ensureServerConfigFile() {
		Path configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR);
		Path serverPath = Json5Util.resolveConfigPath(configDir, CONFIG_SERVER_NAME);
		Json5Util.migrateLegacy(configDir.resolve(CONFIG_SERVER_NAME + ".json"), GSON);
		if (Files.exists(serverPath)) {
			return;
		}
		saveServerToDisk();
	}

	private static void saveClientToDisk() {
		Path configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR);
		// Saving always targets the ".json5" name, whatever name the load used.
		Path jsonPath = configDir.resolve(CONFIG_NAME + ".json5");
		try {
			// If the directory cannot be created, the save is skipped without any error reaching
			// the caller.
			Files.createDirectories(configDir);
		} catch (IOException ignored) {
			return;
		}
		JsonObject root = new JsonObject();
		writePaths(root);
		writeUi(root);
		writeDownloads(root);
		writeJson(root, jsonPath);
	}

	private static void saveServerToDisk() {
		Path configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR);
		Path serverPath = configDir.resolve(CONFIG_SERVER_NAME + ".json5");
		try {
			Files.createDirectories(configDir);
		} catch (IOException ignored) {
			return;
		}
		JsonObject root = new JsonObject();
		writeServer(root);
		writeServerUi(root);
		writePaths(root);
		writeDownloads(root);
		writeJson(root, serverPath);
	}

	private static void writeJson(JsonObject root, Path path) {
		// newBufferedWriter with no options creates or truncates the file, and write errors are
		// swallowed, so callers cannot tell if the save failed.
		try (Writer writer = Files.newBufferedWriter(path)) {
			GSON.toJson(root, writer);
		} catch (IOException ignored) {
		}
	}

	/**
	 * Writes the raw strings as stored, so comma-separated lists and relative names keep their
	 * original form.
	 */
	private static void writePaths(JsonObject root) {
		JsonObject obj = new JsonObject();
		obj.addProperty("dlcRoot", dlcRoot);
		obj.addProperty("taczRoot", taczRoot);
		obj.addProperty("resourcepackRoot", resourcepackRoot);
		obj.addProperty("datapackRoot", datapackRoot);
		root.add("paths", obj);
	}

	/**
	 * Key names must match the keys in buildUiReaders exactly, including "isUButtomShown", or a
	 * saved value will not load back.
	 */
	private static void writeUi(JsonObject root) {
		JsonObject obj = new JsonObject();
		obj.addProperty("isEnableAllButtonShown", enableAllButtonShown);
		obj.addProperty("isConfigButtonShown", configButtonShown);
		obj.addProperty("isUButtomShown", uButtonShown);
		obj.addProperty("isUpdateManagerOn", updateManagerOn);
		obj.addProperty("isSelfUpdateAutoCheckOn", selfUpdateAutoCheckOn);
		obj.addProperty("isPresetFuncOn", presetFuncOn);
		obj.addProperty("serverSupport", serverSupportClient);
		obj.addProperty("titleAnchor", titleAnchor);
		obj.addProperty("titleOffsetX", titleOffsetX);
		obj.addProperty("titleOffsetY", titleOffsetY);
		obj.addProperty("titleWidth", titleWidth);
		obj.addProperty("titleHeight", titleHeight);
		obj.addProperty("modpackUrl", modpackUrlClient);
		obj.addProperty("updateGithubRepo", updateGithubRepoClient);
		root.add("ui", obj);
	}

	/**
	 * Only four flags go into the server file; title placement, the other buttons and the client
	 * URLs are never written here.
	 */
	private static void writeServerUi(JsonObject root) {
		JsonObject obj = new JsonObject();
		obj.addProperty("isEnableAllButtonShown", enableAllButtonShown);
		obj.addProperty("isUpdateManagerOn", updateManagerOn);
		obj.addProperty("isSelfUpdateAutoCheckOn", selfUpdateAutoCheckOn);
		obj.addProperty("isPresetFuncOn", presetFuncOn);
		root.add("ui", obj);
	}

	private static void writeDownloads(JsonObject root) {
		JsonObject obj = new JsonObject();
		obj.addProperty("maxConcurrentDownloads", maxConcurrentDownloads);
		obj.addProperty("maxSegmentsPerFile", maxSegmentsPerFile);
		obj.addProperty("minSegmentMB", minSegmentMb);
		obj.addProperty("maxRetryCount", maxRetryCount);
		obj.addProperty("connectTimeoutSeconds", connectTimeoutSeconds);
		obj.addProperty("taskTimeoutSeconds", taskTimeoutSeconds);
		root.add("downloads", obj);
	}

	/**
	 * Mirrors buildServerReaders, with "serverSupport", "modpackUrl" and "updateGithubRepo" taken
	 * from the server-side fields.
	 */
	private static void writeServer(JsonObject root) {
		JsonObject obj = new JsonObject();
		obj.addProperty("serverSupport", serverSupportServer);
		obj.addProperty("serverPort", serverPort);
		obj.addProperty("serverPassword", serverPassword);
		obj.addProperty("modpackUrl", modpackUrlServer);
		obj.addProperty("updateGithubRepo", updateGithubRepoServer);
		// rcon settings are only written when any of them differs from the defaults
		if (!DEFAULT_RCON_HOST.equals(serverRconHost)
			|| serverRconPort != DEFAULT_RCON_PORT
			|| !DEFAULT_RCON_PASSWORD.equals(serverRconPassword)) {
			obj.addProperty("rconHost", serverRconHost);
			obj.addProperty("rconPort", serverRconPort);
			obj.addProperty("rconPassword", serverRconPassword);
		}
		root.add("server", obj);
	}

	/**
	 * Finds the section and then each key through JsonCaseUtil, which ignores case. Keys not in
	 * the file are skipped and keep their current value. HashMap order does not matter, because
	 * each consumer writes a different field.
	 */
	private static void readSection(JsonObject root, String section, Map<String, Consumer<JsonElement>> keyMap) {
		if (root == null || keyMap.isEmpty()) {
			return;
		}
		JsonObject obj = JsonCaseUtil.getObjectIgnoreCase(root, section);
		if (obj == null) {
			return;
		}
		for (Map.Entry<String, Consumer<JsonElement>> entry : keyMap.entrySet()) {
			JsonElement value = JsonCaseUtil.getIgnoreCase(obj, entry.getKey());
			if (value != null) {
				entry.getValue().accept(value);
			}
		}
	}

	/**
	 * A JSON null, an object or an array gives the default name, while a number or boolean is
	 * stored as its text.
	 */
	private static Map<String, Consumer<JsonElement>> buildPathReaders() {
		Map<String, Consumer<JsonElement>> map = new HashMap<>();
		map.put("dlcRoot", value -> dlcRoot = asString(value, DEFAULT_DLC_ROOT));
		map.put("taczRoot", value -> taczRoot = asString(value, DEFAULT_TACZ_DLC_ROOT));
		map.put("resourcepackRoot", value -> resourcepackRoot = asString(value, DEFAULT_RESOURCEPACK_ROOT));
		map.put("datapackRoot", value -> datapackRoot = asString(value, DEFAULT_DATAPACK_ROOT));
		return map;
	}

	private static Map<String, Consumer<JsonElement>> buildUiReaders() {
		Map<String, Consumer<JsonElement>> map = new HashMap<>();
		map.put("isEnableAllButtonShown", value -> enableAllButtonShown = asBoolean(value, DEFAULT_ENABLE_ALL_SHOWN));
		map.put("isConfigButtonShown", value -> configButtonShown = asBoolean(value, DEFAULT_CONFIG_BUTTON_SHOWN));
		map.put("isUButtomShown", value -> uButtonShown = asBoolean(value, DEFAULT_U_BUTTON_SHOWN));
		map.put("isUpdateManagerOn", value -> updateManagerOn = asBoolean(value, DEFAULT_UPDATE_MANAGER_ON));
		map.put("isSelfUpdateAutoCheckOn", value -> selfUpdateAutoCheckOn = asBoolean(value, DEFAULT_SELF_UPDATE_AUTO_CHECK_ON));
		map.put("isPresetFuncOn", value -> presetFuncOn = asBoolean(value, DEFAULT_PRESET_FUNC_ON));
		map.put("serverSupport", value -> serverSupportClient = asBoolean(value, DEFAULT_SERVER_SUPPORT));
		map.put("titleAnchor", value -> titleAnchor = asString(value, DEFAULT_TITLE_ANCHOR));
		map.put("titleOffsetX", value -> titleOffsetX = asInt(value, DEFAULT_TITLE_OFFSET_X));
		map.put("titleOffsetY", value -> titleOffsetY = asInt(value, DEFAULT_TITLE_OFFSET_Y));
		// Negative sizes read from the file are stored as 0, matching the setters.
		map.put("titleWidth", value -> titleWidth = Math.max(0, asInt(value, DEFAULT_TITLE_WIDTH)));
		map.put("titleHeight", value -> titleHeight = Math.max(0, asInt(value, DEFAULT_TITLE_HEIGHT)));
		map.put("modpackUrl", value -> modpackUrlClient = asString(value, DEFAULT_MODPACK_URL));
		map.put("updateGithubRepo", value -> updateGithubRepoClient = asString(value, DEFAULT_UPDATE_GITHUB_REPO_URL));
		return map;
	}

	private static Map<String, Consumer<JsonElement>> buildServerReaders() {
		Map<String, Consumer<JsonElement>> map = new HashMap<>();
		map.put("serverSupport", value -> serverSupportServer = asBoolean(value, DEFAULT_SERVER_SUPPORT));
		// A non-numeric port falls back to 29690 in asInt, and a number outside 1 to 65535 is
		// replaced by 29690 in clampInt.
		map.put("serverPort", value -> serverPort = clampInt(asInt(value, DEFAULT_SERVER_PORT), 1, 65535, DEFAULT_SERVER_PORT));
		map.put("serverPassword", value -> serverPassword = asString(value, DEFAULT_SERVER_PASSWORD));
		map.put("modpackUrl", value -> modpackUrlServer = asString(value, DEFAULT_MODPACK_URL));
		map.put("updateGithubRepo", value -> updateGithubRepoServer = asString(value, DEFAULT_UPDATE_GITHUB_REPO_URL));
		map.put("rconHost", value -> serverRconHost = asString(value, DEFAULT_RCON_HOST));
		map.put("rconPort", value -> serverRconPort = clampInt(asInt(value, DEFAULT_RCON_PORT), 1, 65535, DEFAULT_RCON_PORT));
		map.put("rconPassword", value -> serverRconPassword = asString(value, DEFAULT_RCON_PASSWORD));
		return map;
	}

	private static Map<String, Consumer<JsonElement>> buildServerUiReaders() {
		Map<String, Consumer<JsonElement>> map = new HashMap<>();
		map.put("isEnableAllButtonShown", value -> enableAllButtonShown = asBoolean(value, DEFAULT_ENABLE_ALL_SHOWN));
		map.put("isUpdateManagerOn", value -> updateManagerOn = asBoolean(value, DEFAULT_UPDATE_MANAGER_ON));
		map.put("isSelfUpdateAutoCheckOn", value -> selfUpdateAutoCheckOn = asBoolean(value, DEFAULT_SELF_UPDATE_AUTO_CHECK_ON));
		map.put("isPresetFuncOn", value -> presetFuncOn = asBoolean(value, DEFAULT_PRESET_FUNC_ON));
		return map;
	}

	private static Map<String, Consumer<JsonElement>> buildDownloadReaders() {
		Map<String, Consumer<JsonElement>> map = new HashMap<>();
		// Each download value below 1 is raised to 1, so 0 reads as 1 and not as the default.
		map.put("maxConcurrentDownloads", value -> maxConcurrentDownloads = Math.max(1, asInt(value, DEFAULT_MAX_CONCURRENT_DOWNLOADS)));
		map.put("maxSegmentsPerFile", value -> maxSegmentsPerFile = Math.max(1, asInt(value, DEFAULT_MAX_SEGMENTS_PER_FILE)));
		map.put("minSegmentMB", value -> minSegmentMb = Math.max(1, asInt(value, DEFAULT_MIN_SEGMENT_MB)));
		map.put("maxRetryCount", value -> maxRetryCount = Math.max(1, asInt(value, DEFAULT_MAX_RETRY)));
		map.put("connectTimeoutSeconds", value -> connectTimeoutSeconds = Math.max(1, asInt(value, DEFAULT_CONNECT_TIMEOUT_SECONDS)));
		map.put("taskTimeoutSeconds", value -> taskTimeoutSeconds = Math.max(1, asInt(value, DEFAULT_TASK_TIMEOUT_SECONDS)));
		return map;
	}

	private static String stringOrDefault(String value, String fallback) {
		if (value == null || value.isBlank()) {
			return fallback;
		}
		return value;
	}

	/**
	 * Gson's getAsInt parses string primitives, so "12" gives 12; text that does not parse, such
	 * as "abc" or a boolean, throws and falls back.
	 */
	private static int asInt(JsonElement element, int fallback) {
		if (element == null || element.isJsonNull()) {
			return fallback;
		}
		try {
			if (!element.isJsonPrimitive()) {
				return fallback;
			}
			return element.getAsInt();
		} catch (Exception ignored) {
			return fallback;
		}
	}

	/**
	 * Gson's getAsBoolean parses non-boolean primitives as text, so a string or number gives true
	 * only for "true" in any case and false otherwise, never the fallback.
	 */
	private static boolean asBoolean(JsonElement element, boolean fallback) {
		if (element == null || element.isJsonNull()) {
			return fallback;
		}
		try {
			if (!element.isJsonPrimitive()) {
				return fallback;
			}
			return element.getAsBoolean();
		} catch (Exception ignored) {
			return fallback;
		}
	}

	/**
	 * Numbers and booleans come back as text, for example 5 becomes "5"; objects, arrays and JSON
	 * null give the fallback.
	 */
	private static String asString(JsonElement element, String fallback) {
		if (element == null || element.isJsonNull()) {
			return fallback;
		}
		try {
			if (!element.isJsonPrimitive()) {
				return fallback;
			}
			String value = element.getAsString();
			return value == null ? fallback : value;
		} catch (Exception ignored) {
			return fallback;
		}
	}

	private static int clampInt(int value, int min, int max, int fallback) {
		// Out-of-range input gives the fallback and not the bound, unlike the Math.max floors used
		// for the download limits.
		if (value < min || value > max) {
			return fallback;
		}
		return value;
	}

	/**
	 * Relative text is resolved against the game directory, and the result is normalized, so
	 * "x/../DLC" becomes gameDir/DLC.
	 */
	private static Path resolvePath(String value, String fallback) {
		String raw = value == null || value.isBlank() ? fallback : value;
		Path path = Path.of(raw);
		if (!path.isAbsolute()) {
			path = CrossPlatformRuntime.gameDir().resolve(path);
		}
		return path.normalize();
	}

	// comma-separated entries, each resolved against the game directory unless absolute
	private static List<Path> resolvePaths(String value, String fallback) {
		// Example: "DLC, /opt/extra ,," gives [gameDir/DLC, /opt/extra]. Empty pieces are skipped,
		// duplicates are kept, and text with no usable piece, such as ",,", falls back to the
		// default name.
		String raw = value == null || value.isBlank() ? fallback : value;
		String[] parts = raw.split(",");
		List<Path> paths = new ArrayList<>();
		for (String part : parts) {
			String trimmed = part.trim();
			if (trimmed.isEmpty()) {
				continue;
			}
			paths.add(resolvePath(trimmed, fallback));
		}
		if (paths.isEmpty()) {
			paths.add(resolvePath(fallback, fallback));
		}
		return paths;
	}

	// relative entries are looked up under every DLC root; if none exists, the first root is used
	private static List<Path> resolvePathsRelativeToDlc(String value, String fallback) {
		// A LinkedHashSet drops duplicate paths and keeps first-seen order. With DLC roots [A, B],
		// a relative "tacz" present under both gives [A/tacz, B/tacz], and one found under neither
		// gives A/tacz.
		String raw = value == null || value.isBlank() ? fallback : value;
		String[] parts = raw.split(",");
		LinkedHashSet<Path> paths = new LinkedHashSet<>();
		List<Path> dlcRoots = getDlcRoots();
		for (String part : parts) {
			String trimmed = part.trim();
			if (trimmed.isEmpty()) {
				continue;
			}
			Path candidate = Path.of(trimmed);
			// Absolute entries are used as they are and are not checked for existence.
			if (candidate.isAbsolute()) {
				paths.add(candidate.normalize());
				continue;
			}
			boolean added = false;
			for (Path dlcRootPath : dlcRoots) {
				Path resolved = dlcRootPath.resolve(trimmed).normalize();
				if (Files.exists(resolved)) {
					paths.add(resolved);
					added = true;
				}
			}
			if (!added && !dlcRoots.isEmpty()) {
				paths.add(dlcRoots.get(0).resolve(trimmed).normalize());
			}
		}
		// Runs only when every piece was empty, and applies the same lookup under each DLC root to
		// the default name.
		if (paths.isEmpty()) {
			boolean added = false;
			for (Path dlcRootPath : dlcRoots) {
				Path resolved = dlcRootPath.resolve(fallback).normalize();
				if (Files.exists(resolved)) {
					paths.add(resolved);
					added = true;
				}
			}
			if (!added && !dlcRoots.isEmpty()) {
				paths.add(dlcRoots.get(0).resolve(fallback).normalize());
			}
		}
		return new ArrayList<>(paths);
	}

}
