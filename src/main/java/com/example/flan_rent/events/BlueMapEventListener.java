/*
 * Forwards rental shop lifecycle events (creation, deletion, and the rented/available status
 * change) to RentalMarkerService so its map markers follow the shop, then logs the shop name at
 * debug level. The three static methods are stateless and share only the logger. Callers pick the
 * method that matches the event, and a null shop or level makes any of them a no-op.
 */
package com.example.flan_rent.events;

import com.example.flan_rent.data.RentalShopData;
import com.example.flan_rent.util.RentalMarkerService;

import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlueMapEventListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRent");

    /**
     * Called when a rental shop is created
     */
    public static void onShopCreated(RentalShopData shop, ServerLevel serverLevel) {
        // This guard runs before the service call and the log line, so shop.name is never read
        // when shop is null.
        if (shop == null || serverLevel == null) return;
        
        RentalMarkerService.onRentalShopCreated(serverLevel, shop);
        LOGGER.debug("Registered rental shop: {}", shop.name);
    }

    /**
     * Called when a rental shop is deleted
     */
    public static void onShopDeleted(RentalShopData shop, ServerLevel serverLevel) {
        if (shop == null || serverLevel == null) return;
        
        RentalMarkerService.onRentalShopDeleted(serverLevel, shop);
        LOGGER.debug("Unregistered rental shop: {}", shop.name);
    }

    /**
     * Called when rental status changes (rented <-> available)
     */
    public static void onShopStatusChanged(RentalShopData shop, ServerLevel serverLevel) {
        if (shop == null || serverLevel == null) return;
        
        RentalMarkerService.onRentalStatusChanged(serverLevel, shop);
        LOGGER.debug("Updated rental shop status: {}", shop.name);
    }
}
