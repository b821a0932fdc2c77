/*
 * Runs RemoteConnection against a ServerSocket that acts as a one-shot relay, and overrides two
 * RemoteSessionController methods so their calls land in a queue. The handshake is five UTF
 * strings answered with "OK". After that, each packet in either direction is an int length
 * followed by bytes sealed with SessionCrypto under the session key. The test checks the handshake
 * fields, how each incoming packet is routed, the PONG reply, and that losing the relay ends the
 * session.
 */
package com.fendetra.remotedesktop.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The viewer's connection against a one-shot relay: what arrives is routed, and a relay gone for good ends the session. */
class RemoteConnectionTest {
    @TempDir Path home;

    @Test
    void routesRelayPacketsAndEndsTheSessionWhenTheRelayIsGone() throws Exception {
        System.setProperty("user.home", home.toString());
        // A bounded queue of 10: add throws if it ever fills.
        BlockingQueue<String> calls = new ArrayBlockingQueue<>(10);
        AppDataPaths paths = new AppDataPaths("viewer-test");
        SettingsStore store = new SettingsStore(paths);
        // An anonymous subclass records relay text lines and disconnect requests instead of acting
        // on them.
        RemoteSessionController controller = new RemoteSessionController(store.loadSettings("https://portal.example"), store, new CredentialStore(paths), new ActivityLogger(paths), new RecentConnectionStore(paths), new SessionHistory(paths), paths) {
            @Override public void handleRelayMessage(String line) { calls.add("line " + line); }
            @Override public void requestDisconnect(String reason) { calls.add("disconnect " + reason); }
        };
        // A random 32-byte key encoded as unpadded base64url. The test seals and opens packets
        // with it through the same SessionCrypto.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        SessionInfo session = new SessionInfo();
        session.sessionId = "s-1";
        session.targetRemoteId = "123456789";
        session.sessionKey = Base64.getUrlEncoder().withoutPadding().encodeToString(key);
        session.allowedClipboard = true;
        SessionCrypto crypto = new SessionCrypto(session.sessionKey);

        try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A thread snapshot, so the reader thread this connection starts can be told apart
            // later.
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            RemoteConnection connection = new RemoteConnection(session, null);
            Socket[] side = new Socket[1];
            // Reads the five handshake strings and records indexes 1 to 3. Any failure is recorded
            // as well, so the first poll shows it.
            Thread accept = new Thread(() -> { try { side[0] = relay.accept(); DataInputStream in = new DataInputStream(side[0].getInputStream()); String[] hello = new String[5]; for (int i = 0; i < 5; i++) hello[i] = in.readUTF(); calls.add("hello " + hello[1] + " " + hello[2] + " " + hello[3]); new DataOutputStream(side[0].getOutputStream()).writeUTF("OK"); } catch (Exception e) { calls.add("relay " + e); } });
            accept.start();
            // The remote ID is passed with spaces, and the handshake carries it without them,
            // 987654321.
            connection.start(InetAddress.getLoopbackAddress().getHostAddress(), relay.getLocalPort(), "987 654 321");
            accept.join(5000);
            assertEquals("hello 987654321 s-1 VIEWER", calls.poll(5, TimeUnit.SECONDS));
            RemoteDesktopFrame[] frame = new RemoteDesktopFrame[1];
            SwingUtilities.invokeAndWait(() -> frame[0] = new RemoteDesktopFrame(controller, session));
            // The frame and the connection are wired to each other before any packet is sent.
            frame[0].attachConnection(connection);
            connection.attachViewer(frame[0]);

            DataOutputStream out = new DataOutputStream(side[0].getOutputStream());
            DataInputStream in = new DataInputStream(side[0].getInputStream());
            // A text line, which goes to handleRelayMessage; clipboard text, with allowedClipboard
            // set; and a PING carrying 42.
            for (byte[] packet : new byte[][] { PacketCodec.textLine("DENIED: not an admin session"), PacketCodec.clipboardText("copied on B"), PacketCodec.ping(42L) }) {
                byte[] sealed = crypto.encrypt(packet);
                out.writeInt(sealed.length);
                out.write(sealed);
            }
            out.flush();
            assertEquals("line DENIED: not an admin session", calls.poll(5, TimeUnit.SECONDS));
            // The viewer answers the relay's PING with the same value (its own PINGs come in between).
            long pong = -1;
            // Skips any other packets the viewer sends until the PONG carrying 42 arrives.
            while (pong != 42L) {
                byte[] sealed = new byte[in.readInt()];
                in.readFully(sealed);
                PacketCodec.Packet packet = PacketCodec.read(crypto.decrypt(sealed));
                if (packet.command == PacketCodec.PONG) pong = packet.in.readLong();
            }
            assertEquals("copied on B", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

            // The relay drops the viewer and takes no one back. The client would give up after 30
            // tries (about 53 s); an interrupt makes it give up at once, the same way.
            relay.close();
            side[0].close();
            // Interrupts only reader threads created after the snapshot.
            for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t) && "fendetra-relay-reader".equals(t.getName())) t.interrupt();
            String call = calls.poll(10, TimeUnit.SECONDS);
            // The disconnect reason begins with "Remote relay closed".
            assertTrue(call != null && call.startsWith("disconnect Remote relay closed"), String.valueOf(call));
            connection.close();
            SwingUtilities.invokeAndWait(frame[0]::close);
        }
        // Shut down once the frame and connection are closed.
        controller.shutdown();
    }
}
