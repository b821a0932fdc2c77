/*
 * Watches the system clipboard on one background thread and reports new text to a
 * ClipboardListener; it also lets callers put text or files on the clipboard. All paths share
 * lastSignature, a short fingerprint of the last content seen or written. start seeds it from what
 * is already there, each poll compares against it, and the copy and read methods overwrite it so
 * that their own writes are not reported back as fresh changes. File content only updates the
 * fingerprint: text is the only kind that reaches onText.
 */
package com.fendetra.remotedesktop.app;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ClipboardMonitor {

    public interface ClipboardListener {
        void onText(String text);
        void onFiles(List<File> files);
        void onMessage(String message);
    }

    private final boolean allowText;
    private final boolean allowFiles;
    private final ClipboardListener listener;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds "T:hash:length" for text or "F:" plus one entry per file, and is empty when nothing
     * was recognised. It is volatile because the poll thread and caller threads both read and
     * write it.
     */
    private volatile String lastSignature = "";
    private volatile boolean running;

    public ClipboardMonitor(boolean allowText, boolean allowFiles, ClipboardListener listener) {
        this.allowText = allowText;
        this.allowFiles = allowFiles;
        this.listener = listener;
    }

    public void start() {
        if (running) {
            return;
        }
        // Seeding the signature before polling starts means text already on the clipboard at start
        // counts as seen and is not sent through onText.
        refreshFromClipboard();
        running = true;
        // With a fixed delay, each 800 ms wait starts when the previous poll ends, so a slow
        // clipboard read never lets polls overlap; the first poll runs 800 ms after start.
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override public void run() {
                pollClipboard();
            }
        }, 800L, 800L, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        running = false;
        // running is cleared first, so a poll that begins during shutdown returns at once.
        executor.shutdownNow();
    }

    private void refreshFromClipboard() {
        try {
            Transferable transferable = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            if (transferable == null) {
                lastSignature = "";
                return;
            }
            List<File> files = extractFiles(transferable);
            if (!files.isEmpty()) {
                lastSignature = buildFileSignature(files);
                return;
            }
            if (allowText && transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                String text = String.valueOf(transferable.getTransferData(DataFlavor.stringFlavor));
                // Text is cut to 1,048,576 characters before hashing, as in pollClipboard, so both
                // methods give the same signature for the same long text.
                if (text.length() > 1024 * 1024) {
                    text = text.substring(0, 1024 * 1024);
                }
                // For "abc" this gives "T:96354:3"; adding the length makes it less likely that
                // two different texts share a signature.
                lastSignature = "T:" + text.hashCode() + ":" + text.length();
                return;
            }
            lastSignature = "";
        } catch (Exception ignored) {
            lastSignature = "";
        }
    }

    private void pollClipboard() {
        if (!running) {
            return;
        }
        try {
            Transferable transferable = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            if (transferable == null) {
                return;
            }
            // Files take priority over text: when the clipboard offers both, only the file
            // signature is updated and no callback fires.
            List<File> files = extractFiles(transferable);
            if (!files.isEmpty()) {
                lastSignature = buildFileSignature(files);
                return;
            }

            if (allowText && transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                String text = String.valueOf(transferable.getTransferData(DataFlavor.stringFlavor));
                if (text.length() > 1024 * 1024) {
                    text = text.substring(0, 1024 * 1024);
                }
                String signature = "T:" + text.hashCode() + ":" + text.length();
                // onText fires only when the signature changes, so text left on the clipboard is
                // reported once, and text written by copyTextToClipboard is not echoed back.
                if (!signature.equals(lastSignature)) {
                    lastSignature = signature;
                    listener.onText(text);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns a copy of the regular files now on the clipboard, or an empty list when there are
     * none or reading fails. It records their signature so the poll loop treats them as already
     * seen.
     */
    public List<File> readClipboardFiles() {
        try {
            Transferable transferable = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            List<File> files = extractFiles(transferable);
            if (files.isEmpty()) {
                return Collections.<File>emptyList();
            }
            lastSignature = buildFileSignature(files);
            return new ArrayList<File>(files);
        } catch (Exception ignored) {
            return Collections.<File>emptyList();
        }
    }

    public void copyTextToClipboard(String text) {
        try {
            // Null becomes empty text, and the signature is set right after writing so that the
            // next poll sees this content as unchanged.
            String safe = text == null ? "" : text;
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(new StringSelection(safe), null);
            lastSignature = "T:" + safe.hashCode() + ":" + safe.length();
        } catch (Exception ignored) {
        }
    }

    public void copyFilesToClipboard(List<File> files) {
        try {
            List<File> safeFiles = new ArrayList<File>();
            if (files != null) {
                for (File file : files) {
                    // Drops null entries and anything that is not an existing regular file, such
                    // as a directory; if none remain, the clipboard is left untouched and no
                    // message is sent.
                    if (file != null && file.isFile()) {
                        safeFiles.add(file);
                    }
                }
            }
            if (safeFiles.isEmpty()) {
                return;
            }
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(new FileListTransferable(safeFiles), null);
            lastSignature = buildFileSignature(safeFiles);
            listener.onMessage("Remote files are ready on the local clipboard");
        } catch (Exception ignored) {
        }
    }

    /**
     * Keeps only File items that are existing regular files, and returns an empty list when the
     * file-list flavour is absent or the data is not a List. Exceptions from getTransferData reach
     * the caller's catch.
     */
    private List<File> extractFiles(Transferable transferable) throws Exception {
        if (transferable == null || !transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            return Collections.<File>emptyList();
        }
        Object data = transferable.getTransferData(DataFlavor.javaFileListFlavor);
        if (!(data instanceof List<?>)) {
            return Collections.<File>emptyList();
        }
        List<?> rawList = (List<?>) data;
        List<File> files = new ArrayList<File>();
        for (Object item : rawList) {
            if (item instanceof File && ((File) item).isFile()) {
                files.add((File) item);
            }
        }
        return files;
    }

    /**
     * Joins path, size and modification time for each file, so new content under the same path
     * changes the signature. One file /tmp/a.txt of 12 bytes, modified at 5000, gives
     * "F:/tmp/a.txt|12|5000;".
     */
    private String buildFileSignature(List<File> files) {
        StringBuilder sb = new StringBuilder("F:");
        for (File file : files) {
            sb.append(file.getAbsolutePath())
                    .append('|')
                    .append(file.length())
                    .append('|')
                    .append(file.lastModified())
                    .append(';');
        }
        return sb.toString();
    }

    private static final class FileListTransferable implements Transferable {
        private final List<File> files;

        FileListTransferable(List<File> files) {
            // The list is copied and made read-only, so later changes to the caller's list cannot
            // alter what the clipboard hands out.
            this.files = Collections.unmodifiableList(new ArrayList<File>(files));
        }

        @Override public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { DataFlavor.javaFileListFlavor };
        }

        @Override public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.javaFileListFlavor.equals(flavor);
        }

        @Override public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return files;
        }
    }
}
