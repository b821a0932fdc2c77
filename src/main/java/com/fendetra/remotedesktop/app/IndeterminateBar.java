/*
 * Animates an indeterminate progress bar. A Swing timer firing every 24 ms nudges a position back
 * and forth between 0 and 1 and repaints, and paintComponent maps that position onto a rounded
 * track. The animation runs only while the component is displayable and visible: addNotify,
 * removeNotify and setVisible start and stop the timer to match.
 */
package com.fendetra.remotedesktop.app;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.Timer;

public final class IndeterminateBar extends JComponent {
    /**
     * Fraction of the segment's travel along the track, kept within 0.0 to 1.0; direction is +1 or
     * -1.
     */
    private double position;
    private double direction = 1;
    private final Timer timer;

    public IndeterminateBar() {
        setOpaque(false);
        setPreferredSize(new Dimension(320, 18));
        setMinimumSize(new Dimension(180, 18));
        // The timer is created stopped; addNotify or setVisible starts it. Coalescing merges
        // queued ticks when the event thread lags.
        timer = new Timer(24, event -> step());
        timer.setCoalesce(true);
    }

    // Moves the segment back and forth between both ends of the track.
    private void step() {
        // At 0.018 per tick, one sweep takes about 56 ticks, roughly 1.3 s. Clamping at each end
        // keeps the segment from overshooting the track.
        position += direction * 0.018;
        if (position >= 1.0) {
            position = 1.0;
            direction = -1;
        } else if (position <= 0.0) {
            position = 0.0;
            direction = 1;
        }
        repaint();
    }

    public void start() {
        if (!timer.isRunning()) {
            timer.start();
        }
    }

    public void stop() {
        timer.stop();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // A component that is added while hidden starts animating later, from setVisible.
        if (isVisible()) {
            start();
        }
    }

    @Override
    public void removeNotify() {
        // The timer stops before detaching, so it no longer repaints a removed component.
        stop();
        super.removeNotify();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible && isDisplayable()) {
            start();
        } else if (!visible) {
            stop();
        }
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        // Drawing on a copy keeps the hint and composite changes off the caller's Graphics, and
        // finally disposes the copy.
        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int width = getWidth();
            int height = getHeight();
            if (width <= 8 || height <= 4) {
                return;
            }
            // Bar height is clamped to 6..8; for example, a height of 18 gives 8, with top at 5.
            int barHeight = Math.max(6, Math.min(8, height - 6));
            int top = (height - barHeight) / 2;
            int left = 2;
            int trackWidth = width - 4;
            int arc = barHeight;

            g2.setColor(new Color(222, 228, 238));
            g2.fillRoundRect(left, top, trackWidth, barHeight, arc, arc);
            g2.setColor(new Color(199, 208, 222));
            g2.drawRoundRect(left, top, trackWidth - 1, barHeight - 1, arc, arc);

            // For example, a 316 px track gives a 63 px segment and 253 px of travel, so a
            // position of 0.5 puts x at 2 + 127 = 129.
            int segmentWidth = Math.max(38, (int) Math.round(trackWidth * 0.20));
            int travel = Math.max(1, trackWidth - segmentWidth);
            int x = left + (int) Math.round(position * travel);
            int glowPad = Math.max(14, segmentWidth / 3);

            // A faint 16% halo, wider and taller than the segment, is clipped at the left edge and
            // capped at the track width.
            g2.setComposite(AlphaComposite.SrcOver.derive(0.16f));
            g2.setColor(Theme.accent);
            g2.fillRoundRect(Math.max(left, x - glowPad), top - 4,
                    Math.min(trackWidth, segmentWidth + glowPad * 2), barHeight + 8, barHeight + 8, barHeight + 8);

            // Full opacity is restored for the base, the brighter centred core and the pale
            // highlight.
            g2.setComposite(AlphaComposite.SrcOver);
            int inset = Math.max(1, segmentWidth / 3);
            g2.setColor(new Color(39, 121, 242, 150));
            g2.fillRoundRect(x, top, segmentWidth, barHeight, arc, arc);
            g2.setColor(new Color(82, 164, 255, 220));
            g2.fillRoundRect(x + inset / 2, top, Math.max(2, segmentWidth - inset), barHeight, arc, arc);
            g2.setColor(new Color(225, 243, 255));
            int highlightWidth = Math.max(8, segmentWidth / 4);
            g2.fillRoundRect(x + (segmentWidth - highlightWidth) / 2, top + 1, highlightWidth, Math.max(2, barHeight - 2), arc, arc);
        } finally {
            g2.dispose();
        }
    }
}
