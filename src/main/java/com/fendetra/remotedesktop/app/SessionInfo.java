/*
 * Mutable holder of one session's data, with public fields and no logic. ScreenCaptureSession
 * reads it live: the allowed flags are checked on each input packet, file offer, clipboard start
 * and RESTART line, sessionKey and relayTls set up the relay, and reconnectCount is raised on
 * every RECONNECTED status.
 */
package com.fendetra.remotedesktop.app;

/**
 * A remote session as the server describes it. RemoteServerClient fills it from the session
 * endpoints and the incoming-request poll.
 */
public class SessionInfo {
    public String sessionId;
    public String requesterRemoteId;
    public String targetRemoteId;
    public String requesterName;
    public String targetName;
    public String status;
    public long expiresAt;
    public boolean requestedView;
    public boolean requestedMouse;
    public boolean requestedKeyboard;
    public boolean requestedClipboard;
    public boolean requestedFileTransfer;
    public boolean requestedPrivacyMode;
    public boolean requestedRemoteAdmin;
    public boolean openModeSession;
    public boolean trustedSession;
    public boolean restartResumeSession;
    public String resumedFromSessionId;
    public boolean allowedView;
    public boolean allowedMouse;
    public boolean allowedKeyboard;
    public boolean allowedClipboard;
    public boolean allowedFileTransfer;
    public boolean allowedRemoteAdmin;
    /**
     * Also the text HostSessionTest builds its SessionCrypto from, so both relay ends must hold
     * the same value.
     */
    public String sessionKey;
    public int relayPort;
    public boolean relayTls;
    public long connectedAt;
    public long endedAt;
    public String endReason;
    public int reconnectCount;
    public long lastReconnectAt;
}
