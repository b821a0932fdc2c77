package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the remote server's relay on TCP 8096, which cannot be had here. It reads
 * RelayClient's handshake (writeUTF header, remoteId, accessKey, pairingCode, signature), checks it
 * against the session, answers "OK" or "ERROR:reason", and then forwards the length-prefixed frames
 * of the session's two sides to each other unchanged: they are encrypted with the session key, and
 * the relay never decrypts them. Frames sent while the peer is away are held (bounded) and
 * delivered when it joins. A side that joins again replaces its old socket.
 */
final class StandInRelay {
    static final String HEADER = "FENDETRA-RD-B1";
    /** RelayClient refuses encrypted frames above 8 MiB; the relay does the same. */
    private static final int MAX_FRAME_BYTES = 8 * 1024 * 1024;
    /** At most this many bytes wait for an absent side; the oldest frames are dropped past it. */
    private static final long MAX_HELD_BYTES = 32L * 1024 * 1024;

    /** One side of a session: its current socket and the frames waiting for it. */
    private static final class Side {
        /** Volatile so that a socket can be closed without the lock, which a blocked write holds. */
        volatile Socket socket;
        DataOutputStream output;
        boolean joined;
        final Deque<byte[]> held = new ArrayDeque<byte[]>();
        long heldBytes;
    }

    private static final class Pair {
        final Side viewer = new Side();
        final Side host = new Side();
    }

    private final StandInServer server;
    private final StandInApi api;
    private final ServerSocket listener;
    private final Map<String, Pair> pairs = new HashMap<String, Pair>();

    StandInRelay(StandInServer server, StandInApi api, InetSocketAddress address) throws IOException {
        this.server = server;
        this.api = api;
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(address, 50);
        Thread acceptor = new Thread(new Runnable() { @Override public void run() { acceptLoop(); } }, "standin-relay-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int port() {
        return listener.getLocalPort();
    }

    void stop() {
        try { listener.close(); } catch (IOException ignored) {}
        synchronized (pairs) {
            for (String sessionId : pairs.keySet().toArray(new String[0])) closeSession(sessionId);
        }
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                final Socket socket = listener.accept();
                Thread worker = new Thread(new Runnable() { @Override public void run() { serve(socket); } }, "standin-relay-side");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException ex) {
                if (!listener.isClosed()) server.log("Relay accept failed: " + ex.getMessage());
            }
        }
    }

    private void serve(Socket socket) {
        Side side = null;
        try {
            socket.setSoTimeout(10_000);
            socket.setTcpNoDelay(true);
            DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 65536));
            DataOutputStream output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 65536));
            String header = input.readUTF();
            String remoteId = input.readUTF();
            String accessKey = input.readUTF();
            String pairingCode = input.readUTF();
            String signature = input.readUTF();
            String refusal = api.relayRefusal(header, remoteId, accessKey, pairingCode, signature);
            if (refusal != null) {
                server.log("Relay refused " + remoteId + " for session " + accessKey + ": " + refusal);
                output.writeUTF("ERROR:" + refusal);
                output.flush();
                return;
            }
            socket.setSoTimeout(0);
            boolean viewer = "VIEWER".equals(pairingCode);
            Pair pair;
            synchronized (pairs) {
                pair = pairs.get(accessKey);
                if (pair == null) {
                    pair = new Pair();
                    pairs.put(accessKey, pair);
                }
            }
            side = viewer ? pair.viewer : pair.host;
            Side peer = viewer ? pair.host : pair.viewer;
            boolean reconnect;
            closeQuietly(side.socket);
            synchronized (side) {
                reconnect = side.joined;
                closeQuietly(side.socket);
                side.socket = socket;
                side.output = output;
                side.joined = true;
                output.writeUTF("OK");
                while (!side.held.isEmpty()) {
                    byte[] frame = side.held.poll();
                    side.heldBytes -= frame.length;
                    writeFrame(output, frame);
                }
                output.flush();
            }
            boolean bothPresent;
            synchronized (peer) {
                bothPresent = peer.socket != null;
            }
            api.relayJoined(accessKey, viewer, reconnect, bothPresent);
            while (true) {
                int length = input.readInt();
                if (length <= 0 || length > MAX_FRAME_BYTES) {
                    server.log("Relay dropped a side of session " + accessKey + ": bad frame length " + length);
                    return;
                }
                byte[] frame = new byte[length];
                input.readFully(frame);
                forward(peer, frame);
            }
        } catch (Exception ex) {
            // A closed or broken socket ends this side; the session stays, so the side may rejoin.
        } finally {
            if (side != null) {
                synchronized (side) {
                    if (side.socket == socket) {
                        side.socket = null;
                        side.output = null;
                    }
                }
            }
            closeQuietly(socket);
        }
    }

    /** Writes the frame to the peer, or holds it while the peer is away or its socket fails. */
    private void forward(Side peer, byte[] frame) {
        synchronized (peer) {
            if (peer.output != null) {
                try {
                    writeFrame(peer.output, frame);
                    peer.output.flush();
                    return;
                } catch (IOException ex) {
                    closeQuietly(peer.socket);
                    peer.socket = null;
                    peer.output = null;
                }
            }
            peer.held.add(frame);
            peer.heldBytes += frame.length;
            while (peer.heldBytes > MAX_HELD_BYTES && peer.held.size() > 1) {
                peer.heldBytes -= peer.held.poll().length;
            }
        }
    }

    private static void writeFrame(DataOutputStream output, byte[] frame) throws IOException {
        output.writeInt(frame.length);
        output.write(frame);
    }

    /** Closes both sides of an ended session; they cannot join again. */
    void closeSession(String sessionId) {
        Pair pair;
        synchronized (pairs) {
            pair = pairs.remove(sessionId);
        }
        if (pair != null) {
            dropSide(pair.viewer);
            dropSide(pair.host);
        }
    }

    /** Closes one side's socket as a network failure would; the client then reconnects. */
    void dropSocket(String sessionId, boolean viewer) {
        Pair pair;
        synchronized (pairs) {
            pair = pairs.get(sessionId);
        }
        if (pair != null) dropSide(viewer ? pair.viewer : pair.host);
    }

    private static void dropSide(Side side) {
        closeQuietly(side.socket);
        synchronized (side) {
            closeQuietly(side.socket);
            side.socket = null;
            side.output = null;
        }
    }

    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }
}
