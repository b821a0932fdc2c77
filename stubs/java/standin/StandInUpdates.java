package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fendetra.remotedesktop.app.RemoteSessionController;
import com.fendetra.remotedesktop.app.UpdateSignatureVerifier;

/**
 * Stands in for the remote server's update publication (GET /api/v1/update/manifest and the
 * download it names), which cannot be had here. A build placed in target/standin/updates as
 * fendetra-remote-desktop-VERSION.jar is offered when it is newer than the caller's version: the
 * manifest is signed over UpdateSignatureVerifier.canonicalManifest with SHA256withRSA and the
 * private key stubs/update-signing-key.pk8.b64, and the file is served at /updates/NAME.
 */
final class StandInUpdates {
    private static final Pattern BUILD = Pattern.compile("fendetra-remote-desktop-(.+)\\.jar");

    private final File folder;
    private final File signingKey;

    StandInUpdates(File folder, File signingKey) {
        this.folder = folder;
        this.signingKey = signingKey;
    }

    /** host is the Host header the caller used, so the download URL names the same server. */
    Map<String, Object> manifest(String currentVersion, String host) throws Exception {
        File newest = null;
        String newestVersion = null;
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            Matcher matcher = BUILD.matcher(file.getName());
            if (file.isFile() && matcher.matches()
                    && (newestVersion == null || UpdateSignatureVerifier.compareVersions(matcher.group(1), newestVersion) > 0)) {
                newest = file;
                newestVersion = matcher.group(1);
            }
        }
        Map<String, Object> reply = StandInApi.ok();
        if (newest == null || UpdateSignatureVerifier.compareVersions(newestVersion, currentVersion == null ? "" : currentVersion) <= 0) {
            reply.put("available", false);
            return reply;
        }
        Map<String, String> manifest = new LinkedHashMap<String, String>();
        manifest.put("available", "true");
        manifest.put("latestVersion", newestVersion);
        manifest.put("downloadUrl", "https://" + host + "/updates/" + newest.getName());
        manifest.put("sha256", sha256(newest));
        manifest.put("publishedAt", String.valueOf(newest.lastModified()));
        // The program's own build stays supported, so the update is offered, not forced.
        manifest.put("minSupportedVersion", RemoteSessionController.APP_VERSION);
        manifest.put("mandatory", "false");
        manifest.put("signerThumbprint", "");
        manifest.put("releaseNotes", "Build " + newestVersion + " published by the server stand-in.");
        manifest.put("signature", sign(UpdateSignatureVerifier.canonicalManifest(manifest)));
        reply.putAll(manifest);
        return reply;
    }

    /** The published build of that name, or null when there is none. */
    File file(String name) {
        File file = new File(folder, name);
        return BUILD.matcher(name).matches() && file.isFile() ? file : null;
    }

    private String sign(String canonical) throws Exception {
        String encoded = new String(Files.readAllBytes(signingKey.toPath()), StandardCharsets.US_ASCII);
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(encoded.trim())));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(canonical.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) >= 0) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest()) hex.append(String.format("%02x", value & 0xff));
        return hex.toString();
    }
}
