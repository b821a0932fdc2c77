/*
 * Loads the device identity from the settings properties file and a separate identity key file,
 * fills in defaults for anything missing, and writes the result straight back so later loads see
 * the same values. saveSettings rejects an invalid key, rewrites the key file, then rewrites the
 * settings file.
 */
package com.fendetra.remotedesktop.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;

public class SettingsStore
{
    private static final SecureRandom random = new SecureRandom();
    private final AppDataPaths profile;

    public SettingsStore(AppDataPaths profile)
    {
        this.profile = profile;
    }

    public DeviceIdentity loadSettings(String defaultServerUrl)
    {
        Properties props = new Properties();
        try
        {
            // A missing or unreadable file leaves props empty, so every field takes its default
            // and the save below overwrites the file.
            if (profile.getSettingsFile().isFile())
            {
                FileInputStream in = new FileInputStream(profile.getSettingsFile());
                try { props.load(in); } finally { in.close(); }
            }
        }
        catch (Exception ignored)
        {
        }

        DeviceIdentity identity = new DeviceIdentity();
        // A new random UUID is used only when none is stored; the save at the end of this method
        // keeps it for later loads.
        identity.installationId = props.getProperty("installationId", UUID.randomUUID().toString());
        String savedKey = props.getProperty("deviceKey", "").trim();
        String persistedKey = readKeyFile();
        // The separate identity file takes precedence over the key stored in settings.
        if (isValidKey(persistedKey))
        {
            identity.deviceKey = persistedKey;
        }
        else if (isValidKey(savedKey))
        {
            // A valid key found only in settings is copied to the identity file.
            identity.deviceKey = savedKey;
            writeKeyFile(identity.deviceKey);
        }
        else
        {
            // With no valid key anywhere, a new one is generated and written before settings are
            // saved.
            identity.deviceKey = generateKey();
            writeKeyFile(identity.deviceKey);
        }
        // Non-digits are stripped, so 123-456-789 becomes 123456789; anything not leaving exactly
        // nine digits is replaced with a new random id.
        identity.requestedRemoteId = normalizeRemoteId(props.getProperty("remoteId", ""));
        // The server URL is saved, but always taken from the argument on load.
        identity.serverUrl = defaultServerUrl;
        identity.deviceName = props.getProperty("deviceName", defaultDeviceName());
        identity.openMode = Boolean.parseBoolean(props.getProperty("openMode", "false"));
        // A missing or unparsable value gives 0.
        identity.credentialRotatedAt = parseTimestamp(props.getProperty("credentialRotatedAt", "0"));
        saveSettings(identity);
        return identity;
    }

    public synchronized void saveSettings(DeviceIdentity identity)
    {
        try
        {
            Properties props = new Properties();
            props.setProperty("installationId", orEmpty(identity.installationId));
            // Checked before any write, so an invalid key leaves both files untouched.
            if (!isValidKey(identity.deviceKey)) throw new IllegalStateException("Invalid device identity key");
            writeKeyFile(identity.deviceKey);
            props.setProperty("deviceKey", orEmpty(identity.deviceKey));
            props.setProperty("remoteId", orEmpty(identity.requestedRemoteId));
            props.setProperty("serverUrl", orEmpty(identity.serverUrl));
            props.setProperty("deviceName", orEmpty(identity.deviceName));
            props.setProperty("openMode", Boolean.toString(identity.openMode));
            props.setProperty("credentialRotatedAt", Long.toString(identity.credentialRotatedAt));
            FileOutputStream out = new FileOutputStream(profile.getSettingsFile());
            try { props.store(out, "FENDETRA Remote Desktop settings"); } finally { out.close(); }
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Unable to save settings", ex);
        }
    }

    private String readKeyFile()
    {
        try
        {
            if (!profile.getIdentityFile().isFile()) return "";
            byte[] bytes = Files.readAllBytes(profile.getIdentityFile().toPath());
            return new String(bytes, StandardCharsets.UTF_8).trim();
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    private void writeKeyFile(String key)
    {
        // Invalid keys are skipped silently here; saveSettings checks first and throws instead.
        if (!isValidKey(key)) return;
        try
        {
            File target = profile.getIdentityFile();
            File temp = new File(target.getParentFile(), target.getName() + ".tmp");
            // A CRLF is appended; readKeyFile trims it off again.
            Files.write(temp.toPath(), (key.trim() + "\r\n").getBytes(StandardCharsets.UTF_8));
            try
            {
                // Falls back to a plain replacing move where the file system rejects ATOMIC_MOVE.
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            catch (Exception atomicFailure)
            {
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Unable to persist device identity", ex);
        }
    }

    private static boolean isValidKey(String value)
    {
        // Accepts 40 to 64 Base64url characters after trimming; generateKey's 32 bytes encode to
        // 43 unpadded characters, inside that range.
        return value != null && value.trim().matches("[A-Za-z0-9_-]{40,64}");
    }

    private static String generateKey()
    {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // Nine digits, never starting with zero.
    public static String generateRemoteId()
    {
        // first is 1 to 9 and rest is zero-padded to eight digits, so first 3 and rest 42 give
        // 300000042.
        int first = 1 + random.nextInt(9);
        int rest = random.nextInt(100000000);
        return String.format("%d%08d", first, rest);
    }

    private static String normalizeRemoteId(String value)
    {
        String digits = value == null ? "" : value.replaceAll("[^0-9]", "");
        if (digits.matches("\\d{9}")) return digits;
        return generateRemoteId();
    }

    private static String defaultDeviceName()
    {
        String host = System.getenv("COMPUTERNAME");
        // Falls back to the user.name property, and to Windows PC only if that is also missing.
        if (host == null || host.trim().isEmpty()) host = System.getProperty("user.name", "Windows PC");
        return host;
    }

    private static long parseTimestamp(String value)
    {
        // Null is read as 0, and unparsable text also gives 0.
        try { return Long.parseLong(value == null ? "0" : value.trim()); } catch (Exception ignored) { return 0L; }
    }

    private static String orEmpty(String value)
    {
        return value == null ? "" : value;
    }
}
