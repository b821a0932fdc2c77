/*
 * Enforces one running instance per app ID by binding a loopback TCP port derived from that ID, so
 * a second bind on the same port fails with an exception. isAnotherInstanceRunning is the client
 * side: it connects to that port, sends a SHOW line and treats an OK reply as proof of a live
 * instance. The guard's daemon thread answers such probes one at a time and runs the activation
 * callback for each SHOW. close clears the running flag and closes the server socket, which makes
 * the blocked accept throw and ends the loop.
 */
package com.fendetra.remotedesktop.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Loopback single-instance gate; a second launch asks the running instance to show itself. */
public final class SingleInstanceGuard implements AutoCloseable {
    /**
     * The protocol is one line each way: SHOW from the client and OK back, or NO for anything
     * else.
     */
    private static final String SHOW_COMMAND = "SHOW";
    private static final String OK_RESPONSE = "OK";

    private final ServerSocket serverSocket;
    private final Runnable onActivated;
    private final Thread listenerThread;
    /**
     * Volatile because close on one thread must stop the listener loop on another.
     */
    private volatile boolean running = true;

    public SingleInstanceGuard(String appId, Runnable onActivated) throws Exception {
        this.onActivated = onActivated;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(false);
        // Bound to loopback only, with a backlog of 4. If the port is already held, this throws
        // and the guard is never created.
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), portFor(appId)), 4);
        listenerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "fendetra-instance-activation");
        // As a daemon, the listener does not keep the JVM alive after the application's other
        // threads finish.
        listenerThread.setDaemon(true);
        listenerThread.start();
    }

    /**
     * Waits at most 500 ms to connect and 1 s for the reply. Refusal, timeout or any reply other
     * than OK (e.g. "NO" from this guard or text from an unrelated program on the port) all return
     * false.
     */
    public static boolean isAnotherInstanceRunning(String appId) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), portFor(appId)), 500);
            socket.setSoTimeout(1000);
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            writer.println(SHOW_COMMAND);
            return OK_RESPONSE.equals(reader.readLine());
        } catch (Exception ignored) {
            return false;
        } finally {
            try { socket.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Clients are handled one after another on the listener thread. onActivated runs before OK is
     * sent, so a callback taking longer than the prober's 1 s read timeout makes the prober report
     * false.
     */
    private void acceptLoop() {
        while (running) {
            Socket client = null;
            try {
                client = serverSocket.accept();
                client.setSoTimeout(1000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8), true);
                String command = reader.readLine();
                if (SHOW_COMMAND.equals(command)) {
                    if (onActivated != null) onActivated.run();
                    writer.println(OK_RESPONSE);
                } else {
                    writer.println("NO");
                }
            } catch (Exception ignored) {
                // Errors from a single client are ignored and the loop continues; after close, the
                // resulting accept exception ends the thread.
                if (!running) return;
            } finally {
                if (client != null) try { client.close(); } catch (Exception ignored) {}
            }
        }
    }

    private static int portFor(String appId) {
        // The ID is trimmed and lowercased, so "App" and " app " map to the same port.
        String key = appId == null ? "default" : appId.trim().toLowerCase(Locale.ROOT);
        int hash = key.hashCode();
        // Math.abs(Integer.MIN_VALUE) stays negative, so that one hash is mapped to 0 first to
        // keep the port in range.
        if (hash == Integer.MIN_VALUE) hash = 0;
        // Ports fall in 41000..46999, e.g. a hash of -7001 gives 7001 % 7000 = 1 and port 41001.
        // Different IDs can collide on one port.
        return 41000 + (Math.abs(hash) % 7000);
    }

    @Override
    public void close() {
        // The flag is cleared before the socket closes so that the listener sees it when its
        // accept fails.
        running = false;
        try { serverSocket.close(); } catch (Exception ignored) {}
    }
}
