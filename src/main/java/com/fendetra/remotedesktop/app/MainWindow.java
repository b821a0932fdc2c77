package com.fendetra.remotedesktop.app;

import java.io.File;
import java.util.List;

import javax.swing.JFrame;

/** SKELETON: filled by the issue "Main window". */
public class MainWindow extends JFrame {
    public MainWindow(RemoteSessionController controller, DeviceIdentity settings, String profile) { super("Remote Desktop"); }
    public void setRemoteIdText(String text) { }
    public void setPasswordText(String text) { }
    public void setStatus(boolean online, String text) { }
    public void setUpdatingState(boolean enabled) { }
    public void setOpenMode(boolean enabled) { }
    public void updateRecentList(List<RecentConnection> entries) { }
    public void promptPasswordAndConnect(String targetId, boolean allowMouse, boolean allowKeyboard, boolean allowClipboard, boolean allowFiles, boolean privacy, boolean admin) { }
    public ConnectionDecision askIncomingRequest(SessionInfo request) { return null; }
    public File prepareDownloadFile(String name, long bytes) { return null; }
    public void setConnectionInfo(String message) { }
    public void showTransferEvent(FileTransferManager.TransferProgress progress) { }
    public void updateSession(ConnectionBanner banner) { }
    public void clearSession() { }
    public void connectToPartner(String destination, String summary) { }
    public void updateViewerStatus(String text) { }
    public void startViewerSession(String text, boolean cancellable) { }
    public void stopViewerSession() { }
    public void updateControls(String status, boolean spinning, boolean connected, boolean screen, boolean paused) { }
}
