/*
 * Keeps a log tag and a debug switch that is on. While the switch is on, each of the two private
 * helpers builds a string of tag, message and a trailing marker.
 */
package com.lannerix.ble;

public final class LogUtils {

    private static final String LOG_TAG = "SMART_LOCK==>";
    private static final boolean DEBUG_ENABLED = true;

    private static void logInfo(String info){
        if(DEBUG_ENABLED) {
            new StringBuilder()
                    .append(LOG_TAG)
                    .append(info)
                    .append("==>");
        }
    }

    private static void logError(String info){
        if(DEBUG_ENABLED) {
            new StringBuilder()
                    .append(LOG_TAG)
                    .append(info)
                    .append("==>");
        }
    }
}
