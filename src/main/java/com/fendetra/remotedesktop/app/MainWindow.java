/*
 * Builds the main frame from three parts: an alert banner on top, two cards for this computer's
 * ID, password, Open Mode and status and for connecting to a partner, and a session card with
 * control buttons and transfer progress. Button and menu actions are forwarded to the controller.
 * The controller pushes state back through the public setters, which only change what is shown. A
 * MainDialog, created on first use, shows connecting progress, failures and the banner notice, and
 * shares bannerListener with the frame's own AlertBanner. askIncomingRequest blocks in a modal
 * dialog and turns the user's choices into a ConnectionDecision.
 */
package com.fendetra.remotedesktop.app;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * The program's main window. RemoteSessionController calls every public method here on the event
 * thread; the buttons and menus call back into the controller, which does the work off the EDT.
 */
public class MainWindow extends JFrame {
    /**
     * Status text colours that setStatus picks for online and offline.
     */
    private static final Color ONLINE = new Color(22, 128, 61);
    private static final Color OFFLINE = new Color(180, 83, 9);

    private final RemoteSessionController controller;
    /**
     * One listener instance is shared by the frame's banner and the connecting dialog.
     */
    private final MainDialog.SettingsListener bannerListener;
    private final AlertBanner banner;
    /**
     * Stays null until connectionDialog() first needs it; clearConnectionBanner,
     * hideConnectingDialog and dispose check for null so they never create it.
     */
    private MainDialog connectionDialog;

    /**
     * The dash is the placeholder setRemoteIdText falls back to for empty text.
     */
    private final JLabel remoteIdLabel = new JLabel("—");
    private final JLabel passwordLabel = new JLabel("—");
    private final JButton newPasswordButton = new JButton("New password");
    private final JCheckBox openModeBox = new JCheckBox("Open Mode (unattended access)");
    private final JLabel statusLabel = new JLabel(" ");

    private final JTextField partnerIdField = new JTextField(14);
    private final JPasswordField partnerPasswordField = new JPasswordField(14);
    /**
     * Mouse, keyboard, clipboard and files start ticked; privacy and admin start unticked.
     */
    private final JCheckBox mouseBox = new JCheckBox("Mouse", true);
    private final JCheckBox keyboardBox = new JCheckBox("Keyboard", true);
    private final JCheckBox clipboardBox = new JCheckBox("Clipboard", true);
    private final JCheckBox filesBox = new JCheckBox("Files", true);
    private final JCheckBox privacyBox = new JCheckBox("Privacy Mode");
    private final JCheckBox adminBox = new JCheckBox("Remote admin");

    private final DefaultListModel<RecentConnection> recentModel = new DefaultListModel<RecentConnection>();
    private final JList<RecentConnection> recentList = new JList<RecentConnection>(recentModel);

    private final JLabel sessionLabel = new JLabel("No remote session.");
    /**
     * Visible only while updateControls passes spinning as true.
     */
    private final IndeterminateBar waitingBar = new IndeterminateBar();
    /**
     * The four session buttons are hidden in buildSession and shown by updateControls once a
     * session is connected.
     */
    private final JButton disconnectButton = new JButton("Disconnect");
    private final JButton pauseButton = new JButton("Pause control");
    private final JButton sendFilesButton = new JButton("Send files…");
    private final JButton stopTransfersButton = new JButton("Stop transfers");
    /**
     * Holds a percentage from 0 to 100 that showTransferEvent computes.
     */
    private final JProgressBar transferBar = new JProgressBar(0, 100);
    /**
     * A single space rather than an empty string keeps the label's height when there is no notice.
     */
    private final JLabel noticeLabel = new JLabel(" ");

    public MainWindow(RemoteSessionController controller, DeviceIdentity settings, String profile) {
        // A profile other than null or "default" is appended to the title after a dash.
        super("Acme Remote Desktop" + (profile == null || "default".equals(profile) ? "" : " — " + profile));
        this.controller = controller;
        // The banner's button in the window and in the connecting dialog both open the link
        // through the controller, which records the click.
        this.bannerListener = clicked -> controller.openBanner(clicked);
        this.banner = new AlertBanner(bannerListener);
        setIconImage(Theme.createIcon(32));
        // Closing goes only through the listener below, so the controller always gets its shutdown
        // call.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                // The controller is shut down before the window and its dialog are disposed, and
                // System.exit then ends the process even if other threads are still running.
                controller.shutdown();
                dispose();
                System.exit(0);
            }
        });
        setJMenuBar(buildMenus());

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBackground(Theme.background);
        content.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
        // Banner on top, the two cards side by side in the middle, and the session card at the
        // bottom.
        content.add(banner, BorderLayout.NORTH);
        JPanel columns = new JPanel(new GridLayout(1, 2, 12, 0));
        columns.setOpaque(false);
        columns.add(buildThisComputer());
        columns.add(buildConnect());
        content.add(columns, BorderLayout.CENTER);
        content.add(buildSession(), BorderLayout.SOUTH);
        setContentPane(content);
        setMinimumSize(new Dimension(760, 560));
        pack();
        setLocationRelativeTo(null);
    }

    private JMenuBar buildMenus() {
        JMenuBar bar = new JMenuBar();
        JMenu connection = new JMenu("Connection");
        connection.add(menuItem("Session History", controller::showSessionHistory));
        connection.add(menuItem("Trusted PCs…", controller::removeTrustedPc));
        connection.addSeparator();
        // Exit sends a WINDOW_CLOSING event so it takes the same shutdown path as the title-bar
        // close button.
        connection.add(menuItem("Exit", () -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING))));
        JMenu tools = new JMenu("Tools");
        tools.add(menuItem("Diagnostics", controller::showDiagnostics));
        tools.add(menuItem("Check Server", controller::checkServerConnectivity));
        tools.add(menuItem("Register with Server", controller::scheduleRegistration));
        tools.add(menuItem("Check for Updates", controller::checkForUpdates));
        tools.addSeparator();
        tools.add(menuItem("Reset Remote ID", controller::resetRemoteId));
        tools.add(menuItem("Reset Server URL", () -> {
            controller.resetServerUrl(null);
            // The confirmation names DEFAULT_SERVER_URL once resetServerUrl has returned.
            JOptionPane.showMessageDialog(this, "The server URL is back to " + RemoteSessionController.DEFAULT_SERVER_URL + ".", "Reset Server URL", JOptionPane.INFORMATION_MESSAGE);
        }));
        JMenu help = new JMenu("Help");
        help.add(menuItem("Contact", controller::openContactPage));
        bar.add(connection);
        bar.add(tools);
        bar.add(help);
        return bar;
    }

    /**
     * Wraps a Runnable as an action listener that ignores the event.
     */
    private static JMenuItem menuItem(String text, Runnable action) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(e -> action.run());
        return item;
    }

    private JPanel buildThisComputer() {
        JPanel card = card("This computer");
        // One constraints object is reused for every row. GridBagLayout copies it on add, so each
        // gridy++ starts a new row, and any inset, weight or anchor change carries over to all
        // later rows until it is set again.
        GridBagConstraints g = rowConstraints();
        card.add(caption("Your Remote ID"), g);
        remoteIdLabel.setFont(new Font("Segoe UI", Font.BOLD, 28));
        remoteIdLabel.setForeground(Theme.accentDark);
        remoteIdLabel.setName("remoteId");
        g.gridy++; card.add(remoteIdLabel, g);
        g.gridy++; g.insets = new Insets(12, 0, 2, 0);
        card.add(caption("Temporary password"), g);
        JPanel passwordRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        passwordRow.setOpaque(false);
        passwordLabel.setFont(new Font("Segoe UI", Font.BOLD, 22));
        passwordLabel.setForeground(Theme.text);
        passwordLabel.setName("password");
        // A fixed width keeps the New password button in place as the password text changes
        // length.
        passwordLabel.setPreferredSize(new Dimension(130, 32));
        passwordRow.add(passwordLabel);
        // setOpenMode disables this button while Open Mode is on.
        newPasswordButton.addActionListener(e -> controller.regeneratePassword());
        passwordRow.add(newPasswordButton);
        g.gridy++; g.insets = new Insets(2, 0, 2, 0);
        card.add(passwordRow, g);
        openModeBox.setOpaque(false);
        // An ActionListener fires only for the user's click, not for setSelected from the
        // controller's confirmations.
        openModeBox.addActionListener(e -> controller.setOpenMode(openModeBox.isSelected()));
        g.gridy++; g.insets = new Insets(10, 0, 2, 0);
        card.add(openModeBox, g);
        g.gridy++; g.insets = new Insets(12, 0, 2, 0);
        card.add(caption("Status"), g);
        statusLabel.setName("status");
        statusLabel.setFont(statusLabel.getFont().deriveFont(Font.BOLD));
        // The last row takes all spare height with weighty 1, and the NORTHWEST anchor keeps the
        // status text at the top-left instead of centred.
        g.gridy++; g.weighty = 1.0; g.anchor = GridBagConstraints.NORTHWEST; g.insets = new Insets(2, 0, 2, 0);
        card.add(statusLabel, g);
        return card;
    }

    private JPanel buildConnect() {
        JPanel card = card("Connect to a partner");
        GridBagConstraints g = rowConstraints();
        card.add(caption("Partner ID"), g);
        g.gridy++; card.add(partnerIdField, g);
        g.gridy++; g.insets = new Insets(6, 0, 2, 0);
        card.add(caption("Partner password"), g);
        g.gridy++; g.insets = new Insets(2, 0, 2, 0);
        card.add(partnerPasswordField, g);
        // Two rows of three boxes: mouse, keyboard and clipboard, then files, privacy and admin.
        JPanel permissions = new JPanel(new GridLayout(2, 3));
        permissions.setOpaque(false);
        for (JCheckBox box : new JCheckBox[]{mouseBox, keyboardBox, clipboardBox, filesBox, privacyBox, adminBox}) {
            box.setOpaque(false);
            permissions.add(box);
        }
        g.gridy++; card.add(permissions, g);
        JButton connectButton = new JButton("Connect");
        Theme.styleButton(connectButton);
        // The boxes are read at click time; connect checks the ID before anything reaches the
        // controller.
        connectButton.addActionListener(e -> connect(partnerIdField.getText(), new String(partnerPasswordField.getPassword()),
                mouseBox.isSelected(), keyboardBox.isSelected(), clipboardBox.isSelected(), filesBox.isSelected(), privacyBox.isSelected(), adminBox.isSelected()));
        // Enter pressed in any field of the frame triggers Connect.
        getRootPane().setDefaultButton(connectButton);
        // NONE with EAST right-aligns the button; the next row sets fill back to HORIZONTAL.
        g.gridy++; g.fill = GridBagConstraints.NONE; g.anchor = GridBagConstraints.EAST;
        card.add(connectButton, g);

        g.gridy++; g.fill = GridBagConstraints.HORIZONTAL; g.insets = new Insets(10, 0, 2, 0);
        card.add(caption("Recent connections"), g);
        recentList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        recentList.setVisibleRowCount(4);
        recentList.setCellRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focused) {
                RecentConnection entry = (RecentConnection) value;
                String id = RemoteSessionController.formatRemoteId(entry.remoteId);
                String name = entry.displayName();
                // When displayName() equals the formatted ID, only the ID is shown, so it is not
                // repeated in brackets.
                return super.getListCellRendererComponent(list, name.equals(id) ? id : name + "  (" + id + ")", index, selected, focused);
            }
        });
        // Choosing a recent partner fills the partner ID.
        recentList.addListSelectionListener(e -> {
            RecentConnection entry = recentList.getSelectedValue();
            // Events during a drag are skipped, and a null selection, as when updateRecentList
            // clears the model, changes nothing.
            if (!e.getValueIsAdjusting() && entry != null) partnerIdField.setText(RemoteSessionController.formatRemoteId(entry.remoteId));
        });
        // The recent list takes the spare height; the next row resets weighty to 0 so only the
        // list grows.
        g.gridy++; g.weighty = 1.0; g.fill = GridBagConstraints.BOTH; g.insets = new Insets(2, 0, 2, 0);
        card.add(new JScrollPane(recentList), g);
        JButton renameButton = new JButton("Rename…");
        renameButton.addActionListener(e -> {
            RecentConnection entry = recentList.getSelectedValue();
            // Nothing happens when no entry is selected.
            if (entry == null) return;
            String name = JOptionPane.showInputDialog(this, "Name for " + RemoteSessionController.formatRemoteId(entry.remoteId) + ":", entry.friendlyName);
            // null means the dialog was cancelled; an empty or blank answer is still saved, as an
            // empty name.
            if (name != null) controller.saveRecentConnectionName(entry.remoteId, name.trim());
        });
        g.gridy++; g.weighty = 0; g.fill = GridBagConstraints.NONE; g.anchor = GridBagConstraints.EAST;
        card.add(renameButton, g);
        return card;
    }

    private JPanel buildSession() {
        JPanel panel = card("Remote session");
        GridBagConstraints g = rowConstraints();
        JPanel statusRow = new JPanel(new BorderLayout(10, 0));
        statusRow.setOpaque(false);
        sessionLabel.setName("sessionStatus");
        statusRow.add(sessionLabel, BorderLayout.CENTER);
        waitingBar.setVisible(false);
        statusRow.add(waitingBar, BorderLayout.EAST);
        panel.add(statusRow, g);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        buttons.setOpaque(false);
        disconnectButton.addActionListener(e -> controller.requestDisconnect("Disconnected by user"));
        pauseButton.addActionListener(e -> controller.toggleRemoteControl());
        sendFilesButton.addActionListener(e -> chooseFilesToSend());
        stopTransfersButton.addActionListener(e -> controller.stopTransfers());
        // A strut follows each button, the last one included.
        for (JButton button : new JButton[]{disconnectButton, pauseButton, sendFilesButton, stopTransfersButton}) {
            button.setVisible(false);
            buttons.add(button);
            buttons.add(Box.createHorizontalStrut(8));
        }
        g.gridy++; panel.add(buttons, g);
        transferBar.setStringPainted(true);
        transferBar.setVisible(false);
        g.gridy++; panel.add(transferBar, g);
        noticeLabel.setForeground(Theme.muted);
        g.gridy++; panel.add(noticeLabel, g);
        return panel;
    }

    /**
     * Compound border: the Theme border outside and a titled empty border inside.
     */
    private static JPanel card(String title) {
        JPanel card = new JPanel(new GridBagLayout());
        Theme.styleComponent(card);
        card.setBorder(BorderFactory.createCompoundBorder(card.getBorder(),
                BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), title)));
        return card;
    }

    private static GridBagConstraints rowConstraints() {
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = 0; g.gridy = 0; g.weightx = 1.0;
        g.fill = GridBagConstraints.HORIZONTAL; g.anchor = GridBagConstraints.WEST;
        g.insets = new Insets(2, 0, 2, 0);
        return g;
    }

    private static JLabel caption(String text) {
        JLabel label = new JLabel(text);
        label.setForeground(Theme.muted);
        return label;
    }

    private void connect(String targetId, String password, boolean mouse, boolean keyboard, boolean clipboard, boolean files, boolean privacy, boolean admin) {
        // The ID must be exactly 9 characters long after digitsOnly; otherwise a warning shows and
        // no request is made.
        String digits = RemoteServerClient.digitsOnly(targetId);
        if (digits.length() != 9) {
            JOptionPane.showMessageDialog(this, "Enter the partner's 9-digit Remote ID.", "Connect", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The password is passed as typed, possibly empty.
        controller.requestConnection(digits, password, mouse, keyboard, clipboard, files, privacy, admin);
    }

    private void chooseFilesToSend() {
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(true);
        chooser.setDialogTitle("Send files to partner");
        // Cancelling the chooser sends nothing.
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) controller.sendFiles(Arrays.asList(chooser.getSelectedFiles()));
    }

    /** Created on first use; its animation timers run from then on. */
    private MainDialog connectionDialog() {
        if (connectionDialog == null) connectionDialog = new MainDialog(this, bannerListener);
        return connectionDialog;
    }

    public void setRemoteIdText(String text) {
        // null or blank text shows the dash; other text is shown untrimmed.
        remoteIdLabel.setText(text == null || text.trim().isEmpty() ? "—" : text);
    }

    public void setPasswordText(String text) {
        // Only null or empty counts as missing, so whitespace is shown as it is.
        passwordLabel.setText(text == null || text.isEmpty() ? "—" : text);
    }

    public void setStatus(boolean online, String text) {
        statusLabel.setForeground(online ? ONLINE : OFFLINE);
        // Long server errors wrap inside the card instead of being cut off.
        String escaped = (text == null ? "" : text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // The fixed div width makes Swing's HTML renderer wrap the text.
        statusLabel.setText("<html><div style='width:230px'>" + (online ? "● " : "○ ") + escaped + "</div></html>");
    }

    /** Shows the requested Open Mode as pending until setOpenMode confirms or restores it. */
    public void setUpdatingState(boolean enabled) {
        openModeBox.setSelected(enabled);
        // The box stays disabled until setOpenMode, so a second click cannot start another change
        // while one is pending.
        openModeBox.setEnabled(false);
        openModeBox.setText("Open Mode (unattended access) — updating…");
    }

    public void setOpenMode(boolean enabled) {
        openModeBox.setSelected(enabled);
        openModeBox.setEnabled(true);
        openModeBox.setText("Open Mode (unattended access)");
        // The controller refuses a new password while Open Mode is on.
        newPasswordButton.setEnabled(!enabled);
    }

    public void updateRecentList(List<RecentConnection> entries) {
        // The list is replaced entirely, and null leaves it empty.
        recentModel.clear();
        if (entries != null) for (RecentConnection entry : entries) recentModel.addElement(entry);
    }

    /** The partner needs a password: asks for it and sends the same request again. */
    public void promptPasswordAndConnect(String targetId, boolean allowMouse, boolean allowKeyboard, boolean allowClipboard, boolean allowFiles, boolean privacy, boolean admin) {
        JPasswordField field = new JPasswordField(12);
        // JOptionPane focuses its OK button; the field takes the focus once it is shown.
        field.addAncestorListener(new AncestorListener() {
            @Override public void ancestorAdded(AncestorEvent e) { field.requestFocusInWindow(); }
            @Override public void ancestorRemoved(AncestorEvent e) { }
            @Override public void ancestorMoved(AncestorEvent e) { }
        });
        JPanel panel = new JPanel(new BorderLayout(0, 6));
        panel.add(new JLabel("Partner " + RemoteSessionController.formatRemoteId(targetId) + " requires its password:"), BorderLayout.NORTH);
        panel.add(field, BorderLayout.CENTER);
        int choice = JOptionPane.showConfirmDialog(this, panel, "Password required", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        // The field is read whatever the choice was, and surrounding spaces are trimmed.
        String password = new String(field.getPassword()).trim();
        // Only OK with a non-empty password retries, and connect checks the ID again before
        // calling the controller.
        if (choice == JOptionPane.OK_OPTION && !password.isEmpty()) connect(targetId, password, allowMouse, allowKeyboard, allowClipboard, allowFiles, privacy, admin);
    }

    /**
     * Modal. Only the permissions the partner asked for can be granted; the user may narrow them.
     * Returns null when the user rejects or closes the dialog.
     */
    public ConnectionDecision askIncomingRequest(SessionInfo request) {
        // Shows the main window, restores it from minimized and raises it, so the request is not
        // hidden behind other windows.
        setVisible(true);
        setState(NORMAL);
        toFront();
        // Modal: setVisible(true) below blocks until the dialog is disposed.
        final JDialog dialog = new JDialog(this, "Incoming connection request", true);
        dialog.setIconImage(Theme.createIcon(32));
        // A one-element array lets the Accept lambda set the result; it stays null unless Accept
        // is clicked.
        final ConnectionDecision[] result = new ConnectionDecision[1];
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Theme.white);
        panel.setBorder(BorderFactory.createEmptyBorder(14, 16, 12, 16));
        GridBagConstraints g = rowConstraints();
        // A missing or blank requester name is shown as "A partner".
        String name = request.requesterName == null || request.requesterName.trim().isEmpty() ? "A partner" : request.requesterName.trim();
        JLabel who = new JLabel(name + " (" + RemoteSessionController.formatRemoteId(request.requesterRemoteId) + ") wants to connect to this computer.");
        who.setFont(who.getFont().deriveFont(Font.BOLD));
        panel.add(who, g);
        g.gridy++; panel.add(caption(request.requestedPrivacyMode ? "They will see your screen; your local screen will be covered (Privacy Mode)." : "They will see your screen."), g);
        g.gridy++; g.insets = new Insets(8, 0, 2, 0);
        panel.add(caption("Allow:"), g);
        // The left inset indents the permission boxes under "Allow:".
        g.insets = new Insets(0, 12, 0, 0);
        // permission advances gridy itself for each box.
        JCheckBox mouse = permission(panel, g, "mouse", "Control the mouse", request.requestedMouse);
        JCheckBox keyboard = permission(panel, g, "keyboard", "Use the keyboard", request.requestedKeyboard);
        JCheckBox clipboard = permission(panel, g, "clipboard", "Share the clipboard", request.requestedClipboard);
        JCheckBox files = permission(panel, g, "files", "Transfer files", request.requestedFileTransfer);
        JCheckBox admin = permission(panel, g, "admin", "Remote administration (restart)", request.requestedRemoteAdmin);
        // Trust is never remembered unless the user ticks this box.
        JCheckBox remember = new JCheckBox("Remember this partner as trusted (connects without asking)");
        remember.setName("incoming.remember");
        remember.setOpaque(false);
        g.gridy++; g.insets = new Insets(10, 0, 2, 0);
        panel.add(remember, g);
        JButton accept = new JButton("Accept");
        accept.setName("incoming.accept");
        Theme.styleButton(accept);
        // A box for a permission that was not requested is disabled and unticked, so its flag in
        // the decision stays false.
        accept.addActionListener(e -> {
            ConnectionDecision decision = new ConnectionDecision();
            decision.allowMouse = mouse.isSelected();
            decision.allowKeyboard = keyboard.isSelected();
            decision.allowClipboard = clipboard.isSelected();
            decision.allowFiles = files.isSelected();
            decision.allowAdmin = admin.isSelected();
            decision.remember = remember.isSelected();
            result[0] = decision;
            dialog.dispose();
        });
        JButton reject = new JButton("Reject");
        reject.setName("incoming.reject");
        // Reject and the close button both dispose without setting a result, so the method returns
        // null.
        reject.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);
        buttons.add(reject);
        buttons.add(accept);
        g.gridy++; g.insets = new Insets(12, 0, 0, 0);
        panel.add(buttons, g);
        dialog.setContentPane(panel);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        return result[0];
    }

    /** A permission the partner did not ask for is shown unticked and cannot be granted. */
    private static JCheckBox permission(JComponent panel, GridBagConstraints g, String name, String text, boolean requested) {
        JCheckBox box = new JCheckBox(text, requested);
        box.setName("incoming." + name);
        // requested both ticks the box and enables it, so an unrequested permission cannot be
        // ticked.
        box.setEnabled(requested);
        box.setOpaque(false);
        g.gridy++;
        panel.add(box, g);
        return box;
    }

    /** Asks where to save a file the partner sends, starting in the Downloads folder. */
    public File prepareDownloadFile(String name, long bytes) {
        return chooseDownloadFile(this, name, bytes);
    }

    /** The save dialog for incoming files, shared with the viewer; null when the user cancels. */
    static File chooseDownloadFile(java.awt.Component parent, String name, long bytes) {
        // Falls back to the home folder when there is no Downloads folder.
        File downloads = new File(System.getProperty("user.home"), "Downloads");
        JFileChooser chooser = new JFileChooser(downloads.isDirectory() ? downloads : new File(System.getProperty("user.home")));
        chooser.setDialogTitle("Save incoming file (" + FileTransferManager.formatSize(bytes) + ")");
        // getName keeps only the last path part of the sender's name, so "dir/report.pdf" is
        // suggested as report.pdf in the current folder.
        chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), new File(name).getName()));
        return chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    public void setConnectionInfo(String message) {
        noticeLabel.setText(message == null || message.isEmpty() ? " " : message);
    }

    public void showTransferEvent(FileTransferManager.TransferProgress progress) {
        // A positive batchTotalBytes means progress counts across the whole batch: 300 of 1200
        // batch bytes gives 25% whatever the current file's share is.
        long done = progress.batchTotalBytes > 0 ? progress.batchBytesDone : progress.bytesDone;
        long total = progress.batchTotalBytes > 0 ? progress.batchTotalBytes : progress.totalBytes;
        // A zero or negative total gives 0%, and the percentage is capped at 100.
        int percent = total <= 0 ? 0 : (int) Math.min(100, done * 100 / total);
        String verb = "INCOMING".equals(progress.direction) ? "Receiving " : "Sending ";
        String text;
        // COMPLETE always shows a full bar.
        if ("COMPLETE".equals(progress.status)) { text = ("INCOMING".equals(progress.direction) ? "Received " : "Sent ") + progress.fileName; percent = 100; }
        else if ("ERROR".equals(progress.status)) text = "Transfer failed: " + progress.fileName;
        else if ("CANCELLED".equals(progress.status)) text = "Transfer cancelled: " + progress.fileName;
        else if ("VERIFYING".equals(progress.status)) text = "Verifying " + progress.fileName;
        else if ("WAITING".equals(progress.status)) text = "Waiting for partner: " + progress.fileName;
        else text = verb + progress.fileName + " — " + percent + "%";
        // With several files the position is added, for example " (2/5)".
        if (progress.fileCount > 1) text += " (" + progress.fileIndex + "/" + progress.fileCount + ")";
        transferBar.setValue(percent);
        // The bar text ends with the done and total sizes from formatSize.
        transferBar.setString(text + " — " + FileTransferManager.formatSize(done) + " of " + FileTransferManager.formatSize(total));
        transferBar.setVisible(true);
        growToFit();
    }

    public void showConnectionBanner(ConnectionBanner notice) {
        // With mainWindowBanner off, the frame's banner is cleared but the connecting dialog still
        // gets the notice below.
        if (notice.mainWindowBanner) banner.showNotice(notice); else banner.clear();
        banner.setCloseVisible(notice.allowUserClose);
        // Creates the dialog if needed so the notice is there when it next shows.
        connectionDialog().showNotice(notice);
        growToFit();
    }

    public void clearConnectionBanner() {
        banner.clear();
        // A missing dialog is not created just to be cleared.
        if (connectionDialog != null) connectionDialog.showNotice(null);
    }

    public void showConnectingDialog(String remoteId, String status) {
        // The dialog's cancel action goes to controller.cancelConnection.
        connectionDialog().showConnecting(remoteId, status, controller::cancelConnection);
    }

    public void updateViewerStatus(String text) {
        connectionDialog().setStatus(text);
    }

    public void showConnectionFailure(String text, boolean retryable) {
        // When the failure is retryable, the dialog's retry action goes to
        // controller.retryLastConnection.
        connectionDialog().showFailure(text, retryable, controller::retryLastConnection);
    }

    public void hideConnectingDialog() {
        // Only an existing, visible dialog is hidden, and hideAfterDelay leaves it up for a while
        // first.
        if (connectionDialog != null && connectionDialog.isVisible()) connectionDialog.hideAfterDelay();
    }

    /** Flags from the controller: waiting spinner, connected, sharing this screen, control paused. */
    public void updateControls(String status, boolean spinning, boolean connected, boolean screen, boolean paused) {
        sessionLabel.setText(status == null || status.isEmpty() ? " " : status);
        waitingBar.setVisible(spinning);
        disconnectButton.setVisible(connected);
        // Pause, Send files and Stop transfers need both a connection and screen sharing;
        // Disconnect needs only the connection.
        pauseButton.setVisible(connected && screen);
        pauseButton.setText(paused ? "Resume control" : "Pause control");
        sendFilesButton.setVisible(connected && screen);
        stopTransfersButton.setVisible(connected && screen);
        // On disconnect the transfer bar and the notice are reset so they do not carry over to the
        // next session.
        if (!connected) { transferBar.setVisible(false); noticeLabel.setText(" "); }
        growToFit();
    }

    /** The banner and the session rows make the content taller; the window grows to keep the recent list usable. */
    private void growToFit() {
        // Revalidates, then compares against the preferred height; the window only grows, never
        // shrinks, and keeps its width.
        revalidate();
        int height = getPreferredSize().height;
        if (getHeight() < height) setSize(getWidth(), height);
    }

    @Override
    public void dispose() {
        // The dialog's own dispose stops its timers before the frame goes.
        if (connectionDialog != null) connectionDialog.dispose();
        super.dispose();
    }
}
