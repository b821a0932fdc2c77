/*
 * Hosts a ConnectionScreen in a fixed-size, non-modal dialog and switches it between connecting,
 * notice, failure and ready states. Cancel and retry actions are kept in fields and reached
 * through forwarding runnables, so each new call changes what the existing buttons do. Swing calls
 * belong on the event thread, and runOnEventThread gets an action there.
 */
package com.fendetra.remotedesktop.app;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Dialog hosting the ConnectionScreen panel.
 */
public final class MainDialog extends JDialog {
    public interface SettingsListener { void onSettingsChanged(ConnectionBanner settings); }

    private final ConnectionScreen contentPanel;
    private Runnable cancelCallback;
    private Runnable retryCallback;

    public MainDialog(JFrame owner) {
        this(owner, null);
    }

    public MainDialog(JFrame owner, SettingsListener listener) {
        super(owner, "Lumora Remote Desktop", false);
        this.contentPanel = new ConnectionScreen(listener);
        // The window's close button does nothing; the dialog is hidden only from code such as
        // hideAfterDelay.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setAlwaysOnTop(false);
        setResizable(false);
        setIconImage(Theme.createIcon(32));
        setPreferredSize(new Dimension(760, 555));
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(false);
        wrapper.add(contentPanel, BorderLayout.CENTER);
        setContentPane(wrapper);
        pack();
        setLocationRelativeTo(owner);
    }

    public void showConnecting(String remoteId, String status, Runnable cancelAction) {
        cancelCallback = cancelAction;
        // Clearing the retry action means a retry from an earlier failure can no longer run once a
        // new connection attempt starts.
        retryCallback = null;
        // The wrapper reads cancelCallback when clicked, so a later showConnecting with another
        // action redirects the same button; a null action makes the click do nothing.
        contentPanel.showConnecting(remoteId, status, new Runnable() {
            @Override public void run() {
                Runnable callback = cancelCallback;
                if (callback != null) {
                    callback.run();
                }
            }
        });
        setPreferredSize(new Dimension(760, 555));
        setSize(new Dimension(760, 555));
        if (!isVisible()) {
            setLocationRelativeTo(getOwner());
            setVisible(true);
        }
        toFront();
    }

    public void showNotice(ConnectionBanner notice) {
        contentPanel.showNotice(notice);
        // A valid notice needs the taller 660-pixel height; a null or invalid notice restores the
        // 555-pixel default.
        Dimension size = notice != null && notice.isValid()
                ? new Dimension(760, 660)
                : new Dimension(760, 555);
        setPreferredSize(size);
        setSize(size);
        setLocationRelativeTo(getOwner());
    }

    public void setStatus(String text) {
        contentPanel.setStatus(text);
    }

    public void showFailure(String status, boolean retryEnabled, Runnable retryAction) {
        // cancelCallback is left as it was, whereas showConnecting clears the retry action.
        retryCallback = retryAction;
        contentPanel.showFailure(status, retryEnabled, new Runnable() {
            @Override public void run() {
                Runnable callback = retryCallback;
                if (callback != null) {
                    callback.run();
                }
            }
        });
        if (!isVisible()) {
            setLocationRelativeTo(getOwner());
            setVisible(true);
        }
        toFront();
    }

    public void hideAfterDelay() {
        contentPanel.showReady();
        // The 180 ms one-shot delay lets the ready state show briefly before the dialog hides; the
        // listener also stops the timer itself.
        javax.swing.Timer timer = new javax.swing.Timer(180, e -> {
            ((javax.swing.Timer) e.getSource()).stop();
            setVisible(false);
        });
        timer.setRepeats(false);
        timer.start();
    }

    @Override
    public void dispose() {
        // Animations are stopped before the window is released.
        contentPanel.stopAnimations();
        super.dispose();
    }

    /**
     * Runs the action at once when already on the event thread; otherwise it queues the action
     * with invokeLater, so it may run after this method returns.
     */
    public static void runOnEventThread(Runnable action) {
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
        } else {
            SwingUtilities.invokeLater(action);
        }
    }
}
