/*
 * Drives a Bluetooth LE door lock: public methods turn user actions into Request objects, and
 * processEvent turns the lock's notification bytes back into BluetoothResponsesListener callbacks.
 * Two wire formats are used. A short plain frame starting FF04 comes from buildFrame and carries a
 * running-sum checksum. Longer commands are encrypted and split into numbered chunks whose prefix
 * counts down to 00. Pending work is tracked only through messages on bluetooth.handler: a queued
 * message whose number equals a command code means the reply is still awaited, and removeMessages
 * marks it answered. Chunked replies build up in the shared rawData list until the final chunk
 * arrives. Then they are parsed either as a record, fingerprint or card list, or as a single
 * decrypted command reply whose status byte is mapped onto the negative ERR_ codes.
 */
package com.lannerix.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.lannerix.bean.Card;
import com.lannerix.bean.Fingerprint;
import com.lannerix.bean.UnlockRecord;
import com.lannerix.service.BluetoothResponsesListener;
import com.lannerix.service.OperationLock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Single shared manager for one lock connection. Every request method returns right after
 * enqueueing, and the outcome arrives later through listener callbacks.
 */
public final class LockManager {

    /**
     * Produces twelve digits (year, month, day, hour, minute, second, two digits each). setAdmin
     * and setTime append these digits straight into their hex payloads, so each digit pair becomes
     * one byte.
     */
    private static final SimpleDateFormat FULL_DATE_FORMAT = new SimpleDateFormat("yyMMddHHmmss");
    /**
     * Produces ten digits down to the minute. Only unlockWithSchedule uses it, for the begin and
     * end of an access window.
     */
    private static final SimpleDateFormat MINUTE_DATE_FORMAT = new SimpleDateFormat("yyMMddHHmm");
    /**
     * Produces eight digits down to the hour. It stamps fingerprint and card dates, and
     * unlockWithSchedule uses it as the text from which the encryption key byte is derived.
     */
    private static final SimpleDateFormat HOUR_DATE_FORMAT = new SimpleDateFormat("yyMMddHH");

    /**
     * Result codes passed as the first argument of listener callbacks. Negative values are
     * failures; 0 means accepted or succeeded; 1 or 2 mark a follow-up callback that carries data,
     * such as a parsed list or a new card.
     */
    private final static int ERR_FAILED = -1;
    private final static int ERR_TIMEOUT = -2;
    private final static int ERR_BUSY = -3;
    private final static int ERR_INVALID_DATA = -4;
    /**
     * Codes from -16 down are produced only by translating a status byte from the lock's reply, or
     * a failure handed to reportFailure, into a specific reason.
     */
    private final static int ERR_REJECTED = -16;
    private final static int ERR_NOT_SUPPORTED = -17;
    private final static int ERR_NO_ADMIN = -18;
    private final static int ERR_PERMISSION_DENIED = -19;
    private final static int ERR_INVALID_PASSWORD = -20;
    private final static int ERR_INVALID_CARD = -21;
    private final static int ERR_FULL = -22;
    private final static int ERR_DUPLICATE = -23;
    private final static int ERR_OUT_OF_TIME = -24;
    private final static int ERR_EXPIRED = -25;
    private final static int ERR_ILLEGAL_ID = -26;
    private final static int ERR_FINGERPRINT_DUPLICATE = -27;
    private final static int ERR_FINGERPRINT_FULL = -28;
    private final static int ERR_CARD_DUPLICATE = -29;
    private final static int ERR_FINGERPRINT_INVALID = -30;
    private final static int ERR_CARD_ILLEGAL = -31;

    /**
     * These numbers are used only as message codes on bluetooth.handler, never as command bytes.
     * While one of the list messages is queued, incoming chunks are treated as list data for that
     * kind of query.
     */
    private static final int MSG_QUERY_UNLOCK_RECORDS = 250;
    private static final int MSG_QUERY_FINGERPRINTS = 251;
    private static final int MSG_QUERY_CARDS = 252;
    /**
     * Request codes for the three plain-frame password commands. They sit above 255, so they
     * cannot collide with any CMD_ value or with a command byte read from a decrypted reply.
     */
    private static final int MSG_PASSWORD = 0xff01;
    private static final int MSG_PASSWORD_ONCE = 0xff02;
    private static final int MSG_DELETE_PASSWORD_ONCE = 0xff03;

    /**
     * Each CMD_ value does three jobs: it is passed to new Request, it is the handler message
     * number that marks the reply as pending, and it is the command byte expected at data[1] of a
     * decrypted reply.
     */
    private static final int CMD_SET_ADMIN = 1;
    private static final int CMD_UNLOCK = 2;
    private static final int CMD_SET_DYNAMIC_PASSWORD = 3;
    private static final int CMD_QUERY_LOCK_DETAILS = 4;
    private static final int CMD_SET_ADMIN_PASSWORD = 5;
    private static final int CMD_SET_TIME = 6;
    private static final int CMD_QUERY_SETTINGS = 7;
    private static final int CMD_SET_FINGERPRINT = 8;
    /**
     * No method here sends codes 9 or 10. processEvent accepts replies carrying them even when no
     * message is pending, because they arrive unprompted while a fingerprint is being enrolled.
     */
    private static final int CMD_FINGERPRINT_PROGRESS = 9;
    private static final int CMD_ENROLL_FINGERPRINT = 10;
    private static final int CMD_QUERY_UNLOCK_RECORDS = 11;
    private static final int CMD_DELETE_RECORD = 12;
    private static final int CMD_QUERY_FINGERPRINTS = 13;
    private static final int CMD_DELETE_FINGERPRINT = 14;
    private static final int CMD_EDIT_FINGERPRINT = 15;
    private static final int CMD_SET_CARD = 16;
    private static final int CMD_DELETE_CARD = 17;
    private static final int CMD_QUERY_CARDS = 18;
    private static final int CMD_DELETE_PASSWORD = 19;
    private static final int CMD_RESET_DEVICE = 20;

    /**
     * Owns scanning, the GATT connection, the outgoing queue and the handler. Its handler's
     * message queue is the only record this class keeps of which requests are still waiting for
     * replies.
     */
    BleConnection bluetooth;
    /**
     * Receives every result produced by processEvent, the parse methods and reportFailure. All
     * dispatch code calls it without a null check.
     */
    BluetoothResponsesListener listener;

    /**
     * Field initializers run before the constructor body, so this sender exists before bluetooth
     * is created. It is given this manager so it can reach back into it.
     */
    RequestSender requestSender = new RequestSender(this);

    /**
     * Chunks are appended in the order they arrive. The list is emptied when a chunk with the 00
     * prefix completes a reply, or when a non-final chunk arrives with no list window open.
     */
    List<String> rawData = new ArrayList<String>(); //the response of unlock records or fingerprints or cards, may be split into several chunks

    /**
     * Set by the constructor itself rather than by getInstance, so the manager is already
     * registered as the instance while BleConnection is being built.
     */
    private static LockManager instance;


    /**
     * Lazily creates the one manager. The Context from the first call is kept by its
     * BleConnection, and later calls ignore their context argument.
     */
    public static LockManager getInstance(Context context) {
        if (instance == null) {
            // The result of new is discarded on purpose; the private constructor stores itself in
            // instance.
            new LockManager(context);
        }
        return instance;
    }

    /**
     * Builds the BLE connection with a back reference to this manager, so incoming notifications
     * can be routed to processEvent.
     */
    private LockManager(Context context) {
        bluetooth = new BleConnection(this, context);
        instance = this;
    }

    /**
     * Reports whether the phone's Bluetooth adapter is switched on, as BleConnection sees it.
     */
    public final boolean isEnabled() {
        return bluetooth.isBluetoothEnabled();
    }

    /**
     * Asks the user to turn Bluetooth on from the given activity. The activity later receives the
     * outcome with this request code.
     */
    public final boolean enableBluetooth(Activity ctx, int requestCode) {

        return bluetooth.requestEnableBluetooth(ctx, requestCode);
    }

    /**
     * Starts a scan and hands the listener to BleConnection. The return value is whatever
     * startScan reports about whether the scan began.
     */
    public final boolean registerListener(BluetoothResponsesListener listener) {

        return bluetooth.startScan(listener);
    }

    /**
     * Stops any scan in progress through BleConnection; the connection and the queued requests are
     * left alone.
     */
    public final void unregisterListener(BluetoothResponsesListener listener) {
        bluetooth.stopScan();
    }

    /**
     * Drops the current GATT link through BleConnection.
     */
    public final void disconnect() {
        bluetooth.disconnect();
    }

    /**
     * Asks BleConnection whether a lock is currently connected.
     */
    public final boolean isConnected() {
        return bluetooth.isConnected();
    }

    /**
     * Reads BleConnection's scanning flag directly rather than through a method.
     */
    public final boolean isScanning() {
        return bluetooth.scanning;
    }
    /**
     * Connects to the lock with the given address.
     */
    public final boolean connect(String mac) {

        // The second argument is true only when the adapter is on and Android already has the
        // device in BOND_BONDED state. getRemoteDevice rejects a string that is not a valid
        // Bluetooth address with an IllegalArgumentException, which is not caught here.
        return bluetooth.connectDevice(mac, bluetooth.isBluetoothEnabled()
                && bluetooth.bluetoothAdapter.getRemoteDevice(mac).getBondState() == BluetoothDevice.BOND_BONDED);
    }

    /**
     * Returns BleConnection to its initial state through reset(); what that clears is decided in
     * BleConnection.
     */
    public final void close() {
        bluetooth.reset();
    }

    private static void noOp() {
    }

    /**
     * Same effect as unregisterListener, without needing a listener argument.
     */
    public final void stopScan() {
        bluetooth.stopScan();
    }

    /**
     *开门
     *
     * @return  true if request has been sent
     */
    public final boolean unlock() {
        // The reply to this plain frame is matched in processEvent by the byte 03 at index 3,
        // which is the second payload byte here, after the FF04 header and the leading 05.
        Request request = new Request(this, CMD_UNLOCK);

        // setSingleChunk sends the whole frame as one unencrypted write, unlike loadChunks, which
        // the encrypted commands below use.
        request.setSingleChunk(buildFrame("050300000000"));
        request.setTimeout(4000);

        // Returns false when BleConnection refuses to queue the request. In that case no callback
        // follows for this call.
        return bluetooth.enqueue(request);
    }

    /**
     * 锁信息查询
     *
     * @return  true if request has been sent
     */
    public final boolean queryLockDetails() {
        // The plain-frame reply is recognised by the byte 02 at index 3, and its answer reaches
        // onQueryLockDetails with an empty lock number and MAC address.
        Request request = new Request(this, CMD_QUERY_LOCK_DETAILS);

        request.setSingleChunk(buildFrame("050200000000"));
        request.setTimeout(4000);

        return bluetooth.enqueue(request);
    }


    /**
     * 设置超级密码
     *
     * @return  true if request has been sent
     */
    public final boolean setPassword(String password) {
        // The password must be 4 to 12 characters. Anything outside that range returns false
        // before any request is built.
        if (password.length() > 12 || password.length() < 4) {
            return false;
        }
        // Pads to exactly 12 characters with F. For "1234", count is 8; format("%08d", 0) gives
        // "00000000", which becomes "FFFFFFFF", so the field is "1234FFFFFFFF".
        int count = 12 - password.length();
        // The count > 0 test leaves a 12-character password unchanged and avoids building a format
        // string with a zero width.
        password += count > 0 ? String.format("%0" + count + "d", 0).replace("0", "F") : "";

        // Uses MSG_PASSWORD instead of a CMD_ code, so both the plain-frame reply branch and
        // reportFailure send the answer to onPassword_.
        Request request = new Request(this, MSG_PASSWORD);
        request.setTimeout(4000);
        // The fixed 0909 prefix places 09 at frame index 3, which is the value processEvent checks
        // for this reply.
        request.setSingleChunk(buildFrame("0909" + password + "0000"));
        return bluetooth.enqueue(request);
    }


    /**
     * 设置临时密码
     *
     * @return  true if request has been sent
     */
    public final boolean setPasswordOnce(String password) {
        // Exactly four characters are accepted, since the frame has a fixed-width slot for the
        // temporary password.
        if (password.length() != 4) {
            return false;
        }
        Request request = new Request(this, MSG_PASSWORD_ONCE);
        request.setTimeout(4000);
        // The 0505 prefix puts 05 at index 3, and processEvent reads this reply's result at index
        // 10, after the four password characters.
        request.setSingleChunk(buildFrame("0505" + password + "0000"));
        return bluetooth.enqueue(request);
    }

    /**
     * 删除临时密码
     *
     * @return  true if request has been sent
     */
    public final boolean deletePasswordOnce() {
        // Carries no user data. Its reply is recognised by 06 at index 3 and reported through
        // onDeletePasswordOnce_.
        Request request = new Request(this, MSG_DELETE_PASSWORD_ONCE);
        request.setTimeout(4000);
        request.setSingleChunk(buildFrame("050600000000"));
        return bluetooth.enqueue(request);
    }


    /**
     * Wraps a hex payload as FF04 + payload + checksum + 03. The checksum is the byte sum of the
     * payload taken modulo 256.
     */
    private static String buildFrame(String data) {
        int[] values = HexUtils.hexToInts(data);
        int sum = 0;
        // Keeps the sum within one byte as it goes. For example, bytes F0 and 20 give 0x110, and
        // the subtraction below turns that into 0x10.
        for (int i : values) {
            sum += i;
            if (sum > 0xff) {
                // Subtracting 0xff and then 1 takes 256 off. That is enough because one byte (at
                // most 0xFF) added to a sum of at most 0xFF can exceed 0xFF by less than 256.
                sum = sum - 0xff -1;
            }
        }
        // The checksum covers only the payload, not the FF04 header or the closing 03.
        return "FF04" + data + HexUtils.intToHex(sum) + "03";
    }


    /**
     * 查询设置
     *
     * @return  true if request has been sent
     */
    public final boolean querySettings() {
        // Sends an empty payload through the chunked, encrypted path; the reply arrives as a
        // decrypted frame carrying command 7.
        Request request = new Request(this, CMD_QUERY_SETTINGS);
        request.loadChunks("");

        return bluetooth.enqueue(request);
    }

    /**
     *添加管理员
     *
     * @return  true if request has been sent
     */
    public final boolean setAdmin(String pwd, Date date) {
        // The admin password is followed by the current time as twelve digits. Both go through hex
        // conversion when the chunks are built, so the password is expected to be made of hex
        // digits.
        Request request = new Request(this, CMD_SET_ADMIN);
        // A null date would make SimpleDateFormat.format throw here, before any request is queued.
        request.loadChunks(pwd + FULL_DATE_FORMAT.format(date));

        return bluetooth.enqueue(request);
    }

    /**
     * 按日期用户名密码开锁
     *
     * @return  true if request has been sent
     */
    public final boolean unlockWithSchedule(String username, OperationLock operation, Date unlockDate, Date begin, Date end,
                                            String week, String day, String month, String hour) {
        // Reuses CMD_UNLOCK, so the reply is dispatched through the same unlock status table as
        // any other unlock.
        Request request = new Request(this, CMD_UNLOCK);

        // The operation's text form starts the hex payload, and the username follows it.
        String data = operation.toString();

        data += username;

        // The schedule fields are added only when both begin and end are given. With either one
        // null, week, day, month and hour are dropped even if they were passed.
        if (begin != null && end != null) {

            String begin_str = MINUTE_DATE_FORMAT.format(begin);
            String end_str = MINUTE_DATE_FORMAT.format(end);

            // The end time goes before the begin time, each as ten digits.
            data += end_str + begin_str; // 逆序

            // Each null schedule field becomes an empty string, so it adds nothing and later
            // fields move forward in the payload.
            week = week != null ? week : "";
            data += week;

            day = day != null ? day : "";
            data += day;

            month = month != null ? month : "";
            data += month;

            hour = hour != null ? hour : "";
            data += hour;
        }

        // Separators are removed from the whole payload, including the operation and username.
        // Values such as "12:30" or "1-5" therefore reach the lock as "1230" and "15".
        data = data.replace(":", "").replace("-", "").replace(".", "").replace("/", "").replace(" ", "");

        // Without an explicit time the current moment is used, so the key below depends on the
        // hour in which the call is made.
        unlockDate = unlockDate == null ? new Date() : unlockDate;

        // Only the hour-precision digits feed the key. A request built at 10:05 and another at
        // 10:55 on the same day get the same key byte.
        String password = HOUR_DATE_FORMAT.format(unlockDate);

        // After stripping, the payload must be valid hex, because it is turned into raw bytes
        // before encryption.
        byte[] bytes = HexUtils.hexToBytes(data);

        byte checksum = HexUtils.checksum(password);
        // The payload is encrypted with a key derived from the unlock hour, not with the random
        // key that splitBytesToChunks adds. The encrypted text is then passed to loadChunks.
        request.loadChunks(KeyedStringCodec.encryptToString(bytes, checksum));


        return bluetooth.enqueue(request);
    }


    /**
     * 设置动态密码
     *
     * @return  true if request has been sent
     */
    public final boolean setDynamicPassword(String username, String password) {
        // Appends a one-byte checksum of the password, in hex, after the username and password, so
        // the payload ends with that extra byte.
        Request request = new Request(this, CMD_SET_DYNAMIC_PASSWORD);

        byte checksum = HexUtils.checksum(password);

        request.loadChunks(username + password + HexUtils.bytesToHex(new byte[] { checksum }));

        // Given the longest timeout of all requests here, 30000 in the units Request uses.
        request.setTimeout(30000);

        return bluetooth.enqueue(request);
    }

    /**
     * 设置锁时间，time = yyMMddHHmmss
     *
     * @return  true if request has been sent
     */
    public final boolean setTime(String username, Date date) {
        Request request = new Request(this, CMD_SET_TIME);
        // The lock's clock is set from the twelve-digit form of the given date; a null date throws
        // here.
        String time = FULL_DATE_FORMAT.format(date);
        request.loadChunks(username + time);
        return bluetooth.enqueue(request);
    }

    /**
     * 设置锁参数
     *
     * @return  true if request has been sent
     */
    public final boolean setLockDetails(String code) {
        // Sent with CMD_QUERY_LOCK_DETAILS, so its reply is matched and reported exactly like a
        // details query, through onQueryLockDetails.
        Request request = new Request(this, CMD_QUERY_LOCK_DETAILS);
        request.loadChunks(code);

        return bluetooth.enqueue(request);
    }

    /**
     * 设置管理员密码
     *
     * @return  true if request has been sent
     */
    public final boolean setAdminPassword(String oldPassword, String newPassword) {
        // Old and new passwords are joined with no separator, so the lock must split them by their
        // fixed positions.
        Request request = new Request(this, CMD_SET_ADMIN_PASSWORD);
        request.loadChunks(oldPassword + newPassword);
        return bluetooth.enqueue(request);
    }

    /**
     * 查询开锁记录
     *
     * @return  true if request has been sent
     */
    public final boolean queryUnlockRecords(String code) {
        // The code string is sent as is. A status 0 reply opens a 5000 ms window during which the
        // following chunks are collected as the record list.
        Request request = new Request(this, CMD_QUERY_UNLOCK_RECORDS);
        request.loadChunks(code);
        return bluetooth.enqueue(request);
    }

    /**
     * 删除开锁记录
     *
     * @return  true if request has been sent
     */
    public final boolean deleteRecords(String code) {
        // The first reply carries command 12 and is reported through onDeleteRecord.
        Request request = new Request(this, CMD_DELETE_RECORD);
        request.loadChunks(code);
        return bluetooth.enqueue(request);
    }

    /**
     * 查询指纹列表
     *
     * @return  true if request has been sent
     */
    public final boolean queryFingerprints(String username) {
        // Fingerprints come back in list chunks, parsed as ten hex characters per entry by
        // parseFingerprints.
        Request request = new Request(this, CMD_QUERY_FINGERPRINTS);
        request.loadChunks(username);
        request.setTimeout(4000);
        return bluetooth.enqueue(request);
    }

    /**
     * 设置指纹
     *
     * @return  true if request has been sent
     */
    public final boolean setFingerprint(String username, Date begin, int ord) {

        // The fingerprint's start hour (eight digits) and ord as hex follow the username. ord goes
        // through HexUtils.intToHex as given.
        Request request = new Request(this, CMD_SET_FINGERPRINT);
        request.loadChunks(username + HOUR_DATE_FORMAT.format(begin) + HexUtils.intToHex(ord));
        return bluetooth.enqueue(request);
    }

    /**
     * 查询卡列表
     *
     * @return  true if request has been sent
     */
    public final boolean queryCards(String username) {
        // A status 0 reply opens the card list window, and the cards themselves arrive in later
        // chunks.
        Request request = new Request(this, CMD_QUERY_CARDS);
        request.loadChunks(username);
        return bluetooth.enqueue(request);
    }

    /**
     * 初始化锁
     *
     * @return  true if request has been sent
     */
    public final boolean resetDevice(String username) {
        Request request = new Request(this, CMD_RESET_DEVICE);
        request.loadChunks(username);
        // Given 10000, a longer timeout than most of the commands here.
        request.setTimeout(10000);
        return bluetooth.enqueue(request);
    }

    /**
     * 清除临时密码
     *
     * @param value
     * @return  true if request has been sent
     */
    public final boolean deletePassword(String username, long value) {
        Request request = new Request(this, CMD_DELETE_PASSWORD);
        // The value is written in decimal and left-padded to 12 characters by HexUtils.padLeft
        // before going into the hex payload.
        request.loadChunks(username + HexUtils.padLeft(String.valueOf(value), 12));
        return bluetooth.enqueue(request);
    }

    /**
     * 删除指纹
     *
     * @param ord
     * @return  true if request has been sent
     */
    public final boolean deleteFingerprint(String username, int ord) {
        // ord must be between 0 and 255 so that it fits in the single byte written by intToHex.
        // Values outside that range return false with nothing sent.
        if (ord < 0 || ord > 255) {
            return false;
        }
        Request request = new Request(this, CMD_DELETE_FINGERPRINT);
        request.loadChunks(username + HexUtils.intToHex(ord));
        return bluetooth.enqueue(request);
    }

    /**
     * 编辑指纹
     *
     * @param ord, date
     * @return  true if request has been sent
     */
    public final boolean editFingerprint(String username, int ord, Date date) {
        if (ord < 0 || ord > 255) {
            return false;
        }
        Request request = new Request(this, CMD_EDIT_FINGERPRINT);
        // Field order is username, one-byte ord, then the new hour-precision date.
        request.loadChunks(username + HexUtils.intToHex(ord) + HOUR_DATE_FORMAT.format(date));
        return bluetooth.enqueue(request);
    }

    /**
     * 添加卡
     *
     * @param card, date
     * @return  true if request has been sent
     */
    public final boolean setCard(String card, Date date) {
        Request request = new Request(this, CMD_SET_CARD);
        // No username here, unlike the other card and fingerprint commands: the card number is
        // followed directly by its hour-precision date.
        request.loadChunks(card + HOUR_DATE_FORMAT.format(date));
        request.setTimeout(4000);
        return bluetooth.enqueue(request);
    }

    /**
     * 删除卡
     *
     * @param username, card
     * @return  true if request has been sent
     */
    public final boolean deleteCard(String username, String card) {
        // A null card becomes "0" padded to eight characters, so a card field of the usual width
        // is still sent.
        card = card == null ? HexUtils.padLeft("0", 8) : card;
        Request request = new Request(this, CMD_DELETE_CARD);
        request.loadChunks(username + card);
        return bluetooth.enqueue(request);
    }

    /**
     * Entry point for every notification from the lock. Plain FF04 frames from a device whose name
     * has the tested prefix are answered at once. Anything else is collected in rawData until a
     * chunk with the 00 prefix ends the message; the message is then parsed as a list if a list
     * window is open, or decrypted as a single command reply. Any exception thrown while parsing,
     * such as an index past the end of a short frame, becomes one onUnknownError call.
     */
    void processEvent(byte[] response) {
        try {
            // From here on, work happens on hex text, and hexToInts turns it back into one int per
            // byte whenever fields need to be read.
            String hex = HexUtils.bytesToHex(response);
            // Both tests must pass. An FF04 frame from a device with another name prefix falls
            // through to the chunk path below.
            if (hex.startsWith("FF04") && bluetooth.gatt.getDevice().getName().startsWith("MWHS")) {
                // Indexes follow the frame layout from buildFrame: 0 and 1 hold the header, 2 and
                // 3 the first two payload bytes, and later fields come after those.
                int[] data = HexUtils.hexToInts(hex);

                // 03 is the second payload byte that unlock() sends, so this branch answers that
                // request.
                if (data[3] == 0x03) {
                    // Removing the pending message stops the unlock timeout from also reporting a
                    // failure through reportFailure.
                    bluetooth.handler.removeMessages(CMD_UNLOCK);
                    // In this format, byte 9 of 0x00 gives onUnlock(1) and 0x01 gives onUnlock(0).
                    // This differs from the encrypted path, where success is reported as 0.
                    switch (data[9]) {
                        case 0x00:
                            listener.onUnlock(1);
                            break;
                        case 0x01:
                            listener.onUnlock(0);
                            break;
                        default:
                            listener.onUnlock(ERR_FAILED);
                    }

                } else if (data[3] == 0x02) {
                    // Matches the queryLockDetails frame. Only two bytes are read, so the lock
                    // number and MAC are sent back as empty strings.
                    bluetooth.handler.removeMessages(CMD_QUERY_LOCK_DETAILS);
                    // flag stays -1 unless byte 4 is 0x00 (flag 1) or 0x01 (flag 0). -1 turns into
                    // an ERR_FAILED result.
                    int flag = -1;
                    float battery_level = 0;
                    if (data[4] == 0x00) {
                        flag = 1;
                    } else if (data[4] == 0x01) {
                        flag = 0;
                    }
                    // Battery level is only 1 or 0 here. It stays 0 for any byte other than 0x00,
                    // including 0x01.
                    if (data[5] == 0x00) {
                        battery_level = 1;
                    }if (data[5] == 0x01) {
                        battery_level = 0;
                    }
                    if (flag == -1) {
                        listener.onQueryLockDetails(ERR_FAILED, null, null, null, null);
                    } else {
                        // A float, rather than a percentage, is passed as the battery level, and
                        // the empty strings stand for the lock number and MAC that this format
                        // does not carry.
                        listener.onQueryLockDetails(0, "", battery_level, "", flag);
                    }
                } else if (data[3] == 0x09) {
                    // Matches setPassword's 0909 frame. The result byte sits at index 8.
                    bluetooth.handler.removeMessages(MSG_PASSWORD);
                    // 0x00 gives 1, 0x01 gives 0, and any other value gives ERR_FAILED. The same
                    // pattern applies to the two branches below.
                    if (data[8] == 0) {
                        listener.onPassword_(1);
                    }else if (data[8] == 0x01) {
                        listener.onPassword_(0);
                    }else {
                        listener.onPassword_(ERR_FAILED);
                    }
                } else if (data[3] == 0x05) {
                    // Matches setPasswordOnce. The result byte is at index 10, two places later
                    // than in the other password replies.
                    bluetooth.handler.removeMessages(MSG_PASSWORD_ONCE);
                    if (data[10] == 0) {
                        listener.onPasswordOnce_(1);
                    }else if (data[10] == 0x01) {
                        listener.onPasswordOnce_(0);
                    }else {
                        listener.onPasswordOnce_(ERR_FAILED);
                    }
                } else if (data[3] == 0x06) {
                    // Matches deletePasswordOnce's frame and reads its result at index 8.
                    bluetooth.handler.removeMessages(MSG_DELETE_PASSWORD_ONCE);
                    if (data[8] == 0) {
                        listener.onDeletePasswordOnce_(1);
                    }else if (data[8] == 0x01) {
                        listener.onDeletePasswordOnce_(0);
                    }else {
                        listener.onDeletePasswordOnce_(ERR_FAILED);
                    }
                }
                // Plain frames never touch rawData, so a partly collected chunked message is left
                // as it was.
                return;
            } else {
                // Each chunk is kept until the one starting with 00 arrives, because the prefix
                // counts down to 00 on the last chunk, as splitBytesToChunks produces it.
                rawData.add(hex);
                // A notification shorter than two hex characters throws here and ends in
                // onUnknownError.
                if ("00".equals(hex.substring(0, 2))) {

                    // The chunks are copied before rawData is cleared, so the parse below works on
                    // its own list while later notifications start a fresh collection.
                    List<String> responses = new ArrayList<String>();
                    responses.addAll(rawData);
                    rawData.clear();

                    // An open list window takes priority: the whole collection goes to the
                    // matching parser, and the window message is removed so the next reply is
                    // handled normally.
                    if (bluetooth.handler.hasMessages(MSG_QUERY_UNLOCK_RECORDS)) {
                        bluetooth.handler.removeMessages(MSG_QUERY_UNLOCK_RECORDS);
                        parseUnlockRecords(responses);
                    } else if (bluetooth.handler.hasMessages(MSG_QUERY_FINGERPRINTS)) {
                        bluetooth.handler.removeMessages(MSG_QUERY_FINGERPRINTS);
                        parseFingerprints(responses);
                    } else if (bluetooth.handler.hasMessages(MSG_QUERY_CARDS)) {
                        bluetooth.handler.removeMessages(MSG_QUERY_CARDS);
                        parseCards(responses);
                    } else {
                        // Outside a list window, only a reply made of exactly one chunk is
                        // handled. A reply with more chunks is dropped without any callback.
                        if (responses.size() == 1) {
                            final String assembledData = responses.get(0);
                            // The first two hex characters are the 00 chunk prefix and stay
                            // unencrypted, so data[0] is 0 and the decrypted bytes start at
                            // data[1].
                            final String begin_hex = assembledData.substring(0, 2);
                            String payload_hex = assembledData.substring(2, assembledData.length());
                            // The payload is decrypted without a key argument; whatever key it
                            // needs comes from the payload bytes inside KeyedStringCodec.
                            int[] data = HexUtils.hexToInts(begin_hex + KeyedStringCodec.decryptToString(HexUtils.hexToBytes(payload_hex)));
                            // The first decrypted byte names the command the reply belongs to, so
                            // it can be matched with the handler message the request left.
                            final int cmd = data[1];
                            // A reply is dispatched only when its request is still pending, which
                            // means it has not already timed out or been answered. The two
                            // fingerprint event codes pass without a pending message.
                            if (bluetooth.handler.hasMessages(cmd) || cmd == CMD_ENROLL_FINGERPRINT || cmd == CMD_FINGERPRINT_PROGRESS) {

                                // Clearing the pending message before calling the listener keeps a
                                // timeout that fires later from reporting a second result for the
                                // same request.
                                bluetooth.handler.removeMessages(cmd);
                                // data[2] is the status byte in every branch below, and data[3]
                                // onward hold extra detail for some commands.
                                if (data[1] == CMD_RESET_DEVICE) {
                                    switch (data[2]) {
                                        case 0x0:
                                            listener.onResetDevice(0);
                                            break;
                                        case 0x1:
                                            listener.onResetDevice(ERR_REJECTED);
                                            break;
                                        case 0x2:
                                            listener.onResetDevice(ERR_REJECTED);
                                            break;
                                        case 0x4:
                                            listener.onResetDevice(ERR_NOT_SUPPORTED);
                                            break;
                                        default:
                                            listener.onResetDevice(ERR_FAILED);
                                            break;
                                    }
                                } else if (data[1] == CMD_UNLOCK) {
                                    switch (data[2]) {
                                        case 0x0:
                                            listener.onUnlock(0);
                                            break;
                                        case 0x4:
                                            listener.onUnlock(ERR_NOT_SUPPORTED);
                                            break;
                                        case 0x5:
                                            listener.onUnlock(ERR_PERMISSION_DENIED);
                                            break;
                                        case 0x6:
                                            listener.onUnlock(ERR_INVALID_PASSWORD);
                                            break;
                                        case 0x7:
                                            listener.onUnlock(ERR_INVALID_CARD);
                                            break;
                                        case 0x12:
                                            listener.onUnlock(ERR_FULL);
                                            break;
                                        case 0x13:
                                            listener.onUnlock(ERR_DUPLICATE);
                                            break;
                                        case 0x14:
                                            listener.onUnlock(ERR_OUT_OF_TIME);
                                            break;
                                        case 0x15:
                                            listener.onUnlock(ERR_EXPIRED);
                                            break;
                                        default:
                                            listener.onUnlock(ERR_FAILED);
                                            break;
                                    }
                                } else if (data[1] == CMD_SET_ADMIN) {
                                    switch (data[2]) {
                                        case 0x0:
                                            listener.onSetAdmin(0);
                                            break;
                                        case 0x1:
                                            listener.onSetAdmin(ERR_REJECTED);
                                            break;
                                        case 0x2:
                                            listener.onSetAdmin(ERR_REJECTED);
                                            break;
                                        case 0x3:
                                            listener.onSetAdmin(ERR_NO_ADMIN);
                                            break;
                                        default:
                                            listener.onSetAdmin(ERR_FAILED);
                                            break;
                                    }
                                } else if (data[1] == CMD_SET_TIME) {
                                    switch (data[2]) {
                                        case 0x0:
                                            listener.onSetTime(0);
                                            break;
                                        case 0x1:
                                            listener.onSetTime(ERR_REJECTED);
                                            break;
                                        case 0x3:
                                            listener.onSetTime(ERR_REJECTED);
                                            break;
                                        case 0x4:
                                            listener.onSetTime(ERR_NOT_SUPPORTED);
                                            break;
                                        default:
                                            listener.onSetTime(ERR_FAILED);
                                            break;
                                    }
                                } else if (data[1] == CMD_SET_DYNAMIC_PASSWORD) {
                                    switch (data[2]) {
                                        case 0x0:
                                            listener.onSetDynPassword(0);
                                            break;
                                        case 0x4:
                                            listener.onSetDynPassword(ERR_NOT_SUPPORTED);
                                            break;
                                        case 0x9:
                                            listener.onSetDynPassword(ERR_REJECTED);
                                            break;
                                        default:
                                            listener.onSetDynPassword(ERR_FAILED);
                                            break;
                                    }
                                } else if (data[1] == CMD_SET_FINGERPRINT) {
                                    switch (data[2]) {
                                        case 0x0:
                                            listener.onSetFingerprint(0, null);
                                            break;
                                        // When the status is 1, detail byte 3 separates an illegal
                                        // fingerprint id (1) from a plain rejection (anything
                                        // else).
                                        case 0x1:
                                            if (data[3] == 1) {
                                                listener.onSetFingerprint(ERR_ILLEGAL_ID, null);
                                            } else {
                                                listener.onSetFingerprint(ERR_REJECTED, null);
                                            }
                                            break;
                                        case 0x2:
                                            listener.onSetFingerprint(ERR_REJECTED, null);
                                            break;
                                        case 0x4:
                                            listener.onSetFingerprint(ERR_NOT_SUPPORTED, null);
                                            break;
                                        default:
                                            listener.onSetFingerprint(ERR_FAILED, null);
                                            break;
                                    }
                                } else if (data[1] == CMD_SET_CARD) {
                                    switch (data[2]) {
                                        case 0x0:
                                            // A card is read only when detail byte 3 is 0; any
                                            // other detail with status 0 is treated as rejected.
                                            if (data[3] == 0) {
                                                // The card number is bytes 4 to 7, joined as eight
                                                // hex characters.
                                                StringBuilder card_sb = new StringBuilder();
                                                card_sb.append(HexUtils.intToHex(data[4]))
                                                        .append(HexUtils.intToHex(data[5]))
                                                        .append(HexUtils.intToHex(data[6]))
                                                        .append(HexUtils.intToHex(data[7]));

                                                // Bytes 8 to 11 are kept as raw hex text for the
                                                // card date, with no date parsing.
                                                StringBuilder date_sb = new StringBuilder();
                                                date_sb.append(HexUtils.intToHex(data[8]))
                                                        .append(HexUtils.intToHex(data[9]))
                                                        .append(HexUtils.intToHex(data[10]))
                                                        .append(HexUtils.intToHex(data[11]));

                                                Card card = new Card();
                                                card.setCardNo(card_sb.toString());
                                                card.setDate(date_sb.toString());

                                                listener.onSetCard(0, null);
                                                listener.onSetCard(1, card);
                                            } else {
                                                listener.onSetCard(ERR_REJECTED, null);
                                            }
                                            break;
                                        // With status 1, detail 1 still carries a card, reported
                                        // with code 2. Detail 2 becomes ERR_CARD_DUPLICATE, and
                                        // anything else becomes rejected.
                                        case 0x1:
                                            if (data[3] == 1) {
                                                StringBuilder card_sb = new StringBuilder();
                                                card_sb.append(HexUtils.intToHex(data[4]))
                                                        .append(HexUtils.intToHex(data[5]))
                                                        .append(HexUtils.intToHex(data[6]))
                                                        .append(HexUtils.intToHex(data[7]));

                                                StringBuilder date_sb = new StringBuilder();
                                                date_sb.append(HexUtils.intToHex(data[8]))
                                                        .append(HexUtils.intToHex(data[9]))
                                                        .append(HexUtils.intToHex(data[10]))
                                                        .append(HexUtils.intToHex(data[11]));

                                                Card card = new Card();
                                                card.setCardNo(card_sb.toString());
                                                card.setDate(date_sb.toString());

                                                listener.onSetCard(0, null);
                                                listener.onSetCard(2, card);
                                            } else if (data[3] == 2) {
                                                listener.onSetCard(ERR_CARD_DUPLICATE, null);
                                            } else if (data[3] == 3) {
                                                listener.onSetCard(ERR_REJECTED, null);
                                            } else {
                                                listener.onSetCard(ERR_REJECTED, null);
                                            }
                                            break;
                                        case 0x2:
                                            listener.onSetCard(ERR_REJECTED, null);
                                            break;
                                        case 0x4:
                                            listener.onSetCard(ERR_NOT_SUPPORTED, null);
                                            break;
                                        default:
                                            listener.onSetCard(ERR_FAILED, null);
                                            break;
                                    }
                                } else if (data[1] == CMD_SET_ADMIN_PASSWORD) {
                                    switch (data[2]) {
                                        case 0x0:
                                            listener.onSetAdminPassword(0);
                                            break;
                                        case 0x4:
                                            listener.onSetAdminPassword(ERR_NOT_SUPPORTED);
                                            break;
                                        default:
                                            listener.onSetAdminPassword(ERR_FAILED);
                                            break;
                                    }
                                } else if (data[1] == CMD_EDIT_FINGERPRINT) {
                                    switch (data[2]) {
                                        case 0x0:
                                            listener.onEditFingerprint(0);
                                            break;
                                        case 0x1:
                                            if (data[3] == 1) {
                                                listener.onEditFingerprint(ERR_FINGERPRINT_FULL);
                                            } else if (data[3] == 2) {
                                                listener.onEditFingerprint(ERR_REJECTED);
                                            } else {
                                                listener.onEditFingerprint(ERR_REJECTED);
                                            }
                                            break;
                                        case 0x2:
                                            listener.onEditFingerprint(ERR_REJECTED);
                                            break;
                                        case 0x4:
                                            listener.onEditFingerprint(ERR_NOT_SUPPORTED);
                                            break;
                                        default:
                                            listener.onEditFingerprint(ERR_FAILED);
                                            break;
                                    }
                                } else if (data[1] == CMD_DELETE_RECORD) {
                                    switch (data[2]) {
                                        case 0x0:
                                            listener.onDeleteRecord(0);
                                            break;
                                        case 0x1:
                                            listener.onDeleteRecord(ERR_REJECTED);
                                            break;
                                        case 0x2:
                                            listener.onDeleteRecord(ERR_REJECTED);
                                            break;
                                        case 0x4:
                                            listener.onDeleteRecord(ERR_NOT_SUPPORTED);
                                            break;
                                        default:
                                            listener.onDeleteRecord(ERR_FAILED);
                                            break;
                                    }
                                } else if (data[1] == CMD_DELETE_FINGERPRINT) {
                                    switch (data[2]) {
                                        case 0x0:
                                            listener.onDeleteFingerprint(0);
                                            break;
                                        case 0x1:
                                            listener.onDeleteFingerprint(ERR_REJECTED);
                                            break;
                                        case 0x2:
                                            listener.onDeleteFingerprint(ERR_REJECTED);
                                            break;
                                        case 0x4:
                                            listener.onDeleteFingerprint(ERR_NOT_SUPPORTED);
                                            break;
                                        default:
                                            listener.onDeleteFingerprint(ERR_FAILED);
                                            break;
                                    }
                                } else if (data[1] == CMD_DELETE_CARD) {
                                    switch (data[2]) {
                                        case 0x0:
                                            listener.onDeleteCard(0);
                                            break;
                                        case 0x1:
                                            if (data[3] == 1) {
                                                listener.onDeleteCard(ERR_CARD_ILLEGAL);
                                            } else {
                                                listener.onDeleteCard(ERR_REJECTED);
                                            }
                                            break;
                                        case 0x2:
                                            listener.onDeleteCard(ERR_REJECTED);
                                            break;
                                        case 0x4:
                                            listener.onDeleteCard(ERR_NOT_SUPPORTED);
                                            break;
                                        default:
                                            listener.onDeleteCard(ERR_FAILED);
                                            break;
                                    }
                                } else if (data[1] == CMD_DELETE_PASSWORD) {
                                    switch (data[2]) {
                                        case 0x0:
                                            listener.onDeletePassword(0);
                                            break;
                                        case 0x1:
                                            listener.onDeletePassword(ERR_REJECTED);
                                            break;
                                        case 0x2:
                                            listener.onDeletePassword(ERR_REJECTED);
                                            break;
                                        case 0x4:
                                            listener.onDeletePassword(ERR_NOT_SUPPORTED);
                                            break;
                                        default:
                                            listener.onDeletePassword(ERR_FAILED);
                                            break;
                                    }
                                } else if (data[1] == CMD_QUERY_SETTINGS) {
                                    // The second argument is true only when the status byte is
                                    // exactly 0x0a; any other value gives false, still with result
                                    // 0.
                                    listener.onQuerySet(0, data[2] == 0x0a);
                                } else if (data[1] == CMD_QUERY_LOCK_DETAILS) {
                                    // Only statuses 0x00, 0x01 and 0xf0 carry details. They map to
                                    // flag 0, 1 and 2 in that order.
                                    switch (data[2]) {
                                        case 0x00:
                                        case 0x01:
                                        case 0xf0:
                                            int flag;
                                            switch (data[2]) {
                                                case 0x00:
                                                    flag = 0;
                                                    break;
                                                case 0x01:
                                                    flag = 1;
                                                    break;
                                                case 0xf0:
                                                    flag = 2;
                                                    break;
                                                default:
                                                    flag = -1;
                                                    break;
                                            }

                                            // The lock number is bytes 3 to 5, which gives six hex
                                            // characters.
                                            StringBuilder lock_number = new StringBuilder();
                                            lock_number.append(HexUtils.intToHex(data[3]))
                                                    .append(HexUtils.intToHex(data[4]))
                                                    .append(HexUtils.intToHex(data[5]));

                                            // The raw byte is divided by ten. A byte of 0x24 (36)
                                            // gives a level of 3.6.
                                            float battery_level = data[6] / 10.0F;

                                            // Bytes 7 to 12 are joined into twelve hex characters
                                            // with no separators.
                                            StringBuilder mac = new StringBuilder();
                                            mac.append(HexUtils.intToHex(data[7]))
                                                    .append(HexUtils.intToHex(data[8]))
                                                    .append(HexUtils.intToHex(data[9]))
                                                    .append(HexUtils.intToHex(data[10]))
                                                    .append(HexUtils.intToHex(data[11]))
                                                    .append(HexUtils.intToHex(data[12]));

                                            listener.onQueryLockDetails(0, lock_number.toString(),
                                                    battery_level, mac.toString(), flag);
                                            break;
                                        case 0x04:
                                            listener.onQueryLockDetails(ERR_NOT_SUPPORTED, null, null, null, null);
                                            break;
                                        default:
                                            listener.onQueryLockDetails(ERR_FAILED, null, null, null, null);
                                            break;
                                    }
                                } else if (data[1] == CMD_QUERY_UNLOCK_RECORDS) {
                                    switch (data[2]) {
                                        case 0x0:
                                            // Queuing this message is what makes later chunks
                                            // count as list data: the parsers run only while it is
                                            // still queued.
                                            bluetooth.handler.sendEmptyMessageDelayed(MSG_QUERY_UNLOCK_RECORDS, 5000);
                                            listener.onQueryUnlockRecord(0, null);
                                            break;
                                        case 0x1:
                                            listener.onQueryUnlockRecord(ERR_REJECTED, null);
                                            break;
                                        case 0x2:
                                            listener.onQueryUnlockRecord(ERR_REJECTED, null);
                                            break;
                                        // Status 3 means there are no records. The caller gets
                                        // result 0 and then an empty list with code 1, and no
                                        // window is opened.
                                        case 0x3:
                                            listener.onQueryUnlockRecord(0, null);
                                            listener.onQueryUnlockRecord(1, new ArrayList<UnlockRecord>());
                                            break;
                                        case 0x4:
                                            listener.onQueryUnlockRecord(ERR_NOT_SUPPORTED, null);
                                            break;
                                        default:
                                            listener.onQueryUnlockRecord(ERR_FAILED, null);
                                            break;
                                    }

                                } else if (data[1] == CMD_QUERY_FINGERPRINTS) {
                                    switch (data[2]) {
                                        case 0x0:
                                            bluetooth.handler.sendEmptyMessageDelayed(MSG_QUERY_FINGERPRINTS, 5000);
                                            listener.onQueryFingerprint(0, null);
                                            break;
                                        case 0x1:
                                            listener.onQueryFingerprint(ERR_REJECTED, null);
                                            break;
                                        case 0x2:
                                            listener.onQueryFingerprint(ERR_REJECTED, null);
                                            break;
                                        case 0x3:
                                            listener.onQueryFingerprint(0, null);
                                            listener.onQueryFingerprint(1, new ArrayList<Fingerprint>());
                                            break;
                                        case 0x4:
                                            listener.onQueryFingerprint(ERR_NOT_SUPPORTED, null);
                                            break;
                                        default:
                                            listener.onQueryFingerprint(ERR_FAILED, null);
                                            break;
                                    }

                                } else if (data[1] == CMD_QUERY_CARDS) {
                                    switch (data[2]) {
                                        case 0x0:
                                            bluetooth.handler.sendEmptyMessageDelayed(MSG_QUERY_CARDS, 5000);
                                            listener.onQueryCard(0, null);
                                            break;
                                        case 0x1:
                                            listener.onQueryCard(ERR_REJECTED, null);
                                            break;
                                        case 0x2:
                                            listener.onQueryCard(ERR_REJECTED, null);
                                            break;
                                        case 0x3:
                                            listener.onQueryCard(0, null);
                                            listener.onQueryCard(1, new ArrayList<Card>());
                                            break;
                                        case 0x4:
                                            listener.onQueryCard(ERR_NOT_SUPPORTED, null);
                                            break;
                                        default:
                                            listener.onQueryCard(ERR_FAILED, null);
                                            break;
                                    }

                                } else if (data[1] == CMD_FINGERPRINT_PROGRESS) {
                                    switch (data[2]) {
                                        case 0x0:
                                            listener.onProgressFingerprint(0, true, data[3]);
                                            break;
                                        case 0x1:
                                            listener.onProgressFingerprint(0, false, data[3]);
                                            break;
                                        default:
                                            listener.onProgressFingerprint(ERR_FAILED, false, -1);
                                            break;
                                    }
                                } else if (data[1] == CMD_ENROLL_FINGERPRINT) {
                                    switch (data[2]) {
                                        case 0x0:

                                            StringBuilder date_sb = new StringBuilder();
                                            date_sb.append(HexUtils.intToHex(data[4]))
                                                    .append(HexUtils.intToHex(data[5]))
                                                    .append(HexUtils.intToHex(data[6]))
                                                    .append(HexUtils.intToHex(data[7]));


                                            Fingerprint fingerprint = new Fingerprint();

                                            fingerprint.setId(data[3]);
                                            fingerprint.setDate(date_sb.toString());

                                            // Code 1 separates this completed fingerprint from the
                                            // earlier onSetFingerprint(0, null) that acknowledged
                                            // the request.
                                            listener.onSetFingerprint(1, fingerprint);
                                            break;
                                        case 0x1:
                                            listener.onSetFingerprint(ERR_REJECTED, null);
                                            break;
                                        case 0x2:
                                            listener.onSetFingerprint(ERR_FINGERPRINT_DUPLICATE, null);
                                            break;
                                        default:
                                            listener.onSetFingerprint(ERR_FAILED, null);
                                            break;
                                    }
                                }
                            }

                        }


                    }

                } else if (!bluetooth.handler.hasMessages(MSG_QUERY_UNLOCK_RECORDS)
                        && !bluetooth.handler.hasMessages(MSG_QUERY_FINGERPRINTS)
                        && !bluetooth.handler.hasMessages(MSG_QUERY_CARDS)) {
                    // a partial chunk with no list query pending is discarded
                    rawData.clear();
                }
            }
        } catch (Exception e) {
            // A single catch covers both paths. A malformed frame, a failed decryption or a
            // listener exception produces one onUnknownError, and rawData keeps whatever it held
            // before the failure.
            listener.onUnknownError();
        }


    }

    /**
     * Runs the chunk half of processEvent for a hex string that has already been converted: it
     * collects chunks, then hands a finished message to a list parser or to the single-reply
     * dispatch. It has no try block, so exceptions reach its caller.
     */
    private void processFrame(String hex) {
        // Chunks build up in the same shared rawData list that processEvent uses.
        rawData.add(hex);
        if ("00".equals(hex.substring(0, 2))) {

            List<String> responses = new ArrayList<String>();
            responses.addAll(rawData);
            rawData.clear();

            // The list windows are checked in a fixed order: records, then fingerprints, then
            // cards.
            if (bluetooth.handler.hasMessages(MSG_QUERY_UNLOCK_RECORDS)) {
                bluetooth.handler.removeMessages(MSG_QUERY_UNLOCK_RECORDS);
                parseUnlockRecords(responses);
            } else if (bluetooth.handler.hasMessages(MSG_QUERY_FINGERPRINTS)) {
                bluetooth.handler.removeMessages(MSG_QUERY_FINGERPRINTS);
                parseFingerprints(responses);
            } else if (bluetooth.handler.hasMessages(MSG_QUERY_CARDS)) {
                bluetooth.handler.removeMessages(MSG_QUERY_CARDS);
                parseCards(responses);
            } else {
                // Messages of more than one chunk outside a list window produce no callback.
                if (responses.size() == 1) {
                    final String assembledData = responses.get(0);
                    final String begin_hex = assembledData.substring(0, 2);
                    String payload_hex = assembledData.substring(2, assembledData.length());
                    // The 00 prefix is kept in plain text and only the rest is decrypted, so
                    // command and status end up at indexes 1 and 2.
                    int[] data = HexUtils.hexToInts(begin_hex + KeyedStringCodec.decryptToString(HexUtils.hexToBytes(payload_hex)));
                    final int cmd = data[1];
                    // Fingerprint progress and enroll events pass without a pending message,
                    // because nothing is enqueued for them.
                    if (bluetooth.handler.hasMessages(cmd) || cmd == CMD_ENROLL_FINGERPRINT || cmd == CMD_FINGERPRINT_PROGRESS) {

                        bluetooth.handler.removeMessages(cmd);
                        if (data[1] == CMD_RESET_DEVICE) {
                            switch (data[2]) {
                                case 0x0:
                                    listener.onResetDevice(0);
                                    break;
                                case 0x1:
                                    listener.onResetDevice(ERR_REJECTED);
                                    break;
                                case 0x2:
                                    listener.onResetDevice(ERR_REJECTED);
                                    break;
                                case 0x4:
                                    listener.onResetDevice(ERR_NOT_SUPPORTED);
                                    break;
                                default:
                                    listener.onResetDevice(ERR_FAILED);
                                    break;
                            }
                        } else if (data[1] == CMD_UNLOCK) {
                            switch (data[2]) {
                                case 0x0:
                                    listener.onUnlock(0);
                                    break;
                                case 0x4:
                                    listener.onUnlock(ERR_NOT_SUPPORTED);
                                    break;
                                case 0x5:
                                    listener.onUnlock(ERR_PERMISSION_DENIED);
                                    break;
                                case 0x6:
                                    listener.onUnlock(ERR_INVALID_PASSWORD);
                                    break;
                                case 0x7:
                                    listener.onUnlock(ERR_INVALID_CARD);
                                    break;
                                case 0x12:
                                    listener.onUnlock(ERR_FULL);
                                    break;
                                case 0x13:
                                    listener.onUnlock(ERR_DUPLICATE);
                                    break;
                                case 0x14:
                                    listener.onUnlock(ERR_OUT_OF_TIME);
                                    break;
                                case 0x15:
                                    listener.onUnlock(ERR_EXPIRED);
                                    break;
                                default:
                                    listener.onUnlock(ERR_FAILED);
                                    break;
                            }
                        } else if (data[1] == CMD_SET_ADMIN) {
                            switch (data[2]) {
                                case 0x0:
                                    listener.onSetAdmin(0);
                                    break;
                                case 0x1:
                                    listener.onSetAdmin(ERR_REJECTED);
                                    break;
                                case 0x2:
                                    listener.onSetAdmin(ERR_REJECTED);
                                    break;
                                case 0x3:
                                    listener.onSetAdmin(ERR_NO_ADMIN);
                                    break;
                                default:
                                    listener.onSetAdmin(ERR_FAILED);
                                    break;
                            }
                        } else if (data[1] == CMD_SET_TIME) {
                            switch (data[2]) {
                                case 0x0:
                                    listener.onSetTime(0);
                                    break;
                                case 0x1:
                                    listener.onSetTime(ERR_REJECTED);
                                    break;
                                case 0x3:
                                    listener.onSetTime(ERR_REJECTED);
                                    break;
                                case 0x4:
                                    listener.onSetTime(ERR_NOT_SUPPORTED);
                                    break;
                                default:
                                    listener.onSetTime(ERR_FAILED);
                                    break;
                            }
                        } else if (data[1] == CMD_SET_DYNAMIC_PASSWORD) {
                            switch (data[2]) {
                                case 0x0:
                                    listener.onSetDynPassword(0);
                                    break;
                                case 0x4:
                                    listener.onSetDynPassword(ERR_NOT_SUPPORTED);
                                    break;
                                case 0x9:
                                    listener.onSetDynPassword(ERR_REJECTED);
                                    break;
                                default:
                                    listener.onSetDynPassword(ERR_FAILED);
                                    break;
                            }
                        } else if (data[1] == CMD_SET_FINGERPRINT) {
                            switch (data[2]) {
                                case 0x0:
                                    listener.onSetFingerprint(0, null);
                                    break;
                                case 0x1:
                                    if (data[3] == 1) {
                                        listener.onSetFingerprint(ERR_ILLEGAL_ID, null);
                                    } else {
                                        listener.onSetFingerprint(ERR_REJECTED, null);
                                    }
                                    break;
                                case 0x2:
                                    listener.onSetFingerprint(ERR_REJECTED, null);
                                    break;
                                case 0x4:
                                    listener.onSetFingerprint(ERR_NOT_SUPPORTED, null);
                                    break;
                                default:
                                    listener.onSetFingerprint(ERR_FAILED, null);
                                    break;
                            }
                        } else if (data[1] == CMD_SET_CARD) {
                            switch (data[2]) {
                                case 0x0:
                                    if (data[3] == 0) {
                                        StringBuilder card_sb = new StringBuilder();
                                        card_sb.append(HexUtils.intToHex(data[4]))
                                                .append(HexUtils.intToHex(data[5]))
                                                .append(HexUtils.intToHex(data[6]))
                                                .append(HexUtils.intToHex(data[7]));

                                        StringBuilder date_sb = new StringBuilder();
                                        date_sb.append(HexUtils.intToHex(data[8]))
                                                .append(HexUtils.intToHex(data[9]))
                                                .append(HexUtils.intToHex(data[10]))
                                                .append(HexUtils.intToHex(data[11]));

                                        Card card = new Card();
                                        card.setCardNo(card_sb.toString());
                                        card.setDate(date_sb.toString());

                                        listener.onSetCard(0, null);
                                        listener.onSetCard(1, card);
                                    } else {
                                        listener.onSetCard(ERR_REJECTED, null);
                                    }
                                    break;
                                case 0x1:
                                    if (data[3] == 1) {
                                        StringBuilder card_sb = new StringBuilder();
                                        card_sb.append(HexUtils.intToHex(data[4]))
                                                .append(HexUtils.intToHex(data[5]))
                                                .append(HexUtils.intToHex(data[6]))
                                                .append(HexUtils.intToHex(data[7]));

                                        StringBuilder date_sb = new StringBuilder();
                                        date_sb.append(HexUtils.intToHex(data[8]))
                                                .append(HexUtils.intToHex(data[9]))
                                                .append(HexUtils.intToHex(data[10]))
                                                .append(HexUtils.intToHex(data[11]));

                                        Card card = new Card();
                                        card.setCardNo(card_sb.toString());
                                        card.setDate(date_sb.toString());

                                        listener.onSetCard(0, null);
                                        listener.onSetCard(2, card);
                                    } else if (data[3] == 2) {
                                        listener.onSetCard(ERR_CARD_DUPLICATE, null);
                                    } else if (data[3] == 3) {
                                        listener.onSetCard(ERR_REJECTED, null);
                                    } else {
                                        listener.onSetCard(ERR_REJECTED, null);
                                    }
                                    break;
                                case 0x2:
                                    listener.onSetCard(ERR_REJECTED, null);
                                    break;
                                case 0x4:
                                    listener.onSetCard(ERR_NOT_SUPPORTED, null);
                                    break;
                                default:
                                    listener.onSetCard(ERR_FAILED, null);
                                    break;
                            }
                        } else if (data[1] == CMD_SET_ADMIN_PASSWORD) {
                            switch (data[2]) {
                                case 0x0:
                                    listener.onSetAdminPassword(0);
                                    break;
                                case 0x4:
                                    listener.onSetAdminPassword(ERR_NOT_SUPPORTED);
                                    break;
                                default:
                                    listener.onSetAdminPassword(ERR_FAILED);
                                    break;
                            }
                        } else if (data[1] == CMD_EDIT_FINGERPRINT) {
                            switch (data[2]) {
                                case 0x0:
                                    listener.onEditFingerprint(0);
                                    break;
                                case 0x1:
                                    if (data[3] == 1) {
                                        listener.onEditFingerprint(ERR_FINGERPRINT_FULL);
                                    } else if (data[3] == 2) {
                                        listener.onEditFingerprint(ERR_REJECTED);
                                    } else {
                                        listener.onEditFingerprint(ERR_REJECTED);
                                    }
                                    break;
                                case 0x2:
                                    listener.onEditFingerprint(ERR_REJECTED);
                                    break;
                                case 0x4:
                                    listener.onEditFingerprint(ERR_NOT_SUPPORTED);
                                    break;
                                default:
                                    listener.onEditFingerprint(ERR_FAILED);
                                    break;
                            }
                        } else if (data[1] == CMD_DELETE_RECORD) {
                            switch (data[2]) {
                                case 0x0:
                                    listener.onDeleteRecord(0);
                                    break;
                                case 0x1:
                                    listener.onDeleteRecord(ERR_REJECTED);
                                    break;
                                case 0x2:
                                    listener.onDeleteRecord(ERR_REJECTED);
                                    break;
                                case 0x4:
                                    listener.onDeleteRecord(ERR_NOT_SUPPORTED);
                                    break;
                                default:
                                    listener.onDeleteRecord(ERR_FAILED);
                                    break;
                            }
                        } else if (data[1] == CMD_DELETE_FINGERPRINT) {
                            switch (data[2]) {
                                case 0x0:
                                    listener.onDeleteFingerprint(0);
                                    break;
                                case 0x1:
                                    listener.onDeleteFingerprint(ERR_REJECTED);
                                    break;
                                case 0x2:
                                    listener.onDeleteFingerprint(ERR_REJECTED);
                                    break;
                                case 0x4:
                                    listener.onDeleteFingerprint(ERR_NOT_SUPPORTED);
                                    break;
                                default:
                                    listener.onDeleteFingerprint(ERR_FAILED);
                                    break;
                            }
                        } else if (data[1] == CMD_DELETE_CARD) {
                            switch (data[2]) {
                                case 0x0:
                                    listener.onDeleteCard(0);
                                    break;
                                case 0x1:
                                    if (data[3] == 1) {
                                        listener.onDeleteCard(ERR_CARD_ILLEGAL);
                                    } else {
                                        listener.onDeleteCard(ERR_REJECTED);
                                    }
                                    break;
                                case 0x2:
                                    listener.onDeleteCard(ERR_REJECTED);
                                    break;
                                case 0x4:
                                    listener.onDeleteCard(ERR_NOT_SUPPORTED);
                                    break;
                                default:
                                    listener.onDeleteCard(ERR_FAILED);
                                    break;
                            }
                        } else if (data[1] == CMD_DELETE_PASSWORD) {
                            switch (data[2]) {
                                case 0x0:
                                    listener.onDeletePassword(0);
                                    break;
                                case 0x1:
                                    listener.onDeletePassword(ERR_REJECTED);
                                    break;
                                case 0x2:
                                    listener.onDeletePassword(ERR_REJECTED);
                                    break;
                                case 0x4:
                                    listener.onDeletePassword(ERR_NOT_SUPPORTED);
                                    break;
                                default:
                                    listener.onDeletePassword(ERR_FAILED);
                                    break;
                            }
                        } else if (data[1] == CMD_QUERY_SETTINGS) {
                            listener.onQuerySet(0, data[2] == 0x0a);
                        } else if (data[1] == CMD_QUERY_LOCK_DETAILS) {
                            switch (data[2]) {
                                case 0x00:
                                case 0x01:
                                case 0xf0:
                                    int flag;
                                    switch (data[2]) {
                                        case 0x00:
                                            flag = 0;
                                            break;
                                        case 0x01:
                                            flag = 1;
                                            break;
                                        case 0xf0:
                                            flag = 2;
                                            break;
                                        default:
                                            flag = -1;
                                            break;
                                    }

                                    StringBuilder lock_number = new StringBuilder();
                                    lock_number.append(HexUtils.intToHex(data[3]))
                                            .append(HexUtils.intToHex(data[4]))
                                            .append(HexUtils.intToHex(data[5]));

                                    float battery_level = data[6] / 10.0F;

                                    StringBuilder mac = new StringBuilder();
                                    mac.append(HexUtils.intToHex(data[7]))
                                            .append(HexUtils.intToHex(data[8]))
                                            .append(HexUtils.intToHex(data[9]))
                                            .append(HexUtils.intToHex(data[10]))
                                            .append(HexUtils.intToHex(data[11]))
                                            .append(HexUtils.intToHex(data[12]));

                                    listener.onQueryLockDetails(0, lock_number.toString(),
                                            battery_level, mac.toString(), flag);
                                    break;
                                case 0x04:
                                    listener.onQueryLockDetails(ERR_NOT_SUPPORTED, null, null, null, null);
                                    break;
                                default:
                                    listener.onQueryLockDetails(ERR_FAILED, null, null, null, null);
                                    break;
                            }
                        } else if (data[1] == CMD_QUERY_UNLOCK_RECORDS) {
                            switch (data[2]) {
                                case 0x0:
                                    bluetooth.handler.sendEmptyMessageDelayed(MSG_QUERY_UNLOCK_RECORDS, 5000);
                                    listener.onQueryUnlockRecord(0, null);
                                    break;
                                case 0x1:
                                    listener.onQueryUnlockRecord(ERR_REJECTED, null);
                                    break;
                                case 0x2:
                                    listener.onQueryUnlockRecord(ERR_REJECTED, null);
                                    break;
                                case 0x3:
                                    listener.onQueryUnlockRecord(0, null);
                                    listener.onQueryUnlockRecord(1, new ArrayList<UnlockRecord>());
                                    break;
                                case 0x4:
                                    listener.onQueryUnlockRecord(ERR_NOT_SUPPORTED, null);
                                    break;
                                default:
                                    listener.onQueryUnlockRecord(ERR_FAILED, null);
                                    break;
                            }

                        } else if (data[1] == CMD_QUERY_FINGERPRINTS) {
                            switch (data[2]) {
                                case 0x0:
                                    bluetooth.handler.sendEmptyMessageDelayed(MSG_QUERY_FINGERPRINTS, 5000);
                                    listener.onQueryFingerprint(0, null);
                                    break;
                                case 0x1:
                                    listener.onQueryFingerprint(ERR_REJECTED, null);
                                    break;
                                case 0x2:
                                    listener.onQueryFingerprint(ERR_REJECTED, null);
                                    break;
                                case 0x3:
                                    listener.onQueryFingerprint(0, null);
                                    listener.onQueryFingerprint(1, new ArrayList<Fingerprint>());
                                    break;
                                case 0x4:
                                    listener.onQueryFingerprint(ERR_NOT_SUPPORTED, null);
                                    break;
                                default:
                                    listener.onQueryFingerprint(ERR_FAILED, null);
                                    break;
                            }

                        } else if (data[1] == CMD_QUERY_CARDS) {
                            switch (data[2]) {
                                case 0x0:
                                    bluetooth.handler.sendEmptyMessageDelayed(MSG_QUERY_CARDS, 5000);
                                    listener.onQueryCard(0, null);
                                    break;
                                case 0x1:
                                    listener.onQueryCard(ERR_REJECTED, null);
                                    break;
                                case 0x2:
                                    listener.onQueryCard(ERR_REJECTED, null);
                                    break;
                                case 0x3:
                                    listener.onQueryCard(0, null);
                                    listener.onQueryCard(1, new ArrayList<Card>());
                                    break;
                                case 0x4:
                                    listener.onQueryCard(ERR_NOT_SUPPORTED, null);
                                    break;
                                default:
                                    listener.onQueryCard(ERR_FAILED, null);
                                    break;
                            }

                        } else if (data[1] == CMD_FINGERPRINT_PROGRESS) {
                            switch (data[2]) {
                                case 0x0:
                                    listener.onProgressFingerprint(0, true, data[3]);
                                    break;
                                case 0x1:
                                    listener.onProgressFingerprint(0, false, data[3]);
                                    break;
                                default:
                                    listener.onProgressFingerprint(ERR_FAILED, false, -1);
                                    break;
                            }
                        } else if (data[1] == CMD_ENROLL_FINGERPRINT) {
                            switch (data[2]) {
                                case 0x0:

                                    StringBuilder date_sb = new StringBuilder();
                                    date_sb.append(HexUtils.intToHex(data[4]))
                                            .append(HexUtils.intToHex(data[5]))
                                            .append(HexUtils.intToHex(data[6]))
                                            .append(HexUtils.intToHex(data[7]));


                                    Fingerprint fingerprint = new Fingerprint();

                                    fingerprint.setId(data[3]);
                                    fingerprint.setDate(date_sb.toString());

                                    listener.onSetFingerprint(1, fingerprint);
                                    break;
                                case 0x1:
                                    listener.onSetFingerprint(ERR_REJECTED, null);
                                    break;
                                case 0x2:
                                    listener.onSetFingerprint(ERR_FINGERPRINT_DUPLICATE, null);
                                    break;
                                default:
                                    listener.onSetFingerprint(ERR_FAILED, null);
                                    break;
                            }
                        }
                    }

                }


            }

        } else if (!bluetooth.handler.hasMessages(MSG_QUERY_UNLOCK_RECORDS)
                && !bluetooth.handler.hasMessages(MSG_QUERY_FINGERPRINTS)
                && !bluetooth.handler.hasMessages(MSG_QUERY_CARDS)) {
            // a partial chunk with no list query pending is discarded
            rawData.clear();
        }
    }

    /**
     * Handles an already split plain FF04 frame, choosing the reply by byte 3. Each branch clears
     * the matching pending message and calls the listener with 1 or 0 for the result byte values
     * 0x00 or 0x01, or ERR_FAILED for others.
     */
    private void handleDeviceStatus(int[] data) {
        // 03 at index 3 marks the unlock reply; the result is read from byte 9.
        if (data[3] == 0x03) {
            bluetooth.handler.removeMessages(CMD_UNLOCK);
            switch (data[9]) {
                case 0x00:
                    listener.onUnlock(1);
                    break;
                case 0x01:
                    listener.onUnlock(0);
                    break;
                default:
                    listener.onUnlock(ERR_FAILED);
            }
            // Each branch returns once its reply is handled, so at most one callback is made per
            // frame.
            return;
        } else if (data[3] == 0x02) {
            // Only byte 4 (the flag) and byte 5 (a battery level of 1 or 0) are read from this
            // short details reply.
            bluetooth.handler.removeMessages(CMD_QUERY_LOCK_DETAILS);
            int flag = -1;
            float battery_level = 0;
            if (data[4] == 0x00) {
                flag = 1;
            } else if (data[4] == 0x01) {
                flag = 0;
            }
            if (data[5] == 0x00) {
                battery_level = 1;
            }if (data[5] == 0x01) {
                battery_level = 0;
            }
            if (flag == -1) {
                listener.onQueryLockDetails(ERR_FAILED, null, null, null, null);
            } else {
                listener.onQueryLockDetails(0, "", battery_level, "", flag);
            }
            return;
        } else if (data[3] == 0x09) {
            // The password reply keeps its result at byte 8.
            bluetooth.handler.removeMessages(MSG_PASSWORD);
            if (data[8] == 0) {
                listener.onPassword_(1);
            }else if (data[8] == 0x01) {
                listener.onPassword_(0);
            }else {
                listener.onPassword_(ERR_FAILED);
            }
            return;
        } else if (data[3] == 0x05) {
            // The one-time password reply keeps its result at byte 10, after the echoed password
            // bytes.
            bluetooth.handler.removeMessages(MSG_PASSWORD_ONCE);
            if (data[10] == 0) {
                listener.onPasswordOnce_(1);
            }else if (data[10] == 0x01) {
                listener.onPasswordOnce_(0);
            }else {
                listener.onPasswordOnce_(ERR_FAILED);
            }
            return;
        } else if (data[3] == 0x06) {
            // The delete one-time password reply keeps its result at byte 8, as setPassword's
            // does.
            bluetooth.handler.removeMessages(MSG_DELETE_PASSWORD_ONCE);
            if (data[8] == 0) {
                listener.onDeletePasswordOnce_(1);
            }else if (data[8] == 0x01) {
                listener.onDeletePasswordOnce_(0);
            }else {
                listener.onDeletePasswordOnce_(ERR_FAILED);
            }
            return;
        }
    }

    /**
     * Maps a decrypted single-chunk reply to its listener callback, choosing by the command byte
     * at index 1 and the status byte at index 2. It does not check or clear pending handler
     * messages, so the caller must have done that first.
     */
    private void handleCommandResponse(int[] data) {
        if (data[1] == CMD_RESET_DEVICE) {
            switch (data[2]) {
                case 0x0:
                    listener.onResetDevice(0);
                    break;
                case 0x1:
                    listener.onResetDevice(ERR_REJECTED);
                    break;
                case 0x2:
                    listener.onResetDevice(ERR_REJECTED);
                    break;
                case 0x4:
                    listener.onResetDevice(ERR_NOT_SUPPORTED);
                    break;
                default:
                    listener.onResetDevice(ERR_FAILED);
                    break;
            }
        } else if (data[1] == CMD_UNLOCK) {
            switch (data[2]) {
                case 0x0:
                    listener.onUnlock(0);
                    break;
                case 0x4:
                    listener.onUnlock(ERR_NOT_SUPPORTED);
                    break;
                case 0x5:
                    listener.onUnlock(ERR_PERMISSION_DENIED);
                    break;
                case 0x6:
                    listener.onUnlock(ERR_INVALID_PASSWORD);
                    break;
                case 0x7:
                    listener.onUnlock(ERR_INVALID_CARD);
                    break;
                case 0x12:
                    listener.onUnlock(ERR_FULL);
                    break;
                case 0x13:
                    listener.onUnlock(ERR_DUPLICATE);
                    break;
                case 0x14:
                    listener.onUnlock(ERR_OUT_OF_TIME);
                    break;
                case 0x15:
                    listener.onUnlock(ERR_EXPIRED);
                    break;
                default:
                    listener.onUnlock(ERR_FAILED);
                    break;
            }
        } else if (data[1] == CMD_SET_ADMIN) {
            switch (data[2]) {
                case 0x0:
                    listener.onSetAdmin(0);
                    break;
                case 0x1:
                    listener.onSetAdmin(ERR_REJECTED);
                    break;
                case 0x2:
                    listener.onSetAdmin(ERR_REJECTED);
                    break;
                case 0x3:
                    listener.onSetAdmin(ERR_NO_ADMIN);
                    break;
                default:
                    listener.onSetAdmin(ERR_FAILED);
                    break;
            }
        } else if (data[1] == CMD_SET_TIME) {
            switch (data[2]) {
                case 0x0:
                    listener.onSetTime(0);
                    break;
                case 0x1:
                    listener.onSetTime(ERR_REJECTED);
                    break;
                case 0x3:
                    listener.onSetTime(ERR_REJECTED);
                    break;
                case 0x4:
                    listener.onSetTime(ERR_NOT_SUPPORTED);
                    break;
                default:
                    listener.onSetTime(ERR_FAILED);
                    break;
            }
        } else if (data[1] == CMD_SET_DYNAMIC_PASSWORD) {
            switch (data[2]) {
                case 0x0:
                    listener.onSetDynPassword(0);
                    break;
                case 0x4:
                    listener.onSetDynPassword(ERR_NOT_SUPPORTED);
                    break;
                case 0x9:
                    listener.onSetDynPassword(ERR_REJECTED);
                    break;
                default:
                    listener.onSetDynPassword(ERR_FAILED);
                    break;
            }
        } else if (data[1] == CMD_SET_FINGERPRINT) {
            switch (data[2]) {
                case 0x0:
                    listener.onSetFingerprint(0, null);
                    break;
                case 0x1:
                    if (data[3] == 1) {
                        listener.onSetFingerprint(ERR_ILLEGAL_ID, null);
                    } else {
                        listener.onSetFingerprint(ERR_REJECTED, null);
                    }
                    break;
                case 0x2:
                    listener.onSetFingerprint(ERR_REJECTED, null);
                    break;
                case 0x4:
                    listener.onSetFingerprint(ERR_NOT_SUPPORTED, null);
                    break;
                default:
                    listener.onSetFingerprint(ERR_FAILED, null);
                    break;
            }
        } else if (data[1] == CMD_SET_CARD) {
            switch (data[2]) {
                case 0x0:
                    if (data[3] == 0) {
                        StringBuilder card_sb = new StringBuilder();
                        card_sb.append(HexUtils.intToHex(data[4]))
                                .append(HexUtils.intToHex(data[5]))
                                .append(HexUtils.intToHex(data[6]))
                                .append(HexUtils.intToHex(data[7]));

                        StringBuilder date_sb = new StringBuilder();
                        date_sb.append(HexUtils.intToHex(data[8]))
                                .append(HexUtils.intToHex(data[9]))
                                .append(HexUtils.intToHex(data[10]))
                                .append(HexUtils.intToHex(data[11]));

                        Card card = new Card();
                        card.setCardNo(card_sb.toString());
                        card.setDate(date_sb.toString());

                        listener.onSetCard(0, null);
                        listener.onSetCard(1, card);
                    } else {
                        listener.onSetCard(ERR_REJECTED, null);
                    }
                    break;
                case 0x1:
                    if (data[3] == 1) {
                        StringBuilder card_sb = new StringBuilder();
                        card_sb.append(HexUtils.intToHex(data[4]))
                                .append(HexUtils.intToHex(data[5]))
                                .append(HexUtils.intToHex(data[6]))
                                .append(HexUtils.intToHex(data[7]));

                        StringBuilder date_sb = new StringBuilder();
                        date_sb.append(HexUtils.intToHex(data[8]))
                                .append(HexUtils.intToHex(data[9]))
                                .append(HexUtils.intToHex(data[10]))
                                .append(HexUtils.intToHex(data[11]));

                        Card card = new Card();
                        card.setCardNo(card_sb.toString());
                        card.setDate(date_sb.toString());

                        listener.onSetCard(0, null);
                        listener.onSetCard(2, card);
                    } else if (data[3] == 2) {
                        listener.onSetCard(ERR_CARD_DUPLICATE, null);
                    } else if (data[3] == 3) {
                        listener.onSetCard(ERR_REJECTED, null);
                    } else {
                        listener.onSetCard(ERR_REJECTED, null);
                    }
                    break;
                case 0x2:
                    listener.onSetCard(ERR_REJECTED, null);
                    break;
                case 0x4:
                    listener.onSetCard(ERR_NOT_SUPPORTED, null);
                    break;
                default:
                    listener.onSetCard(ERR_FAILED, null);
                    break;
            }
        } else if (data[1] == CMD_SET_ADMIN_PASSWORD) {
            switch (data[2]) {
                case 0x0:
                    listener.onSetAdminPassword(0);
                    break;
                case 0x4:
                    listener.onSetAdminPassword(ERR_NOT_SUPPORTED);
                    break;
                default:
                    listener.onSetAdminPassword(ERR_FAILED);
                    break;
            }
        } else if (data[1] == CMD_EDIT_FINGERPRINT) {
            switch (data[2]) {
                case 0x0:
                    listener.onEditFingerprint(0);
                    break;
                case 0x1:
                    if (data[3] == 1) {
                        listener.onEditFingerprint(ERR_FINGERPRINT_FULL);
                    } else if (data[3] == 2) {
                        listener.onEditFingerprint(ERR_REJECTED);
                    } else {
                        listener.onEditFingerprint(ERR_REJECTED);
                    }
                    break;
                case 0x2:
                    listener.onEditFingerprint(ERR_REJECTED);
                    break;
                case 0x4:
                    listener.onEditFingerprint(ERR_NOT_SUPPORTED);
                    break;
                default:
                    listener.onEditFingerprint(ERR_FAILED);
                    break;
            }
        } else if (data[1] == CMD_DELETE_RECORD) {
            switch (data[2]) {
                case 0x0:
                    listener.onDeleteRecord(0);
                    break;
                case 0x1:
                    listener.onDeleteRecord(ERR_REJECTED);
                    break;
                case 0x2:
                    listener.onDeleteRecord(ERR_REJECTED);
                    break;
                case 0x4:
                    listener.onDeleteRecord(ERR_NOT_SUPPORTED);
                    break;
                default:
                    listener.onDeleteRecord(ERR_FAILED);
                    break;
            }
        } else if (data[1] == CMD_DELETE_FINGERPRINT) {
            switch (data[2]) {
                case 0x0:
                    listener.onDeleteFingerprint(0);
                    break;
                case 0x1:
                    listener.onDeleteFingerprint(ERR_REJECTED);
                    break;
                case 0x2:
                    listener.onDeleteFingerprint(ERR_REJECTED);
                    break;
                case 0x4:
                    listener.onDeleteFingerprint(ERR_NOT_SUPPORTED);
                    break;
                default:
                    listener.onDeleteFingerprint(ERR_FAILED);
                    break;
            }
        } else if (data[1] == CMD_DELETE_CARD) {
            switch (data[2]) {
                case 0x0:
                    listener.onDeleteCard(0);
                    break;
                case 0x1:
                    if (data[3] == 1) {
                        listener.onDeleteCard(ERR_CARD_ILLEGAL);
                    } else {
                        listener.onDeleteCard(ERR_REJECTED);
                    }
                    break;
                case 0x2:
                    listener.onDeleteCard(ERR_REJECTED);
                    break;
                case 0x4:
                    listener.onDeleteCard(ERR_NOT_SUPPORTED);
                    break;
                default:
                    listener.onDeleteCard(ERR_FAILED);
                    break;
            }
        } else if (data[1] == CMD_DELETE_PASSWORD) {
            switch (data[2]) {
                case 0x0:
                    listener.onDeletePassword(0);
                    break;
                case 0x1:
                    listener.onDeletePassword(ERR_REJECTED);
                    break;
                case 0x2:
                    listener.onDeletePassword(ERR_REJECTED);
                    break;
                case 0x4:
                    listener.onDeletePassword(ERR_NOT_SUPPORTED);
                    break;
                default:
                    listener.onDeletePassword(ERR_FAILED);
                    break;
            }
        } else if (data[1] == CMD_QUERY_SETTINGS) {
            listener.onQuerySet(0, data[2] == 0x0a);
        } else if (data[1] == CMD_QUERY_LOCK_DETAILS) {
            switch (data[2]) {
                case 0x00:
                case 0x01:
                case 0xf0:
                    int flag;
                    switch (data[2]) {
                        case 0x00:
                            flag = 0;
                            break;
                        case 0x01:
                            flag = 1;
                            break;
                        case 0xf0:
                            flag = 2;
                            break;
                        default:
                            flag = -1;
                            break;
                    }

                    StringBuilder lock_number = new StringBuilder();
                    lock_number.append(HexUtils.intToHex(data[3]))
                            .append(HexUtils.intToHex(data[4]))
                            .append(HexUtils.intToHex(data[5]));

                    // Byte 6 divided by ten gives the level, so 0x24 (36) reads as 3.6.
                    float battery_level = data[6] / 10.0F;

                    StringBuilder mac = new StringBuilder();
                    mac.append(HexUtils.intToHex(data[7]))
                            .append(HexUtils.intToHex(data[8]))
                            .append(HexUtils.intToHex(data[9]))
                            .append(HexUtils.intToHex(data[10]))
                            .append(HexUtils.intToHex(data[11]))
                            .append(HexUtils.intToHex(data[12]));

                    listener.onQueryLockDetails(0, lock_number.toString(),
                            battery_level, mac.toString(), flag);
                    break;
                case 0x04:
                    listener.onQueryLockDetails(ERR_NOT_SUPPORTED, null, null, null, null);
                    break;
                default:
                    listener.onQueryLockDetails(ERR_FAILED, null, null, null, null);
                    break;
            }
        } else if (data[1] == CMD_QUERY_UNLOCK_RECORDS) {
            switch (data[2]) {
                case 0x0:
                    bluetooth.handler.sendEmptyMessageDelayed(MSG_QUERY_UNLOCK_RECORDS, 5000);
                    listener.onQueryUnlockRecord(0, null);
                    break;
                case 0x1:
                    listener.onQueryUnlockRecord(ERR_REJECTED, null);
                    break;
                case 0x2:
                    listener.onQueryUnlockRecord(ERR_REJECTED, null);
                    break;
                case 0x3:
                    listener.onQueryUnlockRecord(0, null);
                    listener.onQueryUnlockRecord(1, new ArrayList<UnlockRecord>());
                    break;
                case 0x4:
                    listener.onQueryUnlockRecord(ERR_NOT_SUPPORTED, null);
                    break;
                default:
                    listener.onQueryUnlockRecord(ERR_FAILED, null);
                    break;
            }

        } else if (data[1] == CMD_QUERY_FINGERPRINTS) {
            switch (data[2]) {
                case 0x0:
                    bluetooth.handler.sendEmptyMessageDelayed(MSG_QUERY_FINGERPRINTS, 5000);
                    listener.onQueryFingerprint(0, null);
                    break;
                case 0x1:
                    listener.onQueryFingerprint(ERR_REJECTED, null);
                    break;
                case 0x2:
                    listener.onQueryFingerprint(ERR_REJECTED, null);
                    break;
                case 0x3:
                    listener.onQueryFingerprint(0, null);
                    listener.onQueryFingerprint(1, new ArrayList<Fingerprint>());
                    break;
                case 0x4:
                    listener.onQueryFingerprint(ERR_NOT_SUPPORTED, null);
                    break;
                default:
                    listener.onQueryFingerprint(ERR_FAILED, null);
                    break;
            }

        } else if (data[1] == CMD_QUERY_CARDS) {
            switch (data[2]) {
                case 0x0:
                    bluetooth.handler.sendEmptyMessageDelayed(MSG_QUERY_CARDS, 5000);
                    listener.onQueryCard(0, null);
                    break;
                case 0x1:
                    listener.onQueryCard(ERR_REJECTED, null);
                    break;
                case 0x2:
                    listener.onQueryCard(ERR_REJECTED, null);
                    break;
                case 0x3:
                    listener.onQueryCard(0, null);
                    listener.onQueryCard(1, new ArrayList<Card>());
                    break;
                case 0x4:
                    listener.onQueryCard(ERR_NOT_SUPPORTED, null);
                    break;
                default:
                    listener.onQueryCard(ERR_FAILED, null);
                    break;
            }

        } else if (data[1] == CMD_FINGERPRINT_PROGRESS) {
            switch (data[2]) {
                case 0x0:
                    listener.onProgressFingerprint(0, true, data[3]);
                    break;
                case 0x1:
                    listener.onProgressFingerprint(0, false, data[3]);
                    break;
                default:
                    listener.onProgressFingerprint(ERR_FAILED, false, -1);
                    break;
            }
        } else if (data[1] == CMD_ENROLL_FINGERPRINT) {
            switch (data[2]) {
                case 0x0:

                    StringBuilder date_sb = new StringBuilder();
                    date_sb.append(HexUtils.intToHex(data[4]))
                            .append(HexUtils.intToHex(data[5]))
                            .append(HexUtils.intToHex(data[6]))
                            .append(HexUtils.intToHex(data[7]));


                    Fingerprint fingerprint = new Fingerprint();

                    fingerprint.setId(data[3]);
                    fingerprint.setDate(date_sb.toString());

                    listener.onSetFingerprint(1, fingerprint);
                    break;
                case 0x1:
                    listener.onSetFingerprint(ERR_REJECTED, null);
                    break;
                case 0x2:
                    listener.onSetFingerprint(ERR_FINGERPRINT_DUPLICATE, null);
                    break;
                default:
                    listener.onSetFingerprint(ERR_FAILED, null);
                    break;
            }
        }
    }

    /**
     * Joins the chunk payloads of a list reply without decrypting them. It returns null when the
     * first chunk's countdown prefix plus one does not equal the number of chunks collected. For
     * example, "02AAAA", "01BBBB" and "00CC" pass, since 2 + 1 = 3, and give "AAAABBBBCC".
     */
    private static String assemblePayload(List<String> rawData) {
        // An empty list, or a countdown that disagrees with the chunk count (such as a lost
        // chunk), is rejected before any parsing.
        if (!rawData.isEmpty() && Integer.parseInt(rawData.get(0).substring(0, 2), 16) + 1 == rawData.size()) {
            StringBuilder payload_sb = new StringBuilder();
            String begin_hex = "";
            for (String data : rawData) {
                String hex = data.substring(0, 2);
                // Each chunk's two-character prefix is stripped and the rest is appended in
                // arrival order.
                payload_sb.append(data.substring(2, data.length()));
                // The 00 chunk sets the result. Callers pass lists that end with that chunk, so by
                // then every payload has been appended.
                if ("00".equals(hex)) {
                    if (rawData.size() == 1) {
                        // A one-chunk list returns that chunk minus its prefix; the line below
                        // returns the joined payload of all chunks.
                        begin_hex = data;
                    } else {
                        begin_hex = "00" + payload_sb.toString();
                    }
                }
            }
            // The 00 added in the multi-chunk case is removed again here, so both cases return
            // payload text only.
            return begin_hex.substring(2, begin_hex.length());
        }
        return null;
    }

    /**
     * Splits the joined payload into 20-character (10-byte) records. Each has a type byte, eight
     * characters of extra data and a ten-character time, and the raw type is turned into the
     * numbered operation type given to UnlockRecord.
     */
    private void parseUnlockRecords(List<String> responses) {
        String payload = assemblePayload(responses);
        if (payload == null) {
            listener.onQueryUnlockRecord(ERR_INVALID_DATA, null);
            return;
        }
        // Up to two trailing characters (one byte) are tolerated and ignored. Any other remainder
        // reports ERR_INVALID_DATA and no list.
        int mod = payload.length() % 20;
        if (mod != 0 && mod != 2) {
            listener.onQueryUnlockRecord(ERR_INVALID_DATA, null);
            return;
        }
        List<UnlockRecord> records = new ArrayList<UnlockRecord>();
        // Integer division drops the tolerated trailing byte, so 42 characters produce two
        // records.
        int repeat = payload.length() / 20;
        for (int i = 0; i < repeat; i++) {
            String payload_piece = payload.substring(20 * i, 20* (i + 1));
            // The first byte picks how the rest of the record is read. Raw types 1 to 5 map to
            // operation types 1 to 8, and any other raw value is passed through unchanged.
            int operationType = Integer.parseInt(payload_piece.substring(0, 2), 16);
            String additionalMsg = payload_piece.substring(2, 10);
            // The time is kept as ten hex characters with no parsing, so its meaning is left to
            // the caller.
            String unlockdate = payload_piece.substring(10, 20);
            if (operationType == 1) {
                operationType = 1;
            } else if (operationType == 2) {
                // Raw type 2 has a sub-type in the second byte. Sub-types 1, 2, 3 and 4 become
                // operation types 2, 3, 4 and 8, and the extra data shrinks to the remaining six
                // characters.
                int operation1 = Integer.parseInt(payload_piece.substring(2, 4), 16);
                additionalMsg = payload_piece.substring(4, 10);
                if (operation1 == 1) {
                    operationType = 2;
                } else if (operation1 == 2) {
                    operationType = 3;
                    // For sub-type 2, only the last four characters are kept as extra data.
                    additionalMsg = payload_piece.substring(6, 10);
                } else if (operation1 == 3) {
                    operationType = 4;
                } else if (operation1 == 4) {
                    operationType = 8;
                }
            } else if (operationType == 3) {
                // Raw type 3 becomes operation 5, and its extra data is the last byte read as a
                // decimal. For "0300000005ABCDEF0123", the extra data is "5".
                operationType = 5;
                additionalMsg = Integer.parseInt(payload_piece.substring(8, 10), 16) + "";
            } else if (operationType == 4) {
                // Raw types 4 and 5 become operations 6 and 7 and carry no extra data.
                operationType = 6;
                additionalMsg = "";
            } else if (operationType == 5) {
                operationType = 7;
                additionalMsg = "";
            }

            UnlockRecord record = new UnlockRecord();

            record.setAdditionalMsg(additionalMsg);
            record.setOperationType(operationType);
            record.setTime(unlockdate);

            records.add(record);
        }
        // Code 1 carries the list. It follows the earlier result 0 that acknowledged the query.
        listener.onQueryUnlockRecord(1, records);
    }

    /**
     * Each fingerprint entry is ten characters: a one-byte id followed by eight characters of date
     * kept as hex text.
     */
    private void parseFingerprints(List<String> responses) {
        String payload = assemblePayload(responses);
        if (payload == null) {
            listener.onQueryFingerprint(ERR_INVALID_DATA, null);
            return;
        }
        // As with records, one trailing byte is tolerated and any other remainder reports
        // ERR_INVALID_DATA.
        int mod = payload.length() % 10;
        if (mod != 0 && mod != 2) {
            listener.onQueryFingerprint(ERR_INVALID_DATA, null);
            return;
        }
        List<Fingerprint> fingerprints = new ArrayList<Fingerprint>();
        int repeat = payload.length() / 10;
        for (int i = 0; i < repeat; i++) {
            String payload_piece = payload.substring(10 * i, 10 * (i + 1));
            Fingerprint fingerprint = new Fingerprint();
            // The id byte is read as an unsigned value from 0 to 255.
            fingerprint.setId(Integer.parseInt(payload_piece.substring(0, 2), 16));
            fingerprint.setDate(payload_piece.substring(2, 10));
            fingerprints.add(fingerprint);
        }
        listener.onQueryFingerprint(1, fingerprints);
    }

    /**
     * Each card entry is sixteen characters: an eight-character card number followed by an
     * eight-character date, both kept as hex text.
     */
    private void parseCards(List<String> responses) {
        String payload = assemblePayload(responses);
        if (payload == null) {
            listener.onQueryCard(ERR_INVALID_DATA, null);
            return;
        }
        // A single trailing byte is tolerated. Any other remainder reports ERR_INVALID_DATA
        // without a list.
        int mod = payload.length() % 16;
        if (mod != 0 && mod != 2) {
            listener.onQueryCard(ERR_INVALID_DATA, null);
            return;
        }
        List<Card> cards = new ArrayList<Card>();
        int repeat = payload.length() / 16;
        for (int i = 0; i < repeat; i++) {
            String payload_piece = payload.substring(16 * i, 16 * (i + 1));
            Card card = new Card();
            card.setCardNo(payload_piece.substring(0, 8));
            card.setDate(payload_piece.substring(8, 16));
            cards.add(card);
        }
        listener.onQueryCard(1, cards);
    }

    /**
     * Reports a failure for a message code through the callback that code belongs to, and first
     * removes any pending message with that code so a late reply is no longer dispatched. Codes
     * without a case, such as the two fingerprint event codes, are only removed from the handler.
     */
    void reportFailure(int msg, int result) {
        // Once this message is removed, processEvent's hasMessages test fails for any reply that
        // arrives later for the same command.
        bluetooth.handler.removeMessages(msg);
        switch (msg) {
            case CMD_SET_ADMIN:
                listener.onSetAdmin(result);
                break;
            case CMD_UNLOCK:
                listener.onUnlock(result);
                break;
            case CMD_SET_DYNAMIC_PASSWORD:
                listener.onSetDynPassword(result);
                break;
            // Details failures pass null for every data argument, so listeners must check the
            // result before reading them.
            case CMD_QUERY_LOCK_DETAILS:
                listener.onQueryLockDetails(result, null, null, null, null);
                break;
            case CMD_SET_ADMIN_PASSWORD:
                listener.onSetAdminPassword(result);
                break;
            case CMD_SET_TIME:
                listener.onSetTime(result);
                break;
            // A failed settings query reports false as its second argument.
            case CMD_QUERY_SETTINGS:
                listener.onQuerySet(result, false);
                break;
            case CMD_SET_FINGERPRINT:
                listener.onSetFingerprint(result, null);
                break;
            case CMD_QUERY_UNLOCK_RECORDS:
                listener.onQueryUnlockRecord(result, null);
                break;
            case CMD_DELETE_RECORD:
                listener.onDeleteRecord(result);
                break;
            case CMD_QUERY_FINGERPRINTS:
                listener.onQueryFingerprint(result, null);
                break;
            case CMD_DELETE_FINGERPRINT:
                listener.onDeleteFingerprint(result);
                break;
            case CMD_EDIT_FINGERPRINT:
                listener.onEditFingerprint(result);
                break;
            case CMD_SET_CARD:
                listener.onSetCard(result, null);
                break;
            case CMD_DELETE_CARD:
                listener.onDeleteCard(result);
                break;
            case CMD_QUERY_CARDS:
                listener.onQueryCard(result, null);
                break;
            case CMD_RESET_DEVICE:
                listener.onResetDevice(result);
                break;
            // The list window codes share callbacks with their queries, so a window that ends
            // without data is reported like a failed query.
            case MSG_QUERY_UNLOCK_RECORDS:
                listener.onQueryUnlockRecord(result, null);
                break;
            case MSG_QUERY_FINGERPRINTS:
                listener.onQueryFingerprint(result, null);
                break;
            case MSG_QUERY_CARDS:
                listener.onQueryCard(result, null);
                break;
            // The plain-frame password codes have their own callbacks, separate from the CMD_
            // ones.
            case MSG_PASSWORD:
                listener.onPassword_(result);
                break;
            case MSG_PASSWORD_ONCE:
                listener.onPasswordOnce_(result);
                break;
            case MSG_DELETE_PASSWORD_ONCE:
                listener.onDeletePasswordOnce_(result);
                break;
        }
    }

    /**
     * Encrypts a hex payload under a random one-byte key and splits it into chunks of at most 38
     * hex characters, each led by a countdown index. The key is written in the clear at the start
     * of the first chunk. The countdown ends at 00, which the receiving side uses to spot a
     * message's last chunk.
     */
    static List<byte[]> splitBytesToChunks(String data) {
        // A fresh key from 0 to 255 is drawn for every call, so the same command encrypts
        // differently each time it is sent.
        int i = new Random().nextInt(256);

        String begin = HexUtils.intToHex(i);

        // The key's hex form is prepended in the clear, ahead of the ciphertext. Because it is
        // always there, the data is never empty and at least one chunk is produced.
        data = begin + KeyedStringCodec.encryptToString(HexUtils.hexToBytes(data), (byte)i);
        List<byte[]> packet = new ArrayList<byte[]>();
        int MAX = 38;

        // For example, 80 hex characters give a remainder of 4, so 3 chunks carry 38, 38 and 4
        // characters.
        int mod = data.length() % MAX;
        int repeat = data.length() / MAX + (mod != 0 ? 1 : 0);

        StringBuilder chunk = new StringBuilder();
        for (int p = 0; p < repeat; p++) {
            // The index counts down, so with 3 chunks the prefixes are 2, 1 and 0, and the first
            // chunk's prefix plus one equals the chunk count, which is the check assemblePayload
            // makes.
            chunk.append(HexUtils.intToHex(repeat - p - 1));
            if (p == repeat - 1) {
                // The last chunk takes whatever is left, which may be shorter than 38 characters.
                chunk.append(data.substring(p * MAX, data.length()));
            } else {
                chunk.append(data.substring(p * MAX, (p + 1) * MAX));
            }
            packet.add(HexUtils.hexToBytes(chunk.toString()));
            // The builder is reset so that each chunk is converted to bytes on its own.
            chunk.setLength(0);
        }

        return packet;
    }

    /**
     * Produces the same key-prefixed ciphertext as splitBytesToChunks, with a fresh random key
     * byte, but returns it as one hex string without splitting it into chunks.
     */
    private static String encryptPayload(String data) {
        int i = new Random().nextInt(256);

        String begin = HexUtils.intToHex(i);

        data = begin + KeyedStringCodec.encryptToString(HexUtils.hexToBytes(data), (byte)i);
        return data;
    }

}
