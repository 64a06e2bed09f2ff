package com.lannerix.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Holds one delayed message per pending request, keyed by its request code or MSG_* value; a
 * message that comes due is a request that timed out.
 */
final class TimeoutHandler extends Handler {

    final BleConnection connection;

    TimeoutHandler(BleConnection connection) {
        super(Looper.getMainLooper());
        this.connection = connection;
    }

    @Override
    public void handleMessage(Message msg) {
        connection.owner.requestSender.reportFailure(msg.what);
    }
}
