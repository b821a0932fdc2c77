/*
 * Keeps one encrypted, length-framed stream to a relay server and reopens it when it drops.
 * connect stores the target and credentials, runs the handshake in openSocket and starts a daemon
 * reader thread. send writes packets, and readLoop decrypts incoming packets and passes them to
 * the listener. A generation counter, bumped under streamLock each time a new socket is installed,
 * lets a failure close only the stream it happened on, never a newer replacement. Writers and the
 * reader share one reconnect routine guarded by reconnectLock. When it gives up, the reader thread
 * shuts the client down and reports onClosed.
 */
package com.fendetra.remotedesktop.app;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class RelayClient {
    private static final String protocolHeader = "FENDETRA-RD-B1";
    /**
     * The 8 MiB limit applies both to outgoing ciphertext and to the length declared by incoming
     * frames.
     */
    private static final int maxPacketBytes = 8 * 1024 * 1024;
    private static final int maxReconnectAttempts = 30;
    private static final long reconnectBaseDelayMs = 500;
    private static final long reconnectMaxDelayMs = 2200;

    private final SessionCrypto crypto;
    private final RelayListener listener;
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final AtomicBoolean connected = new AtomicBoolean(false);
    private final Object reconnectLock = new Object();
    private final Object streamLock = new Object();
    /**
     * Incremented once per installed socket, so a stored value names exactly one stream.
     */
    private final AtomicLong generation = new AtomicLong(0);

    private volatile Socket socket;
    private volatile DataInputStream input;
    private volatile DataOutputStream output;
    private volatile Thread readerThread;

    private volatile String host;
    private volatile int port;
    private volatile String remoteId;
    private volatile String accessKey;
    private volatile String pairingCode;
    private volatile boolean useTls;
    /** Set when the relay answered a reconnect with a refusal: the session is over there. */
    private volatile String refusal;

    public RelayClient(String sessionKey, RelayListener listener) {
        this.crypto = new SessionCrypto(sessionKey);
        this.listener = listener;
    }

    /**
     * If the first handshake fails, the exception reaches the caller and no reader thread is
     * started.
     */
    public void connect(String host, int port, String remoteId, String accessKey, String pairingCode, boolean useTls) throws Exception {
        this.host = host;
        this.port = port;
        this.remoteId = RemoteServerClient.digitsOnly(remoteId);
        this.accessKey = accessKey;
        this.pairingCode = pairingCode == null ? "" : pairingCode.trim().toUpperCase();
        this.useTls = useTls;

        openSocket();
        readerThread = new Thread(new Runnable() {
            public void run() {
                readLoop();
            }
        }, "fendetra-relay-reader");
        readerThread.setDaemon(true);
        readerThread.start();
    }

    /**
     * A null payload is ignored. The payload is encrypted once, and the same ciphertext is used
     * for up to two write attempts. A failed first attempt drops its stream, so the second attempt
     * reconnects first, and a second failure is rethrown to the caller.
     */
    public void send(byte[] payload) throws Exception {
        if (payload == null) {
            return;
        }
        if (closed.get()) {
            throw new IllegalStateException("Remote relay is closed.");
        }

        byte[] encrypted = crypto.encrypt(payload);
        if (encrypted.length > maxPacketBytes) {
            throw new IllegalArgumentException("Relay packet is too large.");
        }

        for (int attempt = 0; attempt < 2; attempt++) {
            if (!connected.get()) {
                if (!reconnect()) {
                    throw new IllegalStateException("Remote relay reconnect failed.");
                }
            }

            long packetGeneration = -1;
            try {
                // Holding streamLock keeps frames from concurrent senders from interleaving and
                // ties the output stream to the generation it belongs to.
                synchronized (streamLock) {
                    DataOutputStream local = output;
                    packetGeneration = generation.get();
                    if (!connected.get() || local == null) {
                        throw new IllegalStateException("Remote relay is reconnecting.");
                    }
                    local.writeInt(encrypted.length);
                    local.write(encrypted);
                    local.flush();
                }
                return;
            } catch (Exception ex) {
                if (packetGeneration < 0) {
                    packetGeneration = generation.get();
                }
                notifyError("WRITE: " + describeError(ex));
                // If another thread has already reconnected, the generation no longer matches, so
                // its new stream is left open.
                dropGeneration(packetGeneration);
                if (attempt == 1) {
                    throw ex;
                }
            }
        }
    }

    private void readLoop() {
        String reason = "Remote relay closed";
        try {
            while (!closed.get()) {
                if (!connected.get() && !reconnect()) {
                    reason = refusal != null ? refusal : "Remote relay reconnect timed out";
                    return;
                }

                DataInputStream local;
                long packetGeneration;
                // Input and generation are taken together, so a read failure is charged to the
                // stream it happened on.
                synchronized (streamLock) {
                    local = input;
                    packetGeneration = generation.get();
                }

                byte[] payload;
                try {
                    if (local == null) {
                        throw new EOFException("Relay input is unavailable.");
                    }
                    int length = local.readInt();
                    // A zero, negative or oversized length is treated like a broken stream, which
                    // is dropped and then reconnected.
                    if (length <= 0 || length > maxPacketBytes) {
                        throw new IllegalStateException("Invalid relay packet length: " + length);
                    }
                    byte[] encrypted = new byte[length];
                    local.readFully(encrypted);
                    payload = crypto.decrypt(encrypted);
                } catch (Exception ex) {
                    // close() closes the socket, which makes a blocked read fail; once closed is
                    // set, that failure ends the loop without being reported.
                    if (closed.get()) {
                        return;
                    }
                    reason = describeError(ex);
                    notifyError("READ: " + reason);
                    dropGeneration(packetGeneration);
                    // The next pass sees connected as false and reconnects, unless another thread
                    // has already installed a newer stream.
                    continue;
                }

                // An exception from the packet handler is reported but neither ends the loop nor
                // drops the connection.
                try {
                    if (listener != null) {
                        listener.onPacket(payload);
                    }
                } catch (Exception ex) {
                    notifyError("PACKET_HANDLER: " + describeError(ex));
                }
            }
        } finally {
            shutdown();
            if (listener != null) {
                listener.onClosed(reason);
            }
        }
    }

    private boolean reconnect() {
        if (closed.get()) {
            return false;
        }
        // A thread that waited here while another reconnected finds connected set and returns true
        // without opening another socket.
        synchronized (reconnectLock) {
            if (connected.get()) {
                return true;
            }
            for (int attempt = 1; attempt <= maxReconnectAttempts && !closed.get(); attempt++) {
                if (listener != null) {
                    listener.onStatus("RECONNECTING", attempt);
                }
                if (attempt > 1) {
                    // The first attempt has no delay. Attempt 2 waits 500 ms, attempt 3 waits 650
                    // ms, and attempt 14 would reach 2300 ms, so it is capped at 2200 ms.
                    long delay = Math.min(reconnectMaxDelayMs, reconnectBaseDelayMs + ((attempt - 2L) * 150L));
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ex) {
                        // The interrupt flag is restored so that the caller can still see the
                        // interrupt.
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
                try {
                    openSocket();
                    if (listener != null) {
                        listener.onStatus("RECONNECTED", attempt);
                    }
                    return true;
                } catch (Exception ex) {
                    notifyError("RECONNECT " + attempt + ": " + describeError(ex));
                    disconnectCurrent();
                    // openSocket throws IllegalStateException only when this client is closed or
                    // the relay refused the handshake; another try cannot succeed then.
                    if (ex instanceof IllegalStateException) {
                        refusal = ex.getMessage();
                        return false;
                    }
                }
            }
            return false;
        }
    }

    /**
     * The handshake sends the header, ID, access key, pairing code and signature as UTF strings,
     * then expects "OK" or "ERROR:" followed by a reason. The old stream is replaced only after
     * the handshake succeeds.
     */
    private void openSocket() throws Exception {
        if (closed.get()) {
            throw new IllegalStateException("Remote relay is closed.");
        }

        Socket newSocket;
        if (useTls) {
            SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
            SSLParameters parameters = sslSocket.getSSLParameters();
            // With HTTPS endpoint identification, the TLS handshake checks the relay's certificate
            // against the host name.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(parameters);
            newSocket = sslSocket;
        } else {
            newSocket = new Socket();
        }

        DataInputStream dataInput;
        DataOutputStream dataOutput;
        String response;
        // A socket that fails before the reply is closed here, so no failed attempt leaves one open.
        try {
            // The connect step waits at most 4000 ms.
            newSocket.connect(new InetSocketAddress(host, port), 4000);
            newSocket.setTcpNoDelay(true);
            newSocket.setKeepAlive(true);

            dataInput = new DataInputStream(newSocket.getInputStream());
            dataOutput = new DataOutputStream(newSocket.getOutputStream());
            dataOutput.writeUTF(protocolHeader);
            dataOutput.writeUTF(remoteId);
            dataOutput.writeUTF(accessKey);
            dataOutput.writeUTF(pairingCode);
            dataOutput.writeUTF(crypto.sign(accessKey, remoteId, pairingCode));
            dataOutput.flush();

            response = dataInput.readUTF();
        } catch (Exception ex) {
            try {
                newSocket.close();
            } catch (Exception ignored) {
            }
            throw ex;
        }
        if (!"OK".equals(response)) {
            try {
                newSocket.close();
            } catch (Exception ignored) {
            }
            // A reply of "ERROR:bad key" becomes the message "bad key", and any other non-OK reply
            // gets the generic text.
            throw new IllegalStateException(response.startsWith("ERROR:") ? response.substring(6) : "Relay connection was rejected.");
        }

        // Closing the old socket, swapping in the new streams, bumping the generation and setting
        // connected all happen under one lock, so senders never pair new streams with the old
        // generation.
        synchronized (streamLock) {
            closeSocket();
            socket = newSocket;
            input = dataInput;
            output = dataOutput;
            generation.incrementAndGet();
            connected.set(true);
        }
    }

    private void dropGeneration(long failedGeneration) {
        synchronized (streamLock) {
            if (failedGeneration != generation.get()) {
                return;
            }
            connected.set(false);
            closeSocket();
        }
    }

    private void disconnectCurrent() {
        dropGeneration(generation.get());
    }

    /**
     * Both callers hold streamLock. Once the fields are null, a later snapshot fails fast instead
     * of using a closed stream.
     */
    private void closeSocket() {
        Socket oldSocket = socket;
        socket = null;
        input = null;
        output = null;
        if (oldSocket != null) {
            try {
                oldSocket.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Exceptions from the listener are swallowed so that reporting an error never breaks a read, a
     * write or a reconnect.
     */
    private void notifyError(String message) {
        try {
            if (listener != null) {
                listener.onError(message == null ? "unknown transport error" : message);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Gives results such as "EOFException" or "SocketException: Connection reset".
     */
    private String describeError(Throwable throwable) {
        if (throwable == null) {
            return "unknown transport error";
        }
        String message = throwable.getMessage();
        String type = throwable.getClass().getSimpleName();
        return type + (message == null || message.trim().isEmpty() ? "" : ": " + message);
    }

    public void close() {
        shutdown();
    }

    public boolean isClosed() {
        return closed.get();
    }

    public boolean isConnected() {
        return connected.get();
    }

    /**
     * compareAndSet makes this run once. Closing the socket unblocks the reader, which then exits
     * and calls shutdown again as a no-op.
     */
    private void shutdown() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        disconnectCurrent();
    }

    /**
     * Callbacks run on the reader thread and also on threads inside send, since write failures and
     * reconnect status are reported there too.
     */
    public interface RelayListener {
        void onPacket(byte[] payload);

        void onClosed(String reason);

        void onStatus(String status, int attempt);

        void onError(String error);
    }
}
