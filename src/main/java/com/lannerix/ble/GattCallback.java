/*
 * Receives GATT events for one connect attempt and drives the connection through discovery,
 * notification setup and teardown. A connected state starts service discovery. Discovery enables
 * notifications on the configured characteristic and writes its first descriptor. A successful
 * descriptor write finally stores the client in the connection's gatt and reports a connect.
 * Notified values go to the owner's processEvent, while disconnects and errors close the client,
 * clear gatt and report a disconnect or a connect failure depending on connectSucceeded.
 */
package com.lannerix.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.Iterator;
import java.util.UUID;

/**
 * Gatt回调
 */
final class GattCallback extends BluetoothGattCallback{

  final BleConnection connection;

  GattCallback(BleConnection connection) {
    this.connection = connection;
  }

  public final void onCharacteristicChanged(BluetoothGatt gatt,	BluetoothGattCharacteristic characteristic) {
      // Each notified value is passed straight to the owner's processEvent.
      connection.owner.processEvent(characteristic.getValue());
  }

  public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

  }

  public final void onCharacteristicWrite(BluetoothGatt gatt,	BluetoothGattCharacteristic characteristic, int status) {
  }

    // 监听连接状态变化
    public final synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        //Default:0 Success:0 Failure:133
        // A clean disconnect, or status 8, is reported as a disconnect or close only after an
        // earlier success, and otherwise as connect failure 0.
        if(status== BluetoothGatt.GATT_SUCCESS){
            // Discovery continues in onServicesDiscovered; the link is not reported as connected
            // yet.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // 连接成功，开始服务发现
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // refreshGattCache works on the stored connection.gatt, which is set only after a
                // successful descriptor write, before this callback's own client is closed below.
                connection.refreshGattCache(true);
                // After a completed setup the drop is a disconnect; otherwise, e.g. after
                // onServicesDiscovered or onDescriptorWrite called disconnect, it is reported as
                // connect failure 0.
                if(connection.connectSucceeded){
                    connection.owner.listener.disconnectListener(gatt.getDevice().getAddress(),gatt.getDevice().getName());
                }else{
                    connection.owner.listener.connectFailListener(0,gatt.getDevice().getAddress());
                }
                gatt.close();
                connection.gatt = null;
            }
        }else{
            if(status==133){
                // 未超过重试次数和超时时间时重新连接
                connection.retryCount++;
                Long elapseTime = System.currentTimeMillis();
                // Retries while retryCount stays below 4 and less than CONNECT_TIMEOUT has passed
                // since connectDevice. Three 133 failures within 10 s each reconnect, and the
                // fourth reports -11; a failure 12 s after connectDevice reports -11 even on the
                // first retry.
                if(connection.retryCount<4 && (elapseTime-connection.connectStartTime)<connection.CONNECT_TIMEOUT){
                    gatt.close();
                    connection.refreshGattCache(true);
                    // The new client, with a fresh callback, replaces pendingGatt so disconnect
                    // can still cancel it.
                    connection.pendingGatt = gatt.getDevice().connectGatt(connection.context, connection.autoConnect, new GattCallback(connection));

                }else{
                    // 报告连接失败
                    gatt.close();
                    connection.refreshGattCache(true);
                    connection.owner.listener.connectFailListener(-11,gatt.getDevice().getAddress());
                    connection.gatt = null;
                }

            }else if(status==8){
                gatt.close();
                connection.refreshGattCache(true);
                if(connection.connectSucceeded){
                    connection.owner.listener.deviceClose(gatt.getDevice().getAddress(),gatt.getDevice().getName());
                }else{
                    connection.owner.listener.connectFailListener(0,gatt.getDevice().getAddress());
                }
                connection.gatt = null;
            }else {
                gatt.close();
                connection.refreshGattCache(true);
                connection.owner.listener.connectFailListener(0,gatt.getDevice().getAddress());
                connection.gatt = null;
            }
        }
    }

  // 发现服务
  public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
    BluetoothGattService service;
    BluetoothGattCharacteristic characteristic;
    // All three conditions must hold; a failed discovery, missing service or missing
    // characteristic falls through to disconnect.
    if ((status == BluetoothGatt.GATT_SUCCESS) &&
    	null != (service = gatt.getService(UUID.fromString(connection.SERVICE_UUID))) &&
    	null != (characteristic = service.getCharacteristic(UUID.fromString(connection.CHARACTERISTIC_UUID)))) {

      gatt.setCharacteristicNotification(characteristic, true);
      Iterator<BluetoothGattDescriptor> it = characteristic.getDescriptors().iterator();

      // Only the first descriptor of the characteristic is written; a characteristic without
      // descriptors also ends in disconnect.
      if(it.hasNext()){
        BluetoothGattDescriptor descriptor = it.next();

          descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

          gatt.writeDescriptor(descriptor);

        // The connect is completed in onDescriptorWrite, so nothing is reported here.
        return;
      }
    }
    // 服务发现未知错误
    gatt.disconnect();
  }



  public final void onDescriptorRead(BluetoothGatt gatt,BluetoothGattDescriptor descriptor, int status){

  }

  public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
      // Success:0  Failed:133
      if(status == BluetoothGatt.GATT_SUCCESS){

          // Setting gatt here is what makes isConnected true and lets process write to the link;
          // connectSucceeded makes a later drop count as a disconnect.
          this.connection.connectSucceeded = true;
          this.connection.gatt = gatt;
          // 连接成功
          this.connection.owner.listener.connectListener(gatt.getDevice().getAddress(),gatt.getDevice().getName());
          return;

      }else if(status == 133){
          // Only 133 forces connectSucceeded false; other failure statuses keep its current value.
          this.connection.connectSucceeded = false;
      }
      // Any failure drops the link, which is then reported as connect failure 0.
      gatt.disconnect();
  }
}
