/*
 * Charges rent to the renters of rental shops, first once when the server starts and then on
 * server ticks at most once per minute of wall-clock time. Each shop with a positive rent, a
 * renter and rent due is charged by deducting from the renter and then depositing to a team bank
 * or player account, with a refund if the deposit fails. A failed deduction raises the shop's
 * missed-rent count, queues a pending payment and may evict the renter. After the due shops,
 * queued pending payments are retried, and the shared shop and payment maps in AdminCommands are
 * saved after changes.
 */
package com.example.flan_rent.events;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.PendingPaymentData;
import com.example.flan_rent.data.RentalShopData;
import com.example.flan_rent.util.ClaimHelper;

import io.github.flemmli97.flan.claim.Claim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RentCollectionListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");
    /**
     * Starts at 0, so the first tick after the listener is created passes the interval check and
     * runs a collection at once.
     */
    private long lastCollectionCheckTime = 0;
    private static final long CHECK_INTERVAL_MS = 60000;

    public RentCollectionListener() {
        // Registering here is what makes the @SubscribeEvent methods receive events, so
        // constructing the listener is enough to activate it.
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        LOGGER.info("[Flan Rent] Server started - processing overdue rent collections");
        MinecraftServer server = event.getServer();
        int collected = 0;

        // Uses the same filter as the tick pass, but counts only collections that returned true; a
        // shop that fails here can still gain a missed rent or be evicted during startup.
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            if (shop.rentCost > 0 && shop.renterUUID != null && shop.isRentDue()) {
                if (collectRent(server, shop)) {
                    collected++;
                }
            }
        }

        if (collected > 0) {
            LOGGER.info("[Flan Rent] Processed " + collected + " overdue rent collections on server start");
        }
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        long currentTime = System.currentTimeMillis();

        // The throttle uses wall-clock milliseconds, not tick counts: with the last check at
        // 1,000,000, a tick at 1,030,000 gives 30,000 and returns, while one at 1,060,000
        // proceeds.
        if (currentTime - lastCollectionCheckTime < CHECK_INTERVAL_MS) {
            return;
        }

        // The timestamp is set before any work, so the next check is measured from the start of
        // this one.
        lastCollectionCheckTime = currentTime;
        MinecraftServer server = event.getServer();

        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            if (shop.rentCost > 0 && shop.renterUUID != null && shop.isRentDue()) {
                collectRent(server, shop);
            }
        }
        processPendingPayments(server);
    }
    private void processPendingPayments(MinecraftServer server) {
        // Fully settled players are gathered here and removed after the loop rather than while
        // iterating the map's entry set.
        List<String> processedPlayers = new ArrayList<>();
        boolean changed = false;

        for (Map.Entry<String, List<PendingPaymentData.PendingPaymentEntry>> entry : AdminCommands.pendingPayments.entrySet()) {
            String playerUUIDString = entry.getKey();
            List<PendingPaymentData.PendingPaymentEntry> payments = entry.getValue();

            if (payments == null || payments.isEmpty()) continue;

            // A key that is not a valid UUID string makes fromString throw, and nothing in this
            // method catches it.
            UUID playerUUID = UUID.fromString(playerUUIDString);
            // Rebuilt list of payments to keep; payments for a missing shop or a changed renter
            // are dropped simply by not being added.
            List<PendingPaymentData.PendingPaymentEntry> stillPending = new ArrayList<>();

            for (PendingPaymentData.PendingPaymentEntry payment : payments) {
                RentalShopData shop = AdminCommands.rentalShops.get(payment.plotName);
                if (shop == null) {
                    LOGGER.warn("Shop '" + payment.plotName + "' not found during pending payment processing. Payment discarded.");
                    continue;
                }

                // Check if the original renter is still the renter
                if (!playerUUID.equals(shop.getRenterUUID())) {
                    LOGGER.info("Renter mismatch for shop '" + payment.plotName + "'. Payment discarded (new renter or evicted).");
                    continue;
                }

                // With no destination account the renter is not charged at all and the payment
                // waits for a later check.
                UUID targetAccountUUID = shop.getTargetBankAccountUUID();
                if (targetAccountUUID == null) {
                    LOGGER.debug("Shop '" + payment.plotName + "' has no target account. Keeping payment pending.");
                    stillPending.add(payment);
                    continue;
                }

                // Money is taken from the renter before the deposit is tried. A team ID of 0 or
                // more sends it to that team bank, and a negative ID sends it to the player
                // account.
                if (AdminCommands.deductFromRenter(server, shop, payment.amount)) {
                    // Payment successful - now add to target
                    boolean deposited = shop.lightmansCurrencyTeamID >= 0
                            ? AdminCommands.addToTeamBank(server, shop.lightmansCurrencyTeamID, payment.amount, shop.lightmansCoinType)
                            : addToPlayerBank(server, targetAccountUUID, payment.amount, shop.lightmansCoinType);
                    // A paid pending entry resets the shop's missed count and marks rent
                    // collected, just as a regular collection does.
                    if (deposited) {
                        shop.markRentCollected();
                        shop.resetMissedRents();

                        String currency = getCurrencyType(shop.lightmansCoinType);
                        shop.recordTransaction(playerUUID, shop.renterName, payment.amount, "CHARGE", currency);

                        LOGGER.info("Auto-processed pending payment for " + shop.renterName + ": " + payment.amount + " for shop '" + payment.plotName + "'");
                    } else {
                        LOGGER.warn("Failed to deposit pending rent to target for shop '" + payment.plotName + "'. Refunding and keeping pending.");
                        AdminCommands.refundRenter(server, shop, payment.amount);
                        stillPending.add(payment);
                    }
                } else {
                    // A failed deduction here only keeps the entry queued; the missed-rent count
                    // is not raised on this path.
                    stillPending.add(payment);
                }
            }

            // Notes whether the list shrank: 3 payments with 1 paid, 1 discarded and 1 kept leaves
            // 1 < 3, so data is saved. A deposit failure that was refunded and kept does not
            // shrink the list.
            changed |= stillPending.size() < payments.size();
            if (stillPending.isEmpty()) {
                processedPlayers.add(playerUUIDString);
            } else {
                // Replaces the player's queue with the narrowed list so paid and discarded entries
                // disappear.
                AdminCommands.pendingPayments.put(playerUUIDString, stillPending);
            }
        }

        for (String playerUUIDString : processedPlayers) {
            AdminCommands.pendingPayments.remove(playerUUIDString);
        }

        // A single save covers the whole pass instead of one save per payment.
        if (changed) {
            AdminCommands.saveData(server.overworld());
        }
    }
    /**
     * Returns true only when the money reached its destination or the admin sink. Any missed count
     * of 1 or more doubles the charge, so a rent cost of 50 with missedRents 3 charges 100.
     */
    private boolean collectRent(MinecraftServer server, RentalShopData shop) {
        try {
            UUID renterUUID = shop.getRenterUUID();
            if (renterUUID == null) {
                return false;
            }

            long rentAmount = shop.rentCost;
            String rentDescription = "daily rent";

            if (shop.missedRents >= 1) {
                rentAmount = shop.rentCost * 2;
                rentDescription = "double rent (missed payment + current day)";
            }
            // The renter pays from their own bank or the payment source set for them; lightmansCurrencyTeamID is the landlord's destination
            boolean deductionSuccessful = AdminCommands.deductFromRenter(server, shop, rentAmount);

            if (deductionSuccessful) {
                // For admin-claimed shops the deducted amount is deposited nowhere and is still
                // recorded as a charge.
                if (shop.isAdminClaimed) {
                    shop.markRentCollected();
                    shop.resetMissedRents();
                    AdminCommands.removePendingPayment(renterUUID, shop.name); // the double rent paid the missed one
                    String currency = getCurrencyType(shop.lightmansCoinType);
                    shop.recordTransaction(renterUUID, shop.renterName, rentAmount, "CHARGE", currency);

                    AdminCommands.saveData(server.overworld());
                    LOGGER.info("Collected " + rentAmount + " Spurs " + rentDescription + " from " + shop.renterName + " for admin shop '" + shop.name + "' (deleted as money sink)");
                    return true;
                }

                // Without a destination the deduction is refunded and false is returned, and the
                // missed count is left unchanged.
                UUID targetAccountUUID = shop.getTargetBankAccountUUID();
                if (targetAccountUUID == null) {
                    LOGGER.warn("Rental shop '" + shop.name + "' has no target bank account configured");
                    AdminCommands.refundRenter(server, shop, rentAmount);
                    return false;
                }

                boolean depositSuccessful = false;
                // A team ID of 0 or more selects the team bank, while a negative ID falls back to
                // the player account found above.
                if (shop.lightmansCurrencyTeamID >= 0) {
                    depositSuccessful = AdminCommands.addToTeamBank(server, shop.lightmansCurrencyTeamID, rentAmount, shop.lightmansCoinType);
                } else {
                    depositSuccessful = addToPlayerBank(server, targetAccountUUID, rentAmount, shop.lightmansCoinType);
                }

                if (depositSuccessful) {
                    shop.markRentCollected();
                    shop.resetMissedRents();
                    AdminCommands.removePendingPayment(renterUUID, shop.name); // the double rent paid the missed one
                    String currency = getCurrencyType(shop.lightmansCoinType);
                    shop.recordTransaction(renterUUID, shop.renterName, rentAmount, "CHARGE", currency);

                    AdminCommands.saveData(server.overworld());

                    String targetType = shop.lightmansCurrencyTeamID >= 0 ? "team bank" : "player account";
                    LOGGER.info("Collected " + rentAmount + " Spurs " + rentDescription + " from " + shop.renterName + " for shop '" + shop.name + "' into " + targetType);
                    return true;
                } else {
                    LOGGER.warn("Failed to add rent to target account for shop '" + shop.name + "', refunding renter");

                    // The refund keeps the renter whole when the destination rejects the deposit.
                    // No missed rent is counted because the renter could pay.
                    AdminCommands.refundRenter(server, shop, rentAmount);
                    return false;
                }
            } else {
                // The queued amount is the possibly doubled rentAmount, and the count is raised
                // before shouldBeEvicted is consulted.
                shop.incrementMissedRents();
                AdminCommands.addPendingPayment(renterUUID, shop.name, rentAmount);

                LOGGER.info("Renter " + shop.renterName + " cannot pay " + rentAmount + " Spurs " + rentDescription + " for shop '" + shop.name + "' (Missed payments: " + shop.missedRents + "). Payment queued.");

                if (shop.shouldBeEvicted()) {
                    // evictRenter saves data itself, which is why only the non-eviction branch
                    // calls saveData here.
                    evictRenter(server, shop);
                    return false;
                } else {
                    AdminCommands.saveData(server.overworld());
                    return false;
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error collecting rent for shop '" + shop.name + "': " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    private void evictRenter(MinecraftServer server, RentalShopData shop) {
        try {
            UUID renterUUID = shop.getRenterUUID();
            String renterName = shop.renterName;
            ServerLevel serverLevel = server.overworld();

            // The claim is looked up at the shop's position in the overworld. If none is found,
            // the renter is still cleared from the shop.
            Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
            if (claim != null && renterUUID != null) {
                // Passing a null group removes the renter's permission group on that claim.
                claim.setPlayerGroup(renterUUID, null, false);
            }

            shop.clearRenter();

            // Data is saved before the map marker update, so the cleared renter is persisted even
            // if that notification fails.
            AdminCommands.saveData(serverLevel);

            BlueMapEventListener.onShopStatusChanged(shop, serverLevel);

            LOGGER.info("[EVICTION] Renter " + renterName + " has been evicted from shop '" + shop.name + "' due to 2 missed rent payments!");

        } catch (Exception e) {
            // Only the message is logged here, and steps completed before the exception stay
            // applied.
            LOGGER.error("Error evicting renter for shop '" + shop.name + "': " + e.getMessage());
        }
    }

    private static boolean addToPlayerBank(MinecraftServer server, UUID playerUUID, long amount, String lightmansCoinType) {
        return AdminCommands.addToPlayerBank(server, playerUUID, amount, lightmansCoinType);
    }

    /**
     * Produces the currency label stored with each transaction: a null coin type means "spurs",
     * and any non-null value means "coins".
     */
    private static String getCurrencyType(String lightmansCoinType) {
        if (lightmansCoinType == null) {
            return "spurs";
        }
        return "coins";
    }
}
