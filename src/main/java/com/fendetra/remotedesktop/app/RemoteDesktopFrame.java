package com.fendetra.remotedesktop.app;

import javax.swing.JFrame;

/** SKELETON: filled by the issue "Viewer side". */
public class RemoteDesktopFrame extends JFrame {
    public RemoteDesktopFrame(RemoteSessionController controller, SessionInfo session) { }
    public void attachConnection(RemoteConnection connection) { }
    public void close() { dispose(); }
    public void onRestarting(String title, String text) { }
    public void onResumed() { }
    public void showNotification(ConnectionBanner banner) { }
}
