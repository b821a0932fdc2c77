/*
 * Checks UpdateManager against builds that the StandInServer publishes. A jar put in the server's
 * updates folder makes the manifest offer version 1.0.1. prepareUpdate must download, verify and
 * stage that jar, and must refuse with SecurityException a manifest marked unavailable, one with a
 * changed version, and a file changed after signing. user.home points at a temporary folder for
 * the whole class and is set back afterwards.
 */
package com.fendetra.remotedesktop.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** UpdateManager on builds that the stand-in publishes, on random ports. */
class UpdateManagerTest {
    private static String savedHome;

    @TempDir
    static Path home;

    @BeforeAll
    static void useTemporaryHome() {
        // Kept so restoreHome can put back the real home folder after all tests.
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", savedHome);
    }

    @Test
    void publishedBuildIsVerifiedAndStagedAndTamperingIsRefused() throws Exception {
        RemoteServerClient client = StandInFixture.client();
        // No jar has been published yet, so nothing is offered for the current version.
        assertFalse("true".equals(client.fetchUpdateManifest(RemoteSessionController.APP_VERSION).get("available")));
        File published = new File(StandInFixture.server().updatesFolder(), "fendetra-remote-desktop-1.0.1.jar");
        byte[] build = "new build".getBytes(StandardCharsets.UTF_8);
        Files.write(published.toPath(), build);
        AppDataPaths profile = new AppDataPaths("updates");
        UpdateManager manager = new UpdateManager(profile, new ActivityLogger(profile));
        // The finally block deletes the published jar even when an assertion fails, so later
        // manifests offer no update.
        try {
            Map<String, String> manifest = client.fetchUpdateManifest(RemoteSessionController.APP_VERSION);
            assertEquals("1.0.1", manifest.get("latestVersion"));
            // A client that already runs 1.0.1 is offered nothing.
            assertFalse("true".equals(client.fetchUpdateManifest("1.0.1").get("available")), "nothing newer than 1.0.1");

            UpdateManager.PreparedUpdate prepared = manager.prepareUpdate(manifest);
            assertEquals("1.0.1", prepared.version);
            assertFalse(prepared.installer || prepared.mandatory);
            // The staged file holds exactly the bytes that were published.
            assertArrayEquals(build, Files.readAllBytes(prepared.file.toPath()));

            // A manifest that offers no update is not signature-checked, so nothing is fetched for it.
            Map<String, String> unavailable = new HashMap<String, String>(manifest);
            unavailable.put("available", "false");
            assertThrows(SecurityException.class, () -> manager.prepareUpdate(unavailable));

            Map<String, String> tampered = new HashMap<String, String>(manifest);
            // Changing a signed field makes the signature check fail.
            tampered.put("latestVersion", "1.0.2");
            assertThrows(SecurityException.class, () -> manager.prepareUpdate(tampered));

            // The file changes after the manifest was signed: its SHA-256 no longer matches.
            Files.write(published.toPath(), "other build".getBytes(StandardCharsets.UTF_8));
            SecurityException hash = assertThrows(SecurityException.class, () -> manager.prepareUpdate(manifest));
            assertTrue(hash.getMessage().contains("SHA-256"));
            // The part-downloaded file of the refused build must not be left behind.
            assertFalse(new File(prepared.file.getPath() + ".download").exists(), "the refused download is deleted");
        } finally {
            Files.delete(published.toPath());
        }
    }
}
