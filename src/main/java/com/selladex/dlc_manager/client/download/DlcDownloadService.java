/*
 * Downloads a URL into a ".part" file and moves it onto the target only after a full transfer,
 * deleting the part file when an IOException or RuntimeException escapes. download calls fetch,
 * which makes a plain GET per attempt up to the configured attempt count. If the server gives a
 * length of at least two minimum segments and answers "Accept-Ranges: bytes", fetchSegments runs
 * one fetchRange per range on a thread pool, each writing at its own offsets into one shared
 * FileChannel; otherwise that first response's body is streamed through copy. Every request goes
 * through open, and each setting is read from DlcPathConfig when it is used.
 */
package com.selladex.dlc_manager.client.download;

import com.selladex.dlc_manager.core.DlcPathConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * 按下载设置（超时、重试、分段）下载单个文件。
 * Downloads one file honouring the download settings (timeouts, retries, segments).
 */
public final class DlcDownloadService {
    /**
     * Read chunk size for both the single stream and each range; fetchRange also trims a read so
     * it never passes the range end.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * open follows at most five redirects; a sixth 3xx reply, at hop 5, is thrown as "http CODE".
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * How long the segmented wait blocks on one range before it reports progress and checks cancel
     * again.
     */
    private static final long POLL_MS = 100L;

    /**
     * Thrown when the cancel check answers true; the part file is already deleted.
     */
    public static final class DownloadCanceledException extends IOException {
        public DownloadCanceledException() {
            super("canceled");
        }
    }

    private DlcDownloadService() {
    }

    /**
     * Downloads url into dir/fileName through dir/fileName.part, which is moved onto the target
     * only when the whole file has arrived. progress gets (bytes done, total bytes), the total
     * being 0 or less when the server does not say.
     */
    public static Path download(String url, Path dir, String fileName, BiConsumer<Long, Long> progress, BooleanSupplier cancel) throws IOException {
        // Creating the directory first gives both the part file and the move a parent; an existing
        // directory is left as it is.
        Files.createDirectories(dir);
        Path target = dir.resolve(fileName);
        // "a.jar" downloads into "a.jar.part"; the single stream and the segmented channel both
        // truncate a leftover part file from an earlier run.
        Path part = dir.resolve(fileName + ".part");
        try {
            fetch(new URL(url), part, progress, cancel);
            // REPLACE_EXISTING lets a new download overwrite an older file of the same name.
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
            return target;
        } catch (IOException | RuntimeException e) {
            // Cancels and exhausted retries both land here, so no half-written part file stays
            // behind; the same exception is then rethrown.
            Files.deleteIfExists(part);
            throw e;
        }
    }

    private static void fetch(URL url, Path part, BiConsumer<Long, Long> progress, BooleanSupplier cancel) throws IOException {
        // This is the total number of attempts, not extra retries: 3 allows at most three probe
        // GETs, and 0 or less skips the loop and throws "download failed".
        int attempts = DlcPathConfig.getMaxRetryCount();
        IOException last = null;
        for (int attempt = 0; attempt < attempts; attempt++) {
            // Checked before each attempt, so a cancel between retries stops without another
            // request.
            checkCanceled(cancel);
            HttpURLConnection connection = null;
            URL rangedUrl = null;
            long length = -1L;
            int segments = 1;
            try {
                connection = open(url, null);
                length = connection.getContentLengthLong();
                // Decided anew on each attempt from that attempt's headers.
                segments = segmentCount(connection, length);
                if (segments > 1) {
                    // The ranges go to where the redirects ended; their own failures are retried per range.
                    rangedUrl = connection.getURL();
                } else {
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = Files.newOutputStream(part)) {
                        long done = copy(in, out, length, progress, cancel);
                        // With a known length, an early end of stream fails this attempt and the
                        // loop tries again; with an unknown length (-1) any amount is accepted.
                        if (length > 0L && done < length) {
                            throw new IOException("incomplete download: " + done + " of " + length + " bytes");
                        }
                    }
                    return;
                }
            } catch (DownloadCanceledException e) {
                // A cancel passes straight up instead of being counted as a failed attempt.
                throw e;
            } catch (IOException e) {
                // Other failures, such as "http 503" from open, are kept and retried; the last
                // one's message becomes the final error.
                last = e;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // This runs after the probe connection is closed and outside the try, so a failure
            // inside fetchSegments ends fetch at once; each range already retries on its own.
            if (rangedUrl != null) {
                fetchSegments(rangedUrl, part, length, segments, progress, cancel);
                return;
            }
        }
        // For example, three attempts all failing with "http 503" end in an IOException "http 503"
        // with that failure as its cause.
        throw new IOException(last == null ? "download failed" : last.getMessage(), last);
    }

    private static int segmentCount(HttpURLConnection connection, long length) {
        long minSegment = DlcPathConfig.getMinSegmentBytes();
        // Example: with a 1 MiB minimum and at most 8 segments, a 5 MiB file gives min(8, 5) = 5
        // ranges, while a 1.5 MiB file, under 2 MiB, stays a single stream.
        if (length <= 0L || length < 2L * minSegment
                || !"bytes".equalsIgnoreCase(connection.getHeaderField("Accept-Ranges"))) {
            return 1;
        }
        return (int) Math.min(DlcPathConfig.getMaxSegmentsPerFile(), length / minSegment);
    }

    /**
     * Fetches the file in ranges at once into a part file of the full length. The calling thread
     * reports progress and answers cancel while the ranges run.
     */
    private static void fetchSegments(URL url, Path part, long length, int count, BiConsumer<Long, Long> progress, BooleanSupplier cancel) throws IOException {
        // done sums the bytes stored by every range for progress; stop tells ranges to quit after
        // their current chunk.
        AtomicLong done = new AtomicLong();
        AtomicBoolean stop = new AtomicBoolean();
        // Integer division, so the last range takes the remainder: length 10 in 3 ranges gives
        // 0-2, 3-5 and 6-9.
        long size = length / count;
        // One thread per range, so every range runs at the same time.
        ExecutorService pool = Executors.newFixedThreadPool(count);
        // Ranges write at absolute positions, so write order between threads does not matter.
        try (FileChannel channel = FileChannel.open(part, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            List<Future<?>> futures = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                long start = i * size;
                long end = i == count - 1 ? length - 1 : start + size - 1;
                futures.add(pool.submit(() -> {
                    fetchRange(url, channel, start, end, done, stop);
                    return null;
                }));
            }
            try {
                // Futures are awaited in submission order, so a failing later range surfaces once
                // the ranges before it finish, while cancel and progress are still serviced every
                // POLL_MS.
                for (Future<?> future : futures) {
                    while (true) {
                        if (cancel != null && cancel.getAsBoolean()) {
                            throw new DownloadCanceledException();
                        }
                        report(progress, done.get(), length);
                        try {
                            // A timeout only loops back to report progress and check cancel.
                            future.get(POLL_MS, TimeUnit.MILLISECONDS);
                            break;
                        } catch (TimeoutException ignored) {
                        } catch (ExecutionException e) {
                            Throwable cause = e.getCause();
                            // A range's IOException is rethrown as it is so its message reaches
                            // the caller; other causes are wrapped.
                            throw cause instanceof IOException io ? io : new IOException(cause);
                        } catch (InterruptedException e) {
                            // The interrupt flag is restored so callers further up can still see
                            // it.
                            Thread.currentThread().interrupt();
                            throw new IOException("interrupted", e);
                        }
                    }
                }
                // A final report after every range finished gives the caller done equal to length.
                report(progress, done.get(), length);
            } finally {
                // Running ranges stop after their current chunk; wait for them so the part file is free.
                stop.set(true);
                pool.shutdown();
                try {
                    // The wait is bounded by the task timeout; the channel closes only after this
                    // finally, at the end of the try-with-resources.
                    pool.awaitTermination(DlcPathConfig.getTaskTimeoutMs(), TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Each range retries on its own up to the attempt count, resuming from the first byte it has
     * not stored yet.
     */
    private static void fetchRange(URL url, FileChannel channel, long start, long end, AtomicLong done, AtomicBoolean stop) throws IOException {
        int attempts = DlcPathConfig.getMaxRetryCount();
        long position = start;
        IOException last = null;
        // Retries end once stop is set, whether by cancel, a failed range or the end of the wait.
        for (int attempt = 0; attempt < attempts && !stop.get(); attempt++) {
            HttpURLConnection connection = null;
            try {
                // A retry asks only for what has not arrived yet.
                connection = open(url, "bytes=" + position + "-" + end);
                // Any reply other than 206, such as a 200 carrying the whole file, fails this
                // attempt instead of writing the wrong bytes.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("http " + connection.getResponseCode() + " for a range request");
                }
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    while (position <= end && !stop.get()) {
                        // If 10 bytes of the range remain, at most 10 are read, so extra bytes
                        // from the server are never written.
                        int read = in.read(buffer, 0, (int) Math.min(buffer.length, end - position + 1));
                        if (read < 0) {
                            throw new IOException("incomplete range " + start + "-" + end);
                        }
                        ByteBuffer chunk = ByteBuffer.wrap(buffer, 0, read);
                        // A positional write may store only part of the chunk; position advances
                        // by what was written, so a retry's Range starts exactly where storage
                        // stopped.
                        while (chunk.hasRemaining()) {
                            position += channel.write(chunk, position);
                        }
                        // Added only after the whole chunk is stored; because a retry resumes at
                        // position, bytes are not counted twice.
                        done.addAndGet(read);
                    }
                }
                // Also reached when stop ends the loop before the range is complete.
                return;
            } catch (IOException e) {
                last = e;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // A stopped range returns quietly, since the wait in fetchSegments has already settled the
        // outcome.
        if (!stop.get()) {
            throw new IOException(last == null ? "download failed" : last.getMessage(), last);
        }
    }

    /**
     * Opens a GET, following redirects (also between http and https); a status of 300 or more
     * left at the end is a failure named "http CODE".
     */
    private static HttpURLConnection open(URL url, String range) throws IOException {
        // new URL(current, location) resolves a relative Location against the URL that answered
        // it.
        URL current = url;
        for (int hop = 0; ; hop++) {
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            connection.setConnectTimeout(DlcPathConfig.getConnectTimeoutMs());
            // The read timeout applies to each blocking read, not to the whole transfer.
            connection.setReadTimeout(DlcPathConfig.getTaskTimeoutMs());
            connection.setRequestProperty("User-Agent", "DLC-Manager");
            if (range != null) {
                // Sent again on every hop, so a redirected range request still asks for the same
                // bytes.
                connection.setRequestProperty("Range", range);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A 3xx without Location, such as 304, falls through to the failure below.
            if (code >= 300 && code < 400 && location != null && hop < MAX_REDIRECTS) {
                connection.disconnect();
                current = new URL(current, location);
                continue;
            }
            // Replies under 300, such as 200 or 206, are returned with the body unread; the caller
            // reads it and disconnects.
            if (code >= 300) {
                connection.disconnect();
                throw new IOException("http " + code);
            }
            return connection;
        }
    }

    private static long copy(InputStream in, OutputStream out, long total, BiConsumer<Long, Long> progress, BooleanSupplier cancel) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long done = 0L;
        // Reporting 0 first lets the caller show the total before the first chunk arrives.
        report(progress, 0L, total);
        while (true) {
            checkCanceled(cancel);
            int read = in.read(buffer);
            if (read < 0) {
                // The count is returned unchecked; fetch compares it with the expected length.
                return done;
            }
            out.write(buffer, 0, read);
            done += read;
            report(progress, done, total);
        }
    }

    /**
     * A null cancel supplier means the download is never canceled.
     */
    private static void checkCanceled(BooleanSupplier cancel) throws DownloadCanceledException {
        if (cancel != null && cancel.getAsBoolean()) {
            throw new DownloadCanceledException();
        }
    }

    /**
     * A null progress consumer means nothing is reported.
     */
    private static void report(BiConsumer<Long, Long> progress, long done, long total) {
        if (progress != null) {
            progress.accept(done, total);
        }
    }
}
