/*
 * Plain record of one session kept by SessionHistory: who was reached and in which direction,
 * start and end times, the modes in force, how often the relay reconnected, and the result.
 */
package com.fendetra.remotedesktop.app;

/** One session in SessionHistory. */
public class SessionEntry {
    public String sessionId;
    public String direction;
    public String remoteId;
    public String remoteName;
    public long startedAt;
    public long endedAt;
    public boolean openMode;
    public boolean trustedSession;
    public boolean restartResumeSession;
    public boolean privacyMode;
    public boolean remoteAdmin;
    public int reconnectCount;
    public String result;
}
