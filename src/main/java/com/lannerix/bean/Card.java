package com.lannerix.bean;

/**
 * A card the lock knows: its number and its date, both as the lock's hex digits.
 */
public class Card {

    private String cardNo;
    private String date;

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
