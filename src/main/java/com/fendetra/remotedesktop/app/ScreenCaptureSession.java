package com.fendetra.remotedesktop.app;

import java.io.File;
import java.util.List;

/** SKELETON: filled by the issue "Host side". */
public class ScreenCaptureSession {
    public interface Listener {
        void log(String message);
        void onDisconnect(String reason);
        File createTransferFile(String name, long bytes);
        void showNotice(String message);
        void reportProgress(FileTransferManager.TransferProgress transfer);
    }
    public ScreenCaptureSession(SessionInfo session, Listener listener) { }
    public void start(String host, int port, String ownRemoteId) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public void stop() { }
    public void setPaused(boolean paused) { }
    public boolean isPaused() { return false; }
    public boolean isRemoteControlPaused() { return false; }
    public void sendFiles(List<File> files) { }
    public void cancelTransfer() { }
}
