package com.example.sdk;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The link to a printer over a connected Bluetooth socket. isDebug switches the SDK's logging on.
 */
public class PrintPP {
    public static boolean isDebug = false;
    private static final String TAG = "PrintPP";
    /**
     * An answer is over once no byte has arrived for this long.
     */
    private static final int QUIET_MS = 100;
    private BluetoothSocket socket;

    public PrintPP(BluetoothSocket socket) {
        this.socket = socket;
    }

    public void portSendCmd(byte[] cmd) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write(cmd);
            out.flush();
        } catch (IOException e) {
            if (isDebug)
                Log.e(TAG, "portSendCmd failed", e);
        }
    }

    /**
     * Waits up to timeoutMs for the first byte, then keeps what arrives until the line is quiet.
     * Returns null when nothing came or the socket failed.
     */
    public byte[] read(int timeoutMs) {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try {
            InputStream in = socket.getInputStream();
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < deadline) {
                int available = in.available();
                if (available > 0) {
                    byte[] buf = new byte[available];
                    answer.write(buf, 0, in.read(buf));
                    deadline = System.currentTimeMillis() + QUIET_MS;
                } else {
                    Thread.sleep(10);
                }
            }
        } catch (IOException e) {
            if (isDebug)
                Log.e(TAG, "read failed", e);
            return null;
        } catch (InterruptedException e) {
            return null;
        }
        return answer.size() == 0 ? null : answer.toByteArray();
    }

    /**
     * Drops input already waiting, so that the next read gets the answer to the next command.
     */
    public void flush() {
        try {
            InputStream in = socket.getInputStream();
            while (in.available() > 0) {
                in.skip(in.available());
            }
        } catch (IOException e) {
            if (isDebug)
                Log.e(TAG, "flush failed", e);
        }
    }

    public void disconnect() {
        try {
            socket.close();
        } catch (IOException e) {
            if (isDebug)
                Log.e(TAG, "disconnect failed", e);
        }
    }
}
