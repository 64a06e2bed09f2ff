package com.lannerix.bean;

/**
 * One entry of the lock's unlock records: how it was opened, what came with it, and when.
 */
public class UnlockRecord {

    private int operationType;
    private String additionalMsg;
    private String time;

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public String getAdditionalMsg() {
        return additionalMsg;
    }

    public void setAdditionalMsg(String additionalMsg) {
        this.additionalMsg = additionalMsg;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
