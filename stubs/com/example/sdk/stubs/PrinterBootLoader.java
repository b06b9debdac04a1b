/*
 * Reads framed commands from the socket's sink on a daemon thread. It records the announced
 * address and size, and stores data packets by index. It answers each frame whose check byte
 * matches, while frames that fail the check get no answer at all.
 */
package com.example.sdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the printer, a device that is not rebuilt: its boot loader, on the pipes of the
 * Bluetooth socket that Robolectric gives. It passes over the 5-byte raw command that opens the
 * update, decodes each frame (0x7E, cmd, len big-endian, para, check byte) and answers with a
 * frame of the same command, computed from what arrived.
 */
public class PrinterBootLoader extends Thread {
    private final DataInputStream fromSdk;
    private final OutputStream toSdk;
    private final Map<Integer, byte[]> packets = new TreeMap<Integer, byte[]>();
    private int address;
    private int size;

    public PrinterBootLoader(BluetoothSocket socket) {
        fromSdk = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        toSdk = shadowOf(socket).getInputStreamFeeder();
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            fromSdk.readFully(new byte[5]);
            while (true) {
                if (fromSdk.readUnsignedByte() != 0x7E) {
                    continue;
                }
                int cmd = fromSdk.readUnsignedByte();
                int len = fromSdk.readUnsignedShort();
                byte[] para = new byte[len];
                fromSdk.readFully(para);
                int sum = cmd + (len >> 8) + (len & 0xFF);
                for (byte b : para) {
                    sum += b & 0xFF;
                }
                if ((sum & 0xFF) == fromSdk.readUnsignedByte()) {
                    answer(cmd, handle(cmd, para));
                }
            }
        } catch (IOException e) {
            // the link is closed
        }
    }

    private synchronized byte[] handle(int cmd, byte[] para) {
        switch (cmd) {
            case 0x03:
                address = intAt(para, 1);
                size = intAt(para, 5);
                break;
            case 0x04:
                int n = ((para[5] & 0xFF) << 8) | (para[6] & 0xFF);
                byte[] packet = new byte[n];
                System.arraycopy(para, 7, packet, 0, n);
                packets.put(intAt(para, 1), packet);
                break;
            case 0x06:
                // The 0x06 answer is a status byte followed by the 32-bit sum of all stored packet
                // bytes, taken in index order; a packet resent under the same index replaces the
                // earlier one.
                int checksum = 0;
                for (byte b : image()) {
                    checksum += b & 0xFF;
                }
                return new byte[]{0x00, (byte) (checksum >> 24), (byte) (checksum >> 16), (byte) (checksum >> 8), (byte) checksum};
        }
        return new byte[0];
    }

    private void answer(int cmd, byte[] para) throws IOException {
        byte[] frame = new byte[para.length + 5];
        frame[0] = 0x7E;
        frame[1] = (byte) cmd;
        frame[2] = (byte) (para.length >> 8);
        frame[3] = (byte) para.length;
        System.arraycopy(para, 0, frame, 4, para.length);
        int sum = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) sum;
        toSdk.write(frame);
        toSdk.flush();
    }

    private static int intAt(byte[] buf, int offset) {
        return ((buf[offset] & 0xFF) << 24) | ((buf[offset + 1] & 0xFF) << 16)
                | ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
    }

    /**
     * The image it was sent: its packets in index order.
     */
    public synchronized byte[] image() {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        for (byte[] packet : packets.values()) {
            image.write(packet, 0, packet.length);
        }
        return image.toByteArray();
    }

    public synchronized int getAddress() {
        return address;
    }

    public synchronized int getSize() {
        return size;
    }
}
