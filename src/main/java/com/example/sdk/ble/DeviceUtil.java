/*
 * Declares two string key constants and a helper that returns the running Android API level, read
 * from Build.VERSION.SDK_INT.
 */
package com.example.sdk.ble;

import android.content.Context;
import android.os.Build;

public class DeviceUtil {
	public static final String DATA_DEVICE_NAME = "DATA_DEVICE_NAME";
	public static final String DATA_DEVICE_ADDRESS = "DATA_DEVICE_ADDRESS";

	// Android Os Sdk Version
	public static int getSdkVersion(Context context) {
		int sdk = 0;
		try {
			sdk = Build.VERSION.SDK_INT;
		} catch (NumberFormatException e) {
		}
		return sdk;
	}
}
