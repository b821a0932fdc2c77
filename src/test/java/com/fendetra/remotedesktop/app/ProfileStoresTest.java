/*
 * Checks that SessionHistory and RecentConnectionStore write entries to profile files and read
 * them back, often through a new instance so the data must come from disk. The history tests cover
 * which remote ID each direction keeps, the copied flags, newest-first order, a cap of 200 and an
 * unreadable file. The recent-connection test covers IDs that are rejected, friendly names,
 * ordering by time and a cap of 20.
 */
package com.fendetra.remotedesktop.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SessionHistory and RecentConnectionStore through their profile files. */
class ProfileStoresTest {
    /**
     * JUnit gives each test its own empty directory, used as user.home.
     */
    @TempDir
    Path home;
    private AppDataPaths paths;

    @BeforeEach
    void profile() {
        // Set before AppDataPaths is built, so each test starts with an empty "stores" profile.
        System.setProperty("user.home", home.toString());
        paths = new AppDataPaths("stores");
    }

    /**
     * Requester and target get different IDs, so the assertions can tell which one an entry keeps:
     * INCOMING stores the requester ID and OUTGOING stores the target ID.
     */
    private static SessionInfo session(String id, long connectedAt) {
        SessionInfo session = new SessionInfo();
        session.sessionId = id;
        session.requesterRemoteId = "111222333";
        session.requesterName = "Requester";
        session.targetRemoteId = "444555666";
        session.targetName = "Target";
        session.connectedAt = connectedAt;
        return session;
    }

    @Test
    void historyRecordsStartAndEndAndListsNewestFirst() throws Exception {
        SessionHistory history = new SessionHistory(paths);
        SessionInfo incoming = session("s-1", 1_000_000L);
        incoming.trustedSession = true;
        incoming.requestedPrivacyMode = true;
        incoming.allowedRemoteAdmin = true;
        // true records this session as INCOMING, as the assertions on entries.get(1) show.
        history.recordStart(incoming, true);
        // Changed after recordStart, yet the reloaded entry shows 2, so recordEnd updates the
        // stored entry from the session at end time. The reason text is stored trimmed.
        incoming.reconnectCount = 2;
        history.recordEnd(incoming, true, "  Disconnected by user ");
        SessionInfo outgoing = session("s-2", 2_000_000L);
        outgoing.openModeSession = true;
        history.recordStart(outgoing, false);

        // A new instance, so the entries are read from the file.
        List<SessionEntry> entries = new SessionHistory(paths).loadEntries();
        assertEquals(2, entries.size());
        assertEquals("s-2", entries.get(0).sessionId);
        assertEquals("OUTGOING", entries.get(0).direction);
        assertEquals("444555666", entries.get(0).remoteId);
        SessionEntry ended = entries.get(1);
        assertEquals("INCOMING", ended.direction);
        assertEquals("111222333", ended.remoteId);
        assertEquals(1_000_000L, ended.startedAt);
        assertTrue(ended.endedAt > ended.startedAt);
        assertTrue(ended.privacyMode && ended.remoteAdmin && ended.trustedSession);
        assertEquals(2, ended.reconnectCount);
        assertEquals("Disconnected by user", ended.result);

        String text = history.formatHistory();
        // Newest first in the text as well, with the IDs shown in groups of three.
        assertTrue(text.indexOf("444 555 666") < text.indexOf("111 222 333"), text);
        assertTrue(text.contains("Mode: Open") && text.contains("Mode: Trusted") && text.contains("Result: CONNECTED"), text);
        assertTrue(text.contains("Duration: "), text);

        // A file that cannot be read is refused, not replaced by the next entry alone.
        Path file = paths.getSessionHistoryFile().toPath();
        String unreadable = "bad=\\uZZZZ\n" + new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
        Files.write(file, unreadable.getBytes(StandardCharsets.ISO_8859_1));
        assertThrows(IllegalStateException.class, () -> history.recordStart(session("s-3", 3_000_000L), false));
        // The failed write left the file exactly as it was.
        assertEquals(unreadable, new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1));
        assertTrue(history.formatHistory().startsWith("Unable to read session history"));
    }

    @Test
    void historyKeepsTheNewest200() {
        SessionHistory history = new SessionHistory(paths);
        // recordEnd works without a recordStart, and a null reason is stored as ENDED. With 201
        // entries the oldest, s-1, is dropped.
        for (int i = 1; i <= 201; i++) history.recordEnd(session("s-" + i, i * 1000L), false, null);
        List<SessionEntry> entries = history.loadEntries();
        assertEquals(200, entries.size());
        assertEquals("s-201", entries.get(0).sessionId);
        assertEquals("ENDED", entries.get(0).result);
        assertEquals("s-2", entries.get(199).sessionId);
    }

    @Test
    void recentConnectionsReloadNewestFirstWithNamesAndCap() throws Exception {
        RecentConnectionStore store = new RecentConnectionStore(paths);
        // A dashed ID is accepted, as the later setFriendlyName with spaces shows, and "12345" is
        // rejected as too short, which is why only two entries reload.
        store.recordConnection("123-456-789", " Office PC ");
        store.recordConnection("12345", "too short");
        // The sleep gives 987654321 a later timestamp, so it sorts first.
        Thread.sleep(5);
        store.recordConnection("987654321", "");
        store.setFriendlyName("123 456 789", " Front desk ");

        List<RecentConnection> entries = new RecentConnectionStore(paths).loadEntries();
        assertEquals(2, entries.size());
        assertEquals("987654321", entries.get(0).remoteId);
        // With an empty device name and no friendly name, displayName falls back to the ID in
        // groups of three. Otherwise the trimmed friendly name wins over deviceName.
        assertEquals("987 654 321", entries.get(0).displayName());
        assertEquals("Front desk", entries.get(1).displayName());
        assertEquals("Office PC", entries.get(1).deviceName);

        // Twenty-five more connections with 2 ms gaps. The cap of 20 keeps 100000005 to 100000024
        // and pushes out both earlier IDs.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(2);
            store.recordConnection(String.valueOf(100000000 + i), "PC " + i);
        }
        entries = store.loadEntries();
        assertEquals(20, entries.size());
        assertEquals("100000024", entries.get(0).remoteId);
        assertEquals("100000005", entries.get(19).remoteId);
        assertFalse(entries.stream().anyMatch(e -> e.remoteId.equals("987654321")));
    }
}
