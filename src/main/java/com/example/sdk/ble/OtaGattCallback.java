/*
 * Receives GATT events for GattOtaManager and advances the update through its shared fields. A
 * connection triggers a cache refresh and service discovery; discovery picks the normal or update
 * service by otaMode and either sends the update command or requests a larger MTU and starts the
 * transfer. Write completions and notifications on the update characteristic are forwarded to the
 * static transfer thread, whose segments start as the device acknowledges them. A disconnect
 * clears the handles and, under the conditions below, restarts scanning.
 */
package com.example.sdk.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.util.Log;

import com.example.sdk.PrintPP;

import java.util.List;

class OtaGattCallback extends BluetoothGattCallback {	
    
	final GattOtaManager manager;

	OtaGattCallback(GattOtaManager m) {
		super();
		manager = m;
	}
	
	/**
	 * On connect the cache is refreshed and the thread delivering callbacks sleeps 2.5 seconds
	 * before discoverServices is called on manager.gatt; results return in onServicesDiscovered.
	 */
	public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState){
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if(PrintPP.isDebug){
            	Log.i(manager.TAG,"Connected to GATT server.");
            }
            	manager.refreshDeviceCache();
            	try{
            		Thread.sleep(2500);
            	}catch (InterruptedException e){
            		e.printStackTrace();
            	}
                manager.gatt.discoverServices();
                if(PrintPP.isDebug){
                	Log.i(manager.TAG,"start service discovery:");
                }
        }else if (newState == BluetoothProfile.STATE_DISCONNECTED) {      	
            // Closing the client and clearing all three handles makes the next discovery look them
            // up again.
            if (manager.gatt != null){
            	manager.gatt.close();
            }
            manager.otaService = null;
            manager.writeCharacteristic = null;
            manager.otaCharacteristic = null;
            // Rescans only in update mode with busy false and stopped not yet set; stopped is set
            // first, so a later disconnect does not restart the scan unless stopped is cleared
            // again. The scan handler then looks for a name containing OTA.
            if ((manager.otaMode) &&(!manager.busy) && (!manager.stopped)) {
                manager.stopped = true;
                manager.setScanning(true);
                manager.refreshDeviceCache();
            }
            if(PrintPP.isDebug){
            	Log.i(manager.TAG,"Disconnected from GATT server.");
            }
        }else{
        	if(PrintPP.isDebug){
        		Log.i(manager.TAG,"onConnectionStateChange received: "+status);
        	}
        }	
    }
    
	/**
	 * The lookup runs only while a handle is missing. The first service matching the mode wins:
	 * OTA_SERVICE_NORMAL when otaMode is false, OTA_SERVICE_UPDATE when it is true.
	 */
	public void onServicesDiscovered(BluetoothGatt gatt, int status){
        if(PrintPP.isDebug){
        	Log.i(manager.TAG,"onServicesDiscovered...");
        }
        if (status == BluetoothGatt.GATT_SUCCESS){
            if ((manager.otaService == null) || (manager.writeCharacteristic == null) || (manager.otaCharacteristic == null)){
            	List<BluetoothGattService> services = manager.gatt.getServices();
            	BluetoothGattService s = null;
            	for(int i = 0; i < services.size(); i++){
            		s = services.get(i);
            		String uuid = s.getUuid().toString();
            		if ((uuid.equalsIgnoreCase(GattUuids.OTA_SERVICE_NORMAL)) && (!manager.otaMode)){
            			manager.otaService = s;
            			break;
            		}
            		if ((uuid.equalsIgnoreCase(GattUuids.OTA_SERVICE_UPDATE)) && (manager.otaMode)){
            			manager.otaService = s;
            			break;
            		}
            	}
            	if(manager.otaService != null){
            		List<BluetoothGattCharacteristic> chars = manager.otaService.getCharacteristics();
            		if (chars == null){
            			return;
            		}
            		BluetoothGattCharacteristic chara = null;
            		for(int i = 0; i < chars.size(); i++){
            			 chara = chars.get(i);
                         String uuidStr = chara.getUuid().toString();
                         // In normal mode the matching characteristic serves as both write and OTA
                         // characteristic, and sendOtaCommand drops the link after the write,
                         // which leads to the rescan in onConnectionStateChange.
                         if ((uuidStr.equalsIgnoreCase(GattUuids.OTA_CHARACTERISTIC_NORMAL)) && (!manager.otaMode)){
                             manager.writeCharacteristic = chara;
                             manager.otaCharacteristic = chars.get(i);
                             if(PrintPP.isDebug){
                            	 Log.i(manager.TAG,"mOTAWriteCharacteristic+intoOta...");
                             }
                             manager.refreshDeviceCache();
                             manager.sendOtaCommand();
                             return ;
                         }
                     if ((uuidStr.equalsIgnoreCase(GattUuids.OTA_CHARACTERISTIC_UPDATE)) && (manager.otaMode)){
                         manager.writeCharacteristic = chara;
                         manager.otaCharacteristic = chars.get(i);
                         if(PrintPP.isDebug){
                        	 Log.i(manager.TAG,"mOTAWriteCharacteristic+start...");
                         }
                         // requestMtu is asynchronous; the negotiated value reaches manager.mtu in
                         // onMtuChanged, and below API 21 mtu stays at 103. The 2-second sleep
                         // holds this callback thread before startTransfer enables notifications.
                         if(Build.VERSION.SDK_INT >= 21){
                        	 manager.gatt.requestMtu(GattOtaManager.MAX_MTU);
                         }
                         manager.refreshDeviceCache();
                         try{
                        	 Thread.sleep(2000);
                         }catch (InterruptedException e){
                        	 e.printStackTrace();
                         }
                         manager.startTransfer();
                         return ;
                        }

            		}
            	}
            }
        }else{
        	 // Failed discovery only refreshes the cache and logs; nothing here retries discovery.
        	 manager.refreshDeviceCache();
            if(PrintPP.isDebug){
            	Log.w(manager.TAG,"onServicesDiscovered received: "+status);
            }        
        }
    }
    
    /**
     * Read results are only logged.
     */
    public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,
                                     int status){
    	if(PrintPP.isDebug){
    		Log.i(manager.TAG,"onCharacteristicRead...");
    	}
        switch(status){
        case BluetoothGatt.GATT_SUCCESS:
            break;
        default:
        	if(PrintPP.isDebug){
        		Log.e(manager.TAG,"onCharacteristicRead fail, status: "+status);
        	}
        }
    }
    
    /**
     * onWriteDone is called for every write to the update characteristic, whether the status
     * reports success or failure; other characteristics are only logged.
     */
    public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,
            int status){
        if(PrintPP.isDebug){
        	Log.i(manager.TAG,"onCharacteristicWrite...");
        }
        if (status == BluetoothGatt.GATT_SUCCESS){
            if(PrintPP.isDebug){
            	Log.i(manager.TAG,"OTA service write succeed "+status);
            }
        }else{
        	if(PrintPP.isDebug){
        		Log.i(manager.TAG,"OTA service write failed "+status);
        	}
        }
        String str  = characteristic.getUuid().toString();
        if (str.equalsIgnoreCase(GattUuids.OTA_CHARACTERISTIC_UPDATE)){
            if (manager.transferThread != null){
                manager.transferThread.onWriteDone();
            }
        }
    }
   
    /**
     * Only notifications from the update characteristic with at least four bytes are handled; byte
     * 0 selects the message kind, byte 1 the subtype and byte 2 the ack status.
     */
    public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic){
    	if(PrintPP.isDebug){
    		Log.i(manager.TAG,"onCharacteristicChanged...");
    	}
    	String str  = characteristic.getUuid().toString();
    	if (!str.equalsIgnoreCase(GattUuids.OTA_CHARACTERISTIC_UPDATE)){
    		return;
    	}
        byte[] response = characteristic.getValue();
        if (response == null){
            return;
        }
        if (response.length <= 3){
            return;
        }
        // ackStatus keeps Java's signed byte value, so only 0 counts as success below.
        int ackStatus = response[2];
        if (response[0] == -4){
        	// This branch reads byte 4 as the identifier, so it needs five bytes.
        	if (response.length < 5){
        		return;
        	}
        	if (response[1] == -15){
        		if (manager.transferThread != null){
        			int identifier = response[4];
        			// The payload size passed is mtu - 3: the default 103 gives 100, a negotiated
        			// 255 gives 252. Segment 0 starts only if it is type 1 in state 1; setting
        			// state 3 before startSegment means a repeated ack fails that test and does
        			// not start it again.
        			manager.transferThread.handleAck(manager.mtu -3, identifier);
        			OtaSegment segment = manager.transferThread.getSegment(0);
                    if ((segment != null) && (segment.type == 1) && (segment.state == 1)){
                    	segment.state = 3;
                        manager.transferThread.startSegment(0);
                        if(PrintPP.isDebug){
                        	Log.d(manager.TAG,"++++++++++ receive OTA start ack");
                        }
                    }else{
                    	if(PrintPP.isDebug){
                    		Log.d(manager.TAG,"++++++++++ Start OTA command event error");
                    	}
                    }
        		}
        	}else if (response[1] == -14){
        	    int index = 0;
        	    int low = 0;
                // index is sent little-endian in bytes 3 and 4
                if (response[4] < 0){
                    index = 256 + response[4];
                }else{
                    index = response[4];
                }
                if (response[3] < 0){
                    low = 256 + response[3];
                }else{
                    low = response[3];
                }
                // Signed bytes get 256 added when negative. Example: byte 3 = -1 and byte 4 = 1
                // give low = 255 and a high byte of 1, so the index is (1 << 8) + 255 = 511.
                index = (index << 8) + low;
                if (index == 10159){
                	if(PrintPP.isDebug){
                		Log.d(manager.TAG,"trace error");
                	}
                }
                // A nonzero status reports -1 to markIndex instead of the index.
                if (ackStatus == 0){
                	if(PrintPP.isDebug){
                		Log.d(manager.TAG,"index=" + Integer.toString(index));
                	}
                    if (manager.transferThread != null){
                        manager.transferThread.markIndex(index);
                    }
                }else{
                	if(PrintPP.isDebug){
                		Log.d(manager.TAG,"OTA data transfer failed index=" + Integer.toString(index));
                	}
                    if (manager.transferThread != null){
                        manager.transferThread.markIndex(-1);
                    }
                }
                if(PrintPP.isDebug){
                	Log.d(manager.TAG,"++++++++++ get OTA ack from chip");
                }
                if (manager.transferThread != null){
                    // After index is acked, segment index + 1 starts if it is type 2 in state 1.
                    OtaSegment segment = manager.transferThread.getSegment(index+1);
                    if ((segment != null) && (segment.type == 2) && (segment.state == 1))
                    {
                        segment.state = 3;
                        if(PrintPP.isDebug){
                        	Log.d(manager.TAG,"++++++++++ receive OTA start ack");
                        }
                        manager.transferThread.startSegment(index+1);
                    }else{
                    	if(PrintPP.isDebug){
                    		Log.d(manager.TAG,"++++++++++ Start OTA command event error");
                    	}
                    }
                }
            }
        }else if (response[0] == -13){
            if (manager.transferThread != null)
            {
                // The segment started is the one before the pending count: with a count of 3,
                // segment 2 starts if it is type 2 in state 1; a count of 0 starts nothing.
                int index = manager.transferThread.getPendingCount();
                if (index > 0){
                    OtaSegment segment = manager.transferThread.getSegment(index-1);
                    if (segment != null){
                        if ((segment.type == 2) && (segment.state == 1)){
                            segment.state = 3;
                            manager.transferThread.startSegment(index -1);
                        }else{
                        	if(PrintPP.isDebug){
                        		Log.d(manager.TAG,"++++++++++ Start OTA command event error");
                        	}
                        }
                    }
                }
            }
        }

    }
    
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                  int status){
    	if(PrintPP.isDebug){
    		Log.i(manager.TAG,"onDescriptorWrite..."+status);
    	}
        switch(status){
        case BluetoothGatt.GATT_SUCCESS:
        	// After a successful descriptor write the characteristic goes back to no-response
        	// writes, replacing the default write type setNotification set; a failure leaves it at
        	// default.
        	BluetoothGattCharacteristic chara = descriptor.getCharacteristic();
        	if (chara != null){
        		chara.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        	}
        	if(PrintPP.isDebug){
        		Log.i(manager.TAG,"onDescriptorWrite ok...");
        	}
            break;
        default:
        	if(PrintPP.isDebug){
        		Log.e(manager.TAG,"onDescriptorWrite fail, status: "+status);
        	}
        }
    }
    
    /**
     * RSSI results are only logged.
     */
    public void onReadRemoteRssi(BluetoothGatt gatt,int rssi,int status){
    	if (status == BluetoothGatt.GATT_SUCCESS){
    		if(PrintPP.isDebug){
    			Log.w(manager.TAG,"onReadRemoteRssi");
    		}
    	}else{
    		if(PrintPP.isDebug){
    			Log.w(manager.TAG,"onReadRemoteRssi received: "+status);
    		}
    	}
    }
    
    /**
     * A failed negotiation keeps the previous mtu; a reported 185, for example, makes later acks
     * pass 182 to handleAck.
     */
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
        	manager.mtu = mtu; 
        	if(PrintPP.isDebug){
        		Log.w(manager.TAG, "onMtuChanged"+mtu);
        	}
        }
    }
	
}
