/*
 * Runs FileTransferManager end to end without a relay. join gives each of two managers a sink that
 * decodes the bytes with PacketCodec and hands them to the other manager's handlePacket,
 * optionally damaging the first file chunk on the way. Side records states and messages, and the
 * tests poll them with a ten-second limit because transfers finish on other threads. Cases cover a
 * whole 200,000-byte file, a refused offer, an integrity failure and a clipboard batch with one
 * undeliverable file.
 */
package com.fendetra.remotedesktop.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two managers joined through PacketCodec, as the viewer and the host are joined over the relay. */
class FileTransferManagerTest {
    /**
     * A fresh temporary folder per test holds sources, destinations and the blocking file.
     */
    @TempDir Path dir;

    /** One side: records the last state of each file and every message. */
    static class Side implements FileTransferManager.TransferCallbacks {
        /**
         * Keyed by direction and file name, e.g. "OUTGOING report.bin". Each report overwrites the
         * last, so only the latest status remains.
         */
        final Map<String, String> states = new ConcurrentHashMap<>();
        final List<String> messages = new CopyOnWriteArrayList<>();
        /**
         * Returned for every offer. Null makes this side refuse, which the rejected-offer case
         * relies on.
         */
        volatile File destination;
        final List<File> received = new CopyOnWriteArrayList<>();
        FileTransferManager manager;

        @Override public void showMessage(String message) { messages.add(message); }
        @Override public File resolveDestination(String fileName, long fileSize) { return destination; }
        @Override public void receiveFiles(List<File> files) { received.addAll(files); }
        @Override public void reportProgress(FileTransferManager.TransferProgress progress) { states.put(progress.direction + " " + progress.fileName, progress.status); }

        /**
         * Returns the state once it is one of finals. After ten seconds it returns whatever the
         * state is, so a hung transfer fails the assertion rather than the wait.
         */
        String waitFor(String key, String... finals) throws Exception {
            waitUntil(() -> Arrays.asList(finals).contains(states.get(key)));
            return states.get(key);
        }

        /** The state is reported before the message, possibly on the transfer's own thread. */
        boolean waitForMessage(String part) throws Exception {
            waitUntil(() -> messages.stream().anyMatch(m -> m.contains(part)));
            // The check is repeated after the wait, so a timeout yields false and the assertion
            // prints the messages.
            return messages.stream().anyMatch(m -> m.contains(part));
        }

        private static void waitUntil(BooleanSupplier done) throws Exception {
            // Polls every 20 ms for at most ten seconds and returns without failing. The caller
            // decides by checking again.
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            while (!done.getAsBoolean() && System.nanoTime() < end) Thread.sleep(20);
        }
    }

    /** Joins a and b; with corrupt set, one byte of the first chunk is flipped on the way. */
    private void join(Side a, Side b, boolean corrupt) {
        // Only a's outgoing packets can be damaged. b's answers reach a unchanged.
        a.manager = new FileTransferManager(true, packet -> deliver(packet, b, corrupt), a);
        b.manager = new FileTransferManager(true, packet -> deliver(packet, a, false), b);
    }

    private static void deliver(byte[] bytes, Side to, boolean corrupt) throws Exception {
        PacketCodec.Packet packet = PacketCodec.read(bytes);
        // The chunk is decoded into id, offset and data, then re-encoded at the same length. Only
        // the chunk at offset 0 has the lowest bit of its first byte flipped, e.g. 0x41 becomes
        // 0x40.
        if (corrupt && packet.command == PacketCodec.FILE_CHUNK) {
            String id = packet.in.readUTF();
            long offset = packet.in.readLong();
            byte[] data = PacketCodec.readBytes(packet.in);
            if (offset == 0) data[0] ^= 1;
            packet = PacketCodec.read(PacketCodec.fileChunk(id, offset, data, data.length));
        }
        try {
            to.manager.handlePacket(packet.command, packet.in);
        } catch (Exception e) {
            // The relay reader reports a failing handler and goes on, as here.
            to.messages.add("handler: " + e.getMessage());
        }
    }

    private File source(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size makes each file's bytes the same on every run.
        new Random(size).nextBytes(data);
        return Files.write(dir.resolve(name), data).toFile();
    }

    @Test
    void fileArrivesWholeInChunksAndBothSidesReportComplete() throws Exception {
        Side sender = new Side(), receiver = new Side();
        join(sender, receiver, false);
        // This size is meant to need several chunks. The bytes are compared whole afterwards.
        File file = source("report.bin", 200_000);
        receiver.destination = dir.resolve("in/report.bin").toFile();

        sender.manager.offerFile(file);

        assertEquals("COMPLETE", sender.waitFor("OUTGOING report.bin", "COMPLETE", "CANCELLED", "ERROR"));
        assertEquals("COMPLETE", receiver.waitFor("INCOMING report.bin", "COMPLETE", "CANCELLED", "ERROR"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(receiver.destination.toPath()));
        // The partial file, named after the destination plus .fendetra.part, must be gone once the
        // transfer completes.
        assertFalse(new File(receiver.destination + ".fendetra.part").exists());
        assertFalse(sender.manager.hasActiveTransfers());
    }

    @Test
    void rejectedOfferAndHashMismatchAreReportedToTheSender() throws Exception {
        Side sender = new Side(), receiver = new Side();
        join(sender, receiver, false);
        // No destination makes the receiver refuse. The sender then reports CANCELLED and a
        // rejection message.
        receiver.destination = null;
        sender.manager.offerFile(source("refused.bin", 10));
        assertEquals("CANCELLED", sender.waitFor("OUTGOING refused.bin", "COMPLETE", "CANCELLED"));
        assertTrue(sender.waitForMessage("Partner rejected refused.bin"), sender.messages.toString());

        Side corruptSender = new Side(), corruptReceiver = new Side();
        join(corruptSender, corruptReceiver, true);
        corruptReceiver.destination = dir.resolve("broken.bin").toFile();
        // The flipped byte is only noticed when the receiver checks the file. After that, neither
        // the destination nor its part file may remain.
        corruptSender.manager.offerFile(source("broken-source.bin", 70_000));
        assertEquals("CANCELLED", corruptSender.waitFor("OUTGOING broken-source.bin", "COMPLETE", "CANCELLED"));
        assertTrue(corruptSender.waitForMessage("File integrity check failed"), corruptSender.messages.toString());
        assertFalse(corruptReceiver.destination.exists());
        assertFalse(new File(corruptReceiver.destination + ".fendetra.part").exists());

        // A clipboard batch file whose folder cannot be made is refused and still counted, so
        // the batch's other file is delivered.
        Files.write(dir.resolve("blocker"), new byte[1]);
        // blocker is a plain file, so no folder can be made at blocker/sub for blocked.bin, while
        // kept.bin goes into a batch folder that can be created.
        Side batchSender = new Side(), batchReceiver = new Side() {
            @Override public File resolveDestination(String fileName, long fileSize) {
                return dir.resolve(fileName.equals("kept.bin") ? "batch" : "blocker/sub").resolve(fileName).toFile();
            }
        };
        join(batchSender, batchReceiver, false);
        // Both files are offered as one clipboard batch. receiveFiles must then get only the
        // delivered file.
        batchSender.manager.offerClipboardFiles(Arrays.asList(source("kept.bin", 10), source("blocked.bin", 20)));
        assertEquals("CANCELLED", batchSender.waitFor("OUTGOING blocked.bin", "COMPLETE", "CANCELLED"));
        Side.waitUntil(() -> !batchReceiver.received.isEmpty());
        assertEquals(Arrays.asList(dir.resolve("batch/kept.bin").toFile()), batchReceiver.received);
    }
}
