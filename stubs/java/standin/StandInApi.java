package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import com.fendetra.remotedesktop.app.RemoteServerClient;
import com.fendetra.remotedesktop.app.RemoteSessionController;
import com.fendetra.remotedesktop.app.SessionCrypto;

/**
 * Stands in for the remote server's JSON API at https://remote.acme.example/api/v1 (devices,
 * sessions, restart/resume tickets, connection banner), which cannot be had here. Everything is
 * kept in memory: devices with their tokens, passwords, Open Mode and trusted lists, and sessions
 * with their keys. Every call but health, register and the update manifest needs the bearer token
 * of the device named in X-FENDETRA-REMOTE-ID, and a device only sees its own sessions.
 */
final class StandInApi {
    /** How long a password request waits for the target's answer. */
    private static final long PENDING_MILLIS = 60_000L;
    /** How long a restart/resume ticket stays valid. */
    private static final long RESUME_MILLIS = 10 * 60_000L;

    /** A refused call: the status and message of the {"ok":false} answer. */
    static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Device {
        String remoteId;
        String token;
        String installationId;
        String deviceKeyHash;
        String name;
        String appVersion;
        String password;
        boolean openMode;
        long lastSeen;
        /** Counts registrations, so a restart/resume ticket can tell that the target came back. */
        int registrations;
        final Set<String> trusted = new LinkedHashSet<String>();
        final Deque<Session> incoming = new ArrayDeque<Session>();
    }

    private static final class Session {
        String id;
        String requester;
        String target;
        String status;
        String key;
        String endReason;
        String resumedFrom;
        String resumeToken;
        boolean openMode;
        boolean trusted;
        boolean restartResume;
        boolean mouse, keyboard, clipboard, files, privacy, admin;
        boolean allowMouse, allowKeyboard, allowClipboard, allowFiles, allowAdmin;
        long expiresAt;
        long connectedAt;
        long endedAt;
        long lastReconnectAt;
        long resumeExpiresAt;
        int reconnectCount;
        int resumeRegistrations;
        /** The last performance report of each side, by Remote ID. */
        final Map<String, Map<String, String>> performance = new HashMap<String, Map<String, String>>();
    }

    private final StandInServer server;
    private final Map<String, Device> devices = new HashMap<String, Device>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, Integer> bannerClicks = new HashMap<String, Integer>();
    private final SecureRandom random = new SecureRandom();

    StandInApi(StandInServer server) {
        this.server = server;
    }

    /**
     * Answers one JSON call. path has no query; deviceHeader and authorization are the request's
     * X-FENDETRA-REMOTE-ID and Authorization headers.
     */
    synchronized Map<String, Object> handle(String method, String path, Map<String, String> body,
                                            String deviceHeader, String authorization) {
        String[] parts = path.split("/");
        if ("GET".equals(method) && "/health".equals(path)) {
            Map<String, Object> reply = ok();
            reply.put("status", "UP");
            reply.put("version", RemoteSessionController.APP_VERSION);
            return reply;
        }
        if (parts.length < 4 || !"api".equals(parts[1]) || !"v1".equals(parts[2])) {
            throw new Failure(404, "Unknown endpoint " + path);
        }
        if ("POST".equals(method) && path.equals("/api/v1/devices/register")) {
            return register(body);
        }
        Device device = authenticate(deviceHeader, authorization);
        if ("devices".equals(parts[3]) && parts.length >= 6) {
            if (!device.remoteId.equals(parts[4])) {
                throw new Failure(403, "A device may only act on its own Remote ID.");
            }
            String route = method + " " + path.substring(("/api/v1/devices/" + parts[4] + "/").length());
            return deviceCall(device, route, parts, body);
        }
        if ("sessions".equals(parts[3]) && parts.length >= 5) {
            if ("POST".equals(method) && parts.length == 5 && "request".equals(parts[4])) {
                return requestSession(device, body);
            }
            Session session = sessions.get(parts[4]);
            if (session == null || !(device.remoteId.equals(session.requester) || device.remoteId.equals(session.target))) {
                throw new Failure(404, "Session not found.");
            }
            refresh(session);
            String route = method + " " + (parts.length > 5 ? path.substring(("/api/v1/sessions/" + parts[4] + "/").length()) : "");
            return sessionCall(device, session, route, body);
        }
        throw new Failure(404, "Unknown endpoint " + path);
    }

    private Map<String, Object> deviceCall(Device device, String route, String[] parts, Map<String, String> body) {
        if ("POST heartbeat".equals(route)) {
            if (body.get("deviceName") != null) device.name = body.get("deviceName");
            if (body.get("appVersion") != null) device.appVersion = body.get("appVersion");
            return ok();
        }
        if ("POST credential/rotate".equals(route)) {
            device.token = newSecret();
            long now = System.currentTimeMillis();
            server.log("Credential rotated for " + device.remoteId);
            Map<String, Object> reply = ok();
            reply.put("deviceToken", device.token);
            reply.put("rotatedAt", now);
            return reply;
        }
        if ("POST temporary-password".equals(route)) {
            String password = body.get("password") == null ? "" : body.get("password").trim();
            if (!password.matches("[0-9]{6}")) {
                throw new Failure(400, "The temporary password must be 6 digits.");
            }
            device.password = password;
            server.log("Temporary password set for " + device.remoteId);
            return ok();
        }
        if ("POST open-mode".equals(route)) {
            device.openMode = "true".equalsIgnoreCase(body.get("enabled"));
            server.log("Open Mode " + (device.openMode ? "on" : "off") + " for " + device.remoteId);
            Map<String, Object> reply = ok();
            reply.put("openMode", device.openMode);
            return reply;
        }
        if ("GET trusted".equals(route)) {
            Map<String, Object> reply = ok();
            reply.put("trustedIds", String.join(",", device.trusted));
            return reply;
        }
        if (route.startsWith("POST trusted/") && parts.length == 7) {
            String peer = RemoteServerClient.digitsOnly(parts[6]);
            if (peer.length() != 9) {
                throw new Failure(400, "A trusted computer needs a 9-digit Remote ID.");
            }
            boolean enabled = "true".equalsIgnoreCase(body.get("enabled"));
            if (enabled) device.trusted.add(peer); else device.trusted.remove(peer);
            server.log((enabled ? "Trusted " : "No longer trusted ") + peer + " by " + device.remoteId);
            Map<String, Object> reply = ok();
            reply.put("trusted", enabled);
            reply.put("trustedIds", String.join(",", device.trusted));
            return reply;
        }
        if ("GET connection-banner".equals(route)) {
            return banner();
        }
        if (route.startsWith("POST connection-banner/") && route.endsWith("/click") && parts.length == 8) {
            Map<String, Object> banner = banner();
            if (!parts[6].equals(banner.get("campaignId"))) {
                throw new Failure(404, "Unknown banner campaign.");
            }
            int clicks = bannerClicks.merge(parts[6], 1, Integer::sum);
            server.log("Banner click campaign=" + parts[6] + " by " + device.remoteId + " (clicks: " + clicks + ")");
            Map<String, Object> reply = ok();
            reply.put("clicks", clicks);
            return reply;
        }
        if ("GET incoming/next".equals(route)) {
            return nextIncoming(device);
        }
        throw new Failure(404, "Unknown endpoint " + route);
    }

    /**
     * A device that shows its token, or the installation id and device key hash it registered
     * with, keeps its Remote ID and token; the token is sent back only to one that could not show
     * it. Anyone else gets the requested ID when it is free, else a new one, and a new token.
     */
    private Map<String, Object> register(Map<String, String> body) {
        String existingToken = body.get("existingToken") == null ? "" : body.get("existingToken").trim();
        String installationId = body.get("installationId") == null ? "" : body.get("installationId");
        String keyHash = body.get("deviceKeyHash") == null ? "" : body.get("deviceKeyHash");
        Device device = null;
        boolean shownToken = false;
        for (Device known : devices.values()) {
            boolean sameToken = !existingToken.isEmpty() && equalSecrets(known.token, existingToken);
            boolean sameDevice = !installationId.isEmpty() && !keyHash.isEmpty()
                    && installationId.equals(known.installationId) && keyHash.equals(known.deviceKeyHash);
            if (sameToken || sameDevice) {
                device = known;
                shownToken = sameToken;
                break;
            }
        }
        if (device == null) {
            device = new Device();
            String requested = RemoteServerClient.digitsOnly(body.get("requestedRemoteId"));
            device.remoteId = requested.length() == 9 && !devices.containsKey(requested) ? requested : freeRemoteId();
            device.token = newSecret();
            devices.put(device.remoteId, device);
        }
        device.installationId = installationId;
        device.deviceKeyHash = keyHash;
        device.name = body.get("deviceName");
        device.appVersion = body.get("appVersion");
        device.openMode = "true".equalsIgnoreCase(body.get("openMode"));
        device.lastSeen = System.currentTimeMillis();
        device.registrations++;
        server.log("Registered " + device.remoteId + " (" + device.name + ", registration " + device.registrations + ")");
        Map<String, Object> reply = ok();
        reply.put("remoteId", device.remoteId);
        if (!shownToken) reply.put("deviceToken", device.token);
        return reply;
    }

    private Map<String, Object> requestSession(Device requester, Map<String, String> body) {
        String targetId = RemoteServerClient.digitsOnly(body.get("targetRemoteId"));
        if (targetId.isEmpty()) {
            throw new Failure(400, "Partner Remote ID is required.");
        }
        Device target = devices.get(targetId);
        if (target == null) {
            throw new Failure(404, "Remote ID " + targetId + " was not found.");
        }
        if (target == requester) {
            throw new Failure(400, "This is your own Remote ID.");
        }
        Session session = new Session();
        session.id = UUID.randomUUID().toString();
        session.requester = requester.remoteId;
        session.target = target.remoteId;
        session.mouse = "true".equalsIgnoreCase(body.get("requestMouse"));
        session.keyboard = "true".equalsIgnoreCase(body.get("requestKeyboard"));
        session.clipboard = "true".equalsIgnoreCase(body.get("requestClipboard"));
        session.files = "true".equalsIgnoreCase(body.get("requestFileTransfer"));
        session.privacy = "true".equalsIgnoreCase(body.get("requestPrivacyMode"));
        session.admin = "true".equalsIgnoreCase(body.get("requestRemoteAdmin"));
        if (target.openMode || target.trusted.contains(requester.remoteId)) {
            session.openMode = target.openMode;
            session.trusted = !target.openMode;
            accept(session, true, true, true, true, true);
        } else {
            String password = body.get("password") == null ? "" : body.get("password").trim();
            if (password.isEmpty()) {
                throw new Failure(401, "Password is required for this partner.");
            }
            if (target.password == null || !equalSecrets(target.password, password)) {
                throw new Failure(403, "The password is not correct.");
            }
            session.status = "PENDING";
            session.expiresAt = System.currentTimeMillis() + PENDING_MILLIS;
        }
        sessions.put(session.id, session);
        target.incoming.add(session);
        server.log("Session " + session.id + " " + requester.remoteId + " -> " + target.remoteId + " " + session.status
                + (session.openMode ? " (Open Mode)" : session.trusted ? " (trusted)" : ""));
        return describe(session);
    }

    /**
     * Hands out each request once. Requests that are no longer pending, except the ones the server
     * accepted by itself (Open Mode, trusted, restart/resume), are skipped.
     */
    private Map<String, Object> nextIncoming(Device device) {
        while (!device.incoming.isEmpty()) {
            Session session = device.incoming.poll();
            refresh(session);
            boolean autoAccepted = (session.openMode || session.trusted || session.restartResume) && isLive(session);
            if ("PENDING".equals(session.status) || autoAccepted) {
                Map<String, Object> reply = describe(session);
                reply.put("hasRequest", true);
                return reply;
            }
        }
        Map<String, Object> reply = ok();
        reply.put("hasRequest", false);
        return reply;
    }

    private Map<String, Object> sessionCall(Device device, Session session, String route, Map<String, String> body) {
        boolean requester = device.remoteId.equals(session.requester);
        if ("GET ".equals(route)) {
            return describe(session);
        }
        if ("POST decision".equals(route)) {
            if (requester) throw new Failure(403, "Only the partner that was asked can decide.");
            if (!"PENDING".equals(session.status)) throw new Failure(409, "The request is " + session.status + ".");
            if ("ACCEPT".equalsIgnoreCase(body.get("decision"))) {
                accept(session, "true".equalsIgnoreCase(body.get("allowMouse")), "true".equalsIgnoreCase(body.get("allowKeyboard")),
                        "true".equalsIgnoreCase(body.get("allowClipboard")), "true".equalsIgnoreCase(body.get("allowFileTransfer")),
                        "true".equalsIgnoreCase(body.get("allowRemoteAdmin")));
            } else {
                finish(session, "REJECTED", "Rejected by partner");
            }
            server.log("Session " + session.id + " " + session.status);
            return describe(session);
        }
        if ("POST cancel".equals(route)) {
            if (!requester) throw new Failure(403, "Only the requester can cancel.");
            if ("PENDING".equals(session.status)) {
                finish(session, "CANCELLED", "Cancelled by requester");
                server.log("Session " + session.id + " CANCELLED");
            }
            return describe(session);
        }
        if ("POST end".equals(route)) {
            if ("PENDING".equals(session.status) || isLive(session)) {
                finish(session, "ENDED", body.get("reason") == null ? "Ended" : body.get("reason"));
                server.log("Session " + session.id + " ENDED by " + device.remoteId + ": " + session.endReason);
            }
            return describe(session);
        }
        if ("POST performance".equals(route)) {
            session.performance.put(device.remoteId, body);
            server.log("Performance session=" + session.id + " from " + device.remoteId + ": " + body);
            return ok();
        }
        if ("POST restart-resume/prepare".equals(route)) {
            if (!requester) throw new Failure(403, "Only the requester can restart the partner.");
            if (!isLive(session) || !session.allowAdmin) throw new Failure(403, "Remote restart is not allowed for this session.");
            session.resumeToken = newSecret();
            session.resumeExpiresAt = System.currentTimeMillis() + RESUME_MILLIS;
            session.resumeRegistrations = devices.get(session.target).registrations;
            server.log("Restart/resume ticket for session " + session.id);
            Map<String, Object> reply = ok();
            reply.put("sessionId", session.id);
            reply.put("resumeToken", session.resumeToken);
            reply.put("expiresAt", session.resumeExpiresAt);
            return reply;
        }
        if ("POST restart-resume".equals(route)) {
            return resume(device, session, body.get("resumeToken"));
        }
        throw new Failure(404, "Unknown endpoint " + route);
    }

    /**
     * The ticket works once, and only after the target has registered again since the prepare
     * (that is, it restarted). Until then the answer is an error the viewer retries.
     */
    private Map<String, Object> resume(Device device, Session old, String token) {
        if (!device.remoteId.equals(old.requester) || old.resumeToken == null || token == null
                || !equalSecrets(old.resumeToken, token.trim()) || System.currentTimeMillis() > old.resumeExpiresAt) {
            throw new Failure(403, "The restart/resume ticket is not valid.");
        }
        Device target = devices.get(old.target);
        if (target.registrations == old.resumeRegistrations) {
            throw new Failure(409, "The remote PC has not come back online yet.");
        }
        old.resumeToken = null;
        Session session = new Session();
        session.id = UUID.randomUUID().toString();
        session.requester = old.requester;
        session.target = old.target;
        session.mouse = old.mouse;
        session.keyboard = old.keyboard;
        session.clipboard = old.clipboard;
        session.files = old.files;
        session.privacy = old.privacy;
        session.admin = old.admin;
        session.restartResume = true;
        session.resumedFrom = old.id;
        // accept() narrows by the requested flags, which here equal the old session's; the old
        // allowed flags narrow them once more.
        accept(session, old.allowMouse, old.allowKeyboard, old.allowClipboard, old.allowFiles, old.allowAdmin);
        sessions.put(session.id, session);
        target.incoming.add(session);
        server.log("Session " + session.id + " resumes " + old.id + " after restart of " + target.remoteId);
        return describe(session);
    }

    /** Allowed flags are what was requested and what the target allows; a new key is issued. */
    private void accept(Session session, boolean mouse, boolean keyboard, boolean clipboard, boolean files, boolean admin) {
        session.status = "ACCEPTED";
        session.allowMouse = session.mouse && mouse;
        session.allowKeyboard = session.keyboard && keyboard;
        session.allowClipboard = session.clipboard && clipboard;
        session.allowFiles = session.files && files;
        session.allowAdmin = session.admin && admin;
        byte[] key = new byte[32];
        random.nextBytes(key);
        session.key = Base64.getUrlEncoder().withoutPadding().encodeToString(key);
    }

    private void finish(Session session, String status, String reason) {
        session.status = status;
        session.endReason = reason;
        session.endedAt = System.currentTimeMillis();
        server.relay().closeSession(session.id);
    }

    /** A pending request past its expiry becomes EXPIRED. */
    private void refresh(Session session) {
        if ("PENDING".equals(session.status) && System.currentTimeMillis() > session.expiresAt) {
            session.status = "EXPIRED";
            session.endedAt = session.expiresAt;
            server.log("Session " + session.id + " EXPIRED");
        }
    }

    private static boolean isLive(Session session) {
        return "ACCEPTED".equals(session.status) || "CONNECTED".equals(session.status);
    }

    /**
     * Checks a relay handshake and returns why it is refused, or null when the side may join:
     * accessKey is the session id, pairingCode VIEWER (the requester) or HOST (the target), and
     * the signature is the session key's signature of the three.
     */
    synchronized String relayRefusal(String header, String remoteId, String accessKey, String pairingCode, String signature) throws Exception {
        if (!StandInRelay.HEADER.equals(header)) return "Unsupported relay protocol";
        Session session = sessions.get(accessKey);
        if (session == null) return "Unknown session";
        refresh(session);
        if (!isLive(session)) return "Session has ended (" + session.status + ")";
        String expected = "VIEWER".equals(pairingCode) ? session.requester : "HOST".equals(pairingCode) ? session.target : null;
        if (expected == null) return "Unknown pairing code";
        if (!expected.equals(RemoteServerClient.digitsOnly(remoteId))) return "Remote ID does not belong to this session";
        String wanted = new SessionCrypto(session.key).sign(accessKey, remoteId, pairingCode);
        if (!equalSecrets(wanted, signature)) return "Relay signature is not valid";
        return null;
    }

    /** Called by the relay when a side has joined; a side joining again counts as a reconnect. */
    synchronized void relayJoined(String sessionId, boolean viewer, boolean reconnect, boolean bothPresent) {
        Session session = sessions.get(sessionId);
        if (session == null) return;
        long now = System.currentTimeMillis();
        if (reconnect) {
            session.reconnectCount++;
            session.lastReconnectAt = now;
        }
        if (bothPresent && "ACCEPTED".equals(session.status)) {
            session.status = "CONNECTED";
            session.connectedAt = now;
        }
        server.log("Relay " + (viewer ? "VIEWER" : "HOST") + (reconnect ? " reconnected" : " joined") + " session " + sessionId
                + (reconnect ? " (reconnects: " + session.reconnectCount + ")" : "") + (bothPresent ? ", paired" : ", waiting for peer"));
    }

    private Map<String, Object> describe(Session session) {
        Map<String, Object> reply = ok();
        reply.put("sessionId", session.id);
        reply.put("requesterRemoteId", session.requester);
        reply.put("targetRemoteId", session.target);
        reply.put("requesterName", nameOf(session.requester));
        reply.put("targetName", nameOf(session.target));
        reply.put("status", session.status);
        reply.put("expiresAt", session.expiresAt);
        reply.put("requestedView", true);
        reply.put("requestedMouse", session.mouse);
        reply.put("requestedKeyboard", session.keyboard);
        reply.put("requestedClipboard", session.clipboard);
        reply.put("requestedFileTransfer", session.files);
        reply.put("requestedPrivacyMode", session.privacy);
        reply.put("requestedRemoteAdmin", session.admin);
        reply.put("openModeSession", session.openMode);
        reply.put("trustedSession", session.trusted);
        reply.put("restartResumeSession", session.restartResume);
        reply.put("resumedFromSessionId", session.resumedFrom);
        reply.put("allowedView", session.key != null);
        reply.put("allowedMouse", session.allowMouse);
        reply.put("allowedKeyboard", session.allowKeyboard);
        reply.put("allowedClipboard", session.allowClipboard);
        reply.put("allowedFileTransfer", session.allowFiles);
        reply.put("allowedRemoteAdmin", session.allowAdmin);
        if (isLive(session)) reply.put("sessionKey", session.key);
        reply.put("relayPort", server.relayPort());
        reply.put("relayTls", false);
        reply.put("connectedAt", session.connectedAt);
        reply.put("endedAt", session.endedAt);
        reply.put("endReason", session.endReason);
        reply.put("reconnectCount", session.reconnectCount);
        reply.put("lastReconnectAt", session.lastReconnectAt);
        return reply;
    }

    /** The banner of stubs/banner.properties, read at every call so edits show at once. */
    private Map<String, Object> banner() {
        File file = server.bannerFile();
        Map<String, Object> reply = ok();
        Properties properties = new Properties();
        if (file.isFile()) {
            try (InputStream input = new FileInputStream(file)) {
                properties.load(new java.io.InputStreamReader(input, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new Failure(500, "Banner file is unreadable: " + ex.getMessage());
            }
        } else {
            properties.setProperty("enabled", "false");
        }
        for (String name : properties.stringPropertyNames()) {
            reply.put(name, properties.getProperty(name).trim());
        }
        reply.put("updatedAt", file.lastModified());
        reply.put("promotionSettingsUpdatedAt", file.lastModified());
        return reply;
    }

    private Device authenticate(String deviceHeader, String authorization) {
        Device device = devices.get(RemoteServerClient.digitsOnly(deviceHeader));
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "";
        if (device == null || token.isEmpty() || !equalSecrets(device.token, token)) {
            throw new Failure(401, "Device credential was not accepted.");
        }
        device.lastSeen = System.currentTimeMillis();
        return device;
    }

    private String nameOf(String remoteId) {
        Device device = devices.get(remoteId);
        return device == null ? null : device.name;
    }

    private String freeRemoteId() {
        String id;
        do {
            id = String.valueOf(100_000_000 + random.nextInt(900_000_000));
        } while (devices.containsKey(id));
        return id;
    }

    private String newSecret() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static boolean equalSecrets(String expected, String given) {
        return expected != null && given != null
                && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, Object> ok() {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("ok", true);
        return reply;
    }
}
