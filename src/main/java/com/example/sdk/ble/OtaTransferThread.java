package com.example.sdk.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;
import android.util.Log;

import com.example.sdk.PrintPP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Streams manager.firmwareData to the OTA characteristic. It sends the start request, then each
 * segment that OtaGattCallback hands over with startSegment, as writes of at most the payload
 * size, each one after the previous write's onCharacteristicWrite. The device's acks reach it
 * through handleAck and markIndex; the handler gets 241 (percent), 244 (done) or 242 (failed).
 */
class OtaTransferThread extends Thread {
	static final int SEGMENT_SIZE = 1024;
	private final GattOtaManager manager;
	private final BluetoothGatt gatt;
	private final BluetoothGattCharacteristic characteristic;
	private final byte[] firmware;
	private final List<OtaSegment> segments = new ArrayList<OtaSegment>();
	private final LinkedList<OtaSegment> toSend = new LinkedList<OtaSegment>();
	private int payloadSize = GattOtaManager.PACKET_SIZE;
	private int identifier;
	private boolean running = true;
	private boolean writeDone;

	OtaTransferThread(GattOtaManager m) {
		manager = m;
		gatt = m.gatt;
		characteristic = m.otaCharacteristic;
		firmware = m.firmwareData;
	}

	@Override
	public void run() {
		manager.busy = true;
		try {
			int length = firmware.length;
			write(new byte[]{0x01, (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24)});
			while (true) {
				OtaSegment segment;
				synchronized (this) {
					while (running && toSend.isEmpty()) {
						wait();
					}
					if (!running) {
						return;
					}
					segment = toSend.poll();
				}
				for (int offset = 0; offset < segment.data.length; offset += payloadSize) {
					write(Arrays.copyOfRange(segment.data, offset, Math.min(segment.data.length, offset + payloadSize)));
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			stopTransfer();
		}
	}

	/**
	 * Writes value and waits for its onCharacteristicWrite.
	 */
	private void write(byte[] value) throws InterruptedException {
		synchronized (this) {
			if (!running) {
				return;
			}
			writeDone = false;
		}
		characteristic.setValue(value);
		if (gatt.writeCharacteristic(characteristic)) {
			synchronized (this) {
				while (running && !writeDone) {
					wait();
				}
			}
		}
	}

	synchronized void onWriteDone() {
		writeDone = true;
		notifyAll();
	}

	/**
	 * The start ack: keeps the payload size per write and the identifier, and prepares segment 0.
	 */
	synchronized void handleAck(int size, int id) {
		payloadSize = size;
		identifier = id;
		if (segments.isEmpty()) {
			segments.add(prepare(0, 1));
		}
	}

	private OtaSegment prepare(int index, int type) {
		int offset = index * SEGMENT_SIZE;
		int n = Math.min(SEGMENT_SIZE, firmware.length - offset);
		byte[] data = new byte[n + 5];
		data[0] = (byte) identifier;
		data[1] = (byte) index;
		data[2] = (byte) (index >> 8);
		data[3] = (byte) n;
		data[4] = (byte) (n >> 8);
		System.arraycopy(firmware, offset, data, 5, n);
		return new OtaSegment(type, data);
	}

	/**
	 * Prepares segment i + 1 while firmware bytes remain and hands segment i to the thread.
	 */
	synchronized void startSegment(int i) {
		if ((i + 1) * SEGMENT_SIZE < firmware.length) {
			segments.add(prepare(i + 1, 2));
		}
		toSend.add(segments.get(i));
		notifyAll();
	}

	synchronized OtaSegment getSegment(int i) {
		return (i >= 0 && i < segments.size()) ? segments.get(i) : null;
	}

	synchronized int getPendingCount() {
		return segments.size();
	}

	/**
	 * The device acked segment index, or refused one (-1).
	 */
	void markIndex(int index) {
		if (index < 0) {
			stopTransfer();
			manager.handler.sendEmptyMessage(242);
			return;
		}
		int acked = Math.min(firmware.length, (index + 1) * SEGMENT_SIZE);
		manager.progress = (int) (100L * acked / firmware.length);
		if(PrintPP.isDebug){
			Log.d(GattOtaManager.TAG, "OTA progress " + manager.progress);
		}
		Message message = new Message();
		message.what = 241;
		message.obj = manager.progress;
		manager.handler.sendMessage(message);
		if (acked == firmware.length) {
			stopTransfer();
			manager.handler.sendEmptyMessage(244);
		}
	}

	/**
	 * Ends the thread without a message, so that a later update can start its own.
	 */
	synchronized void stopTransfer() {
		running = false;
		manager.busy = false;
		if (GattOtaManager.transferThread == this) {
			GattOtaManager.transferThread = null;
		}
		notifyAll();
	}
}
