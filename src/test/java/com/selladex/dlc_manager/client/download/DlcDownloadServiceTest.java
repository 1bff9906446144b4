/*
 * Tests DlcDownloadService against a local HTTP server that serves seeded random bytes, honours
 * Range headers and can answer its first requests with a chosen error status. Each handler call
 * records the request's Range into requests, and every progress callback is appended to progress,
 * so the tests can check how the file was fetched and where the reported counts ended. Before each
 * test the game is started in a temporary folder and the server is bound to a free loopback port;
 * after each test both the server and its thread pool are stopped.
 */
package com.selladex.dlc_manager.client.download;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcDownloadServiceTest {
    @TempDir
    Path game;
    private HttpServer server;
    /**
     * A cached pool lets the server answer several range requests at the same time.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /** The Range header of each request, "whole" when none. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Each entry is the pair {done, total} passed to the progress callback.
     */
    private final List<long[]> progress = new CopyOnWriteArrayList<>();
    /**
     * The number of leading requests answered with failStatus; at 0 every request is served.
     */
    private int failures;
    private int failStatus;

    @BeforeEach
    void startServer() throws IOException {
        TestGame.start(game);
        // Port 0 lets the system pick a free port, which serve reads back into the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Serves body at /file with byte ranges, after answering the first `failures` requests with failStatus. */
    private String serve(byte[] body) {
        server.createContext("/file", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Recorded before the failure check, so failed requests are counted as well.
            requests.add(range == null ? "whole" : range);
            try (exchange) {
                // The size already includes this request: with failures = 1 the first request
                // fails and the second is served.
                if (requests.size() <= failures) {
                    // A length of -1 sends the status with no body.
                    exchange.sendResponseHeaders(failStatus, -1);
                    return;
                }
                int from = 0;
                int to = body.length - 1;
                if (range != null) {
                    // Expects the closed form "bytes=from-to": "bytes=1024-2047" gives from 1024
                    // and to 2047.
                    String[] bounds = range.substring("bytes=".length()).split("-");
                    from = Integer.parseInt(bounds[0]);
                    to = Integer.parseInt(bounds[1]);
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                }
                exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
                // 200 for the whole file, 206 for a range; the length is inclusive, so 1024..2047
                // sends 1024 bytes.
                exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body, from, to - from + 1);
                } catch (IOException hungUp) {
                    // the client may stop reading a whole body it will fetch in ranges
                }
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
    }

    private static byte[] bytes(int size) {
        byte[] out = new byte[size];
        // Seeding with the size makes the body the same on every run.
        new Random(size).nextBytes(out);
        return out;
    }

    private Path download(String url) throws IOException {
        // The cancel check always answers false, so this helper never cancels.
        return DlcDownloadService.download(url, game.resolve("downloads"), "pack.zip",
                (done, total) -> progress.add(new long[] {done, total}), () -> false);
    }

    @Test
    void fileLandsInTheFolderWithProgressReachingTheTotal() throws IOException {
        byte[] body = bytes(200_000);
        Path file = download(serve(body));

        assertEquals(game.resolve("downloads").resolve("pack.zip"), file);
        assertArrayEquals(body, Files.readAllBytes(file));
        // The .part file used while downloading must be gone once the target is in place.
        assertFalse(Files.exists(game.resolve("downloads").resolve("pack.zip.part")));
        assertEquals(List.of("whole"), requests);
        // The last progress report has done equal to total.
        assertArrayEquals(new long[] {body.length, body.length}, progress.get(progress.size() - 1));
    }

    @Test
    void largeFileComesInSeveralRangesJoinedToTheSameBytes() throws IOException {
        DlcPathConfig.setMinSegmentBytes(1024 * 1024);
        DlcPathConfig.setMaxSegmentsPerFile(4);
        // The 5 extra bytes leave the length short of a whole number of MiB.
        byte[] body = bytes(3 * 1024 * 1024 + 5);
        Path file = download(serve(body));

        assertArrayEquals(body, Files.readAllBytes(file));
        // min(4 segments, 3 MiB / 1 MiB) ranges after the first answer showed the length
        assertEquals(3, requests.stream().filter(r -> r.startsWith("bytes=")).count(), requests.toString());
        assertArrayEquals(new long[] {body.length, body.length}, progress.get(progress.size() - 1));
    }

    @Test
    void failureFollowedBySuccessIsRetried() throws IOException {
        DlcPathConfig.setMaxRetryCount(3);
        failures = 1;
        failStatus = 500;
        byte[] body = bytes(1000);

        assertArrayEquals(body, Files.readAllBytes(download(serve(body))));
        // One failed request, then one that succeeds.
        assertEquals(2, requests.size());
    }

    @Test
    void notFoundFailsAfterTheRetryCount() {
        DlcPathConfig.setMaxRetryCount(3);
        failures = Integer.MAX_VALUE;
        failStatus = 404;
        String url = serve(bytes(1000));

        IOException e = assertThrows(IOException.class, () -> download(url));
        assertTrue(e.getMessage().contains("http 404"), e.getMessage());
        // Three requests with a retry count of 3: the count caps the total number of attempts
        // here.
        assertEquals(3, requests.size());
        assertFalse(Files.exists(game.resolve("downloads").resolve("pack.zip")));
    }

    @Test
    void cancelLeavesNoPartFileAndNoTarget() {
        String url = serve(bytes(1024 * 1024));
        Path dir = game.resolve("downloads");

        assertThrows(DlcDownloadService.DownloadCanceledException.class, () -> DlcDownloadService.download(url, dir, "pack.zip",
                (done, total) -> progress.add(new long[] {done, total}), () -> progress.size() > 1));
        assertFalse(Files.exists(dir.resolve("pack.zip.part")));
        assertFalse(Files.exists(dir.resolve("pack.zip")));
    }
}
