/*
 * Holds one fixed pool of five threads, created when the class loads and shared by every caller.
 * The private helpers return the pool, run a task on it or submit a task that yields a string.
 */
package com.lannerix.ble;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class ExecutorUtils {
    private static int POOL_SIZE = 5;
    private static ExecutorService executor = Executors
            .newFixedThreadPool(POOL_SIZE);

    private static ExecutorService getExecutor() {
        return executor;
    }

    private static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    private static Future<String> submit(Callable<String> c) {
        return executor.submit(c);
    }
}
