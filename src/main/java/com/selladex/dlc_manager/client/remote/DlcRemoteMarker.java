package com.selladex.dlc_manager.client.remote;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The part marker is a file named ".part" in dlcRoot/remote. While it is there the missing-DLC
 * prompt stays quiet.
 */
public final class DlcRemoteMarker {
    private DlcRemoteMarker() {}

    public static boolean hasPartMarker(Path dlcRoot) {
        return dlcRoot != null && Files.exists(dlcRoot.resolve("remote").resolve(".part"));
    }
}
