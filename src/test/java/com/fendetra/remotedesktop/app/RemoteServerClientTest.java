/*
 * Runs RemoteServerClient against one StandInServer that the whole JVM shares, through
 * registration, credential rotation, password-gated requests and their decisions, cancelling and
 * rejecting, Open Mode, trusted partners and restart/resume tickets. Before each test two new
 * devices are registered: a always asks and b is always asked. b starts with Open Mode off and the
 * password 246810, so a request needs that password unless a test changes b. Because every test
 * uses new devices, sessions and settings from other tests do not get in the way.
 */
package com.fendetra.remotedesktop.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** RemoteServerClient against the server stand-in, on random ports. */
class RemoteServerClientTest {
    /**
     * Static because the static helper request() uses it; each test sets it again from the
     * fixture, which returns the same client every time.
     */
    private static RemoteServerClient client;
    private StandInFixture.Device a;
    private StandInFixture.Device b;

    @BeforeEach
    void registerTwoDevices() throws Exception {
        client = StandInFixture.client();
        // Asking for "" leaves the choice of a free 9-digit ID to the server.
        a = StandInFixture.register("");
        b = StandInFixture.register("");
        // setOpenMode returns the Open Mode state the server now holds, so false confirms it is
        // off.
        assertFalse(client.setOpenMode(b.id, b.token, false));
        // The server accepts exactly six digits, and this password is the one request() callers
        // pass below.
        client.requestTemporaryPassword(b.id, b.token, "246810");
    }

    @Test
    void registrationKeepsTheIdOfItsOwnerAndRotationRetiresTheOldToken() throws Exception {
        assertEquals(RemoteSessionController.APP_VERSION, client.checkHealth().get("version"));
        // Only this test asks for 314159265, so the first device gets it and the second, asking
        // for the same ID, is given another free 9-digit ID.
        StandInFixture.Device first = StandInFixture.register("314159265");
        assertEquals("314159265", first.id);
        StandInFixture.Device other = StandInFixture.register("314159265");
        assertNotEquals("314159265", other.id);
        assertEquals(9, other.id.length());

        // Known by installation id and key hash alone, a device is given its token again.
        assertEquals(first.token, client.registerDevice(first.identity, "", RemoteSessionController.APP_VERSION).get("deviceToken"));
        // A reinstalled program that still has its token keeps its ID and is sent no token.
        StandInFixture.Device reinstalled = StandInFixture.register("");
        // With a changed installation id the identity no longer matches any record, so only
        // first's token can pick out the device in the next call.
        reinstalled.identity.installationId = "reinstalled";
        Map<String, String> kept = client.registerDevice(reinstalled.identity, first.token, RemoteSessionController.APP_VERSION);
        assertEquals("314159265", kept.get("remoteId"));
        // The caller showed a valid token, so the server has nothing to hand back.
        assertNull(kept.get("deviceToken"));

        client.sendHeartbeat(first.id, first.token, "pc", RemoteSessionController.APP_VERSION, first.identity.deviceKey);
        // Rotation issues a new token with a positive rotatedAt, and the old token stops working
        // at once, as the next steps show.
        Map<String, String> rotated = client.rotateCredential(first.id, first.token);
        assertNotEquals(first.token, rotated.get("deviceToken"));
        assertTrue(Long.parseLong(rotated.get("rotatedAt")) > 0);
        IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> client.sendHeartbeat(first.id, first.token, "pc", RemoteSessionController.APP_VERSION));
        // The refusal message names the credential, which tells a bad token apart from other
        // failures.
        assertTrue(refused.getMessage().contains("credential"), refused.getMessage());
        client.sendHeartbeat(first.id, rotated.get("deviceToken"), "pc", RemoteSessionController.APP_VERSION);
        // Another device's token does not open this device's calls.
        assertThrows(IllegalStateException.class, () -> client.listTrustedIds(first.id, b.token));
    }

    @Test
    void passwordRequestIsAskedDecidedAndEnded() throws Exception {
        // An empty password is refused before it is compared with anything.
        IllegalStateException noPassword = assertThrows(IllegalStateException.class, () -> request(a, b.id, ""));
        assertTrue(noPassword.getMessage().toLowerCase().contains("password is required"));
        assertThrows(IllegalStateException.class, () -> request(a, b.id, "000000"));
        // This is a well-formed ID that no device here holds, so the request fails even with the
        // right password.
        assertThrows(IllegalStateException.class, () -> request(a, "000 000 001", "246810"));

        // The formatted form of b's ID works like the bare digits because the server keeps only
        // the digits.
        SessionInfo pending = request(a, RemoteSessionController.formatRemoteId(b.id), "246810");
        assertEquals("PENDING", pending.status);
        // A pending session has no key yet; one is issued only when it is accepted.
        assertNull(pending.sessionKey);
        assertTrue(pending.expiresAt > System.currentTimeMillis());
        SessionInfo incoming = client.pollIncomingRequest(b.id, b.token);
        assertEquals(pending.sessionId, incoming.sessionId);
        assertEquals(a.id, incoming.requesterRemoteId);
        assertTrue(incoming.requestedMouse && incoming.requestedPrivacyMode && !incoming.requestedClipboard);
        assertNull(client.pollIncomingRequest(b.id, b.token), "a request is handed out once");
        // The requester cannot answer its own request; only the target decides.
        assertThrows(IllegalStateException.class, () -> client.decideSession(a.id, a.token, pending.sessionId, true, true, true, true, true, true));

        // The allowed flags are what was requested and what the target allowed.
        SessionInfo decided = client.decideSession(b.id, b.token, pending.sessionId, true, true, false, true, true, true);
        assertEquals("ACCEPTED", decided.status);
        assertTrue(decided.allowedView && decided.allowedMouse && decided.allowedFileTransfer);
        assertFalse(decided.allowedKeyboard || decided.allowedClipboard || decided.allowedRemoteAdmin);
        SessionInfo seen = client.getSession(a.id, a.token, pending.sessionId);
        // 32 random bytes in URL-safe Base64 without padding take ceil(32 × 4 / 3) = 43
        // characters.
        assertEquals(43, seen.sessionKey.length());
        // Both sides must read the same key, since they use it to sign their relay handshake.
        assertEquals(decided.sessionKey, seen.sessionKey);
        assertEquals(StandInFixture.server().relayPort(), seen.relayPort);
        assertFalse(seen.relayTls);
        StandInFixture.Device stranger = StandInFixture.register("");
        // A device that is neither requester nor target is told the session does not exist.
        assertThrows(IllegalStateException.class, () -> client.getSession(stranger.id, stranger.token, pending.sessionId));

        // Cancel only ends a pending request, so an accepted session comes back unchanged.
        assertEquals("ACCEPTED", client.cancelSession(a.id, a.token, pending.sessionId).status);
        PerformanceTracker.PerformanceStats stats = new PerformanceTracker.PerformanceStats();
        stats.samples = 3;
        client.reportPerformance(a.id, a.token, pending.sessionId, stats);
        assertEquals("ENDED", client.endSession(a.id, a.token, pending.sessionId, "Done").status);
        SessionInfo ended = client.getSession(b.id, b.token, pending.sessionId);
        assertEquals("Done", ended.endReason);
        // After the end, the reason is still shown to the other side, but the key is no longer
        // handed out.
        assertNull(ended.sessionKey);
    }

    @Test
    void pendingRequestIsCancelledOrRejected() throws Exception {
        SessionInfo cancelled = request(a, b.id, "246810");
        assertEquals("CANCELLED", client.cancelSession(a.id, a.token, cancelled.sessionId).status);
        assertNull(client.pollIncomingRequest(b.id, b.token), "a cancelled request is not handed out");
        SessionInfo rejected = request(a, b.id, "246810");
        // A decision with no ACCEPT rejects the request, and the requester sees REJECTED as well.
        assertEquals("REJECTED", client.decideSession(b.id, b.token, rejected.sessionId, false, false, false, false, false, false).status);
        assertEquals("REJECTED", client.getSession(a.id, a.token, rejected.sessionId).status);
        // A new password replaces the old one.
        client.requestTemporaryPassword(b.id, b.token, "135790");
        // Setting the new password overwrote the old one, so 246810 is refused.
        assertThrows(IllegalStateException.class, () -> request(a, b.id, "246810"));
        assertEquals("PENDING", request(a, b.id, "135790").status);
    }

    @Test
    void openModeAndTrustedPartnersAreAcceptedWithoutPassword() throws Exception {
        assertTrue(client.setOpenMode(b.id, b.token, true));
        SessionInfo open = request(a, b.id, "");
        assertEquals("ACCEPTED", open.status);
        // Open Mode allows everything that was asked for, so the clipboard stays off only because
        // request() does not ask for it.
        assertTrue(open.openModeSession && open.allowedMouse && !open.allowedClipboard);
        assertEquals(43, open.sessionKey.length());
        // A session the server accepted by itself is still handed to the target once, so the
        // target learns of it.
        SessionInfo incoming = client.pollIncomingRequest(b.id, b.token);
        assertTrue(incoming.openModeSession);
        assertEquals("ACCEPTED", incoming.status);
        // The session is ended before Open Mode is switched off, so it does not stay live while
        // the trusted case runs.
        client.endSession(b.id, b.token, open.sessionId, "Done");

        assertFalse(client.setOpenMode(b.id, b.token, false));
        assertTrue(client.setTrusted(b.id, b.token, a.id, true));
        // The trusted list of b holds a's ID and nothing else.
        assertEquals(Collections.singletonList(a.id), client.listTrustedIds(b.id, b.token));
        SessionInfo trusted = request(a, b.id, "");
        assertTrue(trusted.trustedSession);
        assertEquals("ACCEPTED", trusted.status);
        // setTrusted returns the new state, and once a is removed an empty password is refused
        // again.
        assertFalse(client.setTrusted(b.id, b.token, a.id, false));
        assertTrue(client.listTrustedIds(b.id, b.token).isEmpty());
        assertThrows(IllegalStateException.class, () -> request(a, b.id, ""));
    }

    @Test
    void restartResumeWaitsUntilTheTargetRegistersAgain() throws Exception {
        // These flags differ from request()'s so that remote admin is asked for, which a
        // restart/resume ticket needs.
        SessionInfo pending = client.requestSession(a.id, a.token, b.id, "246810", true, true, false, false, false, true);
        client.pollIncomingRequest(b.id, b.token);
        SessionInfo old = client.decideSession(b.id, b.token, pending.sessionId, true, true, true, true, true, true);
        assertTrue(old.allowedRemoteAdmin);
        // Only the requester can get a ticket; the target is refused.
        assertThrows(IllegalStateException.class, () -> client.prepareRestartResume(b.id, b.token, old.sessionId));
        Map<String, String> ticket = client.prepareRestartResume(a.id, a.token, old.sessionId);
        assertTrue(Long.parseLong(ticket.get("expiresAt")) > System.currentTimeMillis());
        String token = ticket.get("resumeToken");
        // The old session ends before the resume, as it would when the partner restarts.
        client.endSession(a.id, a.token, old.sessionId, "Remote restart requested");

        // b has not registered since the ticket was made, so the resume is refused and a viewer
        // would try again.
        assertThrows(IllegalStateException.class, () -> client.resumeSession(a.id, a.token, old.sessionId, token));
        // Registering again is what counts as the target coming back after its restart.
        b.reregister();
        assertThrows(IllegalStateException.class, () -> client.resumeSession(a.id, a.token, old.sessionId, "wrong"));
        SessionInfo resumed = client.resumeSession(a.id, a.token, old.sessionId, token);
        assertTrue(resumed.restartResumeSession);
        assertEquals("ACCEPTED", resumed.status);
        assertEquals(old.sessionId, resumed.resumedFromSessionId);
        // The new session keeps the old session's allowed flags, and it gets a new key.
        assertTrue(resumed.allowedRemoteAdmin && resumed.allowedKeyboard && !resumed.allowedClipboard);
        assertNotEquals(old.sessionKey, resumed.sessionKey);
        SessionInfo incoming = client.pollIncomingRequest(b.id, b.token);
        assertEquals(resumed.sessionId, incoming.sessionId);
        assertTrue(incoming.restartResumeSession);
        // The first resume used up the ticket, so the same token is now refused.
        assertThrows(IllegalStateException.class, () -> client.resumeSession(a.id, a.token, old.sessionId, token));
    }

    /**
     * Sends a's standard request, with a fixed set of requested permissions, to targetId.
     */
    private static SessionInfo request(StandInFixture.Device from, String targetId, String password) throws Exception {
        return client.requestSession(from.id, from.token, targetId, password, true, true, false, true, true, false);
    }
}
