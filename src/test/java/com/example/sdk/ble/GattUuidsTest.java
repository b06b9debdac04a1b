package com.example.sdk.ble;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GattUuidsTest {

    @Test
    @SuppressWarnings("unchecked")
    public void lookUpsGiveTheStoredValueOrDef() throws Exception {
        Field field = GattUuids.class.getDeclaredField("primaryMap");
        field.setAccessible(true);
        Map<String, Integer> primaryMap = (Map<String, Integer>) field.get(null);
        primaryMap.put(GattUuids.BATTERY_SERVICE, 12);
        primaryMap.put(GattUuids.HEART_RATE_SERVICE, -1);

        assertEquals(12, GattUuids.getMapValue(GattUuids.BATTERY_SERVICE, 5));
        assertEquals(5, GattUuids.getMapValue(GattUuids.HEART_RATE_SERVICE, 5));
        assertEquals(5, GattUuids.getMapValue(GattUuids.OTA_SERVICE_UPDATE, 5));
        assertEquals(5, GattUuids.getSecondMapValue(GattUuids.OTA_SERVICE_UPDATE, 5));
    }

    @Test
    public void sdkVersionIsTheHostsApiLevel() {
        assertEquals(Build.VERSION.SDK_INT, DeviceUtil.getSdkVersion(RuntimeEnvironment.getApplication()));
        assertEquals(35, DeviceUtil.getSdkVersion(RuntimeEnvironment.getApplication()));
    }
}
