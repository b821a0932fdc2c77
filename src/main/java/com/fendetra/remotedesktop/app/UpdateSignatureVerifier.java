/*
 * Verifies the update manifest's signature against an RSA public key read from the bundled
 * app.properties, and supplies the version ordering that UpdateManager uses. The signature covers
 * a canonical text built from seven normalised manifest fields, so whitespace or line breaks
 * inside a field cannot change what is signed. compareVersions compares dotted numeric segments
 * first and then the text after the first dash, with a release sorting above any pre-release of
 * the same numbers.
 */
package com.fendetra.remotedesktop.app;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public final class UpdateSignatureVerifier {
    private final String signatureAlgorithm;
    private final PublicKey publicKey;

    /**
     * Any failure while reading the properties, decoding Base64 or building the X.509 key is
     * rethrown as IllegalStateException, so no instance exists without a usable key.
     */
    public UpdateSignatureVerifier() {
        try {
            Properties properties = new Properties();
            InputStream input = UpdateSignatureVerifier.class.getResourceAsStream("/app.properties");
            if (input != null) {
                try {
                    properties.load(input);
                } finally {
                    input.close();
                }
            }

            signatureAlgorithm = trimOrEmpty(properties.getProperty("fendetra.update.signature-algorithm", "SHA256withRSA"));
            String encodedKey = trimOrEmpty(properties.getProperty("fendetra.update.public-key-base64", ""));
            if (encodedKey.isEmpty()) {
                throw new IllegalStateException("Update verification key is not configured in this build.");
            }
            byte[] keyBytes = Base64.getDecoder().decode(encodedKey);
            publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to initialize update signature verification.", ex);
        }
    }

    public void verifySignature(Map<String, String> manifest) throws Exception {
        String encodedSignature = trimOrEmpty(manifest.get("signature"));
        if (encodedSignature.isEmpty()) {
            throw new SecurityException("Published update is missing its KESTREL release signature.");
        }
        // A new Signature object is made per call, so the instance holds no per-call state.
        Signature verifier = Signature.getInstance(signatureAlgorithm);
        verifier.initVerify(publicKey);
        verifier.update(canonicalManifest(manifest).getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.getDecoder().decode(encodedSignature))) {
            throw new SecurityException("Update manifest signature verification failed.");
        }
    }

    /**
     * Joins seven fields with "\n" and no trailing newline. A missing field gives an empty line,
     * mandatory becomes "true" or "false" (so "1" signs as "true"), and the thumbprint keeps only
     * its hex digits, uppercased.
     */
    public static String canonicalManifest(Map<String, String> manifest) {
        return getField(manifest, "latestVersion") + "\n"
                + getField(manifest, "downloadUrl") + "\n"
                + getField(manifest, "sha256").toLowerCase(Locale.ROOT) + "\n"
                + getField(manifest, "publishedAt") + "\n"
                + getField(manifest, "minSupportedVersion") + "\n"
                + Boolean.toString(isTruthy(getField(manifest, "mandatory"))) + "\n"
                + getField(manifest, "signerThumbprint").replaceAll("[^A-Fa-f0-9]", "").toUpperCase(Locale.ROOT);
    }

    public static int compareVersions(String first, String second) {
        ParsedVersion left = ParsedVersion.parse(first);
        ParsedVersion right = ParsedVersion.parse(second);
        // Missing segments count as 0, so "1.2" equals "1.2.0".
        int length = Math.max(left.segments.length, right.segments.length);
        for (int i = 0; i < length; i++) {
            int a = i < left.segments.length ? left.segments[i] : 0;
            int b = i < right.segments.length ? right.segments[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        if (left.prerelease.equals(right.prerelease)) {
            return 0;
        }
        // A release beats a pre-release with equal segments: "2.0" against "2.0-RC1" gives 1.
        if (left.prerelease.isEmpty()) {
            return 1;
        }
        if (right.prerelease.isEmpty()) {
            return -1;
        }
        return compareLabels(left.prerelease, right.prerelease);
    }

    /**
     * Compares labels character by character, ignoring case, but compares digit runs as numbers.
     * "RC9" against "RC10" reaches 9 against 10 and returns -1.
     */
    private static int compareLabels(String left, String right) {
        int i = 0;
        int j = 0;
        while (i < left.length() && j < right.length()) {
            char a = left.charAt(i);
            char b = right.charAt(j);
            if (Character.isDigit(a) && Character.isDigit(b)) {
                int startA = i;
                int startB = j;
                while (i < left.length() && Character.isDigit(left.charAt(i))) {
                    i++;
                }
                while (j < right.length() && Character.isDigit(right.charAt(j))) {
                    j++;
                }
                // Leading zeros are stripped but one digit is kept, so "007" becomes "7" and "000"
                // becomes "0". Comparing length and then text orders runs of any length without
                // parsing them.
                String numberA = left.substring(startA, i).replaceFirst("^0+(?!$)", "");
                String numberB = right.substring(startB, j).replaceFirst("^0+(?!$)", "");
                if (numberA.length() != numberB.length()) {
                    return numberA.length() < numberB.length() ? -1 : 1;
                }
                int compare = numberA.compareTo(numberB);
                if (compare != 0) {
                    return compare < 0 ? -1 : 1;
                }
            } else {
                char upperA = Character.toUpperCase(a);
                char upperB = Character.toUpperCase(b);
                if (upperA != upperB) {
                    return upperA < upperB ? -1 : 1;
                }
                i++;
                j++;
            }
        }
        // When one label is a prefix of the other, the shorter sorts first: "RC" against "RC1"
        // gives -1.
        if (i == left.length()) {
            return j == right.length() ? 0 : -1;
        }
        return 1;
    }

    private static String getField(Map<String, String> manifest, String key) {
        // CR and LF become spaces so a field cannot add lines to the canonical text.
        return trimOrEmpty(manifest == null ? null : manifest.get(key)).replace('\r', ' ').replace('\n', ' ');
    }

    private static boolean isTruthy(String value) {
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    private static final class ParsedVersion {
        final int[] segments;
        final String prerelease;

        ParsedVersion(int[] segments, String prerelease) {
            this.segments = segments;
            this.prerelease = prerelease;
        }

        /**
         * Trims, uppercases and drops a leading "V", then splits at the first dash. "v1.2b.3-rc1"
         * gives segments [1, 2, 3] and pre-release "RC1".
         */
        static ParsedVersion parse(String value) {
            String normalized = trimOrEmpty(value).toUpperCase(Locale.ROOT);
            if (normalized.startsWith("V")) {
                normalized = normalized.substring(1);
            }
            int dash = normalized.indexOf('-');
            String core = dash >= 0 ? normalized.substring(0, dash) : normalized;
            String prerelease = dash >= 0 ? normalized.substring(dash + 1) : "";
            String[] parts = core.split("\\.");
            int[] segments = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                String digits = parts[i].replaceAll("[^0-9]", "");
                try {
                    // Non-digits are removed from each segment. An empty segment, or one too large
                    // for an int, counts as 0.
                    segments[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
                } catch (Exception ignored) {
                    segments[i] = 0;
                }
            }
            return new ParsedVersion(segments, prerelease);
        }
    }
}
