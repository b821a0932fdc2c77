/*
 * Plain mutable holder for a device's registration details. registerDevice reads some of these
 * fields to build its request body.
 */
package com.fendetra.remotedesktop.app;

public class DeviceIdentity {
    public String installationId;
    public String deviceKey;
    public String requestedRemoteId;
    public String serverUrl;
    public String deviceName;
    public boolean openMode;
    public long credentialRotatedAt;
}
