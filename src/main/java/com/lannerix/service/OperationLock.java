package com.lannerix.service;

/**
 * The operation byte that LockManager.unlockWithSchedule sends first; the caller chooses its code.
 */
public final class OperationLock {

    private final int code;

    public OperationLock(int code) {
        this.code = code & 0xff;
    }

    /**
     * The code as two upper-case hex digits, e.g. 1 gives "01".
     */
    @Override
    public String toString() {
        return String.format("%02X", code);
    }
}
