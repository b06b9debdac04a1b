/*
 * Routes writes and disconnects through the bound OtaBleDevice; when no device is set,
 * Robolectric's shadow behaviour stays unchanged.
 */
package com.example.sdk.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Part of the BLE device stand-in (listed in robolectric.properties): hands every characteristic
 * write of a connection to OtaBleDevice, and lets its thread deliver the disconnection, as the
 * Bluetooth stack does. Connections to other devices keep Robolectric's behaviour.
 */
@Implements(BluetoothGatt.class)
public class OtaGattShadow extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;
    OtaBleDevice device;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (device == null) {
            return super.writeCharacteristic(characteristic);
        }
        return device.write(gatt, characteristic);
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (device == null) {
            super.disconnect();
        } else {
            device.radio.execute(super::disconnect);
        }
    }
}
