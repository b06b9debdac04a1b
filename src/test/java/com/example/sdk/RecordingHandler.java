package com.example.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records the codes that the SDK sends to its handler, on a looper thread of its own, and the
 * percents of its 241 messages.
 */
public class RecordingHandler extends Handler {
    public final List<Integer> percents = new CopyOnWriteArrayList<Integer>();
    private final BlockingQueue<Integer> codes = new LinkedBlockingQueue<Integer>();

    public RecordingHandler() {
        super(startLooper());
    }

    private static Looper startLooper() {
        HandlerThread thread = new HandlerThread("sdk messages");
        thread.start();
        return thread.getLooper();
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 241) {
            percents.add((Integer) msg.obj);
        }
        codes.add(msg.what);
    }

    /** The next code, or -1 when none comes within the time. */
    public int next(int seconds) throws InterruptedException {
        Integer code = codes.poll(seconds, TimeUnit.SECONDS);
        return code == null ? -1 : code;
    }

    /** The first code other than 241 and 243, or -1 when none comes within the time. */
    public int end(int seconds) throws InterruptedException {
        int code;
        do {
            code = next(seconds);
        } while (code == 241 || code == 243);
        return code;
    }
}
