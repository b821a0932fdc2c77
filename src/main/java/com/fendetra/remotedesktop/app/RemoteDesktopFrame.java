/*
 * Builds the viewer window: a toolbar, an optional restart notice, the ScreenPanel showing the
 * partner's screen, and an AlertBanner floating in the layered pane. RemoteConnection calls
 * showFrame from its reader thread. The decoded image goes into ScreenPanel's volatile fields and
 * is painted on the event thread. Mouse and key events on the panel pass through toRemote and then
 * to the attached connection's post queue, and they are dropped until attachConnection has run.
 * Disconnect, restart and banner actions go back to the controller, and the first frame shown
 * triggers showViewerConnectionInfo once.
 */
package com.fendetra.remotedesktop.app;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The viewer window: the partner's screen scaled to fit, a bar with the session actions, and
 * A's mouse and keyboard sent to the partner as far as the session allows.
 */
public class RemoteDesktopFrame extends JFrame {
    private final RemoteSessionController controller;
    private final SessionInfo session;
    private final ScreenPanel screen = new ScreenPanel();
    private final JLabel statusLabel = new JLabel(" ");
    private final JLabel restartNotice = new JLabel();
    private final JProgressBar transferBar = new JProgressBar(0, 100);
    private final AlertBanner banner;
    /**
     * Touched only inside invokeLater, on the event thread; each notice replaces it, so an older
     * timer cannot clear a newer banner.
     */
    private Timer bannerTimer;
    /**
     * Set by attachConnection and read on the event thread by post and chooseFilesToSend; while it
     * is null, input and the Send files button do nothing.
     */
    private volatile RemoteConnection connection;
    /**
     * Guards the one-time focus request and connection info, so later frames skip them.
     */
    private final AtomicBoolean firstFrameShown = new AtomicBoolean(false);

    public RemoteDesktopFrame(RemoteSessionController controller, SessionInfo session) {
        super("Remote Desktop — " + RemoteSessionController.formatRemoteId(session.targetRemoteId));
        this.controller = controller;
        this.session = session;
        setIconImage(Theme.createIcon(32));
        // The window does not dispose itself; closing is routed through requestDisconnect, so the
        // session ends the same way as with the Disconnect button.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // Closing the window ends the session; the controller then calls close().
        addWindowListener(new WindowAdapter() { @Override public void windowClosing(WindowEvent e) { controller.requestDisconnect("Viewer window closed"); } });

        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
        bar.setBackground(Theme.white);
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(221, 227, 235)));
        JButton disconnect = barButton("Disconnect");
        disconnect.addActionListener(e -> controller.requestDisconnect("Disconnected by user"));
        bar.add(disconnect);
        JButton sendFiles = barButton("Send files…");
        // Greyed out when the session forbids transfers; chooseFilesToSend checks again through
        // isTransferAllowed before opening the chooser.
        sendFiles.setEnabled(session.allowedFileTransfer);
        sendFiles.addActionListener(e -> chooseFilesToSend());
        bar.add(sendFiles);
        // The restart button exists only when the session grants remote administration; otherwise
        // it is never added to the bar.
        if (session.allowedRemoteAdmin) {
            JButton restart = barButton("Restart remote PC");
            restart.addActionListener(e -> controller.requestRestart(session));
            bar.add(restart);
        }
        transferBar.setStringPainted(true);
        transferBar.setPreferredSize(new Dimension(220, 22));
        // Stays hidden until the first showTransfer call makes it visible.
        transferBar.setVisible(false);
        bar.add(transferBar);
        statusLabel.setForeground(Theme.muted);
        bar.add(statusLabel);

        restartNotice.setOpaque(true);
        restartNotice.setBackground(new Color(255, 249, 232));
        restartNotice.setForeground(Theme.text);
        restartNotice.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        // Hidden until onRestarting; onResumed hides it again.
        restartNotice.setVisible(false);
        JPanel north = new JPanel(new BorderLayout());
        north.add(bar, BorderLayout.NORTH);
        north.add(restartNotice, BorderLayout.SOUTH);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(north, BorderLayout.NORTH);
        getContentPane().add(screen, BorderLayout.CENTER);

        // The banner floats over the screen, centred at its top.
        banner = new AlertBanner(current -> controller.openBanner(current));
        // PALETTE_LAYER lies above the default layer that holds the content pane, so the banner is
        // drawn over the screen image.
        getLayeredPane().add(banner, JLayeredPane.PALETTE_LAYER);
        addComponentListener(new ComponentAdapter() { @Override public void componentResized(ComponentEvent e) { placeBanner(); } });

        installInput();
        Dimension display = Toolkit.getDefaultToolkit().getScreenSize();
        // Ninety percent of the display, at least 640 × 480: a 1920 × 1080 display gives 1728 ×
        // 972, a 640 × 480 display gives 640 × 480.
        setSize(Math.max(640, display.width * 9 / 10), Math.max(480, display.height * 9 / 10));
        setLocationRelativeTo(null);
    }

    public void attachConnection(RemoteConnection connection) {
        this.connection = connection;
    }

    public void close() { dispose(); }

    public void onRestarting(String title, String text) {
        // The label renders this as HTML, with the title in bold before the text.
        restartNotice.setText("<html><b>" + title + "</b> — " + text + "</html>");
        restartNotice.setVisible(true);
        // Showing or hiding the notice changes the height of the north panel, so the layout must
        // be redone.
        revalidate();
    }

    public void onResumed() {
        restartNotice.setVisible(false);
        revalidate();
    }

    /** Shows the banner over the screen for its overlay duration; its button goes to controller.openBanner. */
    public void showNotification(ConnectionBanner notice) {
        // All banner and timer work is done on the event thread, where the Swing Timer also fires.
        SwingUtilities.invokeLater(() -> {
            banner.setCloseVisible(notice.allowUserClose);
            banner.showNotice(notice);
            placeBanner();
            if (bannerTimer != null) bannerTimer.stop();
            // The delay is at least 1 ms, so a zero or negative duration clears the banner almost
            // at once.
            bannerTimer = new Timer(Math.max(1, notice.overlayDurationMillis), e -> banner.clear());
            bannerTimer.setRepeats(false);
            bannerTimer.start();
        });
    }

    RemoteSessionController controller() {
        return controller;
    }

    /** Called from the connection's reader thread with a frame of the partner's screen. */
    void showFrame(int width, int height, byte[] image) throws Exception {
        // ImageIO.read returns null when no reader recognises the bytes; the exception thrown then
        // reaches RemoteConnection, which logs it.
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(image));
        if (decoded == null) throw new IllegalArgumentException("Frame image could not be decoded.");
        // repaint() may be called from any thread and merges requests, so a busy EDT skips frames.
        screen.setFrame(decoded, width, height);
        // The session is on screen now: the controller may schedule its delayed banner, once.
        if (!firstFrameShown.compareAndSet(false, true)) return;
        // Gives the panel the keyboard focus, so keys reach the partner without a first click.
        SwingUtilities.invokeLater(() -> screen.requestFocusInWindow());
        controller.showViewerConnectionInfo(this, session);
    }

    void showStatus(String text) {
        SwingUtilities.invokeLater(() -> statusLabel.setText(text));
    }

    void showTransfer(FileTransferManager.TransferProgress progress) {
        SwingUtilities.invokeLater(() -> {
            // Example: 512 of 2048 bytes gives 25; a total of 0 or less gives 0, and the result is
            // capped at 100.
            int percent = progress.totalBytes <= 0 ? 0 : (int) Math.min(100L, progress.bytesDone * 100L / progress.totalBytes);
            transferBar.setVisible(true);
            // A COMPLETE status always shows a full bar, whatever the byte counts say.
            transferBar.setValue("COMPLETE".equals(progress.status) ? 100 : percent);
            transferBar.setString(progress.fileName + ": " + progress.status.toLowerCase());
        });
    }

    /** Asks where an incoming file goes; null (Cancel) rejects it. Called off the EDT. */
    File askDestination(String fileName, long fileSize) {
        // A one-element array carries the choice out of the lambda run on the event thread.
        File[] chosen = new File[1];
        try {
            // Blocks the calling thread until the user has chosen; if the call fails or is
            // interrupted, the file is rejected as if Cancel had been pressed.
            SwingUtilities.invokeAndWait(() -> chosen[0] = MainWindow.chooseDownloadFile(this, fileName, fileSize));
        } catch (Exception e) {
            return null;
        }
        return chosen[0];
    }

    /**
     * Where the image of a remoteWidth × remoteHeight screen is drawn in a panel: scaled to fit,
     * aspect kept, centred.
     */
    static Rectangle imageBounds(int panelWidth, int panelHeight, int remoteWidth, int remoteHeight) {
        // Example: panel 1000 × 800 and remote 1920 × 1080 give scales 0.521 and 0.741; the
        // smaller wins, so the image is 1000 × 563 at (0, 118).
        double scale = Math.min(panelWidth / (double) remoteWidth, panelHeight / (double) remoteHeight);
        int width = (int) Math.round(remoteWidth * scale);
        int height = (int) Math.round(remoteHeight * scale);
        return new Rectangle((panelWidth - width) / 2, (panelHeight - height) / 2, width, height);
    }

    /** Maps a point of the panel to the partner's screen; null when it is outside the image. */
    static Point toRemote(int x, int y, int panelWidth, int panelHeight, int remoteWidth, int remoteHeight) {
        // Prevents division by zero in imageBounds and in the mapping below.
        if (remoteWidth <= 0 || remoteHeight <= 0 || panelWidth <= 0 || panelHeight <= 0) return null;
        Rectangle image = imageBounds(panelWidth, panelHeight, remoteWidth, remoteHeight);
        // Rectangle.contains includes the left and top edges but excludes the right and bottom, so
        // mapped points stay below remoteWidth and remoteHeight.
        if (!image.contains(x, y)) return null;
        // The long cast keeps the product from overflowing int. With the bounds above, panel point
        // (500, 400) maps to (960, 540).
        return new Point((int) ((x - image.x) * (long) remoteWidth / image.width), (int) ((y - image.y) * (long) remoteHeight / image.height));
    }

    private JButton barButton(String text) {
        JButton button = new JButton(text);
        Theme.styleButton(button);
        // Keys typed in the viewer belong to the partner, so the buttons never take the focus.
        button.setFocusable(false);
        return button;
    }

    private void chooseFilesToSend() {
        RemoteConnection current = connection;
        if (current == null || !current.isTransferAllowed()) return;
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Send files to " + RemoteSessionController.formatRemoteId(session.targetRemoteId));
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) current.offerFiles(Arrays.asList(chooser.getSelectedFiles()));
    }

    private void placeBanner() {
        Dimension size = banner.getPreferredSize();
        // Leaves at least a 10 px margin on each side when the pane is narrower than the banner.
        int width = Math.min(size.width, getLayeredPane().getWidth() - 20);
        // screen.getY is relative to the content pane, so adding the content pane's Y converts it
        // to layered-pane coordinates.
        banner.setBounds((getLayeredPane().getWidth() - width) / 2, screen.getY() + getContentPane().getY() + 10, width, size.height);
    }

    private void installInput() {
        screen.setFocusable(true);
        // Tab and the other focus keys go to the partner too.
        screen.setFocusTraversalKeysEnabled(false);
        MouseAdapter mouse = new MouseAdapter() {
            @Override public void mouseMoved(MouseEvent e) { move(e); }
            @Override public void mouseDragged(MouseEvent e) { move(e); }
            @Override public void mousePressed(MouseEvent e) { screen.requestFocusInWindow(); button(e, true); }
            @Override public void mouseReleased(MouseEvent e) { button(e, false); }
            // Wheel rotation has no position, so it is sent wherever the pointer is, provided the
            // mouse is allowed.
            @Override public void mouseWheelMoved(MouseWheelEvent e) { if (session.allowedMouse) post(() -> PacketCodec.mouseWheel(e.getWheelRotation())); }

            // Returns whether a move was posted; button() uses this to decide whether a press lies
            // on the image.
            private boolean move(MouseEvent e) {
                if (!session.allowedMouse) return false;
                Point remote = toRemote(e.getX(), e.getY(), screen.getWidth(), screen.getHeight(), screen.remoteWidth, screen.remoteHeight);
                if (remote == null) return false;
                post(() -> PacketCodec.mouseMove(remote.x, remote.y));
                return true;
            }

            private void button(MouseEvent e, boolean pressed) {
                // Buttons other than the three standard ones map to 0 and are never sent.
                int button = e.getButton() == MouseEvent.BUTTON1 ? 1 : e.getButton() == MouseEvent.BUTTON2 ? 2 : e.getButton() == MouseEvent.BUTTON3 ? 3 : 0;
                // A press outside the image is not sent; a release always is, so no button sticks.
                if (button != 0 && (move(e) || (!pressed && session.allowedMouse))) post(() -> PacketCodec.mouseButton(button, pressed));
            }
        };
        screen.addMouseListener(mouse);
        screen.addMouseMotionListener(mouse);
        screen.addMouseWheelListener(mouse);
        screen.addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) { key(e, true); }
            @Override public void keyReleased(KeyEvent e) { key(e, false); }

            private void key(KeyEvent e, boolean pressed) {
                // Events without a key code are ignored, as is every key when keyboard control is
                // not granted.
                if (!session.allowedKeyboard || e.getKeyCode() == KeyEvent.VK_UNDEFINED) return;
                post(() -> PacketCodec.key(e.getKeyCode(), pressed));
                // Consuming the event keeps other key listeners and bindings in this window from
                // acting on it as well.
                e.consume();
            }
        });
    }

    private void post(RemoteConnection.PacketSource packet) {
        RemoteConnection current = connection;
        // Without an attached connection, the packet is dropped.
        if (current != null) current.post(packet);
    }

    /** Paints the latest frame scaled to fit, on black. The fields are set by the relay's reader thread. */
    private static final class ScreenPanel extends JPanel {
        /**
         * These fields are written by setFrame on the reader thread and read by paintComponent on
         * the event thread; volatile makes each new value visible there.
         */
        private volatile BufferedImage image;
        volatile int remoteWidth;
        volatile int remoteHeight;

        ScreenPanel() {
            setBackground(Color.BLACK);
        }

        void setFrame(BufferedImage frame, int width, int height) {
            image = frame;
            remoteWidth = width;
            remoteHeight = height;
            // Only schedules a paint; the image is drawn later, on the event thread.
            repaint();
        }

        @Override protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // The placeholder stays until a frame with positive dimensions has arrived.
            if (image == null || remoteWidth <= 0 || remoteHeight <= 0) {
                g.setColor(Color.LIGHT_GRAY);
                g.drawString("Waiting for the partner's screen...", 20, 30);
                return;
            }
            Rectangle bounds = imageBounds(getWidth(), getHeight(), remoteWidth, remoteHeight);
            Graphics2D g2 = (Graphics2D) g;
            // Bilinear interpolation smooths the image when it is drawn smaller or larger than the
            // partner's screen.
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.drawImage(image, bounds.x, bounds.y, bounds.width, bounds.height, null);
        }
    }
}
