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
 * Configuration manager for currency mod selection.
 * Allows server admins to choose between Numismatics (default) and Lightman's Currency.
 */
public class CurrencyConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_DIR = "config/flan_rent";
    /**
     * Config.migrateOldConfig reads and then deletes a file by this name, so anything saved here
     * is folded into config.json on Config's next load. Only currency_preference is taken from it
     * there, and the bluemap_enabled written here is ignored.
     */
    private static final String CONFIG_FILE = CONFIG_DIR + "/currency_config.json";

    /**
     * This is a separate enum from Config.CurrencyPreference with the same ids, and values of the
     * two types are not interchangeable.
     */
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
            // Unknown, blank or null ids fall back to AUTO, while the field default and the error
            // reset use NUMISMATICS.
            return AUTO; // Default fallback
        }

        public String getId() {
            return id;
        }
    }

    /**
     * This state is independent of Config's fields, so changing one class does not update the
     * other.
     */
    private static CurrencyPreference currencyPreference = CurrencyPreference.NUMISMATICS;
    private static boolean bluemapEnabled = true;  // Default: BlueMap integration enabled

    /**
     * Load configuration from file
     */
    public static void loadConfig() {
        try {
            // Create config directory if it doesn't exist
            Path configPath = Paths.get(CONFIG_DIR);
            Files.createDirectories(configPath);

            File configFile = new File(CONFIG_FILE);
            // A missing file is created from the in-memory values, and the method returns before
            // the load log lines.
            if (!configFile.exists()) {
                // Config file doesn't exist, create it with default preference
                saveConfig();
                return;
            }

            // Read the config file
            try (FileReader reader = new FileReader(configFile)) {
                // This is null for an empty file, and absent keys keep their current values.
                JsonObject json = GSON.fromJson(reader, JsonObject.class);

                if (json != null && json.has("currency_preference")) {
                    String prefStr = json.get("currency_preference").getAsString();
                    currencyPreference = CurrencyPreference.fromString(prefStr);
                }

                if (json != null && json.has("bluemap_enabled")) {
                    bluemapEnabled = json.get("bluemap_enabled").getAsBoolean();
                }
            }

            LOGGER.info("[Flan Rent] Loaded currency preference: " + currencyPreference.getId());
            LOGGER.info("[Flan Rent] BlueMap integration is " + (bluemapEnabled ? "ENABLED" : "DISABLED"));
        } catch (IOException | RuntimeException e) {
            // Parse errors and wrong value types reset both settings here, including one already
            // read.
            LOGGER.warn("[Flan Rent] Error loading currency config: " + e.getMessage());
            currencyPreference = CurrencyPreference.NUMISMATICS;
            bluemapEnabled = true;
        }
    }

    /**
     * Save current configuration to file
     */
    public static void saveConfig() {
        try {
            Path configPath = Paths.get(CONFIG_DIR);
            Files.createDirectories(configPath);

            // The whole file is rebuilt, and the note is never read back.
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
        // The change is saved at once, and a failed save is only logged.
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
