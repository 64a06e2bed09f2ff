package com.lannerix.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Stand-in for the smart lock, a Bluetooth LE device, on Robolectric's Bluetooth shadows. It is
 * found by a scan, takes the GATT link, keeps every request it receives, and answers only with
 * what the caller gave it beforehand. It holds no lock logic.
 */
public final class LockStandIn {

    private static final UUID SERVICE = UUID.fromString("07f9e890-69e0-4cf0-9383-1a9ba3eeccb5");
    private static final UUID CHARACTERISTIC = UUID.fromString("1bba8a15-57dd-48b2-a1ad-ce2f2e222d46");
    private static final UUID NOTIFICATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);

    /** Notifications to send for each request code, as given by the caller. */
    private final Map<Integer, List<Supplier<byte[]>>> answers = new ConcurrentHashMap<>();
    /** The FF04 frame to send for each FF04 request, keyed by the request frame's fourth byte. */
    private final Map<Integer, String> frameAnswers = new ConcurrentHashMap<>();
    /** Every request received: request code and body as hex, FF04 frames as they came. */
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final StringBuilder chunks = new StringBuilder();

    private volatile int connectStatus = BluetoothGatt.GATT_SUCCESS;
    private volatile int descriptorStatus = BluetoothGatt.GATT_SUCCESS;
    private volatile boolean holdConnects;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback library;

    /**
     * Switches on the adapter that the manager uses and becomes the remote device with this
     * address and name.
     */
    public LockStandIn(LockManager manager, String address, String name) {
        adapter = manager.bluetooth.bluetoothAdapter;
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        characteristic.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** Hands the device to every LE scan callback registered on the adapter. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    /** The status that the following connects are answered with: 0 brings the link up. */
    public void answerConnectWith(int status) {
        connectStatus = status;
    }

    /** The status that the following notification descriptor writes are answered with. */
    public void answerDescriptorWith(int status) {
        descriptorStatus = status;
    }

    /** While true, the following connects get no answer, as when the lock is out of reach. */
    public void holdConnects(boolean hold) {
        holdConnects = hold;
    }

    /** Drops the current link with this status. */
    public void dropLink(int status) {
        library.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * Answers each request with this code by the reply (code, status, data as hex), encoded; it
     * takes the place of what was given for that code before.
     */
    public void answer(int code, String reply) {
        byte[] bytes = HexUtils.hexToBytes(reply);
        List<Supplier<byte[]>> replies = new CopyOnWriteArrayList<>();
        replies.add(() -> encode(bytes));
        answers.put(code, replies);
    }

    /** After the reply given for this code, sends a plain payload in 19-byte chunks. */
    public void answerList(int code, String payload) {
        byte[] bytes = HexUtils.hexToBytes(payload);
        int count = (bytes.length + 18) / 19;
        for (int i = 0; i < count; i++) {
            byte[] chunk = new byte[Math.min(19, bytes.length - 19 * i) + 1];
            chunk[0] = (byte) (count - i - 1);
            System.arraycopy(bytes, 19 * i, chunk, 1, chunk.length - 1);
            answersFor(code).add(() -> chunk);
        }
    }

    /** Answers the FF04 requests whose fourth byte is kind with this FF04 frame. */
    public void answerFrame(int kind, String frame) {
        frameAnswers.put(kind, frame);
    }

    /** Sends the reply (code, status, data as hex) unasked, encoded. */
    public void push(String reply) {
        send(encode(HexUtils.hexToBytes(reply)));
    }

    /** The next request received, waiting up to 5 s for it; null when none came. */
    public String nextRequest() throws InterruptedException {
        return received.poll(5, TimeUnit.SECONDS);
    }

    private List<Supplier<byte[]>> answersFor(int code) {
        return answers.computeIfAbsent(code, c -> new CopyOnWriteArrayList<>());
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        library = shadow.getGattCallback();
        shadow.setGattCallback(new Link(library));
        shadow.addDiscoverableService(service);
        if (holdConnects) {
            return;
        }
        if (connectStatus == BluetoothGatt.GATT_SUCCESS) {
            shadow.notifyConnection(device.getAddress());
        } else {
            shadow.getGattCallback().onConnectionStateChange(newGatt, connectStatus, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    private void onWrite(byte[] value) {
        String hex = HexUtils.bytesToHex(value);
        if (hex.startsWith("FF04")) {
            received.add(hex);
            String frame = frameAnswers.get(value[3] & 0xff);
            if (frame != null) {
                send(HexUtils.hexToBytes(frame));
            }
            return;
        }
        // The first byte counts the chunks still to come; 00 is the last.
        chunks.append(hex.substring(2));
        if (value[0] != 0) {
            return;
        }
        String request = KeyedStringCodec.decryptToString(HexUtils.hexToBytes(chunks.toString()));
        chunks.setLength(0);
        received.add(request);
        List<Supplier<byte[]>> replies = answers.get(Integer.parseInt(request.substring(0, 2), 16));
        if (replies != null) {
            for (Supplier<byte[]> reply : replies) {
                send(reply.get());
            }
        }
    }

    private static byte[] encode(byte[] reply) {
        int key = new Random().nextInt(256);
        return HexUtils.hexToBytes(String.format("00%02X", key) + KeyedStringCodec.encryptToString(reply, (byte) key));
    }

    private void send(byte[] notification) {
        characteristic.setValue(notification);
        library.onCharacteristicChanged(gatt, characteristic);
    }

    /** Hands every GATT call on to the library's callback, and hears the writes. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback target;

        Link(BluetoothGattCallback target) {
            this.target = target;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            target.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            target.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            target.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            target.onDescriptorWrite(g, d, descriptorStatus);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            target.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            target.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            target.onCharacteristicWrite(g, c, status);
            onWrite(c.getValue());
        }
    }
}
