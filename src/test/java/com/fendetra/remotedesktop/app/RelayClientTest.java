/*
 * Pairs two RelayClient instances through the relay of the server that StandInFixture runs. It
 * checks handshake refusals, packets in both directions, recovery after the server drops a relay
 * socket, and shutdown once the session has ended. The session and device credentials come from
 * RemoteServerClient calls before any relay connection is made. Listener callbacks land in Inbox
 * queues, so the test thread can wait on each event with a timeout.
 */
package com.fendetra.remotedesktop.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Two RelayClients paired through the stand-in's relay, on random ports. */
class RelayClientTest {
    /** Collects what a RelayClient reports: packets as text, and statuses. */
    private static final class Inbox implements RelayClient.RelayListener {
        /**
         * Queues, because the callbacks arrive on the clients' own threads.
         */
        final BlockingQueue<String> packets = new LinkedBlockingQueue<String>();
        final BlockingQueue<String> statuses = new LinkedBlockingQueue<String>();
        @Override public void onPacket(byte[] payload) { packets.add(new String(payload, StandardCharsets.UTF_8)); }
        /**
         * Closing goes into the same queue as statuses, so the order RECONNECTING then CLOSED can
         * be asserted.
         */
        @Override public void onClosed(String reason) { statuses.add("CLOSED"); }
        @Override public void onStatus(String status, int attempt) { statuses.add(status); }
        @Override public void onError(String error) { }

        String next(BlockingQueue<String> queue) throws InterruptedException {
            // A 10 s poll. null means nothing arrived, and the test fails with that message.
            String value = queue.poll(10, TimeUnit.SECONDS);
            assertTrue(value != null, "nothing arrived");
            return value;
        }
    }

    @Test
    void pairedSidesExchangeAndSurviveADroppedSocket() throws Exception {
        RemoteServerClient client = StandInFixture.client();
        StandInFixture.Device viewerPc = StandInFixture.register("");
        StandInFixture.Device hostPc = StandInFixture.register("");
        // The host is put in open mode before the viewer asks for a session with an empty
        // password.
        client.setOpenMode(hostPc.id, hostPc.token, true);
        SessionInfo session = client.requestSession(viewerPc.id, viewerPc.token, hostPc.id, "", true, true, true, true, false, false);
        String host = client.getHost();

        // A wrong key or the wrong side is refused before anything is relayed.
        String otherKey = Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[32]);
        IllegalStateException badKey = assertThrows(IllegalStateException.class,
                () -> new RelayClient(otherKey, new Inbox()).connect(host, session.relayPort, viewerPc.id, session.sessionId, "VIEWER", false));
        assertTrue(badKey.getMessage().contains("signature"), badKey.getMessage());
        // The right key, but the host's ID claiming the VIEWER side, is refused as well.
        assertThrows(IllegalStateException.class,
                () -> new RelayClient(session.sessionKey, new Inbox()).connect(host, session.relayPort, hostPc.id, session.sessionId, "VIEWER", false));

        // A relay that drops the connection before it replies: the client closes its socket, so
        // the relay's side reads to the end instead of waiting.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The fake relay shuts its output so the client hits end of stream during the
            // handshake, then reads until the client closes. After 5 s the read throws, and the
            // result is false.
            CompletableFuture<Boolean> closedByClient = CompletableFuture.supplyAsync(() -> {
                try (Socket accepted = silent.accept()) {
                    accepted.shutdownOutput();
                    accepted.setSoTimeout(5000);
                    InputStream in = accepted.getInputStream();
                    while (in.read() >= 0) { }
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
            // connect must fail with EOFException rather than wait.
            assertThrows(EOFException.class, () -> new RelayClient(session.sessionKey, new Inbox())
                    .connect(silent.getInetAddress().getHostAddress(), silent.getLocalPort(), viewerPc.id, session.sessionId, "VIEWER", false));
            assertTrue(closedByClient.get(10, TimeUnit.SECONDS), "the refused socket was left open");
        }

        Inbox viewerInbox = new Inbox();
        Inbox hostInbox = new Inbox();
        RelayClient viewer = new RelayClient(session.sessionKey, viewerInbox);
        RelayClient target = new RelayClient(session.sessionKey, hostInbox);
        try {
            // The viewer joins first, so the relay has to hold the early packet.
            viewer.connect(host, session.relayPort, viewerPc.id, session.sessionId, "VIEWER", false);
            // Sent before the host has joined: held by the relay until it does.
            viewer.send("early".getBytes(StandardCharsets.UTF_8));
            target.connect(host, session.relayPort, hostPc.id, session.sessionId, "HOST", false);
            assertEquals("early", hostInbox.next(hostInbox.packets));
            target.send("frame".getBytes(StandardCharsets.UTF_8));
            assertEquals("frame", viewerInbox.next(viewerInbox.packets));
            // Once both sides have joined, the server reports the session as CONNECTED.
            assertEquals("CONNECTED", client.getSession(viewerPc.id, viewerPc.token, session.sessionId).status);

            // The server closes a relay socket of this session. The viewer reports RECONNECTING
            // and then RECONNECTED, and traffic resumes both ways.
            StandInFixture.server().dropRelaySocket(session.sessionId, true);
            assertEquals("RECONNECTING", viewerInbox.next(viewerInbox.statuses));
            assertEquals("RECONNECTED", viewerInbox.next(viewerInbox.statuses));
            target.send("after".getBytes(StandardCharsets.UTF_8));
            assertEquals("after", viewerInbox.next(viewerInbox.packets));
            viewer.send("back".getBytes(StandardCharsets.UTF_8));
            assertEquals("back", hostInbox.next(hostInbox.packets));
            SessionInfo seen = client.getSession(hostPc.id, hostPc.token, session.sessionId);
            // The server counted the one reconnect and stamped when it happened.
            assertEquals(1, seen.reconnectCount);
            assertTrue(seen.lastReconnectAt > 0);

            // Once the session has ended, the relay refuses the sides back and they stop at once.
            client.endSession(hostPc.id, hostPc.token, session.sessionId, "done");
            assertEquals("RECONNECTING", viewerInbox.next(viewerInbox.statuses));
            assertEquals("CLOSED", viewerInbox.next(viewerInbox.statuses));
        } finally {
            // Both clients are closed even when an assertion fails.
            viewer.close();
            target.close();
        }
    }
}
