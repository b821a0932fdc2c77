package com.fendetra.remotedesktop.app;

/** What the user allowed for an incoming request; MainWindow.askIncomingRequest returns null to reject. */
public class ConnectionDecision {
    public boolean allowMouse;
    public boolean allowKeyboard;
    public boolean allowClipboard;
    public boolean allowFiles;
    public boolean allowAdmin;
    public boolean remember;
}
