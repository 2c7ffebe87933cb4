package com.example.flan_rent.data;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One money movement on a rental plot (purchase, rent charge, admin set), kept in the plot's history.
 */
public class RentTransaction {
    /**
     * Milliseconds since the epoch; shopName holds the plot's name at the time the transaction was
     * recorded.
     */
    public long timestamp;
    public String type;
    public String shopName;
    public long amount;
    public String currency;
    public String playerUUID;
    public String playerName;

    public RentTransaction(long timestamp, String type, String shopName, long amount, String currency, String playerUUID, String playerName) {
        this.timestamp = timestamp;
        this.type = type;
        this.shopName = shopName;
        this.amount = amount;
        this.currency = currency;
        this.playerUUID = playerUUID;
        this.playerName = playerName;
    }

    /**
     * Get the transaction time as a readable date
     */
    public String getFormattedTimestamp() {
        // SimpleDateFormat uses the JVM's default time zone, so the text depends on the server's
        // zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp));
    }
}
