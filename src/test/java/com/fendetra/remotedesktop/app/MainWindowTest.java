package com.fendetra.remotedesktop.app;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MainWindowTest {

    /** B narrows what A asked for; a permission A did not ask for cannot be granted; Reject gives null. */
    @Test
    void incomingRequestDecision() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("mainwindow").toString());
        AppDataPaths paths = new AppDataPaths("decision");
        SettingsStore store = new SettingsStore(paths);
        DeviceIdentity settings = store.loadSettings(RemoteSessionController.DEFAULT_SERVER_URL);
        RemoteSessionController controller = new RemoteSessionController(settings, store, new CredentialStore(paths),
                new ActivityLogger(paths), new RecentConnectionStore(paths), new SessionHistory(paths), paths);
        MainWindow[] window = new MainWindow[1];
        SwingUtilities.invokeAndWait(() -> window[0] = new MainWindow(controller, settings, "decision"));
        try {
            SessionInfo request = new SessionInfo();
            request.sessionId = "s1";
            request.requesterName = "Alice";
            request.requesterRemoteId = "123456789";
            request.requestedView = request.requestedMouse = request.requestedKeyboard = true;
            request.requestedClipboard = request.requestedFileTransfer = true;

            ConnectionDecision accepted = answer(window[0], request, "incoming.keyboard", "incoming.admin", "incoming.remember", "incoming.accept");
            assertNotNull(accepted);
            assertTrue(accepted.allowMouse && accepted.allowClipboard && accepted.allowFiles && accepted.remember);
            assertFalse(accepted.allowKeyboard, "unticked permission must not be granted");
            assertFalse(accepted.allowAdmin, "a permission that was not requested must not be granted");

            assertNull(answer(window[0], request, "incoming.mouse", "incoming.reject"));
        } finally {
            SwingUtilities.invokeAndWait(() -> window[0].dispose());
            controller.shutdown();
        }
    }

    /** Opens the modal request dialog on the EDT, clicks the named components from this thread, returns the decision. */
    private static ConnectionDecision answer(MainWindow window, SessionInfo request, String... clicks) throws Exception {
        CompletableFuture<ConnectionDecision> result = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> result.complete(window.askIncomingRequest(request)));
        JDialog dialog = null;
        for (int i = 0; i < 200 && dialog == null; i++) {
            for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing() && w.getOwner() == window) dialog = (JDialog) w;
            if (dialog == null) Thread.sleep(50);
        }
        assertNotNull(dialog, "request dialog did not open");
        for (String name : clicks) {
            AbstractButton button = find(dialog.getContentPane(), name);
            SwingUtilities.invokeAndWait(() -> button.doClick());
        }
        return result.get(10, TimeUnit.SECONDS);
    }

    private static AbstractButton find(Container parent, String name) {
        for (Component child : parent.getComponents()) {
            if (name.equals(child.getName())) return (AbstractButton) child;
            if (child instanceof Container) {
                AbstractButton found = find((Container) child, name);
                if (found != null) return found;
            }
        }
        return null;
    }
}
