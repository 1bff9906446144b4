package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.core.DlcPathConfig;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 补丁包的导入与版本比较。
 * Imports update packages into the DLC root and compares version strings.
 */
public final class DlcUpdateService {
    private DlcUpdateService() {
    }

    /**
     * The "update" folder in the first DLC root, created when missing; null when it cannot be made.
     */
    public static Path getUpdateDir() {
        Path dlcRoot = DlcPathConfig.getDlcRoot();
        if (dlcRoot == null) {
            return null;
        }
        Path dir = dlcRoot.resolve("update");
        try {
            Files.createDirectories(dir);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
        return dir;
    }

    /**
     * Stages the package in the first DLC root, copies every staged file but the manifest to the
     * same relative path there, then records the manifest's new versions. The staging folder is
     * removed whatever happens.
     */
    public static boolean importUpdatePackage(Path zip) {
        DlcUpdatePackage pkg = DlcUpdatePackage.fromZip(zip);
        if (pkg == null) {
            return false;
        }
        Path dlcRoot = DlcPathConfig.getDlcRoot();
        try {
            Path staging = pkg.extractTo(dlcRoot);
            if (staging == null) {
                return false;
            }
            List<Path> files;
            try (Stream<Path> walk = Files.walk(staging)) {
                files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            }
            for (Path file : files) {
                Path relative = staging.relativize(file);
                if (relative.getNameCount() == 1 && isManifestName(relative.toString())) {
                    continue;
                }
                Path target = dlcRoot.resolve(relative.toString()).normalize();
                Files.createDirectories(target.getParent());
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
            DlcUpdateManifest manifest = pkg.getManifest();
            DlcUpdateVersion version = DlcUpdateVersion.load(dlcRoot);
            if (manifest.getBaseNew() != null && !manifest.getBaseNew().isBlank()) {
                version.setBase(manifest.getBaseNew().trim());
            }
            if (manifest.getDlcNew() != null && !manifest.getDlcNew().isBlank()) {
                version.setDlc(manifest.getDlcNew().trim());
            }
            version.save(dlcRoot);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            pkg.cleanupStaging();
        }
    }

    private static boolean isManifestName(String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        return lower.equals("update.json5") || lower.equals("update.json");
    }

    /**
     * Compares dot-separated versions part by part: numeric parts as numbers, others as text, a
     * missing part as 0. So "1.2" equals "1.2.0" and is below "1.10".
     */
    public static int compareVersions(String a, String b) {
        String[] left = a == null ? new String[0] : a.trim().split("\\.");
        String[] right = b == null ? new String[0] : b.trim().split("\\.");
        int count = Math.max(left.length, right.length);
        for (int i = 0; i < count; i++) {
            String l = i < left.length ? left[i].trim() : "0";
            String r = i < right.length ? right[i].trim() : "0";
            int cmp;
            if (isNumber(l) && isNumber(r)) {
                cmp = new BigInteger(l).compareTo(new BigInteger(r));
            } else {
                cmp = l.compareTo(r);
            }
            if (cmp != 0) {
                return cmp < 0 ? -1 : 1;
            }
        }
        return 0;
    }

    private static boolean isNumber(String part) {
        if (part.isEmpty()) {
            return false;
        }
        for (int i = 0; i < part.length(); i++) {
            if (part.charAt(i) < '0' || part.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes a file or a whole tree. A missing path is fine and failures are ignored.
     */
    public static void deleteRecursive(Path path) {
        if (path == null || !Files.exists(path)) {
            return;
        }
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(path)) {
            paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        } catch (IOException | RuntimeException ignored) {
            return;
        }
        for (Path p : paths) {
            try {
                Files.deleteIfExists(p);
            } catch (IOException | RuntimeException ignored) {
                // 删除失败时跳过
            }
        }
    }
}
