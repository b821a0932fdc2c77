/*
 * Shows a dismissible notice strip whose HTML body, colours and optional action button come from a
 * ConnectionBanner passed to showNotice. The panel starts hidden; showNotice fills and reveals it,
 * and clear (also wired to the close button) empties and hides it. Incoming HTML passes through
 * sanitizeHtml, and the title through escapeHtml, before reaching the editor pane. The notice
 * field holds the banner currently shown, and the action button forwards it to the settings
 * listener.
 */
package com.fendetra.remotedesktop.app;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

final class AlertBanner extends JPanel {
        private final JEditorPane htmlPane = new JEditorPane();
        private final JButton actionButton = new JButton("");
        private final JButton closeButton = new JButton("×");
        /**
         * May be null; the action button then does nothing.
         */
        private final MainDialog.SettingsListener listener;
        /**
         * Banner currently displayed, or null once cleared; read at click time by the action
         * button.
         */
        private ConnectionBanner notice;

        AlertBanner(MainDialog.SettingsListener listener) {
            super(new BorderLayout(8, 0));
            this.listener = listener;
            setOpaque(true);
            setBackground(new Color(248, 251, 255));
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(114, 171, 239), 1),
                    BorderFactory.createEmptyBorder(7, 10, 7, 10)));
            htmlPane.setContentType("text/html");
            htmlPane.setEditable(false);
            htmlPane.setOpaque(false);
            // Makes the pane honour its Swing font instead of the HTML renderer's default.
            htmlPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
            htmlPane.setFont(new Font("Segoe UI", Font.PLAIN, 12));
            htmlPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            add(htmlPane, BorderLayout.CENTER);
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
            buttons.setOpaque(false);
            Theme.styleButton(actionButton);
            actionButton.setFocusPainted(false);
            actionButton.setVisible(false);
            actionButton.addActionListener(event -> {
                // Reads the field at click time, so a click after clear() sends nothing.
                ConnectionBanner current = this.notice;
                if (current != null && listener != null) listener.onSettingsChanged(current);
            });
            closeButton.setFocusable(false);
            closeButton.setToolTipText("Close");
            closeButton.setMargin(new Insets(2, 7, 2, 7));
            closeButton.addActionListener(event -> clear());
            buttons.add(actionButton);
            buttons.add(closeButton);
            add(buttons, BorderLayout.EAST);
            setPreferredSize(new Dimension(660, 82));
            setVisible(false);
        }

        void setCloseVisible(boolean visible) {
            closeButton.setVisible(visible);
        }

        /**
         * An invalid or null banner clears the strip instead of showing stale content.
         */
        void showNotice(ConnectionBanner banner) {
            if (banner == null || !banner.isValid()) {
                clear();
                return;
            }
            this.notice = banner;
            // Mode is trimmed and upper-cased, so " alert " becomes "ALERT" and gets the amber
            // colours; null or any other mode keeps the blue defaults.
            String severity = banner.mode == null ? "CUSTOM_HTML" : banner.mode.trim().toUpperCase(Locale.ENGLISH);
            Color border = "ALERT".equals(severity) ? new Color(236, 183, 66) : new Color(114, 171, 239);
            Color background = "ALERT".equals(severity) ? new Color(255, 249, 232) : new Color(248, 251, 255);
            setBackground(background);
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(border, 1),
                    BorderFactory.createEmptyBorder(7, 10, 7, 10)));

            StringBuilder html = new StringBuilder();
            html.append("<html><body style='font-family:Segoe UI,Arial,sans-serif;font-size:11px;color:#17345f;margin:0;padding:0;'>");
            // A blank title adds no bold line or break.
            if (banner.title != null && !banner.title.trim().isEmpty()) {
                html.append("<b>").append(escapeHtml(banner.title)).append("</b><br>");
            }
            html.append(sanitizeHtml(banner.html));
            html.append("</body></html>");
            htmlPane.setText(html.toString());
            // Keeps the view scrolled to the start of the new text.
            htmlPane.setCaretPosition(0);
            boolean showAction = banner.ctaLabel != null
                    && !banner.ctaLabel.trim().isEmpty()
                    && banner.ctaUrl != null
                    && banner.ctaUrl.toLowerCase(Locale.ENGLISH).startsWith("https://");
            actionButton.setText(showAction ? banner.ctaLabel.trim() : "");
            actionButton.setVisible(showAction);
            setVisible(true);
            // Visibility and button changes alter layout, so the parent must re-lay out.
            revalidate();
            repaint();
        }

        void clear() {
            notice = null;
            htmlPane.setText("");
            actionButton.setVisible(false);
            setVisible(false);
            revalidate();
            repaint();
        }

        /**
         * Null becomes empty, and input is capped at 12000 characters before the regex passes run.
         */
        private String sanitizeHtml(String html) {
            String sanitized = html == null ? "" : html;
            if (sanitized.length() > 12000) {
                sanitized = sanitized.substring(0, 12000);
            }
            // Removes listed elements together with their content, matching the closing tag by
            // backreference, case-insensitive and across lines.
            sanitized = sanitized.replaceAll("(?is)<\\s*(script|iframe|object|embed|form|style|svg|math|video|audio)[^>]*>.*?<\\s*/\\s*\\1\\s*>", "");
            // Then drops any remaining opening or self-closing tags of these names, including form
            // controls and head elements.
            sanitized = sanitized.replaceAll("(?is)<\\s*(script|iframe|object|embed|form|input|button|select|textarea|meta|link|base|style|svg|math|video|audio)[^>]*?/?>", "");
            // Strips event-handler attributes such as onclick, whether double-quoted,
            // single-quoted or unquoted.
            sanitized = sanitized.replaceAll("(?is)\\s+on[a-z0-9_-]+\\s*=\\s*(\\\"[^\\\"]*\\\"|'[^']*'|[^\\s>]+)", "");
            // Inline styles are removed, so only the body style set in showNotice applies.
            sanitized = sanitized.replaceAll("(?is)\\s+style\\s*=\\s*(\\\"[^\\\"]*\\\"|'[^']*'|[^\\s>]+)", "");
            sanitized = sanitized.replaceAll("(?is)(href|src)\\s*=\\s*([\\\"'])\\s*(?!https://)[^\\\"']*\\2", "");
            return sanitized;
        }

        /**
         * Ampersand is replaced first so the entities added afterwards are not escaped twice.
         */
        private String escapeHtml(String text) {
            return text == null ? "" : text
                    .replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;");
        }
    }
