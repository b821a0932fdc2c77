package com.fendetra.remotedesktop.app;

/** One partner in RecentConnectionStore. */
public class RecentConnection {
    public String remoteId;
    public String friendlyName;
    public String deviceName;
    public long lastConnectedAt;

    /** The friendly name, else the device name, else the formatted Remote ID. */
    public String displayName() {
        if (friendlyName != null && !friendlyName.trim().isEmpty()) return friendlyName.trim();
        if (deviceName != null && !deviceName.trim().isEmpty()) return deviceName.trim();
        return RemoteSessionController.formatRemoteId(remoteId);
    }
}
