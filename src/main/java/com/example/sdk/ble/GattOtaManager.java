/*
 * Drives a firmware update of one BLE device chosen by MAC address. startOta stores the image and
 * target, holds a wake lock and starts an LE scan; LeScanHandler then calls connectDevice, and
 * OtaGattCallback discovers services on the shared gatt field. In normal mode sendOtaCommand
 * writes an AT command and drops the link, setting otaMode so the next scan looks for the device
 * in update mode; there startTransfer enables notifications and starts the static
 * OtaTransferThread. The callback classes read and write this object's package-private fields
 * (gatt, the three handles, otaMode, busy, stopped, mtu), and stopOta tears all of it down.
 */
package com.example.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.example.sdk.PrintPP;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class GattOtaManager {
	final static String TAG = GattOtaManager.class.getSimpleName();
    private static final int MAX_RETRIES = 4;
    private static final int WRITE_TYPE_NO_RESPONSE = 1;
 
	/**
	 * ATT MTU, replaced by OtaGattCallback.onMtuChanged; the ack handler passes mtu - 3 to the
	 * transfer thread, so the default 103 gives 100, equal to PACKET_SIZE.
	 */
	int mtu = 103;
	static final int PACKET_SIZE = 100;
	static final int MAX_MTU = 255;
	int progress = 0;
	/**
	 * Set true once the update command write is queued; the scan and GATT callbacks use it to
	 * choose between the normal and update service, characteristic and advertised name.
	 */
	boolean otaMode = false;
	boolean busy = false;
	/**
	 * Set by stopOta and by the first qualifying disconnect; while true, OtaGattCallback does not
	 * restart scanning on disconnect.
	 */
	boolean stopped = false;
    String targetMac;
    byte firmwareData[];

    private Context context;
    private BluetoothAdapter mBluetoothAdapter;
    private PowerManager.WakeLock wakeLock;
    private BluetoothAdapter.LeScanCallback scanCallback = new LeScanHandler(this);
	 
	private final BluetoothGattCallback mGattCallback = new OtaGattCallback(this);
	BluetoothGatt gatt;
	BluetoothGattService otaService;
	BluetoothGattCharacteristic writeCharacteristic,otaCharacteristic;

	Handler handler;
	/**
	 * Static, so one transfer thread is shared by every instance; startTransfer creates a new one
	 * only while this is null.
	 */
	static OtaTransferThread transferThread;
	
    /**
     * With a null handler, new Handler() binds to the calling thread's Looper, so that thread must
     * have one.
     */
    public GattOtaManager(Context c, Handler h) {
    	if (h == null){
    		handler = new Handler();
    	} else {
    		handler = h;
    	}
    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	context = c;
	}
      
    /**
     * startLeScan and stopLeScan get the same callback instance, which stopLeScan needs to end the
     * scan that was started. Does nothing when the device has no Bluetooth adapter.
     */
    public void setScanning(boolean scanning){
        if (mBluetoothAdapter == null){
        	return;
        }
        if (scanning){
            mBluetoothAdapter.startLeScan(scanCallback);
        }else{
            mBluetoothAdapter.stopLeScan(scanCallback);
        }

    }
    
    /**
     * Only records the target, holds a wake lock and starts scanning; connecting and transferring
     * follow from the scan and GATT callbacks. Always returns false.
     */
    public boolean startOta(byte firmware[], String target){
    	busy = false;
    	firmwareData = firmware;
    	targetMac = target;
    	acquireWakeLock();
    	setScanning(true);
    	return false;

    }
    
    /**
     * Scanning stops first so no new connection starts, the cache refresh runs while gatt is still
     * set, then the transfer stops and the link drops; clearing the handles makes
     * onServicesDiscovered look them up again on a later connection.
     */
    public void stopOta(){
    	setScanning(false);
    	refreshDeviceCache();
    	if (transferThread != null){
    		transferThread.stopTransfer();
    	}
    	if (gatt != null){
    		gatt.disconnect();
    	}
    	stopped = true;
    	otaService = null;
    	writeCharacteristic = null;
    	otaCharacteristic = null;
    	releaseWakeLock();
    }
    
    /**
     * Returns true once a connection attempt is issued; its outcome arrives in
     * OtaGattCallback.onConnectionStateChange. A previous client is closed before a new one is
     * opened.
     */
    boolean connectDevice(final String address, final boolean throughBr){
        if (mBluetoothAdapter == null || address == null) {
            if(PrintPP.isDebug){
            	Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            }
            return false;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            if(PrintPP.isDebug){
            	Log.w(TAG, "Device not found.  Unable to connect.");
            }
            return false;
        }
        if (gatt != null){
        	gatt.close();
        	if(PrintPP.isDebug){
        		Log.d(TAG, "-------------关闭mBluetoothGatt");
        	}
        }
        
        // From API 21 the four-argument connectGatt is reached by reflection. The last argument,
        // BluetoothDevice.TRANSPORT_LE, forces an LE link.
        if (Build.VERSION.SDK_INT < 21){
            gatt = device.connectGatt(context, throughBr, mGattCallback);
        }else{
        	// connectGatt with a transport argument, looked up by reflection
        	Method connectGatt = null;
        	try {
        		connectGatt = BluetoothDevice.class.getMethod("connectGatt", Context.class,boolean.class,BluetoothGattCallback.class,int.class);
        		if (connectGatt != null){
        			try {
						gatt = (BluetoothGatt) connectGatt.invoke(device, context,throughBr,mGattCallback,BluetoothDevice.TRANSPORT_LE);
					} catch (IllegalArgumentException e1) {
						e1.printStackTrace();
					} catch (IllegalAccessException e1) {
						e1.printStackTrace();
					} catch (InvocationTargetException e1) {
						e1.printStackTrace();
					}
        		}
        	}catch (NoSuchMethodException e){
        		e.printStackTrace();
        	}
        }
        if(PrintPP.isDebug){
        	Log.d(TAG, "Trying to create a new connection.");
        }
        return true;
    }
    
    /**
     * Writes the ASCII command AT+OTA=1 without response. When the write is queued, otaMode
     * becomes true and, after a one-second sleep on the calling thread, the link drops, so
     * OtaGattCallback rescans for the device in update mode. A refused write leaves otaMode false.
     */
    final void sendOtaCommand(){

        if (writeCharacteristic == null){
            return;
        }
        final String command = "AT+OTA=1";
        writeCharacteristic.setWriteType(WRITE_TYPE_NO_RESPONSE);
        writeCharacteristic.setValue(command.getBytes());

        if (gatt.writeCharacteristic(writeCharacteristic)) {
            otaMode = true;
            try{
            	Thread.sleep(1000);
            }catch (InterruptedException e){
            	e.printStackTrace();
            }
            if (gatt != null){
            	gatt.disconnect();
            }
            return;
        }
        otaMode = false;
    }
    
    /**
     * Needs all three handles found by onServicesDiscovered. Notifications are enabled before the
     * thread starts because the device's acks arrive through onCharacteristicChanged. A thread
     * already in the static field is left as is and progress is not reset.
     */
    final void startTransfer(){
        if (otaService == null || writeCharacteristic == null || otaCharacteristic == null){
            return;
        }
        setNotification(otaCharacteristic,true);
        if (transferThread == null){
            transferThread = new OtaTransferThread(this);
            progress = 0;
            transferThread.start();
        }
    }
    
    /**
     * Looks up the 0x2902 client configuration descriptor; returns false if it is absent, if local
     * notification setup fails or if the descriptor write is not queued. onDescriptorWrite later
     * switches the characteristic from the default write type set here to no-response.
     */
    public boolean setNotification(BluetoothGattCharacteristic characteristic,boolean enabled){
        boolean result = true;
        BluetoothGattDescriptor config = null;
        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
        if (descriptors.size() > 0){
            for (int index = 0 ;index < descriptors.size(); index++){
                BluetoothGattDescriptor descriptor = descriptors.get(index);
                String uuid = descriptor.getUuid().toString();
                if (uuid.equalsIgnoreCase(GattUuids.CLIENT_CHARACTERISTIC_CONFIG)){
                    config = descriptor;
                    break;
                }
            }
        }
        if (config == null){
            result = false;
        }else{
            if (gatt.setCharacteristicNotification(characteristic,enabled)){
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    if (enabled){
                        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    }else{
                        config.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }
                    boolean succeed = gatt.writeDescriptor(config);
                    if (!succeed){
                        if(PrintPP.isDebug){
                        	Log.i(TAG,"writeDescriptor fail");
                        }
                        result = false;
                    }
            }else{
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Each call creates and acquires a new screen-dim wake lock tagged with this class's canonical
     * name, held until releaseWakeLock.
     */
    private void acquireWakeLock(){
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getCanonicalName());
        wakeLock.acquire();
    }
    /**
     * Releases only a held lock and clears the field, so a second call does nothing.
     */
    private void releaseWakeLock(){
        if (wakeLock != null && wakeLock.isHeld()){
            wakeLock.release();
            wakeLock = null;
        }
    }
    /**
     * Invokes BluetoothGatt's non-public refresh method by reflection and returns its Boolean
     * result; a null gatt or any reflection failure gives false.
     */
    final boolean refreshDeviceCache(){
        if (gatt != null) {
            try {
                Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh == null)
                {
                	if(PrintPP.isDebug){
                		Log.i(TAG,"refreshDeviceCache complete");
                	}
                    return false;
                }
                return (Boolean) refresh.invoke(gatt);
            }catch (Exception e) {
                e.printStackTrace();
                if(PrintPP.isDebug){
                	Log.i(TAG,"refreshDeviceCache fail");
                }
                return false;
            }
        }
        return false;
    }

}
