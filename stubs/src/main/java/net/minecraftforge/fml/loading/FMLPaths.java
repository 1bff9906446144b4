// Stand-in for Forge's FMLPaths: the game directory and its config folder, set by the host.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    /**
     * Only two entries exist here, while Forge's FMLPaths also has MODSDIR and FMLCONFIG, among
     * others.
     */
    GAMEDIR,
    CONFIGDIR;

    private Path path;

    public Path get() {
        if (path == null) {
            throw new IllegalStateException("FMLPaths.loadAbsolutePaths was not called");
        }
        return path;
    }

    public static void loadAbsolutePaths(Path gameDir) {
        GAMEDIR.path = gameDir.toAbsolutePath().normalize();
        CONFIGDIR.path = GAMEDIR.path.resolve("config");
        try {
            Files.createDirectories(CONFIGDIR.path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
