/*
 * Drives LockManager end to end under Robolectric against a LockStandIn. It primes the lock's
 * answers, registers a listener that prints every callback, lets the scan find the lock, connects,
 * unlocks and asks for the unlock records. Replies arrive on other threads, so the main thread
 * blocks on a semaphore that the listener releases. Answers must be primed before each request,
 * because the LockStandIn replies only with what it already holds when a write arrives.
 */
package com.lannerix.example;

import com.lannerix.bean.Card;
import com.lannerix.bean.Fingerprint;
import com.lannerix.bean.UnlockRecord;
import com.lannerix.ble.LockManager;
import com.lannerix.ble.LockStandIn;
import com.lannerix.service.BluetoothResponsesListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The library used as an app uses it, against the lock stand-in from stubs/, under Robolectric:
 * mvn -B test -Dtest=LockExample
 */
@RunWith(RobolectricTestRunner.class)
public class LockExample {

    /**
     * The LockStandIn takes this address as its remote device, and connect is given the same one,
     * so both must match for the link to reach it.
     */
    private static final String MAC = "C8:FD:19:00:00:01";

    /** Released by each answer that the example waits for. */
    private final Semaphore answered = new Semaphore(0);

    @Test
    public void run() throws Exception {
        LockManager manager = LockManager.getInstance(RuntimeEnvironment.getApplication());
        // Switches the manager's adapter on and answers every GATT connection made to this
        // address.
        LockStandIn lock = new LockStandIn(manager, MAC, "MWHS-0001");
        // What the lock answers: the unlock frame, and two unlock records after the query's reply.
        lock.answerFrame(3, "FF040503000000000800");
        // The LockStandIn picks replies by the request's first byte, here 0x0B = 11 for the record
        // query, and sends this reply first.
        lock.answer(11, "0B00");
        // Twenty bytes go out in (20 + 18) / 19 = 2 chunks: nineteen bytes led by 1, then one byte
        // led by 0, which marks the last.
        lock.answerList(11, "01123456782512171030" + "02020012342512171045");

        // Registering the listener also starts the scan, so the advertisement below is reported
        // through leScanListener.
        manager.registerListener(new PrintingListener());
        lock.advertise();
        // The LockStandIn answers this connect at once with success, since no other status was
        // set.
        manager.connect(MAC);
        // The unlock request is an FF04 frame whose fourth byte, 03, selects the frame primed
        // above.
        manager.unlock();
        // The result is not checked: with no answer within 5 s the example simply goes on.
        answered.tryAcquire(5, TimeUnit.SECONDS);
        manager.queryUnlockRecords("01");
        answered.tryAcquire(5, TimeUnit.SECONDS);
        // No answer is primed for this request, so the line shows only whether the call accepted
        // it.
        System.out.println("setPasswordOnce(\"12\") sent: " + manager.setPasswordOnce("12"));
        manager.close();
    }

    /**
     * Prints every callback; only the two callbacks that run waits on release the semaphore.
     */
    private final class PrintingListener implements BluetoothResponsesListener {

        private void print(String line) {
            System.out.println(line);
        }

        public void connectListener(String address, String name) { print("connected to " + name + " " + address); }
        public void connectFailListener(int status, String address) { print("connect failed " + status + " " + address); }
        public void disconnectListener(String address, String name) { print("disconnected from " + name); }
        public void deviceClose(String address, String name) { print("closed " + name); }
        public void leScanListener(String address, String name) { print("found " + name + " " + address); }

        public void onUnlock(int result) {
            print("onUnlock " + result);
            answered.release();
        }

        public void onQueryUnlockRecord(int result, List<UnlockRecord> records) {
            print("onQueryUnlockRecord " + result);
            // The query reports twice, first the reply's status with a null list and then the
            // records, so only the second call releases.
            if (records != null) {
                for (UnlockRecord record : records) {
                    print("  type " + record.getOperationType() + ", " + record.getAdditionalMsg() + ", at " + record.getTime());
                }
                answered.release();
            }
        }

        public void onQueryLockDetails(int result, String lockNumber, Float batteryLevel, String mac, Integer flag) { print("onQueryLockDetails " + result); }
        public void onQuerySet(int result, boolean enabled) { print("onQuerySet " + result); }
        public void onSetAdmin(int result) { print("onSetAdmin " + result); }
        public void onSetTime(int result) { print("onSetTime " + result); }
        public void onSetDynPassword(int result) { print("onSetDynPassword " + result); }
        public void onSetAdminPassword(int result) { print("onSetAdminPassword " + result); }
        public void onPassword_(int result) { print("onPassword_ " + result); }
        public void onPasswordOnce_(int result) { print("onPasswordOnce_ " + result); }
        public void onDeletePasswordOnce_(int result) { print("onDeletePasswordOnce_ " + result); }
        public void onDeletePassword(int result) { print("onDeletePassword " + result); }
        public void onSetFingerprint(int result, Fingerprint fingerprint) { print("onSetFingerprint " + result); }
        public void onProgressFingerprint(int result, boolean success, int step) { print("onProgressFingerprint " + result); }
        public void onEditFingerprint(int result) { print("onEditFingerprint " + result); }
        public void onDeleteFingerprint(int result) { print("onDeleteFingerprint " + result); }
        public void onQueryFingerprint(int result, List<Fingerprint> fingerprints) { print("onQueryFingerprint " + result); }
        public void onSetCard(int result, Card card) { print("onSetCard " + result); }
        public void onDeleteCard(int result) { print("onDeleteCard " + result); }
        public void onQueryCard(int result, List<Card> cards) { print("onQueryCard " + result); }
        public void onDeleteRecord(int result) { print("onDeleteRecord " + result); }
        public void onResetDevice(int result) { print("onResetDevice " + result); }
        public void onUnknownError() { print("onUnknownError"); }
    }
}
