/*
 * Wraps the server's JSON API. Each public method builds a path under baseUrl and, where one is
 * needed, a body map encoded by JsonCodec, then calls sendRequest. That method enforces HTTPS,
 * rejects redirects and returns the parsed response as a flat string map. Device calls put the
 * digits-only remote ID into the path and send the ID and a bearer token as headers, while session
 * calls address the session by its ID. Responses become SessionInfo or ConnectionBanner through
 * lenient parsers that turn missing or malformed values into false, zero or fixed defaults.
 * baseUrl may be replaced between calls.
 */
package com.fendetra.remotedesktop.app;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Client for the remote server's JSON API, covering device registration and the session lifecycle.
 */
public class RemoteServerClient {
    /**
     * Volatile so that a URL set by setBaseUrl on one thread is seen by requests made on other
     * threads.
     */
    private volatile String baseUrl;

    public RemoteServerClient(String baseUrl) {
        setBaseUrl(baseUrl);
    }

    public void setBaseUrl(String baseUrl) {
        String value = baseUrl == null ? "" : baseUrl.trim();
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        this.baseUrl = value;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Throws MalformedURLException when baseUrl is empty or not a valid URL.
     */
    public String getHost() throws Exception {
        return new URL(baseUrl).getHost();
    }

    /**
     * Returns the country of the default JVM locale, in English where available.
     */
    private static String getCountryName() {
        try {
            Locale locale = Locale.getDefault();
            // When there is no English display name, this falls back to the ISO country code. A
            // locale with no country yields an empty string.
            String country = locale.getDisplayCountry(Locale.ENGLISH);
            if (country == null || country.trim().isEmpty()) {
                country = locale.getCountry();
            }
            return country == null ? "" : country.trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Only the SHA-256 digest of the device key leaves the process, written as 64 lowercase hex
     * characters; a null or blank key gives an empty string. Masking with 0xff keeps each byte at
     * two digits, e.g. byte -1 becomes "ff", not a sign-extended value.
     */
    private static String hashDeviceKey(String deviceKey) {
        if (deviceKey == null || deviceKey.trim().isEmpty()) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(deviceKey.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(64);
            for (byte b : hash) {
                out.append(String.format("%02x", b & 0xff));
            }
            return out.toString();
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to create device identity hash", ex);
        }
    }

    /**
     * The health check and the update manifest are sent without the remote ID header or bearer
     * token.
     */
    public Map<String, String> checkHealth() throws Exception {
        return sendRequest("GET", "/health", null, null, null);
    }

    public Map<String, String> fetchUpdateManifest(String currentVersion) throws Exception {
        String version = currentVersion == null ? "" : currentVersion;
        // A null version is sent as an empty value. URL encoding keeps characters such as "+" or
        // spaces from breaking the query.
        String query = "?currentVersion=" + URLEncoder.encode(version, "UTF-8");
        return sendRequest("GET", "/api/v1/update/manifest" + query, null, null, null);
    }

    /**
     * Registration is unauthenticated at the header level. Any token already held travels in the
     * body, together with the hashed device key rather than the raw one.
     */
    public Map<String, String> registerDevice(DeviceIdentity identity, String existingToken,
                                              String appVersion) throws Exception {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("installationId", identity.installationId);
        body.put("deviceKeyHash", hashDeviceKey(identity.deviceKey));
        body.put("requestedRemoteId", identity.requestedRemoteId);
        body.put("deviceName", identity.deviceName);
        body.put("appVersion", appVersion);
        body.put("country", getCountryName());
        body.put("existingToken", existingToken);
        body.put("openMode", identity.openMode);
        return sendRequest("POST", "/api/v1/devices/register", JsonCodec.toJson(body), null, null);
    }

    /**
     * The current credential is the bearer token for this call, and the body is an empty JSON
     * object.
     */
    public Map<String, String> rotateCredential(String remoteId, String credential) throws Exception {
        return sendRequest("POST",
                "/api/v1/devices/" + digitsOnly(remoteId) + "/credential/rotate",
                "{}", remoteId, credential);
    }

    public void sendHeartbeat(String remoteId, String token, String deviceName,
                              String appVersion) throws Exception {
        // With an empty device key, hashDeviceKey sends an empty deviceKeyHash.
        sendHeartbeat(remoteId, token, deviceName, appVersion, "");
    }

    public void sendHeartbeat(String remoteId, String token, String deviceName,
                              String appVersion, String deviceKey) throws Exception {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("deviceName", deviceName);
        body.put("appVersion", appVersion);
        body.put("country", getCountryName());
        body.put("deviceKeyHash", hashDeviceKey(deviceKey));
        // The heartbeat response is discarded, so failure reaches the caller only as an exception
        // from sendRequest.
        sendRequest("POST",
                "/api/v1/devices/" + digitsOnly(remoteId) + "/heartbeat",
                JsonCodec.toJson(body), remoteId, token);
    }

    /** Sends a temporary password to the server and returns its expiry time. */
    public long requestTemporaryPassword(String remoteId, String token, String temporaryPassword) throws Exception {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("password", temporaryPassword);
        Map<String, String> response = sendRequest("POST",
                "/api/v1/devices/" + digitsOnly(remoteId) + "/temporary-password",
                JsonCodec.toJson(body), remoteId, token);
        // A missing or non-numeric expiresAt gives 0.
        return parseLongOrZero(response.get("expiresAt"));
    }

    /** Enables or disables open mode on the server and returns the resulting state. */
    public boolean setOpenMode(String remoteId, String token, boolean enabled) throws Exception {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("enabled", enabled);
        Map<String, String> response = sendRequest("POST",
                "/api/v1/devices/" + digitsOnly(remoteId) + "/open-mode",
                JsonCodec.toJson(body), remoteId, token);
        // Returns the state the server reports, not the value requested; a response without
        // openMode reads as false.
        return isTruthy(response.get("openMode"));
    }

    public boolean setTrusted(String remoteId, String token, String peerRemoteId, boolean trusted) throws Exception {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        // The body key is "enabled" even though it carries the trusted flag; the peer ID goes into
        // the path as digits only.
        body.put("enabled", trusted);
        Map<String, String> response = sendRequest("POST",
                "/api/v1/devices/" + digitsOnly(remoteId) + "/trusted/" + digitsOnly(peerRemoteId),
                JsonCodec.toJson(body), remoteId, token);
        return isTruthy(response.get("trusted"));
    }

    public ConnectionBanner fetchConnectionBanner(String remoteId, String token) throws Exception {
        Map<String, String> response = sendRequest("GET",
                "/api/v1/devices/" + digitsOnly(remoteId) + "/connection-banner",
                null, remoteId, token);
        // Fields from enabled through ctaUrl are always assigned, even if absent. The later ones
        // are overwritten only when the response contains them, so otherwise ConnectionBanner's
        // own initial values stay.
        ConnectionBanner banner = new ConnectionBanner();
        banner.enabled = isTruthy(response.get("enabled"));
        banner.mode = response.get("mode");
        banner.title = response.get("title");
        banner.html = response.get("html");
        banner.updatedAt = parseLongOrZero(response.get("updatedAt"));
        banner.campaignId = response.get("campaignId");
        banner.frequency = response.get("frequency");
        banner.priority = (int) parseLongOrZero(response.get("priority"));
        banner.ctaLabel = response.get("ctaLabel");
        banner.ctaUrl = response.get("ctaUrl");
        if (response.get("promotionsEnabled") != null) {
            banner.promotionsEnabled = isTruthy(response.get("promotionsEnabled"));
        }
        if (response.get("mainWindowBanner") != null) {
            banner.mainWindowBanner = isTruthy(response.get("mainWindowBanner"));
        }
        if (response.get("sessionOverlay") != null) {
            banner.sessionOverlay = isTruthy(response.get("sessionOverlay"));
        }
        if (response.get("overlayDelayMillis") != null) {
            // Out-of-range values fall back to the default, e.g. 45000 becomes 2500. A non-numeric
            // value parses to 0, which lies inside 0..30000, so it gives a delay of 0.
            banner.overlayDelayMillis = withinRangeOrDefault(parseLongOrZero(response.get("overlayDelayMillis")), 0, 30000, 2500);
        }
        if (response.get("overlayDurationMillis") != null) {
            // Here a non-numeric value parses to 0, which is below the 1000 minimum, so it becomes
            // 5000.
            banner.overlayDurationMillis = withinRangeOrDefault(parseLongOrZero(response.get("overlayDurationMillis")), 1000, 60000, 5000);
        }
        if (response.get("showInFullScreen") != null) {
            banner.showInFullScreen = isTruthy(response.get("showInFullScreen"));
        }
        if (response.get("maxOverlayPerSession") != null) {
            // Only 0 to 5 overlays per session are accepted; anything else, e.g. 9, becomes 1.
            banner.maxOverlayPerSession = withinRangeOrDefault(parseLongOrZero(response.get("maxOverlayPerSession")), 0, 5, 1);
        }
        if (response.get("allowUserClose") != null) {
            banner.allowUserClose = isTruthy(response.get("allowUserClose"));
        }
        banner.promotionSettingsUpdatedAt = parseLongOrZero(response.get("promotionSettingsUpdatedAt"));
        return banner;
    }

    public void recordBannerClick(String remoteId, String token, String campaignId) throws Exception {
        // A blank campaign ID sends no request at all.
        if (campaignId == null || campaignId.trim().isEmpty()) {
            return;
        }
        sendRequest("POST",
                "/api/v1/devices/" + digitsOnly(remoteId) + "/connection-banner/" + campaignId.trim() + "/click",
                "{}", remoteId, token);
    }

    public List<String> listTrustedIds(String remoteId, String token) throws Exception {
        Map<String, String> response = sendRequest("GET",
                "/api/v1/devices/" + digitsOnly(remoteId) + "/trusted",
                null, remoteId, token);
        List<String> ids = new ArrayList<String>();
        String csv = response.get("trustedIds");
        if (csv != null && !csv.trim().isEmpty()) {
            // Each entry is reduced to its digits, and only entries with exactly nine digits are
            // kept. For example "123-456-789, 12" yields just "123456789", and an absent or blank
            // field yields an empty list.
            String[] parts = csv.split(",");
            for (String part : parts) {
                String normalized = digitsOnly(part);
                if (normalized.length() == 9) {
                    ids.add(normalized);
                }
            }
        }
        return ids;
    }

    public SessionInfo pollIncomingRequest(String remoteId, String token) throws Exception {
        Map<String, String> body = sendRequest("GET",
                "/api/v1/devices/" + digitsOnly(remoteId) + "/incoming/next",
                null, remoteId, token);
        // Only the literal "true" (any case) signals a request here. Unlike isTruthy, "1" is not
        // accepted, and any other value returns null.
        if (!"true".equalsIgnoreCase(body.get("hasRequest"))) {
            return null;
        }
        // Only the request-side fields are filled. Target, allowed-permission, relay and timing
        // fields are left unset, unlike in toSessionInfo.
        SessionInfo session = new SessionInfo();
        session.sessionId = body.get("sessionId");
        session.requesterRemoteId = body.get("requesterRemoteId");
        session.requesterName = body.get("requesterName");
        session.status = body.get("status");
        session.expiresAt = parseLongOrZero(body.get("expiresAt"));
        session.requestedMouse = isTruthy(body.get("requestedMouse"));
        session.requestedKeyboard = isTruthy(body.get("requestedKeyboard"));
        session.requestedClipboard = isTruthy(body.get("requestedClipboard"));
        session.requestedFileTransfer = isTruthy(body.get("requestedFileTransfer"));
        session.requestedPrivacyMode = isTruthy(body.get("requestedPrivacyMode"));
        session.requestedRemoteAdmin = isTruthy(body.get("requestedRemoteAdmin"));
        session.openModeSession = isTruthy(body.get("openModeSession"));
        session.trustedSession = isTruthy(body.get("trustedSession"));
        session.restartResumeSession = isTruthy(body.get("restartResumeSession"));
        session.resumedFromSessionId = body.get("resumedFromSessionId");
        return session;
    }

    public SessionInfo requestSession(String requesterRemoteId, String requesterToken, String targetRemoteId,
                                      String temporaryPassword, boolean mouse, boolean keyboard,
                                      boolean clipboard, boolean fileTransfer, boolean privacyMode,
                                      boolean remoteAdmin) throws Exception {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        // Only the target ID goes in the body; the requester is identified by the headers.
        body.put("targetRemoteId", digitsOnly(targetRemoteId));
        body.put("password", temporaryPassword);
        body.put("requestMouse", mouse);
        body.put("requestKeyboard", keyboard);
        body.put("requestClipboard", clipboard);
        body.put("requestFileTransfer", fileTransfer);
        body.put("requestPrivacyMode", privacyMode);
        body.put("requestRemoteAdmin", remoteAdmin);
        Map<String, String> response = sendRequest("POST", "/api/v1/sessions/request", JsonCodec.toJson(body),
                requesterRemoteId, requesterToken);
        return toSessionInfo(response);
    }

    public SessionInfo getSession(String actorRemoteId, String token, String sessionId) throws Exception {
        // The session ID is appended to the path as given, with no digit filtering or encoding.
        return toSessionInfo(sendRequest("GET", "/api/v1/sessions/" + sessionId, null, actorRemoteId, token));
    }

    public SessionInfo decideSession(String actorRemoteId, String token, String sessionId, boolean accept,
                                     boolean mouse, boolean keyboard, boolean clipboard, boolean fileTransfer,
                                     boolean remoteAdmin) throws Exception {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        // Any accept=false sends REJECT. The allow flags are sent in both cases, and there is no
        // privacy-mode flag in a decision.
        body.put("decision", accept ? "ACCEPT" : "REJECT");
        body.put("allowMouse", mouse);
        body.put("allowKeyboard", keyboard);
        body.put("allowClipboard", clipboard);
        body.put("allowFileTransfer", fileTransfer);
        body.put("allowRemoteAdmin", remoteAdmin);
        Map<String, String> response = sendRequest("POST", "/api/v1/sessions/" + sessionId + "/decision",
                JsonCodec.toJson(body), actorRemoteId, token);
        return toSessionInfo(response);
    }

    public SessionInfo cancelSession(String requesterRemoteId, String requesterToken, String sessionId) throws Exception {
        return toSessionInfo(sendRequest("POST", "/api/v1/sessions/" + sessionId + "/cancel", "{}",
                requesterRemoteId, requesterToken));
    }

    public void reportPerformance(String reporterRemoteId, String token, String sessionId,
                                  PerformanceTracker.PerformanceStats stats) throws Exception {
        // Reporting is skipped without a network call when there are no stats or no samples.
        if (stats == null || stats.samples <= 0) {
            return;
        }
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("samples", stats.samples);
        body.put("averageRttMillis", stats.averageRttMillis);
        body.put("maxRttMillis", stats.maxRttMillis);
        body.put("averageFpsX100", stats.averageFpsX100);
        body.put("averageKbps", stats.averageKbps);
        body.put("missedFrameGaps", stats.missedFrameGaps);
        body.put("qualityMode", stats.qualityMode);
        body.put("adaptiveProfile", stats.adaptiveProfile);
        sendRequest("POST", "/api/v1/sessions/" + sessionId + "/performance", JsonCodec.toJson(body),
                reporterRemoteId, token);
    }

    public SessionInfo endSession(String actorRemoteId, String token, String sessionId,
                                  String reason) throws Exception {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("reason", reason);
        Map<String, String> response = sendRequest("POST", "/api/v1/sessions/" + sessionId + "/end",
                JsonCodec.toJson(body), actorRemoteId, token);
        return toSessionInfo(response);
    }

    public Map<String, String> prepareRestartResume(String remoteId, String token,
                                                    String oldSessionId) throws Exception {
        // Returns the raw response map rather than a SessionInfo, so the caller reads whatever
        // fields the server includes.
        return sendRequest("POST", "/api/v1/sessions/" + oldSessionId + "/restart-resume/prepare",
                "{}", remoteId, token);
    }

    public SessionInfo resumeSession(String remoteId, String token, String newSessionId,
                                     String resumeToken) throws Exception {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("resumeToken", resumeToken);
        Map<String, String> response = sendRequest("POST", "/api/v1/sessions/" + newSessionId + "/restart-resume",
                JsonCodec.toJson(body), remoteId, token);
        return toSessionInfo(response);
    }

    private SessionInfo toSessionInfo(Map<String, String> body) {
        SessionInfo info = new SessionInfo();
        info.sessionId = body.get("sessionId");
        info.requesterRemoteId = body.get("requesterRemoteId");
        info.targetRemoteId = body.get("targetRemoteId");
        info.requesterName = body.get("requesterName");
        info.targetName = body.get("targetName");
        info.status = body.get("status");
        info.expiresAt = parseLongOrZero(body.get("expiresAt"));
        // requestedView defaults to true when the field is missing or empty, whereas every other
        // flag defaults to false.
        info.requestedView = isEmptyOrTrue(body.get("requestedView"));
        info.requestedMouse = isTruthy(body.get("requestedMouse"));
        info.requestedKeyboard = isTruthy(body.get("requestedKeyboard"));
        info.requestedClipboard = isTruthy(body.get("requestedClipboard"));
        info.requestedFileTransfer = isTruthy(body.get("requestedFileTransfer"));
        info.requestedPrivacyMode = isTruthy(body.get("requestedPrivacyMode"));
        info.requestedRemoteAdmin = isTruthy(body.get("requestedRemoteAdmin"));
        info.openModeSession = isTruthy(body.get("openModeSession"));
        info.trustedSession = isTruthy(body.get("trustedSession"));
        info.restartResumeSession = isTruthy(body.get("restartResumeSession"));
        info.resumedFromSessionId = body.get("resumedFromSessionId");
        info.allowedView = isTruthy(body.get("allowedView"));
        info.allowedMouse = isTruthy(body.get("allowedMouse"));
        info.allowedKeyboard = isTruthy(body.get("allowedKeyboard"));
        info.allowedClipboard = isTruthy(body.get("allowedClipboard"));
        info.allowedFileTransfer = isTruthy(body.get("allowedFileTransfer"));
        info.allowedRemoteAdmin = isTruthy(body.get("allowedRemoteAdmin"));
        info.sessionKey = body.get("sessionKey");
        // The relay port falls back to 8096 when it is missing or not a valid int.
        info.relayPort = parseIntOrDefault(body.get("relayPort"), 8096);
        info.relayTls = isTruthy(body.get("relayTls"));
        info.connectedAt = parseLongOrZero(body.get("connectedAt"));
        info.endedAt = parseLongOrZero(body.get("endedAt"));
        info.endReason = body.get("endReason");
        // A missing or malformed reconnectCount gives 0.
        info.reconnectCount = parseIntOrDefault(body.get("reconnectCount"), 0);
        info.lastReconnectAt = parseLongOrZero(body.get("lastReconnectAt"));
        return info;
    }

    private Map<String, String> sendRequest(String method, String path, String jsonBody,
                                            String remoteId, String bearerToken) throws Exception {
        // Fails before any network activity when no URL is configured.
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IllegalStateException("Remote Server URL is not configured.");
        }
        // The path is concatenated onto the base as-is, so callers must supply a leading "/".
        URL url = new URL(baseUrl + path);
        // Only HTTPS endpoints are accepted.
        if (!"https".equalsIgnoreCase(url.getProtocol())) {
            throw new SecurityException("Remote Server API must use HTTPS.");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed; a 3xx response is rejected below.
        connection.setInstanceFollowRedirects(false);
        // Connect and read timeouts are 5 s and 7 s, so a stalled server surfaces as an exception
        // rather than a hang.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(7000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (remoteId != null && !remoteId.isEmpty()) {
            // The header carries only the digits of the remote ID, matching the form used in the
            // paths.
            connection.setRequestProperty("X-FENDETRA-REMOTE-ID", digitsOnly(remoteId));
        }
        if (bearerToken != null && !bearerToken.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
        }

        // GET calls pass a null body and write nothing; POSTs without data pass "{}" so that a
        // JSON body is always sent.
        if (jsonBody != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            byte[] bytes = jsonBody.getBytes(StandardCharsets.UTF_8);
            OutputStream output = connection.getOutputStream();
            try {
                output.write(bytes);
            } finally {
                output.close();
            }
        }

        // getResponseCode completes the exchange, so the redirect and identity checks below run
        // before any response body is read.
        int status = connection.getResponseCode();
        if (status >= 300 && status < 400) {
            connection.disconnect();
            throw new SecurityException("Remote Server API redirect was rejected.");
        }
        // After the exchange, the connection's URL must still have the same host and an HTTPS
        // scheme; otherwise the response is discarded unread.
        if (!url.getHost().equalsIgnoreCase(connection.getURL().getHost())
                || !"https".equalsIgnoreCase(connection.getURL().getProtocol())) {
            connection.disconnect();
            throw new SecurityException("Remote Server API endpoint identity changed unexpectedly.");
        }
        // Non-2xx responses are read from the error stream, which can be null; readStream turns
        // that into an empty string.
        String responseText = readStream(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
        Map<String, String> body = JsonCodec.parse(responseText);
        // A 2xx body with "ok": "false" is also a failure. The server's message is used if
        // present, otherwise e.g. "Server returned HTTP 503".
        if (status < 200 || status >= 300 || "false".equalsIgnoreCase(body.get("ok"))) {
            String message = body.get("message");
            throw new IllegalStateException(message == null || message.isEmpty() ? "Server returned HTTP " + status : message);
        }
        return body;
    }

    /**
     * Lines are joined without separators, so line breaks in the response are dropped before JSON
     * parsing.
     */
    private static String readStream(InputStream input) throws Exception {
        if (input == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) out.append(line);
        } finally {
            reader.close();
        }
        return out.toString();
    }

    /**
     * Public and null-tolerant: e.g. "123 456-789" becomes "123456789", and null becomes "".
     */
    public static String digitsOnly(String value) {
        return value == null ? "" : value.replaceAll("[^0-9]", "");
    }

    /**
     * Null and empty give 0, and so does anything Long cannot parse, e.g. "12.5" or "abc".
     */
    private static long parseLongOrZero(String value) {
        try {
            return Long.parseLong(value == null || value.isEmpty() ? "0" : value);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private static int parseIntOrDefault(String value, int defaultValue) {
        try {
            // A null value makes parseInt throw, which also yields the default.
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    private static int withinRangeOrDefault(long value, int minimum, int maximum, int defaultValue) {
        // Both bounds are inclusive; the cast is done only after the range check, so it cannot
        // truncate.
        return value >= minimum && value <= maximum ? (int) value : defaultValue;
    }

    private static boolean isTruthy(String value) {
        // Only "true" in any case or the exact string "1" count; "yes", " true" or null are false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    private static boolean isEmptyOrTrue(String value) {
        // Treats absence as consent: null or "" give true, as do the values isTruthy accepts.
        return value == null || value.isEmpty() || isTruthy(value);
    }
}
