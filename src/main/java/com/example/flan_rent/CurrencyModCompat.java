package com.example.flan_rent;

import com.example.flan_rent.data.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects which currency mod pays the rent: Create Numismatics or Lightman's Currency.
 * A mod counts as loaded when its classes are present; among the loaded mods the one
 * chosen by the configured currency preference is used.
 */
public class CurrencyModCompat {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");

    /**
     * Each mod is recognised by one class name; NONE has no class, so it is never reported as
     * loaded.
     */
    public enum CurrencyMod {
        CREATE_NUMISMATICS("dev.ithundxr.createnumismatics.content.backend.BankSavedData"),
        LIGHTMANS_CURRENCY("io.github.lightman314.lightmanscurrency.api.teams.TeamAPI"),
        NONE(null);

        private final String detectionClass;

        CurrencyMod(String detectionClass) {
            this.detectionClass = detectionClass;
        }
    }

    /**
     * Null means detection has not run yet; getLoadedCurrencyMod detects on first use and
     * resetDetection sets it back to null.
     */
    private static CurrencyMod loadedMod = null;

    /**
     * Detect the currency mod to use, following the configured currency preference:
     * the preferred mod if it is loaded, otherwise (and for "auto") Numismatics, then Lightman's Currency.
     */
    public static CurrencyMod detectCurrencyMod() {
        Config.CurrencyPreference preference = Config.getCurrencyPreference();

        // The preferred mod wins only if its class is present. Any other case falls through to a
        // fixed order, so with both mods present and no usable preference, Numismatics is used.
        if (preference == Config.CurrencyPreference.NUMISMATICS && isCurrencyModLoaded(CurrencyMod.CREATE_NUMISMATICS)) {
            loadedMod = CurrencyMod.CREATE_NUMISMATICS;
        } else if (preference == Config.CurrencyPreference.LIGHTMANS_CURRENCY && isCurrencyModLoaded(CurrencyMod.LIGHTMANS_CURRENCY)) {
            loadedMod = CurrencyMod.LIGHTMANS_CURRENCY;
        } else if (isCurrencyModLoaded(CurrencyMod.CREATE_NUMISMATICS)) {
            loadedMod = CurrencyMod.CREATE_NUMISMATICS;
        } else if (isCurrencyModLoaded(CurrencyMod.LIGHTMANS_CURRENCY)) {
            loadedMod = CurrencyMod.LIGHTMANS_CURRENCY;
        } else {
            loadedMod = CurrencyMod.NONE;
        }

        if (loadedMod == CurrencyMod.NONE) {
            LOGGER.warn("[Flan Rent] No currency mod found (Create Numismatics or Lightman's Currency) - rent payments are disabled");
        } else {
            LOGGER.info("[Flan Rent] Using currency mod: " + loadedMod.name() + " (preference: " + preference.getId() + ")");
        }
        return loadedMod;
    }

    /**
     * The currency mod in use; detects it first if that has not happened yet. Never null.
     */
    public static CurrencyMod getLoadedCurrencyMod() {
        if (loadedMod == null) {
            detectCurrencyMod();
        }
        return loadedMod;
    }

    /**
     * Whether the classes of the given currency mod are present.
     */
    public static boolean isCurrencyModLoaded(CurrencyMod mod) {
        if (mod.detectionClass == null) {
            return false;
        }
        try {
            // Only a missing class counts as not loaded; any other error from loading the class is
            // passed on to the caller.
            Class.forName(mod.detectionClass);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Forget the detected currency mod so that the next detection reads the preference again.
     */
    public static void resetDetection() {
        loadedMod = null;
    }
}
