package com.example.flan_rent.util;

import com.example.flan_rent.CurrencyModCompat;
import com.example.flan_rent.data.Config;
import com.example.flan_rent.data.RentalShopData;

import io.github.flemmli97.flan.claim.Claim;
import io.github.flemmli97.flan.claim.ClaimBox;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages BlueMap markers for rental shops.
 * Uses reflection so this class loads even when BlueMap is not available.
 */
public class BlueMapMarkerManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRent-BlueMap");
    
    // Track initialization status
    private static boolean initialized = false;
    private static boolean blueMapAvailable = false;
    
    // Keep track of our created markers to avoid duplicates
    private static final Map<String, String> existingMarkers = new HashMap<>();
    
    // Store server level for deferred marker creation
    private static ServerLevel cachedServerLevel = null;
    
    // Track marker creation statistics
    private static int poiMarkersCreated = 0;
    private static int shapeMarkersCreated = 0;
    
    /**
     * Initialize BlueMap integration
     * Detects if BlueMap is available and configures markers
     */
    public static void initialize() {
        try {
            // Check if BlueMap API is available
            Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
            
            // Check if BlueMap is enabled in config
            if (Config.isBlueMapEnabled()) {
                LOGGER.info("BlueMap detected and ENABLED - rental markers will be created on the map");
                blueMapAvailable = true;
            } else {
                LOGGER.info("BlueMap detected but DISABLED in config - rental markers will not be shown");
                blueMapAvailable = false;
            }
        } catch (ClassNotFoundException e) {
            LOGGER.debug("BlueMap not available - rental markers disabled: {}", e.getMessage());
            blueMapAvailable = false;
        }
        initialized = true;
    }
    
    /**
     * Ensure initialization has occurred
     */
    public static void ensureInitialized() {
        if (!initialized) {
            initialize();
        }
    }
    
    /**
     * Check if BlueMap is available on the server
     * @return true if the BlueMap API class is on the classpath, false otherwise
     */
    public static boolean isBlueMapAvailable() {
        try {
            // Check if the BlueMap API class exists on the classpath
            Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
    
    /**
     * Reset marker creation counters
     */
    public static void resetMarkerCounters() {
        poiMarkersCreated = 0;
        shapeMarkersCreated = 0;
    }
    
    /**
     * Log summary of created markers
     * This should be called after a batch operation (like on server start)
     */
    public static void logMarkerSummary() {
        if (poiMarkersCreated > 0 || shapeMarkersCreated > 0) {
            LOGGER.info("Created {} bluemap poi markers and {} shape markers", 
                poiMarkersCreated, shapeMarkersCreated);
            resetMarkerCounters();
        }
    }
    
    /**
     * Create or update a rental marker in BlueMap
     * @param serverLevel The server level for BlueMap world lookup
     * @param shop The rental shop data containing name, position, rental status, etc.
     */
    public static void updateRentalMarker(ServerLevel serverLevel, RentalShopData shop) {
        if (!blueMapAvailable || shop == null || serverLevel == null) {
            return;
        }
        
        // Store the server level for later use
        cachedServerLevel = serverLevel;
        
        try {
            // Determine if shop is rented or available
            boolean isRented = shop.renterName != null && !shop.renterName.isEmpty();
            String status = isRented ? "Rented" : "Available";
            
            // Build marker content
            String htmlContent;
            
            if (isRented) {
                // For rented shops: name, status, renter and rent cost
                htmlContent = "Name: " + escapeHtml(shop.name) + "<br>" +
                             "Status: " + status + "<br>" +
                             "Renter: " + escapeHtml(shop.renterName) + "<br>" +
                             "Rent Cost: " + escapeHtml(formatPrice(shop.rentCost));
            } else {
                // For available shops: name, status, purchase & rental costs
                htmlContent = "Name: " + escapeHtml(shop.name) + "<br>" +
                             "Status: " + status + "<br>" +
                             "Purchase Cost: " + escapeHtml(formatPrice(shop.purchasePrice)) + "<br>" +
                             "Rent Cost: " + escapeHtml(formatPrice(shop.rentCost));
            }
            
            String markerKey = "rental_" + shop.name;
            
            // Check if marker already exists with same content
            if (existingMarkers.containsKey(markerKey) && 
                existingMarkers.get(markerKey).equals(htmlContent)) {
                // Skip marker update if content hasn't changed
                return;
            }
            
            // Always use shape markers (rectangles around claims)
            BlockPos shopPos = shop.getPosition();
            Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, shopPos);
            if (claim != null) {
                createOrUpdateShapeMarker(serverLevel, shop, claim, htmlContent);
                existingMarkers.put(markerKey, htmlContent);
            } else {
                LOGGER.warn("Could not find claim for rental shop '{}'", shop.name);
            }
        } catch (Exception e) {
            LOGGER.error("Error updating BlueMap marker for shop '{}': {}", shop.name, e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Encode plain text for inclusion in marker HTML
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Format a price value consistently based on the currency mod
     * 
     * @param value The price value to format
     * @return A formatted price string
     */
    private static String formatPrice(long value) {
        try {
            CurrencyModCompat.CurrencyMod mod = CurrencyModCompat.getLoadedCurrencyMod();
            
            if (mod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
                // Try using CoinValue API for Lightman's Currency formatting
                try {
                    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                    Class<?> coinValueClazz = classLoader.loadClass(
                            "io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue");
                    Method fromNumberMethod = coinValueClazz.getMethod("fromNumber", String.class, long.class);
                    Object coinValue = fromNumberMethod.invoke(null, "main", value);
                    
                    if (coinValue != null) {
                        // Get the string value using the getString method
                        Method getStringMethod = coinValue.getClass().getMethod("getString");
                        Object result = getStringMethod.invoke(coinValue);
                        
                        if (result != null && !result.toString().isEmpty()) {
                            return result.toString();
                        }
                    }
                } catch (Exception e) {
                    LOGGER.debug("Could not format Lightman's Currency price, using raw value: {}", e.getMessage());
                }
                return String.valueOf(value);
            } else if (mod == CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS) {
                // Create mod uses simple numeric values
                return String.valueOf(value);
            }
        } catch (Exception e) {
            LOGGER.debug("Error detecting currency mod, using raw value: {}", e.getMessage());
        }
        
        // Default fallback
        return String.valueOf(value);
    }
    
    /**
     * Creates or updates a shape marker, plus a POI marker, through BlueMap's API
     * 
     * @param serverLevel The server level
     * @param shop The rental shop data
     * @param claim The Flan claim to highlight
     * @param htmlContent Formatted HTML content for the marker
     */
    private static void createOrUpdateShapeMarker(ServerLevel serverLevel, RentalShopData shop, Claim claim, String htmlContent) {
        try {
            // Get the BlueMap API
            Class<?> blueMapAPIClass = Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
            Class<?> shapeMarkerClass = Class.forName("de.bluecolored.bluemap.api.markers.ShapeMarker");
            Class<?> poiMarkerClass = Class.forName("de.bluecolored.bluemap.api.markers.POIMarker");
            Class<?> shapeClass = Class.forName("de.bluecolored.bluemap.api.math.Shape");
            Class<?> colorClass = Class.forName("de.bluecolored.bluemap.api.math.Color");
            Class<?> markerSetClass = Class.forName("de.bluecolored.bluemap.api.markers.MarkerSet");
            Class<?> vector3dClass = Class.forName("com.flowpowered.math.vector.Vector3d");
            
            Optional<?> apiOptional = (Optional<?>) blueMapAPIClass.getMethod("getInstance").invoke(null);
            if (!apiOptional.isPresent()) {
                LOGGER.debug("BlueMap API not available");
                return;
            }
            
            Object blueMapAPI = apiOptional.get();
            
            // Get the BlueMap world and map
            Collection<?> allWorlds = (Collection<?>) blueMapAPI.getClass().getMethod("getWorlds").invoke(blueMapAPI);
            if (allWorlds.isEmpty()) {
                LOGGER.debug("No BlueMap worlds available for rental shop '{}'", shop.name);
                return;
            }
            
            // Create shape from claim boundaries
            ClaimBox claimBox = claim.display().box();
            double minX = claimBox.minX();
            double maxX = claimBox.maxX() + 1;
            double minZ = claimBox.minZ();
            double maxZ = claimBox.maxZ() + 1;
            
            // Calculate center for positioning
            double centerX = (minX + maxX) / 2.0;
            double centerZ = (minZ + maxZ) / 2.0;
            
            // Create shape from the rectangle points
            Method createRectMethod = shapeClass.getMethod("createRect", double.class, double.class, double.class, double.class);
            Object shapeRect = createRectMethod.invoke(null, minX, minZ, maxX, maxZ);

            // Create position vector for the shape marker
            Object position = vector3dClass.getConstructor(double.class, double.class, double.class)
                .newInstance(centerX, 64.0, centerZ);
                
            // Create a shape marker - this displays as a rectangle shape on the map
            Object markerBuilder = shapeMarkerClass.getMethod("builder").invoke(null);
            Class<?> builderClass = markerBuilder.getClass();
            
            // Configure the shape marker
            markerBuilder = builderClass.getMethod("label", String.class).invoke(markerBuilder, shop.name);
            markerBuilder = builderClass.getMethod("position", vector3dClass).invoke(markerBuilder, position);
            // Pass the rectangle as the marker's shape at height 64
            markerBuilder = builderClass.getMethod("shape", shapeClass, float.class).invoke(markerBuilder, shapeRect, 64.0f);
            markerBuilder = builderClass.getMethod("detail", String.class).invoke(markerBuilder, htmlContent);
            
            // Set shape appearance based on shop status
            Object lineColor, fillColor;
            boolean isRented = shop.renterName != null && !shop.renterName.isEmpty();
            
            if (isRented) {
                // Pink outline and fill for rented shops
                lineColor = colorClass.getConstructor(int.class, int.class, int.class, float.class)
                    .newInstance(255, 0, 255, 0.9f);
                fillColor = colorClass.getConstructor(int.class, int.class, int.class, float.class)
                    .newInstance(255, 0, 255, 0.3f);
            } else {
                // Green outline and fill for available shops
                lineColor = colorClass.getConstructor(int.class, int.class, int.class, float.class)
                    .newInstance(0, 255, 0, 0.8f);
                fillColor = colorClass.getConstructor(int.class, int.class, int.class, float.class)
                    .newInstance(0, 255, 0, 0.2f);
            }
            
            markerBuilder = builderClass.getMethod("lineColor", colorClass).invoke(markerBuilder, lineColor);
            markerBuilder = builderClass.getMethod("lineWidth", int.class).invoke(markerBuilder, 3);
            markerBuilder = builderClass.getMethod("fillColor", colorClass).invoke(markerBuilder, fillColor);
            markerBuilder = builderClass.getMethod("depthTestEnabled", boolean.class).invoke(markerBuilder, false);
            
            // Set high sorting value so it renders in front of other markers (like Flan claims)
            markerBuilder = builderClass.getMethod("sorting", Integer.class).invoke(markerBuilder, Integer.MAX_VALUE);
            
            // Build the shape marker
            Object marker = builderClass.getMethod("build").invoke(markerBuilder);
            
            boolean markerAdded = false;
            boolean poiMarkerAdded = false;
            
            // Add the shape marker and POI marker to all BlueMap maps in all worlds
            for (Object world : allWorlds) {
                try {
                    Iterable<?> mapsIterable = (Iterable<?>) world.getClass().getMethod("getMaps").invoke(world);
                    for (Object blueMapMap : mapsIterable) {
                        Map<String, Object> markerSets = (Map<String, Object>) blueMapMap.getClass()
                            .getMethod("getMarkerSets").invoke(blueMapMap);
                        
                        Object markerSet = markerSets.get("rentals");
                        if (markerSet == null) {
                            Object setBuilder = markerSetClass.getMethod("builder").invoke(null);
                            setBuilder = setBuilder.getClass().getMethod("label", String.class)
                                .invoke(setBuilder, "Rental Shops");
                            markerSet = setBuilder.getClass().getMethod("build").invoke(setBuilder);
                            markerSets.put("rentals", markerSet);
                        }
                        
                        // Get the markers of the rentals set
                        Map<String, Object> markers = (Map<String, Object>) markerSet.getClass()
                            .getMethod("getMarkers").invoke(markerSet);
                        
                        // Add shape marker to the map
                        markers.put("rental_" + shop.name, marker);
                        markerAdded = true;
                        
                        // Also add a POI marker so it shows in the sidebar like regular markers
                        try {
                            // Create POI marker builder
                            Object poiMarkerBuilder = poiMarkerClass.getMethod("builder").invoke(null);
                            Class<?> poiBuilderClass = poiMarkerBuilder.getClass();
                            
                            // Configure the POI marker
                            poiMarkerBuilder = poiBuilderClass.getMethod("label", String.class)
                                .invoke(poiMarkerBuilder, shop.name + " (Rental)");
                            poiMarkerBuilder = poiBuilderClass.getMethod("position", vector3dClass)
                                .invoke(poiMarkerBuilder, position);
                            poiMarkerBuilder = poiBuilderClass.getMethod("detail", String.class)
                                .invoke(poiMarkerBuilder, htmlContent);
                            
                            // Set high sorting value so it appears on top
                            poiMarkerBuilder = poiBuilderClass.getMethod("sorting", Integer.class)
                                .invoke(poiMarkerBuilder, Integer.MAX_VALUE);
                            
                            // Build and add the POI marker
                            Object poiMarker = poiBuilderClass.getMethod("build").invoke(poiMarkerBuilder);
                            markers.put("poi_rental_" + shop.name, poiMarker);
                            poiMarkerAdded = true;
                        } catch (Exception poiEx) {
                            // If creating POI marker fails, still have the shape marker as fallback
                            LOGGER.debug("Could not create POI marker for shop '{}': {}", shop.name, poiEx.getMessage());
                        }
                        
                        // Try to modify Flan markers' sorting values to ensure ours appear on top
                        try {
                            // Get the Flan marker set 
                            Object flanMarkerSet = markerSets.get("flan.claims");
                            if (flanMarkerSet != null) {
                                // Get all markers in the Flan set
                                Map<String, Object> flanMarkers = (Map<String, Object>) flanMarkerSet.getClass()
                                    .getMethod("getMarkers").invoke(flanMarkerSet);
                                
                                // Modify their sorting values to be lower than our markers
                                for (Object flanMarker : flanMarkers.values()) {
                                    try {
                                        Method setSortingMethod = flanMarker.getClass()
                                            .getMethod("setSorting", Integer.class);
                                        setSortingMethod.invoke(flanMarker, 100);
                                    } catch (NoSuchMethodException nsme) {
                                        // Flan markers might not expose their sorting property
                                        // Just continue to the next marker
                                    }
                                }
                                
                                LOGGER.debug("Applied sorting values to Flan claim markers for proper layering");
                            }
                        } catch (Exception flanEx) {
                            // If we can't modify Flan marker sorting, just continue
                            LOGGER.debug("Could not optimize Flan marker sorting: {}", flanEx.getMessage());
                        }
                    }
                } catch (Exception worldEx) {
                    LOGGER.debug("Could not add marker to BlueMap world: {}", worldEx.getMessage());
                }
            }
            
            if (markerAdded) {
                shapeMarkersCreated++;
            }
            
            if (poiMarkerAdded) {
                poiMarkersCreated++;
            }
        } catch (Exception e) {
            LOGGER.error("Failed to create BlueMap marker for shop '{}': {}", shop.name, e.getMessage(), e);
        }
    }
    
    /**
     * @deprecated Use updateRentalMarker(ServerLevel, RentalShopData) instead
     */
    @Deprecated
    public static void updateRentalMarker(String shopId, String shopName, double x, double y, double z, String renterName, long rentCost) {
        // Builds a RentalShopData from the arguments; needs a server level cached by an earlier call
        if (cachedServerLevel != null) {
            RentalShopData shop = new RentalShopData(shopName, new BlockPos((int)x, (int)y, (int)z), System.currentTimeMillis());
            shop.renterName = renterName;
            shop.rentCost = rentCost;
            updateRentalMarker(cachedServerLevel, shop);
        }
    }
    
    /**
     * Force update a rental marker by removing it and recreating it
     * Useful after admin commands or significant data changes
     * @param serverLevel The server level for BlueMap world lookup
     * @param shop The rental shop data containing updated info
     */
    public static void forceUpdateMarker(ServerLevel serverLevel, RentalShopData shop) {
        if (shop == null || serverLevel == null || !initialized || !blueMapAvailable) {
            return;
        }
        
        // Remove from cache to force update
        String markerKey = "rental_" + shop.name;
        existingMarkers.remove(markerKey);
        
        // Now update it
        updateRentalMarker(serverLevel, shop);
    }
    
    /**
     * @deprecated Use forceUpdateMarker(ServerLevel, RentalShopData) instead
     */
    @Deprecated
    public static void forceUpdateMarker(String shopId, String shopName, double x, double y, double z, String renterName, long rentCost) {
        if (cachedServerLevel != null) {
            RentalShopData shop = new RentalShopData(shopName, new BlockPos((int)x, (int)y, (int)z), System.currentTimeMillis());
            shop.renterName = renterName;
            shop.rentCost = rentCost;
            forceUpdateMarker(cachedServerLevel, shop);
        }
    }
    
    /**
     * Remove all BlueMap markers for a specific rental shop
     * Call this when a rental shop is deleted
     * 
     * @param shopName The name of the shop to remove markers for
     */
    public static void removeRentalMarkers(String shopName) {
        if (!blueMapAvailable) {
            return;
        }
        
        try {
            // Get the BlueMap API
            Class<?> blueMapAPIClass = Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
            Optional<?> apiOptional = (Optional<?>) blueMapAPIClass.getMethod("getInstance").invoke(null);
            
            if (!apiOptional.isPresent()) {
                return;
            }
            
            Object blueMapAPI = apiOptional.get();
            
            // Get all worlds
            Collection<?> allWorlds = (Collection<?>) blueMapAPI.getClass().getMethod("getWorlds").invoke(blueMapAPI);
            
            for (Object world : allWorlds) {
                // Get all maps in this world
                Iterable<?> mapsIterable = (Iterable<?>) world.getClass().getMethod("getMaps").invoke(world);
                
                for (Object blueMapMap : mapsIterable) {
                    // Get marker sets
                    Map<String, Object> markerSets = (Map<String, Object>) blueMapMap.getClass()
                        .getMethod("getMarkerSets").invoke(blueMapMap);
                    
                    // Look for our rentals marker set
                    Object markerSet = markerSets.get("rentals");
                    if (markerSet != null) {
                        Map<String, Object> markers = (Map<String, Object>) markerSet.getClass()
                            .getMethod("getMarkers").invoke(markerSet);
                        
                        // Remove shape marker by name
                        markers.remove("rental_" + shopName);
                        
                        // Also remove POI marker if it exists
                        markers.remove("poi_rental_" + shopName);
                        
                        LOGGER.info("Removed BlueMap markers for deleted rental shop '{}'", shopName);
                    }
                }
            }
            
            // Remove from our tracking map
            String markerKey = "rental_" + shopName;
            existingMarkers.remove(markerKey);
            
        } catch (Exception e) {
            LOGGER.debug("Error removing BlueMap markers for shop '{}': {}", shopName, e.getMessage());
        }
    }
    
    /**
     * Remove a rental marker from the tracking map
     * @param shopId The ID of the shop whose marker should be removed
     */
    public static void removeRentalMarker(String shopId) {
        // Simply remove from tracking map
        String markerKey = "rental_" + shopId;
        existingMarkers.remove(markerKey);
    }
    
    /**
     * Remove all BlueMap markers that are directly associated with rental shops
     * This safely removes only rental markers, leaving other markers intact
     */
    public static void removeAllRentalMarkers() {
        if (!initialized) {
            initialize();
        }
        
        if (!blueMapAvailable) {
            return;
        }
        
        try {
            // Get the BlueMap API
            Class<?> blueMapAPIClass = Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
            Optional<?> apiOptional = (Optional<?>) blueMapAPIClass.getMethod("getInstance").invoke(null);
            
            if (!apiOptional.isPresent()) {
                LOGGER.debug("BlueMapAPI instance not available for marker removal");
                return;
            }
            
            Object blueMapAPI = apiOptional.get();
            
            // Track metrics of removed markers
            int markersRemoved = 0;
            
            // Get all worlds
            Collection<?> allWorlds = (Collection<?>) blueMapAPI.getClass().getMethod("getWorlds").invoke(blueMapAPI);
            
            for (Object world : allWorlds) {
                // Get all maps in a world
                Iterable<?> mapsIterable = (Iterable<?>) world.getClass().getMethod("getMaps").invoke(world);
                
                for (Object blueMapMap : mapsIterable) {
                    // Get marker sets
                    Map<String, Object> markerSets = (Map<String, Object>) blueMapMap.getClass()
                        .getMethod("getMarkerSets").invoke(blueMapMap);
                    
                    // Look for our rentals marker set
                    Object markerSet = markerSets.get("rentals");
                    if (markerSet == null) {
                        continue;
                    }
                    
                    // Get all markers in our rental set
                    Map<String, Object> markers = (Map<String, Object>) markerSet.getClass()
                        .getMethod("getMarkers").invoke(markerSet);
                    
                    // Instead of removing the whole set, let's just remove markers that are within our rental set
                    // We'll use the rental_ and poi_rental_ prefixes to identify our markers
                    ArrayList<String> keysToRemove = new ArrayList<>();
                    for (String key : markers.keySet()) {
                        if (key.startsWith("rental_") || key.startsWith("poi_rental_")) {
                            keysToRemove.add(key);
                        }
                    }
                    
                    // Delete each marker individually
                    for (String key : keysToRemove) {
                        try {
                            Object marker = markers.get(key);
                            if (marker != null) {
                                // Try to call the delete method directly
                                try {
                                    Method deleteMethod = marker.getClass().getMethod("delete");
                                    deleteMethod.invoke(marker);
                                } catch (NoSuchMethodException nsme) {
                                    // If direct delete method isn't available, try removing from the map
                                    markers.remove(key);
                                }
                                markersRemoved++;
                            }
                        } catch (Exception removeError) {
                            LOGGER.debug("Error removing marker '{}': {}", key, removeError.getMessage());
                        }
                    }
                }
            }
            
            if (markersRemoved > 0) {
                LOGGER.info("Removed all {} BlueMap rental markers", markersRemoved);
            }
            
            // Also clear our tracking map
            existingMarkers.clear();
        } catch (Exception e) {
            LOGGER.error("Error removing all BlueMap markers: {}", e.getMessage(), e);
        }
    }
}
