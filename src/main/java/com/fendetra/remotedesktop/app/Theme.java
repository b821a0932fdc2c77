/*
 * Holds the application's colour palette and static helpers that apply it. applyTheme sets the
 * look and feel and global UI defaults, and must run before components are built, as main does;
 * createIcon produces the window icon from a bundled image or a drawn fallback; the two style
 * helpers give individual buttons and components the shared colours and borders.
 */
package com.fendetra.remotedesktop.app;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Enumeration;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public final class Theme {
    public static final Color accent = new Color(20, 86, 190);
    public static final Color accentDark = new Color(14, 62, 138);
    public static final Color background = new Color(248, 250, 253);
    public static final Color white = Color.WHITE;
    public static final Color text = new Color(31, 41, 55);
    public static final Color muted = new Color(99, 115, 129);

    private Theme() {
    }

    /**
     * Nimbus is chosen only if installed; if setting it throws, the system look and feel is tried,
     * and failures there are ignored.
     */
    public static void applyTheme() {
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (Exception ignored) {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ignored2) {
            }
        }
        FontUIResource font = new FontUIResource(new Font("Segoe UI", Font.PLAIN, 13));
        Enumeration<Object> keys = UIManager.getDefaults().keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = UIManager.get(key);
            // Only UI-resource fonts are replaced, so every default font becomes Segoe UI 13 while
            // explicitly set fonts are untouched.
            if (value instanceof FontUIResource) {
                UIManager.put(key, font);
            }
        }
        UIManager.put("control", white);
        UIManager.put("info", white);
        // These keys are Nimbus palette entries that drive its derived colours.
        UIManager.put("nimbusBase", accentDark);
        UIManager.put("nimbusBlueGrey", new Color(220, 226, 235));
        UIManager.put("nimbusLightBackground", white);
        UIManager.put("text", text);
    }


    /**
     * Sizes below 16 are raised to 16, e.g. 8 gives a 16×16 image.
     */
    public static BufferedImage createIcon(int size) {
        int safe = Math.max(16, size);
        try (InputStream input = Theme.class.getResourceAsStream("/fendetra-z-only.png")) {
            if (input != null) {
                BufferedImage source = ImageIO.read(input);
                if (source != null) {
                    BufferedImage image = new BufferedImage(safe, safe, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = image.createGraphics();
                    try {
                        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        // Scales the whole source image to fill the square.
                        g.drawImage(source, 0, 0, safe, safe, null);
                    } finally {
                        g.dispose();
                    }
                    return image;
                }
            }
        } catch (Exception ignored) {
        }
        BufferedImage image = new BufferedImage(safe, safe, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Corner arc is a quarter of the size, at least 5: 32 gives 8, 16 gives 5.
            int radius = Math.max(5, safe / 4);
            g.setColor(accent);
            g.fillRoundRect(0, 0, safe - 1, safe - 1, radius, radius);
            g.setColor(Color.WHITE);
            // Glyph is about two thirds of the size, at least 11: 32 gives round(21.44)=21, 16
            // gives 11.
            int fontSize = Math.max(11, (int) Math.round(safe * 0.67));
            g.setFont(new Font("Segoe UI", Font.BOLD, fontSize));
            String label = "Z";
            // Centres the letter horizontally using its measured width.
            int x = (safe - g.getFontMetrics().stringWidth(label)) / 2;
            // Centres the line box vertically, then lifts the baseline one pixel.
            int baseline = (safe - g.getFontMetrics().getHeight()) / 2 + g.getFontMetrics().getAscent() - 1;
            g.drawString(label, x, baseline);
        } finally {
            g.dispose();
        }
        return image;
    }

    public static void styleButton(AbstractButton button) {
        if (button == null) return;
        // Derives bold from the button's current font, keeping its family and size.
        button.setFont(button.getFont().deriveFont(Font.BOLD));
        button.setBackground(accent);
        button.setForeground(Color.WHITE);
        button.setFocusPainted(false);
    }

    public static void styleComponent(JComponent component) {
        if (component == null) return;
        component.setBackground(white);
        component.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(221, 227, 235)),
                BorderFactory.createEmptyBorder(7, 7, 7, 7)));
    }
}
