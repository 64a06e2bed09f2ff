/*
 * Callbacks through which the library hands back connection and scan events and each kind of lock
 * reply. As the tests show, a result of -2 reports a request that got no answer in time, and -3
 * one sent after the link was lost. Queries and setCard can report twice: first the reply's status
 * with a null value, then the entries.
 */
package com.lannerix.service;

import com.lannerix.bean.Card;
import com.lannerix.bean.Fingerprint;
import com.lannerix.bean.UnlockRecord;

import java.util.List;

/**
 * Implemented by the app and handed to LockManager.registerListener: every answer of the lock
 * comes back through it.
 */
public interface BluetoothResponsesListener {

    void connectListener(String address, String name);

    void connectFailListener(int status, String address);

    void disconnectListener(String address, String name);

    /**
     * Called when the link drops with a nonzero status; a zero status gives disconnectListener
     * instead.
     */
    void deviceClose(String address, String name);

    void leScanListener(String address, String name);

    void onUnlock(int result);

    void onQueryLockDetails(int result, String lockNumber, Float batteryLevel, String mac, Integer flag);

    void onQuerySet(int result, boolean enabled);

    void onSetAdmin(int result);

    void onSetTime(int result);

    void onSetDynPassword(int result);

    void onSetAdminPassword(int result);

    void onPassword_(int result);

    void onPasswordOnce_(int result);

    void onDeletePasswordOnce_(int result);

    void onDeletePassword(int result);

    void onSetFingerprint(int result, Fingerprint fingerprint);

    void onProgressFingerprint(int result, boolean success, int step);

    void onEditFingerprint(int result);

    void onDeleteFingerprint(int result);

    void onQueryFingerprint(int result, List<Fingerprint> fingerprints);

    void onSetCard(int result, Card card);

    void onDeleteCard(int result);

    void onQueryCard(int result, List<Card> cards);

    void onQueryUnlockRecord(int result, List<UnlockRecord> records);

    void onDeleteRecord(int result);

    void onResetDevice(int result);

    void onUnknownError();
}
