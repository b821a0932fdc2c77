package com.fendetra.remotedesktop.app;

import java.util.Map;
import java.util.UUID;

import standin.StandInServer;

/**
 * One server stand-in on random loopback ports for the tests of this JVM, a RemoteServerClient for
 * it, and devices registered through that client.
 */
final class StandInFixture {
    private static StandInServer server;
    private static RemoteServerClient client;

    private StandInFixture() {
    }

    static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = StandInServer.start(0, 0);
            client = new RemoteServerClient(server.baseUrl());
        }
        return server;
    }

    static RemoteServerClient client() throws Exception {
        server();
        return client;
    }

    static final class Device {
        final DeviceIdentity identity = new DeviceIdentity();
        String id;
        String token;

        void reregister() throws Exception {
            Map<String, String> reply = client().registerDevice(identity, token, RemoteSessionController.APP_VERSION);
            id = reply.get("remoteId");
            // The server sends a token only when it issues one or this device could not show its own.
            if (reply.get("deviceToken") != null) token = reply.get("deviceToken");
        }
    }

    /** Registers a new installation that asks for requestedId ("" for any). */
    static Device register(String requestedId) throws Exception {
        Device device = new Device();
        device.identity.installationId = UUID.randomUUID().toString();
        device.identity.deviceKey = UUID.randomUUID().toString();
        device.identity.requestedRemoteId = requestedId;
        device.identity.deviceName = "pc-" + requestedId;
        device.reregister();
        return device;
    }
}
