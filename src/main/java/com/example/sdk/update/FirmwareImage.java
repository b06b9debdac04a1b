package com.example.sdk.update;

import java.util.Arrays;

/**
 * A firmware image for the printer: its flash address and its bytes, cut into packets of
 * PACKET_SIZE bytes, the last one shorter.
 */
class FirmwareImage {
    static final int PACKET_SIZE = 1024;
    private String type;
    private String version;
    private byte target;
    private int address;
    private byte[] data;

    void setType(String type) {
        this.type = type;
    }

    void setVersion(String version) {
        this.version = version;
    }

    void setTarget(byte target) {
        this.target = target;
    }

    byte getTarget() {
        return target;
    }

    /**
     * Returns 0, or 1 for an empty image.
     */
    int load(int address, byte[] data) {
        if (data.length == 0) {
            return 1;
        }
        this.address = address;
        this.data = data;
        return 0;
    }

    int getAddress() {
        return address;
    }

    int getSize() {
        return data.length;
    }

    int getPacketCount() {
        return (data.length + PACKET_SIZE - 1) / PACKET_SIZE;
    }

    byte[] getPacket(int i) {
        return Arrays.copyOfRange(data, i * PACKET_SIZE, Math.min(data.length, (i + 1) * PACKET_SIZE));
    }

    /**
     * The sum of the image's bytes taken unsigned.
     */
    int getChecksum() {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return sum;
    }
}
