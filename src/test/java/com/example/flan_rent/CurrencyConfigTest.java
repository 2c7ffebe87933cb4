/*
 * Checks how the mod writes, migrates, reads and resets its single config.json, by writing files
 * before ModServer.start and reading the JSON back with Gson. The Order annotations run the five
 * tests in sequence because the preference lives in static fields, and each server leaves them set
 * for the next test. clear() deletes the files before every test but cannot reset those fields.
 * For that reason later tests either set the preference themselves or write it into the file
 * before starting.
 */
package com.example.flan_rent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Currency detection by preference and config/flan_rent/config.json. Config keeps static state: defaults run first. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CurrencyConfigTest {
    /**
     * Relative paths, resolved against the working directory that the server also writes into.
     */
    private static final Path DIR = Path.of("config/flan_rent"), CONFIG = DIR.resolve("config.json");
    private final ModServer server = new ModServer();

    @BeforeEach
    void clear() {
        ModServer.clearFiles();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private static JsonObject config() throws IOException {
        // Reads the file again on every call, so each assertion sees whatever the server has
        // written most recently.
        return JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
    }

    @Test
    @Order(1)
    void firstStartWritesDefaults() throws IOException {
        // The files were just cleared, so there is no config and the mod must create one with
        // defaults.
        server.start();
        assertEquals("numismatics", config().get("currency_preference").getAsString());
        assertTrue(config().get("bluemap_enabled").getAsBoolean());
        String out = server.run("/flanrentadmin currency");
        assertTrue(out.contains("Loaded Mod: CREATE_NUMISMATICS"), out);
    }

    @Test
    @Order(2)
    void oldConfigFilesAreMigrated() throws IOException {
        Files.createDirectories(DIR);
        // The two older per-setting files; their values must end up in config.json.
        Files.writeString(DIR.resolve("currency_config.json"), "{\"currency_preference\": \"lightmanscurrency\"}");
        Files.writeString(DIR.resolve("bluemap_config.json"), "{\"bluemap_enabled\": false}");
        server.start();
        assertEquals("lightmanscurrency", config().get("currency_preference").getAsString());
        assertFalse(config().get("bluemap_enabled").getAsBoolean());
        // Migration deletes the old files after copying their values, so they are not migrated
        // again on the next start.
        assertFalse(Files.exists(DIR.resolve("currency_config.json")));
        assertFalse(Files.exists(DIR.resolve("bluemap_config.json")));
        String out = server.run("/flanrentadmin currency");
        assertTrue(out.contains("Loaded Mod: LIGHTMANS_CURRENCY"), out);
    }

    @Test
    @Order(3)
    void detectionFollowsThePreference() throws IOException {
        Files.createDirectories(DIR);
        Files.writeString(CONFIG, "{\"currency_preference\": \"lightmanscurrency\"}");
        server.start();
        // An unrecognised preference such as "dollars" is stored as "auto" instead of being
        // rejected.
        String out = server.run("/flanrentadmin currency set dollars");
        assertTrue(out.contains("Set currency preference to: auto"), out);
        assertEquals("auto", config().get("currency_preference").getAsString());
        out = server.run("/flanrentadmin currency reload");
        // With "auto", and both currency mods available, detection chooses Numismatics.
        assertTrue(out.contains("Now using: CREATE_NUMISMATICS"), "auto prefers Numismatics when both are present: " + out);
    }

    @Test
    @Order(4)
    void savedPreferenceSurvivesRestart() throws IOException {
        server.start();
        server.run("/flanrentadmin currency set lightmanscurrency");
        // A snapshot of the file as saved with the lightmanscurrency preference.
        String saved = Files.readString(CONFIG);
        // Config keeps the preference in a static field: change it back, so only the saved file can bring it back.
        server.run("/flanrentadmin currency set numismatics");
        server.stop();
        // Written after stop, so a save made at shutdown cannot overwrite the snapshot before the
        // next start reads it.
        Files.writeString(CONFIG, saved);
        server.start();
        String out = server.run("/flanrentadmin currency");
        assertTrue(out.contains("Loaded Mod: LIGHTMANS_CURRENCY") && out.contains("Current Preference: lightmanscurrency"), out);
    }

    @Test
    @Order(5)
    void wronglyTypedConfigFallsBackToDefaults() throws IOException {
        Files.createDirectories(DIR);
        // An object where a string is expected makes the whole file fall back to defaults, so the
        // preference reads numismatics.
        Files.writeString(CONFIG, "{\"currency_preference\": {}}");
        server.start();
        String out = server.run("/flanrentadmin currency");
        assertTrue(out.contains("Current Preference: numismatics"), out);
    }
}
