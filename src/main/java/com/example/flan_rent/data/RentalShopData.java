package com.example.flan_rent.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * A rental plot: its location, prices, renter, bank accounts, rent schedule and transaction history.
 * Plain public fields so it is saved as JSON by RentalShopDataManager.
 */
public class RentalShopData {
    /**
     * One rent period: 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    public String name;
    public int posX;
    public int posY;
    public int posZ;
    public String renterUUID;
    public String renterName;
    public long purchasePrice;
    public long rentCost;
    public String lightmansCoinType;
    /**
     * -1 means no team, matching the -1 that findTeamByName returns when no team matches.
     */
    public long lightmansCurrencyTeamID = -1;
    public boolean isAdminClaimed;
    public int missedRents;
    /**
     * UUIDs are stored as strings in the JSON; the getters parse them back with UUID.fromString.
     */
    public String targetBankAccountUUID;
    public String renterBankAccountUUID;
    public long renterTeamID = -1;
    public String shopCreatorUUID;
    public long createdTime;
    public long lastRentPaymentTime;
    public List<RentTransaction> transactions = new ArrayList<>();

    /** Used by Gson so field defaults apply to values missing from the file. */
    private RentalShopData() {
    }

    public RentalShopData(String name, BlockPos pos, long created) {
        this.name = name;
        this.posX = pos.getX();
        this.posY = pos.getY();
        this.posZ = pos.getZ();
        this.createdTime = created;
    }

    public RentalShopData(String name, BlockPos pos, long created, long purchasePrice, long rentCost) {
        this(name, pos, created);
        this.purchasePrice = purchasePrice;
        this.rentCost = rentCost;
    }

    public RentalShopData(String name, BlockPos pos, long created, long purchasePrice, long rentCost, UUID targetBankAccount, String lightmansCoinType) {
        this(name, pos, created, purchasePrice, rentCost);
        // Goes through the setter so that a null account is stored as null.
        setTargetBankAccount(targetBankAccount);
        this.lightmansCoinType = lightmansCoinType;
    }

    /**
     * Get the block position the plot was created at
     */
    public BlockPos getPosition() {
        return new BlockPos(posX, posY, posZ);
    }

    /**
     * Get the renter's UUID, or null if the plot is not rented
     */
    public UUID getRenterUUID() {
        return renterUUID == null ? null : UUID.fromString(renterUUID);
    }

    /**
     * Get the account rent is paid into, or null if none is set
     */
    public UUID getTargetBankAccountUUID() {
        // An empty string counts as no account, the same as null.
        return targetBankAccountUUID == null || targetBankAccountUUID.isEmpty() ? null : UUID.fromString(targetBankAccountUUID);
    }

    /**
     * Get the account rent is paid from: the one set for the renter, else the renter's own
     */
    public UUID getRenterSourceUUID() {
        // With no account set this falls back to the renter's UUID, which is itself null when the
        // plot is not rented.
        return renterBankAccountUUID == null ? getRenterUUID() : UUID.fromString(renterBankAccountUUID);
    }

    /**
     * Set the account rent is paid into (null clears it)
     */
    public void setTargetBankAccount(UUID account) {
        this.targetBankAccountUUID = account == null ? null : account.toString();
    }

    /**
     * Set the renter; the first rent day starts now with no missed rents, paid from the renter's own bank
     */
    public void setRenter(UUID uuid, String name) {
        // The account and team are reset so that a new renter never pays from the previous
        // renter's accounts.
        this.renterUUID = uuid.toString();
        this.renterName = name;
        this.renterBankAccountUUID = null;
        this.renterTeamID = -1;
        this.lastRentPaymentTime = System.currentTimeMillis();
        this.missedRents = 0;
    }

    /**
     * Remove the renter (plot becomes available)
     */
    public void clearRenter() {
        // The renter's account and team are kept here; setRenter resets them for the next renter.
        this.renterUUID = null;
        this.renterName = null;
        this.lastRentPaymentTime = 0;
        this.missedRents = 0;
    }

    /**
     * Mark the plot as admin-claimed (rent is a money sink)
     */
    public void setAdminClaimed(boolean adminClaimed) {
        this.isAdminClaimed = adminClaimed;
    }

    /**
     * Set the player who created the plot (the landlord)
     */
    public void setShopCreator(UUID creator) {
        this.shopCreatorUUID = creator.toString();
    }

    private long nextRentDueTime() {
        // The long DAY_MS keeps the product in long. Example: paid at T with 1 missed rent, the
        // next rent is due at T + 2 days.
        return lastRentPaymentTime + DAY_MS * (missedRents + 1);
    }

    /**
     * Rent is daily and each rent day is missed only once: rent is due when
     * {@code now - lastRentPaymentTime >= DAY * (missedRents + 1)}.
     */
    public boolean isRentDue() {
        // A plot that is not rented is never due.
        return renterUUID != null && System.currentTimeMillis() >= nextRentDueTime();
    }

    /**
     * Record that rent was paid now
     */
    public void markRentCollected() {
        // Only the time moves; missedRents stays until resetMissedRents. Paid with 1 missed and no
        // reset, the next rent falls due 2 days later.
        this.lastRentPaymentTime = System.currentTimeMillis();
    }

    /**
     * Reset the missed rent counter
     */
    public void resetMissedRents() {
        this.missedRents = 0;
    }

    /**
     * Count one more missed rent
     */
    public void incrementMissedRents() {
        this.missedRents++;
    }

    /**
     * The renter is evicted after 2 missed rents
     */
    public boolean shouldBeEvicted() {
        // The eviction threshold; the login notice also says "after 2", so change both together.
        return missedRents >= 2;
    }

    /**
     * Whether the renter has missed any rent
     */
    public boolean isBehindOnPayments() {
        return missedRents > 0;
    }

    /**
     * Get the number of missed rents
     */
    public int getMissedRentCount() {
        return missedRents;
    }

    /**
     * Add a transaction to this plot's history
     */
    public void recordTransaction(UUID player, String playerName, long amount, String type, String currency) {
        // The player must not be null. The plot's current name is copied into the transaction.
        transactions.add(new RentTransaction(System.currentTimeMillis(), type, name, amount, currency, player.toString(), playerName));
    }

    /**
     * Get this plot's transactions made by a player
     */
    public List<RentTransaction> getPlayerTransactions(UUID player) {
        List<RentTransaction> result = new ArrayList<>();
        for (RentTransaction transaction : transactions) {
            // Compares string forms; a transaction with a null playerUUID never matches.
            if (player.toString().equals(transaction.playerUUID)) {
                result.add(transaction);
            }
        }
        return result;
    }

    /**
     * Get the creation date as a readable string
     */
    public String getFormattedCreatedDate() {
        return formatDate(createdTime);
    }

    /**
     * Get the last rent payment date, or "Never"
     */
    public String getFormattedLastRentPaymentDate() {
        // 0 marks a plot never paid for; clearRenter also sets it to 0.
        return lastRentPaymentTime == 0 ? "Never" : formatDate(lastRentPaymentTime);
    }

    /**
     * Get the date the next rent is due, or "N/A" if the plot is not rented
     */
    public String getFormattedNextRentDueDate() {
        return renterUUID == null ? "N/A" : formatDate(nextRentDueTime());
    }

    private static String formatDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }
}
