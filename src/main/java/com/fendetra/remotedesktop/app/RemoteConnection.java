package com.fendetra.remotedesktop.app;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The viewer's transport: one RelayClient for the session, routing what the host sends to the
 * viewer frame, the file transfers, the clipboard and the controller. The controller is taken
 * from the viewer frame once it is attached; until then frames are kept and lines are dropped.
 */
public class RemoteConnection {
    private final SessionInfo session;
    private final PerformanceTracker performance = new PerformanceTracker();
    /** Input events leave in order on this thread, so a slow or reconnecting relay never blocks the EDT. */
    private final ExecutorService outgoing = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor();
    private final FileTransferManager transfers;
    private volatile RemoteDesktopFrame viewer;
    private volatile RelayClient relay;
    private volatile ClipboardMonitor clipboard;
    private volatile boolean reading = true;
    private volatile boolean closed;
    /** A frame that arrived before the viewer frame existed; shown when it is attached. */
    private volatile PacketCodec.Packet earlyFrame;
    /** Set when the relay closed for good before the viewer frame (and so the controller) was attached. */
    private volatile String earlyCloseReason;

    public RemoteConnection(SessionInfo session, RemoteDesktopFrame viewer) {
        this.session = session;
        this.viewer = viewer;
        this.transfers = new FileTransferManager(session.allowedFileTransfer, new FileTransferManager.PacketSink() {
            @Override public void sendPacket(byte[] packet) throws Exception { sendPacketNow(packet); }
        }, new FileTransferManager.TransferCallbacks() {
            @Override public void showMessage(String message) { RemoteDesktopFrame frame = RemoteConnection.this.viewer; if (frame != null) frame.showStatus(message); }
            @Override public File resolveDestination(String fileName, long fileSize) { RemoteDesktopFrame frame = RemoteConnection.this.viewer; return frame == null ? null : frame.askDestination(fileName, fileSize); }
            @Override public void receiveFiles(List<File> files) { ClipboardMonitor monitor = clipboard; if (monitor != null) monitor.copyFilesToClipboard(files); }
            @Override public void reportProgress(FileTransferManager.TransferProgress progress) { RemoteDesktopFrame frame = RemoteConnection.this.viewer; if (frame != null) frame.showTransfer(progress); }
        });
    }

    /**
     * Relay convention shared with the host side and the relay: accessKey is the session id,
     * the pairing code is VIEWER and the remote id is this computer's own Remote ID. A refused
     * handshake throws here.
     */
    public void start(String host, int port, String ownRemoteId) throws Exception {
        RelayClient client = new RelayClient(session.sessionKey, new RelayClient.RelayListener() {
            @Override public void onPacket(byte[] payload) { handlePacket(payload); }
            @Override public void onClosed(String reason) { handleClosed(reason); }
            @Override public void onStatus(String status, int attempt) { if ("RECONNECTED".equals(status)) session.reconnectCount++; RemoteDesktopFrame frame = viewer; if (frame != null && !closed) frame.showStatus("RECONNECTING".equals(status) ? "Relay connection lost — reconnecting (attempt " + attempt + ")..." : "Relay connection restored."); }
            @Override public void onError(String error) { RemoteDesktopFrame frame = viewer; if (frame != null && !closed) frame.controller().logMessage("Viewer transport error: " + error); }
        });
        relay = client;
        client.connect(host, port, ownRemoteId, session.sessionId, "VIEWER", session.relayTls);
        if (session.allowedClipboard) {
            ClipboardMonitor monitor = new ClipboardMonitor(true, false, new ClipboardMonitor.ClipboardListener() {
                @Override public void onText(String text) { post(() -> PacketCodec.clipboardText(text)); }
                @Override public void onFiles(List<File> files) { }
                @Override public void onMessage(String message) { RemoteDesktopFrame frame = viewer; if (frame != null) frame.showStatus(message); }
            });
            clipboard = monitor;
            monitor.start();
        }
        // Round trips are measured every two seconds; the host answers PING with PONG.
        pinger.scheduleWithFixedDelay(() -> post(() -> PacketCodec.ping(System.nanoTime())), 1, 2, TimeUnit.SECONDS);
    }

    public void attachViewer(RemoteDesktopFrame viewer) {
        this.viewer = viewer;
        PacketCodec.Packet frame = earlyFrame;
        earlyFrame = null;
        if (frame != null) try { showFrame(frame); } catch (Exception ignored) {}
        String reason = earlyCloseReason;
        if (reason != null && viewer != null && reading && !closed) viewer.controller().requestDisconnect(reason);
    }

    /** Sends a TEXT line, such as RESTART, and waits until the relay took it. */
    public void send(String line) throws Exception {
        sendPacketNow(PacketCodec.textLine(line));
    }

    public void stopReading() {
        reading = false;
    }

    public void close() {
        closed = true;
        reading = false;
        pinger.shutdownNow();
        ClipboardMonitor monitor = clipboard;
        if (monitor != null) monitor.stop();
        transfers.close("Remote session closed");
        outgoing.shutdownNow();
        RelayClient client = relay;
        if (client != null) client.close();
    }

    public void cancelTransfers() {
        transfers.cancelAll("Viewer closed");
    }

    public PerformanceTracker.PerformanceStats snapshotStats() {
        return performance.snapshot();
    }

    /** The viewer's "Send files…" button. */
    void offerFiles(List<File> files) {
        outgoing.execute(() -> transfers.offerFiles(files));
    }

    boolean isTransferAllowed() {
        return transfers.isTransferAllowed();
    }

    /** Queues a packet built from the viewer's input; errors are logged, never thrown at the EDT. */
    void post(PacketSource source) {
        if (closed) return;
        try {
            outgoing.execute(() -> { try { sendPacketNow(source.build()); } catch (Exception e) { RemoteDesktopFrame frame = viewer; if (frame != null && !closed) frame.controller().logMessage("Viewer send failed: " + e.getMessage()); } });
        } catch (Exception ignored) {
            // The queue is shut down: the connection is closing.
        }
    }

    interface PacketSource {
        byte[] build() throws Exception;
    }

    private void sendPacketNow(byte[] packet) throws Exception {
        RelayClient client = relay;
        if (client == null) throw new IllegalStateException("Remote relay is not connected.");
        client.send(packet);
    }

    /** Runs on the relay's reader thread. */
    private void handlePacket(byte[] payload) {
        if (!reading) return;
        try {
            PacketCodec.Packet packet = PacketCodec.read(payload);
            RemoteDesktopFrame frame = viewer;
            if (packet.command != PacketCodec.FRAME) performance.recordBytes(payload.length);
            switch (packet.command) {
                case PacketCodec.FRAME:
                    performance.recordFrame(payload.length);
                    if (frame == null) earlyFrame = packet; else showFrame(packet);
                    return;
                case PacketCodec.TEXT:
                    String line = PacketCodec.readText(packet.in);
                    if (frame != null) frame.controller().handleRelayMessage(line);
                    return;
                case PacketCodec.CLIPBOARD_TEXT:
                    String text = PacketCodec.readText(packet.in);
                    ClipboardMonitor monitor = clipboard;
                    if (session.allowedClipboard && monitor != null) monitor.copyTextToClipboard(text);
                    return;
                case PacketCodec.PING:
                    long sentAt = packet.in.readLong();
                    post(() -> PacketCodec.pong(sentAt));
                    return;
                case PacketCodec.PONG:
                    performance.recordRoundTrip(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - packet.in.readLong()));
                    return;
                default:
                    // Commands 13 to 19; the manager answers offers itself when files are not allowed.
                    transfers.handlePacket(packet.command, packet.in);
            }
        } catch (Exception e) {
            RemoteDesktopFrame frame = viewer;
            if (frame != null && !closed) frame.controller().logMessage("Viewer packet error: " + e.getMessage());
        }
    }

    private void showFrame(PacketCodec.Packet packet) throws Exception {
        int width = packet.in.readInt();
        int height = packet.in.readInt();
        viewer.showFrame(width, height, PacketCodec.readBytes(packet.in));
    }

    /** The relay gave up reconnecting: the session ends, unless it is already being closed here. */
    private void handleClosed(String reason) {
        if (closed || !reading) return;
        String text = "Remote relay closed: " + reason;
        RemoteDesktopFrame frame = viewer;
        if (frame == null) earlyCloseReason = text; else frame.controller().requestDisconnect(text);
    }
}
