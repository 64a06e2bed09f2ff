/*
 * Runs each LockManager request against a LockStandIn and checks both the text the lock received
 * and the callbacks that came back. A dynamic proxy turns every listener call into one line in a
 * blocking queue, so a test lists the expected callbacks as strings, in order, and waits up to 5 s
 * for each. setUp gets the manager, builds the lock on its adapter and registers the listener.
 * Each test primes the lock's answers before sending, and tearDown closes the manager.
 */
package com.lannerix.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.lannerix.bean.Card;
import com.lannerix.bean.Fingerprint;
import com.lannerix.bean.UnlockRecord;
import com.lannerix.service.BluetoothResponsesListener;
import com.lannerix.service.OperationLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** One test a job of LockManager, run as an app runs it, against the lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LockManagerTest {

    private static final String MAC = "C8:FD:19:00:00:01";
    private static final String NAME = "MWHS-0001";
    /**
     * The exact line the proxy writes for connectListener with these two arguments.
     */
    private static final String CONNECTED = "connectListener(" + MAC + ", " + NAME + ")";
    private static final String DISCONNECTED = "disconnectListener(" + MAC + ", " + NAME + ")";

    /**
     * Filled from whatever thread the library calls back on; expect drains it in order.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BluetoothResponsesListener listener = (BluetoothResponsesListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {BluetoothResponsesListener.class},
            (proxy, method, args) -> {
                List<String> parts = new ArrayList<>();
                // Proxy passes null for a method without parameters, such as onUnknownError, which
                // then gives empty parentheses.
                for (Object arg : args == null ? new Object[0] : args) {
                    parts.add(describe(arg));
                }
                events.add(method.getName() + "(" + String.join(", ", parts) + ")");
                // Every listener method returns void, so null is the only value to give back.
                return null;
            });

    private LockManager manager;
    private LockStandIn lock;
    private Date date;

    @Before
    public void setUp() throws Exception {
        manager = LockManager.getInstance(RuntimeEnvironment.getApplication());
        lock = new LockStandIn(manager, MAC, NAME);
        assertTrue(manager.registerListener(listener));
        // In requests this date appears as 250102103045 and, cut to the hour, as 25010210.
        date = new SimpleDateFormat("yyMMddHHmmss").parse("250102103045");
    }

    @After
    public void tearDown() {
        // Each test connects anew, so the link is closed after every test.
        manager.close();
    }

    /**
     * Gives lists, cards, fingerprints and records a short form such as 5@25010210, so that a
     * whole callback compares as one string.
     */
    private static String describe(Object value) {
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(describe(item));
            }
            return items.toString();
        } else if (value instanceof Card) {
            return ((Card) value).getCardNo() + "@" + ((Card) value).getDate();
        } else if (value instanceof Fingerprint) {
            return ((Fingerprint) value).getId() + "@" + ((Fingerprint) value).getDate();
        } else if (value instanceof UnlockRecord) {
            UnlockRecord record = (UnlockRecord) value;
            return record.getOperationType() + ":" + record.getAdditionalMsg() + "@" + record.getTime();
        }
        return String.valueOf(value);
    }

    private void expect(String... expected) throws InterruptedException {
        for (String event : expected) {
            // A missing event polls as null after 5 s and fails the assert instead of hanging.
            assertEquals(event, events.poll(5, TimeUnit.SECONDS));
        }
    }

    private void connect() throws Exception {
        assertTrue(manager.connect(MAC));
        expect(CONNECTED);
    }

    /** Sends a request, checks what the lock received, and the callback that came back. */
    private void request(boolean sent, String received, String... expected) throws Exception {
        assertTrue(sent);
        assertEquals(received, lock.nextRequest());
        expect(expected);
    }

    @Test
    public void bluetoothStateAndEnableRequest() {
        // An activity is needed because the enable request is started for a result with the given
        // request code.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(manager.isEnabled());
        // With the adapter already on, no request is started and false comes back.
        assertFalse(manager.enableBluetooth(activity, 7));

        shadowOf(manager.bluetooth.bluetoothAdapter).setEnabled(false);
        assertFalse(manager.isEnabled());
        assertTrue(manager.enableBluetooth(activity, 7));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.getAction());
        assertEquals(7, started.requestCode);
    }

    @Test
    public void scanReportsEachNamedDeviceOncePerScan() throws Exception {
        LockStandIn other = new LockStandIn(manager, "C8:FD:19:00:00:02", "MWHS-0002");
        LockStandIn unnamed = new LockStandIn(manager, "C8:FD:19:00:00:03", null);
        // registerListener in setUp has already started the scan.
        assertTrue(manager.isScanning());
        lock.advertise();
        other.advertise();
        unnamed.advertise();
        // A second advertisement from the same device, and one from the device without a name,
        // report nothing.
        lock.advertise();
        expect("leScanListener(" + MAC + ", " + NAME + ")", "leScanListener(C8:FD:19:00:00:02, MWHS-0002)");
        assertTrue(events.isEmpty());

        // Registering again begins a new scan, so the same lock is reported once more.
        assertTrue(manager.registerListener(listener));
        lock.advertise();
        expect("leScanListener(" + MAC + ", " + NAME + ")");

        manager.stopScan();
        assertFalse(manager.isScanning());
        // After stopScan an advertisement reaches no callback, and registering then unregistering
        // leaves the manager not scanning.
        lock.advertise();
        assertTrue(manager.registerListener(listener));
        manager.unregisterListener(listener);
        assertFalse(manager.isScanning());
        assertTrue(events.isEmpty());
    }

    @Test
    public void connectDropRetryAndFail() throws Exception {
        connect();
        assertTrue(manager.isConnected());
        // Status 0 is a plain disconnect; the nonzero status 8 below gives deviceClose instead.
        lock.dropLink(0);
        expect(DISCONNECTED);
        assertFalse(manager.isConnected());

        connect();
        lock.dropLink(8);
        expect("deviceClose(" + MAC + ", " + NAME + ")");
        connect();
        manager.disconnect();
        expect(DISCONNECTED);

        // A connect answered with a failing status is reported through connectFailListener, here
        // with status 0.
        lock.answerConnectWith(8);
        assertTrue(manager.connect(MAC));
        expect("connectFailListener(0, " + MAC + ")");

        // A failed notification descriptor write drops the link and reports the failure.
        lock.answerDescriptorWith(5);
        lock.answerConnectWith(0);
        assertTrue(manager.connect(MAC));
        expect("connectFailListener(0, " + MAC + ")");
        assertFalse(manager.isConnected());

        // disconnect cancels a connect still being set up; no failed client is left open.
        ShadowBluetoothDevice device = shadowOf(manager.bluetooth.bluetoothAdapter.getRemoteDevice(MAC));
        // Counts the clients that already exist, so only those made by the connects below are
        // checked.
        int links = device.getBluetoothGatts().size();
        lock.holdConnects(true);
        // While connects are held, the GATT client exists but no state change comes back.
        assertTrue(manager.connect(MAC));
        manager.disconnect();
        lock.holdConnects(false);
        lock.answerConnectWith(133);
        assertTrue(manager.connect(MAC));
        expect("connectFailListener(-11, " + MAC + ")");
        // Five new clients in all, the held one and those made while status 133 is answered, and
        // the loop checks that each is closed.
        assertEquals(links + 5, device.getBluetoothGatts().size());
        assertFalse(manager.isConnected());
        for (BluetoothGatt link : device.getBluetoothGatts().subList(links, links + 5)) {
            assertTrue(shadowOf(link).isClosed());
        }
    }

    @Test
    public void unlockByFrameAndBySchedule() throws Exception {
        connect();
        // The LockStandIn matches FF04 frames by their fourth byte, here 03 in the unlock frame.
        lock.answerFrame(3, "FF040503000000000800");
        request(manager.unlock(), "FF040503000000000803", "onUnlock(1)");

        SimpleDateFormat minutes = new SimpleDateFormat("yyMMddHHmm");
        lock.answer(2, "0214");
        // In the decoded payload the operation 01 and the id 0001 come first, then the end time
        // 2512312000 before the start time 2501010800, then 7F.
        assertTrue(manager.unlockWithSchedule("0001", new OperationLock(1), date,
                minutes.parse("2501010800"), minutes.parse("2512312000"), "7F", null, null, null));
        String received = lock.nextRequest();
        // Only the code 02 arrives in plain; the rest is encoded without its key, so the test puts
        // the key back in front before decoding.
        assertEquals("02", received.substring(0, 2));
        // The schedule is encoded under the checksum of the unlock hour 25010210, 0x38.
        assertEquals("01000125123120002501010800" + "7F",
                KeyedStringCodec.decryptToString(HexUtils.hexToBytes("38" + received.substring(2))));
        expect("onUnlock(-24)");
    }

    @Test
    public void lockDetailsSettingsAndTime() throws Exception {
        connect();
        // Each answer is primed just before its request, since the LockStandIn replies at the
        // moment the write arrives.
        lock.answerFrame(2, "FF040502000100000000");
        request(manager.queryLockDetails(), "FF040502000000000703", "onQueryLockDetails(0, , 0.0, , 1)");
        lock.answer(4, "04F01234562AC8FD19000001");
        // setLockDetails reports through the same details callback, filled this time from the
        // reply to code 4.
        request(manager.setLockDetails("01"), "0401", "onQueryLockDetails(0, 123456, 4.2, C8FD19000001, 2)");
        lock.answer(7, "070A");
        request(manager.querySettings(), "07", "onQuerySet(0, true)");
        lock.answer(6, "0601");
        // setTime sends code 06, the id 0001 and the date as yyMMddHHmmss.
        request(manager.setTime("0001", date), "060001250102103045", "onSetTime(-16)");
    }

    @Test
    public void adminAndAdminPassword() throws Exception {
        connect();
        lock.answer(1, "0103");
        // The admin password 123456 is followed by the full date; setAdminPassword below sends the
        // old password, then the new one.
        request(manager.setAdmin("123456", date), "01123456250102103045", "onSetAdmin(-18)");
        lock.answer(5, "0500");
        request(manager.setAdminPassword("123456", "654321"), "05123456654321", "onSetAdminPassword(0)");
    }

    @Test
    public void passwords() throws Exception {
        connect();
        lock.answerFrame(9, "FF0409090000000000");
        // setPassword and setPasswordOnce go out as FF04 frames, matched by their fourth bytes 09
        // and 05.
        request(manager.setPassword("1234"), "FF0409091234FFFFFFFF00005403", "onPassword_(1)");
        lock.answerFrame(5, "FF04050500000000000001");
        request(manager.setPasswordOnce("4321"), "FF040505432100006E03", "onPasswordOnce_(0)");
        lock.answerFrame(6, "FF0405060000000002");
        request(manager.deletePasswordOnce(), "FF040506000000000B03", "onDeletePasswordOnce_(-1)");
        lock.answer(3, "0309");
        // The trailing 9C is the checksum of 123456: 0x12 + 0x34 + 0x56 = 0x9C.
        request(manager.setDynamicPassword("0001", "123456"), "0300011234569C", "onSetDynPassword(-16)");
        lock.answer(19, "1300");
        // The index 42 goes in as decimal digits, left-padded with zeros to twelve.
        request(manager.deletePassword("0001", 42), "130001000000000042", "onDeletePassword(0)");
    }

    @Test
    public void unlockRecordsOverSeveralChunks() throws Exception {
        connect();
        lock.answer(11, "0B00");
        // Three ten-byte records make 30 bytes, sent as chunks of 19 and 11 bytes, which the
        // library joins into one list.
        lock.answerList(11, "01123456782501021030" + "02020012342501021031" + "03000000052501021032");
        request(manager.queryUnlockRecords("01"), "0B01", "onQueryUnlockRecord(0, null)",
                "onQueryUnlockRecord(1, [1:12345678@2501021030, 3:1234@2501021031, 5:5@2501021032])");
        lock.answer(11, "0B00");
        // Four bytes, less than one ten-byte record, end in result -4 with no list.
        lock.answerList(11, "01123456");
        request(manager.queryUnlockRecords("01"), "0B01", "onQueryUnlockRecord(0, null)", "onQueryUnlockRecord(-4, null)");
        lock.answer(12, "0C00");
        request(manager.deleteRecords("01"), "0C01", "onDeleteRecord(0)");
    }

    @Test
    public void fingerprintEnrollmentQueryEditDelete() throws Exception {
        connect();
        lock.answer(8, "0800");
        // The date goes in cut to yyMMddHH, followed by the fingerprint number 5 as one byte.
        request(manager.setFingerprint("0001", date, 5), "08000125010210" + "05", "onSetFingerprint(0, null)");
        // Enrollment goes on through pushes the lock sends unasked: two progress steps, then the
        // enrolled fingerprint with its date.
        lock.push("090002");
        lock.push("090103");
        lock.push("0A000525010210");
        expect("onProgressFingerprint(0, true, 2)", "onProgressFingerprint(0, false, 3)", "onSetFingerprint(1, 5@25010210)");
        lock.answer(13, "0D00");
        // Fingerprints come as five-byte entries, each a number followed by a date.
        lock.answerList(13, "0525010210" + "0725010211");
        request(manager.queryFingerprints("0001"), "0D0001", "onQueryFingerprint(0, null)",
                "onQueryFingerprint(1, [5@25010210, 7@25010211])");
        lock.answer(15, "0F0101");
        request(manager.editFingerprint("0001", 5, date), "0F00010525010210", "onEditFingerprint(-28)");
        lock.answer(14, "0E00");
        // The number 5 goes in as the single byte 05; the failures test shows that 256 and -1 are
        // refused.
        request(manager.deleteFingerprint("0001", 5), "0E000105", "onDeleteFingerprint(0)");
    }

    @Test
    public void cards() throws Exception {
        connect();
        // A reply that carries the card gives two callbacks: the status with null, then the card.
        lock.answer(16, "100000A1B2C3D425010210");
        request(manager.setCard("A1B2C3D4", date), "10A1B2C3D425010210", "onSetCard(0, null)",
                "onSetCard(1, A1B2C3D4@25010210)");
        lock.answer(18, "1200");
        lock.answerList(18, "A1B2C3D425010210");
        request(manager.queryCards("0001"), "120001", "onQueryCard(0, null)", "onQueryCard(1, [A1B2C3D4@25010210])");
        lock.answer(17, "1100");
        // With no card, eight zeros take the place of the card number.
        request(manager.deleteCard("0001", null), "11000100000000", "onDeleteCard(0)");
    }

    @Test
    public void resetDevice() throws Exception {
        connect();
        lock.answer(20, "1404");
        request(manager.resetDevice("0001"), "140001", "onResetDevice(-17)");
    }

    @Test
    public void failures() throws Exception {
        // Each of these calls returns false when the manager refuses a password or number it does
        // not accept.
        assertFalse(manager.setPassword("123"));
        assertFalse(manager.setPasswordOnce("12"));
        assertFalse(manager.deleteFingerprint("0001", 256));
        assertFalse(manager.editFingerprint("0001", -1, date));

        connect();
        // No answer: the timeout gives -2, and the refused requests above were never sent.
        request(manager.querySettings(), "07");
        // The timeout is a delayed message on the main looper, so the clock must be moved forward
        // for it to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        expect("onQuerySet(-2, false)");

        // An empty reply encodes to just the two bytes 00 and the key, and the library reports it
        // as an unknown error.
        lock.push("");
        expect("onUnknownError()");

        lock.dropLink(0);
        expect(DISCONNECTED);
        // The call still returns true after the link has dropped, and the failure comes back as
        // -3.
        assertTrue(manager.querySettings());
        expect("onQuerySet(-3, false)");
    }
}
