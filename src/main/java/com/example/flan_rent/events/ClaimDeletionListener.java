package com.example.flan_rent.events;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.RentalShopData;
import com.example.flan_rent.util.ClaimHelper;

import io.github.flemmli97.flan.claim.Claim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes rental plots whose Flan claim was deleted. Flan fires no event for that, so every second the plots are
 * checked: a plot is gone when no claim is at its position, or when the claim it was last seen in was removed
 * (a plot in an unclaimed subclaim now falls in the parent claim).
 */
public class ClaimDeletionListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");
    /**
     * 20 ticks is one second at the normal 20 ticks per second.
     */
    private static final int CHECK_INTERVAL_TICKS = 20;
    /**
     * Last claim seen for each plot name. It shows that a subclaim was removed even though the
     * position now resolves to the parent claim.
     */
    private final Map<String, Claim> lastSeenClaims = new HashMap<>();
    private int tickCounter = 0;

    public ClaimDeletionListener() {
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (++tickCounter < CHECK_INTERVAL_TICKS) {
            return;
        }
        tickCounter = 0;
        ServerLevel serverLevel = event.getServer().overworld();
        // Drops entries for plots removed by other code since the last check.
        lastSeenClaims.keySet().retainAll(AdminCommands.rentalShops.keySet());

        // Iterates over a copy because plots are removed from rentalShops inside the loop.
        for (RentalShopData shop : new ArrayList<>(AdminCommands.rentalShops.values())) {
            Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
            Claim lastSeen = lastSeenClaims.get(shop.name);
            // On the first sighting (lastSeen null), the claim is only recorded. A plot stays
            // while a claim is found and the one last seen is not removed.
            if (claim != null && (lastSeen == null || !lastSeen.isRemoved())) {
                lastSeenClaims.put(shop.name, claim);
                continue;
            }

            // Remove the plot as /flanrentadmin remove does
            AdminCommands.rentalShops.remove(shop.name);
            lastSeenClaims.remove(shop.name);
            BlueMapEventListener.onShopDeleted(shop, serverLevel);
            AdminCommands.saveData(serverLevel);
            LOGGER.info("[Flan Rent] Flan claim of rental plot '" + shop.name + "' was deleted - plot removed");
        }
    }
}
