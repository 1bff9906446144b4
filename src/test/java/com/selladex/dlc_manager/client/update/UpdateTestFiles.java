package com.selladex.dlc_manager.client.update;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds the update packages the tests feed in.
 */
public final class UpdateTestFiles {
    private UpdateTestFiles() {
    }

    /** Writes a zip whose entries are given as name, content, name, content, ... */
    public static Path zip(Path file, String... entries) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return file;
    }

    /** A package taking the pack to base+dlc: maps/level.txt names that version, maps/base+dlc.txt is its own. */
    public static Path step(Path folder, String base, String dlc) throws IOException {
        String version = base + "+" + dlc;
        return zip(folder.resolve("Universal_" + version + ".zip"),
                "update.json5", "{ base_new: '" + base + "', dlc_new: '" + dlc + "' }",
                "maps/level.txt", version,
                "maps/" + version + ".txt", "");
    }
}
