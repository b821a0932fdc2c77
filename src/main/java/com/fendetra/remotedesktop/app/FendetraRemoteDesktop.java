/*
 * Starts the desktop client for one profile, ensuring a single running instance per profile. main
 * exits early when another instance answers, then on the event thread takes a file lock, builds
 * the stores, logger and controller, shows the main window and opens an activation channel that
 * brings this window forward on later launches. Startup is reported to UpdateManager as healthy
 * only once schedules have started or when deferring to an existing instance.
 */
package com.fendetra.remotedesktop.app;

import java.awt.Frame;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class FendetraRemoteDesktop {
    /**
     * Kept in a static field so the lock stays referenced for the life of the process.
     */
    private static InstanceLock instanceLock;
    private static SingleInstanceGuard instanceChannel;

    public static void main(String[] args) {
        String profile = parseProfile(args);
        // Checked before any UI work so a second launch exits quietly.
        if (SingleInstanceGuard.isAnotherInstanceRunning(profile)) {
            UpdateManager.markHealthy();
            return;
        }
        loadProperties();
        Theme.applyTheme();
        // Swing components are created on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override public void run() {
                try {
                    final AppDataPaths paths = new AppDataPaths(profile);
                    try {
                        instanceLock = new InstanceLock(paths);
                    } catch (IllegalStateException alreadyRunning) {
                        if (SingleInstanceGuard.isAnotherInstanceRunning(profile)) {
                            UpdateManager.markHealthy();
                            return;
                        }
                        // Rethrown so the outer handler shows the message and exits.
                        throw alreadyRunning;
                    }
                    SettingsStore settingsStore = new SettingsStore(paths);
                    DeviceIdentity settings = settingsStore.loadSettings("https://portal.example");
                    CredentialStore credentialStore = new CredentialStore(paths);
                    ActivityLogger logger = new ActivityLogger(paths);
                    logger.appendLine("HTTPS trust: using bundled Java runtime default CA store (no global SSL override).");
                    RecentConnectionStore recentStore = new RecentConnectionStore(paths);
                    SessionHistory sessionHistory = new SessionHistory(paths);
                    RemoteSessionController controller = new RemoteSessionController(settings, settingsStore, credentialStore, logger, recentStore, sessionHistory, paths);
                    final MainWindow window = new MainWindow(controller, settings, profile);
                    // Controller needs the window attached before schedules start below.
                    controller.attachWindow(window);
                    window.setVisible(true);
                    window.setState(Frame.NORMAL);
                    window.toFront();
                    window.requestFocus();
                    try {
                        instanceChannel = new SingleInstanceGuard(profile, new Runnable() {
                            @Override public void run() {
                                // Swing calls are posted to the event thread, whatever thread the
                                // guard invokes the callback on.
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override public void run() {
                                        window.setVisible(true);
                                        window.setState(Frame.NORMAL);
                                        window.toFront();
                                        window.requestFocus();
                                    }
                                });
                            }
                        });
                    } catch (Exception ex) {
                        logger.appendLine("Single-instance activation channel unavailable: " + ex.getMessage());
                    }
                    controller.startSchedules();
                    UpdateManager.markHealthy();
                    logger.appendLine("Application started profile=" + profile + " version=" + RemoteSessionController.APP_VERSION);
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(null, e.getMessage(), "Acme Remote Desktop", JOptionPane.ERROR_MESSAGE);
                    System.exit(1);
                }
            }
        });
    }

    /**
     * The first --profile= argument wins and is trimmed, so "--profile= work " gives "work";
     * otherwise the system property is used, with blank or absent meaning "default".
     */
    private static String parseProfile(String[] args) {
        for (String arg : args) {
            if (arg != null && arg.startsWith("--profile=")) {
                return arg.substring("--profile=".length()).trim();
            }
        }
        String prop = System.getProperty("fendetra.remote.profile", "default");
        return prop.trim().isEmpty() ? "default" : prop.trim();
    }

    /**
     * A missing resource or read error yields an empty Properties object.
     */
    private static Properties loadProperties() {
        Properties props = new Properties();
        try (InputStream in = FendetraRemoteDesktop.class.getResourceAsStream("/app.properties")) {
            if (in != null) props.load(in);
        } catch (Exception ignored) {}
        return props;
    }
}
