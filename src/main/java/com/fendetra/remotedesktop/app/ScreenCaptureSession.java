package com.fendetra.remotedesktop.app;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * The side that is reached: joins the session's relay as its target, streams this computer's
 * screen as JPEG frames and applies the partner's mouse and keyboard, clipboard, files and the
 * RESTART line, each only as far as the session allows.
 */
public class ScreenCaptureSession {
    public interface Listener {
        void log(String message);
        void onDisconnect(String reason);
        File createTransferFile(String name, long bytes);
        void showNotice(String message);
        void reportProgress(FileTransferManager.TransferProgress transfer);
    }

    /** About eight frames a second; an unchanged screen is sent again only every two seconds. */
    private static final long FRAME_INTERVAL_MS = 125L;
    private static final long REPEAT_UNCHANGED_MS = 2000L;

    private final SessionInfo session;
    private final Listener listener;
    private final ScheduledExecutorService capture = Executors.newSingleThreadScheduledExecutor();
    private volatile RelayClient relay;
    private volatile Robot robot;
    private volatile Rectangle screenBounds;
    private volatile FileTransferManager files;
    private volatile ClipboardMonitor clipboard;
    private volatile boolean paused;
    private volatile boolean stopped;
    private volatile int[] lastPixels;
    private long lastSentAt;

    public ScreenCaptureSession(SessionInfo session, Listener listener) {
        this.session = session;
        this.listener = listener;
    }

    /**
     * Joins the relay as the session's target (access key = session id, pairing code "HOST");
     * a refusal is thrown from here before anything is captured.
     */
    public void start(String host, int port, String ownRemoteId) throws Exception {
        robot = new Robot();
        robot.setAutoDelay(0);
        screenBounds = virtualScreenBounds();
        relay = new RelayClient(session.sessionKey, new RelayClient.RelayListener() {
            @Override public void onPacket(byte[] payload) { handlePacket(payload); }
            @Override public void onClosed(String reason) { if (!stopped) listener.onDisconnect(reason); }
            @Override public void onStatus(String status, int attempt) {
                // A new socket may lead to a viewer that has not seen the screen yet.
                if ("RECONNECTED".equals(status)) { lastPixels = null; session.reconnectCount++; }
                if (attempt > 1 || "RECONNECTED".equals(status)) listener.log("Relay " + status.toLowerCase() + " (attempt " + attempt + ")");
            }
            @Override public void onError(String error) { if (!stopped) listener.log("Transport error: " + error); }
        });
        files = new FileTransferManager(session.allowedFileTransfer, new FileTransferManager.PacketSink() {
            @Override public void sendPacket(byte[] packet) throws Exception { relay.send(packet); }
        }, new FileTransferManager.TransferCallbacks() {
            @Override public void showMessage(String message) { listener.showNotice(message); }
            @Override public File resolveDestination(String fileName, long fileSize) { return listener.createTransferFile(fileName, fileSize); }
            @Override public void receiveFiles(List<File> received) { ClipboardMonitor c = clipboard; if (c != null) c.copyFilesToClipboard(received); }
            @Override public void reportProgress(FileTransferManager.TransferProgress progress) { listener.reportProgress(progress); }
        });
        relay.connect(host, port, ownRemoteId, session.sessionId, "HOST", session.relayTls);
        if (session.allowedClipboard) {
            clipboard = new ClipboardMonitor(true, session.allowedFileTransfer, new ClipboardMonitor.ClipboardListener() {
                @Override public void onText(String text) { try { relay.send(PacketCodec.clipboardText(text)); } catch (Exception ignored) {} }
                @Override public void onFiles(List<File> copied) { files.offerClipboardFiles(copied); }
                @Override public void onMessage(String message) { listener.showNotice(message); }
            });
            clipboard.start();
        }
        capture.scheduleWithFixedDelay(new Runnable() {
            @Override public void run() { captureFrame(); }
        }, 0L, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        capture.shutdownNow();
        ClipboardMonitor c = clipboard;
        if (c != null) c.stop();
        FileTransferManager f = files;
        if (f != null) f.close("Remote session ended");
        RelayClient r = relay;
        if (r != null) r.close();
    }

    public void setPaused(boolean paused) { this.paused = paused; }

    public boolean isPaused() { return paused; }

    public boolean isRemoteControlPaused() { return paused; }

    public void sendFiles(List<File> list) {
        FileTransferManager f = files;
        if (f == null) listener.showNotice("Screen sharing has not started yet.");
        else f.offerFiles(list);
    }

    public void cancelTransfer() {
        FileTransferManager f = files;
        if (f != null) f.cancelAll("Cancelled by user");
    }

    /** The union of every screen, so a frame covers all monitors and input lands where A points. */
    private static Rectangle virtualScreenBounds() {
        Rectangle bounds = new Rectangle();
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            bounds = bounds.union(device.getDefaultConfiguration().getBounds());
        }
        return bounds;
    }

    private void captureFrame() {
        RelayClient r = relay;
        if (stopped || r == null) return;
        byte[] frame;
        int[] pixels;
        long now = System.currentTimeMillis();
        try {
            BufferedImage image = robot.createScreenCapture(screenBounds);
            pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            if (Arrays.equals(pixels, lastPixels) && now - lastSentAt < REPEAT_UNCHANGED_MS) return;
            frame = PacketCodec.frame(image.getWidth(), image.getHeight(), encodeJpeg(image));
        } catch (Exception e) {
            if (!stopped) listener.log("Screen capture error: " + e.getMessage());
            return;
        }
        try {
            // While the relay reconnects frames are dropped; the first one after it is sent whole.
            if (!r.isConnected()) { lastPixels = null; return; }
            r.send(frame);
            lastPixels = pixels;
            lastSentAt = now;
        } catch (Exception e) {
            lastPixels = null; // the relay has reported the failure through onError
        }
    }

    private static byte[] encodeJpeg(BufferedImage image) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(0.7f);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    /** Runs on the relay's reader thread, so packets are acted on in the order A sent them. */
    private void handlePacket(byte[] payload) {
        if (stopped) return;
        try {
            PacketCodec.Packet packet = PacketCodec.read(payload);
            int command = packet.command;
            if (command >= PacketCodec.MOUSE_MOVE && command <= PacketCodec.KEY) applyInput(packet);
            else if (command == PacketCodec.PING) relay.send(PacketCodec.pong(packet.in.readLong()));
            else if (command == PacketCodec.CLIPBOARD_TEXT) { String text = PacketCodec.readText(packet.in); ClipboardMonitor c = clipboard; if (c != null) c.copyTextToClipboard(text); }
            else if (command == PacketCodec.TEXT) handleLine(PacketCodec.readText(packet.in).trim());
            else files.handlePacket(command, packet.in);
        } catch (Exception e) {
            if (!stopped) listener.log("Transport error: " + e.getMessage());
        }
    }

    /**
     * The one place that decides whether A's input reaches this computer: the mouse only with
     * allowedMouse and keys only with allowedKeyboard; while control is paused only the release of
     * a key or button that A holds, so that nothing stays pressed on B.
     */
    boolean acceptsInput(int command, boolean release) {
        if (paused && !release) return false;
        if (command == PacketCodec.KEY) return session.allowedKeyboard;
        return session.allowedMouse && command >= PacketCodec.MOUSE_MOVE && command <= PacketCodec.MOUSE_WHEEL;
    }

    /** Every input packet starts with an int; a button or key packet follows it with pressed. */
    private void applyInput(PacketCodec.Packet packet) throws Exception {
        int value = packet.in.readInt();
        boolean release = (packet.command == PacketCodec.MOUSE_BUTTON || packet.command == PacketCodec.KEY) && !packet.in.readBoolean();
        if (!acceptsInput(packet.command, release)) return;
        if (packet.command == PacketCodec.MOUSE_MOVE) {
            Rectangle bounds = screenBounds;
            robot.mouseMove(bounds.x + value, bounds.y + packet.in.readInt());
        } else if (packet.command == PacketCodec.MOUSE_BUTTON) {
            int mask = InputEvent.getMaskForButton(value);
            if (release) robot.mouseRelease(mask); else robot.mousePress(mask);
        } else if (packet.command == PacketCodec.MOUSE_WHEEL) {
            robot.mouseWheel(value);
        } else {
            if (release) robot.keyRelease(value); else robot.keyPress(value);
        }
    }

    /**
     * RESTART restarts Windows through shutdown.exe taken from PATH, only in an admin session.
     * shutdown /r /t 5 schedules the restart and returns at once, so its exit code tells whether
     * the restart has started; the five seconds let the answer reach A first.
     */
    private void handleLine(String line) throws Exception {
        if (!"RESTART".equals(line)) return;
        String answer;
        if (!session.allowedRemoteAdmin) {
            answer = "DENIED: Remote restart is not allowed in this session.";
        } else {
            try {
                Process process = new ProcessBuilder("shutdown", "/r", "/t", "5", "/c", "Acme Remote Desktop: restart requested by the remote partner").redirectErrorStream(true).start();
                if (!process.waitFor(15, TimeUnit.SECONDS)) throw new IllegalStateException("shutdown did not answer");
                answer = process.exitValue() == 0 ? "OK: Restart started" : "ERROR: shutdown exited with code " + process.exitValue();
            } catch (Exception e) {
                answer = "ERROR: Unable to restart: " + e.getMessage();
            }
        }
        listener.log(answer.startsWith("OK") ? "Restart requested by the partner — this computer restarts." : "Restart request answered: " + answer);
        relay.send(PacketCodec.textLine(answer));
    }
}
