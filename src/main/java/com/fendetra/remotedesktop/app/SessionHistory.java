/*
 * Keeps a per-session log in a properties file, with keys entry.N.field plus a count. recordStart
 * and recordEnd each read every entry, update or add the one with the session id, then write the
 * whole set back, sorted newest first and cut to 200. loadEntries feeds both of them and
 * formatHistory, which renders the list as text. All public methods lock the same instance, so
 * these read-modify-write cycles do not interleave within one object.
 */
package com.fendetra.remotedesktop.app;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class SessionHistory
{
    private final AppDataPaths profile;

    public SessionHistory(AppDataPaths profile)
    {
        this.profile = profile;
    }

    public synchronized void recordStart(SessionInfo session, boolean incoming)
    {
        // Sessions without an id are not recorded, since the id is the only key linking a start to
        // its end.
        if (session == null || session.sessionId == null) return;
        List<SessionEntry> entries = loadEntries();
        SessionEntry entry = findEntry(entries, session.sessionId);
        if (entry == null)
        {
            entry = new SessionEntry();
            entry.sessionId = session.sessionId;
            entries.add(entry);
        }
        entry.direction = incoming ? "INCOMING" : "OUTGOING";
        // Incoming sessions record the requester's id and name, outgoing ones the target's.
        entry.remoteId = incoming ? session.requesterRemoteId : session.targetRemoteId;
        entry.remoteName = incoming ? session.requesterName : session.targetName;
        // A connectedAt of zero or less falls back to the current time.
        entry.startedAt = session.connectedAt > 0 ? session.connectedAt : System.currentTimeMillis();
        entry.openMode = session.openModeSession;
        entry.trustedSession = session.trustedSession;
        entry.restartResumeSession = session.restartResumeSession;
        entry.privacyMode = session.requestedPrivacyMode;
        entry.remoteAdmin = session.allowedRemoteAdmin;
        entry.result = "CONNECTED";
        saveEntries(entries);
    }

    public synchronized void recordEnd(SessionInfo session, boolean incoming, String result)
    {
        if (session == null || session.sessionId == null) return;
        List<SessionEntry> entries = loadEntries();
        SessionEntry entry = findEntry(entries, session.sessionId);
        // An end with no matching entry still creates one, so a session is logged even if
        // recordStart never ran or its entry was trimmed away.
        if (entry == null)
        {
            entry = new SessionEntry();
            entry.sessionId = session.sessionId;
            entries.add(entry);
        }
        entry.direction = incoming ? "INCOMING" : "OUTGOING";
        entry.remoteId = incoming ? session.requesterRemoteId : session.targetRemoteId;
        entry.remoteName = incoming ? session.requesterName : session.targetName;
        // An existing start time is kept; only a missing one is filled in.
        if (entry.startedAt <= 0) entry.startedAt = session.connectedAt > 0 ? session.connectedAt : System.currentTimeMillis();
        entry.endedAt = System.currentTimeMillis();
        entry.openMode = session.openModeSession;
        entry.trustedSession = session.trustedSession;
        entry.restartResumeSession = session.restartResumeSession;
        entry.privacyMode = session.requestedPrivacyMode;
        entry.remoteAdmin = session.allowedRemoteAdmin;
        // Takes the larger count, so an end report never lowers a value already stored.
        entry.reconnectCount = Math.max(entry.reconnectCount, session.reconnectCount);
        // A null or blank result is stored as ENDED; any other result is trimmed.
        entry.result = result == null || result.trim().isEmpty() ? "ENDED" : result.trim();
        saveEntries(entries);
    }

    /**
     * Returns entries newest first. A missing file, or a missing count, yields an empty list; an
     * unreadable file throws.
     */
    public synchronized List<SessionEntry> loadEntries()
    {
        Properties properties = readProperties();
        // A missing or non-numeric count parses to 0, giving an empty list.
        int count = parseIntOrDefault(properties.getProperty("count"));
        List<SessionEntry> entries = new ArrayList<>();
        for (int i = 0; i < count; i++)
        {
            String prefix = "entry." + i + ".";
            String sessionId = properties.getProperty(prefix + "sessionId", "").trim();
            // Indices with no session id are skipped rather than ending the loop, so a gap in the
            // numbering loses only that slot.
            if (sessionId.isEmpty()) continue;
            SessionEntry e = new SessionEntry();
            e.sessionId = sessionId;
            e.direction = properties.getProperty(prefix + "direction", "");
            e.remoteId = properties.getProperty(prefix + "remoteId", "");
            e.remoteName = properties.getProperty(prefix + "remoteName", "");
            e.startedAt = parseLongOrZero(properties.getProperty(prefix + "startedAt"));
            e.endedAt = parseLongOrZero(properties.getProperty(prefix + "endedAt"));
            // parseBoolean gives false for anything but true in any letter case.
            e.openMode = Boolean.parseBoolean(properties.getProperty(prefix + "openMode", "false"));
            e.trustedSession = Boolean.parseBoolean(properties.getProperty(prefix + "trustedSession", "false"));
            e.restartResumeSession = Boolean.parseBoolean(properties.getProperty(prefix + "restartResumeSession", "false"));
            e.privacyMode = Boolean.parseBoolean(properties.getProperty(prefix + "privacyMode", "false"));
            e.remoteAdmin = Boolean.parseBoolean(properties.getProperty(prefix + "remoteAdmin", "false"));
            e.reconnectCount = parseIntOrDefault(properties.getProperty(prefix + "reconnectCount"));
            e.result = properties.getProperty(prefix + "result", "");
            entries.add(e);
        }
        // Collections.sort is stable, so entries with equal start times keep their file order.
        Collections.sort(entries, new Comparator<SessionEntry>()
        {
            @Override
            public int compare(SessionEntry left, SessionEntry right)
            {
                return compareStartedDesc(left, right);
            }

            private int compareStartedDesc(SessionEntry left, SessionEntry right)
            {
                // Compares rather than subtracts, so extreme timestamps cannot overflow; later
                // starts sort first.
                return left.startedAt == right.startedAt ? 0 : left.startedAt < right.startedAt ? 1 : -1;
            }
        });
        return entries;
    }

    public synchronized String formatHistory()
    {
        List<SessionEntry> entries;
        // A read failure is shown as its message plus a period, Unable to read session history.,
        // instead of being thrown.
        try { entries = loadEntries(); } catch (IllegalStateException ex) { return ex.getMessage() + "."; }
        if (entries.isEmpty()) return "No remote session history yet.";
        StringBuilder b = new StringBuilder();
        // A fresh formatter per call uses the JVM default time zone and locale.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (SessionEntry entry : entries)
        {
            b.append(fmt.format(new Date(entry.startedAt)))
                    .append("  ")
                    .append(entry.direction)
                    .append("  ")
                    .append(RemoteSessionController.formatRemoteId(entry.remoteId))
                    .append("  ")
                    .append(entry.remoteName == null ? "" : entry.remoteName)
                    .append('\n');
            // Precedence is restart resume, then open, then trusted, else password plus approval;
            // an entry with open and trusted both set shows Open.
            b.append("  Mode: ")
                    .append(entry.restartResumeSession ? "Restart Resume" : entry.openMode ? "Open" : entry.trustedSession ? "Trusted" : "Password+Approval")
                    .append(" | Privacy: ")
                    .append(entry.privacyMode ? "Yes" : "No")
                    .append(" | Remote Admin: ")
                    .append(entry.remoteAdmin ? "Yes" : "No")
                    .append(" | Reconnects: ")
                    .append(entry.reconnectCount)
                    .append(" | Result: ")
                    .append(entry.result == null ? "" : entry.result);
            // An unfinished session has endedAt 0, so no duration is shown for it.
            if (entry.endedAt > entry.startedAt) b.append(" | Duration: ").append(formatDuration(entry.endedAt - entry.startedAt));
            b.append("\n\n");
        }
        return b.toString();
    }

    private SessionEntry findEntry(List<SessionEntry> entries, String sessionId)
    {
        for (SessionEntry entry : entries)
        {
            // Returns the first match; both callers have already rejected a null id.
            if (sessionId.equals(entry.sessionId)) return entry;
        }
        return null;
    }

    /**
     * A missing file gives an empty set. A read error is thrown, so that no save replaces the
     * history that could not be read.
     */
    private Properties readProperties()
    {
        Properties properties = new Properties();
        try
        {
            if (profile.getSessionHistoryFile().isFile())
            {
                FileInputStream input = new FileInputStream(profile.getSessionHistoryFile());
                try { properties.load(input); } finally { input.close(); }
            }
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Unable to read session history", ex);
        }
        return properties;
    }

    private void saveEntries(List<SessionEntry> entries)
    {
        try
        {
            // Sorting before the cut makes the 200 kept entries the newest by start time.
            Collections.sort(entries, new SessionEntryStartedComparator());
            // A fresh Properties replaces the file wholesale, so keys beyond the new count do not
            // survive; each entry's index is its position after sorting, and only sessionId stays
            // stable across saves.
            Properties properties = new Properties();
            // Only the 200 most recent sessions are kept.
            int max = Math.min(entries.size(), 200);
            for (int i = 0; i < max; i++)
            {
                SessionEntry e = entries.get(i);
                String prefix = "entry." + i + ".";
                properties.setProperty(prefix + "sessionId", orEmpty(e.sessionId));
                properties.setProperty(prefix + "direction", orEmpty(e.direction));
                properties.setProperty(prefix + "remoteId", orEmpty(e.remoteId));
                properties.setProperty(prefix + "remoteName", orEmpty(e.remoteName));
                properties.setProperty(prefix + "startedAt", Long.toString(e.startedAt));
                properties.setProperty(prefix + "endedAt", Long.toString(e.endedAt));
                properties.setProperty(prefix + "openMode", Boolean.toString(e.openMode));
                properties.setProperty(prefix + "trustedSession", Boolean.toString(e.trustedSession));
                properties.setProperty(prefix + "restartResumeSession", Boolean.toString(e.restartResumeSession));
                properties.setProperty(prefix + "privacyMode", Boolean.toString(e.privacyMode));
                properties.setProperty(prefix + "remoteAdmin", Boolean.toString(e.remoteAdmin));
                properties.setProperty(prefix + "reconnectCount", Integer.toString(e.reconnectCount));
                properties.setProperty(prefix + "result", orEmpty(e.result));
            }
            properties.setProperty("count", Integer.toString(max));
            FileOutputStream output = new FileOutputStream(profile.getSessionHistoryFile());
            try { properties.store(output, "FENDETRA Remote Desktop session history"); } finally { output.close(); }
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Unable to save session history", ex);
        }
    }

    private static String formatDuration(long millis)
    {
        // Integer division drops the milliseconds. For 3725000 ms, 3725 s gives 1h 2m 5s; for
        // 3600000 ms, minutes is 0 and is left out, giving 1h 0s.
        long seconds = Math.max(0, millis / 1000L);
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long rest = seconds % 60L;
        return (hours > 0 ? hours + "h " : "") + (minutes > 0 ? minutes + "m " : "") + rest + "s";
    }

    private static String orEmpty(String value)
    {
        return value == null ? "" : value;
    }

    private static int parseIntOrDefault(String value)
    {
        // Null and non-numeric input both make parseInt throw and give 0.
        try { return Integer.parseInt(value); } catch (Exception ignored) { return 0; }
    }

    private static long parseLongOrZero(String value)
    {
        try { return Long.parseLong(value); } catch (Exception ignored) { return 0L; }
    }

    // Orders entries newest first by start time.
    private static final class SessionEntryStartedComparator implements Comparator<SessionEntry>
    {
        /**
         * Gives the same newest-first order as the comparator in loadEntries.
         */
        public int compare(SessionEntry left, SessionEntry right)
        {
            if (left.startedAt == right.startedAt) return 0;
            return left.startedAt < right.startedAt ? 1 : -1;
        }
    }
}
