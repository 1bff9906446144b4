/*
 * Checks a GitHub repository's releases for a chain of upgrade steps that starts at the installed
 * base+DLC version pair, then downloads and imports each step's package for the client or the
 * server. Each usable tag in the form "oldBase+oldDlc/newBase+newDlc" becomes a ReleaseStep.
 * checkForUpdates keeps one step per starting state and walks from the current state to build the
 * chain. The CheckResult it returns is the input to the download, skip and skip-check methods. A
 * per-side "skip this prompt" marker lives in the pack-update section of DlcUpdateSkipStore under
 * "client" or "server", and a fully successful download clears the marker for its side.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 基于 GitHub Release 的 DLC 包更新服务（支持多步升级）：
 * - 标签格式：oldBase+oldDlc/newBase+newDlc
 * - 资产优先：Universal_*.zip -> Client_*.zip / Server_*.zip
 */
public final class DlcPackReleaseUpdateService {
    /**
     * Accepts both "github.com/owner/pack" and "github.com:owner/pack.git", because "[:/]+"
     * matches either separator, and the match ignores case. The repo group stops at '/', '#' or
     * '?', so it can still end in ".git", which normalizeRepoPart strips.
     */
    private static final Pattern GITHUB_REPO_PATTERN = Pattern.compile(
            "github\\.com[:/]+([^/]+)/([^/#?]+)", Pattern.CASE_INSENSITIVE
    );
    /**
     * safeVersion substitutes this for a null or blank version, so a missing version compares and
     * keys the same as "1.0.0".
     */
    private static final String DEFAULT_VERSION = "1.0.0";
    private static final String UNIVERSAL_PREFIX = "Universal_";

    /**
     * Picks the platform asset prefix that is tried after the Universal_ asset, and through
     * normalizeSideKey it picks the skip-store key.
     */
    public enum Side {
        CLIENT("Client_"),
        SERVER("Server_");

        private final String assetPrefix;

        Side(String assetPrefix) {
            this.assetPrefix = assetPrefix;
        }

        public String assetPrefix() {
            return assetPrefix;
        }
    }

    @FunctionalInterface
    public interface ProgressListener {
        /**
         * overallProgress is (stepIndex + fraction of the current step) / stepCount, clamped to
         * 0..1 by notifyProgress.
         */
        void onProgress(int stepIndex, int stepCount, String fileName, long downloaded, long total, float overallProgress);
    }

    @FunctionalInterface
    public interface CancelChecker {
        /**
         * Polled before each step and, for client downloads, also during the transfer itself.
         */
        boolean isCanceled();
    }

    /**
     * Target fields stay equal to the current fields unless a chain is found. error is set only
     * for an unparsable repo URL or a failed release fetch, so an empty steps list with no error
     * just means up to date.
     */
    public static final class CheckResult {
        public String modpackUrl;
        public String repoUrl;
        public String currentBase;
        public String currentDlc;
        public String targetBase;
        public String targetDlc;
        public List<ReleaseStep> steps = List.of();
        public String error;

        public boolean hasUpdate() {
            return steps != null && !steps.isEmpty();
        }

        /**
         * A single step without an asset URL blocks the whole chain, because the steps can only be
         * applied in sequence.
         */
        public boolean canDownload() {
            if (!hasUpdate()) {
                return false;
            }
            for (ReleaseStep step : steps) {
                if (step == null || step.assetUrl == null || step.assetUrl.isBlank()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Each step with a non-blank log contributes a header such as "1.0.0+1.0.0 ->
         * 1.0.0+1.1.0", a newline and the trimmed log. Blocks are joined by a blank line, and
         * steps without a log add nothing, not even a header.
         */
        public String resolveCombinedChangelog(String lang) {
            if (steps == null || steps.isEmpty()) {
                return "";
            }
            StringBuilder out = new StringBuilder();
            for (ReleaseStep step : steps) {
                if (step == null) {
                    continue;
                }
                String log = step.resolveChangelog(lang);
                if (log == null || log.isBlank()) {
                    continue;
                }
                if (!out.isEmpty()) {
                    out.append("\n\n");
                }
                out.append(safeVersion(step.oldBase)).append("+").append(safeVersion(step.oldDlc))
                        .append(" -> ")
                        .append(safeVersion(step.newBase)).append("+").append(safeVersion(step.newDlc))
                        .append("\n")
                        .append(log.trim());
            }
            return out.toString();
        }
    }

    /**
     * One edge in the version graph, leading from the state (oldBase, oldDlc) to (newBase,
     * newDlc).
     */
    public static final class ReleaseStep {
        public String tag;
        public String oldBase;
        public String oldDlc;
        public String newBase;
        public String newDlc;
        public String assetName;
        public String assetUrl;
        public String rawChangelog = "";
        public Map<String, String> changelog = Map.of();

        /**
         * The raw release body wins over the localized map. Only when it is blank does the lookup
         * try the normalized language, then en_us, then any value. checkForUpdates fills only
         * rawChangelog.
         */
        public String resolveChangelog(String lang) {
            if (rawChangelog != null && !rawChangelog.isBlank()) {
                return rawChangelog;
            }
            if (changelog == null || changelog.isEmpty()) {
                return "";
            }
            // For example, "zh-CN" becomes the key "zh_cn".
            String key = normalizeLangKey(lang);
            if (changelog.containsKey(key)) {
                return changelog.get(key);
            }
            if (changelog.containsKey("en_us")) {
                return changelog.get("en_us");
            }
            // Which value counts as first depends on the map's iteration order.
            return changelog.values().stream().findFirst().orElse("");
        }
    }

    /**
     * success and canceled are never both true. When both are false the result is a failure, and
     * message holds its reason code or exception text.
     */
    public static final class DownloadResult {
        public boolean success;
        public boolean canceled;
        public String message;
        public List<Path> files = List.of();

        public static DownloadResult success(List<Path> files) {
            DownloadResult out = new DownloadResult();
            out.success = true;
            out.files = files == null ? List.of() : files;
            return out;
        }

        public static DownloadResult canceled() {
            DownloadResult out = new DownloadResult();
            out.canceled = true;
            out.message = "canceled";
            return out;
        }

        public static DownloadResult failed(String message) {
            DownloadResult out = new DownloadResult();
            out.message = message == null ? "failed" : message;
            return out;
        }
    }

    private DlcPackReleaseUpdateService() {
    }

    /**
     * A null side or a blank repo URL returns "no update" without an error. Fetch exceptions are
     * caught and their message is stored in error instead of being thrown.
     */
    public static CheckResult checkForUpdates(String modpackUrl, String githubRepoUrl, String currentBase, String currentDlc, Side side) {
        CheckResult out = new CheckResult();
        out.modpackUrl = normalizeString(modpackUrl);
        out.repoUrl = normalizeString(githubRepoUrl);
        out.currentBase = safeVersion(currentBase);
        out.currentDlc = safeVersion(currentDlc);
        out.targetBase = out.currentBase;
        out.targetDlc = out.currentDlc;

        if (side == null || out.repoUrl.isBlank()) {
            return out;
        }

        RepoCoordinates repo = parseRepoCoordinates(out.repoUrl);
        if (repo == null) {
            out.error = "invalid_repo_url";
            return out;
        }

        JsonArray releases;
        try {
            // Only one page of up to 100 releases is requested, so releases beyond it are never
            // considered.
            releases = fetchReleases(repo);
        } catch (Exception e) {
            out.error = e.getMessage() == null ? "release_fetch_failed" : e.getMessage();
            return out;
        }
        if (releases == null || releases.isEmpty()) {
            return out;
        }

        Map<String, ReleaseStep> nextByState = new HashMap<>();
        for (JsonElement element : releases) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject release = element.getAsJsonObject();
            // Drafts are skipped. Nothing here inspects the prerelease flag.
            if (release.has("draft") && release.get("draft").isJsonPrimitive() && release.get("draft").getAsBoolean()) {
                continue;
            }

            String tag = getString(release, "tag_name");
            if (tag.isBlank()) {
                // Falls back to the release title when tag_name is blank. Tags that fail parseTag
                // drop the release.
                tag = getString(release, "name");
            }
            ParsedTag parsed = parseTag(tag);
            if (parsed == null) {
                continue;
            }

            ReleaseStep candidate = new ReleaseStep();
            candidate.tag = tag;
            candidate.oldBase = parsed.oldBase;
            candidate.oldDlc = parsed.oldDlc;
            candidate.newBase = parsed.newBase;
            candidate.newDlc = parsed.newDlc;

            // The candidate is kept even without a matching asset (blank URL), so shouldReplace
            // can later prefer a release from the same state that does have one.
            AssetChoice asset = resolvePreferredAsset(release, side, parsed.newBase, parsed.newDlc);
            candidate.assetName = asset.name;
            candidate.assetUrl = asset.url;
            candidate.rawChangelog = resolveReleaseChangelog(release);

            // Keyed by the starting state. When several releases start from the same state,
            // shouldReplace keeps the one that reaches the highest version.
            String key = stateKey(candidate.oldBase, candidate.oldDlc);
            ReleaseStep current = nextByState.get(key);
            if (shouldReplace(current, candidate)) {
                nextByState.put(key, candidate);
            }
        }

        // Follows edges from the current state until no release starts there, an edge points to
        // itself, or a state repeats. For example, from 1.0.0+1.0.0 the releases
        // "1.0.0+1.0.0/1.0.0+1.1.0" and "1.0.0+1.1.0/1.1.0+1.0.0" give two steps and the target
        // 1.1.0+1.0.0.
        String currentKey = stateKey(out.currentBase, out.currentDlc);
        List<ReleaseStep> chain = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        // Seeding the installed state means a release that leads back to it ends the walk instead
        // of looping.
        visited.add(currentKey);
        while (true) {
            ReleaseStep next = nextByState.get(currentKey);
            if (next == null) {
                break;
            }
            String nextKey = stateKey(next.newBase, next.newDlc);
            if (nextKey.equals(currentKey) || visited.contains(nextKey)) {
                break;
            }
            chain.add(next);
            visited.add(nextKey);
            currentKey = nextKey;
        }

        out.steps = chain;
        if (!chain.isEmpty()) {
            ReleaseStep last = chain.get(chain.size() - 1);
            out.targetBase = safeVersion(last.newBase);
            out.targetDlc = safeVersion(last.newDlc);
        }
        return out;
    }

    /**
     * Records the exact span, with repo, from-versions and to-versions, for this side, replacing
     * any earlier marker for the same side. The other side's marker survives because the existing
     * section is read and extended. Store errors are swallowed.
     */
    public static void skipPromptForUpdate(CheckResult result, Side side) {
        PromptSpan span = resolvePromptSpan(result, side);
        if (span == null) {
            return;
        }
        try {
            JsonObject packUpdate = DlcUpdateSkipStore.readSection(DlcUpdateSkipStore.SECTION_PACK_UPDATE);
            if (packUpdate == null) {
                packUpdate = new JsonObject();
            }
            JsonObject sideRoot = new JsonObject();
            sideRoot.addProperty("repoUrl", span.repoUrl);
            sideRoot.addProperty("fromBase", span.fromBase);
            sideRoot.addProperty("fromDlc", span.fromDlc);
            sideRoot.addProperty("toBase", span.toBase);
            sideRoot.addProperty("toDlc", span.toDlc);
            sideRoot.addProperty("skippedAt", Instant.now().toString());
            packUpdate.add(span.sideKey, sideRoot);
            DlcUpdateSkipStore.writeSection(DlcUpdateSkipStore.SECTION_PACK_UPDATE, packUpdate);
        } catch (Exception ignored) {
        }
    }

    /**
     * Suppresses the prompt only if the stored span matches exactly. Once a newer release moves
     * the target, the span differs and the prompt appears again.
     */
    public static boolean isPromptSkippedForUpdate(CheckResult result, Side side) {
        PromptSpan span = resolvePromptSpan(result, side);
        if (span == null) {
            return false;
        }
        JsonObject packUpdate = DlcUpdateSkipStore.readSection(DlcUpdateSkipStore.SECTION_PACK_UPDATE);
        if (packUpdate == null || !packUpdate.has(span.sideKey) || !packUpdate.get(span.sideKey).isJsonObject()) {
            return false;
        }
        JsonObject sideRoot = packUpdate.getAsJsonObject(span.sideKey);
        String repoUrl = normalizeString(getString(sideRoot, "repoUrl"));
        String fromBase = safeVersion(getString(sideRoot, "fromBase"));
        String fromDlc = safeVersion(getString(sideRoot, "fromDlc"));
        String toBase = safeVersion(getString(sideRoot, "toBase"));
        String toDlc = safeVersion(getString(sideRoot, "toDlc"));
        return span.repoUrl.equals(repoUrl)
                && span.fromBase.equals(fromBase)
                && span.fromDlc.equals(fromDlc)
                && span.toBase.equals(toBase)
                && span.toDlc.equals(toDlc);
    }

    /**
     * Steps run in chain order, each downloaded into the update directory and imported before the
     * next one starts. A failure at step k therefore leaves the earlier steps imported, and the
     * file list is returned only when every step succeeds.
     */
    public static DownloadResult downloadClientPackages(CheckResult result, ProgressListener progress, CancelChecker cancelChecker) {
        if (result == null || !result.hasUpdate()) {
            return DownloadResult.failed("no_update");
        }
        if (!result.canDownload()) {
            return DownloadResult.failed("missing_release_asset");
        }
        Path updateDir = DlcUpdateService.getUpdateDir();
        if (updateDir == null) {
            return DownloadResult.failed("missing_dlc_root");
        }

        List<Path> downloaded = new ArrayList<>();
        int total = result.steps.size();
        for (int i = 0; i < total; i++) {
            if (cancelChecker != null && cancelChecker.isCanceled()) {
                return DownloadResult.canceled();
            }
            ReleaseStep step = result.steps.get(i);
            int stepIndex = i;
            // Rejects asset names that would not land directly in the update directory, such as
            // "../x.zip" or "sub/x.zip".
            if (!isFileNameInDir(updateDir, step.assetName)) {
                return DownloadResult.failed("invalid_asset_name");
            }
            try {
                // The byte callback feeds notifyProgress, and the cancel lambda lets the transfer
                // stop midway with DownloadCanceledException, handled below.
                Path file = DlcDownloadService.download(
                        step.assetUrl,
                        updateDir,
                        step.assetName,
                        (done, totalBytes) -> notifyProgress(progress, stepIndex, total, step.assetName, done, totalBytes),
                        () -> cancelChecker != null && cancelChecker.isCanceled()
                );
                downloaded.add(file);
                // Importing right after each download keeps packages applied in the same order as
                // the chain.
                if (!DlcUpdateService.importUpdatePackage(file)) {
                    return DownloadResult.failed("import_failed");
                }
                // Forces the step fraction to 1, so overall progress reaches (i+1)/total even when
                // the byte total was unknown.
                notifyProgress(progress, stepIndex, total, step.assetName, 1L, 1L);
            } catch (DlcDownloadService.DownloadCanceledException cancel) {
                return DownloadResult.canceled();
            } catch (Exception e) {
                return DownloadResult.failed(e.getMessage() == null ? "download_failed" : e.getMessage());
            }
        }
        clearSkipPromptMarker(Side.CLIENT);
        return DownloadResult.success(downloaded);
    }

    /**
     * Checks only that every step's file exists as a regular file in the update directory. It does
     * not check contents or whether the file was imported.
     */
    public static boolean hasDownloadedClientPackages(CheckResult result) {
        if (result == null || !result.hasUpdate() || result.steps == null || result.steps.isEmpty()) {
            return false;
        }
        Path updateDir = DlcUpdateService.getUpdateDir();
        if (updateDir == null) {
            return false;
        }
        for (ReleaseStep step : result.steps) {
            if (step == null) {
                return false;
            }
            String fileName = normalizeString(step.assetName);
            if (fileName.isBlank() || !isFileNameInDir(updateDir, fileName)) {
                return false;
            }
            Path packagePath = updateDir.resolve(fileName);
            if (!Files.isRegularFile(packagePath)) {
                return false;
            }
        }
        return true;
    }

    /**
     * No local files are written. For each step the server is asked to fetch the asset URL itself,
     * so progress jumps from 0 to 1 per step and the success file list is empty.
     */
    public static DownloadResult downloadServerPackages(CheckResult result, DlcServerEntry entry, int timeoutMs, ProgressListener progress, CancelChecker cancelChecker) {
        if (result == null || !result.hasUpdate()) {
            return DownloadResult.failed("no_update");
        }
        if (!result.canDownload()) {
            return DownloadResult.failed("missing_release_asset");
        }
        if (entry == null) {
            return DownloadResult.failed("missing_server_entry");
        }
        int total = result.steps.size();
        for (int i = 0; i < total; i++) {
            if (cancelChecker != null && cancelChecker.isCanceled()) {
                return DownloadResult.canceled();
            }
            ReleaseStep step = result.steps.get(i);
            try {
                notifyProgress(progress, i, total, step.assetName, 0L, 1L);
                boolean ok = DlcServerConnection.importUpdatePackageFromUrl(entry, timeoutMs, step.assetUrl, step.assetName);
                if (!ok) {
                    return DownloadResult.failed("server_import_failed");
                }
                notifyProgress(progress, i, total, step.assetName, 1L, 1L);
            } catch (Exception e) {
                return DownloadResult.failed(e.getMessage() == null ? "download_failed" : e.getMessage());
            }
        }
        clearSkipPromptMarker(Side.SERVER);
        return DownloadResult.success(List.of());
    }

    /**
     * Example: index 1 of 3 steps, 50 of 200 bytes gives a step fraction of 0.25 and overall
     * (1+0.25)/3 ≈ 0.417. A total of zero or less counts as 0. stepCount <= 0 returns early, which
     * avoids dividing by zero.
     */
    private static void notifyProgress(ProgressListener listener, int stepIndex, int stepCount, String fileName, long downloaded, long total) {
        if (listener == null || stepCount <= 0) {
            return;
        }
        float progress;
        if (total > 0L) {
            progress = (float) downloaded / total;
        } else {
            progress = 0.0f;
        }
        if (progress < 0.0f) {
            progress = 0.0f;
        }
        if (progress > 1.0f) {
            progress = 1.0f;
        }
        float overall = (stepIndex + progress) / stepCount;
        if (overall < 0.0f) {
            overall = 0.0f;
        }
        if (overall > 1.0f) {
            overall = 1.0f;
        }
        listener.onProgress(stepIndex, stepCount, fileName, downloaded, total, overall);
    }

    /**
     * Ordering: higher newBase wins, then higher newDlc, then having an asset, then Universal_
     * over a platform asset. Full ties keep current, so the release seen first in API order wins.
     */
    private static boolean shouldReplace(ReleaseStep current, ReleaseStep candidate) {
        if (candidate == null) {
            return false;
        }
        if (current == null) {
            return true;
        }
        int baseCompare = DlcUpdateService.compareVersions(safeVersion(candidate.newBase), safeVersion(current.newBase));
        if (baseCompare != 0) {
            return baseCompare > 0;
        }
        int dlcCompare = DlcUpdateService.compareVersions(safeVersion(candidate.newDlc), safeVersion(current.newDlc));
        if (dlcCompare != 0) {
            return dlcCompare > 0;
        }
        // 资产优先级：Universal > 平台包 > 无资产
        boolean currentHasAsset = current.assetUrl != null && !current.assetUrl.isBlank();
        boolean candidateHasAsset = candidate.assetUrl != null && !candidate.assetUrl.isBlank();
        if (candidateHasAsset && !currentHasAsset) {
            return true;
        }
        if (candidateHasAsset && currentHasAsset) {
            return assetPriority(candidate.assetName) > assetPriority(current.assetName);
        }
        return false;
    }

    /**
     * The expected names come from the step's new version. For CLIENT with 1.2.0 and 3.0.0 it
     * tries "Universal_1.2.0+3.0.0.zip", then "Client_1.2.0+3.0.0.zip". When neither is found, it
     * returns a name with a blank URL.
     */
    private static AssetChoice resolvePreferredAsset(JsonObject release, Side side, String base, String dlc) {
        String suffix = safeVersion(base) + "+" + safeVersion(dlc) + ".zip";
        String universalName = UNIVERSAL_PREFIX + suffix;
        String sidePrefix = side == null ? "" : side.assetPrefix();
        String sideName = sidePrefix + suffix;
        String displayName = sideName.isBlank() ? universalName : sideName;

        String universalUrl = findAssetUrl(release, universalName);
        if (!universalUrl.isBlank()) {
            return new AssetChoice(universalName, universalUrl);
        }
        String sideUrl = findAssetUrl(release, sideName);
        if (!sideUrl.isBlank()) {
            return new AssetChoice(sideName, sideUrl);
        }
        return new AssetChoice(displayName, "");
    }

    /**
     * 2 for a Universal_ prefix in any case, 1 for any other name, 0 for a blank name.
     */
    private static int assetPriority(String assetName) {
        if (assetName == null || assetName.isBlank()) {
            return 0;
        }
        if (assetName.regionMatches(true, 0, UNIVERSAL_PREFIX, 0, UNIVERSAL_PREFIX.length())) {
            return 2;
        }
        return 1;
    }

    /**
     * Names match without regard to case. A matching asset whose browser_download_url is blank is
     * passed over and the search continues.
     */
    private static String findAssetUrl(JsonObject release, String expectedName) {
        if (release == null || expectedName == null || expectedName.isBlank()) {
            return "";
        }
        if (!release.has("assets") || !release.get("assets").isJsonArray()) {
            return "";
        }
        JsonArray assets = release.getAsJsonArray("assets");
        for (JsonElement element : assets) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject asset = element.getAsJsonObject();
            String name = getString(asset, "name");
            if (!name.equalsIgnoreCase(expectedName)) {
                continue;
            }
            String url = getString(asset, "browser_download_url");
            if (!url.isBlank()) {
                return url;
            }
        }
        return "";
    }

    /**
     * Splits at the first '/'. For example, "1.0.0+1.0.0/1.0.0+1.1.0" gives old 1.0.0+1.0.0 and
     * new 1.0.0+1.1.0, while a tag with no '/', such as "v1.2.0", is rejected.
     */
    private static ParsedTag parseTag(String tag) {
        if (tag == null || tag.isBlank()) {
            return null;
        }
        String[] halves = tag.trim().split("/", 2);
        if (halves.length != 2) {
            return null;
        }
        VersionPair oldPair = parseVersionPair(halves[0]);
        VersionPair newPair = parseVersionPair(halves[1]);
        if (oldPair == null || newPair == null) {
            return null;
        }
        ParsedTag out = new ParsedTag();
        out.oldBase = oldPair.base;
        out.oldDlc = oldPair.dlc;
        out.newBase = newPair.base;
        out.newDlc = newPair.dlc;
        return out;
    }

    /**
     * Splits at the first '+'. An empty half, as in "+1.1.0", becomes 1.0.0 through safeVersion
     * rather than failing.
     */
    private static VersionPair parseVersionPair(String value) {
        if (value == null) {
            return null;
        }
        String raw = value.trim();
        if (raw.isBlank()) {
            return null;
        }
        String[] parts = raw.split("\\+", 2);
        if (parts.length != 2) {
            return null;
        }
        String base = safeVersion(parts[0]);
        String dlc = safeVersion(parts[1]);
        if (base.isBlank() || dlc.isBlank()) {
            return null;
        }
        VersionPair out = new VersionPair();
        out.base = base;
        out.dlc = dlc;
        return out;
    }

    private static JsonArray fetchReleases(RepoCoordinates repo) throws IOException {
        // The API base can be overridden with the system property dlc_manager.githubApiUrl.
        // Connect and read timeouts are 15 and 20 seconds.
        String apiUrl = System.getProperty("dlc_manager.githubApiUrl", "https://api.github.com") + "/repos/" + repo.owner + "/" + repo.repo + "/releases?per_page=100";
        HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("User-Agent", "DLC-Manager");
        connection.setRequestProperty("Accept", "application/vnd.github+json");
        connection.connect();
        try {
            int code = connection.getResponseCode();
            // Any status of 400 or more throws an IOException with the message "http <code>",
            // which checkForUpdates stores as the result's error.
            if (code >= 400) {
                throw new IOException("http " + code);
            }
            try (InputStream in = connection.getInputStream();
                 InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonElement element = JsonParser.parseReader(reader);
                // A body that is not a JSON array yields an empty array, which means no update and
                // no error.
                if (element == null || !element.isJsonArray()) {
                    return new JsonArray();
                }
                return element.getAsJsonArray();
            }
        } finally {
            // Runs on every path, including thrown exceptions.
            connection.disconnect();
        }
    }

    private static RepoCoordinates parseRepoCoordinates(String url) {
        if (url == null || url.isBlank()) {
            return null;
        }
        String raw = url.trim();
        Matcher matcher = GITHUB_REPO_PATTERN.matcher(raw);
        if (!matcher.find()) {
            return null;
        }
        String owner = normalizeRepoPart(matcher.group(1));
        String repo = normalizeRepoPart(matcher.group(2));
        if (owner.isBlank() || repo.isBlank()) {
            return null;
        }
        RepoCoordinates out = new RepoCoordinates();
        out.owner = owner;
        out.repo = repo;
        return out;
    }

    /**
     * Removes a trailing ".git" that the repo group can capture. The check is case-sensitive.
     */
    private static String normalizeRepoPart(String value) {
        if (value == null) {
            return "";
        }
        String out = value.trim();
        if (out.endsWith(".git")) {
            out = out.substring(0, out.length() - 4);
        }
        return out;
    }

    /**
     * Returns null when there is no pending chain, so skipping and skip checks do nothing in that
     * case.
     */
    private static PromptSpan resolvePromptSpan(CheckResult result, Side side) {
        if (result == null || !result.hasUpdate()) {
            return null;
        }
        PromptSpan out = new PromptSpan();
        out.sideKey = normalizeSideKey(side);
        out.repoUrl = normalizeString(result.repoUrl);
        out.fromBase = safeVersion(result.currentBase);
        out.fromDlc = safeVersion(result.currentDlc);
        out.toBase = safeVersion(result.targetBase);
        out.toDlc = safeVersion(result.targetDlc);
        return out;
    }

    private static String normalizeSideKey(Side side) {
        // A null side is treated as the client.
        return side == Side.SERVER ? "server" : "client";
    }

    /**
     * Removes this side's marker and drops the whole section once no marker is left. Errors are
     * ignored, so a store failure cannot turn a finished download into a failure.
     */
    private static void clearSkipPromptMarker(Side side) {
        try {
            JsonObject packUpdate = DlcUpdateSkipStore.readSection(DlcUpdateSkipStore.SECTION_PACK_UPDATE);
            if (packUpdate == null) {
                return;
            }
            packUpdate.remove(normalizeSideKey(side));
            if (packUpdate.entrySet().isEmpty()) {
                DlcUpdateSkipStore.removeSection(DlcUpdateSkipStore.SECTION_PACK_UPDATE);
            } else {
                DlcUpdateSkipStore.writeSection(DlcUpdateSkipStore.SECTION_PACK_UPDATE, packUpdate);
            }
        } catch (Exception ignored) {
        }
    }

    private static String safeVersion(String version) {
        if (version == null) {
            return DEFAULT_VERSION;
        }
        String clean = version.trim();
        return clean.isBlank() ? DEFAULT_VERSION : clean;
    }

    /**
     * Only a name whose normalized path has the directory itself as its parent passes. "../x.zip"
     * resolves to a sibling and "sub/x.zip" to a subfolder, and both fail. A name the file system
     * cannot parse throws and also returns false.
     */
    private static boolean isFileNameInDir(Path dir, String fileName) {
        if (dir == null || fileName == null || fileName.isBlank()) {
            return false;
        }
        try {
            Path base = dir.toAbsolutePath().normalize();
            Path target = base.resolve(fileName).normalize();
            return base.equals(target.getParent());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * For example, ("1.0.0", " ") gives "1.0.0|1.0.0", so null, blank and "1.0.0" all key the same
     * state.
     */
    private static String stateKey(String base, String dlc) {
        return safeVersion(base) + "|" + safeVersion(dlc);
    }

    private static String normalizeString(String value) {
        if (value == null) {
            return "";
        }
        return value.trim();
    }

    private static String normalizeLangKey(String lang) {
        if (lang == null || lang.isBlank()) {
            return "en_us";
        }
        // Lowercases and turns '-' into '_' to match keys such as "en_us".
        return lang.trim().toLowerCase().replace('-', '_');
    }

    private static String resolveReleaseChangelog(JsonObject release) {
        if (release == null) {
            return "";
        }
        String body = getString(release, "body");
        // The body is already trimmed by getString.
        return body.isBlank() ? "" : body;
    }

    /**
     * Returns trimmed text. Numbers and booleans come back as their text, and a missing key, a
     * JSON null, or a value that cannot be read as a string yields "".
     */
    private static String getString(JsonObject obj, String key) {
        if (obj == null || key == null || key.isBlank() || !obj.has(key) || obj.get(key).isJsonNull()) {
            return "";
        }
        try {
            return obj.get(key).getAsString().trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static final class RepoCoordinates {
        private String owner;
        private String repo;
    }

    private static final class ParsedTag {
        private String oldBase;
        private String oldDlc;
        private String newBase;
        private String newDlc;
    }

    private static final class VersionPair {
        private String base;
        private String dlc;
    }

    /**
     * Nulls become "", so callers can call isBlank without null checks.
     */
    private static final class AssetChoice {
        private final String name;
        private final String url;

        private AssetChoice(String name, String url) {
            this.name = name == null ? "" : name;
            this.url = url == null ? "" : url;
        }
    }

    /**
     * Every field is normalized the same way as the values read back from the store, so the
     * equality check in isPromptSkippedForUpdate compares like with like.
     */
    private static final class PromptSpan {
        private String sideKey;
        private String repoUrl;
        private String fromBase;
        private String fromDlc;
        private String toBase;
        private String toDlc;
    }
}
