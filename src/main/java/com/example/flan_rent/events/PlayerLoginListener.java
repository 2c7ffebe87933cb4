/*
 * On each player login, sends that player their pending rent payments, listing each plot's amount
 * and then the total. It then warns about every plot they rent that has missed rent. The
 * constructor registers the instance on the NeoForge event bus, so creating it is enough to start
 * receiving login events. Amounts are labelled with a unit that depends on which currency mod was
 * detected.
 */
package com.example.flan_rent.events;

import com.example.flan_rent.CurrencyModCompat;
import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.PendingPaymentData;
import com.example.flan_rent.data.RentalShopData;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Tells players on login about their pending rent payments and plots behind on rent.
 */
public class PlayerLoginListener {

    /**
     * Every instance registers on its own, so two instances would send each notice twice.
     */
    public PlayerLoginListener() {
        NeoForge.EVENT_BUS.register(this);
    }

    /**
     * Send pending payment and missed rent notices to the player who logged in
     */
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The pattern check binds the player and skips any entity that is not a ServerPlayer.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        List<PendingPaymentData.PendingPaymentEntry> payments = AdminCommands.getPendingPayments(player.getUUID());
        if (!payments.isEmpty()) {
            player.sendSystemMessage(Component.literal("§6[Flan Rent] §cYou have " + payments.size() + " pending rent payment(s):"));
            // The total is summed as the entries are printed; for example, entries of 100 and 50
            // give "Total pending: 150".
            long total = 0;
            for (PendingPaymentData.PendingPaymentEntry payment : payments) {
                player.sendSystemMessage(Component.literal("§6[Flan Rent] §7- Plot §e" + payment.plotName + "§7: §e" + formatAmount(payment.amount)));
                total += payment.amount;
            }
            player.sendSystemMessage(Component.literal("§6[Flan Rent] §cTotal pending: §e" + formatAmount(total)));
        }

        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            // Unrented plots return a null UUID, which never equals the player's UUID, so they are
            // skipped; a player who rents several plots gets one line for each plot that is
            // behind.
            if (player.getUUID().equals(shop.getRenterUUID()) && shop.isBehindOnPayments()) {
                // The "2" matches the threshold in shouldBeEvicted (missedRents >= 2).
                player.sendSystemMessage(Component.literal("§6[Flan Rent] §cYour plot '§e" + shop.name + "§c' is behind on rent: "
                        + shop.getMissedRentCount() + " missed payment(s). You will be evicted after 2."));
            }
        }
    }

    private static String formatAmount(long amount) {
        // The first call runs detection if it has not happened yet. For example, 150 becomes "150
        // Spurs" with Numismatics, "150 Coins" with Lightman's Currency and "150 Currency" when no
        // mod is found.
        CurrencyModCompat.CurrencyMod mod = CurrencyModCompat.getLoadedCurrencyMod();
        return amount + (mod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY ? " Coins" : mod == CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS ? " Spurs" : " Currency");
    }
}
