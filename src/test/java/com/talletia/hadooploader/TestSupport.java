/*
 * Holds the shared steps the tests build on. Settings go through the program's own path: a
 * properties file is written, the static Config.PRODUCTION_CONFIG is pointed at it and the shared
 * HadoopLoader.CONFIG_PROPERTIES rereads it, so each call replaces the settings for every test in
 * the JVM. Archives are built in memory for dropping into load folders. Background loops run on
 * daemon threads, and checks against those loops poll rather than block.
 */
package com.talletia.hadooploader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Shared steps of the tests: settings read the program's way, files written, waits and log capture.
 */
final class TestSupport {
    private TestSupport() {
    }

    /** Writes Config.properties into dir and reads it into HadoopLoader.CONFIG_PROPERTIES. */
    static void readConfig(File dir, String... lines) throws IOException {
        // Lines are joined with newlines, so each argument is one key=value line.
        File file = write(new File(dir, "Config.properties"), String.join("\n", lines));
        Config.PRODUCTION_CONFIG = file.getPath();
        // A false result becomes an IOException, so the test fails at setup instead of running on
        // stale settings.
        if (!HadoopLoader.CONFIG_PROPERTIES.readConfigProperties()) {
            throw new IOException("Config not read");
        }
    }

    static File write(File file, String text) throws IOException {
        // Missing parent folders are created first; the mkdirs result is ignored, so a failure
        // only shows as an exception from Files.write.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A zip archive of the given entry names and texts, in pairs. */
    static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Arguments pair up as name, text, name, text; with an odd count the last name reads
            // past the array and throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes());
            }
        }
        return bytes.toByteArray();
    }

    /** Writes a tar archive of the entries to target and closes it. */
    static void tar(OutputStream target, Map<String, byte[]> entries) throws IOException {
        // Closing the tar stream also closes target, which finishes a wrapping GZIPOutputStream
        // before the caller reads its bytes.
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(target)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                TarArchiveEntry tarEntry = new TarArchiveEntry(entry.getKey());
                // The size must be set before putArchiveEntry because the tar header records it,
                // and closeArchiveEntry fails unless exactly that many bytes were written.
                tarEntry.setSize(entry.getValue().length);
                out.putArchiveEntry(tarEntry);
                out.write(entry.getValue());
                out.closeArchiveEntry();
            }
        }
    }

    /** Polls the condition for up to 30 seconds. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        // One last check after the deadline, so a condition that turns true during the final sleep
        // still counts.
        return condition.call();
    }

    static Thread startDaemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        // Daemon threads let the JVM exit after the tests even while these threads are still
        // running.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Collects every message logged from now on. */
    static List<String> captureLog() {
        // A copy-on-write list, because appends come from whatever thread logs while the test
        // reads the list.
        final List<String> messages = new CopyOnWriteArrayList<>();
        // The appender stays on the root logger for the rest of the JVM, so messages from later
        // tests also land in this list.
        Logger.getRootLogger().addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                messages.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                // Only the rendered message is kept, so no layout is needed.
                return false;
            }
        });
        return messages;
    }
}
