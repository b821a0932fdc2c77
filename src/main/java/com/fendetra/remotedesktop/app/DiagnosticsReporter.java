/*
 * Builds a plain-text health report and zips it into a support bundle, together with a settings
 * summary, a file inventory and a redacted log tail. buildReport runs three local checks, then an
 * HTTPS health call, a TCP probe of the relay port and an authenticated trusted-ID listing. Each
 * result is counted as a failure or a warning, and those counts decide the overall status. Every
 * check catches its own exceptions and turns them into a FAIL line, so one broken check does not
 * stop the rest. writeSupportBundle uses the report it is given, and when that is null it builds a
 * new one, running all the network checks again.
 */
package com.fendetra.remotedesktop.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Support diagnostics. Builds a diagnostics report and writes a support bundle
 * that intentionally omits credentials and raw connection history.
 */
public final class DiagnosticsReporter {
    /**
     * Immutable result of buildReport: the full text, the two counts, and PASS, WARN or FAIL
     * derived from those counts.
     */
    public static final class DiagnosticReport {
        public final String text;
        public final int failureCount;
        public final int warningCount;
        public final String status;
        DiagnosticReport(String text, int failureCount, int warningCount, String status) {
            this.text = text; this.failureCount = failureCount; this.warningCount = warningCount; this.status = status;
        }
    }

    private static final int RELAY_PORT = 8096;
    /**
     * Upper bound on the log tail copied into a bundle, 524,288 bytes.
     */
    private static final int MAX_LOG_BYTES = 512 * 1024;
    private final AppDataPaths localFiles;
    private final RemoteServerClient serverApi;
    private final DeviceIdentity settings;
    private final String credential;

    public DiagnosticsReporter(AppDataPaths localFiles, RemoteServerClient serverApi, DeviceIdentity settings, String credential) {
        this.localFiles = localFiles;
        this.serverApi = serverApi;
        this.settings = settings;
        // Trimmed once here; an empty value makes the authenticated check fail locally, without
        // contacting the server.
        this.credential = credential == null ? "" : credential.trim();
    }

    public DiagnosticReport buildReport() {
        StringBuilder text = new StringBuilder();
        int failures = 0;
        int warnings = 0;
        appendLine(text, "Lumora Remote Desktop Diagnostics");
        appendLine(text, "Generated: " + utc());
        appendLine(text, "Application: " + RemoteSessionController.APP_VERSION);
        appendLine(text, "OS: " + System.getProperty("os.name", "") + " " + System.getProperty("os.version", "") + " (" + System.getProperty("os.arch", "") + ")");
        appendLine(text, "Java: " + System.getProperty("java.version", ""));
        appendLine(text, "Remote ID: " + maskRemoteId(settings.requestedRemoteId));
        appendLine(text, "Device name: " + safe(settings.deviceName));
        appendLine(text, "Open Mode: " + (settings.openMode ? "ON" : "OFF"));
        appendLine(text, "Server: https://remote.lumora.example");
        appendLine(text, "");

        DiagnosticCheck check = checkLocalDataDirectory();
        // Each check adds at most one to failures or warnings, because a DiagnosticCheck sets only
        // one of the two flags.
        failures += check.failure ? 1 : 0; warnings += check.warning ? 1 : 0; appendCheck(text, check);
        check = checkCredentialStorage();
        failures += check.failure ? 1 : 0; warnings += check.warning ? 1 : 0; appendCheck(text, check);
        check = checkUpdateKey();
        failures += check.failure ? 1 : 0; warnings += check.warning ? 1 : 0; appendCheck(text, check);

        try {
            long started = System.nanoTime();
            Map<?, ?> health = serverApi.checkHealth();
            // Elapsed time comes from nanoTime, which wall-clock changes do not affect, and is
            // converted to whole milliseconds.
            long ms = (System.nanoTime() - started) / 1_000_000L;
            String serverVersion = safe((String) health.get("version"));
            // A differing or missing version only gives a warning; an exception, for example from
            // a non-string version value, counts as a failure.
            check = RemoteSessionController.APP_VERSION.equals(serverVersion)
                    ? DiagnosticCheck.pass("HTTPS API /health", "reachable in " + ms + " ms; server " + serverVersion)
                    : DiagnosticCheck.warn("HTTPS API /health", "reachable in " + ms + " ms; desktop " + "1.0.0-RD-B7-PACK2-FIX26" + ", server " + serverVersion);
            warnings += check.warning ? 1 : 0; appendCheck(text, check);
        } catch (Exception e) { failures++; appendCheck(text, DiagnosticCheck.fail("HTTPS API /health", describeException(e))); }

        try {
            Socket socket = new Socket();
            // Tests only whether a TCP connection opens within 3000 ms; the finally block closes
            // the socket whether or not connect succeeded.
            try { socket.connect(new InetSocketAddress(serverApi.getHost(), RELAY_PORT), 3000); } finally { try { socket.close(); } catch (Exception ignored) { } }
            appendCheck(text, DiagnosticCheck.pass("Relay TCP " + RELAY_PORT, "reachable"));
        } catch (Exception e) { failures++; appendCheck(text, DiagnosticCheck.fail("Relay TCP " + RELAY_PORT, describeException(e))); }

        if (credential.isEmpty()) {
            failures++;
            appendCheck(text, DiagnosticCheck.fail("Authenticated registration", "device credential is not available"));
        } else {
            try {
                // A successful listing shows that the server accepted this remote ID and
                // credential; only the number of trusted IDs is reported, not the IDs.
                int trustedCount = serverApi.listTrustedIds(settings.requestedRemoteId, credential).size();
                appendCheck(text, DiagnosticCheck.pass("Authenticated registration", "accepted by server; trusted PCs: " + trustedCount));
            } catch (Exception e) { failures++; appendCheck(text, DiagnosticCheck.fail("Authenticated registration", describeException(e))); }
        }

        appendLine(text, "");
        appendLine(text, "Local files:");
        appendLine(text, "  settings: " + describeFile(localFiles.getSettingsFile()));
        appendLine(text, "  protected credential: " + describeFile(localFiles.getTokenFile()));
        appendLine(text, "  log: " + describeFile(localFiles.getLogFile()));
        appendLine(text, "  recent-connections: " + describeFile(localFiles.getRecentConnectionsFile()));
        appendLine(text, "  session-history: " + describeFile(localFiles.getSessionHistoryFile()));
        appendLine(text, "");
        // Any failure makes the result FAIL; otherwise any warning makes it WARN. For example, 0
        // failures and 2 warnings give "WARN".
        String status = failures > 0 ? "FAIL" : warnings > 0 ? "WARN" : "PASS";
        appendLine(text, "Overall: " + status + " (failures=" + failures + ", warnings=" + warnings + ")");
        appendLine(text, "Support bundle policy: credentials, raw settings, recent connection IDs and session history are excluded.");
        return new DiagnosticReport(text.toString(), failures, warnings, status);
    }

    public File writeSupportBundle(DiagnosticReport report) throws Exception {
        File base = new File(System.getProperty("user.home", "."), "Downloads");
        File folder = new File(base, "Lumora Remote Desktop Support");
        // Falls back to a folder directly under the home directory when the Downloads subfolder
        // cannot be created or is not a directory; only a failure to create the fallback throws.
        if (!folder.exists() && !folder.mkdirs() || !folder.isDirectory()) {
            folder = new File(System.getProperty("user.home", "."), "Lumora Remote Desktop Support");
            if (!folder.exists() && !folder.mkdirs()) throw new IllegalStateException("Unable to create support bundle folder.");
        }
        // The stamp in the file name uses local time to the second, while the text inside the
        // bundle uses UTC from utc().
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        File output = new File(folder, "Lumora-Remote-Support-" + stamp + ".zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(output));
        try {
            writeEntry(zip, "diagnostics.txt", report == null ? buildReport().text : report.text);
            writeEntry(zip, "README.txt", "Lumora Remote Desktop privacy-safe support bundle\r\nGenerated: " + utc() + "\r\n" +
                    "This bundle intentionally excludes device.token, raw settings.properties, Recent Connections, Trusted PC IDs and Session History.\r\n");
            writeEntry(zip, "local-settings-summary.txt", buildSettingsSummary());
            writeEntry(zip, "file-inventory.txt", buildFileInventory());
            // The log is added only when it exists, limited to its last MAX_LOG_BYTES and passed
            // through redact first.
            if (localFiles.getLogFile().isFile()) writeEntry(zip, "remote-desktop-log-sanitized.txt", redact(readTail(localFiles.getLogFile(), MAX_LOG_BYTES)));
        } finally { zip.close(); }
        return output;
    }

    private DiagnosticCheck checkLocalDataDirectory() {
        try {
            File directory = localFiles.getDirectory();
            // Writability is proved by writing a small marker file, since a directory that exists
            // may still refuse writes.
            if (!directory.exists() && !directory.mkdirs()) return DiagnosticCheck.fail("Local data directory", "cannot create " + directory.getAbsolutePath());
            File marker = new File(directory, ".diagnostics-write-test");
            Files.write(marker.toPath(), "ok".getBytes(StandardCharsets.US_ASCII));
            // If the marker cannot be removed now, it is scheduled for deletion when the JVM
            // exits.
            if (!marker.delete()) marker.deleteOnExit();
            return DiagnosticCheck.pass("Local data directory", "writable");
        } catch (Exception e) { return DiagnosticCheck.fail("Local data directory", describeException(e)); }
    }

    private DiagnosticCheck checkCredentialStorage() {
        try {
            File token = localFiles.getTokenFile();
            // Only the file's presence and a prefix marker are checked; the credential itself is
            // not put in the report. On Windows the "DPAPI1:" prefix gives PASS and its absence
            // gives WARN; on other systems the result is WARN.
            if (!token.isFile() || token.length() == 0L) return DiagnosticCheck.fail("Device credential storage", "credential file missing or empty");
            String raw = new String(Files.readAllBytes(token.toPath()), StandardCharsets.UTF_8).trim();
            boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
            if (windows && raw.startsWith("DPAPI1:")) return DiagnosticCheck.pass("Device credential storage", "Windows DPAPI CurrentUser protected");
            if (windows) return DiagnosticCheck.warn("Device credential storage", "credential exists but DPAPI marker was not detected");
            return DiagnosticCheck.warn("Device credential storage", "DPAPI is Windows-only; non-Windows fallback is active");
        } catch (Exception e) { return DiagnosticCheck.fail("Device credential storage", describeException(e)); }
    }

    private DiagnosticCheck checkUpdateKey() {
        try {
            Properties properties = new Properties();
            try (InputStream in = DiagnosticsReporter.class.getResourceAsStream("/app.properties")) {
                // A missing classpath resource fails the check before Properties.load is reached.
                if (in == null) return DiagnosticCheck.fail("Update signature key", "app.properties not found");
                properties.load(in);
            }
            String key = safe(properties.getProperty("fendetra.update.public-key-base64", ""));
            if (key.isEmpty()) return DiagnosticCheck.fail("Update signature key", "not configured");
            // Invalid Base64 throws IllegalArgumentException, which the catch below reports as a
            // failure.
            byte[] bytes = Base64.getDecoder().decode(key);
            String fingerprint = toHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            // Shows only the first 23 of the 64 hex characters of the SHA-256 digest of the
            // decoded key bytes.
            return DiagnosticCheck.pass("Update signature key", "configured; SHA-256 " + fingerprint.substring(0, 23) + "...");
        } catch (Exception e) { return DiagnosticCheck.fail("Update signature key", describeException(e)); }
    }

    private String buildSettingsSummary() {
        StringBuilder text = new StringBuilder();
        appendLine(text, "Application=" + RemoteSessionController.APP_VERSION);
        appendLine(text, "RemoteId=" + maskRemoteId(settings.requestedRemoteId));
        appendLine(text, "DeviceName=" + safe(settings.deviceName));
        appendLine(text, "OpenMode=" + settings.openMode);
        appendLine(text, "Server=https://remote.lumora.example");
        // Zero or negative means no rotation time was stored; otherwise the epoch milliseconds are
        // shown through Date.toString in the local time zone.
        appendLine(text, "CredentialRotatedAt=" + (settings.credentialRotatedAt <= 0L ? "not-recorded" : new Date(settings.credentialRotatedAt).toString()));
        return text.toString();
    }

    /**
     * Lists each local file by name with its presence and size only; file contents are not read.
     */
    private String buildFileInventory() {
        StringBuilder text = new StringBuilder();
        appendFileLine(text, "settings.properties", localFiles.getSettingsFile());
        appendFileLine(text, "device.token", localFiles.getTokenFile());
        appendFileLine(text, "remote-desktop.log", localFiles.getLogFile());
        appendFileLine(text, "recent-connections.properties", localFiles.getRecentConnectionsFile());
        appendFileLine(text, "session-history.properties", localFiles.getSessionHistoryFile());
        return text.toString();
    }

    private void appendFileLine(StringBuilder text, String name, File file) {
        // A missing file reports size 0, so an empty existing file and a missing one differ only
        // in present=.
        appendLine(text, name + " present=" + file.isFile() + " size=" + (file.isFile() ? file.length() : 0L));
    }

    /**
     * Applies four regex replacements in order: bearer tokens, values after password= or
     * password:, nine-digit IDs written as groups of three digits with optional space or hyphen
     * separators, and UUIDs. For example, "password: abc," becomes "password: [REDACTED]," and "id
     * 123 456 789" becomes "id [REMOTE-ID-REDACTED]". The lookarounds stop the ID rule from
     * matching inside longer digit runs, so twelve digits in a row stay intact.
     */
    private String redact(String value) {
        String text = value == null ? "" : value;
        text = text.replaceAll("(?i)Bearer\\s+[A-Za-z0-9._~+\\-/=]+", "Bearer [REDACTED]");
        text = text.replaceAll("(?i)(password\\s*[=:]\\s*)[^\\s,;]+", "$1[REDACTED]");
        text = text.replaceAll("(?<![0-9])[0-9]{3}[ -]?[0-9]{3}[ -]?[0-9]{3}(?![0-9])", "[REMOTE-ID-REDACTED]");
        return text.replaceAll("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}", "[UUID-REDACTED]");
    }

    /**
     * Reads the last min(maxBytes, length) bytes: for a 600,000-byte log it seeks to 600000 −
     * 524288 = 75712 and reads 524,288 bytes. A cut inside a multi-byte UTF-8 character decodes as
     * a replacement character at the start.
     */
    private static String readTail(File file, int maxBytes) throws Exception {
        RandomAccessFile input = new RandomAccessFile(file, "r");
        try {
            long length = input.length();
            int size = (int) Math.min(maxBytes, length);
            byte[] data = new byte[size];
            input.seek(Math.max(0L, length - size));
            input.readFully(data);
            return new String(data, StandardCharsets.UTF_8);
        } finally { input.close(); }
    }

    private static String describeFile(File file) { return file.isFile() ? "present, " + file.length() + " bytes" : "not present"; }

    /**
     * When digitsOnly yields exactly nine characters, only the last three are kept: "123456789"
     * becomes "*** *** 789". Any other length prints "not available".
     */
    private static String maskRemoteId(String value) {
        String digits = RemoteServerClient.digitsOnly(value);
        return digits.length() != 9 ? "not available" : "*** *** " + digits.substring(6);
    }

    private static void appendCheck(StringBuilder text, DiagnosticCheck check) {
        String status = check.failure ? "FAIL" : check.warning ? "WARN" : "PASS";
        appendLine(text, "[" + status + "] " + check.title + " — " + check.detail);
    }

    private static void appendLine(StringBuilder text, String line) { text.append(line == null ? "" : line).append(System.lineSeparator()); }
    private static String safe(String value) { return value == null ? "" : value.trim(); }
    /**
     * Uses the trimmed exception message, or the exception's simple class name when the message is
     * null or blank.
     */
    private static String describeException(Exception ex) { String value = ex == null ? "" : ex.getMessage(); return safe(value).isEmpty() ? ex.getClass().getSimpleName() : safe(value); }
    /**
     * Writes two uppercase hex digits per byte; the 0xff mask first turns negative bytes into
     * 0–255.
     */
    private static String toHex(byte[] bytes) { StringBuilder out = new StringBuilder(); for (byte item : bytes) out.append(String.format("%02X", item & 0xff)); return out.toString(); }
    /**
     * A new SimpleDateFormat is created on each call because instances are not thread-safe.
     */
    private static String utc() { SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'"); format.setTimeZone(TimeZone.getTimeZone("UTC")); return format.format(new Date()); }
    /**
     * Each string becomes one UTF-8 entry; null text gives an empty entry rather than an
     * exception.
     */
    private static void writeEntry(ZipOutputStream zip, String name, String text) throws Exception { zip.putNextEntry(new ZipEntry(name)); zip.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)); zip.closeEntry(); }

    /**
     * One check result. The factories set at most one of warning and failure, so each check is
     * exactly one of PASS, WARN or FAIL.
     */
    private static final class DiagnosticCheck {
        final String title;
        final String detail;
        final boolean warning;
        final boolean failure;
        private DiagnosticCheck(String title, String detail, boolean warning, boolean failure) { this.title = title; this.detail = detail; this.warning = warning; this.failure = failure; }
        static DiagnosticCheck pass(String title, String detail) { return new DiagnosticCheck(title, detail, false, false); }
        static DiagnosticCheck warn(String title, String detail) { return new DiagnosticCheck(title, detail, true, false); }
        static DiagnosticCheck fail(String title, String detail) { return new DiagnosticCheck(title, detail, false, true); }
    }
}
