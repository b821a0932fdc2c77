/*
 * Runs one desktop's part in a relay-based remote desktop service, both as the controlling side
 * that requests and views a partner's screen and as the target side that shares its own. A
 * five-thread scheduled executor drives registration, heartbeats, one-second polling for incoming
 * requests, two-second polling of the outgoing request, update checks and credential rotation, and
 * window updates are queued onto the Swing event thread. Session state lives in volatile fields
 * (pendingRequest, activeSession, viewer, hostSession, viewerFrame, restartTicket), and
 * AtomicBoolean latches such as startingSession and disconnectBusy keep session startup and
 * teardown from overlapping. A session goes from requestConnection or an incoming poll, through
 * startViewer or startHostSession, to endSession, which stops the transports, reports to the
 * server, records history and clears those fields. An admin viewer session can also restart the
 * partner and resume through a server-issued ticket.
 */
package com.fendetra.remotedesktop.app;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Window feedback only appears after attachWindow, because the status, viewer and banner helpers
 * all return without effect while window is null.
 */
public class RemoteSessionController {
    /**
     * Sent with registration, heartbeats and the update manifest request, and also passed to the
     * update verifier as the running version.
     */
    public static final String APP_VERSION = "1.0.0-RD-B7-PACK2-FIX26";
    /**
     * Written into settings by the constructor, by registerWithServer and by resetServerUrl, so
     * each of those calls puts back this server URL whatever the saved settings held.
     */
    public static final String DEFAULT_SERVER_URL = "https://remote.acme.example";
    /**
     * Opened in the default browser by openContactPage, or shown as text in a dialog when browsing
     * is unavailable.
     */
    public static final String SUPPORT_URL = "https://acme.example/remote-desktop#:~:text=Questions%2C%20feedback%20or%20a%20development%20request%3F";

    /**
     * Mutable settings shared by every thread here: requestedRemoteId, openMode,
     * credentialRotatedAt, serverUrl, deviceName and deviceKey are read or changed in place and
     * then persisted through configStore.saveSettings.
     */
    private final DeviceIdentity settings;
    private final AppDataPaths storage;
    private final SettingsStore configStore;
    private final CredentialStore credentialStore;
    private final RemoteServerClient serverClient;
    private final ActivityLogger log;
    private final RecentConnectionStore recentConnectionStore;
    private final SessionHistory history;
    private final PairingCodeGenerator passwordGenerator = new PairingCodeGenerator();
    private final UpdateManager updater;
    /**
     * The repeating polls and every one-off task (requests, decisions, downloads, reconnects)
     * share these five threads, so a long blocking server call holds one thread until it returns.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(5);
    /**
     * Set while an incoming request is being auto-connected or decided; pollIncomingRequests
     * returns early until the worker's finally block, or the event-thread catch, clears it.
     */
    private final AtomicBoolean autoConnectBusy = new AtomicBoolean(false);
    /**
     * Lets only one endSession run its teardown at a time; it is reset when a session starts and
     * when performRestart tears a session down itself.
     */
    private final AtomicBoolean disconnectBusy = new AtomicBoolean(false);
    /**
     * Keeps a second registration from running while one is in flight, because
     * scheduleRegistration can be called at any time.
     */
    private final AtomicBoolean registerBusy = new AtomicBoolean(false);
    /**
     * Set by the cancel methods and cleared at the start of each requestConnection and by
     * performRestart; request and viewer startup check it between steps so a cancel takes effect
     * at the next check.
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);
    /**
     * Shared by startViewer and startHostSession, so only one session startup of either kind runs
     * at a time; startingSessionId is only used in log lines about suppressed duplicates.
     */
    private final AtomicBoolean startingSession = new AtomicBoolean(false);
    private volatile String startingSessionId;
    private volatile MainWindow window;
    /**
     * Loaded from credentialStore at construction and replaced by registration or rotation; while
     * it is null or empty, requireRegistered fails and server calls are refused locally.
     */
    private volatile String deviceToken;
    /**
     * Created on demand only when Open Mode is off and no code exists yet, so it stays null until
     * registration, an Open Mode change or regeneratePassword produces one.
     */
    private volatile String temporaryPassword;
    /**
     * The outgoing request that is still waiting for the partner; pollOutgoingRequest refreshes it
     * every two seconds, and startViewer clears it when the viewer takes over.
     */
    private volatile SessionInfo pendingRequest;
    /**
     * Non-null means a session owns the runtime; hostingSession tells whether this computer is
     * sharing its screen (true) or viewing a partner (false).
     */
    private volatile SessionInfo activeSession;
    /**
     * The last incoming session id that was handled, so the one-second poll does not prompt twice
     * for a request the server still reports.
     */
    private volatile String lastRequestId;
    private volatile RemoteConnection viewer;
    private volatile ScreenCaptureSession hostSession;
    private volatile RemoteDesktopFrame viewerFrame;
    private volatile boolean hostingSession;
    private volatile PrivacyModeController privacyLock;
    /**
     * Background update checks show their prompt only when the manifest version differs from this
     * value.
     */
    private volatile String latestVersionSeen = "";
    /**
     * Snapshot of the last connect arguments, password included, replayed by retryLastConnection.
     */
    private volatile ConnectRequest lastConnectRequest;
    /**
     * Non-null only between a successful requestRestart and either a completed resume, a cancel, a
     * relay refusal or ticket expiry.
     */
    private volatile RestartTicket restartTicket;

    /** Server-issued ticket that lets the controller resume a session after the remote PC restarts. */
    private static final class RestartTicket {
        /**
         * The session to resume, the partner's Remote ID, the server's resume token and the
         * epoch-millisecond expiry after which reconnect attempts stop.
         */
        final String sessionId; final String targetRemoteId; final String resumeToken; final long expiresAtMillis;
        /**
         * Set on user cancel or relay refusal; performRestart and attemptRestartReconnect exit as
         * soon as they see it.
         */
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        /**
         * Claimed by compareAndSet from both handleRelayMessage and requestDisconnect, so
         * performRestart is scheduled once per ticket whichever signal arrives first.
         */
        final AtomicBoolean reconnectScheduled = new AtomicBoolean(false);
        /**
         * Counts failed resume attempts and drives the retry delay in attemptRestartReconnect.
         */
        volatile int attempts;
        RestartTicket(String sessionId, String targetRemoteId, String resumeToken, long expiresAtMillis) {
            this.sessionId = sessionId; this.targetRemoteId = targetRemoteId; this.resumeToken = resumeToken; this.expiresAtMillis = expiresAtMillis;
        }
    }

    /**
     * Immutable copy of one requestConnection call, kept so the same target, password and
     * permissions can be requested again.
     */
    private static final class ConnectRequest {
        final String targetId;
        final String password;
        final boolean allowMouse;
        final boolean allowKeyboard;
        final boolean allowClipboard;
        final boolean allowFiles;
        final boolean privacy;
        final boolean admin;
        ConnectRequest(String targetId, String password, boolean allowMouse, boolean allowKeyboard, boolean allowClipboard, boolean allowFiles, boolean privacy, boolean admin) {
            this.targetId = targetId; this.password = password; this.allowMouse = allowMouse; this.allowKeyboard = allowKeyboard;
            this.allowClipboard = allowClipboard; this.allowFiles = allowFiles; this.privacy = privacy; this.admin = admin;
        }
    }

    /**
     * The server URL is forced into settings and saved before the server client is built, and the
     * device token is loaded here so polls can run before registration finishes.
     */
    public RemoteSessionController(DeviceIdentity settings, SettingsStore configStore, CredentialStore credentialStore, ActivityLogger log, RecentConnectionStore recentConnectionStore, SessionHistory history, AppDataPaths storage) {
        this.settings = settings;
        this.storage = storage;
        this.configStore = configStore;
        this.credentialStore = credentialStore;
        this.log = log;
        this.recentConnectionStore = recentConnectionStore;
        this.history = history;
        this.updater = new UpdateManager(storage, log);
        this.settings.serverUrl = DEFAULT_SERVER_URL;
        this.configStore.saveSettings(this.settings);
        this.serverClient = new RemoteServerClient(DEFAULT_SERVER_URL);
        this.deviceToken = credentialStore.load();
        // The shutdown hook disables any privacy lock still held when the JVM exits, including
        // exits that bypass shutdown().
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() { @Override public void run() { releasePrivacyLock(); } }, "acme-privacy-shutdown"));
    }

    /**
     * Seeds a newly attached window with the formatted Remote ID, the current password (null
     * before one is generated), the Open Mode state, an offline status and the recent list;
     * passing null only detaches.
     */
    public void attachWindow(MainWindow window) { this.window = window; if (window != null) { window.setRemoteIdText(formatRemoteId(settings.requestedRemoteId)); window.setPasswordText(temporaryPassword); window.setUpdatingState(settings.openMode); window.setStatus(false, "Connecting to Acme Remote Server..."); window.updateRecentList(recentConnectionStore.loadEntries()); } }

    /**
     * Delays are in seconds and counted from the end of each run: heartbeat every 5 after 5,
     * incoming poll every 1 after 1, outgoing poll every 2 after 2, update check after 30 then
     * every 21600 (six hours), credential rotation after 60 then every 86400 (one day).
     */
    public synchronized void startSchedules() {
        scheduleRegistration();
        executor.scheduleWithFixedDelay(new Runnable() { @Override public void run() { sendHeartbeat(); } }, 5, 5, TimeUnit.SECONDS);
        executor.scheduleWithFixedDelay(new Runnable() { @Override public void run() { pollIncomingRequests(); } }, 1, 1, TimeUnit.SECONDS);
        executor.scheduleWithFixedDelay(new Runnable() { @Override public void run() { pollOutgoingRequest(); } }, 2, 2, TimeUnit.SECONDS);
        executor.scheduleWithFixedDelay(new Runnable() { @Override public void run() { runUpdateCheck(false); } }, 30, 6 * 60 * 60, TimeUnit.SECONDS);
        executor.scheduleWithFixedDelay(new Runnable() { @Override public void run() { rotateDeviceCredential(); } }, 60, 24 * 60 * 60, TimeUnit.SECONDS);
    }

    /**
     * Reads the volatile field once, so the answer can be stale by the time the caller acts on it.
     */
    public boolean hasActiveSession() { return activeSession != null; }

    /**
     * Takes snapshots of the session and its role first, then stops the viewer and host
     * transports, disables privacy mode and records the end in history before shutdownNow
     * interrupts the pending and running executor tasks.
     */
    public synchronized void shutdown() {
        SessionInfo session = activeSession; boolean host = hostingSession;
        try { RemoteConnection viewerConnection = viewer; if (viewerConnection != null) { viewerConnection.stopReading(); viewerConnection.close(); } ScreenCaptureSession screen = hostSession; if (screen != null) screen.stop(); } catch (Exception ignored) {}
        releasePrivacyLock();
        if (session != null) try { history.recordEnd(session, host, "Application closed"); } catch (Exception ignored) {}
        executor.shutdownNow();
    }

    /**
     * Registration runs on the executor so the blocking server call stays off the caller's thread;
     * registerBusy drops calls that overlap.
     */
    public void scheduleRegistration() { executor.execute(new Runnable() { @Override public void run() { registerWithServer(); } }); }

    /**
     * Only reports a status message; the Remote ID and device credential are left unchanged.
     */
    public void resetRemoteId() {
        showStatus("Remote ID reset is protected in this release. This computer keeps its permanent Device Key and Remote ID.", false);
    }

    /**
     * Restores the default server URL in settings, on disk and in the live server client in that
     * order.
     */
    public void resetServerUrl(String ignored) {
        settings.serverUrl = DEFAULT_SERVER_URL;
        configStore.saveSettings(settings);
        serverClient.setBaseUrl(DEFAULT_SERVER_URL);
    }

    /**
     * The window shows the requested state at once, then a worker asks the server to set it; the
     * server's answer must equal the request, so asking for true and getting false throws and
     * restores the previous mode in settings and on screen. Turning Open Mode off also creates and
     * registers a temporary password if none exists yet.
     */
    public void setOpenMode(final boolean enabled) {
        final boolean previous = settings.openMode;
        if (window != null) SwingUtilities.invokeLater(new Runnable() { @Override public void run() { window.setUpdatingState(enabled); } });
        executor.execute(new Runnable() { @Override public void run() { try { requireRegistered(); boolean confirmed = serverClient.setOpenMode(settings.requestedRemoteId, deviceToken, enabled); if (confirmed != enabled) throw new IllegalStateException("Remote Server did not confirm the requested Open Mode state."); settings.openMode = confirmed; configStore.saveSettings(settings); if (!confirmed && temporaryPassword == null) { temporaryPassword = passwordGenerator.generateCode(); serverClient.requestTemporaryPassword(settings.requestedRemoteId, deviceToken, temporaryPassword); } if (window != null) SwingUtilities.invokeLater(new Runnable() { @Override public void run() { window.setOpenMode(confirmed); window.setPasswordText(temporaryPassword); } }); showStatus(confirmed ? "Open Mode confirmed — unattended auto-connect active" : "Password + approval mode confirmed", true); } catch (Exception e) { settings.openMode = previous; configStore.saveSettings(settings); if (window != null) SwingUtilities.invokeLater(new Runnable() { @Override public void run() { window.setOpenMode(previous); window.setPasswordText(temporaryPassword); } }); showStatus("Open Mode change failed — restored previous mode: " + e.getMessage(), false); } } });
    }

    /**
     * Stores the friendly name and then refreshes the window's recent list from the store.
     */
    public void saveRecentConnectionName(String remoteId, String friendlyName) {
        recentConnectionStore.setFriendlyName(remoteId, friendlyName);
        pushRecentConnections();
    }

    /**
     * The store is read inside the event-thread task, so the list reflects the store at the moment
     * the task runs.
     */
    private void pushRecentConnections() {
        if (window != null) SwingUtilities.invokeLater(new Runnable() { @Override public void run() { window.updateRecentList(recentConnectionStore.loadEntries()); } });
    }

    /**
     * Falls back to an information dialog carrying the URL when desktop browsing is unsupported or
     * browse throws; without a window nothing is shown.
     */
    public void openContactPage() {
        try {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) throw new IllegalStateException("Default browser integration is unavailable");
            Desktop.getDesktop().browse(new URI(SUPPORT_URL));
        } catch (Exception e) {
            if (window != null) SwingUtilities.invokeLater(new Runnable() { @Override public void run() { JOptionPane.showMessageDialog(window, "Questions, feedback or a development request?\n\nOpen this page in your browser:\n" + SUPPORT_URL, "Contact Acme Development Team", JOptionPane.INFORMATION_MESSAGE); } });
        }
    }

    /**
     * The report is built on the executor, because it may call the server, and the dialog runs on
     * the event thread.
     */
    public void showDiagnostics() {
        executor.execute(new Runnable() { @Override public void run() {
            final DiagnosticsReporter reporter = new DiagnosticsReporter(storage, serverClient, settings, deviceToken);
            final DiagnosticsReporter.DiagnosticReport report = reporter.buildReport();
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
                JTextArea text = new JTextArea(report.text, 25, 78); text.setEditable(false); text.setLineWrap(false); text.setCaretPosition(0);
                JScrollPane pane = new JScrollPane(text); String[] options = new String[]{"Create Support Bundle", "Open Data Folder", "Close"};
                // The dialog returns 0 for the support bundle, 1 for the data folder, 2 for Close
                // and -1 when it is dismissed; only 0 and 1 lead to further action, and any
                // recorded failure switches to a warning icon.
                int choice = JOptionPane.showOptionDialog(window, pane, "Acme Remote Desktop — Diagnostics (" + report.status + ")", JOptionPane.DEFAULT_OPTION, report.failureCount > 0 ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE, null, options, options[2]);
                // The bundle is written on the executor so file work does not block the event
                // thread, and the result or error comes back through a second event-thread dialog.
                if (choice == 0) executor.execute(new Runnable() { @Override public void run() { try { final File bundle = reporter.writeSupportBundle(report); SwingUtilities.invokeLater(new Runnable() { @Override public void run() { JOptionPane.showMessageDialog(window, "Support bundle created:\n" + bundle.getAbsolutePath() + "\n\nThe bundle excludes device credentials and raw connection/history data.", "Acme Support Bundle", JOptionPane.INFORMATION_MESSAGE); } }); } catch (Exception e) { SwingUtilities.invokeLater(new Runnable() { @Override public void run() { JOptionPane.showMessageDialog(window, "Unable to create support bundle: " + e.getMessage(), "Acme Support Bundle", JOptionPane.ERROR_MESSAGE); } }); } } });
                else if (choice == 1) try { if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(storage.getDirectory()); } catch (Exception e) { JOptionPane.showMessageDialog(window, "Unable to open data folder: " + e.getMessage()); }
            } });
        } });
    }

    /**
     * formatHistory runs on the calling thread; only the dialog is queued onto the event thread.
     */
    public void showSessionHistory() {
        final String text = history.formatHistory();
        SwingUtilities.invokeLater(new Runnable() { @Override public void run() { JTextArea area = new JTextArea(text, 24, 72); area.setEditable(false); area.setLineWrap(false); area.setCaretPosition(0); JScrollPane pane = new JScrollPane(area); JOptionPane.showMessageDialog(window, pane, "Acme Remote Desktop — Session History", JOptionPane.INFORMATION_MESSAGE); } });
    }

    /**
     * Loads the trusted list off the event thread, builds labels on it, and sends the removal
     * through a third task after the user confirms.
     */
    public void removeTrustedPc() {
        executor.execute(new Runnable() { @Override public void run() { try {
            requireRegistered(); final List<String> trusted = serverClient.listTrustedIds(settings.requestedRemoteId, deviceToken);
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
                if (trusted.isEmpty()) { JOptionPane.showMessageDialog(window, "No trusted computers are configured.", "Trusted PCs", JOptionPane.INFORMATION_MESSAGE); return; }
                final List<RecentConnection> local = recentConnectionStore.loadEntries(); final Map<String, String> names = new HashMap<String, String>();
                for (RecentConnection r : local) names.put(r.remoteId, r.displayName());
                String[] choices = new String[trusted.size()];
                // Each label pairs the local friendly name with the formatted ID: a trusted ID
                // 123456789 named Office becomes "Office — 123 456 789", and with no saved name
                // just "123 456 789".
                for (int i = 0; i < trusted.size(); i++) { String id = trusted.get(i); String label = names.get(id); choices[i] = (label == null || label.trim().isEmpty() ? "" : label + " — ") + formatRemoteId(id); }
                Object selected = JOptionPane.showInputDialog(window, "Select a trusted computer to remove:", "Trusted PCs", JOptionPane.PLAIN_MESSAGE, null, choices, choices[0]); if (selected == null) return;
                // The chosen label is mapped back to its position by text equality, taking the
                // first equal label, and that index picks the raw ID from the trusted list.
                int index = -1; for (int i = 0; i < choices.length; i++) if (choices[i].equals(String.valueOf(selected))) { index = i; break; } if (index < 0) return;
                final String targetId = trusted.get(index); int confirm = JOptionPane.showConfirmDialog(window, "Remove trust for " + formatRemoteId(targetId) + "?\nFuture connections will require the normal access flow.", "Remove Trusted PC", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                // Passing false to setTrusted removes trust, so later connections from that
                // computer go through the normal password and approval flow.
                if (confirm == JOptionPane.YES_OPTION) executor.execute(new Runnable() { @Override public void run() { try { serverClient.setTrusted(settings.requestedRemoteId, deviceToken, targetId, false); showStatus("Trusted computer removed: " + formatRemoteId(targetId), true); } catch (Exception e) { showStatus("Unable to remove trusted computer: " + e.getMessage(), false); } } });
            } });
        } catch (Exception e) { showStatus("Unable to load trusted computers: " + e.getMessage(), false); } } });
    }

    /**
     * Reports only reachability: a health call that returns counts as reachable and any exception
     * becomes an offline status carrying its message.
     */
    public void checkServerConnectivity() {
        executor.execute(new Runnable() { @Override public void run() { try { serverClient.checkHealth(); showStatus("Remote Server reachable", true); } catch (Exception e) { showStatus("Server unavailable: " + e.getMessage(), false); } } });
    }

    /**
     * Runs the same check as the background schedule but with userInitiated true, which shows the
     * up-to-date dialog and offers installation before any download.
     */
    public void checkForUpdates() {
        executor.execute(new Runnable() { @Override public void run() { runUpdateCheck(true); } });
    }

    /**
     * The manifest is fetched and, when an update is available, verified before anything is shown.
     * Background checks then download and verify the payload before prompting through
     * promptVerifiedUpdate, while user checks prompt first and download only on request. Any
     * exception, including a failed verification, ends in the catch block and is logged.
     */
    private void runUpdateCheck(final boolean userInitiated) {
        try {
            final Map<String, String> manifest = serverClient.fetchUpdateManifest(APP_VERSION);
            // Only a case-insensitive "true" counts, so a missing or malformed available entry
            // reads as no update.
            final boolean available = "true".equalsIgnoreCase(manifest.get("available"));
            final String version = manifest.get("latestVersion") == null ? "" : manifest.get("latestVersion").trim();
            if (available) updater.verifyManifest(manifest, APP_VERSION);
            if (!available) {
                if (!userInitiated || window == null) return;
                SwingUtilities.invokeLater(new Runnable() { @Override public void run() { JOptionPane.showMessageDialog(window, "You are using the latest published version (" + APP_VERSION + ").", "Acme Remote Desktop", JOptionPane.INFORMATION_MESSAGE); } });
                return;
            }
            // A background check returns before latestVersionSeen changes, so the next background
            // check prompts again for the same version once the session has ended.
            if (!userInitiated && hasActiveSession()) { log.appendLine("Automatic update deferred while a remote session is active."); return; }
            // Background checks prompt only once per published version.
            if (!userInitiated && version.equals(latestVersionSeen)) return;
            // Recorded before the download starts, so a background download that fails is not
            // retried for the same version; a user check can still reach it.
            latestVersionSeen = version;
            // The verifier decides whether this version is mandatory; a required update offers
            // Exit instead of Later.
            final boolean required = updater.requiresUpdate(manifest, APP_VERSION);
            final String notes = manifest.get("releaseNotes") == null ? "" : manifest.get("releaseNotes").trim();
            if (!userInitiated) { promptVerifiedUpdate(manifest, required, notes); return; }
            if (window == null) return;
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
                String title = required ? "A required security update is available: " : "A signed Acme Remote Desktop update is available: ";
                String base = title + version + "\n\nRelease metadata is RSA-signed. The payload will be downloaded over HTTPS and SHA-256 verified before it can run." + (notes.isEmpty() ? "" : "\n\n" + notes);
                Object[] options = required ? new Object[]{"Download & Install", "Exit"} : new Object[]{"Download & Install", "Later"};
                int choice = JOptionPane.showOptionDialog(window, base, required ? "Required Acme Remote Desktop Update" : "Acme Remote Desktop Update", JOptionPane.DEFAULT_OPTION, required ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
                // Choice 0 starts the download; choice 1 on a required update shuts down, disposes
                // the window and exits; a dismissed dialog returns -1 and changes nothing.
                if (choice == 0) downloadAndInstallUpdate(manifest); else if (required && choice == 1) { shutdown(); window.dispose(); System.exit(0); }
            } });
        } catch (Exception e) {
            if (userInitiated) showStatus("Update check failed: " + e.getMessage(), false);
            log.appendLine("Automatic update check failed: " + e.getMessage());
        }
    }

    /**
     * Download and verification run on the executor and the prompt on the event thread. The
     * session check is repeated there because a session may have started during the download, in
     * which case the prompt waits for a later check.
     */
    private void promptVerifiedUpdate(final Map<String, String> manifest, final boolean required, final String notes) {
        executor.execute(new Runnable() { @Override public void run() { try {
            final UpdateManager.PreparedUpdate prepared = updater.prepareUpdate(manifest);
            if (window == null) return;
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
                if (hasActiveSession()) { log.appendLine("Verified update ready; install prompt deferred until next update check because a session became active."); return; }
                String message = "Acme Remote Desktop " + prepared.version + " has been securely downloaded and verified." + (notes == null || notes.trim().isEmpty() ? "" : "\n\n" + notes) + "\n\nInstall now? The application will close while the verified update starts.";
                Object[] options = required ? new Object[]{"Install Now", "Exit"} : new Object[]{"Install Now", "Later"};
                int choice = JOptionPane.showOptionDialog(window, message, required ? "Required Update Ready" : "Update Ready", JOptionPane.DEFAULT_OPTION, required ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
                // Installation order is apply first, then shutdown, dispose and exit; if
                // applyUpdate throws, the app keeps running and shows the error.
                if (choice == 0) try { updater.applyUpdate(prepared); shutdown(); window.dispose(); System.exit(0); } catch (Exception exception) { JOptionPane.showMessageDialog(window, "Unable to launch verified update: " + exception.getMessage(), "Acme Remote Desktop", JOptionPane.ERROR_MESSAGE); }
                else if (required && choice == 1) { shutdown(); window.dispose(); System.exit(0); }
            } });
        } catch (Exception e) { log.appendLine("Automatic update download/verification failed: " + e.getMessage()); } } });
    }

    /**
     * Three outcomes follow from the prepared update: an installer or scripted replacement can be
     * launched after confirmation, otherwise only the staged file path is shown.
     */
    private void downloadAndInstallUpdate(final Map<String, String> manifest) {
        executor.execute(new Runnable() { @Override public void run() { try {
            showStatus("Downloading and verifying update...", true);
            final UpdateManager.PreparedUpdate prepared = updater.prepareUpdate(manifest);
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() { try {
                String message = prepared.installer ? "The verified installer is ready." : prepared.scripted ? "The verified desktop JAR is ready to replace this version." : "The update is verified but automatic replacement is unavailable from this launch mode.\nStaged file: " + prepared.file.getAbsolutePath();
                if (!prepared.installer && !prepared.scripted) { JOptionPane.showMessageDialog(window, message, "Acme Remote Desktop Update", JOptionPane.INFORMATION_MESSAGE); return; }
                if (JOptionPane.showConfirmDialog(window, message + "\n\nInstall now? The current Acme Remote Desktop app will close.", "Install Update", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) != JOptionPane.YES_OPTION) return;
                // window can be null here because this path is also reachable from the
                // user-initiated check.
                updater.applyUpdate(prepared); shutdown(); if (window != null) window.dispose(); System.exit(0);
            } catch (Exception e) { JOptionPane.showMessageDialog(window, "Unable to launch verified update: " + e.getMessage(), "Acme Remote Desktop", JOptionPane.ERROR_MESSAGE); } } });
        } catch (Exception e) { showStatus("Update failed verification/preparation: " + e.getMessage(), false); log.appendLine("Update preparation failed: " + e.getMessage()); } } });
    }

    /**
     * The new code is sent to the server before temporaryPassword changes, so if the server call
     * throws, the old password stays in place and on screen; with Open Mode on, no password is
     * generated.
     */
    public void regeneratePassword() {
        executor.execute(new Runnable() { @Override public void run() { try { requireRegistered(); if (settings.openMode) throw new IllegalStateException("Disable Open Mode before generating a password."); final String code = passwordGenerator.generateCode(); serverClient.requestTemporaryPassword(settings.requestedRemoteId, deviceToken, code); temporaryPassword = code; if (window != null) SwingUtilities.invokeLater(new Runnable() { @Override public void run() { window.setPasswordText(temporaryPassword); } }); log.appendLine("Temporary password refreshed."); } catch (Exception e) { showStatus("Password refresh failed: " + e.getMessage(), false); } } });
    }

    /**
     * Validation and the server request run on the executor. An ACCEPTED or CONNECTED answer means
     * the partner accepts without approval (Open Mode or trust) and the viewer starts right away;
     * a PENDING answer is left to pollOutgoingRequest. When no password was given and the server's
     * message contains "password is required", the window is asked to prompt for one and connect
     * again.
     */
    public void requestConnection(final String targetId, final String password, final boolean allowMouse, final boolean allowKeyboard, final boolean allowClipboard, final boolean allowFiles, final boolean privacy, final boolean admin) {
        lastConnectRequest = new ConnectRequest(targetId, password, allowMouse, allowKeyboard, allowClipboard, allowFiles, privacy, admin);
        // Cleared before the worker starts so a cancel from an earlier request cannot stop this
        // one.
        cancelRequested.set(false);
        setViewerStatus(formatRemoteId(targetId), "Preparing secure connection...");
        executor.execute(new Runnable() { @Override public void run() { try {
            setViewerStatusText("Contacting Acme remote server...");
            // One session at a time: a live session or a request still PENDING makes this request
            // fail with a message for the user.
            requireRegistered(); if (activeSession != null) throw new IllegalStateException("Disconnect the current remote session first."); if (pendingRequest != null && "PENDING".equals(pendingRequest.status)) throw new IllegalStateException("A connection request is already pending.");
            if (cancelRequested.get()) { hideViewerPanel(); return; }
            setViewerStatusText("Sending secure connection request...");
            SessionInfo created = serverClient.requestSession(settings.requestedRemoteId, deviceToken, targetId, password, allowMouse, allowKeyboard, allowClipboard, allowFiles, privacy, admin);
            // A cancel that arrives while the request is in flight withdraws the request the
            // server just created, ignoring failures, instead of leaving it open for the partner.
            if (cancelRequested.get()) { try { serverClient.cancelSession(settings.requestedRemoteId, deviceToken, created.sessionId); } catch (Exception ignored) {} pendingRequest = null; setViewerState("Connection request cancelled.", false, false, false, false); hideViewerPanel(); return; }
            // pendingRequest is set before startViewer runs, so if startViewer returns early, the
            // two-second poll finds the accepted request and tries again.
            pendingRequest = created; if ("ACCEPTED".equals(created.status) || "CONNECTED".equals(created.status)) { setViewerStatusText(created.trustedSession ? "Trusted computer recognized — establishing secure session..." : "Open Mode available — establishing secure session..."); setViewerState(created.trustedSession ? "Trusted computer access — connecting automatically..." : "Open Mode on partner — connecting automatically...", false, false, false, false); } else { setViewerStatusText("Password accepted — waiting for partner approval..."); setViewerState("Password accepted — waiting for " + formatRemoteId(created.targetRemoteId) + " to approve...", true, false, false, false); }
            log.appendLine("Session requested: " + created.sessionId + " -> " + created.targetRemoteId + " mouse=" + allowMouse + " keyboard=" + allowKeyboard + " clipboard=" + allowClipboard + " files=" + allowFiles + " privacy=" + privacy + " admin=" + admin);
            // startViewer may throw; the catch then shows a retryable failure in the connecting
            // panel.
            if ("ACCEPTED".equals(created.status) || "CONNECTED".equals(created.status)) { setViewerStatusText("Partner ready — establishing secure session..."); startViewer(created); }
        } catch (Exception e) { String message = e.getMessage() == null ? "Connection failed" : e.getMessage(); if (cancelRequested.get()) { setViewerState("Connection request cancelled.", false, false, false, false); hideViewerPanel(); return; } if ((password == null || password.trim().isEmpty()) && message.toLowerCase().contains("password is required") && window != null) { setViewerState("Password required by partner.", false, false, false, false); hideViewerPanel(); SwingUtilities.invokeLater(new Runnable() { @Override public void run() { window.promptPasswordAndConnect(targetId, allowMouse, allowKeyboard, allowClipboard, allowFiles, privacy, admin); } }); } else { setViewerState("Connection request failed: " + message, false, false, false, false); showViewerError(message, true); } } } });
    }

    /**
     * Does nothing until requestConnection has been called at least once.
     */
    public void retryLastConnection() {
        final ConnectRequest r = lastConnectRequest;
        if (r == null) return;
        requestConnection(r.targetId, r.password, r.allowMouse, r.allowKeyboard, r.allowClipboard, r.allowFiles, r.privacy, r.admin);
    }

    /**
     * Checks run in order: an armed restart ticket, then a live viewer session, then no pending
     * request, and only then a server-side cancel of the pending request.
     */
    public void cancelConnection() {
        cancelRequested.set(true);
        RestartTicket ticket = restartTicket;
        if (ticket != null) {
            ticket.cancelled.set(true);
            restartTicket = null;
            hideViewerPanel();
            setViewerState("Restart reconnect cancelled.", false, false, false, false);
            return;
        }
        // Only the viewer side is ended here; a hosting session is not ended by this method.
        if (activeSession != null && !hostingSession) { disconnectKeepingViewer("Connection cancelled by user"); hideViewerPanel(); return; }
        if (pendingRequest == null) { hideViewerPanel(); setViewerState("Connection request cancelled.", false, false, false, false); return; }
        cancelPendingRequest();
    }

    /**
     * When the server reports that the request was already accepted, the session is also ended so
     * the partner does not wait for a viewer that never comes; if the cancel call throws,
     * endSession is tried instead.
     */
    public void cancelPendingRequest() {
        cancelRequested.set(true);
        final SessionInfo request = pendingRequest;
        // Without a pending request, any live viewer session is ended instead and the connecting
        // panel is hidden.
        if (request == null) { if (activeSession != null && !hostingSession) disconnectKeepingViewer("Connection cancelled by user"); hideViewerPanel(); return; }
        executor.execute(new Runnable() { @Override public void run() { try { SessionInfo current = serverClient.cancelSession(settings.requestedRemoteId, deviceToken, request.sessionId); if (current != null && ("ACCEPTED".equals(current.status) || "CONNECTED".equals(current.status))) { try { serverClient.endSession(settings.requestedRemoteId, deviceToken, request.sessionId, "Requester cancelled before desktop opened"); } catch (Exception ignored) {} } pendingRequest = null; setViewerState("Connection request cancelled.", false, false, false, false); hideViewerPanel(); } catch (Exception e) { try { serverClient.endSession(settings.requestedRemoteId, deviceToken, request.sessionId, "Requester cancelled before desktop opened"); pendingRequest = null; } catch (Exception ignored) {} setViewerState("Connection request cancelled.", false, false, false, false); hideViewerPanel(); } } });
    }

    /**
     * Prepares a server resume ticket, stores it and then sends RESTART over the viewer
     * connection; the relay reply arriving at handleRelayMessage drives the rest.
     */
    public void requestRestart(final SessionInfo session) {
        // Only admin sessions opened by this controller may restart the partner.
        if (session == null || !session.allowedRemoteAdmin || hostingSession) {
            showStatus("Remote restart/resume is not available for this session.", false);
            return;
        }
        executor.execute(new Runnable() { @Override public void run() {
            try {
                // The session passed in must still be the active one, since the user can
                // disconnect between the click and this worker running.
                if (activeSession == null || !session.sessionId.equals(activeSession.sessionId)) throw new IllegalStateException("Remote session is no longer active.");
                if (restartTicket != null) throw new IllegalStateException("A restart/resume operation is already active.");
                Map<String, String> response = serverClient.prepareRestartResume(settings.requestedRemoteId, deviceToken, session.sessionId);
                String token = response.get("resumeToken");
                long expires = parseExpiry(response.get("expiresAt"));
                // parseExpiry yields 0 for a missing or non-numeric expiresAt, so such a ticket
                // fails this check along with empty tokens and past expiries.
                if (token == null || token.trim().isEmpty() || expires <= System.currentTimeMillis()) throw new IllegalStateException("Remote Server did not return a valid restart/resume ticket.");
                RestartTicket ticket = new RestartTicket(session.sessionId, session.targetRemoteId, token, expires);
                // Published before RESTART is sent so a fast relay reply already finds the ticket
                // in handleRelayMessage.
                restartTicket = ticket;
                RemoteDesktopFrame frame = viewerFrame;
                if (frame != null) SwingUtilities.invokeLater(new Runnable() { @Override public void run() { frame.onRestarting("Restart requested", "Waiting for the remote PC to restart..."); } });
                RemoteConnection connection = viewer;
                if (connection == null) throw new IllegalStateException("Remote viewer is not active.");
                connection.send("RESTART");
                setViewerState("Restart requested — preparing automatic reconnect.", false, true, false, false);
                log.appendLine("Restart/resume ticket prepared for session=" + session.sessionId + " target=" + session.targetRemoteId);
            } catch (Exception e) {
                // Clearing the ticket lets a later restart request go ahead, and onResumed takes
                // the frame out of its restarting state.
                restartTicket = null;
                RemoteDesktopFrame frame = viewerFrame;
                if (frame != null) SwingUtilities.invokeLater(new Runnable() { @Override public void run() { frame.onResumed(); } });
                showStatus("Remote restart failed: " + e.getMessage(), false);
            }
        } });
    }

    /**
     * Only relay lines that arrive while a ticket is armed matter: "OK: Restart" schedules
     * performRestart after 1.5 s, "ERROR" or "DENIED" cancel the ticket, and any other line is
     * ignored.
     */
    public void handleRelayMessage(final String line) {
        final RestartTicket ticket = restartTicket;
        if (ticket == null || line == null) return;
        if (line.startsWith("OK: Restart")) {
            if (ticket.reconnectScheduled.compareAndSet(false, true)) executor.schedule(new Runnable() { @Override public void run() { performRestart(ticket); } }, 1500L, TimeUnit.MILLISECONDS);
        } else if (line.startsWith("ERROR") || line.startsWith("DENIED")) {
            ticket.cancelled.set(true);
            restartTicket = null;
            RemoteDesktopFrame frame = viewerFrame;
            if (frame != null) SwingUtilities.invokeLater(new Runnable() { @Override public void run() { frame.onResumed(); } });
        }
    }

    /**
     * Ends the old session by hand rather than through endSession, keeping the ticket and the
     * connecting panel alive, then arms the first reconnect attempt 2.5 s later.
     */
    private void performRestart(final RestartTicket ticket) {
        // The identity check against restartTicket drops stale runs whose ticket was cancelled or
        // replaced.
        if (ticket == null || ticket.cancelled.get() || restartTicket != ticket) return;
        SessionInfo session = activeSession;
        if (session == null || !ticket.sessionId.equals(session.sessionId) || hostingSession) return;
        try { RemoteConnection c = viewer; if (c != null) c.close(); } catch (Exception ignored) {}
        // The old session is ended on the server and in history even though the resume will
        // continue it under a new session.
        try { serverClient.endSession(settings.requestedRemoteId, deviceToken, session.sessionId, "Remote restart requested"); } catch (Exception ignored) {}
        try { history.recordEnd(session, false, "Remote restart requested"); } catch (Exception ignored) {}
        // Clearing the fields lets startViewer accept the resumed session, and resetting
        // disconnectBusy keeps a later endSession from being skipped.
        viewer = null; activeSession = null; hostingSession = false; disconnectBusy.set(false);
        final RemoteDesktopFrame frame = viewerFrame; viewerFrame = null;
        if (frame != null) SwingUtilities.invokeLater(new Runnable() { @Override public void run() { frame.close(); } });
        // Cleared so an earlier cancel flag cannot abort the resume; a new cancel still stops it
        // at the next attempt.
        cancelRequested.set(false);
        setViewerStatus(formatRemoteId(ticket.targetRemoteId), "Remote PC restarting — waiting for Windows...");
        setViewerState("Remote PC restarting — automatic reconnect armed.", false, false, false, false);
        scheduleRestartReconnect(ticket, 2500L);
    }

    private void scheduleRestartReconnect(final RestartTicket ticket, long delay) {
        // The delay is never shorter than 500 ms, whatever the caller passes.
        executor.schedule(new Runnable() { @Override public void run() { attemptRestartReconnect(ticket); } }, Math.max(500L, delay), TimeUnit.MILLISECONDS);
    }

    /**
     * Each attempt asks the server to resume with the ticket and, on success, hands the new
     * session to startViewer. Ordinary failures reschedule with a growing delay until the ticket
     * expires, and a SecurityException stops the retries.
     */
    private void attemptRestartReconnect(final RestartTicket ticket) {
        if (ticket == null || ticket.cancelled.get() || restartTicket != ticket) return;
        // A user cancel during the wait is noticed here and ends the ticket and the panel.
        if (cancelRequested.get()) { ticket.cancelled.set(true); restartTicket = null; hideViewerPanel(); return; }
        // Expiry is checked before each call, so retries stop at the first attempt on or after
        // expiresAtMillis.
        if (System.currentTimeMillis() >= ticket.expiresAtMillis) {
            restartTicket = null;
            showViewerError("Remote PC did not return before the secure restart ticket expired.", true);
            setViewerState("Restart reconnect expired.", false, false, false, false);
            return;
        }
        try {
            setViewerStatusText("Waiting for remote PC to come back online...");
            SessionInfo resumed = serverClient.resumeSession(settings.requestedRemoteId, deviceToken, ticket.sessionId, ticket.resumeToken);
            // Besides being accepted, the returned session must be flagged as a restart resume;
            // otherwise the attempt counts as a failure and is retried.
            if (!isAcceptedSession(resumed) || !resumed.restartResumeSession) throw new IllegalStateException("Resume session is not ready.");
            restartTicket = null;
            setViewerStatusText("Remote PC online — restoring secure session...");
            startViewer(resumed);
            log.appendLine("Restart/resume completed oldSession=" + ticket.sessionId + " newSession=" + resumed.sessionId);
        } catch (SecurityException e) {
            restartTicket = null;
            showViewerError("Restart reconnect was rejected: " + e.getMessage(), false);
        } catch (Exception e) {
            ticket.attempts++;
            setViewerStatusText("Remote PC restarting — reconnect attempt " + ticket.attempts + "...");
            // The delay is 1800 ms plus 250 ms per failed attempt, capped at 5000 ms: attempt 1
            // gives 2050, attempt 12 gives 4800, and from attempt 13 (5050) it stays at 5000.
            scheduleRestartReconnect(ticket, Math.min(5000L, 1800L + ticket.attempts * 250L));
        }
    }

    /**
     * Only applies while hosting; the pause stops remote input while screen frames keep flowing,
     * as the status text says.
     */
    public void toggleRemoteControl() {
        ScreenCaptureSession screen = hostSession;
        if (screen == null) return;
        screen.setPaused(!screen.isPaused());
        setViewerState(screen.isPaused() ? "Remote control paused; screen view continues." : "Remote control active.", false, true, true, screen.isPaused());
    }

    public boolean isRemoteControlPaused() { ScreenCaptureSession screen = hostSession; return screen != null && screen.isRemoteControlPaused(); }

    /**
     * Files can only be sent from the hosting side; the viewer side has no path for it here.
     */
    public void sendFiles(List<File> files) {
        ScreenCaptureSession screen = hostSession;
        if (screen == null) { setViewerState("No active incoming remote session.", false, false, false, false); return; }
        screen.sendFiles(files);
    }

    /**
     * Cancels transfers on whichever side exists, so it is harmless when neither session is
     * running.
     */
    public void stopTransfers() {
        RemoteConnection c = viewer; if (c != null) c.cancelTransfers();
        ScreenCaptureSession s = hostSession; if (s != null) s.cancelTransfer();
    }

    /**
     * Even without a session it releases the privacy lock, so a stale lock can still be cleared;
     * with one, endSession runs with keepViewerOpen true.
     */
    public void disconnectKeepingViewer(final String message) {
        if (activeSession == null) { releasePrivacyLock(); return; }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                endSession(message, true);
            }
        });
    }

    /**
     * Called by the host listener on transport disconnect and by the UI; without a session it only
     * releases the privacy lock.
     */
    public void requestDisconnect(final String message) {
        if (activeSession == null) { releasePrivacyLock(); return; }
        final RestartTicket ticket = restartTicket;
        SessionInfo current = activeSession;
        // A disconnect during a requested restart turns into the automatic reconnect.
        if (ticket != null && !hostingSession && current != null && ticket.sessionId.equals(current.sessionId)) {
            // Shares the reconnectScheduled latch with handleRelayMessage, so the relay reply and
            // the dropped connection start performRestart only once between them.
            if (ticket.reconnectScheduled.compareAndSet(false, true)) {
                executor.execute(new Runnable() { @Override public void run() { performRestart(ticket); } });
            }
            return;
        }
        executor.execute(new Runnable() { @Override public void run() { endSession(message, false); } });
    }

    /**
     * Overlapping calls are skipped through registerBusy. Only non-empty remoteId and deviceToken
     * values from the server replace the local ones. A new token restarts the 30-day rotation
     * window through credentialRotatedAt.
     */
    private void registerWithServer() {
        // When another registration is in flight, this call returns without doing anything.
        if (!registerBusy.compareAndSet(false, true)) return;
        try {
            if (window != null) SwingUtilities.invokeLater(new Runnable() { @Override public void run() { window.setRemoteIdText(formatRemoteId(settings.requestedRemoteId)); window.setStatus(false, "Registering with Remote Server..."); } });
            // On first launch deviceToken may still be null; the server's reply then supplies the
            // Remote ID and the credential.
            Map<String, String> response = serverClient.registerDevice(settings, deviceToken, APP_VERSION);
            String registeredId = response.get("remoteId");
            String credential = response.get("deviceToken");
            if (registeredId != null && !registeredId.isEmpty()) settings.requestedRemoteId = registeredId;
            if (credential != null && !credential.isEmpty()) { deviceToken = credential; credentialStore.save(deviceToken); settings.credentialRotatedAt = System.currentTimeMillis(); }
            // Registration writes the default URL back into settings before saving, whatever the
            // stored value was.
            settings.serverUrl = DEFAULT_SERVER_URL;
            configStore.saveSettings(settings);
            // Open Mode is asserted to the server after every registration; a mismatch throws into
            // the catch, which leaves the window showing an offline status.
            boolean confirmed = serverClient.setOpenMode(settings.requestedRemoteId, deviceToken, settings.openMode);
            if (confirmed != settings.openMode) throw new IllegalStateException("Remote Server did not confirm Open Mode state.");
            // Only in password mode, and only when no code exists yet, is a new temporary password
            // generated and registered.
            if (!settings.openMode && temporaryPassword == null) { temporaryPassword = passwordGenerator.generateCode(); serverClient.requestTemporaryPassword(settings.requestedRemoteId, deviceToken, temporaryPassword); }
            if (window != null) SwingUtilities.invokeLater(new Runnable() { @Override public void run() { window.setRemoteIdText(formatRemoteId(settings.requestedRemoteId)); window.setOpenMode(settings.openMode); window.setPasswordText(temporaryPassword); window.setStatus(true, "Ready for Connection"); } });
            log.appendLine("Registered Remote ID " + settings.requestedRemoteId);
        } catch (Exception e) {
            String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            // A message-less exception falls back to the class simple name so the status line is
            // never blank.
            showStatus("Connecting to remote.acme.example: " + message, false);
            Throwable t = e.getCause(); String detail = e.getClass().getName() + ": " + message; if (t != null) detail += " | cause=" + t.getClass().getName() + ": " + t.getMessage(); log.appendLine("Registration failed/pending for local Remote ID " + settings.requestedRemoteId + ": " + detail);
        } finally { registerBusy.set(false); }
    }

    /**
     * Throws before any server call when the Remote ID or device token is null or empty, which
     * callers treat as a normal failure.
     */
    private void requireRegistered() {
        if (settings.requestedRemoteId == null || settings.requestedRemoteId.isEmpty() || deviceToken == null || deviceToken.isEmpty()) throw new IllegalStateException("This computer is not registered yet.");
    }

    /**
     * Runs daily, and only rotates once 30 days have passed since credentialRotatedAt. A
     * credentialRotatedAt of 0 rotates on the first run.
     */
    private void rotateDeviceCredential() {
        try {
            requireRegistered();
            long now = System.currentTimeMillis();
            // 30 days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000.
            long rotationWindow = 30L * 24L * 60L * 60L * 1000L;
            // With credentialRotatedAt 10 days ago, now minus it is under the window and the
            // method returns; at 31 days it rotates.
            if (settings.credentialRotatedAt > 0 && now - settings.credentialRotatedAt < rotationWindow) return;
            Map<String, String> response = serverClient.rotateCredential(settings.requestedRemoteId, deviceToken);
            String replacement = response.get("deviceToken");
            if (replacement == null || replacement.trim().isEmpty()) throw new IllegalStateException("Remote Server did not return a replacement credential.");
            // The replacement is saved to the credential store before it is used, so a restart
            // after this point loads the new token.
            credentialStore.save(replacement);
            deviceToken = replacement;
            long rotatedAt = 0L;
            // The server's rotatedAt is used when it parses to a positive number; otherwise the
            // local clock is recorded.
            try { rotatedAt = Long.parseLong(response.get("rotatedAt")); } catch (Exception ignored) {}
            settings.credentialRotatedAt = rotatedAt > 0 ? rotatedAt : now;
            configStore.saveSettings(settings);
            log.appendLine("Device credential rotated successfully.");
        } catch (Exception e) {
            log.appendLine("Device credential rotation deferred: " + e.getMessage());
        }
    }

    /**
     * A successful heartbeat marks the window online and notes a live session; any failure shows
     * "Reconnecting..." until the next success.
     */
    private void sendHeartbeat() {
        try {
            requireRegistered();
            serverClient.sendHeartbeat(settings.requestedRemoteId, deviceToken, settings.deviceName, APP_VERSION, settings.deviceKey);
            if (window != null) SwingUtilities.invokeLater(new Runnable() { @Override public void run() { window.setStatus(true, activeSession == null ? "Online" : "Online — remote session active"); } });
        } catch (Exception e) { if (window != null) SwingUtilities.invokeLater(new Runnable() { @Override public void run() { window.setStatus(false, "Reconnecting..."); } }); }
    }

    /**
     * Polls once a second for requests aimed at this computer. Unattended kinds (Open Mode,
     * trusted or restart-resume) that are already accepted start hosting without a prompt; PENDING
     * ones ask the user; other statuses are ignored.
     */
    private void pollIncomingRequests() {
        // No polling happens while a session is active or a previous incoming request is still
        // being handled.
        if (activeSession != null || autoConnectBusy.get()) return;
        try {
            requireRegistered();
            final SessionInfo incoming = serverClient.pollIncomingRequest(settings.requestedRemoteId, deviceToken);
            // A null request, a missing id or the id already handled is ignored, so one request
            // leads to at most one prompt or auto-connect.
            if (incoming == null || incoming.sessionId == null || incoming.sessionId.equals(lastRequestId)) return;
            // autoConnectBusy is claimed before lastRequestId is written, and each branch below
            // must release it.
            if (!autoConnectBusy.compareAndSet(false, true)) return;
            lastRequestId = incoming.sessionId;
            if ((incoming.openModeSession || incoming.trustedSession || incoming.restartResumeSession) && ("ACCEPTED".equals(incoming.status) || "CONNECTED".equals(incoming.status))) {
                // The session is fetched again before hosting because the requester may have
                // cancelled since the poll; a session that is no longer accepted is only logged
                // and skipped.
                executor.execute(new Runnable() { @Override public void run() { try { SessionInfo accepted = serverClient.getSession(settings.requestedRemoteId, deviceToken, incoming.sessionId); if (!isAcceptedSession(accepted)) { log.appendLine("Skipped auto-connect for no-longer-active session " + incoming.sessionId + " status=" + (accepted == null ? "null" : accepted.status)); return; } startHostSession(accepted, accepted.requestedPrivacyMode); String reason = accepted.restartResumeSession ? "Restart resume" : accepted.trustedSession ? "Trusted computer" : "Open Mode"; log.appendLine(reason + " auto-connected incoming session " + incoming.sessionId + " privacy=" + accepted.requestedPrivacyMode); } catch (Exception e) { setViewerState("Unattended auto-connect failed: " + e.getMessage(), false, false, false, false); } finally { autoConnectBusy.set(false); } } });
                return;
            }
            // Statuses other than PENDING release the latch without action, and lastRequestId
            // keeps the same id from being handled again.
            if (!"PENDING".equals(incoming.status)) { autoConnectBusy.set(false); return; }
            // The prompt runs on the event thread and the server decision on the executor. A null
            // decision rejects, and each permission is sent only when accepted. After acceptance
            // the session is fetched again, trust is saved when remember is set (a failure there
            // leaves the connection going), and hosting starts.
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() { try { final ConnectionDecision decision = window.askIncomingRequest(incoming); executor.execute(new Runnable() { @Override public void run() { try { boolean accepted = decision != null; SessionInfo result = serverClient.decideSession(settings.requestedRemoteId, deviceToken, incoming.sessionId, accepted, accepted && decision.allowMouse, accepted && decision.allowKeyboard, accepted && decision.allowClipboard, accepted && decision.allowFiles, accepted && decision.allowAdmin); if (accepted && "ACCEPTED".equals(result.status)) { SessionInfo confirmed = serverClient.getSession(settings.requestedRemoteId, deviceToken, incoming.sessionId); if (!isAcceptedSession(confirmed)) { setViewerState("Connection request was cancelled before startup.", false, false, false, false); return; } if (decision.remember) try { serverClient.setTrusted(settings.requestedRemoteId, deviceToken, incoming.requesterRemoteId, true); log.appendLine("Trusted computer added: " + incoming.requesterRemoteId); } catch (Exception trustError) { showStatus("Connection accepted, but trust could not be saved: " + trustError.getMessage(), false); } startHostSession(confirmed, confirmed.requestedPrivacyMode); } else { setViewerState("Connection request rejected.", false, false, false, false); } log.appendLine("Incoming session " + incoming.sessionId + " decision=" + result.status + " privacy=" + result.requestedPrivacyMode); } catch (Exception e) { setViewerState("Decision failed: " + e.getMessage(), false, false, false, false); } finally { autoConnectBusy.set(false); } } }); } catch (Exception e) { autoConnectBusy.set(false); } } });
        } catch (Exception ignored) {}
    }

    /**
     * Runs every two seconds for the outgoing request: it passes a cancel on, starts the viewer
     * for an accepted request, and polls the server only while the request is PENDING.
     */
    private void pollOutgoingRequest() {
        final SessionInfo request = pendingRequest;
        if (request == null || request.sessionId == null || activeSession != null) return;
        if (cancelRequested.get()) { cancelPendingRequest(); return; }
        // An already accepted request here means an earlier startViewer call returned early or
        // failed; a failure now drops the request.
        if ("ACCEPTED".equals(request.status) || "CONNECTED".equals(request.status)) { setViewerStatusText("Partner ready — establishing secure session..."); try { startViewer(request); } catch (Exception e) { pendingRequest = null; setViewerState("Unable to start Open Mode session: " + e.getMessage(), false, false, false, false); } return; }
        if (!"PENDING".equals(request.status)) return;
        try {
            SessionInfo current = serverClient.getSession(settings.requestedRemoteId, deviceToken, request.sessionId);
            // The fresh server copy replaces the field before the status is checked, so the next
            // poll works from current data.
            pendingRequest = current;
            if ("ACCEPTED".equals(current.status) || "CONNECTED".equals(current.status)) { setViewerStatusText("Partner approved — establishing secure session..."); startViewer(current); }
            else if ("REJECTED".equals(current.status)) { pendingRequest = null; setViewerState("Partner rejected the connection.", false, false, false, false); showViewerError("Partner rejected the connection.", false); }
            else if ("EXPIRED".equals(current.status)) { pendingRequest = null; setViewerState("Connection request expired.", false, false, false, false); showViewerError("Connection request expired.", true); }
            else if ("CANCELLED".equals(current.status)) { pendingRequest = null; setViewerState("Connection request cancelled.", false, false, false, false); hideViewerPanel(); }
        } catch (Exception e) { setViewerStatusText("Waiting for partner response..."); setViewerState("Waiting for partner...", true, false, false, false); }
    }

    /**
     * Startup takes the startingSession latch, publishes activeSession, attaches the relay, builds
     * and shows the frame on the event thread, and then records the connection. The cancel and
     * ownership checks repeat after each slow step, and each failure path closes the connection,
     * ends the server session and clears the fields it set.
     */
    private void startViewer(final SessionInfo accepted) throws Exception {
        if (accepted == null || accepted.sessionId == null) return;
        // activeSession is checked before and after taking the latch because another startup may
        // have finished in between.
        if (activeSession != null) { log.appendLine("Controller startup skipped: active session already owns runtime; requested=" + accepted.sessionId); return; }
        if (!startingSession.compareAndSet(false, true)) { log.appendLine("Controller startup duplicate suppressed: requested=" + accepted.sessionId + " starting=" + (startingSessionId == null ? "unknown" : startingSessionId)); return; }
        startingSessionId = accepted.sessionId;
        try {
            if (activeSession != null) return;
            if (cancelRequested.get()) { try { serverClient.endSession(settings.requestedRemoteId, deviceToken, accepted.sessionId, "Requester cancelled before viewer startup"); } catch (Exception ignored) {} pendingRequest=null; hideViewerPanel(); return; }
            // A missing session key throws before any field is set, so the request stays pending
            // and the caller reports the failure.
            requireSessionKey(accepted);
            // activeSession is set before the relay starts, so polls and other startups see the
            // session as taken from here on.
            activeSession= accepted; hostingSession = false; pendingRequest=null; disconnectBusy.set(false); setViewerStatusText("Attaching secure relay...");
            log.appendLine("Controller startup: opening relay transport session=" + accepted.sessionId);
            final RemoteConnection startingConnection = new RemoteConnection(accepted, null);
            viewer=startingConnection;
            try {
                startingConnection.start(serverClient.getHost(), accepted.relayPort, settings.requestedRemoteId);
                log.appendLine("Controller startup: relay transport attached session=" + accepted.sessionId);
                // Comparing activeSession with accepted by identity catches a session that was
                // ended or replaced while the relay was attaching.
                if (cancelRequested.get() || activeSession != accepted) { try { startingConnection.stopReading(); } catch (Exception ignored) {} try { startingConnection.close(); } catch (Exception ignored) {} try { serverClient.endSession(settings.requestedRemoteId, deviceToken, accepted.sessionId, "Requester cancelled before viewer creation"); } catch (Exception ignored) {} viewer = null; if (activeSession == accepted) { activeSession=null; hostingSession=false; } hideViewerPanel(); setViewerState("Connection request cancelled.", false, false, false, false); return; }
                setViewerStatusText("Opening secure remote viewer...");
                log.appendLine("Controller startup: constructing viewer UI session=" + accepted.sessionId);
                long startCreate = System.currentTimeMillis();
                final RemoteDesktopFrame[] frames = new RemoteDesktopFrame[1];
                // invokeAndWait builds the frame on the event thread and blocks until it exists;
                // the one-element array carries it out of the anonymous class.
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override public void run() {
                        frames[0] = new RemoteDesktopFrame(RemoteSessionController.this, accepted);
                    }
                });
                final RemoteDesktopFrame frame = frames[0];
                long createElapsed = System.currentTimeMillis() - startCreate;
                log.appendLine("Controller startup: viewer UI ready in " + createElapsed + " ms session=" + accepted.sessionId);
                viewerFrame = frame;
                // Connection and frame are attached to each other before the frame is shown, so
                // input and frames have somewhere to go once it is visible.
                frame.attachConnection(startingConnection);
                startingConnection.attachViewer(frame);
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override public void run() {
                        frame.setVisible(true);
                        frame.toFront();
                        hideViewerPanel();
                    }
                });
                // The check runs once more after the frame is shown, since a cancel could arrive
                // while the event thread was busy; the frame is then closed again.
                if (cancelRequested.get() || activeSession != accepted) { try { startingConnection.stopReading(); } catch (Exception ignored) {} try { startingConnection.close(); } catch (Exception ignored) {} try { serverClient.endSession(settings.requestedRemoteId, deviceToken, accepted.sessionId, "Requester cancelled while viewer was starting"); } catch (Exception ignored) {} viewer = null; viewerFrame = null; if (activeSession == accepted) { activeSession=null; hostingSession=false; } SwingUtilities.invokeLater(new Runnable(){ @Override public void run(){ frame.close(); } }); hideViewerPanel(); setViewerState("Connection request cancelled.", false, false, false, false); return; }
                // Only a fully started session is added to recent connections and history.
                recentConnectionStore.recordConnection(accepted.targetRemoteId, accepted.targetName);
                pushRecentConnections();
                try { history.recordStart(accepted, false); } catch (Exception ignored) {}
                setViewerState("Connected to " + formatRemoteId(accepted.targetRemoteId) + ".", false, true, false, false);
                log.appendLine("Controller relay started session="+accepted.sessionId+" mouse="+accepted.allowedMouse+" keyboard="+accepted.allowedKeyboard+" clipboard="+accepted.allowedClipboard+" files="+accepted.allowedFileTransfer+" admin="+accepted.allowedRemoteAdmin);
            } catch (Exception exception) { endSession("Unable to start viewer: "+exception.getMessage(), true); showViewerError("Unable to start viewer: "+exception.getMessage(), true); throw exception; }
        } finally { startingSessionId = null; startingSession.set(false); }
    }

    /**
     * Takes the same startingSession latch as startViewer, fetches the session again, optionally
     * enables privacy mode, starts screen sharing and checks once more that the session is still
     * accepted before recording it.
     */
    private void startHostSession(final SessionInfo accepted, final boolean privacy) throws Exception {
        if (accepted == null || accepted.sessionId == null) return;
        if (activeSession != null) return;
        if (!startingSession.compareAndSet(false, true)) { log.appendLine("Target startup duplicate suppressed: requested=" + accepted.sessionId + " starting=" + (startingSessionId == null ? "unknown" : startingSessionId)); return; }
        startingSessionId = accepted.sessionId;
        try {
            if (activeSession != null) return;
            // The session is fetched once more because the requester could cancel between the
            // decision and this call; a session that is no longer accepted returns without error.
            SessionInfo current = serverClient.getSession(settings.requestedRemoteId, deviceToken, accepted.sessionId);
            if (!isAcceptedSession(current)) return;
            requireSessionKey(current);
            // hostingSession is set with activeSession so endSession records the end from the host
            // side.
            activeSession = current; hostingSession=true; disconnectBusy.set(false);
            // When privacy mode is requested but cannot be enabled, the session is ended on the
            // server and the method throws, so screen sharing never starts without privacy mode.
            if (privacy) {
                PrivacyModeController lock = new PrivacyModeController();
                privacyLock = lock;
                try { lock.enable(privacyDisplayName(current)); }
                catch (Exception privacyError) {
                    privacyLock = null;
                    lock.disable();
                    activeSession = null;
                    hostingSession = false;
                    try { serverClient.endSession(settings.requestedRemoteId, deviceToken, current.sessionId, "Privacy Mode could not be enabled"); } catch (Exception ignored) {}
                    throw new IllegalStateException("Privacy Mode could not be enabled: " + privacyError.getMessage());
                }
            }
            try {
                // The listener logs only transport and capture errors, turns a disconnect into
                // requestDisconnect, asks the window for a download file on the event thread (null
                // without a window or on error) and passes notices and progress to the window.
                hostSession = new ScreenCaptureSession(current, new ScreenCaptureSession.Listener() { @Override public void log(String message) { if (message != null && (message.startsWith("Transport error:") || message.startsWith("Screen capture error:"))) RemoteSessionController.this.log.appendLine("Target " + message); setViewerState(message, false, true, true, hostSession != null && hostSession.isPaused()); } @Override public void onDisconnect(String reason) { requestDisconnect(reason); } @Override public File createTransferFile(final String name, final long bytes) { if (window == null) return null; final File[] output = new File[1]; try { if (SwingUtilities.isEventDispatchThread()) output[0] = window.prepareDownloadFile(name, bytes); else SwingUtilities.invokeAndWait(new Runnable() { @Override public void run() { output[0] = window.prepareDownloadFile(name, bytes); } }); } catch (Exception e) { return null; } return output[0]; } @Override public void showNotice(final String message) { if (window != null) SwingUtilities.invokeLater(new Runnable() { @Override public void run() { window.setConnectionInfo(message); } }); } @Override public void reportProgress(final FileTransferManager.TransferProgress transfer) { if (window != null) SwingUtilities.invokeLater(new Runnable() { @Override public void run() { window.showTransferEvent(transfer); } }); } });
                hostSession.start(serverClient.getHost(), current.relayPort, settings.requestedRemoteId);
                // Checked after the transport starts because the requester may have ended the
                // request meanwhile; endSession then stops the capture that was just started.
                SessionInfo startupState = serverClient.getSession(settings.requestedRemoteId, deviceToken, current.sessionId);
                if (!isAcceptedSession(startupState)) { endSession("Connection was cancelled before remote desktop startup", false); return; }
                recentConnectionStore.recordConnection(current.requesterRemoteId, current.requesterName);
                pushRecentConnections();
                try { history.recordStart(current, true); } catch (Exception ignored) {}
                setViewerState((privacy ? "Privacy Mode active — " : "") + "Sharing screen with " + formatRemoteId(current.requesterRemoteId) + describePermissions(current), false, true, true, false);
                // Passing no frame shows only the window banner; the delayed full-screen overlay
                // is limited to viewer frames.
                showConnectionInfo(current, null, false);
                log.appendLine("Target relay started session=" + current.sessionId + " mouse=" + current.allowedMouse + " keyboard=" + current.allowedKeyboard + " clipboard=" + current.allowedClipboard + " files=" + current.allowedFileTransfer + " admin=" + current.allowedRemoteAdmin + " privacy=" + privacy);
            } catch (Exception exception) { endSession("Unable to start screen sharing: " + exception.getMessage(), true); throw exception; }
        }
        finally { startingSessionId = null; startingSession.set(false); }
    }

    /**
     * Collects performance stats before the viewer closes, stops both transports, reports stats
     * and the end to the server, and in finally records history, disables privacy mode, clears all
     * session fields and closes the frame.
     */
    private void endSession(String reason, boolean keepViewerOpen) {
        SessionInfo current = activeSession;
        if (current == null) { releasePrivacyLock(); return; }
        // A second call during teardown returns at once; disconnectBusy is released at the end of
        // the finally block.
        if (!disconnectBusy.compareAndSet(false, true)) return;
        try {
            RemoteConnection currentViewer = viewer;
            // Stats are taken before close, since the connection is torn down right after.
            PerformanceTracker.PerformanceStats stats = currentViewer == null ? null : currentViewer.snapshotStats();
            // With keepViewerOpen, reading stops before close, which the viewer-keeping disconnect
            // and startup failures use.
            if (currentViewer != null) { if (keepViewerOpen) currentViewer.stopReading(); currentViewer.close(); }
            ScreenCaptureSession currentHost = hostSession;
            if (currentHost != null) currentHost.stop();
            try { if (stats != null) serverClient.reportPerformance(settings.requestedRemoteId, deviceToken, current.sessionId, stats); } catch (Exception ignored) {}
            try { serverClient.endSession(settings.requestedRemoteId, deviceToken, current.sessionId, reason); } catch (Exception ignored) {}
        } finally {
            // hostingSession is read here before the field is reset a few lines below, so history
            // gets the correct side.
            try { history.recordEnd(current, hostingSession, describeEndReason(reason)); } catch (Exception ignored) {}
            releasePrivacyLock();
            viewer = null; hostSession = null; activeSession=null; hostingSession=false; final RemoteDesktopFrame frame=viewerFrame; viewerFrame=null; if (frame != null) SwingUtilities.invokeLater(new Runnable() { @Override public void run() { frame.close(); } });
            setViewerState("Disconnected: " + describeEndReason(reason), false, false, false, false);
            log.appendLine("Remote session ended: " + current.sessionId + " reason=" + describeEndReason(reason));
            disconnectBusy.set(false);
        }
    }

    /**
     * The field is cleared before disable, so a later call finds null; errors from disable are
     * swallowed so callers like shutdown always continue.
     */
    private void releasePrivacyLock() {
        PrivacyModeController lock = privacyLock;
        privacyLock = null;
        if (lock != null) {
            try { lock.disable(); } catch (Exception ignored) {}
        }
    }

    private String privacyDisplayName(SessionInfo session) {
        String label = session == null || session.requesterName == null ? "" : session.requesterName.trim();
        if (!label.isEmpty()) return label.startsWith("@") ? label : "@" + label;
        String requester = session == null ? "" : formatRemoteId(session.requesterRemoteId);
        return requester == null || requester.trim().isEmpty() ? "Remote user" : requester;
    }
    /**
     * Both viewer and host startup require the server to have issued a session key before any
     * transport is opened.
     */
    private void requireSessionKey(SessionInfo session) { if (session.sessionKey == null || session.sessionKey.trim().isEmpty()) throw new IllegalStateException("Approved session key was not returned by server."); }

    /**
     * ACCEPTED and CONNECTED both count as live; null, PENDING, REJECTED, EXPIRED, CANCELLED or
     * any other status do not.
     */
    private boolean isAcceptedSession(SessionInfo session) {
        return session != null && ("ACCEPTED".equals(session.status) || "CONNECTED".equals(session.status));
    }

    /**
     * A session allowing only mouse and keyboard yields " (Screen: yes, Mouse: yes, Keyboard: yes,
     * Clipboard: no, Files: no, Admin: no)".
     */
    private String describePermissions(SessionInfo s) { return " (Screen: yes, Mouse: "+(s.allowedMouse?"yes":"no") + ", Keyboard: "+(s.allowedKeyboard?"yes":"no") + ", Clipboard: "+(s.allowedClipboard?"yes":"no") + ", Files: "+(s.allowedFileTransfer?"yes":"no") + ", Admin: "+(s.allowedRemoteAdmin?"yes":"no") + ")"; }

    private void setViewerStatus(final String destination, final String summary) {
        if (window != null) SwingUtilities.invokeLater(new Runnable() { @Override public void run() { window.showConnectingDialog(destination, summary); } });
    }

    /**
     * Called back for a viewer frame so the banner can also be overlaid inside the remote desktop
     * window.
     */
    void showViewerConnectionInfo(final RemoteDesktopFrame targetFrame, final SessionInfo attachedSession) {
        if (targetFrame == null || attachedSession == null || attachedSession.sessionId == null) return;
        showConnectionInfo(attachedSession, targetFrame, true);
    }

    /**
     * The banner is fetched on the executor and shown in the window. A full-screen overlay is
     * scheduled only for viewer frames whose banner allows it, and it is shown only if the frame
     * and session are still current when the delay ends; errors are only logged.
     */
    private void showConnectionInfo(final SessionInfo attachedSession, final RemoteDesktopFrame targetFrame, final boolean allowDelayedDisplay) {
        executor.execute(new Runnable() { @Override public void run() {
            try {
                SessionInfo current = activeSession;
                // Banners are fetched only while the given session is still the active one.
                if (attachedSession == null || current == null || !attachedSession.sessionId.equals(current.sessionId)) return;
                if (settings.requestedRemoteId == null || settings.requestedRemoteId.trim().isEmpty() || deviceToken == null || deviceToken.trim().isEmpty()) return;
                long requestStarted = System.currentTimeMillis();
                final ConnectionBanner banner = serverClient.fetchConnectionBanner(settings.requestedRemoteId, deviceToken);
                if (window != null) SwingUtilities.invokeLater(new Runnable() { @Override public void run() { if (banner == null) window.clearConnectionBanner(); else window.showConnectionBanner(banner); } });
                // The overlay is skipped unless the banner is present, enabled, flagged for
                // session and full-screen overlay, allows at least one overlay per session and the
                // caller permitted delayed display.
                if (banner == null || !banner.sessionOverlay || !banner.isEnabled() || !allowDelayedDisplay || !banner.showInFullScreen || banner.maxOverlayPerSession <= 0) return;
                // The configured delay (capped at 30 s) includes the time the banner request took.
                long networkElapsed = Math.max(0L, System.currentTimeMillis() - requestStarted);
                long configuredDelay = Math.max(0L, Math.min(30000L, banner.overlayDelayMillis));
                // A configured 45000 ms is capped to 30000; if the request took 1200 ms, the
                // overlay waits 28800 ms, and a request slower than the delay shows it at once.
                long remaining = Math.max(0L, configuredDelay - networkElapsed);
                // The frame identity and session id are checked again when the timer fires, so an
                // overlay never lands on a frame from a later or ended session.
                executor.schedule(new Runnable() { @Override public void run() { if (targetFrame != null && targetFrame == viewerFrame && activeSession != null && attachedSession.sessionId.equals(activeSession.sessionId)) targetFrame.showNotification(banner); } }, remaining, TimeUnit.MILLISECONDS);
            } catch (Exception e) { log.appendLine("Connection announcement unavailable; session continues normally: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage())); }
        } });
    }

    void openBanner(final ConnectionBanner banner) {
        // Only https links are followed; null banners, null links and other schemes return without
        // recording a click.
        if (banner == null || banner.ctaUrl == null || !banner.ctaUrl.toLowerCase(Locale.ENGLISH).startsWith("https://")) return;
        executor.execute(new Runnable() { @Override public void run() {
            // The click is reported before the browser opens, and each step logs its own failure
            // so one does not block the other.
            try { serverClient.recordBannerClick(settings.requestedRemoteId, deviceToken, banner.campaignId); } catch (Exception e) { log.appendLine("Banner click analytics unavailable: " + e.getMessage()); }
            try { if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(new URI(banner.ctaUrl)); } catch (Exception e) { log.appendLine("Could not open banner link: " + e.getMessage()); }
        } });
    }

    private void setViewerStatusText(final String text) { if (window != null) SwingUtilities.invokeLater(new Runnable() { @Override public void run() { window.updateViewerStatus(text); } }); }

    private void showViewerError(final String text, final boolean retryable) { if (window != null) SwingUtilities.invokeLater(new Runnable() { @Override public void run() { window.showConnectionFailure(text, retryable); } }); }

    private void hideViewerPanel() { if (window != null) SwingUtilities.invokeLater(new Runnable() { @Override public void run() { window.hideConnectingDialog(); } }); }

    private void showStatus(final String message, final boolean online) { if (window != null) SwingUtilities.invokeLater(new Runnable() { @Override public void run() { window.setStatus(online, message); } }); }

    /**
     * The flags passed to the window are in order: spinning, connected, screen (hosting controls)
     * and paused.
     */
    private void setViewerState(final String status, final boolean spinning, final boolean connected, final boolean screen, final boolean paused) {
        if (window != null) SwingUtilities.invokeLater(new Runnable() { @Override public void run() { window.updateControls(status, spinning, connected, screen, paused); } });
    }

    /**
     * A null or blank reason becomes "Remote session ended" for history, status and the log.
     */
    private String describeEndReason(String r) { return r == null || r.trim().isEmpty() ? "Remote session ended" : r; }

    /**
     * Expects epoch milliseconds as a decimal string; null, blank or non-numeric input returns 0,
     * which requestRestart treats as already expired.
     */
    private long parseExpiry(String value) { try { return value == null ? 0L : Long.parseLong(value.trim()); } catch (Exception e) { return 0L; } }
    /**
     * Blank or null messages are dropped so callers can forward text without checking it.
     */
    void logMessage(String message) { if (message != null && !message.trim().isEmpty()) log.appendLine(message); }

    /** Groups a nine-digit Remote ID as "123 456 789"; other lengths are returned as digits only. */
    public static String formatRemoteId(String id) {
        String d = RemoteServerClient.digitsOnly(id);
        // Any length other than nine comes back ungrouped, including an empty result.
        if (d.length() != 9) return d;
        // substring(6) takes the last three digits, so 123456789 becomes "123 456 789".
        return d.substring(0, 3) + " " + d.substring(3, 6) + " " + d.substring(6);
    }
}
