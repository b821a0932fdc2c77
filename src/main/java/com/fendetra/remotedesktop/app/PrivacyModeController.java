package com.fendetra.remotedesktop.app;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * Privacy Mode: while a session runs, every local screen is covered by an always-on-top window
 * that says who is connected. On Windows the cover is kept out of screen captures, so the partner
 * still sees the desktop; elsewhere the partner sees the cover too.
 */
public class PrivacyModeController {
    /** WDA_EXCLUDEFROMCAPTURE (Windows 10 2004 and later). */
    private static final int WDA_EXCLUDEFROMCAPTURE = 0x11;

    private final List<Window> covers = new ArrayList<Window>();

    /** SetWindowDisplayAffinity is not part of jna-platform's User32. */
    private interface DisplayAffinity extends StdCallLibrary {
        DisplayAffinity INSTANCE = Native.load("user32", DisplayAffinity.class, W32APIOptions.DEFAULT_OPTIONS);
        boolean SetWindowDisplayAffinity(WinDef.HWND window, int affinity);
    }

    /** Throws when the screens cannot be covered; nothing stays shown then. */
    public void enable(final String displayName) throws Exception {
        if (GraphicsEnvironment.isHeadless()) throw new IllegalStateException("there is no local screen to cover");
        try {
            onEventThread(new Runnable() { @Override public void run() {
                for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) covers.add(showCover(device, displayName));
            } });
        } catch (Exception e) {
            disable();
            throw e;
        }
    }

    public void disable() {
        try {
            onEventThread(new Runnable() { @Override public void run() {
                for (Window cover : covers) cover.dispose();
                covers.clear();
            } });
        } catch (Exception ignored) {
        }
    }

    private static Window showCover(GraphicsDevice device, String displayName) {
        JWindow cover = new JWindow();
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Theme.accentDark);
        JLabel label = new JLabel("<html><div style='text-align:center'>Privacy Mode is on<br><br>"
                + "This computer is being used remotely by " + escape(displayName) + ".<br>"
                + "The screen stays covered until the session ends.</div></html>", SwingConstants.CENTER);
        label.setForeground(Theme.white);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 26f));
        panel.add(label, BorderLayout.CENTER);
        cover.setContentPane(panel);
        cover.setBounds(device.getDefaultConfiguration().getBounds());
        // The cover never takes the keyboard, so the partner's keys reach the window below it.
        cover.setFocusableWindowState(false);
        cover.setAlwaysOnTop(true);
        cover.setVisible(true);
        if (System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("windows")) {
            try { hideFromCapture(cover); } catch (Throwable e) { /* the cover stays visible to the partner too */ }
        }
        return cover;
    }

    /**
     * Keeps the cover out of the screen capture and lets clicks pass through it to the desktop
     * that the partner sees. Without capture exclusion (older Windows) the partner sees the cover.
     */
    private static void hideFromCapture(Window cover) {
        WinDef.HWND window = new WinDef.HWND(Native.getWindowPointer(cover));
        DisplayAffinity.INSTANCE.SetWindowDisplayAffinity(window, WDA_EXCLUDEFROMCAPTURE);
        int style = User32.INSTANCE.GetWindowLong(window, WinUser.GWL_EXSTYLE);
        User32.INSTANCE.SetWindowLong(window, WinUser.GWL_EXSTYLE, style | WinUser.WS_EX_LAYERED | WinUser.WS_EX_TRANSPARENT);
        User32.INSTANCE.SetLayeredWindowAttributes(window, 0, (byte) 255, WinUser.LWA_ALPHA);
    }

    private static String escape(String text) {
        return (text == null || text.trim().isEmpty() ? "a remote user" : text.trim()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Runs the work on the event thread and waits at most five seconds, so a shutdown hook that
     * calls disable while the event thread is blocked cannot hang the exit.
     */
    private static void onEventThread(Runnable work) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) { work.run(); return; }
        FutureTask<Void> task = new FutureTask<Void>(work, null);
        SwingUtilities.invokeLater(task);
        try {
            task.get(5, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
