package com.example.sdk.update;

/**
 * Frames of the printer's update protocol: 0x7E, cmd, len (2 bytes big-endian), len bytes of
 * para, then a check byte, the low byte of the sum of every byte from cmd to the end of para.
 */
class FrameCodec {
    private static final int HEAD = 0x7E;
    private static byte lastCommand;

    static byte[] pack(byte cmd, byte[] para, int len) {
        byte[] frame = new byte[len + 5];
        frame[0] = (byte) HEAD;
        frame[1] = cmd;
        frame[2] = (byte) (len >> 8);
        frame[3] = (byte) len;
        System.arraycopy(para, 0, frame, 4, len);
        frame[len + 4] = checkByte(frame, len);
        return frame;
    }

    /**
     * Returns the frame's para bytes and records its cmd for getLastCommand(); null when the
     * head, the length or the check byte doesn't fit.
     */
    static byte[] unpack(byte[] frame) {
        if (frame == null || frame.length < 5 || (frame[0] & 0xFF) != HEAD) {
            return null;
        }
        int len = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
        if (frame.length < len + 5 || frame[len + 4] != checkByte(frame, len)) {
            return null;
        }
        byte[] para = new byte[len];
        System.arraycopy(frame, 4, para, 0, len);
        lastCommand = frame[1];
        return para;
    }

    static byte getLastCommand() {
        return lastCommand;
    }

    /**
     * Writes value as 4 bytes big-endian from offset.
     */
    static void putInt(byte[] buf, int offset, int value) {
        buf[offset] = (byte) (value >> 24);
        buf[offset + 1] = (byte) (value >> 16);
        buf[offset + 2] = (byte) (value >> 8);
        buf[offset + 3] = (byte) value;
    }

    private static byte checkByte(byte[] frame, int len) {
        int sum = 0;
        for (int i = 1; i < len + 4; i++) {
            sum += frame[i] & 0xFF;
        }
        return (byte) sum;
    }
}
