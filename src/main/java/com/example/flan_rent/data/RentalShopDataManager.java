/*
 * Stores rental plots as JSON in rental_shops.json, as a map from plot name to RentalShopData.
 * loadShops always returns a new HashMap, which is empty when the file is absent or unreadable,
 * and it makes sure every loaded plot has a transactions list. An unreadable file is renamed with
 * a .broken suffix before the empty result is returned. saveShops rewrites the whole file from the
 * map it is given and creates the directory first if it is missing.
 */
package com.example.flan_rent.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves and loads rental plots as JSON: config/flan_rent/rental_shops.json
 */
public class RentalShopDataManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_DIR = "config/flan_rent";
    private static final String SHOPS_FILE = CONFIG_DIR + "/rental_shops.json";
    /**
     * The type token lets Gson build RentalShopData values instead of generic maps.
     */
    private static final Type SHOPS_TYPE = new TypeToken<Map<String, RentalShopData>>() {}.getType();

    /**
     * Load all rental plots by name (empty if none saved yet)
     */
    public static Map<String, RentalShopData> loadShops() {
        Map<String, RentalShopData> shops = new HashMap<>();
        File file = new File(SHOPS_FILE);
        if (!file.exists()) {
            return shops;
        }
        try (FileReader reader = new FileReader(file)) {
            Map<String, RentalShopData> loaded = GSON.fromJson(reader, SHOPS_TYPE);
            if (loaded != null) {
                for (RentalShopData shop : loaded.values()) {
                    // A field left out of the file keeps its initializer through the no-arg
                    // constructor, but an explicit null overwrites it, so this puts an empty list
                    // back for recordTransaction and getPlayerTransactions.
                    if (shop.transactions == null) {
                        shop.transactions = new ArrayList<>();
                    }
                }
                shops.putAll(loaded);
            }
            // Logged only after a successful parse; a file containing null logs 0.
            LOGGER.info("[Flan Rent] Loaded " + shops.size() + " rental plots");
        } catch (Exception e) {
            // Keep the unreadable file: the next save would overwrite it
            file.renameTo(new File(SHOPS_FILE + ".broken"));
            LOGGER.warn("[Flan Rent] Error loading rental plots: " + e.getMessage() + " (file kept as " + SHOPS_FILE + ".broken)");
        }
        return shops;
    }

    /**
     * Save all rental plots
     */
    public static void saveShops(Map<String, RentalShopData> shops, ServerLevel serverLevel) {
        try {
            Files.createDirectories(Paths.get(CONFIG_DIR));
            // FileWriter truncates, so plots removed from the map disappear from disk.
            try (FileWriter writer = new FileWriter(SHOPS_FILE)) {
                GSON.toJson(shops, SHOPS_TYPE, writer);
            }
        } catch (IOException e) {
            LOGGER.warn("[Flan Rent] Error saving rental plots: " + e.getMessage());
        }
    }
}
