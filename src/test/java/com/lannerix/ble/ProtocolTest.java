/*
 * Tests that need no Android parts: the XOR codec round trip, how LockManager.splitBytesToChunks
 * cuts a payload into counted frames, and the order, capacity and wakeup of a SendQueue.
 */
package com.lannerix.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** The rules the requests rest on: the payload codec, the frames a request is cut into, the queue. */
public class ProtocolTest {

    @Test
    public void codecRoundTripAndChunkedFrames() {
        String encoded = KeyedStringCodec.encryptToString(HexUtils.hexToBytes("0B0001"), (byte) 0x5A);
        // 0B ^ 5A = 51, 00 ^ 5A = 5A and 01 ^ 5A = 5B.
        assertEquals("515A5B", encoded);
        assertEquals("0B0001", KeyedStringCodec.decryptToString(HexUtils.hexToBytes("5A" + encoded)));

        // 40 bytes and the key make 41: chunks of 19, 19 and 3 bytes, each led by the count still to come.
        String data = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";
        List<byte[]> chunks = LockManager.splitBytesToChunks(data);
        assertEquals(3, chunks.size());
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < chunks.size(); i++) {
            assertEquals(2 - i, chunks.get(i)[0]);
            assertEquals(i < 2 ? 20 : 4, chunks.get(i).length);
            // Dropping each chunk's count byte and joining the rest gives the key followed by the
            // encoded data, which decryptToString reverses.
            joined.append(HexUtils.bytesToHex(chunks.get(i)).substring(2));
        }
        assertEquals(data, KeyedStringCodec.decryptToString(HexUtils.hexToBytes(joined.toString())));
    }

    @Test
    public void queueKeepsOrderAndHoldsTen() throws Exception {
        List<Integer> processed = new CopyOnWriteArrayList<>();
        CountDownLatch started = new CountDownLatch(1);
        Semaphore done = new Semaphore(0);
        AtomicBoolean hold = new AtomicBoolean(true);
        // process blocks on the first item until hold is cleared, polling the flag every 10 ms, so
        // the items after it stay queued.
        SendQueue<Integer> queue = new SendQueue<Integer>() {
            @Override
            protected void process(Integer item) {
                started.countDown();
                while (hold.get()) {
                    waitTimeout(10L);
                }
                processed.add(item);
                done.release();
            }
        };
        assertTrue(queue.enqueue(0));
        assertTrue(started.await(5, TimeUnit.SECONDS));
        for (int i = 1; i <= 10; i++) {
            assertTrue(queue.enqueue(i));
        }
        // With one item in process and ten queued, an eleventh is refused.
        assertFalse(queue.enqueue(11));
        hold.set(false);
        // Items 0 to 10 all get through once hold is cleared.
        assertTrue(done.tryAcquire(11, 5, TimeUnit.SECONDS));
        // The worker has emptied the queue and waits: a new item wakes it.
        assertTrue(queue.enqueue(12));
        assertTrue(done.tryAcquire(5, TimeUnit.SECONDS));
        // 12 follows 10 and 11 is absent, so order is kept and the refused item is gone.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12), processed);
    }
}
