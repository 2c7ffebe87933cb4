package com.example.flan_rent;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.commands.PlayerCommands;
import com.example.flan_rent.data.Config;
import com.example.flan_rent.data.PlayerDefaultBankManager;
import com.example.flan_rent.data.RentalShopData;
import com.example.flan_rent.events.BlueMapStartupListener;
import com.example.flan_rent.events.ClaimDeletionListener;
import com.example.flan_rent.events.ClaimDisplayModifier;
import com.example.flan_rent.events.CoOwnerRemovalListener;
import com.example.flan_rent.events.PlayerLoginListener;
import com.example.flan_rent.events.RentCollectionListener;
import com.example.flan_rent.util.BlueMapMarkerManager;
import com.example.flan_rent.util.RentalMarkerService;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("flan_rent")
public class FlanRentMod {
    public static final String MODID = "flan_rent";
    private static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    // BlueMap initialization delay tracking
    // Track server startup ticks to delay BlueMap init by 5 seconds (100 ticks at 20 TPS)
    private static boolean serverStarted = false;
    private static int ticksSinceServerStart = 0;
    private static final int BLUEMAP_INIT_DELAY_TICKS = 100; // 5 seconds at 20 TPS

    public FlanRentMod(IEventBus modEventBus, ModContainer modContainer) {
        LOGGER.info("Flan Rent Mod initialized");

        // Load configuration first (currency and mod settings)
        Config.loadConfig();

        // Load default bank configurations
        PlayerDefaultBankManager.loadDefaultBanks();

        // Detect which currency mod is available
        CurrencyModCompat.detectCurrencyMod();

        // Note: BlueMap is initialized after a delay in onServerTick()

        // Register event listeners
        NeoForge.EVENT_BUS.register(this);

        // Initialize event handlers
        new ClaimDeletionListener();
        new RentCollectionListener();
        new CoOwnerRemovalListener();
        new PlayerLoginListener();
        new ClaimDisplayModifier();
        new BlueMapStartupListener();
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        AdminCommands.register(dispatcher);
        PlayerCommands.register(dispatcher);

        LOGGER.info("Flan Rent commands registered");
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // Load data when server starts
        AdminCommands.loadData(event.getServer().overworld());
        LOGGER.info("Flan Rent data loaded from disk");

        // Initialize the rental marker service
        RentalMarkerService.initialize(event.getServer().overworld());

        // Mark that server has started, BlueMap init is deferred
        // Reset tick counter for the delay
        serverStarted = true;
        ticksSinceServerStart = 0;
        LOGGER.info("Flan Rent: Server started - BlueMap markers will be loaded in ~5 seconds");
    }

    /**
     * Server tick handler for delayed BlueMap initialization.
     *
     * Counts server ticks after startup and initializes BlueMap markers
     * once 100 ticks (5 seconds at 20 TPS) have elapsed.
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Only process if we're waiting for BlueMap initialization
        if (!serverStarted) {
            return;
        }

        // Increment tick counter
        ticksSinceServerStart++;

        // Check if enough ticks have elapsed (50ms per tick, 100 ticks = 5 seconds)
        if (ticksSinceServerStart == BLUEMAP_INIT_DELAY_TICKS) {
            // Stop counting further ticks
            serverStarted = false;

            // Only initialize if BlueMap is enabled
            if (!Config.isBlueMapEnabled()) {
                return;
            }

            LOGGER.info("Flan Rent: Starting deferred BlueMap marker initialization...");

            try {
                // Now initialize BlueMap
                BlueMapMarkerManager.initialize();

                // Initialize BlueMap markers for all existing rentals
                if (BlueMapMarkerManager.isBlueMapAvailable()) {
                    // Refresh markers on startup so they match current data
                    LOGGER.info("Flan Rent: Removing old BlueMap markers...");
                    BlueMapMarkerManager.removeAllRentalMarkers();
                    BlueMapMarkerManager.resetMarkerCounters();

                    LOGGER.info("Flan Rent: Recreating " + AdminCommands.rentalShops.size() + " BlueMap markers...");
                    for (RentalShopData shop : AdminCommands.rentalShops.values()) {
                        BlueMapMarkerManager.forceUpdateMarker(event.getServer().overworld(), shop);
                    }
                    LOGGER.info("Flan Rent: BlueMap marker initialization complete - ");
                    BlueMapMarkerManager.logMarkerSummary();
                } else {
                    LOGGER.debug("Flan Rent: BlueMap not available - skipping marker initialization");
                }
            } catch (Exception e) {
                LOGGER.error("Flan Rent: Error during deferred BlueMap initialization: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Save data when server stops
        AdminCommands.saveData(event.getServer().overworld());
        LOGGER.info("Flan Rent data saved to disk");
    }
}
