/*
 * Checks ConnectionBanner's two gates. isValid needs enabled set, a mode that is neither null nor
 * off, and either a non-blank title or some html. isEnabled needs enabled, and is cleared again
 * once promotionsEnabled is false.
 */
package com.fendetra.remotedesktop.app;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConnectionBannerTest {
    @Test
    void validNeedsEnabledModeAndContent() {
        ConnectionBanner banner = new ConnectionBanner();
        banner.enabled = true;
        banner.mode = "CUSTOM_HTML";
        banner.title = "Maintenance tonight";
        assertTrue(banner.isValid());

        // Surrounding spaces and lower case still make the mode count as off.
        banner.mode = " off ";
        assertFalse(banner.isValid());
        banner.mode = null;
        assertFalse(banner.isValid());

        banner.mode = "ALERT";
        // A blank title counts as no content, so html alone must be enough for a valid banner.
        banner.title = " ";
        banner.html = null;
        assertFalse(banner.isValid());
        banner.html = "<p>Body only</p>";
        assertTrue(banner.isValid());

        banner.enabled = false;
        assertFalse(banner.isValid());
    }

    @Test
    void enabledNeedsBannerAndPromotions() {
        ConnectionBanner banner = new ConnectionBanner();
        assertFalse(banner.isEnabled());
        banner.enabled = true;
        assertTrue(banner.isEnabled());
        banner.promotionsEnabled = false;
        assertFalse(banner.isEnabled());
    }
}
