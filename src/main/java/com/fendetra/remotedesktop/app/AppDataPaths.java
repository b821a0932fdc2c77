/*
 * Resolves a per-application data directory, LOCALAPPDATA (or user.home when that variable is
 * unset or blank) / FENDETRA / RemoteDesktop / sanitized key, and creates it once at construction.
 * The getters only build File objects for fixed names inside that directory and never create or
 * check the files.
 */
package com.fendetra.remotedesktop.app;

import java.io.File;

public final class AppDataPaths {
    private final File appDir;

    public AppDataPaths(String appKey) {
        String localAppData = System.getenv("LOCALAPPDATA");
        String profileRoot = localAppData == null || localAppData.trim().isEmpty()
                ? System.getProperty("user.home")
                : localAppData;
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so the key cannot add path segments. For example "my app/1" becomes
        // "my_app_1", and a null key becomes "default".
        String profileKey = appKey == null ? "default" : appKey.replaceAll("[^A-Za-z0-9._-]", "_");
        File base = new File(profileRoot, "FENDETRA");
        File product = new File(base, "RemoteDesktop");
        appDir = new File(product, profileKey);
        // The result of mkdirs is not checked, so a directory that cannot be created shows up
        // later as failing reads or writes of the files below.
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
    }

    public File getSettingsFile() { return new File(appDir, "settings.properties"); }
    public File getIdentityFile() { return new File(appDir, "device.identity"); }
    public File getTokenFile() { return new File(appDir, "device.token"); }
    public File getLockFile() { return new File(appDir, "app.lock"); }
    public File getLogFile() { return new File(appDir, "remote-desktop.log"); }
    public File getRecentConnectionsFile() { return new File(appDir, "recent-connections.properties"); }
    public File getSessionHistoryFile() { return new File(appDir, "session-history.properties"); }
    public File getDirectory() { return appDir; }
}
