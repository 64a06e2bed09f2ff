package com.lannerix.ble;

/**
 * The thread behind a SendQueue: it hands the queued items to process() in order, and waits on
 * itself while the queue is empty until enqueue signals it.
 */
final class QueueWorker implements Runnable {

    final SendQueue owner;
    boolean waiting  = false;
    boolean signaled = false;

    QueueWorker(SendQueue owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        while (true) {
            Object item;
            // The queue's monitor is taken before this one, as enqueue does, and never while
            // this one is held.
            synchronized (owner) {
                item = owner.queue.poll();
                if (item == null) {
                    synchronized (this) {
                        waiting = true;
                        signaled = false;
                    }
                }
            }
            synchronized (this) {
                if (item == null) {
                    // An enqueue after the empty check has set signaled, so it is not missed.
                    while (!signaled) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    continue;
                }
                // process runs under this monitor, so its waitTimeout can wait on it.
                owner.process(item);
            }
        }
    }
}
