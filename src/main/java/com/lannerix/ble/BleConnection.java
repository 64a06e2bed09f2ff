/*
 * Wraps the Bluetooth adapter to scan for LE devices, connect to one over GATT and write queued
 * requests to a single characteristic. connectDevice starts a client and keeps it in pendingGatt.
 * GattCallback then retries failed attempts using retryCount, connectStartTime and autoConnect. It
 * stores the client in gatt only after notifications are enabled, so isConnected and process
 * depend on that callback having run. Requests go through the inherited queue, whose worker calls
 * process; process writes each chunk with retries and reports a failed write to the owner as -3.
 */
package com.lannerix.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.lannerix.service.BluetoothResponsesListener;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class BleConnection extends SendQueue {

	  
	  /**
	   * Window in milliseconds, counted from connectStartTime, within which GattCallback retries a
	   * connect that fails with status 133.
	   */
	  final Long CONNECT_TIMEOUT =10000L;

	   BluetoothGatt		  gatt = null;
	   /** The client of the latest connect, kept so that disconnect can cancel one still being set up. */
	   BluetoothGatt		  pendingGatt = null;
	   Context 				  context;
	   
	   boolean                         scanning = false;
	   /**
	    * One callback instance is used for both startLeScan and stopLeScan, since stopping a scan
	    * needs the same object that started it.
	    */
	   BluetoothAdapter.LeScanCallback scanCallback = new ScanCallback(this);


	  
	  final LockManager owner;
	  

	  

	  
	  
	  boolean 		autoConnect = false;
	  int    	    retryCount  = 0;
	  Long          connectStartTime;
      /**
       * Starts true, is set false by each connectDevice and set true by a successful descriptor
       * write. GattCallback uses it to tell a dropped link from a failed connect.
       */
      boolean       connectSucceeded = true;
	  
	  BluetoothAdapter          bluetoothAdapter;



	  /**
	   * The adapter is looked up once here; with a null context it stays null, and the scan and
	   * connect methods then return false.
	   */
	  BleConnection(LockManager manager, Context context){
		  owner = manager;
		  this.context = context;
		  if(context!=null){
              if (bluetoothManager == null) {
                  bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
              }
              if (bluetoothAdapter == null && bluetoothManager != null) {
                  bluetoothAdapter = bluetoothManager.getAdapter();
              }
		  }
	  }
	  
    
    

	  

	  

	  
	  final boolean hasAdapter(){
		  if(bluetoothAdapter!=null) return true;
		  return false;
	  }
	  
	  final boolean isBluetoothEnabled(){
		  if(hasAdapter()) return bluetoothAdapter.isEnabled();

		  return false;
	  }

	  /**
	   * Returns true only when the system enable prompt was launched; the user's answer comes back
	   * to the activity's onActivityResult with requestCode.
	   */
	  boolean requestEnableBluetooth(Activity activity, int requestCode){		  
		  if(!hasAdapter()) return false;
		  if (!bluetoothAdapter.isEnabled()) {
			    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			    activity.startActivityForResult(enableBtIntent, requestCode);
			    return true;
		  }
		  return false;
	  }

	  boolean startScan(BluetoothResponsesListener bluetoothResponsesListener){
		  if(!isBluetoothEnabled()) return false;
		  
		  // Stopping first clears the seen-address set, so devices found in an earlier scan are
		  // reported again.
		  stopScan();
		  scanning = true;
		  bluetoothAdapter.startLeScan(scanCallback);
	      setListener(bluetoothResponsesListener);
		  
		  return true;
	  }
	  void setListener(BluetoothResponsesListener obj){
		  owner.listener = obj;
	  }
	  
	  final void clearScanned(){
		  synchronized (scannedDevices) {
			  scannedDevices.clear();
		  }
	  }
	  /**
	   * Returns true only if a scan was running; the seen-address set is cleared whenever
	   * Bluetooth is on, even if no scan was active.
	   */
	  final boolean stopScan(){
		  if(!isBluetoothEnabled()) return false;
		  
		  clearScanned();
		  if(scanning){
			  scanning = false;
			  bluetoothAdapter.stopLeScan(scanCallback);
			  
			  return true;
		  }
		  
		  
		  return false;
	  }

	private BluetoothManager bluetoothManager;
	final String CHARACTERISTIC_UUID = "1bba8a15-57dd-48b2-a1ad-ce2f2e222d46";
	final String SERVICE_UUID ="07f9e890-69e0-4cf0-9383-1a9ba3eeccb5";
	private final String BLUETOOTH_KEY = "mBluetooth";
	/**
	 * Addresses already reported in the current scan; ScanCallback and clearScanned both lock on
	 * this set.
	 */
	Set<String>            scannedDevices = new HashSet<String>();

	Handler handler = new TimeoutHandler(this);


	/**
     * 刷新缓存（通过反射调用 refresh）
     */
    void refreshGattCache(boolean close){
    	// Acts only on the stored gatt, so during a connect, before gatt is set, nothing is closed
    	// or refreshed.
    	if(gatt==null) return;
		if(close){
			gatt.close();
		}

		// The refresh method is looked up by name through reflection; any exception, including a
		// missing method, is swallowed.
		try {
			Method refreshMethod = gatt.getClass().getMethod("refresh");
			if(refreshMethod!=null){
				refreshMethod.invoke(gatt);
			}
		}catch (Exception e) {

		}
		return;
	}


	/**
	 * 开始连接
	 *
	 * @param address 需要连接的设备地址
	 *
	 * @return 是否处理成功
	 */

	boolean connectDevice(String address, boolean isBonded) {

		if(!isBluetoothEnabled())return false;

		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		// A null device is reported to the listener as connect failure 0.
		if(device == null){
			this.owner.listener.connectFailListener(0, address);
			return false;
		}
		stopScan();
		// Connect state is reset before the client starts: autoConnect follows bonding, retries
		// restart at zero and connectStartTime opens the 10-second retry window.
		autoConnect = isBonded;
		retryCount = 0;
		connectSucceeded = false;
	    connectStartTime = System.currentTimeMillis();
		// gatt stays null until the notification descriptor write succeeds, so isConnected is
		// false until then; the client is kept in pendingGatt meanwhile.
		pendingGatt = device.connectGatt(context, autoConnect, new GattCallback(this));
		return true;

	}
	  /**
	   * True only once GattCallback has stored the client after the notification descriptor write,
	   * not merely when the link is up.
	   */
	  boolean isConnected(){
		if(!isBluetoothEnabled()) return false;
		  if(gatt==null) return false;
		  return true;
	  }
	  /**
	   * An established link is only asked to disconnect; GattCallback closes it and clears gatt
	   * when the state change arrives. Queued requests are dropped in every case.
	   */
	  final void disconnect(){
		  if (gatt!=null && bluetoothAdapter.isEnabled()) {
			  gatt.disconnect();
		  } else if (gatt==null && pendingGatt!=null) {
			  // A connect still being set up is cancelled and its client released.
			  pendingGatt.disconnect();
			  pendingGatt.close();
			  pendingGatt = null;
		  }
		  this.clearQueue();
	  }

	  void reset(){
		  this.stopScan();
		  this.disconnect();
	  }


	  @Override
	  protected final void process(Object event){
		  Request request = (Request) event;

		  boolean res = false;
		  try{
			  // A message keyed by the request code is posted to the timeout handler before any
			  // write, due after the request's timeout (2000 ms by default).
			  handler.sendEmptyMessageDelayed(request.getRequestCode(), request.getTimeout());

			  List<byte[]> chunks = request.chunks;
			  // Each chunk gets up to request.retries attempts (5 by default). The first attempt
			  // of the first chunk waits request.interval (100 ms by default) and every other
			  // attempt waits 80 ms, e.g. two chunks written first time wait 100 then 80 ms.
			  for(int ci=0; ci<chunks.size(); ci++){
				  res = false;
				  int retry = 0;
				  do{
					  if(!res){
						  if(ci==0 && retry==0){
							  waitTimeout(request.interval);
						  }else{
							  waitTimeout(80L);
						  }
						  BluetoothGattCharacteristic chara;
						  // A null gatt counts as a failed attempt; a missing service throws, and
						  // the catch below leaves res false.
						  if (gatt != null
								  && (chara = gatt.getService(UUID.fromString(SERVICE_UUID))
								  .getCharacteristic(UUID.fromString(CHARACTERISTIC_UUID))) != null) {
							  chara.setValue(chunks.get(ci));

							  res = gatt.writeCharacteristic(chara);
						  }

					  }
					  retry++;
				  }while (!res && retry<request.retries);
				  if(!res) break;	// 写入出错，终止（Exit）
			  }
		  }catch (Exception e) {
	            e.printStackTrace();
	       }
		  // An empty chunk list also ends here with res false and is reported as -3.
		  if(!res){
			  // 写入出错
			  owner.reportFailure(request.getRequestCode(), -3);
		  }
	  }
}
