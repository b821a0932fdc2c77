package com.fendetra.remotedesktop.app;

import java.util.Map;
import java.util.UUID;

/** A device registered with the server stand-in through RemoteServerClient, for the tests. */
final class StandInDevice {
    final DeviceIdentity identity = new DeviceIdentity();
    String id;
    String token;

    /** Registers a new installation that asks for requestedId ("" for any). */
    static StandInDevice register(RemoteServerClient client, String requestedId) throws Exception {
        StandInDevice device = new StandInDevice();
        device.identity.installationId = UUID.randomUUID().toString();
        device.identity.deviceKey = UUID.randomUUID().toString();
        device.identity.requestedRemoteId = requestedId;
        device.identity.deviceName = "pc-" + requestedId;
        device.reregister(client);
        return device;
    }

    void reregister(RemoteServerClient client) throws Exception {
        Map<String, String> reply = client.registerDevice(identity, token, RemoteSessionController.APP_VERSION);
        id = reply.get("remoteId");
        token = reply.get("deviceToken");
    }
}
