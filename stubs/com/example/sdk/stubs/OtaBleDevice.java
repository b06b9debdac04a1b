package com.example.sdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the BLE device, a device that is not rebuilt, on Robolectric's Bluetooth shadows.
 * Its own thread (the radio) advertises to the registered scan callbacks about every 100 ms and
 * delivers connection events, onCharacteristicWrite and notifications. In normal mode it serves
 * FF80 with FF82 under its address; "AT+OTA=1" puts it in OTA mode, under the same address with
 * another first octet and a name with OTA, serving FF10 with FF11. There it answers the start
 * request [0x01, length little-endian] with FC F1 00 00 ID, checks each segment's identifier and
 * index, keeps its bytes and acks FC F2 status index-low index-high.
 */
public class OtaBleDevice {
    private static final UUID SERVICE_NORMAL = uuid("ff80");
    private static final UUID CHARACTERISTIC_NORMAL = uuid("ff82");
    private static final UUID SERVICE_OTA = uuid("ff10");
    private static final UUID CHARACTERISTIC_OTA = uuid("ff11");
    private static final UUID CLIENT_CONFIG = uuid("2902");
    private static final int IDENTIFIER = 0x5A;
    final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice normalDevice;
    private final BluetoothDevice otaDevice;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private byte[] pending = new byte[0];
    private volatile boolean otaMode;
    private boolean started;
    private int expectedIndex;
    private int refusedIndex = -1;
    private int resumedIndex = -1;

    public OtaBleDevice(String address) {
        shadowOf(adapter).setEnabled(true);
        normalDevice = adapter.getRemoteDevice(address);
        otaDevice = adapter.getRemoteDevice("F0" + address.substring(2));
        shadowOf(normalDevice).setName("Printer");
        shadowOf(otaDevice).setName("Printer OTA");
        shadowOf(normalDevice).setGattConnectionInterceptor(this::connected);
        shadowOf(otaDevice).setGattConnectionInterceptor(this::connected);
        radio.scheduleWithFixedDelay(this::advertise, 0, 100, TimeUnit.MILLISECONDS);
    }

    /** Answers the segment of this index with a non-zero status. */
    public void refuseSegment(int index) {
        refusedIndex = index;
    }

    /** Answers the segment of this index with F3 00 00 00 in place of its ack. */
    public void resumeInsteadOfAck(int index) {
        resumedIndex = index;
    }

    /** The firmware bytes of the segments it took. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    public void powerOff() {
        radio.shutdownNow();
    }

    private void advertise() {
        List<BluetoothAdapter.LeScanCallback> callbacks;
        try {
            callbacks = new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks());
        } catch (ConcurrentModificationException e) {
            return; // the SDK changed the scan at the same moment: the next advertisement goes out
        }
        for (BluetoothAdapter.LeScanCallback callback : callbacks) {
            callback.onLeScan(otaMode ? otaDevice : normalDevice, -50, new byte[0]);
        }
    }

    private void connected(BluetoothGatt gatt) {
        OtaGattShadow shadow = Shadow.extract(gatt);
        shadow.device = this;
        radio.execute(() -> {
            BluetoothGattService service;
            if (otaMode) {
                service = new BluetoothGattService(SERVICE_OTA, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_OTA,
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
                characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(characteristic);
                shadow.allowCharacteristicNotification(characteristic);
            } else {
                service = new BluetoothGattService(SERVICE_NORMAL, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                service.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERISTIC_NORMAL,
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                        BluetoothGattCharacteristic.PERMISSION_WRITE));
            }
            shadow.addDiscoverableService(service);
            shadow.notifyConnection(gatt.getDevice().getAddress());
        });
    }

    boolean write(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue().clone();
        radio.execute(() -> {
            shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            if (!otaMode) {
                otaMode = characteristic.getUuid().equals(CHARACTERISTIC_NORMAL) && new String(value).equals("AT+OTA=1");
            } else if (!started) {
                started = value.length == 5 && value[0] == 0x01;
                if (started) {
                    notify(gatt, characteristic, new byte[]{(byte) 0xFC, (byte) 0xF1, 0x00, 0x00, IDENTIFIER});
                }
            } else {
                segmentBytes(gatt, characteristic, value);
            }
        });
        return true;
    }

    /** Collects a segment's writes; a whole one is checked, kept and answered. */
    private void segmentBytes(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        pending = Arrays.copyOf(pending, pending.length + value.length);
        System.arraycopy(value, 0, pending, pending.length - value.length, value.length);
        if (pending.length < 5) {
            return;
        }
        int index = (pending[1] & 0xFF) | ((pending[2] & 0xFF) << 8);
        int n = (pending[3] & 0xFF) | ((pending[4] & 0xFF) << 8);
        if (pending.length < n + 5) {
            return;
        }
        boolean taken = pending[0] == IDENTIFIER && index == expectedIndex && index != refusedIndex;
        if (taken) {
            synchronized (this) {
                received.write(pending, 5, n);
            }
            expectedIndex++;
        }
        pending = Arrays.copyOfRange(pending, n + 5, pending.length);
        if (taken && index == resumedIndex) {
            notify(gatt, characteristic, new byte[]{(byte) 0xF3, 0x00, 0x00, 0x00});
        } else {
            notify(gatt, characteristic, new byte[]{(byte) 0xFC, (byte) 0xF2, (byte) (taken ? 0 : 1), (byte) index, (byte) (index >> 8)});
        }
    }

    /** Notifies only while the client has enabled notifications in the 2902 descriptor. */
    private void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        byte[] config = characteristic.getDescriptor(CLIENT_CONFIG).getValue();
        if (Arrays.equals(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            characteristic.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        }
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }
}
