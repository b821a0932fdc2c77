/*
 * Keeps a list of recently used remote IDs in a properties file, under a "count" key and flat
 * "entry.N.field" keys. loadEntries reads the file, skips entries whose cleaned ID is not nine
 * characters long, and sorts the rest newest first. recordConnection and setFriendlyName each load
 * the list, change one entry in place and rewrite the whole file through saveEntries, which keeps
 * at most 20 entries. The public methods are synchronized on the store, so read-modify-write
 * cycles on one instance do not interleave. A read failure loads as an empty list, while a write
 * failure throws IllegalStateException.
 */
package com.fendetra.remotedesktop.app;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

public class RecentConnectionStore {
    private final AppDataPaths paths;

    public RecentConnectionStore(AppDataPaths paths) {
        this.paths = paths;
    }

    public synchronized List<RecentConnection> loadEntries() {
        Properties props = readProperties();
        // A missing or non-numeric count gives 0, so an absent or damaged file loads as an empty
        // list; keys with an index at or above count are never read.
        int count = parseIntOrDefault(props.getProperty("count"), 0);
        List<RecentConnection> entries = new ArrayList<RecentConnection>();

        for (int i = 0; i < count; i++) {
            String prefix = "entry." + i + ".";
            String remoteId = RemoteServerClient.digitsOnly(props.getProperty(prefix + "remoteId", ""));
            // Skipping with continue instead of stopping means one bad entry does not hide the
            // entries after it.
            if (remoteId.length() != 9) {
                continue;
            }

            RecentConnection entry = new RecentConnection();
            entry.remoteId = remoteId;
            entry.friendlyName = props.getProperty(prefix + "friendlyName", "");
            entry.deviceName = props.getProperty(prefix + "deviceName", "");
            // An unparseable timestamp becomes 0, which sorts the entry to the end of the list.
            entry.lastConnectedAt = parseLongOrZero(props.getProperty(prefix + "lastConnectedAt"));
            entries.add(entry);
        }

        // Newest first: with times 100 and 300, the entry at 300 comes first. Collections.sort is
        // stable, so entries with equal times keep their file order.
        Collections.sort(entries, new Comparator<RecentConnection>() {
            public int compare(RecentConnection left, RecentConnection right) {
                if (left.lastConnectedAt == right.lastConnectedAt) {
                    return 0;
                }
                return left.lastConnectedAt < right.lastConnectedAt ? 1 : -1;
            }
        });
        return entries;
    }

    public synchronized void recordConnection(String remoteId, String deviceName) {
        String cleanRemoteId = RemoteServerClient.digitsOnly(remoteId);
        if (cleanRemoteId.length() != 9) {
            return;
        }

        // The loaded list is sorted newest first, and a new entry goes in front of it, so the cap
        // of 20 drops the oldest entry rather than the new one.
        List<RecentConnection> entries = loadEntries();
        RecentConnection matched = null;
        for (RecentConnection entry : entries) {
            if (cleanRemoteId.equals(entry.remoteId)) {
                matched = entry;
                break;
            }
        }
        // An ID not yet in the list is placed at index 0, and its friendly name stays unset until
        // setFriendlyName is called.
        if (matched == null) {
            matched = new RecentConnection();
            matched.remoteId = cleanRemoteId;
            entries.add(0, matched);
        }

        // On an existing entry only the device name and time change, so a friendly name the user
        // set is kept.
        matched.deviceName = deviceName == null ? "" : deviceName.trim();
        matched.lastConnectedAt = System.currentTimeMillis();
        saveEntries(entries);
    }

    /**
     * The file is rewritten even when no entry matches, which also renumbers the entries and
     * applies the 20-entry cap.
     */
    public synchronized void setFriendlyName(String remoteId, String friendlyName) {
        String cleanRemoteId = RemoteServerClient.digitsOnly(remoteId);
        List<RecentConnection> entries = loadEntries();
        for (RecentConnection entry : entries) {
            if (cleanRemoteId.equals(entry.remoteId)) {
                entry.friendlyName = friendlyName == null ? "" : friendlyName.trim();
                break;
            }
        }
        saveEntries(entries);
    }

    /**
     * A missing file or any load error gives back the Properties object as it stands, never an
     * exception.
     */
    private Properties readProperties() {
        Properties props = new Properties();
        try {
            if (!paths.getRecentConnectionsFile().isFile()) {
                return props;
            }

            FileInputStream input = new FileInputStream(paths.getRecentConnectionsFile());
            try {
                props.load(input);
            } finally {
                input.close();
            }
        } catch (Exception ignored) {
        }
        return props;
    }

    /**
     * Entries are renumbered 0 to saved-1 in list order, so the gaps left by entries skipped on
     * load close up. count is the number actually written, and the whole file is replaced.
     */
    private void saveEntries(List<RecentConnection> entries) {
        try {
            Properties props = new Properties();
            int saved = 0;
            for (RecentConnection entry : entries) {
                if (saved >= 20) {
                    break;
                }

                String prefix = "entry." + saved + ".";
                props.setProperty(prefix + "remoteId", entry.remoteId == null ? "" : entry.remoteId);
                props.setProperty(prefix + "friendlyName", entry.friendlyName == null ? "" : entry.friendlyName);
                props.setProperty(prefix + "deviceName", entry.deviceName == null ? "" : entry.deviceName);
                props.setProperty(prefix + "lastConnectedAt", Long.toString(entry.lastConnectedAt));
                saved++;
            }
            props.setProperty("count", Integer.toString(saved));

            FileOutputStream output = new FileOutputStream(paths.getRecentConnectionsFile());
            try {
                props.store(output, "FENDETRA Remote Desktop recent connections");
            } finally {
                output.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to save recent connections", e);
        }
    }

    /**
     * Any exception, including the NumberFormatException that Integer.parseInt throws for null,
     * yields the fallback.
     */
    private static int parseIntOrDefault(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static long parseLongOrZero(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception ignored) {
            return 0L;
        }
    }
}
