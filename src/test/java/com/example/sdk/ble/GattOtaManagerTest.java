package com.example.sdk.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.example.sdk.RecordingHandler;
import com.example.sdk.stubs.OtaBleDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Random;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class GattOtaManagerTest {
    private static final String MAC = "00:11:22:33:44:55";
    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingHandler handler = new RecordingHandler();
    private final byte[] firmware = new byte[2600];
    private OtaBleDevice device;

    private GattOtaManager startOta() {
        new Random(7).nextBytes(firmware);
        device = new OtaBleDevice(MAC);
        GattOtaManager manager = new GattOtaManager(context, handler);
        manager.startOta(firmware, MAC);
        return manager;
    }

    @After
    public void powerOff() {
        if (device != null) {
            device.powerOff();
        }
    }

    @Test
    public void startOtaPutsTheFirmwareOnTheDevice() throws Exception {
        startOta();
        assertEquals(244, handler.end(60));
        assertEquals(3, handler.percents.size());
        assertTrue(handler.percents.get(0) < handler.percents.get(1));
        assertEquals(100, (int) handler.percents.get(2));
        assertArrayEquals(firmware, device.received());
        assertNull(GattOtaManager.transferThread);
    }

    @Test
    public void aRefusedSegmentEndsIn242AndLeavesNoThread() throws Exception {
        startOta();
        device.refuseSegment(1);
        assertEquals(242, handler.end(60));
        assertNull(GattOtaManager.transferThread);
        assertEquals(1024, device.received().length);
    }

    @Test
    public void stopOtaEndsTheTransfer() throws Exception {
        GattOtaManager manager = startOta();
        // no ack for the last segment: the transfer waits on the device
        device.resumeInsteadOfAck(2);
        assertEquals(241, handler.next(60));
        assertEquals(241, handler.next(10));
        OtaTransferThread thread = GattOtaManager.transferThread;
        assertNotNull(thread);

        manager.stopOta();

        thread.join(2000);
        assertFalse(thread.isAlive());
        assertNull(GattOtaManager.transferThread);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        for (int i = 0; i < 20 && shadowOf(manager.gatt).isConnected(); i++) {
            Thread.sleep(100);
        }
        assertFalse(shadowOf(manager.gatt).isConnected());
        assertEquals(-1, handler.end(2));
    }

    @Test
    public void anF3NotificationStartsTheSegmentThatWaits() throws Exception {
        startOta();
        device.resumeInsteadOfAck(1);
        assertEquals(244, handler.end(60));
        assertArrayEquals(firmware, device.received());
    }

    @Test
    public void setNotificationWritesThe2902Descriptor() {
        GattOtaManager manager = new GattOtaManager(context, handler);
        assertTrue(manager.connectDevice("00:11:22:33:44:99", false));
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic withConfig = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(UUID.fromString(GattUuids.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_WRITE);
        withConfig.addDescriptor(config);
        BluetoothGattCharacteristic withoutConfig = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(withConfig);
        service.addCharacteristic(withoutConfig);
        shadowOf(manager.gatt).allowCharacteristicNotification(withConfig);

        assertTrue(manager.setNotification(withConfig, true));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, withConfig.getWriteType());
        assertFalse(manager.setNotification(withoutConfig, true));
    }
}
