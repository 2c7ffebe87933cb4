package com.example.flan_rent.util;

import com.example.flan_rent.CurrencyModCompat;
import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.RentalShopData;

import io.github.flemmli97.flan.claim.Claim;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for integrating rental info with Flan claims and BlueMap markers.
 * Links rentals to the claims they are located in.
 */
public class RentalMarkerService {

    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRent-Markers");

    // Map to track claims and their associated rental shops
    private static final Map<String, RentalShopData> claimToShopMap = new HashMap<>();

    /**
     * Called when a rental shop is created.
     * Attempts to link it to a Flan claim.
     *
     * @param serverLevel The server level
     * @param shop The rental shop
     */
    public static void onRentalShopCreated(ServerLevel serverLevel, RentalShopData shop) {
        if (serverLevel == null || shop == null) {
            return;
        }

        try {
            // The marker is created even when the shop lies outside any claim. If the lookup
            // throws, neither the link nor the marker is made.
            Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
            if (claim != null) {
                String claimId = getClaimIdentifier(claim);
                claimToShopMap.put(claimId, shop);
                LOGGER.info("Rental shop '{}' linked to claim at {}", shop.name, shop.getPosition());
            }

            // Create the BlueMap marker for the new shop
            BlueMapMarkerManager.updateRentalMarker(serverLevel, shop);
        } catch (Exception e) {
            LOGGER.error("Error linking rental shop to claim", e);
        }
    }

    /**
     * Called when a rental shop is deleted.
     * Removes it from the mapping.
     *
     * @param serverLevel The server level
     * @param shop The rental shop
     */
    public static void onRentalShopDeleted(ServerLevel serverLevel, RentalShopData shop) {
        if (serverLevel == null || shop == null) {
            return;
        }

        try {
            // The marker is removed by shop name even when no claim is found. It is skipped only
            // if the claim lookup throws.
            Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
            if (claim != null) {
                String claimId = getClaimIdentifier(claim);
                // The key is the claim's, so this removes whichever shop is currently linked to
                // that claim, even if another shop was linked there later than this one.
                claimToShopMap.remove(claimId);
                LOGGER.info("Rental shop '{}' unlinked from claim", shop.name);
            }

            // Also try to remove BlueMap marker
            BlueMapMarkerManager.removeRentalMarkers(shop.name);
        } catch (Exception e) {
            LOGGER.error("Error unlinking rental shop from claim", e);
        }
    }

    /**
     * Called when a rental status changes (rented/returned).
     * Refreshes the claim mapping and logs the new status.
     *
     * @param serverLevel The server level
     * @param shop The rental shop
     */
    public static void onRentalStatusChanged(ServerLevel serverLevel, RentalShopData shop) {
        if (serverLevel == null || shop == null) {
            return;
        }

        try {
            Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
            if (claim != null) {
                String claimId = getClaimIdentifier(claim);
                claimToShopMap.put(claimId, shop);

                // A null renterName means the shop is available; the same test decides the status
                // block in the marker text.
                String status = shop.renterName != null ? "RENTED by " + shop.renterName : "AVAILABLE";
                LOGGER.info("Rental shop '{}' status changed: {}", shop.name, status);
            }

            // Refresh the BlueMap marker's colour and text
            BlueMapMarkerManager.updateRentalMarker(serverLevel, shop);
        } catch (Exception e) {
            LOGGER.error("Error updating rental status", e);
        }
    }

    /**
     * Gets the rental shop associated with a claim.
     *
     * @param claim The Flan claim
     * @return The rental shop, or null if not a rental claim
     */
    public static RentalShopData getRentalShopForClaim(Claim claim) {
        if (claim == null) {
            // A null claim is treated like a claim with no rental.
            return null;
        }

        String claimId = getClaimIdentifier(claim);
        return claimToShopMap.get(claimId);
    }

    /**
     * Initializes the mapping by going through all rental shops.
     *
     * @param serverLevel The server level
     */
    public static void initialize(ServerLevel serverLevel) {
        if (serverLevel == null) {
            return;
        }

        try {
            // Clearing first drops links for shops that no longer exist. If an error occurs
            // partway, the map keeps only the shops linked before it.
            claimToShopMap.clear();

            // Get all rental shops from AdminCommands
            for (RentalShopData shop : AdminCommands.rentalShops.values()) {
                Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
                if (claim != null) {
                    String claimId = getClaimIdentifier(claim);
                    claimToShopMap.put(claimId, shop);
                }
            }

            LOGGER.info("Initialized rental marker service with {} rental shops", claimToShopMap.size());
        } catch (Exception e) {
            LOGGER.error("Error initializing rental marker service", e);
        }
    }

    /**
     * Creates a unique identifier for a claim.
     */
    private static String getClaimIdentifier(Claim claim) {
        UUID owner = claim.getOwner();
        String ownerStr = owner != null ? owner.toString() : "admin";
        // Two shops inside the same claim get the same key, so a later put replaces the earlier
        // link; shops are keyed by claim, not by name. A claim with no owner is keyed under
        // "admin". For a hash of 255 the key is "<owner-uuid>_ff".
        return ownerStr + "_" + Integer.toHexString(claim.hashCode());
    }

    /**
     * Formats rental info for display in markers.
     *
     * @param shop The rental shop
     * @param serverLevel The server level for claim lookup
     * @return Formatted text for BlueMap
     */
    public static String formatRentalInfoForBlueMap(RentalShopData shop, ServerLevel serverLevel) {
        if (shop == null) {
            return "";
        }

        try {
            StringBuilder html = new StringBuilder();
            html.append("<div style='font-size: 12px; font-family: monospace;'>");

            // Plot name
            html.append("<b>\uD83C\uDFEA ").append(escape(shop.name)).append("</b><br>");

            // Owner info from claim
            Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
            if (claim != null && claim.getOwner() != null) {
                // The owner is written as its raw UUID, which contains only hex digits and dashes,
                // so it needs no escaping.
                html.append("<b>Owner:</b> ").append(claim.getOwner()).append("<br>");
            }

            // Location
            html.append("<b>Location:</b> X:").append(shop.posX)
                .append(" Y:").append(shop.posY)
                .append(" Z:").append(shop.posZ)
                .append("<br>");

            // Prices
            html.append("<b>Purchase Price:</b> ").append(formatPrice(shop.purchasePrice, shop)).append("<br>");
            html.append("<b>Daily Rent:</b> ").append(formatPrice(shop.rentCost, shop)).append("<br>");

            // Status
            if (shop.renterName != null) {
                html.append("<b>Status:</b> \uD83D\uDD12 RENTED<br>");
                html.append("<b>Renter:</b> ").append(escape(shop.renterName)).append("<br>");
                html.append("<b>Last Payment:</b> ").append(shop.getFormattedLastRentPaymentDate()).append("<br>");
                if (shop.isBehindOnPayments()) {
                    html.append("<b style='color: red;'>\u26A0\uFE0F Behind on Payments: ")
                        .append(shop.getMissedRentCount()).append(" missed rent(s)</b><br>");
                }
            } else {
                html.append("<b>Status:</b> \uD83D\uDD13 AVAILABLE<br>");
            }

            html.append("</div>");
            return html.toString();
        } catch (Exception e) {
            LOGGER.error("Error formatting rental info for BlueMap", e);
            return "<div>Rental Plot (unable to load details)</div>";
        }
    }

    /**
     * Formats a price for display based on the detected currency mod.
     */
    private static String formatPrice(long amount, RentalShopData shop) {
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();

        // Reflection lets this compile and run without the currency mod on the classpath. Only
        // coin types whose name contains "coin" go through CoinValue; any other type is shown as
        // Emeralds.
        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            // Check if shop is configured for LC coins
            if (shop.lightmansCoinType != null && shop.lightmansCoinType.contains("coin")) {
                // Use reflection to access CoinValue.fromNumber().getString()
                try {
                    // Load the CoinValue class using the thread's context classloader
                    ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
                    Class<?> coinValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue");
                    java.lang.reflect.Method fromNumberMethod = coinValueClass.getMethod("fromNumber", String.class, long.class);

                    // Call CoinValue.fromNumber("main", amount)
                    Object formattedMoneyValue = fromNumberMethod.invoke(null, "main", amount);

                    if (formattedMoneyValue != null) {
                        // Call getString() on the returned object
                        java.lang.reflect.Method getStringMethod = formattedMoneyValue.getClass().getMethod("getString");
                        Object stringResult = getStringMethod.invoke(formattedMoneyValue);

                        // A null or empty result falls through to the raw value, so 150 shows as
                        // "150 Coins".
                        if (stringResult != null && !stringResult.toString().isEmpty()) {
                            return stringResult.toString();
                        }
                    }
                } catch (Exception e) {
                    // Reflection failed, fall back to simple format
                    LOGGER.debug("Could not format price using CoinValue, falling back to raw value: {}", e.getMessage());
                }
                // Fallback
                return amount + " Coins";
            } else {
                return amount + " Emeralds";
            }
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS) {
            return amount + " Spurs";
        } else {
            return amount + " Currency";
        }
    }

    /**
     * Escapes HTML special characters.
     */
    private static String escape(String text) {
        if (text == null) return "";
        // The ampersand must be replaced first, otherwise the entities added by the later
        // replacements would be escaped a second time. For example, "<a&b>" becomes
        // "&lt;a&amp;b&gt;". A null input becomes an empty string.
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Gets all rental shops being tracked.
     *
     * @return Map of claim IDs to rental shops
     */
    public static Map<String, RentalShopData> getAllRentalShops() {
        // This returns a copy, so callers cannot change the internal map, but the shop objects in
        // it are the same instances.
        return new HashMap<>(claimToShopMap);
    }
}
