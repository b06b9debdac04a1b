/*
 * Scan callback that picks the target from LE scan results, stops the scan and hands the address
 * to GattOtaManager.connectDevice. Devices without an address or name are ignored; in update mode
 * the advertised name must also contain OTA, and outside it the thread waits 500 ms before
 * connecting.
 */
package com.example.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.example.sdk.PrintPP;

class LeScanHandler implements BluetoothAdapter.LeScanCallback
{	  
    final GattOtaManager manager;

    LeScanHandler(GattOtaManager otaManager)
    {
        manager = otaManager;
    }

    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        if (device == null)
            return;
        if ((device.getAddress() == null) || (device.getName() == null)){
            return;
        }
        if(PrintPP.isDebug){
        	Log.e(GattOtaManager.TAG, device.getAddress().substring(3,17) + "   " + device.getName() );
        }
        if (manager.otaMode)
        {
            // For a 17-character address, substring(3,17) drops the first octet and its colon, so
            // a device whose first octet differs from targetMac still matches.
            if ((manager.targetMac.contains(device.getAddress().substring(3,17))) && (device.getName().contains("OTA")))
            {
                manager.setScanning(false);
                manager.connectDevice(device.getAddress(), false);
            }
        }else if (manager.targetMac.contains(device.getAddress().substring(3,17))) {
            manager.setScanning(false);
            try{
                Thread.sleep(500);
            }catch (InterruptedException e){
                e.printStackTrace();
            }
            manager.connectDevice(device.getAddress(), false);
        }
    }
}
