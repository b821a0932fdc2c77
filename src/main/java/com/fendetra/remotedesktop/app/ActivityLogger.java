/*
 * Appends timestamped lines to the log file that AppDataPaths names, opening the file in append
 * mode and closing it again on every call.
 */
package com.fendetra.remotedesktop.app;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityLogger {
    private final AppDataPaths paths;
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public ActivityLogger(AppDataPaths paths) {
        this.paths = paths;
    }

    /**
     * Synchronized so that concurrent callers neither share the SimpleDateFormat, which is not
     * thread-safe, nor interleave their writes. Any I/O failure is swallowed, so logging never
     * throws to the caller.
     */
    public synchronized void appendLine(String line) {
        try {
            FileWriter writer = new FileWriter(paths.getLogFile(), true);
            try {
                // Each entry is the local time, two spaces, then the text, e.g. "2024-01-01
                // 09:30:00  Connected".
                writer.write(format.format(new Date()) + "  " + line + System.lineSeparator());
            } finally {
                writer.close();
            }
        } catch (Exception ignored) {
        }
    }
}
