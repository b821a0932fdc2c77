package com.fendetra.remotedesktop.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Every packet the viewer and the host exchange over the relay: an int command number followed by
 * that command's fields, written with DataOutputStream. read() gives the command and a stream
 * positioned on its fields; FileTransferManager.handlePacket reads commands 13 to 19 itself.
 */
public final class PacketCodec {
    /** int width, int height, bytes: a compressed image of the host's screen. */
    public static final int FRAME = 1;
    /** int x, int y in the host's screen coordinates. */
    public static final int MOUSE_MOVE = 2;
    /** int button (1 left, 2 middle, 3 right), boolean pressed. */
    public static final int MOUSE_BUTTON = 3;
    /** int wheel rotation. */
    public static final int MOUSE_WHEEL = 4;
    /** int Java key code, boolean pressed. */
    public static final int KEY = 5;
    /** text: clipboard contents. */
    public static final int CLIPBOARD_TEXT = 6;
    /** text: a line such as RESTART, OK: Restart…, ERROR: … or DENIED: …. */
    public static final int TEXT = 7;
    /** long sentAt: answered with PONG carrying the same value. */
    public static final int PING = 8;
    public static final int PONG = 9;
    public static final int FILE_OFFER = 13;
    public static final int FILE_ANSWER = 14;
    public static final int FILE_CHUNK = 15;
    public static final int FILE_COMPLETE = 16;
    public static final int FILE_CANCEL = 17;
    public static final int FILE_PROGRESS = 18;
    public static final int BATCH_FILE_OFFER = 19;

    /** A packet that has been read: its command and a stream on its fields. */
    public static final class Packet {
        public final int command;
        public final DataInputStream in;

        Packet(int command, DataInputStream in) {
            this.command = command;
            this.in = in;
        }
    }

    private PacketCodec() {
    }

    public static Packet read(byte[] packet) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
        return new Packet(in.readInt(), in);
    }

    /** Reads a byte block written as an int length followed by the bytes. */
    public static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > 16 * 1024 * 1024) throw new IOException("Invalid packet field length: " + length);
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    /** Reads UTF-8 text written as a byte block, so it is not limited to writeUTF's 64 KB. */
    public static String readText(DataInputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    public static byte[] frame(int width, int height, byte[] image) throws IOException {
        Writer w = new Writer(FRAME);
        w.out.writeInt(width);
        w.out.writeInt(height);
        w.bytes(image, image.length);
        return w.done();
    }

    public static byte[] mouseMove(int x, int y) throws IOException {
        Writer w = new Writer(MOUSE_MOVE);
        w.out.writeInt(x);
        w.out.writeInt(y);
        return w.done();
    }

    public static byte[] mouseButton(int button, boolean pressed) throws IOException {
        Writer w = new Writer(MOUSE_BUTTON);
        w.out.writeInt(button);
        w.out.writeBoolean(pressed);
        return w.done();
    }

    public static byte[] mouseWheel(int rotation) throws IOException {
        Writer w = new Writer(MOUSE_WHEEL);
        w.out.writeInt(rotation);
        return w.done();
    }

    public static byte[] key(int keyCode, boolean pressed) throws IOException {
        Writer w = new Writer(KEY);
        w.out.writeInt(keyCode);
        w.out.writeBoolean(pressed);
        return w.done();
    }

    public static byte[] clipboardText(String text) throws IOException {
        return text(CLIPBOARD_TEXT, text);
    }

    public static byte[] textLine(String line) throws IOException {
        return text(TEXT, line);
    }

    public static byte[] ping(long sentAt) throws IOException {
        Writer w = new Writer(PING);
        w.out.writeLong(sentAt);
        return w.done();
    }

    public static byte[] pong(long sentAt) throws IOException {
        Writer w = new Writer(PONG);
        w.out.writeLong(sentAt);
        return w.done();
    }

    public static byte[] fileOffer(String transferId, String fileName, long fileSize) throws IOException {
        Writer w = new Writer(FILE_OFFER);
        w.out.writeUTF(transferId);
        w.out.writeUTF(fileName);
        w.out.writeLong(fileSize);
        return w.done();
    }

    public static byte[] batchFileOffer(String transferId, String fileName, long fileSize, String batchId, int batchCount) throws IOException {
        Writer w = new Writer(BATCH_FILE_OFFER);
        w.out.writeUTF(transferId);
        w.out.writeUTF(fileName);
        w.out.writeLong(fileSize);
        w.out.writeUTF(batchId);
        w.out.writeInt(batchCount);
        return w.done();
    }

    public static byte[] fileAnswer(String transferId, boolean accepted, String reason) throws IOException {
        Writer w = new Writer(FILE_ANSWER);
        w.out.writeUTF(transferId);
        w.out.writeBoolean(accepted);
        w.out.writeUTF(reason == null ? "" : reason);
        return w.done();
    }

    public static byte[] fileChunk(String transferId, long offset, byte[] buffer, int length) throws IOException {
        Writer w = new Writer(FILE_CHUNK);
        w.out.writeUTF(transferId);
        w.out.writeLong(offset);
        w.bytes(buffer, length);
        return w.done();
    }

    public static byte[] fileComplete(String transferId, long fileSize, String sha256) throws IOException {
        Writer w = new Writer(FILE_COMPLETE);
        w.out.writeUTF(transferId);
        w.out.writeLong(fileSize);
        w.out.writeUTF(sha256);
        return w.done();
    }

    public static byte[] fileCancel(String transferId, String reason) throws IOException {
        Writer w = new Writer(FILE_CANCEL);
        w.out.writeUTF(transferId);
        w.out.writeUTF(reason == null ? "" : reason);
        return w.done();
    }

    public static byte[] fileProgress(String transferId, long receivedBytes) throws IOException {
        Writer w = new Writer(FILE_PROGRESS);
        w.out.writeUTF(transferId);
        w.out.writeLong(receivedBytes);
        return w.done();
    }

    private static byte[] text(int command, String text) throws IOException {
        byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        Writer w = new Writer(command);
        w.bytes(bytes, bytes.length);
        return w.done();
    }

    private static final class Writer {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buffer);

        Writer(int command) throws IOException {
            out.writeInt(command);
        }

        void bytes(byte[] data, int length) throws IOException {
            out.writeInt(length);
            out.write(data, 0, length);
        }

        byte[] done() throws IOException {
            out.flush();
            return buffer.toByteArray();
        }
    }
}
