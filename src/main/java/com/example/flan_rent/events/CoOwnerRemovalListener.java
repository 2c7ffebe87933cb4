package com.example.flan_rent.events;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.RentalShopData;
import com.example.flan_rent.util.ClaimHelper;

import io.github.flemmli97.flan.claim.Claim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives up a rented plot when its renter is no longer Co-Owner of the plot's Flan claim (the owner took them out
 * in Flan). Checked every second, after {@link ClaimDeletionListener} (plots whose claim is gone are left to it).
 * Only a renter seen as Co-Owner at an earlier check loses the plot: Flan keeps a group the renter already had.
 */
public class CoOwnerRemovalListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");
    private static final int CHECK_INTERVAL_TICKS = 20;
    /**
     * Plot name to the renter UUID last seen as Co-Owner of the plot's claim.
     */
    private final Map<String, UUID> coOwnersSeen = new HashMap<>();
    private int tickCounter = 0;

    public CoOwnerRemovalListener() {
        NeoForge.EVENT_BUS.register(this);
    }

    /**
     * LOW priority runs after ClaimDeletionListener's default NORMAL priority on the same tick
     * event.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onServerTick(ServerTickEvent.Post event) {
        if (++tickCounter < CHECK_INTERVAL_TICKS) {
            return;
        }
        tickCounter = 0;
        ServerLevel serverLevel = event.getServer().overworld();
        // Drops entries for plots that no longer exist.
        coOwnersSeen.keySet().retainAll(AdminCommands.rentalShops.keySet());

        for (RentalShopData shop : new ArrayList<>(AdminCommands.rentalShops.values())) {
            UUID renterUUID = shop.getRenterUUID();
            if (renterUUID == null) {
                coOwnersSeen.remove(shop.name);
                continue;
            }
            Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
            // The group name must match "Co-Owner" exactly.
            if (claim != null && "Co-Owner".equals(claim.groupForPlayer(renterUUID))) {
                coOwnersSeen.put(shop.name, renterUUID);
                continue;
            }
            // With no claim, the entry is kept and the plot is left to ClaimDeletionListener.
            // Otherwise the plot is unclaimed only if this same renter was seen as Co-Owner
            // before.
            if (claim == null || !renterUUID.equals(coOwnersSeen.remove(shop.name))) {
                continue;
            }

            // Give the plot up as /flanrent unclaim does
            String renterName = shop.renterName;
            // The plot stays in rentalShops and becomes available again.
            shop.clearRenter();
            AdminCommands.saveData(serverLevel);
            BlueMapEventListener.onShopStatusChanged(shop, serverLevel);
            LOGGER.info("[Flan Rent] " + renterName + " is no longer Co-Owner of rental plot '" + shop.name + "' - plot unclaimed");
        }
    }
}
