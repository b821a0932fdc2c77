/*
 * Drives the main window and its dialogs through real Swing components. One test starts the whole
 * program against a StandInServer and polls the frame's labels until it reports ready. One opens
 * the incoming-request dialog and clicks its named buttons. One reads the connecting dialog's
 * percent label. Components are found by their getName() values through a recursive walk of each
 * content pane, so the tests depend on those names. Each test that touches profile files first
 * points user.home at a fresh temporary directory, so no earlier settings leak in.
 */
package com.fendetra.remotedesktop.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

class MainWindowTest {

    /**
     * The program as a user starts it, against the stand-in on the fixed server port: the window
     * shows the registered Remote ID, a 6-digit password and "Ready for Connection". The window is
     * disposed, never closed, since closing ends the JVM.
     */
    @Test
    void startShowsRegisteredIdAndPassword() throws Exception {
        // Set before main runs and before the AppDataPaths below is built, so both see the same
        // temporary home.
        System.setProperty("user.home", Files.createTempDirectory("mainwindow").toString());
        // The server is stopped in the finally block even when polling or an assertion fails.
        StandInServer server = StandInServer.start(443, 0);
        try {
            FendetraRemoteDesktop.main(new String[]{"--profile=mwstart"});
            MainWindow window = null;
            String status = "";
            // Polls up to 300 times at 50 ms, about 15 s, and stops early once the status label
            // shows ready. The window is looked up on every pass because main can return before
            // the frame is showing.
            for (int i = 0; i < 300 && !status.contains("Ready for Connection"); i++) {
                Thread.sleep(50);
                for (Frame frame : Frame.getFrames()) if (frame instanceof MainWindow && frame.isShowing()) window = (MainWindow) frame;
                // find returns null when no component carries the name, so a renamed label fails
                // here with a NullPointerException rather than an assertion message.
                if (window != null) status = MainWindowTest.<JLabel>find(window.getContentPane(), "status").getText();
            }
            assertTrue(status.contains("Ready for Connection"), status);
            // Reloads what the program saved for the profile, so the shown ID can be checked
            // against requestedRemoteId run through the same formatter, giving three digit groups
            // separated by spaces.
            DeviceIdentity saved = new SettingsStore(new AppDataPaths("mwstart")).loadSettings(RemoteSessionController.DEFAULT_SERVER_URL);
            String id = MainWindowTest.<JLabel>find(window.getContentPane(), "remoteId").getText();
            assertTrue(id.matches("\\d{3} \\d{3} \\d{3}"), id);
            assertEquals(RemoteSessionController.formatRemoteId(saved.requestedRemoteId), id);
            String password = MainWindowTest.<JLabel>find(window.getContentPane(), "password").getText();
            assertTrue(password.matches("\\d{6}"), password);
        } finally {
            // Hidden, not closed: other tests of this JVM expect no window left showing.
            SwingUtilities.invokeAndWait(() -> { for (Frame frame : Frame.getFrames()) if (frame instanceof MainWindow) frame.dispose(); });
            server.stop();
        }
    }

    /** B narrows what A asked for; a permission A did not ask for cannot be granted; Reject gives null. */
    @Test
    void incomingRequestDecision() throws Exception {
        // A fresh home gives the profile "decision" default settings, and the controller below is
        // built from the same stores the program uses.
        System.setProperty("user.home", Files.createTempDirectory("mainwindow").toString());
        AppDataPaths paths = new AppDataPaths("decision");
        SettingsStore store = new SettingsStore(paths);
        DeviceIdentity settings = store.loadSettings(RemoteSessionController.DEFAULT_SERVER_URL);
        RemoteSessionController controller = new RemoteSessionController(settings, store, new CredentialStore(paths),
                new ActivityLogger(paths), new RecentConnectionStore(paths), new SessionHistory(paths), paths);
        MainWindow[] window = new MainWindow[1];
        // The window is created on the EDT, and the one-element array carries it out of the
        // lambda.
        SwingUtilities.invokeAndWait(() -> window[0] = new MainWindow(controller, settings, "decision"));
        try {
            SessionInfo request = new SessionInfo();
            request.sessionId = "s1";
            request.requesterName = "Alice";
            request.requesterRemoteId = "123456789";
            // Everything is requested except admin, so the admin click below can show that a box
            // for an unrequested permission never turns it on.
            request.requestedView = request.requestedMouse = request.requestedKeyboard = true;
            request.requestedClipboard = request.requestedFileTransfer = true;

            // Clicking incoming.keyboard unticks a requested permission, and incoming.admin is
            // clicked although admin was not requested. Remember is ticked and Accept closes the
            // dialog.
            ConnectionDecision accepted = answer(window[0], request, "incoming.keyboard", "incoming.admin", "incoming.remember", "incoming.accept");
            assertNotNull(accepted);
            assertTrue(accepted.allowMouse && accepted.allowClipboard && accepted.allowFiles && accepted.remember);
            assertFalse(accepted.allowKeyboard, "unticked permission must not be granted");
            assertFalse(accepted.allowAdmin, "a permission that was not requested must not be granted");

            // Reject yields null even after a box was changed first.
            assertNull(answer(window[0], request, "incoming.mouse", "incoming.reject"));
        } finally {
            SwingUtilities.invokeAndWait(() -> window[0].dispose());
            controller.shutdown();
        }
    }

    /** The connecting dialog shows "Partner ready" as a middle step: its bar does not run to the end. */
    @Test
    void connectingDialogKeepsPartnerReadyMidway() throws Exception {
        // A null owner gives a stand-alone dialog. It is created and disposed on the EDT.
        MainDialog[] dialog = new MainDialog[1];
        SwingUtilities.invokeAndWait(() -> dialog[0] = new MainDialog(null));
        try {
            SwingUtilities.invokeAndWait(() -> dialog[0].setStatus("Partner ready — establishing secure session..."));
            // Two seconds let the progress animation run for a while before the label is read.
            Thread.sleep(2000);
            int percent = -1;
            for (Component label : allComponents(dialog[0].getContentPane())) {
                // Keeps the last label whose text is digits followed by %, for example "58%" gives
                // 58. If none is found, percent stays -1 and the range check fails.
                if (label instanceof JLabel && ((JLabel) label).getText().matches("\\d+%")) percent = Integer.parseInt(((JLabel) label).getText().replace("%", ""));
            }
            assertTrue(percent >= 50 && percent <= 68, percent + "%");
        } finally {
            SwingUtilities.invokeAndWait(() -> dialog[0].dispose());
        }
    }

    /**
     * Pre-order walk: each child comes before its descendants, so find returns the first match in
     * that order.
     */
    private static List<Component> allComponents(Container parent) {
        List<Component> all = new ArrayList<>();
        for (Component child : parent.getComponents()) {
            all.add(child);
            if (child instanceof Container) all.addAll(allComponents((Container) child));
        }
        return all;
    }

    /** Opens the modal request dialog on the EDT, clicks the named components from this thread, returns the decision. */
    private static ConnectionDecision answer(MainWindow window, SessionInfo request, String... clicks) throws Exception {
        CompletableFuture<ConnectionDecision> result = new CompletableFuture<>();
        // invokeLater rather than invokeAndWait: the modal dialog blocks this call until it is
        // answered, and the test thread must stay free to click. The future hands the decision
        // back to the test thread.
        SwingUtilities.invokeLater(() -> result.complete(window.askIncomingRequest(request)));
        JDialog dialog = null;
        // Waits up to 200 passes of 50 ms, about 10 s, for a showing JDialog owned by this window.
        for (int i = 0; i < 200 && dialog == null; i++) {
            for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing() && w.getOwner() == window) dialog = (JDialog) w;
            if (dialog == null) Thread.sleep(50);
        }
        assertNotNull(dialog, "request dialog did not open");
        for (String name : clicks) {
            AbstractButton button = MainWindowTest.<AbstractButton>find(dialog.getContentPane(), name);
            // Each click runs on the EDT. The modal dialog keeps dispatching events, so the clicks
            // are handled while askIncomingRequest still waits.
            SwingUtilities.invokeAndWait(() -> button.doClick());
        }
        // Throws TimeoutException if the clicks never closed the dialog.
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * The cast is not checked against T, so a component of another type fails with
     * ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Component> T find(Container parent, String name) {
        for (Component child : allComponents(parent)) if (name.equals(child.getName())) return (T) child;
        return null;
    }
}
