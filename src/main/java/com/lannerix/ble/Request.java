/*
 * Describes one write to the device: its request code, the byte chunks to send, and the retry,
 * interval and timeout settings that BleConnection.process reads.
 */
package com.lannerix.ble;

import java.util.ArrayList;
import java.util.List;

final class Request {

  final LockManager owner;
  
  private long 			     timeout;
  int                        requestCode;
  List<byte[]>               chunks;
  int                        retries;
  long                       interval;
  
  
  /**
   * Defaults are 5 attempts per chunk, a 100 ms wait before the first chunk and a 2000 ms timeout.
   */
  Request(LockManager manager, int code){
	  owner = manager;
	  retries = 5;
	  interval = 100L;
	  timeout  = 2000L;
	  requestCode = code;
  }
  
  public final int getRequestCode(){
	  return requestCode;
  }
  
  private List<byte[]> getChunks(){
	  return chunks;
  }
  void loadChunks(String rawData){
	  // The request code is prefixed as even-length hex, e.g. code 5 becomes "05" before the data,
	  // and the owner splits the result into chunks.
	  chunks = owner.splitBytesToChunks(HexUtils.intToHex(requestCode) + rawData);
  }
  // 设置非分包数据
  void setSingleChunk(String rawData){
	  // Unlike loadChunks, no code prefix is added and the whole hex string becomes one chunk.
	  List<byte[]> ch = new ArrayList<byte[]>();
	  ch.add(HexUtils.hexToBytes(rawData));
	  chunks = ch;
  }


  private int getRetries(){
	  return retries;
  }
  private long getInterval(){
	  return interval;
  }


  public final long getTimeout() {
    return this.timeout;
  }

  public final void setTimeout(long timeout) {
    this.timeout = timeout;
  }
}
