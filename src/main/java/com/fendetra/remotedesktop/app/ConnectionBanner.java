/*
 * Holds one banner notice together with the settings for where and how long it shows, which
 * MainWindow reads. isValid needs an enabled, non-OFF mode and some title or HTML text, while
 * isEnabled also requires promotionsEnabled and ignores mode.
 */
package com.fendetra.remotedesktop.app;

public final class ConnectionBanner {
    public boolean enabled;
    public String mode;
    public String title;
    public String html;
    public long updatedAt;
    public String campaignId;
    public String frequency;
    public int priority;
    public String ctaLabel;
    public String ctaUrl;
    public boolean promotionsEnabled = true;
    public boolean mainWindowBanner = true;
    public boolean sessionOverlay = true;
    public int overlayDelayMillis = 2500;
    public int overlayDurationMillis = 5000;
    public boolean showInFullScreen = true;
    public int maxOverlayPerSession = 1;
    public boolean allowUserClose = true;
    public long promotionSettingsUpdatedAt;

    public boolean isValid() {
        // mode is trimmed and compared ignoring case, so " off " also fails, and a null mode
        // counts as off.
        if (!enabled || mode == null || "OFF".equalsIgnoreCase(mode.trim())) {
            return false;
        }
        return (title != null && !title.trim().isEmpty())
                || (html != null && !html.trim().isEmpty());
    }

    public boolean isEnabled() {
        return enabled && promotionsEnabled;
    }
}
