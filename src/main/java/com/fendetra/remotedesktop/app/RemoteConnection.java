package com.fendetra.remotedesktop.app;

/** SKELETON: filled by the issue "Viewer side". */
public class RemoteConnection {
    public RemoteConnection(SessionInfo session, RemoteDesktopFrame viewer) { }
    public void start(String host, int port, String ownRemoteId) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public void attachViewer(RemoteDesktopFrame viewer) { }
    public void send(String line) throws Exception { }
    public void stopReading() { }
    public void close() { }
    public void hideViewer() { }
    public PerformanceTracker.PerformanceStats snapshotStats() { return null; }
}
