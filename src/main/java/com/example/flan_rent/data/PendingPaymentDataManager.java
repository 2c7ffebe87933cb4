/*
 * Stores missed rent payments as JSON in pending_payments.json, as a map from a player UUID string
 * to that player's list of entries. Loading always builds a new HashMap and returns it empty when
 * the file is absent, holds no data or cannot be read; an unreadable file is moved aside first.
 * Saving rewrites the whole file from the map the caller passes in. The two methods share only the
 * path and type constants, so the caller holds the map between a load and a save.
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
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves and loads pending (missed) rent payments as JSON: config/flan_rent/pending_payments.json
 */
public class PendingPaymentDataManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_DIR = "config/flan_rent";
    private static final String PAYMENTS_FILE = CONFIG_DIR + "/pending_payments.json";
    /**
     * Generic types are erased at runtime, so Gson needs this token to build PendingPaymentEntry
     * objects inside the lists.
     */
    private static final Type PAYMENTS_TYPE = new TypeToken<Map<String, List<PendingPaymentData.PendingPaymentEntry>>>() {}.getType();

    /**
     * Load pending payments by player UUID (empty if none saved yet)
     */
    public static Map<String, List<PendingPaymentData.PendingPaymentEntry>> loadPendingPayments(ServerLevel serverLevel) {
        // Copying into a fresh HashMap means callers always get this map type, whatever map Gson
        // builds.
        Map<String, List<PendingPaymentData.PendingPaymentEntry>> payments = new HashMap<>();
        File file = new File(PAYMENTS_FILE);
        if (!file.exists()) {
            return payments;
        }
        try (FileReader reader = new FileReader(file)) {
            // Gson returns null for an empty file, which leaves the result empty.
            Map<String, List<PendingPaymentData.PendingPaymentEntry>> loaded = GSON.fromJson(reader, PAYMENTS_TYPE);
            if (loaded != null) {
                payments.putAll(loaded);
            }
        } catch (Exception e) {
            // Keep the unreadable file: the next save would overwrite it
            file.renameTo(new File(PAYMENTS_FILE + ".broken"));
            LOGGER.warn("[Flan Rent] Error loading pending payments: " + e.getMessage() + " (file kept as " + PAYMENTS_FILE + ".broken)");
        }
        return payments;
    }

    /**
     * Save pending payments by player UUID
     */
    public static void savePendingPayments(Map<String, List<PendingPaymentData.PendingPaymentEntry>> payments, ServerLevel serverLevel) {
        try {
            // The directory is created on the first save; an existing directory is left as it is.
            Files.createDirectories(Paths.get(CONFIG_DIR));
            // FileWriter truncates the file, so entries missing from the map are gone from disk
            // after this write.
            try (FileWriter writer = new FileWriter(PAYMENTS_FILE)) {
                GSON.toJson(payments, PAYMENTS_TYPE, writer);
            }
        } catch (IOException e) {
            LOGGER.warn("[Flan Rent] Error saving pending payments: " + e.getMessage());
        }
    }
}
