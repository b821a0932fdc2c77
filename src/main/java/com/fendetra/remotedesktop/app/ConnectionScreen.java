/*
 * Swing panel shown while a remote desktop connection is being set up, with a progress bar, a
 * four-stage step indicator, status text, buttons, and an optional notice card. The caller first
 * calls showConnecting. It then calls setStatus as messages arrive and ends with either showReady
 * or showFailure. setStatus passes each message to ProgressStep, which gives a target percentage
 * and a stage. A Swing timer then eases the bar toward that target, so it moves in steps rather
 * than jumping. showNotice and hideNotice toggle the notice card, whose button hands the stored
 * notice to the settings listener. Both the easing timer and the bar's shimmer timer start in
 * their constructors and run until stopAnimations is called.
 */
package com.fendetra.remotedesktop.app;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A single-column GridBag panel that stacks nine rows: logo, notice card, title, remote ID,
 * status, progress row, step indicator, buttons and footer. It is non-opaque, so its own
 * paintComponent supplies the background.
 */
final class ConnectionScreen extends JPanel {
    private static final Color NAVY = new Color(14, 38, 78);
    private static final Color BLUE = new Color(17, 105, 238);
    private static final Color CYAN = new Color(28, 185, 247);
    private static final Color PALE_BLUE = new Color(220, 228, 239);
    private static final Color ICE = new Color(239, 247, 255);
    private static final Color SLATE = new Color(124, 145, 177);

    private final Logo logo = new Logo();
    private final Card card = new Card();
    private final JEditorPane detailsPane = new JEditorPane();
    /**
     * Starts with empty text; showNotice sets its label for each notice.
     */
    private final ActionButton actionButton = ActionButton.createSmall("");
    /**
     * Null when the no-argument constructor is used; clicks on the action button then do nothing.
     */
    private final MainDialog.SettingsListener listener;
    /**
     * Set only by showNotice for a valid notice and cleared by hideNotice; this is the object the
     * action button forwards to the listener.
     */
    private ConnectionBanner pendingNotice;

    private final JLabel titleLabel = new JLabel("Connecting securely", SwingConstants.CENTER);
    private final JLabel remoteIdLabel = new JLabel("Remote ID:", SwingConstants.CENTER);
    private final JLabel statusLabel = new JLabel("Preparing secure connection...", SwingConstants.CENTER);
    private final ProgressBar progressBar = new ProgressBar();
    private final JLabel percentLabel = new JLabel("0%", SwingConstants.LEFT);
    private final StepIndicator stepIndicator = new StepIndicator();
    private final ActionButton cancelButton = ActionButton.createSecondary("Cancel");
    private final ActionButton retryButton = ActionButton.createPrimary("Retry Connection");
    private final ActionButton closeButton = ActionButton.createSecondary("Close");
    private final JLabel footerLeft = new JLabel("\u2713  End-to-end encrypted connection");
    private final JLabel footerRight = new JLabel("V E L D A R   •   SECURE  •  SIMPLE  •  RELIABLE", SwingConstants.RIGHT);

    /**
     * Both runnables are copied to a local before the null check, so a click with no action set
     * only updates the UI.
     */
    private Runnable cancelAction;
    private Runnable retryAction;
    /**
     * The percentage the easing timer moves toward. setStatus raises it but never sets it below
     * the bar's current value, and showFailure pins it to the current value so the bar stops where
     * it is.
     */
    private int targetPercent = 8;
    private final Timer animationTimer;

    ConnectionScreen() {
        this(null);
    }

    ConnectionScreen(MainDialog.SettingsListener listener) {
        super(new GridBagLayout());
        this.listener = listener;
        setOpaque(false);
        setPreferredSize(new Dimension(720, 500));
        setBorder(BorderFactory.createEmptyBorder(14, 10, 12, 10));
        buildLayout();
        // Every 28 ms the bar advances by a tenth of the remaining gap, with a minimum of 1, and
        // Math.min keeps it from overshooting. Example: from 4 toward 46 the step is 4, giving 8,
        // then (46-8)/10 = 3, giving 11, and near the end it moves 1 at a time. When the target is
        // below the current value nothing moves, so the timer never lowers the bar.
        animationTimer = new Timer(28, e -> {
            int current = progressBar.getPercent();
            if (current < targetPercent) {
                int step = Math.max(1, (targetPercent - current) / 10);
                progressBar.setPercent(Math.min(targetPercent, current + step));
                percentLabel.setText(progressBar.getPercent() + "%");
            }
        });
        animationTimer.start();
    }

    private void buildLayout() {
        GridBagConstraints g = new GridBagConstraints();
        // One constraints object is reused for every row. Only gridy and insets change per add, so
        // the x, weight and fill set here apply to all rows.
        g.gridx = 0; g.weightx = 1.0; g.fill = GridBagConstraints.HORIZONTAL;

        g.gridy = 0; g.insets = new Insets(0, 20, 2, 20);
        add(logo, g);

        // These colours match Card's built-in defaults. showNotice overwrites them per notice
        // type.
        card.setColors(new Color(248, 251, 255), new Color(188, 210, 238));
        detailsPane.setContentType("text/html");
        detailsPane.setEditable(false);
        detailsPane.setOpaque(false);
        // Makes the HTML view use the component's font and colour when the markup does not set its
        // own.
        detailsPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        detailsPane.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        detailsPane.setBorder(BorderFactory.createEmptyBorder(10, 14, 4, 14));
        card.add(detailsPane, BorderLayout.CENTER);
        actionButton.setVisible(false);
        // Both checks are needed: the listener may be null, and after hideNotice there is no
        // notice to send.
        actionButton.addActionListener(e -> {
            if (listener != null && pendingNotice != null) {
                listener.onSettingsChanged(pendingNotice);
            }
        });
        JPanel cardFooter = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 4));
        cardFooter.setOpaque(false);
        cardFooter.setBorder(BorderFactory.createEmptyBorder(0, 12, 8, 12));
        cardFooter.add(actionButton);
        card.add(cardFooter, BorderLayout.SOUTH);
        // A fixed preferred height keeps the card's size independent of how long the notice HTML
        // is. The card stays hidden until showNotice.
        card.setPreferredSize(new Dimension(680, 112));
        card.setVisible(false);
        g.gridy = 1; g.insets = new Insets(0, 26, 8, 26);
        add(card, g);

        titleLabel.setFont(new Font("Segoe UI", Font.BOLD, 30));
        titleLabel.setForeground(NAVY);
        g.gridy = 2; g.insets = new Insets(2, 10, 0, 10);
        add(titleLabel, g);

        remoteIdLabel.setFont(new Font("Segoe UI", Font.BOLD, 17));
        remoteIdLabel.setForeground(new Color(93, 117, 154));
        g.gridy = 3; g.insets = new Insets(2, 10, 0, 10);
        add(remoteIdLabel, g);

        statusLabel.setFont(new Font("Segoe UI", Font.PLAIN, 15));
        statusLabel.setForeground(new Color(102, 126, 160));
        g.gridy = 4; g.insets = new Insets(3, 10, 12, 10);
        add(statusLabel, g);

        JPanel progressRow = new JPanel(new GridBagLayout());
        progressRow.setOpaque(false);
        GridBagConstraints row = new GridBagConstraints();
        row.gridy = 0; row.gridx = 0; row.weightx = 1.0; row.fill = GridBagConstraints.HORIZONTAL; row.insets = new Insets(0, 0, 0, 10);
        progressRow.add(progressBar, row);
        percentLabel.setFont(new Font("Segoe UI", Font.BOLD, 18));
        percentLabel.setForeground(BLUE);
        // A fixed width keeps the bar the same length whether the label reads "4%" or "100%".
        percentLabel.setPreferredSize(new Dimension(52, 28));
        row.gridx = 1; row.weightx = 0; row.fill = GridBagConstraints.NONE; row.insets = new Insets(0, 0, 0, 0);
        progressRow.add(percentLabel, row);
        g.gridy = 5; g.insets = new Insets(0, 30, 14, 30);
        add(progressRow, g);

        g.gridy = 6; g.insets = new Insets(0, 30, 14, 30);
        add(stepIndicator, g);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 0));
        actions.setOpaque(false);
        Dimension buttonSize = new Dimension(230, 46);
        cancelButton.setPreferredSize(buttonSize);
        retryButton.setPreferredSize(buttonSize);
        closeButton.setPreferredSize(buttonSize);
        // Retry and Close start hidden; showFailure swaps them in for Cancel, and showConnecting
        // swaps back.
        retryButton.setVisible(false);
        closeButton.setVisible(false);
        actions.add(cancelButton);
        actions.add(retryButton);
        actions.add(closeButton);
        // The button is disabled at once so repeated clicks cannot run cancelAction twice.
        // "Cancelling connection..." matches no earlier ProgressStep branch, so it reaches the
        // "cancel" branch: target at least 50, stage 1.
        cancelButton.addActionListener(e -> {
            cancelButton.setEnabled(false);
            setStatus("Cancelling connection...");
            Runnable r = cancelAction;
            if (r != null) r.run();
        });
        retryButton.addActionListener(e -> { Runnable r = retryAction; if (r != null) r.run(); });
        // Hides the enclosing window rather than disposing it. If the panel is not in a window,
        // nothing happens.
        closeButton.addActionListener(e -> {
            Window w = SwingUtilities.getWindowAncestor(this);
            if (w != null) w.setVisible(false);
        });
        g.gridy = 7; g.insets = new Insets(0, 10, 12, 10);
        add(actions, g);

        JPanel footer = new JPanel(new BorderLayout());
        footer.setOpaque(false);
        footerLeft.setForeground(new Color(113, 136, 168));
        footerLeft.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        footerRight.setForeground(new Color(67, 119, 206));
        footerRight.setFont(new Font("Segoe UI", Font.BOLD, 11));
        footer.add(footerLeft, BorderLayout.WEST);
        footer.add(footerRight, BorderLayout.EAST);
        g.gridy = 8; g.insets = new Insets(0, 0, 0, 0);
        add(footer, g);
    }

    /**
     * Resets every part of the screen for a new attempt. The bar is set directly to 4 before
     * setStatus runs, so the new target is computed from 4 and not from the previous attempt's
     * value. Example: a null status becomes "Preparing secure connection...", which matches no
     * keyword branch and gives target 12, stage 0. retryAction is cleared so the previous
     * failure's retry is not kept.
     */
    void showConnecting(String remoteId, String status, Runnable onCancel) {
        cancelAction = onCancel;
        retryAction = null;
        titleLabel.setText("Connecting securely");
        titleLabel.setForeground(NAVY);
        remoteIdLabel.setText("Remote ID: " + (remoteId == null ? "" : remoteId));
        statusLabel.setForeground(new Color(102, 126, 160));
        cancelButton.setVisible(true);
        cancelButton.setEnabled(true);
        retryButton.setVisible(false);
        closeButton.setVisible(false);
        // Removes any notice left over from an earlier attempt.
        hideNotice();
        progressBar.setPercent(4);
        percentLabel.setText("4%");
        stepIndicator.setStep(0);
        setStatus(status == null ? "Preparing secure connection..." : status);
    }

    void showNotice(ConnectionBanner notice) {
        // A null or invalid notice hides the card instead of showing it.
        if (notice == null || !notice.isValid()) {
            hideNotice();
            return;
        }
        pendingNotice = notice;
        // The mode is trimmed and upper-cased, and a null mode counts as "CUSTOM_HTML". Only
        // "ALERT" gets amber colours; every other value gets the blue ones.
        String type = notice.mode == null ? "CUSTOM_HTML" : notice.mode.trim().toUpperCase(Locale.ENGLISH);
        Color border = "ALERT".equals(type) ? new Color(236, 183, 66) : new Color(114, 171, 239);
        Color fill = "ALERT".equals(type) ? new Color(255, 249, 232) : new Color(248, 251, 255);
        card.setColors(fill, border);
        StringBuilder html = new StringBuilder();
        html.append("<html><body style='font-family:Segoe UI,Arial,sans-serif;font-size:12px;color:#17345f;margin:0;padding:0;'>");
        // A title that is blank after trimming is left out. Otherwise it is escaped and shown in
        // bold above the body.
        if (notice.title != null && !notice.title.trim().isEmpty()) {
            html.append("<b>").append(escapeHtml(notice.title)).append("</b><br>");
        }
        html.append(sanitizeHtml(notice.html)).append("</body></html>");
        detailsPane.setText(html.toString());
        detailsPane.setCaretPosition(0);
        // The action button is only offered for a labelled https link.
        boolean hasAction = notice.ctaLabel != null && !notice.ctaLabel.trim().isEmpty()
                && notice.ctaUrl != null && notice.ctaUrl.toLowerCase(Locale.ENGLISH).startsWith("https://");
        // The label is trimmed here, but the blank check above also used a trimmed copy, so a
        // label of only spaces never shows the button.
        actionButton.setText(hasAction ? notice.ctaLabel.trim() : "");
        actionButton.setVisible(hasAction);
        card.setVisible(true);
        // Showing the card changes the panel's row heights, so layout must be recomputed and not
        // just repainted.
        revalidate();
        repaint();
    }

    /**
     * Also clears pendingNotice, so the hidden action button has nothing left to forward.
     */
    void hideNotice() {
        pendingNotice = null;
        detailsPane.setText("");
        actionButton.setVisible(false);
        card.setVisible(false);
        revalidate();
        repaint();
    }

    // Strips active content, event handlers, inline styles and non-https links from notice HTML.
    private String sanitizeHtml(String html) {
        String safe = html == null ? "" : html;
        // Input is cut to 12000 characters before any pattern runs, which bounds the work the
        // regexes do. A null input becomes an empty string.
        if (safe.length() > 12000) safe = safe.substring(0, 12000);
        // The (?is) flags make matching case-insensitive and let "." cross line breaks. The \1
        // backreference ties the closing tag to the opening tag's name, and the lazy .*? stops at
        // the first matching closing tag, so an element and its content are removed together.
        safe = safe.replaceAll("(?is)<\\s*(script|iframe|object|embed|form|style|svg|math|video|audio)[^>]*>.*?<\\s*/\\s*\\1\\s*>", "");
        // Runs after the paired removal and drops any remaining opening or self-closing tags with
        // these names, including void ones such as input or meta that have no closing tag.
        safe = safe.replaceAll("(?is)<\\s*(script|iframe|object|embed|form|input|button|select|textarea|meta|link|base|style|svg|math|video|audio)[^>]*?/?>", "");
        // Removes attributes whose name starts with "on", in any case, along with a double-quoted,
        // single-quoted or unquoted value. The leading whitespace is consumed together with the
        // attribute.
        safe = safe.replaceAll("(?is)\\s+on[a-z0-9_-]+\\s*=\\s*(\\\"[^\\\"]*\\\"|'[^']*'|[^\\s>]+)", "");
        safe = safe.replaceAll("(?is)\\s+style\\s*=\\s*(\\\"[^\\\"]*\\\"|'[^']*'|[^\\s>]+)", "");
        safe = safe.replaceAll("(?is)(href|src)\\s*=\\s*([\\\"'])\\s*(?!https://)[^\\\"']*\\2", "");
        return safe;
    }

    /**
     * Ampersands are replaced first, so the entities added by the later replacements are not
     * escaped again. Example: "a<b & c" becomes "a&lt;b &amp; c".
     */
    private String escapeHtml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    void setRemoteId(String remoteId) {
        // A null ID leaves just "Remote ID: ".
        remoteIdLabel.setText("Remote ID: " + (remoteId == null ? "" : remoteId));
    }

    /**
     * A null status becomes "Connecting...", which has no keyword of its own and falls through to
     * target 12, stage 0.
     */
    void setStatus(String status) {
        String safeStatus = status == null ? "Connecting..." : status;
        statusLabel.setText(safeStatus);
        ProgressStep state = ProgressStep.forMessage(safeStatus);
        // The bar never moves back, but the step indicator follows the message directly. Example:
        // with the bar at 68, "Waiting for approval" maps to 46, so the target stays 68 while the
        // indicator returns to stage 1.
        targetPercent = Math.max(progressBar.getPercent(), state.percent);
        stepIndicator.setStep(state.stage);
        // Restarts the easing timer if stopAnimations had stopped it.
        if (!animationTimer.isRunning()) animationTimer.start();
    }

    /**
     * Stores onRetry even when allowRetry is false; the Retry button is then just hidden. The
     * status goes through formatMessage, unlike setStatus, so any angle brackets show as text. The
     * step indicator is left where it was.
     */
    void showFailure(String status, boolean allowRetry, Runnable onRetry) {
        retryAction = onRetry;
        titleLabel.setText("Connection not completed");
        titleLabel.setForeground(new Color(160, 59, 44));
        statusLabel.setForeground(new Color(160, 59, 44));
        statusLabel.setText(formatMessage(status == null ? "Connection failed." : status));
        // Setting the target to the current value freezes the bar at the point of failure.
        targetPercent = progressBar.getPercent();
        cancelButton.setVisible(false);
        retryButton.setVisible(allowRetry);
        closeButton.setVisible(true);
    }

    /**
     * Jumps straight to 100 instead of easing. The title text and colour are not changed here.
     */
    void showReady() {
        targetPercent = 100;
        stepIndicator.setStep(3);
        progressBar.setPercent(100);
        percentLabel.setText("100%");
        statusLabel.setText("Remote desktop ready");
    }

    /**
     * Stops the easing timer and the bar's shimmer timer, both of which otherwise keep firing from
     * construction onward.
     */
    void stopAnimations() {
        animationTimer.stop();
        progressBar.stop();
    }

    private String formatMessage(String message) {
        // Escaping the angle brackets means a status can never start with "<html>" and be rendered
        // as markup by the label. Texts over 76 characters are wrapped in an HTML block 520 px
        // wide so the label breaks them across lines. Shorter texts stay plain unless something
        // was escaped, which only HTML shows as the original characters.
        String escaped = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        if (escaped.length() > 76) return "<html><div style='text-align:center;width:520px'>" + escaped + "</div></html>";
        // Example: "Timed out" is returned unchanged, and "Failed: a<b" becomes "<html>Failed:
        // a&lt;b</html>".
        return escaped.equals(message) ? message : "<html>" + escaped + "</html>";
    }

    /**
     * Fills white and draws two thick, translucent, round-capped curves as background bands. Their
     * endpoints lie beyond the left and right edges so the rounded caps stay off-screen. The panel
     * is non-opaque, so super.paintComponent does not paint over them.
     */
    @Override protected void paintComponent(Graphics graphics) {
        // Drawing uses a copy so the hints, stroke and colour set here do not carry over to
        // children; the copy is disposed in finally.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setStroke(new BasicStroke(34f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(ICE.getRed(), ICE.getGreen(), ICE.getBlue(), 220));
            CubicCurve2D cloud = new CubicCurve2D.Double(-50, 100, 160, 15, 250, 180, getWidth() + 40, 65);
            g.draw(cloud);
            g.setColor(new Color(232, 244, 255, 180));
            CubicCurve2D lower = new CubicCurve2D.Double(-40, getHeight() - 30, 180, getHeight() - 130,
                    420, getHeight() + 20, getWidth() + 30, getHeight() - 70);
            g.draw(lower);
        } finally { g.dispose(); }
        super.paintComponent(graphics);
    }

    /**
     * A non-opaque rounded panel that paints its own fill and border, so the parent shows through
     * outside the rounded corners.
     */
    private static final class Card extends JPanel {
        private Color fillColor = new Color(248, 251, 255);
        private Color borderColor = new Color(188, 210, 238);

        Card() {
            super(new BorderLayout());
            setOpaque(false);
        }

        void setColors(Color fill, Color border) {
            // Null arguments fall back to the same defaults the fields start with.
            fillColor = fill == null ? new Color(248, 251, 255) : fill;
            borderColor = border == null ? new Color(188, 210, 238) : border;
            repaint();
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The shape is offset by half a pixel and made two pixels smaller than the
                // component, so the 1.2 px border is not clipped at the right and bottom edges.
                int width = Math.max(0, getWidth() - 1);
                int height = Math.max(0, getHeight() - 1);
                RoundRectangle2D shape = new RoundRectangle2D.Float(0.5f, 0.5f, width - 1f, height - 1f, 16, 16);
                g.setColor(fillColor);
                g.fill(shape);
                g.setStroke(new BasicStroke(1.2f));
                g.setColor(borderColor);
                g.draw(shape);
            } finally { g.dispose(); }
            super.paintComponent(graphics);
        }
    }

    /**
     * A button drawn entirely by its own paintComponent. The three factories differ only in
     * colours, corner radius and font size, and the small variant also fixes its size.
     */
    private static final class ActionButton extends JButton {
        private final Color fillColor;
        private final Color hoverColor;
        private final Color pressedColor;
        private final Color textColor;
        private final Color borderColor;
        private final int cornerRadius;
        private boolean hovered;

        static ActionButton createPrimary(String text) {
            return new ActionButton(text, new Color(31, 119, 229), new Color(23, 105, 211),
                    new Color(16, 88, 184), Color.WHITE, new Color(31, 119, 229), 14, 15);
        }

        static ActionButton createSecondary(String text) {
            return new ActionButton(text, Color.WHITE, new Color(245, 249, 255), new Color(232, 241, 252),
                    NAVY, new Color(178, 199, 226), 14, 15);
        }

        static ActionButton createSmall(String text) {
            ActionButton button = new ActionButton(text, new Color(31, 119, 229), new Color(23, 105, 211),
                    new Color(16, 88, 184), Color.WHITE, new Color(31, 119, 229), 12, 13);
            button.setPreferredSize(new Dimension(126, 34));
            return button;
        }

        private ActionButton(String text, Color fill, Color hover, Color pressed, Color textColor,
                             Color borderColor, int cornerRadius, int fontSize) {
            super(text);
            this.fillColor = fill;
            this.hoverColor = hover;
            this.pressedColor = pressed;
            this.textColor = textColor;
            this.borderColor = borderColor;
            this.cornerRadius = cornerRadius;
            setFont(new Font("Segoe UI", Font.BOLD, fontSize));
            setForeground(textColor);
            setOpaque(false);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setMargin(new Insets(0, 16, 0, 16));
            // Hover state comes from this listener rather than from the button model, and each
            // change triggers a repaint.
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hovered = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hovered = false; repaint(); }
            });
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                ButtonModel model = getModel();
                // Pressed takes priority over hover, and hover over the normal fill.
                Color paint = model.isPressed() ? pressedColor : hovered ? hoverColor : fillColor;
                int width = getWidth();
                int height = getHeight();
                // The faint shadow is drawn only when enabled, shifted one pixel right and two
                // down from the face. The face is four pixels shorter than the button to leave
                // room for it.
                if (model.isEnabled()) {
                    g.setColor(new Color(14, 38, 78, 20));
                    g.fillRoundRect(2, 3, Math.max(0, width - 4), Math.max(0, height - 4), cornerRadius, cornerRadius);
                }
                g.setColor(model.isEnabled() ? paint : new Color(231, 236, 243));
                g.fillRoundRect(1, 1, Math.max(0, width - 3), Math.max(0, height - 4), cornerRadius, cornerRadius);
                g.setStroke(new BasicStroke(1.15f));
                g.setColor(model.isEnabled() ? borderColor : new Color(205, 214, 226));
                g.drawRoundRect(1, 1, Math.max(0, width - 3), Math.max(0, height - 4), cornerRadius, cornerRadius);
                // Focus painting is turned off in the constructor, so keyboard focus is shown only
                // by this inner cyan ring.
                if (isFocusOwner()) {
                    g.setStroke(new BasicStroke(2f));
                    g.setColor(new Color(28, 185, 247, 130));
                    g.drawRoundRect(3, 3, Math.max(0, width - 7), Math.max(0, height - 8), cornerRadius - 2, cornerRadius - 2);
                }
            } finally { g.dispose(); }
            // Switches the text to grey when disabled just before the superclass draws the label.
            // Because the content area fill is off, the superclass paints only text and icon over
            // the custom face.
            setForeground(getModel().isEnabled() ? textColor : new Color(139, 153, 174));
            super.paintComponent(graphics);
        }
    }

    // Maps a status message to a target progress percentage and step index.
    private static final class ProgressStep {
        final int percent;
        final int stage;

        ProgressStep(int percent, int stage) {
            this.percent = percent;
            this.stage = stage;
        }

        /**
         * The checks run in order and the first match wins. A message that contains keywords from
         * several branches gets the earliest branch, so reordering these changes the result;
         * "partner ready" is kept out of the first branch so that it reaches its own.
         * Matching ignores case because the text is lower-cased first.
         */
        static ProgressStep forMessage(String message) {
            String text = message == null ? "" : message.toLowerCase();
            // Example: "Partner ready, opening viewer" fails this test because of the "partner
            // ready" exclusion, then matches "opening viewer" in the next branch, giving 82, stage
            // 2.
            if ((text.contains("ready") && !text.contains("partner ready")) || text.contains("first frame received") || text.contains("desktop available")) {
                return new ProgressStep(100, 3);
            }
            if (text.contains("loading first desktop image") || text.contains("loading remote")
                    || text.contains("opening secure remote viewer") || text.contains("opening viewer")) {
                return new ProgressStep(82, 2);
            }
            if (text.contains("secure relay") || text.contains("establishing secure")
                    || text.contains("partner ready") || text.contains("partner approved")) {
                return new ProgressStep(68, 2);
            }
            // "reconnect" is checked before the waiting and server words, so "Reconnecting,
            // waiting for server" gives 58 and not 46 or 26.
            if (text.contains("reconnect")) {
                return new ProgressStep(58, 1);
            }
            // "request" catches a wide range of text. "Sending request to server" stops here at 46
            // and never reaches the "server" branch below.
            if (text.contains("waiting") || text.contains("approval") || text.contains("password accepted")
                    || text.contains("request")) {
                return new ProgressStep(46, 1);
            }
            if (text.contains("contacting") || text.contains("server")) {
                return new ProgressStep(26, 0);
            }
            // This comes late, so "Cancelling request" gives 46 from the branch above. Only cancel
            // messages without earlier keywords get 50.
            if (text.contains("cancel")) {
                return new ProgressStep(50, 1);
            }
            // Any unmatched message, including an empty one, gives 12 at stage 0.
            return new ProgressStep(12, 0);
        }
    }

    /**
     * A pill-shaped bar whose percent is clamped to 0..100, with a glowing knob at the end of the
     * fill. The knob pulses through the shimmer value, which moves between 0 and 1 in steps of
     * 0.025, so one sweep takes 40 ticks of 30 ms, about 1.2 s.
     */
    private static final class ProgressBar extends JPanel {
        private int percent;
        private float shimmer;
        private int direction = 1;
        private final Timer timer;

        ProgressBar() {
            setOpaque(false);
            setPreferredSize(new Dimension(520, 26));
            setMinimumSize(new Dimension(280, 26));
            // The shimmer timer repaints on every tick whether or not the percentage changed; only
            // stop() halts it.
            timer = new Timer(30, e -> {
                shimmer += 0.025f * direction;
                if (shimmer >= 1f) { shimmer = 1f; direction = -1; }
                if (shimmer <= 0f) { shimmer = 0f; direction = 1; }
                repaint();
            });
            timer.start();
        }

        int getPercent() { return percent; }

        void setPercent(int percent) {
            this.percent = Math.max(0, Math.min(100, percent));
            repaint();
        }

        void stop() { timer.stop(); }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The track is always 20 px high and centred vertically, whatever the component's
                // height.
                int height = 20;
                int y = (getHeight() - height) / 2;
                int width = Math.max(1, getWidth());
                RoundRectangle2D track = new RoundRectangle2D.Double(0, y, width, height, height, height);
                g.setColor(PALE_BLUE);
                g.fill(track);
                // The fill is at least one bar-height long so its rounded ends always form a full
                // pill, and at most the track width. Example: on a 520 px track, 3% gives 16 px,
                // which is raised to 20.
                int filled = Math.min(width, Math.max(height, (int) Math.round(width * (percent / 100.0))));
                if (percent > 0) {
                    Color[] colors = {new Color(18, 102, 242), new Color(21, 176, 248), new Color(78, 196, 255)};
                    float[] stops = {0f, 0.58f, 1f};
                    // The gradient spans only the filled length, so the full blue-to-cyan range
                    // appears at every percentage.
                    g.setPaint(new LinearGradientPaint(0, 0, filled, 0, stops, colors));
                    g.fill(new RoundRectangle2D.Double(0, y, filled, height, height, height));
                    // The knob's centre sits 10 px inside the fill's right end, never left of x=8.
                    // Its alpha runs from 120 to 200 as shimmer goes from 0 to 1.
                    int knob = Math.max(8, filled - 10);
                    int pulse = 120 + (int) (80 * shimmer);
                    g.setColor(new Color(255, 255, 255, Math.min(230, pulse)));
                    g.fillOval(knob - 8, y + 2, 16, 16);
                    g.setColor(new Color(57, 162, 255, 85));
                    g.fillOval(knob - 15, y - 5, 30, 30);
                }
            } finally { g.dispose(); }
        }
    }

    /**
     * Draws four labelled circles joined by lines, marking stages before the current one as done
     * and the current one as active.
     */
    private static final class StepIndicator extends JPanel {
        private static final String[] STEP_LABELS = {"Initializing", "Connecting", "Opening viewer", "Ready"};
        private int step;

        StepIndicator() {
            setOpaque(false);
            setPreferredSize(new Dimension(520, 76));
        }

        void setStep(int step) {
            // The stage is clamped to 0..3, so index 3 ("Ready") is the last that can be active.
            this.step = Math.max(0, Math.min(3, step));
            repaint();
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int count = STEP_LABELS.length;
                int margin = 34;
                int y = 25;
                // The circles are spread evenly between fixed 34 px margins. Example: width 520
                // gives span 452 and gap 150 (integer division), so centres fall at 34, 184, 334
                // and 484.
                int span = getWidth() - margin * 2;
                int gap = span / (count - 1);
                int radius = 18;
                for (int i = 0; i < count - 1; i++) {
                    int x1 = margin + i * gap;
                    int x2 = margin + (i + 1) * gap;
                    g.setStroke(new BasicStroke(2f));
                    g.setColor(i < step ? BLUE : new Color(164, 181, 205));
                    // Each connector stops radius+8 px short of both circles. It turns blue once
                    // the stage to its left is done.
                    g.drawLine(x1 + radius + 8, y, x2 - radius - 8, y);
                }
                g.setFont(new Font("Segoe UI", Font.BOLD, 12));
                for (int i = 0; i < count; i++) {
                    int center = margin + i * gap;
                    // Done stages get a filled blue circle with a white check mark. The active
                    // stage gets a translucent halo and a white centre dot. Later stages stay
                    // white with a grey outline.
                    boolean done = i < step;
                    boolean active = i == step;
                    if (active) {
                        g.setColor(new Color(27, 112, 244, 35));
                        g.fillOval(center - radius - 7, y - radius - 7, (radius + 7) * 2, (radius + 7) * 2);
                    }
                    g.setColor(done || active ? BLUE : Color.WHITE);
                    g.fillOval(center - radius, y - radius, radius * 2, radius * 2);
                    g.setStroke(new BasicStroke(2f));
                    g.setColor(done || active ? BLUE : new Color(143, 165, 196));
                    g.drawOval(center - radius, y - radius, radius * 2, radius * 2);
                    if (done) {
                        g.setColor(Color.WHITE);
                        g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                        g.drawLine(center - 7, y, center - 2, y + 5);
                        g.drawLine(center - 2, y + 5, center + 8, y - 7);
                    } else if (active) {
                        g.setColor(Color.WHITE);
                        g.fillOval(center - 7, y - 7, 14, 14);
                    }
                    g.setColor(active ? BLUE : SLATE);
                    String label = STEP_LABELS[i];
                    int textWidth = g.getFontMetrics().stringWidth(label);
                    // Each label is centred under its circle using the measured text width, with
                    // its baseline 43 px below the circle centres.
                    g.drawString(label, center - textWidth / 2, y + 43);
                }
            } finally { g.dispose(); }
        }
    }

    /**
     * Draws a monitor on the left, a laptop on the right, a curved row of dots between them and a
     * shield with a padlock in the middle, all positioned from the horizontal centre.
     */
    private static final class Logo extends JPanel {
        Logo() { setOpaque(false); setPreferredSize(new Dimension(360, 102)); }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int cx = getWidth() / 2;
                int cy = 47;
                drawMonitor(g, cx - 150, cy - 27, 92, 58);
                drawLaptop(g, cx + 60, cy - 31, 88, 64);
                g.setColor(new Color(37, 125, 245));
                for (int i = 0; i < 7; i++) {
                    // The seven dots run from cx-63 to cx+63, 21 px apart. sin(i*pi/6) goes 0 → 1
                    // → 0 over i = 0..6, so the row rises by 10 px at the middle dot (i = 3).
                    int x = cx - 63 + i * 21;
                    int yy = cy - 4 - (int)(10 * Math.sin(i * Math.PI / 6));
                    g.fillOval(x, yy, 5, 5);
                }
                int shieldHalfWidth = 24;
                int shieldTop = cy - 35;
                // The shield is a six-point polygon: 48 px wide at its shoulders, narrowing to a
                // point 57 px below the top.
                Polygon polygon = new Polygon();
                polygon.addPoint(cx, shieldTop);
                polygon.addPoint(cx + shieldHalfWidth, shieldTop + 10);
                polygon.addPoint(cx + 20, shieldTop + 42);
                polygon.addPoint(cx, shieldTop + 57);
                polygon.addPoint(cx - 20, shieldTop + 42);
                polygon.addPoint(cx - shieldHalfWidth, shieldTop + 10);
                g.setPaint(new GradientPaint(cx - 20, shieldTop, new Color(40, 154, 255), cx + 20, shieldTop + 55, new Color(18, 91, 228)));
                g.fill(polygon);
                g.setColor(Color.WHITE);
                // The padlock is a white rounded body with a 180-degree arc above it as the
                // shackle, drawn with a 3 px stroke.
                g.fillRoundRect(cx - 8, shieldTop + 26, 16, 16, 5, 5);
                g.setStroke(new BasicStroke(3f));
                g.drawArc(cx - 7, shieldTop + 16, 14, 18, 0, 180);
            } finally { g.dispose(); }
        }

        private void drawMonitor(Graphics2D g, int x, int y, int w, int h) {
            g.setColor(new Color(50, 73, 108));
            g.fillRoundRect(x, y, w, h, 7, 7);
            g.setPaint(new GradientPaint(x, y, new Color(28, 120, 245), x + w, y + h, new Color(15, 66, 192)));
            g.fillRoundRect(x + 5, y + 5, w - 10, h - 12, 5, 5);
            drawLetterZ(g, x + w / 2, y + h / 2, 26);
            g.setColor(new Color(157, 177, 205));
            // The stand is a trapezoid that starts 8 px wider than the monitor on each side and
            // narrows toward its 10 px-lower base.
            Polygon stand = new Polygon();
            stand.addPoint(x - 8, y + h);
            stand.addPoint(x + w + 8, y + h);
            stand.addPoint(x + w - 2, y + h + 10);
            stand.addPoint(x + 6, y + h + 10);
            g.fill(stand);
        }

        private void drawLaptop(Graphics2D g, int x, int y, int w, int h) {
            g.setColor(new Color(45, 66, 98));
            g.fillRoundRect(x, y, w, h, 5, 5);
            g.setPaint(new GradientPaint(x, y, new Color(28, 120, 245), x + w, y + h, new Color(14, 64, 188)));
            g.fillRoundRect(x + 5, y + 5, w - 10, h - 10, 3, 3);
            drawLetterZ(g, x + w / 2, y + h / 2, 27);
            g.setColor(new Color(101, 126, 159));
            g.fillRect(x + w / 2 - 4, y + h, 8, 14);
            g.fillRoundRect(x + w / 2 - 22, y + h + 12, 44, 6, 6, 6);
        }

        /**
         * Centres the letter horizontally from its measured width. Shifting the baseline down by a
         * third of the ascent places the glyph near the given centre point vertically.
         */
        private void drawLetterZ(Graphics2D g, int cx, int cy, int size) {
            g.setColor(Color.WHITE);
            g.setFont(new Font("Segoe UI", Font.BOLD, size));
            String z = "Z";
            int width = g.getFontMetrics().stringWidth(z);
            int height = g.getFontMetrics().getAscent();
            g.drawString(z, cx - width / 2, cy + height / 3);
        }
    }
}
