/*
 * Queues items for one worker thread, which hands each item to the subclass's process method. The
 * worker is created on the first enqueue. Enqueue and waitTimeout both coordinate through that
 * worker object.
 */
package com.lannerix.ble;

import java.util.LinkedList;
import java.util.Queue;

public abstract class SendQueue<E> {

    Queue<E> queue;
    QueueWorker worker;


    public SendQueue() {
        this.queue  = new LinkedList<E>();
        this.worker = null;
    }

    protected abstract void process(E item);

    /**
     * Returns at once when no worker exists; otherwise waits on the worker object for up to
     * timeout milliseconds.
     */
    protected final void waitTimeout(Long timeout){
        if(worker==null) return;
        try {
            worker.wait(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    public final synchronized boolean enqueue(E item){
        // The worker thread starts on the first enqueue; enqueue is synchronized, so only one
        // worker is created.
        if(worker == null){
            this.worker = new QueueWorker(this);
            new Thread(this.worker).start();
        }
        // At most 10 items are held; an 11th is refused and enqueue returns false.
        if (this.queue.size() < 10){
            this.queue.offer(item);
            // 唤醒正在等待的工作线程
            synchronized (worker) {
                // The flags are changed under the worker's lock, so an item offered while the
                // worker waits wakes it exactly once.
                if (worker.waiting) {
                    worker.signaled = true;
                    worker.waiting = false;
                    worker.notify();
                }
            }
            return true;
        }
        return false;
    }

    protected final void clearQueue(){
        this.queue.clear();
    }
}
