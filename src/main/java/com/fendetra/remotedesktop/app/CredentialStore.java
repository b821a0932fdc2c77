/*
 * Keeps one device credential string in the profile's token file. On Windows, save encrypts it
 * with the user-scoped data protection API through a PowerShell child process and stores the
 * Base64 result behind a marker prefix. Elsewhere it stores the text as is. load reverses this,
 * and clear removes the file; saving a blank value routes to clear.
 */
package com.fendetra.remotedesktop.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

public class CredentialStore
{
    /**
     * Marks a stored value as protected Base64 output; load strips it before decrypting, and a
     * value without it is read as plain text.
     */
    private static final String protectedPrefix = "DPAPI1:";
    private final AppDataPaths profile;

    public CredentialStore(AppDataPaths profile)
    {
        this.profile = profile;
    }

    public String load()
    {
        try
        {
            File f = profile.getTokenFile();
            // A missing token file, an empty one, or any exception below all give the empty
            // string, so callers cannot tell no credential from a failed read.
            if (!f.isFile()) return "";
            String stored = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
            if (stored.isEmpty()) return "";
            if (stored.startsWith(protectedPrefix))
            {
                return runPowerShell(false, stored.substring(protectedPrefix.length())).trim();
            }
            // A plain value read on Windows is passed to save, which rewrites the file in
            // protected form, and the value is returned as read.
            if (isWindows())
            {
                save(stored);
                return stored;
            }
            return stored;
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    public void clear()
    {
        try
        {
            File f = profile.getTokenFile();
            // When delete fails the file is truncated instead; load trims the content and treats
            // empty as no credential, so both outcomes read back the same.
            if (f.isFile() && !f.delete())
            {
                Files.write(f.toPath(), new byte[0]);
            }
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Unable to clear device credential", ex);
        }
    }

    public void save(String plainText)
    {
        if (plainText == null || plainText.trim().isEmpty())
        {
            clear();
            return;
        }
        try
        {
            String payload = plainText;
            if (isWindows())
            {
                payload = protectedPrefix + runPowerShell(true, plainText);
            }
            File target = profile.getTokenFile();
            // The write goes to a sibling .tmp file that is then moved over the target, so the
            // target holds either the old content or the whole new payload.
            File temp = new File(target.getParentFile(), target.getName() + ".tmp");
            Files.write(temp.toPath(), payload.getBytes(StandardCharsets.UTF_8));
            // Access is narrowed on the temporary file before it takes the target name, and again
            // after the move.
            restrictAccess(temp);
            try
            {
                // The fallback still replaces the target where the file system rejects
                // ATOMIC_MOVE, only not atomically.
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            catch (Exception atomicFailure)
            {
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            restrictAccess(target);
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Unable to protect and save device credential", ex);
        }
    }

    // Protects or unprotects the payload with Windows DPAPI (current user scope) via PowerShell.
    private String runPowerShell(boolean encrypt, String payload) throws Exception
    {
        String command;
        if (encrypt)
        {
            command = "Add-Type -AssemblyName System.Security;"
                    + "$s=[Console]::In.ReadToEnd();"
                    + "$b=[Text.Encoding]::UTF8.GetBytes($s);"
                    + "$p=[Security.Cryptography.ProtectedData]::Protect($b,$null,[Security.Cryptography.DataProtectionScope]::CurrentUser);"
                    + "[Console]::Out.Write([Convert]::ToBase64String($p))";
        }
        else
        {
            command = "Add-Type -AssemblyName System.Security;"
                    + "$s=[Console]::In.ReadToEnd();"
                    + "$b=[Convert]::FromBase64String($s);"
                    + "$p=[Security.Cryptography.ProtectedData]::Unprotect($b,$null,[Security.Cryptography.DataProtectionScope]::CurrentUser);"
                    + "[Console]::Out.Write([Text.Encoding]::UTF8.GetString($p))";
        }
        // The payload goes over standard input rather than the command line; stderr is merged into
        // stdout, so only the exit code tells an error message from a result.
        Process p = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-Command", command).redirectErrorStream(true).start();
        OutputStream stdin = p.getOutputStream();
        try
        {
            stdin.write(payload.getBytes(StandardCharsets.UTF_8));
            stdin.flush();
        }
        finally
        {
            stdin.close();
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        InputStream stdout = p.getInputStream();
        // stdout is drained to end of stream before waiting, so the child cannot stall on a full
        // pipe; the ten second limit starts only after output ends.
        while ((read = stdout.read(buffer)) >= 0)
        {
            if (read > 0) output.write(buffer, 0, read);
        }
        if (!p.waitFor(10, TimeUnit.SECONDS))
        {
            p.destroyForcibly();
            throw new IllegalStateException("Windows credential protection timed out.");
        }
        String value = new String(output.toByteArray(), StandardCharsets.UTF_8).trim();
        // A nonzero exit or blank output throws, which load's catch turns into an empty
        // credential.
        if (p.exitValue() != 0 || value.isEmpty()) throw new IllegalStateException("Windows credential protection failed.");
        return value;
    }

    private void restrictAccess(File file)
    {
        if (!isWindows()) return;
        try
        {
            String user = System.getProperty("user.name");
            // icacls removes inherited entries and replaces grants with full control for the
            // current user name; launch failures are ignored and the wait result is discarded.
            new ProcessBuilder(
                    "cmd",
                    "/c",
                    "icacls",
                    file.getAbsolutePath(),
                    "/inheritance:r",
                    "/grant:r",
                    user + ":F"
            ).start().waitFor(10, TimeUnit.SECONDS);
        }
        catch (Exception ignored)
        {
        }
    }

    private static boolean isWindows()
    {
        // A case-insensitive substring test on os.name; a missing property gives the empty string
        // and false.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }
}
