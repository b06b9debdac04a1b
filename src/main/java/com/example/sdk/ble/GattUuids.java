/*
 * Holds GATT UUID strings for standard services, characteristics and the notification descriptor,
 * plus the vendor OTA service and characteristic pairs that drive the update flow, and two static
 * lookup maps of integers with a default fallback. Callers compare these with equalsIgnoreCase
 * because UUID.toString() yields lowercase hex while the OTA constants are written in uppercase.
 */
package com.example.sdk.ble;

import java.util.HashMap;

public class GattUuids {
	
	/**
	 * Returns def when str has no entry or its entry is -1, otherwise the stored value; with def
	 * 5, a stored 7 returns 7, while a stored -1 or a missing key returns 5.
	 */
	public static int getMapValue(String str, int def){
		Integer val = primaryMap.get(str);
		val = ((val == null || val == -1) ? def : val);
		return val;
	}
	/**
	 * Same rule as getMapValue, applied to secondaryMap.
	 */
	public static int getSecondMapValue(String str, int def){
		Integer val = secondaryMap.get(str);
		val = ((val == null || val == -1) ? def : val);
		return val;
	}
	/**
	 * Static, so every caller shares both maps; they are plain HashMaps with no synchronization.
	 */
	private static HashMap<String, Integer> primaryMap = new HashMap<String, Integer>(); 
	private static HashMap<String, Integer> secondaryMap = new HashMap<String, Integer>(); 
	/**
	 * Each standard UUID is a 16-bit assigned number placed in the Bluetooth base UUID
	 * 0000xxxx-0000-1000-8000-00805f9b34fb; this one carries 0x1800.
	 */
	public static String GENERIC_ACCESS_SERVICE = "00001800-0000-1000-8000-00805f9b34fb";
	public static String GENERIC_ATTRIBUTE_SERVICE = "00001801-0000-1000-8000-00805f9b34fb";
	public static String IMMEDIATE_ALERT_SERVICE = "00001802-0000-1000-8000-00805f9b34fb";
	public static String LINK_LOSS_SERVICE = "00001803-0000-1000-8000-00805f9b34fb";
	public static String TX_POWER_SERVICE = "00001804-0000-1000-8000-00805f9b34fb";
	public static String CURRENT_TIME_SERVICE = "00001805-0000-1000-8000-00805f9b34fb";
	public static String REFERENCE_TIME_SERVICE = "00001806-0000-1000-8000-00805f9b34fb";
	public static String NEXT_DST_CHANGE_SERVICE = "00001807-0000-1000-8000-00805f9b34fb";
	public static String GLUCOSE_SERVICE = "00001808-0000-1000-8000-00805f9b34fb";
	public static String HEALTH_THERMOMETER_SERVICE = "00001809-0000-1000-8000-00805f9b34fb";
	public static String DEVICE_INFORMATION_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
	public static String HEART_RATE_SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
	public static String PHONE_ALERT_SERVICE = "0000180e-0000-1000-8000-00805f9b34fb";
	public static String BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
	public static String BLOOD_PRESSURE_SERVICE = "00001810-0000-1000-8000-00805f9b34fb";
	public static String ALERT_NOTIFICATION_SERVICE = "00001811-0000-1000-8000-00805f9b34fb";
	public static String HID_SERVICE = "00001812-0000-1000-8000-00805f9b34fb";
	public static String SCAN_PARAMETERS_SERVICE = "00001813-0000-1000-8000-00805f9b34fb";
	/**
	 * Service the device exposes in update mode; OtaGattCallback selects it only while otaMode is
	 * true.
	 */
	public static String OTA_SERVICE_UPDATE = "0000FF10-0000-1000-8000-00805f9b34fb";
	/**
	 * Service looked up while otaMode is false; its characteristic receives the command that
	 * switches the device into update mode.
	 */
	public static String OTA_SERVICE_NORMAL = "0000FF80-0000-1000-8000-00805f9b34fb";
	//Characteristics
	public static String ALERT_LEVEL = "00002a06-0000-1000-8000-00805f9b34fb";
	public static String TX_POWER_LEVEL = "00002a07-0000-1000-8000-00805f9b34fb";
	public static String DATE_TIME = "00002a08-0000-1000-8000-00805f9b34fb";
	public static String MODEL_NUMBER = "00002a24-0000-1000-8000-00805f9b34fb";
	public static String SERIAL_NUMBER = "00002a25-0000-1000-8000-00805f9b34fb";
	public static String HARDWARE_REVISION = "00002a27-0000-1000-8000-00805f9b34fb";
	public static String FIRMWARE_REVISION = "00002a26-0000-1000-8000-00805f9b34fb";
	public static String SOFTWARE_REVISION = "00002a28-0000-1000-8000-00805f9b34fb";
	public static String SYSTEM_ID = "00002a23-0000-1000-8000-00805f9b34fb";
	public static String IEEE_REGULATORY_CERT = "00002a2a-0000-1000-8000-00805f9b34fb";
	public static String PNP_ID = "00002a50-0000-1000-8000-00805f9b34fb";
	//Health thermometer service
	public static String TEMPERATURE_MEASUREMENT = "00002a1c-0000-1000-8000-00805f9b34fb";
	public static String TEMPERATURE_TYPE = "00002a1d-0000-1000-8000-00805f9b34fb";
	public static String INTERMEDIATE_TEMPERATURE = "00002a1e-0000-1000-8000-00805f9b34fb";
	public static String MEASUREMENT_INTERVAL = "00002a21-0000-1000-8000-00805f9b34fb";
	//Heart rate service
	public static String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
	public static String BODY_SENSOR_LOCATION = "00002a38-0000-1000-8000-00805f9b34fb";
	public static String HEART_RATE_CONTROL_POINT = "00002a39-0000-1000-8000-00805f9b34fb";
	//Blood pressure service
	public static String BLOOD_PRESSURE_MEASUREMENT = "00002a35-0000-1000-8000-00805f9b34fb";
	public static String INTERMEDIATE_CUFF_PRESSURE = "00002a36-0000-1000-8000-00805f9b34fb";
	public static String BLOOD_PRESSURE_FEATURE = "00002a49-0000-1000-8000-00805f9b34fb";
	//Glucose service
	public static String GLUCOSE_MEASUREMENT = "00002a18-0000-1000-8000-00805f9b34fb";
	public static String GLUCOSE_MEASUREMENT_CONTEXT = "00002a34-0000-1000-8000-00805f9b34fb";
	public static String CHARACTERISTIC_2A51 = "00002a51-0000-1000-8000-00805f9b34fb";
	public static String RECORD_ACCESS_CONTROL_POINT = "00002a52-0000-1000-8000-00805f9b34fb";
	//OTA characteristic
	public static String OTA_CHARACTERISTIC_UPDATE = "0000FF11-0000-1000-8000-00805f9b34fb";
	/**
	 * Characteristic of OTA_SERVICE_NORMAL, used as both write and OTA characteristic to send
	 * AT+OTA=1. Its counterpart OTA_CHARACTERISTIC_UPDATE carries firmware writes and the device's
	 * ack notifications.
	 */
	public static String OTA_CHARACTERISTIC_NORMAL = "0000FF82-0000-1000-8000-00805f9b34fb";
	
	//Descriptor : 2902
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	
}
