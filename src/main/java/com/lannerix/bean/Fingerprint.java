package com.lannerix.bean;

/**
 * A fingerprint the lock holds: its number and its date, as the lock's hex digits.
 */
public class Fingerprint {

    private int id;
    private String date;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
