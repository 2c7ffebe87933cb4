/*
 * Keeps each player's default bank name in a static map keyed by UUID string and mirrors it to
 * default_banks.json. loadDefaultBanks replaces the map's contents from the file, so it has to run
 * before getDefaultBank can return saved values. setDefaultBank changes the map and then rewrites
 * the whole file straight away. When that write fails the error is only logged and the new value
 * stays in memory until the next reload.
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
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each player's default bank (player or team name) for new rental plots: config/flan_rent/default_banks.json
 */
public class PlayerDefaultBankManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_DIR = "config/flan_rent";
    private static final String BANKS_FILE = CONFIG_DIR + "/default_banks.json";
    private static final Type BANKS_TYPE = new TypeToken<Map<String, String>>() {}.getType();

    /**
     * Keys are UUID.toString() values, the same strings used by getDefaultBank, setDefaultBank and
     * the file.
     */
    private static final Map<String, String> defaultBanks = new HashMap<>();

    /**
     * Load default banks from file
     */
    public static void loadDefaultBanks() {
        // Clearing first makes a reload drop entries that are no longer in the file; a missing or
        // unreadable file leaves the map empty.
        defaultBanks.clear();
        File file = new File(BANKS_FILE);
        if (!file.exists()) {
            return;
        }
        try (FileReader reader = new FileReader(file)) {
            Map<String, String> loaded = GSON.fromJson(reader, BANKS_TYPE);
            if (loaded != null) {
                defaultBanks.putAll(loaded);
            }
            // Counts the entries after the merge, so an empty file logs 0.
            LOGGER.info("[Flan Rent] Loaded " + defaultBanks.size() + " default bank(s)");
        } catch (Exception e) {
            // Keep the unreadable file: the next save would overwrite it
            file.renameTo(new File(BANKS_FILE + ".broken"));
            LOGGER.warn("[Flan Rent] Error loading default banks: " + e.getMessage() + " (file kept as " + BANKS_FILE + ".broken)");
        }
    }

    /**
     * Get a player's default bank name, or null if none is set
     */
    public static String getDefaultBank(UUID playerUUID) {
        // Returns null for a player who never set a bank, and also after a reload that found no
        // file.
        return defaultBanks.get(playerUUID.toString());
    }

    /**
     * Set a player's default bank name and save
     */
    public static void setDefaultBank(UUID playerUUID, String bankName) {
        // A second call for the same player replaces the earlier bank name.
        defaultBanks.put(playerUUID.toString(), bankName);
        try {
            Files.createDirectories(Paths.get(CONFIG_DIR));
            try (FileWriter writer = new FileWriter(BANKS_FILE)) {
                // The whole map is written each time, not just the changed entry.
                GSON.toJson(defaultBanks, BANKS_TYPE, writer);
            }
        } catch (IOException e) {
            LOGGER.warn("[Flan Rent] Error saving default banks: " + e.getMessage());
        }
    }
}
