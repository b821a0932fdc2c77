/*
 * Drives a ScreenCaptureSession through a loopback socket that plays the relay. join accepts the
 * connection, checks the join strings and answers OK. send and next then exchange length-prefixed
 * packets encrypted with SessionCrypto under the session key. The tests check that input obeys the
 * allowed flags and pause, that RESTART is denied without admin and runs shutdown from PATH with
 * it, and that Privacy Mode covers each screen. They move the real pointer and read real pixels
 * through Robot, so they need a display.
 */
package com.fendetra.remotedesktop.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The side that is reached: input rules, RESTART and Privacy Mode, through a relay played here. */
class HostSessionTest {
    /**
     * A fixed 32-byte key in URL-safe Base64 without padding. The host gets it as sessionKey, and
     * the test's SessionCrypto is built from the same text.
     */
    private static final String KEY = Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[32]);
    /**
     * Filled from several threads: the host's log calls and the starter thread's failure.
     */
    private final CopyOnWriteArrayList<String> logged = new CopyOnWriteArrayList<String>();
    private ScreenCaptureSession host;
    private Socket relaySide;

    @AfterEach
    void stop() throws Exception {
        if (host != null) host.stop();
        if (relaySide != null) relaySide.close();
    }

    /** Starts a host session and accepts its relay join, checking the relay convention. */
    private SessionCrypto join(SessionInfo session) throws Exception {
        // These are the values the relay side checks below. sessionKey must equal KEY, or no
        // packet would decrypt.
        session.sessionId = "session-1";
        session.sessionKey = KEY;
        // createTransferFile returns null. These tests send no file offers.
        host = new ScreenCaptureSession(session, new ScreenCaptureSession.Listener() {
            @Override public void log(String message) { logged.add(message); }
            @Override public void onDisconnect(String reason) { }
            @Override public File createTransferFile(String name, long bytes) { return null; }
            @Override public void showNotice(String message) { }
            @Override public void reportProgress(FileTransferManager.TransferProgress transfer) { }
        });
        // Backlog 1 on loopback is enough, since only the host's single connection is accepted
        // before the server socket closes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // start waits in relay.connect until the relay answers, so it runs on its own thread
            // while this one plays the relay. A failure is logged rather than lost.
            Thread starter = new Thread(() -> { try { host.start(server.getInetAddress().getHostAddress(), server.getLocalPort(), "123 456 789"); } catch (Exception e) { logged.add("start failed " + e); } });
            starter.start();
            relaySide = server.accept();
            // The ten-second read timeout makes a silent host fail the test instead of hanging it.
            relaySide.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(relaySide.getInputStream());
            // The first and fifth join strings are read but not checked. The remote id arrives
            // without its spaces, followed by the session id and the HOST pairing code.
            in.readUTF();
            assertEquals("123456789", in.readUTF());
            assertEquals("session-1", in.readUTF());
            assertEquals("HOST", in.readUTF());
            in.readUTF();
            // Answering OK lets start finish and the capture schedule begin.
            new DataOutputStream(relaySide.getOutputStream()).writeUTF("OK");
            starter.join(10000);
        }
        return new SessionCrypto(KEY);
    }

    private void send(SessionCrypto crypto, byte[] packet) throws Exception {
        // Each packet goes out as its encrypted length in an int, followed by the encrypted bytes.
        byte[] encrypted = crypto.encrypt(packet);
        DataOutputStream out = new DataOutputStream(relaySide.getOutputStream());
        out.writeInt(encrypted.length);
        out.write(encrypted);
        out.flush();
    }

    /** Reads packets from the host until one with the given command arrives. */
    private PacketCodec.Packet next(SessionCrypto crypto, int command) throws Exception {
        DataInputStream in = new DataInputStream(relaySide.getInputStream());
        // Packets with other commands, such as the FRAMEs sent every 125 ms, are read and dropped
        // until the wanted one comes.
        while (true) {
            byte[] encrypted = new byte[in.readInt()];
            in.readFully(encrypted);
            PacketCodec.Packet packet = PacketCodec.read(crypto.decrypt(encrypted));
            if (packet.command == command) return packet;
        }
    }

    /** A PING is answered after every packet sent before it has been handled. */
    private void moveAndWait(SessionCrypto crypto, int x, int y) throws Exception {
        send(crypto, PacketCodec.mouseMove(x, y));
        // The echoed 42 lets the PONG be matched to this ping.
        send(crypto, PacketCodec.ping(42L));
        assertEquals(42L, next(crypto, PacketCodec.PONG).in.readLong());
    }

    @Test
    void inputIsAppliedOnlyWhenAllowedAndNotPausedWhileTheScreenKeepsStreaming() throws Exception {
        SessionInfo session = new SessionInfo();
        session.allowedMouse = true;
        SessionCrypto crypto = join(session);
        // A FRAME starts with width and height. Both being positive shows a real capture was sent.
        PacketCodec.Packet frame = next(crypto, PacketCodec.FRAME);
        assertTrue(frame.in.readInt() > 0 && frame.in.readInt() > 0);

        // mouseMove adds screenBounds.x and y. So the pointer lands on the sent point only when
        // the virtual screen starts at 0,0, as this assertion assumes.
        moveAndWait(crypto, 101, 121);
        assertEquals(new Point(101, 121), MouseInfo.getPointerInfo().getLocation());
        // allowedMouse covers buttons and the wheel, while allowedKeyboard is false on a new
        // SessionInfo.
        assertTrue(host.acceptsInput(PacketCodec.MOUSE_BUTTON, false) && host.acceptsInput(PacketCodec.MOUSE_WHEEL, false));
        assertFalse(host.acceptsInput(PacketCodec.KEY, false), "keyboard not allowed");

        // A button that A holds when control is paused is still let go on B; a press is not applied.
        List<String> buttons = new CopyOnWriteArrayList<String>();
        // A window under 101,121 records the real press and release events that reach it.
        JWindow under = new JWindow();
        under.setBounds(0, 0, 400, 400);
        under.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { buttons.add("pressed"); }
            @Override public void mouseReleased(MouseEvent e) { buttons.add("released"); }
        });
        SwingUtilities.invokeAndWait(() -> under.setVisible(true));
        // Waiting until the window is shown keeps the press from missing it.
        new Robot().waitForIdle();
        // Button 1 is pressed while control is not paused. The move-and-ping after it waits until
        // the press has been applied.
        send(crypto, PacketCodec.mouseButton(1, true));
        moveAndWait(crypto, 101, 121);

        host.setPaused(true);
        assertTrue(host.isRemoteControlPaused());
        // While paused, the move to 301,311 is dropped and the pointer stays at 101,121.
        moveAndWait(crypto, 301, 311);
        assertEquals(new Point(101, 121), MouseInfo.getPointerInfo().getLocation());
        // The release passes because acceptsInput lets releases through while paused. The press
        // after it is dropped.
        send(crypto, PacketCodec.mouseButton(1, false));
        send(crypto, PacketCodec.mouseButton(1, true));
        moveAndWait(crypto, 301, 311);
        // Waits up to five seconds for both events, then 300 ms more, so that a second press, had
        // it been applied, would appear as a third entry.
        for (int i = 0; i < 50 && buttons.size() < 2; i++) Thread.sleep(100);
        Thread.sleep(300);
        SwingUtilities.invokeAndWait(under::dispose);
        assertEquals(List.of("pressed", "released"), buttons);
        assertFalse(host.acceptsInput(PacketCodec.MOUSE_BUTTON, false));
        // A key release still needs allowedKeyboard. Pause only exempts releases from the pause
        // itself.
        assertFalse(host.acceptsInput(PacketCodec.KEY, true), "keyboard not allowed, not even a release");
        // Frames keep arriving while control is paused.
        next(crypto, PacketCodec.FRAME);

        host.setPaused(false);
        moveAndWait(crypto, 201, 211);
        assertEquals(new Point(201, 211), MouseInfo.getPointerInfo().getLocation());

        // The host reads these flags from this same SessionInfo on each packet, so the change
        // applies at once and the next move is dropped.
        session.allowedMouse = false;
        session.allowedKeyboard = true;
        moveAndWait(crypto, 5, 5);
        assertEquals(new Point(201, 211), MouseInfo.getPointerInfo().getLocation());
        assertTrue(host.acceptsInput(PacketCodec.KEY, false));
    }

    @Test
    void restartIsDeniedWithoutAdminAndStartsShutdownWithIt() throws Exception {
        SessionInfo session = new SessionInfo();
        SessionCrypto crypto = join(session);
        // allowedRemoteAdmin is false on a new SessionInfo, so the first answer starts with
        // DENIED.
        send(crypto, PacketCodec.textLine("RESTART"));
        assertTrue(PacketCodec.readText(next(crypto, PacketCodec.TEXT).in).startsWith("DENIED: "));

        // The fake from src/test/resources/fake-bin must be the shutdown found first on PATH.
        Path fake = Path.of("src/test/resources/fake-bin").toAbsolutePath();
        // The host starts shutdown by bare name, so the first PATH directory with an executable
        // shutdown must be fake-bin. If no directory has one, nothing is asserted here.
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            if (Files.isExecutable(Path.of(dir, "shutdown"))) { assertEquals(fake, Path.of(dir).toAbsolutePath()); break; }
        }
        // FAKE_SHUTDOWN_LOG names the record the fake shutdown leaves. Deleting it first ensures
        // the check below reads this run's call.
        Path record = Path.of(System.getenv("FAKE_SHUTDOWN_LOG"));
        Files.deleteIfExists(record);
        session.allowedRemoteAdmin = true;
        send(crypto, PacketCodec.textLine("RESTART"));
        // OK means the fake exited with code 0 within the host's 15-second wait.
        assertTrue(PacketCodec.readText(next(crypto, PacketCodec.TEXT).in).startsWith("OK: Restart"));
        assertTrue(Files.readString(record).startsWith("/r "));
    }

    @Test
    void privacyModeCoversEveryScreenUntilDisabled() throws Exception {
        Robot robot = new Robot();
        PrivacyModeController privacy = new PrivacyModeController();
        // Enabling must show one always-on-top window for each screen device.
        privacy.enable("@Alice");
        int screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length;
        int shown = 0;
        for (Window window : Window.getWindows()) if (window.isShowing() && window.isAlwaysOnTop()) shown++;
        assertEquals(screens, shown);
        // While covered, screen point 3,3 must read Theme.accentDark.
        assertEquals(Theme.accentDark, pixelAfterPainting(robot, Theme.accentDark, true));

        // After disable, no window of this JVM may be showing, and the point must show something
        // else again.
        privacy.disable();
        for (Window window : Window.getWindows()) assertFalse(window.isShowing());
        assertFalse(Theme.accentDark.equals(pixelAfterPainting(robot, Theme.accentDark, false)));
    }

    /**
     * Polls up to 50 times, 100 ms apart, until the pixel matches expected or differs from it, as
     * present asks. It returns the last reading for the caller to assert on.
     */
    private static Color pixelAfterPainting(Robot robot, Color expected, boolean present) throws Exception {
        Color pixel = null;
        for (int i = 0; i < 50; i++) {
            pixel = robot.getPixelColor(3, 3);
            if (expected.equals(pixel) == present) break;
            Thread.sleep(100);
        }
        return pixel;
    }
}
