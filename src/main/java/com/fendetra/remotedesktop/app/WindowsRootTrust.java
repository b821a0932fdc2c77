/*
 * When os.name contains "win", it replaces the default TLS socket factory of HttpsURLConnection
 * with one that trusts the Windows-ROOT certificate store. An empty store, or any Throwable while
 * loading it, leaves the Java runtime's default trust in place. The change applies to later HTTPS
 * connections such as the update download, and a null logger simply skips the log lines.
 */
package com.fendetra.remotedesktop.app;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class WindowsRootTrust {
    private WindowsRootTrust() {
    }

    public static void configureWindowsTrust(ActivityLogger logger) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
        if (!os.contains("win")) {
            return;
        }

        try {
            KeyStore windowsRoot = KeyStore.getInstance("Windows-ROOT");
            // The Windows-ROOT store takes no stream or password; loading with nulls reads it from
            // the system.
            windowsRoot.load(null, null);
            int count = windowsRoot.size();
            if (count <= 0) {
                if (logger != null) {
                    logger.appendLine("Windows-ROOT certificate store is empty; keeping Java runtime default HTTPS trust store.");
                }
                return;
            }

            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(windowsRoot);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, factory.getTrustManagers(), new SecureRandom());
            // Process-wide: every HttpsURLConnection created afterwards uses this factory unless
            // it sets its own.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            if (logger != null) {
                logger.appendLine("HTTPS trust initialized from Windows-ROOT certificate store (" + count + " certificates).");
            }
        } catch (Throwable throwable) {
            if (logger != null) {
                logger.appendLine("Windows-ROOT HTTPS trust unavailable; keeping Java runtime default trust store: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
            }
        }
    }
}
