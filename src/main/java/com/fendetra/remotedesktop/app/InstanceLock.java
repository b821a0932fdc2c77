package com.fendetra.remotedesktop.app;

import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Holds an exclusive lock on the profile's lock file, so a second instance for the same profile
 * fails in the constructor.
 */
public class InstanceLock implements AutoCloseable
{
    private final RandomAccessFile file;
    private final FileChannel channel;
    private final FileLock lock;

    public InstanceLock(AppDataPaths profile) throws Exception
    {
        file = new RandomAccessFile(profile.getLockFile(), "rw");
        channel = file.getChannel();
        // tryLock returns null instead of waiting when another process holds the lock. The file
        // is then closed, which closes its channel too.
        lock = channel.tryLock();
        if (lock == null)
        {
            file.close();
            throw new IllegalStateException("FENDETRA Remote Desktop is already running for this profile.");
        }
    }

    @Override
    public void close()
    {
        // Releases in reverse order of acquisition. Each step's failure is ignored so the later
        // steps still run.
        try { if (lock != null) lock.release(); } catch (Exception ignored) {}
        try { channel.close(); } catch (Exception ignored) {}
        try { file.close(); } catch (Exception ignored) {}
    }
}
