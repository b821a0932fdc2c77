package com.fendetra.remotedesktop.app;

/** SKELETON: filled by the issue "Host side". */
public class PrivacyModeController {
    public void enable(String displayName) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public void disable() { }
}
