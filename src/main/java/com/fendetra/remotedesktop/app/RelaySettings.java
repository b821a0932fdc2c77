package com.fendetra.remotedesktop.app;

public final class RelaySettings {
    public boolean enabled;
    public String mode;
    public String primaryHost;
    public String secondaryHost;
    public long lastConnectedAt;
    public String theme;
    public String language;
    public int retryCount;
    public String token;
    public String deviceName;
    public boolean autoStart = true;
    public boolean showNotifications = true;
    public boolean allowClipboard = true;
    public int connectTimeoutMs = 2500;
    public int idleTimeoutMs = 5000;
    public boolean allowFileTransfer = true;
    public int logLevel = 1;
    public boolean verifyCertificates = true;
    public long updatedAt;

    public boolean isRelayConfigured() {
        if (!enabled || mode == null || "OFF".equalsIgnoreCase(mode.trim())) {
            return false;
        }
        return (primaryHost != null && !primaryHost.trim().isEmpty())
                || (secondaryHost != null && !secondaryHost.trim().isEmpty());
    }
}
