package com.example.flan_rent.data;

/**
 * Rent payments a renter missed, queued per player until they can pay.
 */
public class PendingPaymentData {

    /**
     * One missed rent payment for a plot
     */
    public static class PendingPaymentEntry {
        /**
         * Plain public fields so Gson can write and read these entries in pending_payments.json.
         */
        public String playerUUID;
        public String plotName;
        public long amount;

        public PendingPaymentEntry(String playerUUID, String plotName, long amount) {
            this.playerUUID = playerUUID;
            this.plotName = plotName;
            this.amount = amount;
        }
    }
}
