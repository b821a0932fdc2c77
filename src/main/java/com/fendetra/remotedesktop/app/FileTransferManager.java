/*
 * Runs both ends of a file transfer over a packet channel. The sender validates a selection,
 * offers each file under its own random transfer id, and waits for an answer. Once the receiver
 * accepts, the sender streams 64 KB chunks on one worker thread and then sends a SHA-256
 * completion packet. The receiver writes the chunks strictly in order into a ".fendetra.part" file
 * and acknowledges progress. It then checks the size and hash, moves the file into place and
 * echoes the completion back. handlePacket dispatches every incoming command; offeredFiles and
 * offers track outgoing transfers, incomingTransfers tracks incoming ones, cancelledIds tells a
 * running stream to stop, and close shuts everything down exactly once.
 */
package com.fendetra.remotedesktop.app;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FileTransferManager {

    /**
     * Size of the sender's read buffer, so each outgoing chunk carries at most 65,536 bytes; the
     * receiver itself accepts chunks of up to 1,048,576 bytes.
     */
    private static final int CHUNK_SIZE = 64 * 1024;
    /**
     * 250 MB is 262,144,000 bytes. validateFiles checks all three limits before sending, while
     * handleOffer on the receiver checks only the per-file limit.
     */
    public static final long MAX_FILE_BYTES = 250L * 1024L * 1024L;
    public static final long MAX_BATCH_BYTES = 1024L * 1024L * 1024L;
    public static final int MAX_BATCH_FILES = 20;

    /**
     * Takes fully encoded packets; callers treat any exception as a failed send for that packet.
     */
    public interface PacketSink {
        void sendPacket(byte[] packet) throws Exception;
    }

    /**
     * The host may be null, and every use checks for that; a null from resolveDestination rejects
     * the offer, and receiveFiles is reached only through recordBatchFile for clipboard batches.
     */
    public interface TransferCallbacks {
        void showMessage(String message);
        File resolveDestination(String fileName, long fileSize);
        void receiveFiles(List<File> files);

        /** Fires whenever a transfer advances or changes state, on the thread the transfer
         *  runs on. */
        void reportProgress(TransferProgress progress);
    }

    /** Snapshot of a transfer's status. {@link #fileIndex}/{@link #fileCount} identify this
     *  file's position within a multi-file batch and {@link #batchBytesDone}/{@link
     *  #batchTotalBytes} give batch-wide totals so callers can show both views. */
    public static final class TransferProgress {
        public final String transferId;
        /** "OUTGOING" or "INCOMING". */
        public final String direction;
        public final String fileName;
        public final long bytesDone;
        public final long totalBytes;
        /** WAITING, SENDING, RECEIVING, VERIFYING, COMPLETE, ERROR, or CANCELLED. */
        public final String status;
        public final int fileIndex;
        public final int fileCount;
        public final long batchBytesDone;
        public final long batchTotalBytes;

        TransferProgress(String transferId, String direction, String fileName,
                         long bytesDone, long totalBytes, String status,
                         int fileIndex, int fileCount,
                         long batchBytesDone, long batchTotalBytes) {
            this.transferId = transferId;
            this.direction = direction;
            // A null name becomes "file" and a null status becomes "SENDING", so receivers of the
            // snapshot never see null in either field.
            this.fileName = fileName == null ? "file" : fileName;
            this.bytesDone = bytesDone;
            this.totalBytes = totalBytes;
            this.status = status == null ? "SENDING" : status;
            this.fileIndex = fileIndex;
            this.fileCount = fileCount;
            this.batchBytesDone = batchBytesDone;
            this.batchTotalBytes = batchTotalBytes;
        }
    }

    /**
     * Gates both directions: offerFiles and offerClipboardFiles refuse to send, and handleOffer
     * answers every offer with a rejection.
     */
    private final boolean allowTransfer;
    private final PacketSink sink;
    private final TransferCallbacks host;
    /**
     * Maps a transfer id to its outgoing file for as long as that transfer is alive. handleAnswer,
     * streamFile, handleProgressAck and hasActiveTransfers all treat a missing entry as finished
     * or cancelled, so offers is always removed together with it.
     */
    private final Map<String, File> offeredFiles = new ConcurrentHashMap<>();
    private final Map<String, OutgoingFile> offers = new ConcurrentHashMap<>();
    /**
     * Receiver-side state keyed by transfer id, added in handleOffer and removed on completion,
     * cancel or close.
     */
    private final Map<String, IncomingTransfer> incomingTransfers = new ConcurrentHashMap<>();
    /**
     * A single thread, so accepted outgoing files stream one after another in the order their
     * answers were handled; shutdownNow in close interrupts it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final Map<String, PendingBatch> pendingBatches = new ConcurrentHashMap<>();
    /**
     * Ids whose outgoing stream must stop; streamFile checks this set before every chunk and
     * removes its own id when the run ends.
     */
    private final Set<String> cancelledIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileTransferManager(boolean allowTransfer, PacketSink sink, TransferCallbacks host) {
        this.allowTransfer = allowTransfer;
        this.sink = sink;
        this.host = host;
    }

    public boolean isTransferAllowed() {
        return allowTransfer;
    }

    public boolean hasActiveTransfers() {
        // True while any outgoing offer or incoming transfer is still registered, including offers
        // that are only waiting for an answer.
        return !offeredFiles.isEmpty() || !incomingTransfers.isEmpty();
    }

    public void cancelAll(String reason) {
        if (closed.get()) {
            return;
        }
        // A null or blank reason falls back to a default; otherwise the trimmed text is sent to
        // the partner.
        final String safeReason = reason == null || reason.trim().isEmpty() ? "Cancelled by user" : reason.trim();
        boolean changed = false;
        for (Map.Entry<String, File> entry : new ArrayList<>(offeredFiles.entrySet())) {
            final String transferId = entry.getKey();
            // The id is marked cancelled before removal, so a running streamFile stops at its next
            // chunk and its catch block reports no ERROR. notifyState runs before the map removals
            // because it looks the file up in offeredFiles and offers.
            cancelledIds.add(transferId);
            notifyState(transferId, 0L, "CANCELLED");
            offeredFiles.remove(transferId);
            offers.remove(transferId);
            try { sink.sendPacket(PacketCodec.fileCancel(transferId, safeReason)); } catch (Exception ignored) {}
            changed = true;
        }
        for (Map.Entry<String, IncomingTransfer> entry : new ArrayList<>(incomingTransfers.entrySet())) {
            final String transferId = entry.getKey();
            // remove returns null if another path already removed this transfer, which prevents a
            // second cancel notification and packet.
            final IncomingTransfer transfer = incomingTransfers.remove(transferId);
            if (transfer == null) {
                continue;
            }
            notifyIncomingState(transfer, "CANCELLED");
            // Closes and deletes the partial ".part" file, so no half-received data is left
            // behind.
            transfer.closeAndDelete();
            try { sink.sendPacket(PacketCodec.fileCancel(transferId, safeReason)); } catch (Exception ignored) {}
            changed = true;
        }
        // Dropping pending batches means files already received in an unfinished clipboard batch
        // are never handed to receiveFiles.
        pendingBatches.clear();
        if (changed) {
            log("File transfer cancelled.");
        }
    }

    public void offerFile(File file) {
        if (file == null) return;
        offerFiles(Collections.singletonList(file));
    }

    /** Offers one or more files, each with its own transfer id. Nothing is streamed until the
     *  receiver accepts that file; each transfer id is offered, accepted, streamed and
     *  cancelled independently (see {@link #offeredFiles}/{@link #offers}). */
    public void offerFiles(List<File> files) {
        if (!allowTransfer) {
            log("File transfer is not allowed for this session.");
            return;
        }
        if (closed.get()) {
            log("File transfer is unavailable because the session is closed.");
            return;
        }
        // validateFiles is all-or-nothing, so one bad file cancels the whole selection instead of
        // offering the rest.
        List<File> validFiles = validateFiles(files);
        if (validFiles.isEmpty()) {
            return;
        }
        // Built from the valid files only, so its count and total bytes give batch-wide progress
        // for every file that follows.
        OutgoingBatch batch = new OutgoingBatch(validFiles);
        int offered = 0;
        int index = 0;
        for (File file : validFiles) {
            index++;
            String transferId = UUID.randomUUID().toString();
            // The entry is registered before the offer packet goes out, so an answer handled right
            // after sending finds the file.
            offeredFiles.put(transferId, file);
            OutgoingFile out = new OutgoingFile(batch, index, file);
            batch.items.add(out);
            offers.put(transferId, out);
            notifyState(transferId, 0L, "WAITING");
            try {
                sink.sendPacket(PacketCodec.fileOffer(transferId, file.getName(), file.length()));
                offered++;
                log("Offered " + file.getName() + " (" + formatSize(file.length())
                        + ") — waiting for receiver");
            } catch (Exception e) {
                // Only this file is abandoned; the rest of the batch is still offered.
                notifyState(transferId, 0L, "ERROR");
                offeredFiles.remove(transferId);
                offers.remove(transferId);
                log("Unable to offer " + file.getName() + ": " + errorText(e.getMessage()));
            }
        }
        // The summary line appears only for multi-file offers; a single file already got its own
        // line inside the loop.
        if (offered > 1) {
            log("Offered " + offered + " files. Waiting for the receiver to prepare the destination.");
        }
    }

    /**
     * Works like offerFiles, but it returns silently when transfer is disallowed or closed. Every
     * offer here carries one shared batchId and the selection's file count, so the receiver can
     * group the files and hand them over together.
     */
    public void offerClipboardFiles(List<File> files) {
        if (!allowTransfer || closed.get()) {
            return;
        }
        List<File> validFiles = validateFiles(files);
        if (validFiles.isEmpty()) {
            return;
        }
        String batchId = UUID.randomUUID().toString();
        int batchCount = validFiles.size();
        OutgoingBatch progressBatch = new OutgoingBatch(validFiles);
        int index = 0;
        for (File file : validFiles) {
            index++;
            String transferId = UUID.randomUUID().toString();
            offeredFiles.put(transferId, file);
            OutgoingFile out = new OutgoingFile(progressBatch, index, file);
            progressBatch.items.add(out);
            offers.put(transferId, out);
            notifyState(transferId, 0L, "WAITING");
            try {
                sink.sendPacket(PacketCodec.batchFileOffer(transferId, file.getName(), file.length(), batchId, batchCount));
            } catch (Exception e) {
                notifyState(transferId, 0L, "ERROR");
                offeredFiles.remove(transferId);
                offers.remove(transferId);
                log("Unable to offer clipboard file " + file.getName() + ": " + errorText(e.getMessage()));
            }
        }
    }

    /** Returns false for commands that are not file-transfer packets. */
    public boolean handlePacket(int command, DataInputStream in) throws Exception {
        if (command == PacketCodec.FILE_OFFER) {
            String transferId = in.readUTF();
            String fileName = in.readUTF();
            long fileSize = in.readLong();
            // Plain offers pass an empty batch id and a count of 0, which recordBatchFile ignores.
            handleOffer(transferId, fileName, fileSize, false, "", 0);
            return true;
        }
        if (command == PacketCodec.BATCH_FILE_OFFER) {
            String transferId = in.readUTF();
            String fileName = in.readUTF();
            long fileSize = in.readLong();
            String batchId = in.readUTF();
            int batchCount = in.readInt();
            handleOffer(transferId, fileName, fileSize, true, batchId, batchCount);
            return true;
        }
        if (command == PacketCodec.FILE_ANSWER) {
            String transferId = in.readUTF();
            boolean accepted = in.readBoolean();
            String reason = in.readUTF();
            handleAnswer(transferId, accepted, reason);
            return true;
        }
        if (command == PacketCodec.FILE_CHUNK) {
            // receiveChunk reads the rest of the packet itself because the payload length is only
            // known after parsing the header.
            receiveChunk(in);
            return true;
        }
        if (command == PacketCodec.FILE_COMPLETE) {
            String transferId = in.readUTF();
            long fileSize = in.readLong();
            String sha256 = in.readUTF();
            handleComplete(transferId, fileSize, sha256);
            return true;
        }
        if (command == PacketCodec.FILE_CANCEL) {
            String transferId = in.readUTF();
            String reason = in.readUTF();
            cancelTransfer(transferId, reason);
            return true;
        }
        if (command == PacketCodec.FILE_PROGRESS) {
            String transferId = in.readUTF();
            long receivedBytes = in.readLong();
            handleProgressAck(transferId, receivedBytes);
            return true;
        }
        return false;
    }

    public void close(String message) {
        // compareAndSet makes only the first call proceed; later calls, and cancelAll after close,
        // do nothing.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Interrupts the worker first, so no further chunks are streamed while the maps are being
        // emptied.
        worker.shutdownNow();
        for (Map.Entry<String, File> entry : new ArrayList<>(offeredFiles.entrySet())) {
            // Marking the id lets a stream that is still running stop at its next loop check; the
            // closed flag is checked there as well.
            cancelledIds.add(entry.getKey());
            try {
                sink.sendPacket(PacketCodec.fileCancel(entry.getKey(), errorText(message)));
            } catch (Exception ignored) {
            }
        }
        offeredFiles.clear();
        offers.clear();
        // Unlike cancelAll, close sends no cancel packet for incoming transfers and reports no
        // progress; it only deletes their partial files.
        for (IncomingTransfer transfer : new ArrayList<>(incomingTransfers.values())) {
            transfer.closeAndDelete();
        }
        incomingTransfers.clear();
        pendingBatches.clear();
    }

    /**
     * Rejects the whole list on the first problem and logs why. For example, five files of 250 MB
     * each: after four files the total is 1,048,576,000 bytes, which is still within
     * 1,073,741,824, but the fifth pushes it past the limit and returns an empty list.
     */
    private List<File> validateFiles(List<File> files) {
        List<File> valid = new ArrayList<>();
        if (files == null || files.isEmpty()) {
            log("Select one or more files to send.");
            return valid;
        }
        if (files.size() > MAX_BATCH_FILES) {
            log("A maximum of " + MAX_BATCH_FILES + " files can be sent in one batch.");
            return valid;
        }
        long batchBytes = 0L;
        for (File file : files) {
            // Catches null entries, folders and paths that no longer exist, because isFile is
            // false for all three.
            if (file == null || !file.isFile()) {
                log("Folders are not transferred in this version. Select files only.");
                return Collections.emptyList();
            }
            long size = file.length();
            // Zero-byte files are rejected as well, matching the 1-byte lower bound given in the
            // message.
            if (size <= 0L || size > MAX_FILE_BYTES) {
                log(file.getName() + " is outside the allowed size (1 byte to 250 MB).");
                return Collections.emptyList();
            }
            batchBytes += size;
            if (batchBytes > MAX_BATCH_BYTES) {
                log("The selected batch exceeds 1 GB.");
                return Collections.emptyList();
            }
            valid.add(file);
        }
        return valid;
    }

    /**
     * Every early return sends a negative answer, so the sender can drop its offer. Exceptions
     * from opening the part file or sending propagate out of handlePacket.
     */
    private void handleOffer(String transferId, String rawName, long fileSize,
                             boolean partOfBatch, String batchId, int batchCount) throws Exception {
        // Accepts or rejects the offer; file bytes only arrive after an accept answer.
        if (!allowTransfer) {
            sink.sendPacket(PacketCodec.fileAnswer(transferId, false, "File transfer is not allowed for this session."));
            return;
        }
        if (closed.get()) {
            sink.sendPacket(PacketCodec.fileAnswer(transferId, false, "Session is closing."));
            return;
        }
        if (fileSize <= 0L || fileSize > MAX_FILE_BYTES) {
            sink.sendPacket(PacketCodec.fileAnswer(transferId, false, "File size is not allowed."));
            return;
        }
        // The name is sanitized before the host sees it, so resolveDestination never receives path
        // separators, colons or "..".
        String fileName = sanitizeFileName(rawName);
        File destination = host == null ? null : host.resolveDestination(fileName, fileSize);
        if (destination == null) {
            sink.sendPacket(PacketCodec.fileAnswer(transferId, false, "Partner rejected/cancelled this file."));
            // A rejected batch member is still counted, with a null file, so the rest of the batch
            // can still complete and be handed over.
            if (partOfBatch) {
                recordBatchFile(batchId, batchCount, null);
            }
            log("Rejected incoming file: " + fileName);
            return;
        }
        File parent = destination.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            sink.sendPacket(PacketCodec.fileAnswer(transferId, false, "Unable to create destination folder."));
            if (partOfBatch) {
                recordBatchFile(batchId, batchCount, null);
            }
            return;
        }
        // The part file sits next to the destination, and setLength(0) truncates anything left in
        // it, so writing always starts from byte 0.
        File partFile = new File(destination.getAbsolutePath() + ".fendetra.part");
        RandomAccessFile part = new RandomAccessFile(partFile, "rw");
        part.setLength(0L);
        IncomingTransfer transfer = new IncomingTransfer(transferId, fileName, destination, partFile, part, fileSize,
                partOfBatch, batchId, batchCount);
        // With a duplicate id the new part file is closed and deleted and the existing transfer is
        // kept.
        if (incomingTransfers.putIfAbsent(transferId, transfer) != null) {
            transfer.closeAndDelete();
            sink.sendPacket(PacketCodec.fileAnswer(transferId, false, "Duplicate transfer ID."));
            return;
        }
        // The accept is sent only after registration, so the first chunk already finds its
        // transfer in incomingTransfers.
        sink.sendPacket(PacketCodec.fileAnswer(transferId, true, "Accepted"));
        notifyIncomingState(transfer, "RECEIVING");
        log("Receiving " + fileName + " — 0% (" + formatSize(fileSize) + ")");
    }

    private void handleAnswer(String transferId, boolean accepted, String reason) {
        // Receiver accepted or rejected this offer. Streaming starts only once it has accepted.
        final File file = offeredFiles.get(transferId);
        // Answers for unknown ids are ignored, including answers for offers that were already
        // removed by cancel, error or completion.
        if (file == null) {
            return;
        }
        // The user cancelled while waiting for the answer, so the offer is dropped and the
        // receiver, which may have already accepted, is told to cancel.
        if (cancelledIds.contains(transferId)) {
            offeredFiles.remove(transferId);
            offers.remove(transferId);
            try {
                sink.sendPacket(PacketCodec.fileCancel(transferId, "Cancelled by user"));
            } catch (Exception ignored) {
            }
            return;
        }
        if (!accepted) {
            notifyState(transferId, 0L, "CANCELLED");
            offeredFiles.remove(transferId);
            offers.remove(transferId);
            log("Partner rejected " + file.getName() + (reason == null || reason.isEmpty() ? "." : ": " + reason));
            return;
        }
        notifyState(transferId, 0L, "SENDING");
        log("Partner accepted " + file.getName() + " — starting transfer");
        // Streaming runs on the worker, so the thread that handles packets is never blocked by
        // file I/O.
        worker.submit(new Runnable() {
            @Override
            public void run() {
                streamFile(transferId, file);
            }
        });
    }

    /**
     * Reads the file in CHUNK_SIZE pieces, sends each with its offset and hashes the same bytes.
     * For a 153,600-byte file, chunks go out at offsets 0, 65,536 and 131,072 with lengths 65,536,
     * 65,536 and 22,528.
     */
    private void streamFile(String transferId, File file) {
        FileInputStream input = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            input = new FileInputStream(file);
            byte[] buffer = new byte[CHUNK_SIZE];
            long offset = 0L;
            int read;
            // The closed and cancelled checks come before the read, so a stop request takes effect
            // without reading another chunk; the read is evaluated only when both checks pass.
            while (!closed.get()
                    && !cancelledIds.contains(transferId)
                    && (read = input.read(buffer)) >= 0) {
                if (read == 0) continue;
                sink.sendPacket(PacketCodec.fileChunk(transferId, offset, buffer, read));
                digest.update(buffer, 0, read);
                offset += read;
                notifyState(transferId, offset, "SENDING");
                log("Sending " + file.getName() + " — " + percentOf(offset, file.length()) + "%");
            }
            // Closing mid-stream is turned into an exception so the catch block reports ERROR and
            // tells the partner.
            if (closed.get()) {
                throw new IllegalStateException("Session closed during file transfer.");
            }
            // A transfer that was cancelled or removed elsewhere while streaming ends quietly,
            // without a completion packet.
            if (cancelledIds.contains(transferId) || !offeredFiles.containsKey(transferId)) {
                return;
            }
            sink.sendPacket(PacketCodec.fileComplete(transferId, file.length(), toHex(digest.digest())));
            // The state stays VERIFYING until the receiver echoes FILE_COMPLETE, which
            // handleComplete turns into COMPLETE.
            notifyState(transferId, file.length(), "VERIFYING");
            log("Verifying " + file.getName() + " on partner computer...");
        } catch (Exception e) {
            // Failures after a deliberate cancel are expected, for example an interrupted send, so
            // only other failures are reported and sent as cancel.
            if (!cancelledIds.contains(transferId)) {
                notifyState(transferId, 0L, "ERROR");
                offeredFiles.remove(transferId);
                offers.remove(transferId);
                try { sink.sendPacket(PacketCodec.fileCancel(transferId, errorText(e.getMessage()))); } catch (Exception ignored) {}
                log("File transfer failed for " + file.getName() + ": " + errorText(e.getMessage()));
            }
        } finally {
            try { if (input != null) input.close(); } catch (Exception ignored) {}
            // The id is removed in every outcome, so a later transfer check never sees a stale
            // cancel flag for this run.
            cancelledIds.remove(transferId);
        }
    }

    private void receiveChunk(DataInputStream in) throws Exception {
        String transferId = in.readUTF();
        long offset = in.readLong();
        int length = in.readInt();
        // Rejects empty, negative or oversized lengths before allocating the buffer, so an
        // allocation never exceeds 1 MB.
        if (length <= 0 || length > 1048576) {
            throw new IllegalArgumentException("Invalid file chunk.");
        }
        // The payload is read in full before looking up the transfer, which keeps the stream
        // aligned even for unknown or cancelled ids.
        byte[] data = new byte[length];
        in.readFully(data);
        IncomingTransfer transfer = incomingTransfers.get(transferId);
        if (transfer == null) {
            return;
        }
        // Locking the transfer keeps received, lastReported and the file position consistent with
        // each other.
        synchronized (transfer) {
            // Chunks must arrive exactly in order and must not run past the announced size; the
            // exception propagates to the caller of handlePacket.
            if (offset != transfer.received || offset + length > transfer.expectedSize) {
                throw new IllegalStateException("File transfer offset mismatch.");
            }
            transfer.partWriter.seek(offset);
            transfer.partWriter.write(data);
            transfer.digest.update(data);
            transfer.received += length;
            notifyIncomingState(transfer, "RECEIVING");
            // Ack every ~512 KB or when done so we don't flood the socket but confirm progress.
            long threshold = 512L * 1024L;
            // With 64 KB chunks this acknowledges after every eighth chunk, at 524,288 bytes. A
            // 153,600-byte file gets no threshold ack and only the final one.
            if ((transfer.received - transfer.lastReported >= threshold) || (transfer.received == transfer.expectedSize)) {
                transfer.lastReported = transfer.received;
                sink.sendPacket(PacketCodec.fileProgress(transferId, transfer.received));
                log("Receiving " + transfer.fileName + " — " + percentOf(transfer.received, transfer.expectedSize) + "%");
            }
        }
    }

    private void handleComplete(String transferId, long fileSize, String sha256) throws Exception {
        // FILE_COMPLETE arrives on both sides. Removing the transfer first means no more chunks
        // are accepted for this id; a null result means this side is the sender and the packet is
        // the receiver's echo.
        IncomingTransfer transfer = incomingTransfers.remove(transferId);
        if (transfer == null) {
            // Sender side: the receiver confirmed the file's integrity.
            File file = offeredFiles.get(transferId);
            if (file != null) {
                notifyState(transferId, file.length(), "COMPLETE");
                offeredFiles.remove(transferId);
                offers.remove(transferId);
                log("File transfer complete and verified: " + file.getName()
                        + " (" + formatSize(fileSize) + ")");
            }
            return;
        }
        // Receiver side: verify, move to destination, send integrity hash back.
        try {
            // The writer is closed before hashing and moving, so the moved file contains every
            // written byte and no handle stays open.
            transfer.partWriter.close();
            String actualHash = toHex(transfer.digest.digest());
            // The announced size, the received byte count and the hash must all match; the hash
            // comparison ignores case.
            if (fileSize != transfer.expectedSize
                    || transfer.received != transfer.expectedSize
                    || !actualHash.equalsIgnoreCase(sha256)) {
                throw new IllegalStateException("File integrity check failed.");
            }
            // REPLACE_EXISTING overwrites any existing file at the destination.
            Files.move(transfer.partFile.toPath(), transfer.destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            sink.sendPacket(PacketCodec.fileComplete(transferId, transfer.expectedSize, actualHash));
            if (transfer.partOfBatch) {
                recordBatchFile(transfer.batchId, transfer.batchCount, transfer.destination);
            }
            // received is pinned to the expected size so the final COMPLETE report shows 100%.
            transfer.received = transfer.expectedSize;
            notifyIncomingState(transfer, "COMPLETE");
            log("File received and verified: " + transfer.destination.getAbsolutePath());
        } catch (Exception e) {
            // On any failure the part file is deleted and the sender is told to cancel, then the
            // exception is rethrown to the caller of handlePacket.
            transfer.closeAndDelete();
            try { sink.sendPacket(PacketCodec.fileCancel(transferId, errorText(e.getMessage()))); } catch (Exception ignored) {}
            throw e;
        }
    }

    /** Periodic receiver confirmation — shows the receiver has actually gotten this far. */
    private void handleProgressAck(String transferId, long receivedBytes) {
        final File file = offeredFiles.get(transferId);
        if (file == null) return;
        notifyState(transferId, receivedBytes, "SENDING");
        log("Sending " + file.getName() + " — "
                + percentOf(receivedBytes, file.length()) + "% confirmed");
    }

    /**
     * Handles a cancel from the partner for either direction, since one id can be in the outgoing
     * or the incoming maps.
     */
    private void cancelTransfer(String transferId, String reason) {
        // Added first, so a stream that is still running stops before its next chunk.
        cancelledIds.add(transferId);
        File file = offeredFiles.get(transferId);
        if (file != null) {
            notifyState(transferId, 0L, "CANCELLED");
        }
        offeredFiles.remove(transferId);
        offers.remove(transferId);
        IncomingTransfer incoming = incomingTransfers.remove(transferId);
        if (incoming != null) {
            notifyIncomingState(incoming, "CANCELLED");
        }
        if (incoming != null) {
            // The whole pending batch is dropped, so files of that batch that were already
            // received are never handed to receiveFiles.
            if (incoming.partOfBatch && incoming.batchId != null) {
                pendingBatches.remove(incoming.batchId);
            }
            incoming.closeAndDelete();
        }
        String name = file == null
                ? (incoming == null ? "file" : incoming.fileName)
                : file.getName();
        log("File transfer cancelled for " + name + ": " + errorText(reason));
    }

    /**
     * Receiver-side state for one file; received and lastReported are updated under this object's
     * monitor in receiveChunk.
     */
    private static final class IncomingTransfer {
        final String transferId;
        final String fileName;
        final File destination;
        final File partFile;
        final RandomAccessFile partWriter;
        final long expectedSize;
        final MessageDigest digest;
        long received;
        long lastReported;
        final boolean partOfBatch;
        final String batchId;
        final int batchCount;

        IncomingTransfer(String transferId, String fileName, File destination,
                         File partFile, RandomAccessFile partWriter,
                         long expectedSize, boolean partOfBatch, String batchId, int batchCount) throws Exception {
            this.transferId = transferId;
            this.fileName = fileName;
            this.destination = destination;
            this.partFile = partFile;
            this.partWriter = partWriter;
            this.expectedSize = expectedSize;
            this.partOfBatch = partOfBatch;
            this.batchId = batchId;
            this.batchCount = batchCount;
            // Each transfer gets its own digest, fed chunk by chunk in receiveChunk and finished
            // in handleComplete.
            this.digest = MessageDigest.getInstance("SHA-256");
        }

        /**
         * Each step ignores its own errors, so the delete is still attempted when closing fails.
         */
        void closeAndDelete() {
            try { partWriter.close(); } catch (Exception ignored) {}
            try { partFile.delete(); } catch (Exception ignored) {}
        }
    }

    /**
     * Mutated only while holding its own monitor in recordBatchFile.
     */
    private static final class PendingBatch {
        final int expected;
        int answeredCount;
        final List<File> files = new ArrayList<>();

        PendingBatch(int expected) {
            this.expected = expected;
        }
    }

    /** Groups the files of one selection so progress can be reported for the whole batch. */
    private static final class OutgoingBatch {
        final int count;
        final long totalBytes;
        /**
         * Copy-on-write, so notifyState can iterate over it while an offer loop is still adding
         * files.
         */
        final List<OutgoingFile> items = new CopyOnWriteArrayList<>();

        OutgoingBatch(List<File> files) {
            this.count = files == null ? 0 : files.size();
            long total = 0L;
            if (files != null) {
                for (File file : files) {
                    if (file != null) {
                        // Negative lengths are clamped to zero; a missing file reports a length of
                        // 0 and adds nothing.
                        total += Math.max(0L, file.length());
                    }
                }
            }
            this.totalBytes = total;
        }
    }

    /**
     * Per-file outgoing progress; bytesDone only grows and is updated while holding the batch's
     * lock.
     */
    private static final class OutgoingFile {
        final OutgoingBatch batch;
        final int index;
        final File file;
        long bytesDone;

        OutgoingFile(OutgoingBatch batch, int index, File file) {
            this.batch = batch;
            this.index = index;
            this.file = file;
        }
    }

    /**
     * answeredCount counts every file of the batch that reached a final answer, including rejected
     * ones, which arrive with a null file. Once it reaches the expected count, the batch is
     * removed and the files actually received are handed over exactly once, in completion order.
     */
    private void recordBatchFile(String batchId, int batchCount, File file) {
        // Plain offers carry an empty batch id and a count of 0, so they never create a pending
        // batch.
        if (batchId == null || batchId.isEmpty() || batchCount <= 0) {
            return;
        }
        PendingBatch batch = pendingBatches.get(batchId);
        if (batch == null) {
            batch = new PendingBatch(batchCount);
            // putIfAbsent resolves a race between two threads creating the same batch: both end up
            // using the same instance.
            PendingBatch existing = pendingBatches.putIfAbsent(batchId, batch);
            if (existing != null) {
                batch = existing;
            }
        }
        synchronized (batch) {
            if (file != null) {
                batch.files.add(file);
            }
            batch.answeredCount++;
            // Example with batchCount 3 and one rejection: the calls record a file, then null,
            // then a file; the count reaches 3, and receiveFiles gets the two received files.
            if (batch.answeredCount >= batch.expected) {
                pendingBatches.remove(batchId);
                if (!batch.files.isEmpty() && host != null) {
                    host.receiveFiles(new ArrayList<>(batch.files));
                }
            }
        }
    }

    /** Pushes an outgoing-transfer state change to the host UI. {@code bytesDone} counts
     *  bytes sent or confirmed so far. */
    private void notifyState(String transferId, long bytesDone, String status) {
        // Falls back to offers for the file after offeredFiles has dropped it, which lets final
        // states such as COMPLETE or ERROR still be reported.
        if (host == null) {
            return;
        }
        File file = offeredFiles.get(transferId);
        OutgoingFile out = offers.get(transferId);
        if (file == null && out != null) {
            file = out.file;
        }
        if (file == null) {
            return;
        }
        int fileIndex = 1;
        int fileCount = 1;
        // Without batch data the report is a one-file batch whose totals equal this file's.
        long batchDone = Math.max(0L, bytesDone);
        long batchTotal = file.length();
        if (out != null) {
            synchronized (out.batch) {
                // The max keeps progress moving forward only, so a lower receiver ack after a
                // higher sent offset does not move it back; the min caps it at the file's size.
                // Example: two files of 100 and 300 bytes, with 100 and 150 done, report 250 of
                // 400.
                out.bytesDone = Math.max(out.bytesDone, Math.min(file.length(), Math.max(0L, bytesDone)));
                if ("COMPLETE".equals(status)) {
                    out.bytesDone = file.length();
                }
                fileIndex = out.index;
                fileCount = out.batch.count;
                batchTotal = out.batch.totalBytes;
                batchDone = 0L;
                for (OutgoingFile entry : out.batch.items) {
                    batchDone += Math.min(entry.file.length(), Math.max(0L, entry.bytesDone));
                }
            }
        }
        host.reportProgress(new TransferProgress(transferId, "OUTGOING", file.getName(),
                Math.max(0L, bytesDone), file.length(), status, fileIndex, fileCount, batchDone, batchTotal));
    }

    /** Pushes an incoming-transfer state change to the host UI. */
    private void notifyIncomingState(IncomingTransfer transfer, String status) {
        if (host == null || transfer == null) {
            return;
        }
        // Clamped between 0 and the expected size, so an incoming report never exceeds 100%.
        long done = Math.max(0L, Math.min(transfer.expectedSize, transfer.received));
        host.reportProgress(new TransferProgress(
                transfer.transferId,
                "INCOMING",
                transfer.fileName,
                done,
                transfer.expectedSize,
                status,
                1,
                1,
                done,
                transfer.expectedSize));
    }

    private void log(String message) {
        if (host != null) {
            host.showMessage(message);
        }
    }

    /**
     * Slashes, backslashes and colons become underscores, and every ".." run is collapsed until
     * none is left. For example, "../x" becomes ".._x" and then "__x", and "...." becomes "__"; a
     * blank result falls back to "file.bin".
     */
    private static String sanitizeFileName(String rawName) {
        String value = rawName == null ? "file.bin" : rawName.replace('\\', '_').replace('/', '_').replace(':', '_');
        while (value.contains("..")) {
            value = value.replace("..", "_");
        }
        value = value.trim();
        return value.isEmpty() ? "file.bin" : value;
    }

    private static String errorText(String message) {
        return message == null || message.trim().isEmpty() ? "unknown error" : message;
    }

    /**
     * Rounds to the nearest percent and caps the result at 100; for example, 65,536 of 153,600
     * bytes is 42.67, which rounds to 43.
     */
    private static int percentOf(long done, long total) {
        if (total <= 0) return 0;
        return (int) Math.min(100, Math.round(done * 100.0 / total));
    }

    /**
     * Uses binary units with one decimal, for example 1,536 gives "1.5 KB"; String.format follows
     * the default locale's decimal separator.
     */
    static String formatSize(long bytes) {
        if (bytes < 1024L) return bytes + " B";
        if (bytes < 1024L * 1024L) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Two lowercase hex digits per byte, so a SHA-256 digest becomes 64 characters; the & 0xff
     * avoids sign extension of negative bytes.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) {
            out.append(String.format("%02x", value & 0xff));
        }
        return out.toString();
    }
}
