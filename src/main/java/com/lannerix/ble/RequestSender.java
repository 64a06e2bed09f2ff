/*
 * Holds the owner and forwards to it: bytes go to processEvent, failures are reported with code
 * -2, and timeouts are posted on the connection's handler.
 */
package com.lannerix.ble;

/**
 * 请求发送者
 */
final class RequestSender {
  
  final LockManager owner;

  
  RequestSender(LockManager manager){
	  owner = manager;
  }

  private void scheduleRequest(Request request) {
    owner.bluetooth.handler.sendEmptyMessageDelayed(request.getRequestCode(), request.getTimeout());
  }
  
  private void writeBytes(byte[] bytes){
	  owner.processEvent(bytes);
  }
  void reportFailure(int requestCode){
	  owner.reportFailure(requestCode, -2);
  }
}
