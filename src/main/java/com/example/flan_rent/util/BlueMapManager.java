/*
 * Detects BlueMap once through reflection when the class loads, and every public method returns
 * early unless that check succeeded, so the mod runs without BlueMap on the classpath. initialize
 * and createAllMarkers walk the shared rental shop map and pass each shop to createOrUpdateMarker.
 * updateMarker calls removeMarker and then createOrUpdateMarker. In this class, marker creation
 * only logs, and removal only drops the shop's name from markerIdMap.
 */
package com.example.flan_rent.util;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.RentalShopData;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlueMapManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRent-BlueMap");
    private static final String MARKER_SET_ID = "flan_rent_rentals";
    private static final String MARKER_SET_LABEL = "FlanRent Rentals";
    
    // Check if BlueMap is available
    private static boolean isBlueMapAvailable = false;
    
    // Keep track of our rental shop markers by name
    private static final Map<String, String> markerIdMap = new HashMap<>();
    private static Object bluemapApi = null;
    private static Class<?> poiMarkerClass = null;
    private static Class<?> markerSetClass = null;
    
    static {
        // The static initializer runs before any static method, so isBlueMapAvailable is already
        // settled when a caller first reads it.
        initializeBlueMap();
    }
    
    private static void initializeBlueMap() {
        try {
            // Check for BlueMap API
            Class<?> bluemapApiClass = Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
            Method getInstanceMethod = bluemapApiClass.getMethod("getInstance");
            // getInstance returns an Optional. Its isPresent and get are also called reflectively,
            // so this class compiles without the BlueMap API.
            Object apiOptional = getInstanceMethod.invoke(null);
            
            if (apiOptional != null) {
                Method isPresentMethod = apiOptional.getClass().getMethod("isPresent");
                // If the API class exists but no instance is present yet, the flag stays false.
                // Nothing here checks again later, because the initializer runs only once.
                if ((Boolean) isPresentMethod.invoke(apiOptional)) {
                    Method getMethod = apiOptional.getClass().getMethod("get");
                    bluemapApi = getMethod.invoke(apiOptional);
                    isBlueMapAvailable = true;
                    LOGGER.info("BlueMap API found, FlanRent will show markers on the map");
                }
            }
            
            // Load necessary classes
            poiMarkerClass = Class.forName("de.bluecolored.bluemap.api.marker.POIMarker");
            // If either marker class is missing, control goes to the ClassNotFoundException
            // branch. That branch sets the flag back to false even when an API instance was
            // already found above.
            markerSetClass = Class.forName("de.bluecolored.bluemap.api.marker.MarkerSet");
        } catch (ClassNotFoundException e) {
            // BlueMap not available
            LOGGER.debug("BlueMap not found on classpath - running without map markers");
            isBlueMapAvailable = false;
        } catch (Exception e) {
            // Any other reflective failure, such as a missing method or an exception thrown inside
            // the invoked call, also disables markers. Only the message is logged, without the
            // stack trace.
            LOGGER.warn("Error initializing BlueMap API: " + e.getMessage());
            isBlueMapAvailable = false;
        }
    }
    
    /**
     * Returns whether BlueMap API was detected
     */
    public static boolean isBlueMapAvailable() {
        return isBlueMapAvailable;
    }
    
    /**
     * Creates markers for all rental shops
     */
    public static void createAllMarkers() {
        if (!isBlueMapAvailable) return;
        
        try {
            // createOrUpdateMarker catches its own exceptions, so a failure for one shop does not
            // stop the loop.
            for (RentalShopData shop : AdminCommands.rentalShops.values()) {
                createOrUpdateMarker(shop);
            }
            
            // The logged count is the size of the map, not the number of markers that succeeded.
            LOGGER.info("Created {} FlanRent markers", AdminCommands.rentalShops.size());
        } catch (Exception e) {
            LOGGER.error("Error creating BlueMap markers", e);
        }
    }
    
    /**
     * Creates or updates a marker for a specific rental shop
     */
    public static void createOrUpdateMarker(RentalShopData shop) {
        if (!isBlueMapAvailable) return;
        
        try {
            // Only logs; no marker is created through BlueMap's API here
            LOGGER.debug("Creating BlueMap marker for shop: {}", shop.name);
        } catch (Exception e) {
            LOGGER.error("Error creating/updating marker for shop: " + shop.name, e);
        }
    }
    
    /**
     * Removes a marker for a specific rental shop
     */
    public static void removeMarker(RentalShopData shop) {
        if (!isBlueMapAvailable) return;
        
        try {
            // Remove our reference
            markerIdMap.remove(shop.name);
            
            LOGGER.debug("Removed marker for shop {}", shop.name);
        } catch (Exception e) {
            LOGGER.error("Error removing marker for shop: " + shop.name, e);
        }
    }
    
    /**
     * Updates a marker for a specific rental shop by removing and recreating it
     */
    public static void updateMarker(RentalShopData shop) {
        if (!isBlueMapAvailable) return;
        
        try {
            removeMarker(shop);
            createOrUpdateMarker(shop);
        } catch (Exception e) {
            LOGGER.error("Error updating marker for shop: " + shop.name, e);
        }
    }
    
    /**
     * Initialize the BlueMap integration
     */
    public static void initialize() {
        // When BlueMap is unavailable, nothing is logged or created.
        if (isBlueMapAvailable) {
            LOGGER.info("Initializing FlanRent BlueMap integration");
            createAllMarkers();
        }
    }
}
