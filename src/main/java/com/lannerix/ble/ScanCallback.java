/*
 * Reports LE scan results to the owner's listener, each address at most once until stopScan clears
 * the seen set.
 */
package com.lannerix.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

// 扫描结果回调
final class ScanCallback implements BluetoothAdapter.LeScanCallback{

final BleConnection connection;

ScanCallback(BleConnection connection) {
  this.connection = connection;
}

public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord){
  // Results that arrive after scanning has been set false are ignored.
  if(connection.scanning){
	  synchronized (connection.scannedDevices) {
          if(connection.scannedDevices.contains(device.getAddress()) || device == null)
              return;
          // The address is recorded even when the device has no name, so an unnamed device is not
          // reported later in the same scan.
          connection.scannedDevices.add(device.getAddress());
          if(device!=null&&device.getName()!=null){
              connection.owner.listener.leScanListener(device.getAddress(),device.getName());
          }

      }
  }
}

}
