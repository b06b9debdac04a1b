package com.example.sdk.ble;

/**
 * One segment of a BLE OTA transfer: a 5-byte header [identifier, index low, index high, length
 * low, length high] followed by the segment's firmware bytes.
 */
class OtaSegment {
	/** 1: segment 0, started by the start ack; 2: every later one. */
	int type;
	/** 1: waiting; 3: started, set by OtaGattCallback. */
	int state;
	final byte[] data;

	OtaSegment(int type, byte[] data) {
		this.type = type;
		this.state = 1;
		this.data = data;
	}
}
