package com.example.flan_rent.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration manager for Flan Rent mod settings.
 * Handles both currency compatibility and BlueMap integration settings.
 *
 * Single unified config file: config/flan_rent/config.json
 * Auto-migrates from old config files on load.
 */
public class Config {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Relative path, so it resolves against the process working directory.
     */
    private static final String CONFIG_DIR = "config/flan_rent";
    private static final String CONFIG_FILE = CONFIG_DIR + "/config.json";

    public enum CurrencyPreference {
        NUMISMATICS("numismatics"),
        LIGHTMANS_CURRENCY("lightmanscurrency"),
        AUTO("auto");

        private final String id;

        CurrencyPreference(String id) {
            this.id = id;
        }

        public static CurrencyPreference fromString(String id) {
            for (CurrencyPreference pref : values()) {
                if (pref.id.equalsIgnoreCase(id)) {
                    return pref;
                }
            }
            // Matching ignores case. A null, blank or unknown id yields AUTO, not the NUMISMATICS
            // default this class uses elsewhere.
            return AUTO; // Default fallback
        }

        public String getId() {
            return id;
        }
    }

    // Currency configuration
    private static CurrencyPreference currencyPreference = CurrencyPreference.NUMISMATICS;

    // BlueMap configuration (default: enabled)
    private static boolean bluemapEnabled = true;

    /**
     * Load all configuration from single config.json file
     */
    public static void loadConfig() {
        // Migration runs before the existence check because it writes config.json, and the read
        // below then picks up the migrated values. A missing config.json is written from the
        // in-memory values, which are the defaults on first start.
        try {
            // Create config directory if it doesn't exist
            Path configPath = Paths.get(CONFIG_DIR);
            Files.createDirectories(configPath);

            // Migrate from old config files if they exist
            migrateOldConfig();

            // Load unified config
            File configFile = new File(CONFIG_FILE);
            if (!configFile.exists()) {
                // Config doesn't exist - create default
                saveConfig();
                return;
            }

            // Read config file
            try (FileReader reader = new FileReader(configFile)) {
                // fromJson returns null for an empty file, hence the null checks. An absent key
                // leaves the current in-memory value in place rather than resetting it.
                JsonObject json = GSON.fromJson(reader, JsonObject.class);

                // Load currency preference
                if (json != null && json.has("currency_preference")) {
                    String prefStr = json.get("currency_preference").getAsString();
                    currencyPreference = CurrencyPreference.fromString(prefStr);
                }

                // Load BlueMap setting
                if (json != null && json.has("bluemap_enabled")) {
                    bluemapEnabled = json.get("bluemap_enabled").getAsBoolean();
                }
            }

            LOGGER.info("[Flan Rent] Loaded currency preference: " + currencyPreference.getId());
            LOGGER.info("[Flan Rent] BlueMap integration is " + (bluemapEnabled ? "ENABLED" : "DISABLED"));

        } catch (IOException | RuntimeException e) {
            // Malformed JSON or a value of the wrong type lands here and resets both settings,
            // even one already read successfully. The file itself is left unchanged.
            LOGGER.warn("[Flan Rent] Error loading currency config: " + e.getMessage());
            currencyPreference = CurrencyPreference.NUMISMATICS;
            bluemapEnabled = true;
        }
    }

    /**
     * Migrate settings from old config files to unified config.json
     * Reads from currency_config.json and bluemap_config.json, then deletes them.
     */
    private static void migrateOldConfig() {
        // A failure while reading an old file skips the save and the deletions. The old files then
        // stay, and migration is retried on the next load.
        try {
            File oldCurrencyFile = new File(CONFIG_DIR + "/currency_config.json");
            File oldBlueMapFile = new File(CONFIG_DIR + "/bluemap_config.json");

            // Check if any old files exist
            if (!oldCurrencyFile.exists() && !oldBlueMapFile.exists()) {
                return; // Nothing to migrate
            }

            LOGGER.info("[Flan Rent] Migrating old config files to new format...");

            // Migrate currency_config.json
            if (oldCurrencyFile.exists()) {
                try (FileReader reader = new FileReader(oldCurrencyFile)) {
                    JsonObject json = GSON.fromJson(reader, JsonObject.class);
                    if (json != null && json.has("currency_preference")) {
                        String prefStr = json.get("currency_preference").getAsString();
                        currencyPreference = CurrencyPreference.fromString(prefStr);
                        LOGGER.info("[Flan Rent] Migrated currency preference: " + currencyPreference.getId());
                    }
                }
            }

            // Migrate bluemap_config.json
            if (oldBlueMapFile.exists()) {
                try (FileReader reader = new FileReader(oldBlueMapFile)) {
                    JsonObject json = GSON.fromJson(reader, JsonObject.class);
                    if (json != null && json.has("bluemap_enabled")) {
                        bluemapEnabled = json.get("bluemap_enabled").getAsBoolean();
                        LOGGER.info("[Flan Rent] Migrated bluemap setting: " + (bluemapEnabled ? "ENABLED" : "DISABLED"));
                    }
                }
            }

            // Save to new unified config
            saveConfig();

            // Delete old files
            if (oldCurrencyFile.exists()) {
                oldCurrencyFile.delete();
                LOGGER.info("[Flan Rent] Deleted old currency_config.json");
            }
            if (oldBlueMapFile.exists()) {
                oldBlueMapFile.delete();
                LOGGER.info("[Flan Rent] Deleted old bluemap_config.json");
            }

            LOGGER.info("[Flan Rent] Config migration complete!");

        } catch (Exception e) {
            LOGGER.warn("[Flan Rent] Error migrating old config files: " + e.getMessage());
        }
    }

    /**
     * Save current configuration to unified config.json file
     */
    public static void saveConfig() {
        // Only I/O failures are caught and logged, so callers get no signal that the write failed.
        try {
            Path configPath = Paths.get(CONFIG_DIR);
            Files.createDirectories(configPath);

            // The whole file is rebuilt from the two fields. The note key is for readers only and
            // is never read back.
            JsonObject json = new JsonObject();
            json.addProperty("currency_preference", currencyPreference.getId());
            json.addProperty("bluemap_enabled", bluemapEnabled);
            json.addProperty("note", "Preference: numismatics, lightmanscurrency, or auto");

            try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
                GSON.toJson(json, writer);
            }

            LOGGER.info("[Flan Rent] Saved currency preference: " + currencyPreference.getId());
            LOGGER.info("[Flan Rent] Saved bluemap setting: " + (bluemapEnabled ? "ENABLED" : "DISABLED"));

        } catch (IOException e) {
            LOGGER.warn("[Flan Rent] Error saving currency config: " + e.getMessage());
        }
    }

    /**
     * Set the currency preference and save to config
     */
    public static void setCurrencyPreference(CurrencyPreference preference) {
        // The setters and toggleBlueMap persist immediately, so each call rewrites the whole file.
        currencyPreference = preference;
        saveConfig();
        LOGGER.info("[Flan Rent] Currency preference changed to: " + preference.getId());
    }

    /**
     * Get the current currency preference
     */
    public static CurrencyPreference getCurrencyPreference() {
        return currencyPreference;
    }

    /**
     * Get the config file path
     */
    public static String getConfigFilePath() {
        return CONFIG_FILE;
    }

    /**
     * Check if BlueMap integration is enabled
     */
    public static boolean isBlueMapEnabled() {
        return bluemapEnabled;
    }

    /**
     * Set BlueMap integration enabled/disabled and save to config
     */
    public static void setBlueMapEnabled(boolean enabled) {
        bluemapEnabled = enabled;
        saveConfig();
    }

    /**
     * Toggle BlueMap integration on/off
     */
    public static void toggleBlueMap() {
        bluemapEnabled = !bluemapEnabled;
        saveConfig();
    }
}
