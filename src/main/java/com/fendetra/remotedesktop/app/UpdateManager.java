/*
 * Checks a signed update manifest, downloads and stages the update it names, and starts its
 * installation. verifyManifest has UpdateSignatureVerifier check the signature, then enforces
 * version, HTTPS, hash, publication-time and minimum-version rules. prepareUpdate runs that check
 * against this build's own version, downloads to a ".download" file, compares its SHA-256, moves
 * it to its final name and returns a PreparedUpdate. applyUpdate takes that result and either
 * starts a Windows installer or runs a generated PowerShell script. The script swaps the running
 * JAR and restores the old one unless the new process calls markHealthy within 30 seconds.
 */
package com.fendetra.remotedesktop.app;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class UpdateManager {
    /**
     * 250 MiB (262,144,000 bytes). It caps both the declared Content-Length and the bytes actually
     * read.
     */
    private static final long MAX_DOWNLOAD_BYTES = 250L * 1024L * 1024L;
    /**
     * One day (86,400,000 ms) of tolerance for a publication time ahead of the local clock.
     */
    private static final long MAX_FUTURE_SKEW_MILLIS = 24L * 60L * 60L * 1000L;
    /**
     * This build's own version. It is the baseline for the "newer" check in prepareUpdate, part of
     * the User-Agent, and the first line of the health file.
     */
    private static final String CURRENT_VERSION = "1.0.0-RD-B7-PACK2-FIX26";

    /**
     * Result of prepareUpdate, consumed by applyUpdate. installer selects the executable path,
     * scripted selects the PowerShell path, and scriptFile is non-null only when scripted is true.
     */
    public static final class PreparedUpdate {
        public final String version;
        public final File file;
        public final boolean installer;
        public final boolean scripted;
        public final File scriptFile;
        public final boolean mandatory;
        public final String releaseNotes;

        PreparedUpdate(String version, File file, boolean installer, boolean scripted, File scriptFile,
                boolean mandatory, String releaseNotes) {
            this.version = version;
            this.file = file;
            this.installer = installer;
            this.scripted = scripted;
            this.scriptFile = scriptFile;
            this.mandatory = mandatory;
            this.releaseNotes = releaseNotes;
        }
    }

    private final AppDataPaths config;
    private final ActivityLogger log;
    /**
     * Created together with the manager. Its constructor throws IllegalStateException when no
     * verification key is configured, so constructing an UpdateManager fails in that case too.
     */
    private final UpdateSignatureVerifier verifier = new UpdateSignatureVerifier();

    public UpdateManager(AppDataPaths config, ActivityLogger log) {
        this.config = config;
        this.log = log;
    }

    public void verifyManifest(Map<String, String> manifest, String currentVersion) throws Exception {
        // A manifest without available set to true or 1 passes with no checks at all, signature
        // included.
        if (!isTrue(manifest.get("available"))) {
            return;
        }
        // The signature is checked before any field is trusted, so the fields read below are those
        // covered by the canonical manifest.
        verifier.verifySignature(manifest);
        String newVersion = trimOrEmpty(manifest.get("latestVersion"));
        String downloadUrl = trimOrEmpty(manifest.get("downloadUrl"));
        String sha256 = trimOrEmpty(manifest.get("sha256")).toLowerCase(Locale.ROOT);
        if (newVersion.isEmpty()) {
            throw new SecurityException("Signed update version is missing.");
        }
        // Equal or older versions are rejected. For example, "1.0.1" against
        // "1.0.0-RD-B7-PACK2-FIX26" compares segments 1.0.1 with 1.0.0 and yields 1, so it is
        // accepted.
        if (UpdateSignatureVerifier.compareVersions(newVersion, currentVersion) <= 0) {
            throw new SecurityException("Signed update is not newer than this build; downgrade/stale publication rejected.");
        }
        if (downloadUrl.isEmpty()) {
            throw new SecurityException("Signed update download URL is missing.");
        }
        // The URL constructor throws MalformedURLException for text it cannot parse, which aborts
        // verification.
        URL parsed = new URL(downloadUrl);
        if (!"https".equalsIgnoreCase(parsed.getProtocol())) {
            throw new SecurityException("Updates must use HTTPS.");
        }
        // Exactly 64 hex digits. Uppercase input also passes here because it was lowercased when
        // read.
        if (!sha256.matches("[0-9a-f]{64}")) {
            throw new SecurityException("Signed update SHA-256 is invalid.");
        }
        String publishedAt = trimOrEmpty(manifest.get("publishedAt"));
        // publishedAt is optional and read as epoch milliseconds. Any past value is accepted; a
        // value more than a day beyond now is rejected.
        if (!publishedAt.isEmpty()) {
            long publishedAtMillis;
            try {
                publishedAtMillis = Long.parseLong(publishedAt);
            } catch (Exception ex) {
                throw new SecurityException("Signed update publication time is invalid.");
            }
            if (publishedAtMillis > System.currentTimeMillis() + MAX_FUTURE_SKEW_MILLIS) {
                throw new SecurityException("Signed update publication time is unexpectedly in the future.");
            }
        }
        String minSupported = trimOrEmpty(manifest.get("minSupportedVersion"));
        // A build below the published minimum is only accepted when the manifest forces the
        // update. For example, current 1.0.0 with minimum 1.1.0 and mandatory false throws.
        if (!minSupported.isEmpty()
                && UpdateSignatureVerifier.compareVersions(currentVersion, minSupported) < 0
                && !isTrue(manifest.get("mandatory"))) {
            throw new SecurityException("This build is below the published minimum version, but the signed manifest is not marked mandatory.");
        }
    }

    /**
     * The update is required when the manifest's mandatory flag is true or 1, or when
     * currentVersion sorts below a non-empty minSupportedVersion.
     */
    public boolean requiresUpdate(Map<String, String> manifest, String currentVersion) {
        if (isTrue(manifest.get("mandatory"))) {
            return true;
        }
        String minSupported = trimOrEmpty(manifest.get("minSupportedVersion"));
        return !minSupported.isEmpty()
                && UpdateSignatureVerifier.compareVersions(currentVersion, minSupported) < 0;
    }

    public PreparedUpdate prepareUpdate(Map<String, String> manifest) throws Exception {
        // verifyManifest checks nothing on a manifest that offers no update, so none is fetched.
        if (!isTrue(manifest.get("available"))) {
            throw new SecurityException("The update manifest offers no update.");
        }
        // The check is made against CURRENT_VERSION rather than a caller-supplied version, so the
        // downgrade rule always uses this build.
        verifyManifest(manifest, CURRENT_VERSION);
        String newVersion = trimOrEmpty(manifest.get("latestVersion"));
        String downloadUrl = trimOrEmpty(manifest.get("downloadUrl"));
        String expectedHash = trimOrEmpty(manifest.get("sha256")).toLowerCase(Locale.ROOT);
        boolean mandatory = requiresUpdate(manifest, CURRENT_VERSION);
        String releaseNotes = trimOrEmpty(manifest.get("releaseNotes"));

        URL remoteUrl = new URL(downloadUrl);
        File updates = new File(config.getDirectory(), "updates");
        if (!updates.exists() && !updates.mkdirs()) {
            throw new IllegalStateException("Unable to create the update folder.");
        }

        // The update type comes only from the URL path suffix. "/dl/Setup.EXE" becomes an
        // installer; any other path is treated as a JAR.
        String fileName = remoteUrl.getPath() == null ? "" : remoteUrl.getPath().toLowerCase(Locale.ROOT);
        boolean installer = fileName.endsWith(".exe");
        String extension = installer ? ".exe" : ".jar";
        // The name becomes, for example, "kestrel-remote-desktop-2.0.0.jar.download". The version
        // is sanitized so it cannot add path separators.
        File partial = new File(updates, "kestrel-remote-desktop-" + sanitizeFileName(newVersion) + extension + ".download");
        download(remoteUrl, partial);

        String actualHash = sha256Hex(partial);
        // On a mismatch the partial file is deleted so a bad download is never staged.
        if (!expectedHash.equalsIgnoreCase(actualHash)) {
            partial.delete();
            throw new SecurityException("Update SHA-256 verification failed.");
        }

        File verified = new File(updates, "kestrel-remote-desktop-" + sanitizeFileName(newVersion) + extension);
        // An earlier staged copy of the same version is removed first; renameTo cannot be relied
        // on to overwrite an existing file.
        if (verified.exists() && !verified.delete()) {
            throw new IllegalStateException("Unable to replace an older staged update.");
        }
        // When the rename fails, for example across file systems, the bytes are copied instead.
        // The delete below then removes the leftover; after a successful rename it has nothing to
        // remove.
        if (!partial.renameTo(verified)) {
            copyFile(partial, verified);
        }
        partial.delete();

        // The publisher check happens after staging and throws SecurityException on failure, so
        // the verified installer file stays in the updates folder.
        if (installer) {
            verifyPublisher(verified, trimOrEmpty(manifest.get("signerThumbprint")));
            log.appendLine("Signed installer downloaded, hash/publisher verified version=" + newVersion);
            return new PreparedUpdate(newVersion, verified, true, false, null, mandatory, releaseNotes);
        }

        log.appendLine("Signed JAR update downloaded and hash verified version=" + newVersion);
        // Without a running JAR, or without write access to its folder, the result is unscripted
        // and applyUpdate can only report the staged path.
        File current = locateRunningJar();
        if (current == null) {
            return new PreparedUpdate(newVersion, verified, false, false, null, mandatory, releaseNotes);
        }
        File destinationFolder = current.getParentFile();
        if (destinationFolder == null || !destinationFolder.canWrite()) {
            return new PreparedUpdate(newVersion, verified, false, false, null, mandatory, releaseNotes);
        }

        // The script sits next to the staged file, and the health file it waits for is also placed
        // in the updates folder.
        File script = new File(updates, "apply-update-" + sanitizeFileName(newVersion) + ".ps1");
        writeRollbackScript(script, verified, current, newVersion);
        return new PreparedUpdate(newVersion, verified, false, true, script, mandatory, releaseNotes);
    }

    public void applyUpdate(PreparedUpdate prepared) throws Exception {
        if (prepared == null) {
            throw new IllegalArgumentException("Prepared update is required.");
        }
        if (prepared.installer) {
            // The installer is started with "/SP-" and "/CLOSEAPPLICATIONS" and not waited for, so
            // the caller decides whether to exit.
            new ProcessBuilder(prepared.file.getAbsolutePath(),
                    "/SP-",
                    "/CLOSEAPPLICATIONS").start();
            return;
        }
        // Reached for JAR updates that prepareUpdate could not script. The message carries the
        // staged path so the user can replace the file manually.
        if (!prepared.scripted || prepared.scriptFile == null) {
            throw new IllegalStateException("Update was verified, but automatic replacement is unavailable from this launch mode. Staged file: " + prepared.file.getAbsolutePath());
        }
        // The script first waits for this process to exit, so the caller is expected to shut down
        // after this returns.
        new ProcessBuilder("powershell.exe",
                "-NoProfile",
                "-NonInteractive",
                "-ExecutionPolicy",
                "Bypass",
                "-File",
                prepared.scriptFile.getAbsolutePath()).start();
    }

    /**
     * Writes the version and current time to the file named by fendetra.update.healthFile, which the
     * rollback script polls. Does nothing without that property, and write failures are ignored.
     */
    public static void markHealthy() {
        String healthPath = System.getProperty("fendetra.update.healthFile", "").trim();
        if (healthPath.isEmpty()) {
            return;
        }
        try {
            File health = new File(healthPath);
            File parent = health.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // The file holds the version, a newline and the current epoch milliseconds. The script
            // only tests that the file exists.
            Files.write(health.toPath(), (CURRENT_VERSION + "\n" + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    private void download(URL url, File target) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        // Redirects are not followed. A 3xx answer is rejected, so the bytes always come from the
        // exact URL that was signed.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "KESTREL-Remote-Desktop-Updater/" + CURRENT_VERSION);
        int code = connection.getResponseCode();
        if (code >= 300 && code < 400) {
            connection.disconnect();
            throw new SecurityException("Update download redirect was rejected; publish the final signed HTTPS URL.");
        }
        // Re-checks the protocol of the connection's URL before any body is read.
        if (!"https".equalsIgnoreCase(connection.getURL().getProtocol())) {
            connection.disconnect();
            throw new SecurityException("Update transport left HTTPS and was rejected.");
        }
        if (code < 200 || code >= 300) {
            throw new IllegalStateException("Update server returned HTTP " + code + ".");
        }

        // getContentLengthLong returns -1 when the length is unknown, which passes here. The
        // running total below still enforces the cap.
        long length = connection.getContentLengthLong();
        if (length > MAX_DOWNLOAD_BYTES) {
            throw new IllegalStateException("Published update is too large.");
        }
        InputStream input = new BufferedInputStream(connection.getInputStream());
        FileOutputStream output = new FileOutputStream(target);
        long total = 0;
        byte[] buffer = new byte[65536];
        try {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read == 0) {
                    continue;
                }
                total += read;
                // The limit is checked before writing, so at most MAX_DOWNLOAD_BYTES reach the
                // disk.
                if (total > MAX_DOWNLOAD_BYTES) {
                    throw new IllegalStateException("Downloaded update exceeded the maximum allowed size.");
                }
                output.write(buffer, 0, read);
            }
            // Forces the bytes to disk before the file is hashed and renamed.
            output.getFD().sync();
        } finally {
            try { input.close(); } catch (Exception ignored) {}
            try { output.close(); } catch (Exception ignored) {}
            connection.disconnect();
        }
    }

    /**
     * Asks PowerShell for the file's Authenticode signature. It requires status Valid and a signer
     * thumbprint equal to the one in the signed manifest.
     */
    private void verifyPublisher(File installer, String expectedThumbprint) throws Exception {
        // Uses the same normalisation as the canonical manifest, so "ab:cd" becomes "ABCD" both
        // here and in the signed text.
        String expected = expectedThumbprint.replaceAll("[^A-Fa-f0-9]", "").toUpperCase(Locale.ROOT);
        if (expected.isEmpty()) {
            throw new SecurityException("Signed update manifest does not specify the approved Windows publisher certificate thumbprint.");
        }
        // The path and thumbprint reach the fixed script through environment variables, so neither
        // is spliced into the command text. Exit 3 means no valid signature, 4 means a different
        // signer.
        ProcessBuilder builder = new ProcessBuilder("powershell.exe",
                "-NoProfile",
                "-NonInteractive",
                "-ExecutionPolicy",
                "Bypass",
                "-Command",
                "$s=Get-AuthenticodeSignature -LiteralPath $env:FENDETRA_UPDATE_FILE;"
                + "if($s.Status -ne 'Valid' -or $null -eq $s.SignerCertificate){exit 3};"
                + "$t=($s.SignerCertificate.Thumbprint -replace '[^A-Fa-f0-9]','').ToUpper();"
                + "if($t -ne $env:FENDETRA_UPDATE_THUMB){exit 4}; exit 0");
        builder.environment().put("FENDETRA_UPDATE_FILE", installer.getAbsolutePath());
        builder.environment().put("FENDETRA_UPDATE_THUMB", expected);
        Process process = builder.start();
        // After 20 seconds the process is killed and the update is refused.
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new SecurityException("Windows publisher verification timed out.");
        }
        if (process.exitValue() != 0) {
            throw new SecurityException("Windows installer publisher signature is missing, invalid, or not the approved KESTREL certificate.");
        }
    }

    /**
     * Returns the canonical JAR holding FendetraRemoteDesktop. It returns null when that code
     * source is a directory, is not a ".jar", or cannot be resolved.
     */
    private File locateRunningJar() {
        try {
            URI uri = FendetraRemoteDesktop.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            File value = new File(uri);
            if (value.isFile() && value.getName().toLowerCase(Locale.ROOT).endsWith(".jar")) {
                return value.getCanonicalFile();
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Writes a PowerShell script that replaces current with downloaded and restores the backup
     * unless the relaunched process creates the health file in time. Paths are embedded as
     * single-quoted literals.
     */
    private void writeRollbackScript(File script, File downloaded, File current, String version) throws Exception {
        long currentPid = currentPid();
        String javaw = new File(new File(System.getProperty("java.home"), "bin"), "javaw.exe").getAbsolutePath();
        File backup = new File(current.getParentFile(), current.getName() + ".rollback");
        File health = new File(script.getParentFile(), "health-" + sanitizeFileName(version) + ".ok");
        StringBuilder content = new StringBuilder();
        // With Stop, any failing cmdlet aborts the script, for example when the JAR copy fails
        // before relaunch.
        content.append("$ErrorActionPreference='Stop'\r\n");
        content.append("$oldPid=").append(currentPid).append("\r\n");
        content.append("$current='").append(escapePowerShell(current.getAbsolutePath())).append("'\r\n");
        content.append("$staged='").append(escapePowerShell(downloaded.getAbsolutePath())).append("'\r\n");
        content.append("$backup='").append(escapePowerShell(backup.getAbsolutePath())).append("'\r\n");
        content.append("$health='").append(escapePowerShell(health.getAbsolutePath())).append("'\r\n");
        content.append("$javaw='").append(escapePowerShell(javaw)).append("'\r\n");
        content.append("$self=$MyInvocation.MyCommand.Path\r\n");
        // Polls every 500 ms until this JVM has exited, so the JAR is no longer in use. An unknown
        // PID of -1 skips the wait.
        content.append("if($oldPid -gt 0){while(Get-Process -Id $oldPid -ErrorAction SilentlyContinue){Start-Sleep -Milliseconds 500}}\r\n");
        content.append("if(Test-Path $backup){Remove-Item -Force $backup}\r\n");
        // The backup is taken before overwriting and is the only copy used for restoring.
        content.append("Copy-Item -Force $current $backup\r\n");
        content.append("Copy-Item -Force $staged $current\r\n");
        // A leftover health file would otherwise count as success immediately.
        content.append("if(Test-Path $health){Remove-Item -Force $health}\r\n");
        // The health-file path is passed as a system property, which markHealthy in the new
        // process reads.
        content.append("$launchArgs=('-Dfendetra.update.healthFile=\"{0}\" -jar \"{1}\"' -f $health,$current)\r\n");
        content.append("$p=Start-Process -FilePath $javaw -ArgumentList $launchArgs -PassThru\r\n");
        content.append("$deadline=(Get-Date).AddSeconds(30);$healthy=$false\r\n");
        // The loop ends early when the health file appears or the new process exits. Otherwise it
        // gives up after 30 seconds.
        content.append("while((Get-Date) -lt $deadline){if(Test-Path $health){$healthy=$true;break};if($p.HasExited){break};Start-Sleep -Milliseconds 500}\r\n");
        content.append("if($healthy){Remove-Item -Force $backup,$staged,$health -ErrorAction SilentlyContinue;exit 0}\r\n");
        // An unhealthy new process is killed, with a one-second pause before its JAR is
        // overwritten.
        content.append("if(-not $p.HasExited){Stop-Process -Id $p.Id -Force -ErrorAction SilentlyContinue;Start-Sleep -Seconds 1}\r\n");
        // Restores the old JAR and starts it without the health property, so no further check
        // follows.
        content.append("Copy-Item -Force $backup $current\r\n");
        content.append("$rollbackArgs=('-jar \"{0}\"' -f $current)\r\n");
        content.append("Start-Process -FilePath $javaw -ArgumentList $rollbackArgs\r\n");
        content.append("Remove-Item -Force $staged,$health -ErrorAction SilentlyContinue\r\n");
        FileOutputStream output = new FileOutputStream(script);
        try {
            output.write(content.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        } finally {
            output.close();
        }
    }

    /**
     * Takes the PID from the runtime MXBean name, commonly "pid@host": "4120@host" gives 4120.
     * Text without "@" is parsed whole, and a parse failure yields -1.
     */
    private long currentPid() {
        try {
            String value = ManagementFactory.getRuntimeMXBean().getName();
            int at = value.indexOf('@');
            return Long.parseLong(at > 0 ? value.substring(0, at) : value);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Streams the file through SHA-256 in 64 KiB blocks and returns 64 lowercase hex characters.
     */
    private String sha256Hex(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream input = new BufferedInputStream(new FileInputStream(file));
        byte[] buffer = new byte[65536];
        try {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
        } finally {
            input.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest()) {
            // The mask turns a signed byte into 0 to 255, so byte -1 prints as "ff" rather than a
            // sign-extended value.
            hex.append(String.format("%02x", value & 0xff));
        }
        return hex.toString();
    }

    private void copyFile(File source, File target) throws Exception {
        InputStream input = new BufferedInputStream(new FileInputStream(source));
        FileOutputStream output = new FileOutputStream(target);
        byte[] buffer = new byte[65536];
        try {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    output.write(buffer, 0, read);
                }
            }
            output.getFD().sync();
        } finally {
            // The nested finally closes output even when closing input throws.
            try { input.close(); } finally { output.close(); }
        }
    }

    /**
     * Accepts "true" in any case or "1", after trimming, so " TRUE " passes and "yes" does not.
     */
    private static boolean isTrue(String value) {
        return "true".equalsIgnoreCase(trimOrEmpty(value)) || "1".equals(trimOrEmpty(value));
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Replaces every character outside letters, digits, dot, underscore and dash: "2.0 beta/1"
     * becomes "2.0_beta_1".
     */
    private static String sanitizeFileName(String value) {
        return trimOrEmpty(value).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Doubles single quotes for a PowerShell single-quoted literal: "C:\it's\a.jar" becomes
     * "C:\it''s\a.jar".
     */
    private static String escapePowerShell(String value) {
        return value == null ? "" : value.replace("'", "''");
    }
}
