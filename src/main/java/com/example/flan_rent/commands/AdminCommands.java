/*
 * Runs the operator-only /flanrentadmin command tree for rental plots tied to Flan claims, along
 * with the bank helpers that move rent between accounts. Each executor reads its Brigadier
 * arguments and changes the shared static maps: shops keyed by shop name, and queued missed
 * payments keyed by player UUID string. It then calls saveData so both maps are written together.
 * Money operations dispatch on CurrencyModCompat.getLoadedCurrencyMod() and reach Lightman's
 * Currency or Create Numismatics only through reflection. A debug charge deducts from the renter,
 * deposits to the landlord, refunds the renter when the deposit fails, and queues a missed payment
 * when the deduction fails. loadData has to fill the maps before any command can see stored shops.
 */
package com.example.flan_rent.commands;

import com.example.flan_rent.CurrencyModCompat;
import com.example.flan_rent.data.Config;
import com.example.flan_rent.data.PendingPaymentData;
import com.example.flan_rent.data.PendingPaymentDataManager;
import com.example.flan_rent.data.RentalShopData;
import com.example.flan_rent.data.RentalShopDataManager;
import com.example.flan_rent.events.BlueMapEventListener;
import com.example.flan_rent.util.BlueMapMarkerManager;
import com.example.flan_rent.util.ClaimHelper;
import com.example.flan_rent.util.LightmansCurrencyTeamBankHelper;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import io.github.flemmli97.flan.claim.Claim;
import io.github.lightman314.lightmanscurrency.api.teams.ITeam;
import io.github.lightman314.lightmanscurrency.api.teams.TeamAPI;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin commands for managing rental plots
 * Permission level: 2 (op)
 */
public class AdminCommands {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");

    // In-memory storage for loaded shops (synced with persistent storage)
    public static final Map<String, RentalShopData> rentalShops = new HashMap<>();

    // In-memory storage for pending payments (synced with persistent storage)
    public static final Map<String, List<PendingPaymentData.PendingPaymentEntry>> pendingPayments = new HashMap<>();

/**
 * Register admin commands
 * /flanrentadmin create <name> <purchasePrice> <rentCost>
 * /flanrentadmin remove <name>
 * /flanrentadmin set price <name> <purchasePrice> <rentCost>
 * /flanrentadmin set bank <shopName> <renter|landlord> <playerName|teamName>
 * /flanrentadmin set renter <shopName> <playerName>
 * /flanrentadmin claimasadmin <name>
 * /flanrentadmin debug bank <player>
 * /flanrentadmin debug charge <plot>
 * /flanrentadmin checkpayments <player>
 */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Every branch ends in an executes handler that returns 1 on success, or 0 after sending a
        // failure message, and Brigadier passes that int back as the command result. Arguments
        // declared with word() stop at the first space, so shop names, price strings and player
        // names cannot contain spaces. targetName uses greedyString, so it has to stay the last
        // argument of its branch; that way a team name with spaces is taken whole. The info
        // literal has an executes both on itself and on its optional name argument, and
        // executeInfo tells the two forms apart by whether the name argument exists in the
        // context.
        dispatcher.register(Commands.literal("flanrentadmin")
            .requires(cs -> cs.hasPermission(2)) // Permission level 2 (ops)
            // /flanrentadmin create <name> <purchase_price> <rent_cost>
            .then(Commands.literal("create")
                .then(Commands.argument("name", StringArgumentType.word())
                    .then(Commands.argument("purchasePrice", StringArgumentType.word())
                        .then(Commands.argument("rentCost", StringArgumentType.word())
                            .executes(AdminCommands::executeCreate)))))
            // /flanrentadmin remove <name>
            .then(Commands.literal("remove")
                .then(Commands.argument("name", StringArgumentType.word())
                    .executes(AdminCommands::executeRemove)))
            // /flanrentadmin set price <name> <purchase_price> <rent_cost>
            // /flanrentadmin set bank <shopName> <renter|landlord> <playerName|teamName>
            // /flanrentadmin set renter <shopName> <playerName> - sets renter and adds them as coowner
            .then(Commands.literal("set")
                .then(Commands.literal("price")
                    .then(Commands.argument("name", StringArgumentType.word())
                        .then(Commands.argument("purchasePrice", StringArgumentType.word())
                            .then(Commands.argument("rentCost", StringArgumentType.word())
                                .executes(AdminCommands::executeSetPrice)))))
                .then(Commands.literal("bank")
                    .then(Commands.argument("shopName", StringArgumentType.word())
                        .then(Commands.argument("targetType", StringArgumentType.word())
                            .suggests((context, builder) -> {
                                // These suggestions only drive tab completion and do not restrict
                                // input. Any other word still reaches executeSetBank, which
                                // rejects everything except renter or landlord, compared
                                // case-insensitively.
                                builder.suggest("renter");
                                builder.suggest("landlord");
                                return builder.buildFuture();
                            })
                            .then(Commands.argument("targetName", StringArgumentType.greedyString())
                                .executes(AdminCommands::executeSetBank)))))
                .then(Commands.literal("renter")
                    .then(Commands.argument("shopName", StringArgumentType.word())
                        .then(Commands.argument("playerName", StringArgumentType.word())
                            .executes(AdminCommands::executeSetRenter)))))
            // /flanrentadmin info [name]
            .then(Commands.literal("info")
                .executes(AdminCommands::executeInfo)  // No args - get plot you're standing in
                .then(Commands.argument("name", StringArgumentType.word())
                    .executes(AdminCommands::executeInfo)))
            // /flanrentadmin list
            .then(Commands.literal("list")
                .executes(AdminCommands::executeList))
            // /flanrentadmin claimasadmin <name>
            .then(Commands.literal("claimasadmin")
                .then(Commands.argument("name", StringArgumentType.word())
                    .executes(AdminCommands::executeClaimAsAdmin)))
            // /flanrentadmin debug bank <player> and /flanrentadmin debug charge <plot>
            .then(Commands.literal("debug")
                .then(Commands.literal("bank")
                    .then(Commands.argument("player", StringArgumentType.word())
                        .executes(AdminCommands::executeDebugBank)))
                .then(Commands.literal("charge")
                    .then(Commands.argument("plot", StringArgumentType.word())
                        .executes(AdminCommands::executeDebugCharge))))
            // /flanrentadmin checkpayments <player>
            .then(Commands.literal("checkpayments")
                .then(Commands.argument("player", StringArgumentType.word())
                    .executes(AdminCommands::executeCheckPayments)))
            // /flanrentadmin currency [set <numismatics|lightmanscurrency|auto> | reload]
            .then(Commands.literal("currency")
                .executes(AdminCommands::executeCurrencyInfo)
                .then(Commands.literal("set")
                    .then(Commands.argument("system", StringArgumentType.word())
                        .executes(AdminCommands::executeSetCurrency)))
                .then(Commands.literal("reload")
                    .executes(AdminCommands::executeReloadCurrency)))
            // /flanrentadmin bluemap [toggle] [reload] [check]
            .then(Commands.literal("bluemap")
                .then(Commands.literal("toggle")
                    .executes(AdminCommands::executeBlueMapToggle))
                .then(Commands.literal("reload")
                    .executes(AdminCommands::executeBlueMapReload))
                .then(Commands.literal("check")
                    .executes(AdminCommands::executeBlueMapCheck)))
        );
    }

    /**
     * Load shops and pending payments from persistent storage (called on server start)
     */
    public static void loadData(ServerLevel serverLevel) {
        // Clearing and refilling keeps the same map objects, which matters because both are final
        // and read directly by other classes. A reload drops any shop that existed only in memory
        // and replaces every entry with what RentalShopDataManager.loadShops returns.
        rentalShops.clear();
        rentalShops.putAll(RentalShopDataManager.loadShops());

        // Load pending payments
        pendingPayments.clear();
        // Pending payments need the level to load while shops do not. Both maps are still filled
        // in this one call, and it has to run before any command that looks up a shop name or a
        // payment queue.
        pendingPayments.putAll(PendingPaymentDataManager.loadPendingPayments(serverLevel));
    }

    /**
     * Save shops and pending payments (called when shops are modified)
     */
    public static void saveData(ServerLevel serverLevel) {
        // Each manager receives a new HashMap holding the same mappings, so puts or removes on
        // rentalShops after this point do not change the map being saved. The RentalShopData
        // objects and the payment lists inside are still the shared instances, not copies. Every
        // command that changes a shop calls this after its in-memory change. A change made without
        // it lasts only until the next loadData.
        RentalShopDataManager.saveShops(new HashMap<>(rentalShops), serverLevel);
        PendingPaymentDataManager.savePendingPayments(new HashMap<>(pendingPayments), serverLevel);
    }

    /**
     * Parse currency value that may contain coin type suffix like "0d", "1d5e", "100i", etc.
     * Handles both plain numbers and suffixed values (value + coin type)
     * Supports mixed currency formats like "1d5e2g" (diamond + emerald + gold)
     * For Lightman's Currency, requires explicit denomination: "5d" = 5 diamond coins, "1g" = 1 gold coin, "1d5e2g" = 1 diamond + 5 emerald + 2 gold
     * For Create Numismatics, plain numbers only: "500" = 500 spurs
     */
    private static long parseCurrencyValue(String input, String currencyType) throws NumberFormatException {
        // Returns a total in base units. Null or empty input is rejected here. Whitespace-only
        // input gets past this check and is handled by each branch below after trimming.
        if (input == null || input.isEmpty()) {
            throw new NumberFormatException("Input cannot be null or empty");
        }

        // Trimming and lower-casing let '5D' or ' 5d ' parse the same as '5d'. A leading minus is
        // refused before any branch runs. The digit scanner would otherwise report '-5d' as a
        // missing number at position 0, which gives a less useful message.
        input = input.trim().toLowerCase();
        if (input.startsWith("-")) {
            throw new NumberFormatException("Currency amount cannot be negative");
        }

        // For Create Numismatics only: accept plain numbers (they use plain numbers only)
        if (currencyType == null) { // null means Create/Numismatics
            try {
                // Numismatics amounts are a single plain count, so '500' returns 500. Input such
                // as '5d', or an empty string left after trimming, fails parseLong and is rethrown
                // with the usage text in place of the raw parser message.
                return Long.parseLong(input);
            } catch (NumberFormatException e) {
                throw new NumberFormatException("For Numismatics, use plain numbers only (e.g., '500' for 500 spurs)");
            }
        }

        // For Lightman's Currency: Enforce explicit denomination requirement
        // Users must specify coin type even for single values (e.g., "5d" instead of encouraging "100")
        if ("coins".equalsIgnoreCase(currencyType)) {
            // Too short to hold both a number and a coin type suffix
            if (input.length() < 2) {
                // A one-character input such as '5' or 'd' can never hold a number plus a suffix.
                // It gets the full usage message, listing the letters, instead of the shorter
                // errors the loop below would raise.
                throw new NumberFormatException("For Lightman's Currency, use denomination format like '5d' (5 diamond coins), '1g' (1 gold coin), or combine them like '1d5e2g' (1 diamond + 5 emerald + 2 gold). Valid: c, i, g, e, d, n");
            }
        }

        // Parse mixed currency format (e.g., "1d5e2g")
        long totalValue = 0L;
        // The loop reads repeated pairs of a digit run followed by one coin letter and adds each
        // pair's value to the total. Tracing '1d5e2g': 1 and d give 1*10000, 5 and e add 5*1000,
        // and 2 and g add 2*100, for 15200 base units. A plain '100' in the coins branch reads the
        // digits, reaches the end of the input, and throws the missing-coin-type error instead of
        // being taken as 100 base units.
        int i = 0;

        while (i < input.length()) {
            // Parse number
            int numberStart = i;
            while (i < input.length() && Character.isDigit(input.charAt(i))) {
                i++;
            }

            // Fails when there are no digits at the current position. For 'd5' that happens at
            // position 0. For '5dd' it happens at position 2, after the first pair 5d has been
            // read.
            if (i == numberStart) {
                throw new NumberFormatException("Expected number before coin type at position " + i + " in '" + input + "'");
            }

            // A digit run that reaches the end of the input has no coin letter, for example the
            // trailing '2' in '1d2'. It is rejected rather than counted as base units.
            if (i >= input.length()) {
                throw new NumberFormatException("Expected coin type (c, i, g, e, d, or n) after number in '" + input + "'");
            }

            // Parse the number part
            String numberPart = input.substring(numberStart, i);
            long amount;
            try {
                // The run holds only digits, so parseLong fails here only when the number is
                // larger than a long can hold, for example twenty nines in a row.
                amount = Long.parseLong(numberPart);
            } catch (NumberFormatException e) {
                throw new NumberFormatException("Invalid number in currency value: " + numberPart);
            }

            // Validate non-negative
            if (amount < 0) {
                throw new NumberFormatException("Currency amount cannot be negative");
            }

            // Parse the coin type
            char coinType = input.charAt(i);
            i++;

            // Convert to base currency value
            long coinValue = switch (coinType) {
                // Each letter multiplies its count by a power of ten, from c at 1 up to n at
                // 100000. So '3n' gives 300000 and '12i' gives 120. Any other character, including
                // a space inside the string as in '5 d', reaches the default branch and throws.
                case 'c' -> 1L;
                case 'i' -> 10L;
                case 'g' -> 100L;
                case 'e' -> 1000L;
                case 'd' -> 10000L;
                case 'n' -> 100000L;
                default -> throw new NumberFormatException("Unknown coin type '" + coinType + "'. Use: c, i, g, e, d, or n");
            };

            totalValue += amount * coinValue;
        }

        return totalValue;
    }

    /**
     * /flanrentadmin create <name> <purchasePrice> <rentCost>
     * Flan must already exist at player location
     * Prices are plain numbers for Create Numismatics (e.g. 1000), or amounts with a coin suffix for Lightman's Currency
     * (c, i, g, e, d, n), e.g. 5g, 1d or 1d5e2g
     */
    private static int executeCreate(CommandContext<CommandSourceStack> context) {
        // Creates a shop at the caller's block position. The checks run in this order: a player is
        // calling, a level exists, both prices parse, the position is in a Flan claim, the name is
        // unused, and the claim has no shop yet. Only when all of them pass is the shop added to
        // the map, saved and given a BlueMap marker. Every failure returns 0 before the map is
        // touched.
        String shopName = StringArgumentType.getString(context, "name");
        String purchasePriceStr = StringArgumentType.getString(context, "purchasePrice");
        String rentCostStr = StringArgumentType.getString(context, "rentCost");

        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] This command can only be run by a player!"));
            return 0;
        }

        // The stored position is the player's current block. Every later lookup (info, set renter,
        // duplicate checks) finds the plot's claim again from this point, so where the admin
        // stands decides which claim the shop belongs to.
        BlockPos pos = player.blockPosition();

        // Get the server level
        ServerLevel serverLevel = context.getSource().getLevel();
        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] This command can only be used on a server!"));
            return 0;
        }

        // Detect which currency system is loaded
        String currencyType = null;
        String coinType = null;
        // Under Lightman's Currency, prices must carry coin suffixes and the new shop records a
        // gold coin type. Under Numismatics both values stay null. parseCurrencyValue reads that
        // null as "plain numbers only", and getCurrencyType later maps a null coin type to spurs.
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            currencyType = "coins";
            coinType = "lightmanscurrency:gold_coin"; // Default to gold for Lightman's
        }
        // For Create Numismatics (spurs), no special handling needed - defaults to spurs

        // Parse the price strings
        long purchasePrice, rentCost;
        try {
            // Both prices are parsed before the claim and name checks. A bad price string is
            // therefore reported even when the location or name would also fail. Example under
            // coins: '1d' gives 10000 and '5g' gives 500.
            purchasePrice = parseCurrencyValue(purchasePriceStr, currencyType);
            rentCost = parseCurrencyValue(rentCostStr, currencyType);
        } catch (NumberFormatException e) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Invalid price format: " + e.getMessage()));
            return 0;
        }

        // The claim comes from ClaimHelper.getClaimOrSubclaim, the same lookup that the duplicate
        // check below runs for every stored shop. The equality test therefore compares claims
        // resolved the same way.
        Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, pos);
        if (claim == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] This command must be used in an existing Flan plot!"));
            return 0;
        }

        // Check if a shop with this name already exists
        if (rentalShops.containsKey(shopName)) {
            // Names are exact, case-sensitive map keys, so 'Shop' and 'shop' count as different
            // plots.
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] A plot with the name '" + shopName + "' already exists!"));
            return 0;
        }

        // Check if this Flan claim already has a rental shop
        for (RentalShopData shop : rentalShops.values()) {
            // Each existing shop's claim is looked up again from its stored position, which costs
            // one claim lookup per shop. A shop whose claim no longer resolves does not block the
            // new one.
            Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
            if (shopClaim != null && shopClaim.equals(claim)) {
                context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] This Flan plot already has a rental plot!"));
                return 0;
            }
        }

        // Create new shop data
        RentalShopData shop;
        // A non-null coin type only happens under Lightman's Currency, so only then is the
        // constructor that takes the coin type used. The null argument in front of it is passed
        // exactly as given.
        if (coinType != null) {
            shop = new RentalShopData(shopName, pos, System.currentTimeMillis(), purchasePrice, rentCost, null, coinType);
        } else {
            shop = new RentalShopData(shopName, pos, System.currentTimeMillis(), purchasePrice, rentCost);
        }
        // The shop goes into the map before saveData so that it is part of the snapshot written
        // out. The BlueMap listener afterwards reads the same object.
        rentalShops.put(shopName, shop);

        // Save to persistent storage
        saveData(serverLevel);

        // Update BlueMap marker
        BlueMapEventListener.onShopCreated(shop, serverLevel);

        // Feedback
        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §aSuccessfully created rental plot '" + shopName + "'"), false);
        // The false flag on sendSuccess keeps the feedback with the caller and does not broadcast
        // it to other operators. Each price is shown both formatted and as raw base units, so an
        // admin can see what an input such as '1d5e2g' became: 15200.
        context.getSource().sendSuccess(() -> Component.literal("§6  §7Location: §f" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), false);
        context.getSource().sendSuccess(() -> Component.literal("§6  §7Purchase Price: §e" + formatShopPriceDisplay(purchasePrice, shop) + "§f (stored as " + purchasePrice + " base units)"), false);
        context.getSource().sendSuccess(() -> Component.literal("§6  §7Rent Cost: §e" + formatShopPriceDisplay(rentCost, shop) + "§f (stored as " + rentCost + " base units)"), false);
        // The currency label comes from the mod detected at run time, not from anything stored on
        // the shop.
        String currencyDisplay = currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY ? "Coins (auto-detected)" : (currencyMod == CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS ? "Spurs (auto-detected)" : "Unknown");
        context.getSource().sendSuccess(() -> Component.literal("§6  §7Currency: §f" + currencyDisplay), false);

        return 1;
    }

    /**
     * /flanrentadmin remove <name>
     */
    private static int executeRemove(CommandContext<CommandSourceStack> context) {
        // Removal touches only the map entry and the BlueMap marker, and then saves. Flan claim
        // groups granted by set renter and any queued payments that name this plot stay as they
        // are.
        String shopName = StringArgumentType.getString(context, "name");

        if (!rentalShops.containsKey(shopName)) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] No shop found with the name '" + shopName + "'!"));
            return 0;
        }

        // The name check runs before the level check, so an unknown name fails first even when no
        // level is available.
        ServerLevel serverLevel = context.getSource().getLevel();

        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] This command can only be used on a server!"));
            return 0;
        }

        // Get shop data before removing it
        RentalShopData shop = rentalShops.get(shopName);
        // The shop is fetched before removal because the map no longer returns it afterwards, and
        // onShopDeleted needs the object to remove its marker.
        rentalShops.remove(shopName);

        // Update BlueMap marker (remove marker)
        if (shop != null) {
            BlueMapEventListener.onShopDeleted(shop, serverLevel);
        }

        // Save to persistent storage
        saveData(serverLevel);

        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §aSuccessfully removed rental plot '" + shopName + "'"), false);
        return 1;
    }

    /**
     * /flanrentadmin set price <name> <purchasePrice> <rentCost>
     * Price can be in format "1000" or "100" + suffix (c=Spur, i=Iron, g=Gold, e=Emerald, d=Diamond, n=Netherite)
     */
    private static int executeSetPrice(CommandContext<CommandSourceStack> context) {
        // Replaces both prices of an existing shop in place. Parsing follows the same rules as
        // create, but uses the currency mod loaded now rather than the shop's stored coin type. A
        // shop created under Numismatics therefore needs coin-suffixed prices if Lightman's
        // Currency is loaded at this point.
        String shopName = StringArgumentType.getString(context, "name");
        String purchasePriceStr = StringArgumentType.getString(context, "purchasePrice");
        String rentCostStr = StringArgumentType.getString(context, "rentCost");

        if (!rentalShops.containsKey(shopName)) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] No shop found with the name '" + shopName + "'!"));
            return 0;
        }

        RentalShopData shop = rentalShops.get(shopName);

        // Detect currency type for Lightman's Currency
        String currencyType = null;
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            currencyType = "coins";
        }

        // Parse the price strings
        long purchasePrice, rentCost;
        try {
            purchasePrice = parseCurrencyValue(purchasePriceStr, currencyType);
            rentCost = parseCurrencyValue(rentCostStr, currencyType);
        } catch (NumberFormatException e) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Invalid price format: " + e.getMessage()));
            return 0;
        }

        // Both fields are assigned only after both strings parse. A bad rent string therefore
        // leaves the old purchase price untouched as well.
        shop.purchasePrice = purchasePrice;
        shop.rentCost = rentCost;

        // Save to persistent storage
        ServerLevel serverLevel = context.getSource().getLevel();
        // Without a level the new prices stay in memory only, yet success is still reported. They
        // are written out the next time any other command calls saveData.
        if (serverLevel != null) {
            saveData(serverLevel);
        }

        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §aSuccessfully updated prices for plot '" + shopName + "'"), false);
        context.getSource().sendSuccess(() -> Component.literal("§6  §7Purchase Price: §e" + formatShopPriceDisplay(purchasePrice, shop) + "§f (stored as " + purchasePrice + " base units)"), false);
        context.getSource().sendSuccess(() -> Component.literal("§6  §7Rent Cost: §e" + formatShopPriceDisplay(rentCost, shop) + "§f (stored as " + rentCost + " base units)"), false);
        return 1;
    }

    /**
     * /flanrentadmin info [name]
     * Without name: display info for the plot you're standing in
     * With name: display info for the specified plot
     */
    private static int executeInfo(CommandContext<CommandSourceStack> context) {
        // Prints a shop's details, its claim owner, its bank accounts and, while it has a renter,
        // its rent status. The shop comes from the name argument or, when no name is given, from
        // the claim the calling player is standing in.
        ServerLevel serverLevel = context.getSource().getLevel();

        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] This command can only be used on a server!"));
            return 0;
        }

        RentalShopData shop = null;
        String shopName = null;

        // Check if a name was provided
        try {
            // Brigadier throws IllegalArgumentException when the named argument was not part of
            // the parsed command. That exception is how the no-argument form of info is detected.
            shopName = StringArgumentType.getString(context, "name");
        } catch (IllegalArgumentException e) {
            // No name provided, use player's location
            shopName = null;
        }

        if (shopName == null) {
            // Get player location
            ServerPlayer player = context.getSource().getPlayer();
            if (player == null) {
                context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] No plot name provided and command must be run by a player!"));
                return 0;
            }

            BlockPos playerPos = player.blockPosition();

            // Find Flan claim at player location
            Claim playerClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, playerPos);
            if (playerClaim == null) {
                context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] You are not in a Flan plot!"));
                return 0;
            }

            // Find shop in this claim
            for (RentalShopData s : rentalShops.values()) {
                // Shops are scanned in map order, and the first one whose stored position resolves
                // to the player's claim is used. Create refuses a second shop for a claim that
                // already has one, so normally at most one shop matches.
                Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, s.getPosition());
                if (shopClaim != null && shopClaim.equals(playerClaim)) {
                    shop = s;
                    break;
                }
            }

            if (shop == null) {
                context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] No rental plot in this Flan location!"));
                return 0;
            }
        } else {
            // Shop name provided, validate and retrieve it
            if (!rentalShops.containsKey(shopName)) {
                context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] No plot found with the name '" + shopName + "'!"));
                return 0;
            }
            shop = rentalShops.get(shopName);
        }

        // Get Flan claim owner information
        Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
        // The owner is printed as a raw UUID string, not a player name. A claim with no owner UUID
        // shows as an admin claim, and a shop whose position no longer resolves to a claim shows
        // Unknown.
        String plotOwnerName;
        if (claim != null) {
            // Get owner UUID and convert to string
            UUID claimOwner = claim.getOwner();
            plotOwnerName = claimOwner != null ? claimOwner.toString() : "Admin Claim";
        } else {
            plotOwnerName = "Unknown";
        }

        String formattedDate = shop.getFormattedCreatedDate();
        // The lambdas passed to sendSuccess need effectively final values. The shop picked in
        // either branch is therefore copied into a final local.
        final RentalShopData finalShop = shop;
        final String shopType = finalShop.isAdminClaimed ? "§cAdmin-Claimed" : "§aPlayer-Owned";
        // The claim type is worked out from the shop position every time info runs. It follows the
        // current Flan layout, not anything stored on the shop.
        final String claimType = ClaimHelper.isInSubclaim(serverLevel, finalShop.getPosition()) ? "§bSubclaim" : "§dMain Claim";

        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §6--- Rental Plot Info ---"), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Name: §f" + finalShop.name), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Type: " + shopType), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Claim Type: " + claimType), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Location: §f" + finalShop.posX + ", " + finalShop.posY + ", " + finalShop.posZ), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Owner: §f" + plotOwnerName), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Renter: §f" + (finalShop.renterName != null ? finalShop.renterName : "None")), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Purchase Price: §e" + formatShopPriceDisplay(finalShop.purchasePrice, finalShop) + " §f"), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Rent Cost: §e" + formatShopPriceDisplay(finalShop.rentCost, finalShop) + " §f"), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Created: §f" + formattedDate), false);

        // Display bank information
        MinecraftServer server = context.getSource().getServer();
        // The landlord line uses formatBankAccountDisplay, which checks for a Lightman's team ID
        // before the stored player UUID.
        context.getSource().sendSuccess(() -> Component.literal("§6--- Bank Accounts ---"), false);

        // Landlord bank account (receives rent)
        context.getSource().sendSuccess(() -> Component.literal("§7Landlord's Bank: " + formatBankAccountDisplay(finalShop, server)), false);

        // Renter's account (pays rent)
        if (finalShop.renterName != null) {
            // This line always shows the renter's own name, even when set bank has pointed the
            // renter's payments at a team or at another player's account.
            context.getSource().sendSuccess(() -> Component.literal("§7Renter's Bank: §a[Player] " + finalShop.renterName), false);
        }

        // Display rent payment information (only if there's a renter)
        if (finalShop.renterName != null) {
            context.getSource().sendSuccess(() -> Component.literal("§6--- Rent Payment Info ---"), false);
            context.getSource().sendSuccess(() -> Component.literal("§7Rent Due Amount: §e" + formatShopPriceDisplay(finalShop.rentCost, finalShop) + " §f"), false);
            context.getSource().sendSuccess(() -> Component.literal("§7Last Payment: §f" + finalShop.getFormattedLastRentPaymentDate()), false);
            context.getSource().sendSuccess(() -> Component.literal("§7Next Due Date: §f" + finalShop.getFormattedNextRentDueDate()), false);

            // Debug charges feed this section. A failed charge increments missedRents on the shop,
            // and a successful one calls resetMissedRents and markRentCollected.
            if (finalShop.isBehindOnPayments()) {
                context.getSource().sendSuccess(() -> Component.literal("§c§lBehind on Payments: Yes - " + finalShop.getMissedRentCount() + " missed rent(s)"), false);
            } else {
                context.getSource().sendSuccess(() -> Component.literal("§a§lBehind on Payments: No"), false);
            }
        }

        return 1;
    }

    /**
     * /flanrentadmin list - List all rental plots with clickable teleport links
     */
    private static int executeList(CommandContext<CommandSourceStack> context) {
        // An empty shop map is reported as a success and returns 1, because listing nothing is not
        // an error.
        if (rentalShops.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] No rental plots exist on this server."), false);
            return 1;
        }

        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §6--- Rental Plots ---"), false);

        for (RentalShopData shop : rentalShops.values()) {
            // Each line gets a click event that runs /teleport @s to the shop's stored coordinates
            // as the player who clicks, plus hover text. Entries appear in HashMap order, not
            // sorted by name.
            BlockPos pos = shop.getPosition();

            // Create clickable teleport link
            Component shopComponent = Component.literal("§7  • " + shop.name + " §7at (" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + ")")
                .withStyle(style -> style
                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/teleport @s " + pos.getX() + " " + pos.getY() + " " + pos.getZ()))
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("§eClick to teleport to " + shop.name))));

            // The component is built once per shop and captured by the supplier, so each line
            // keeps its own coordinates and name.
            context.getSource().sendSuccess(() -> shopComponent, false);
        }

        return 1;
    }

    /**
     * /flanrentadmin debug bank <playerName|UUID|teamName>
     * Displays bank balance information for a player or team based on which currency system is loaded:
     * - Lightman's Currency: Player is a team name (String) -> show team bank balance, otherwise show player bank and all team bank balances
     * - Create Numismatics: Player is a UUID -> show bank account balance
     * Supports offline players by name or UUID
     */
    private static int executeDebugBank(CommandContext<CommandSourceStack> context) {
        // The input is tried as a team name, then an online player name, then UUID text, then a
        // name in the server profile cache. The first hit decides. Under Lightman's Currency a
        // team that shares a player's name is therefore always shown as the team.
        String input = StringArgumentType.getString(context, "player");
        ServerLevel serverLevel = context.getSource().getLevel();

        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] This command can only be used on a server!"));
            return 0;
        }

        MinecraftServer server = serverLevel.getServer();
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();

        // Check if input is a team name first (for Lightman's Currency)
        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            long teamID = LightmansCurrencyTeamBankHelper.findTeamByName(input);
            // findTeamByName signals no match with a negative ID, so only an ID of zero or more is
            // treated as a team.
            if (teamID >= 0) {
                return showTeamBankDebugInfo(context, input, teamID, currencyMod);
            }
        }

        // If not a team, check if it's a player name or UUID
        UUID playerUUID = null;
        String displayName = null;

        // Try online players first
        ServerPlayer targetPlayer = server.getPlayerList().getPlayerByName(input);
        // An online player gives both the UUID and the current name directly, without using the
        // profile cache.
        if (targetPlayer != null) {
            playerUUID = targetPlayer.getUUID();
            displayName = targetPlayer.getName().getString();
        } else {
            // Try to parse as UUID (for offline players)
            try {
                // Any well-formed UUID string is accepted, even if no such player ever joined. The
                // display name is then just the UUID text.
                playerUUID = UUID.fromString(input);
                displayName = input; // Use UUID string as display name for UUID-based lookups
            } catch (IllegalArgumentException e) {
                // Not a valid UUID, try to look up player name from cache
                try {
                    // A missing profile cache, a cache miss and an exception during the lookup all
                    // produce the same not-found message and return 0.
                    net.minecraft.server.players.GameProfileCache profileCache = server.getProfileCache();
                    if (profileCache == null) {
                        context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Player or team '" + input + "' not found! Use player UUID if they've never joined."));
                        return 0;
                    }
                    
                    Optional<com.mojang.authlib.GameProfile> profileOptional = profileCache.get(input);
                    if (profileOptional.isPresent()) {
                        com.mojang.authlib.GameProfile profile = profileOptional.get();
                        playerUUID = profile.getId();
                        displayName = profile.getName();
                    } else {
                        context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Player or team '" + input + "' not found! Use player UUID if they've never joined."));
                        return 0;
                    }
                } catch (Exception ex) {
                    context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Player or team '" + input + "' not found! Use player UUID if they've never joined."));
                    return 0;
                }
            }
        }

        // Control gets here only after one of the three player routes above has set both the UUID
        // and the display name.
        return showPlayerBankDebugInfo(context, displayName, playerUUID, currencyMod);
    }

    /**
     * Show bank debug information for a player
     */
    private static int showPlayerBankDebugInfo(CommandContext<CommandSourceStack> context, String displayName, UUID playerUUID, CurrencyModCompat.CurrencyMod currencyMod) {
        // What is printed depends on the loaded mod. Lightman's Currency shows the player's coin
        // balance and then every team's balance. Numismatics shows the account balance in spurs.
        // With neither mod loaded the command fails. Any exception from the reflection helpers
        // goes to the caller as a failure message and is printed with its stack trace.
        try {
            String currencyName = "Unknown";
            String playerUuidStr = playerUUID.toString();

            if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
                currencyName = "Lightman's Currency";

                // For Lightman's Currency, use reflection to get player bank balance (coins only, emeralds removed)
                String coinBalance = getLightmansCurrencyBalance(playerUUID, "coins");

                // currencyName is reassigned above, so the lambdas cannot capture it directly and
                // get this copy instead.
                String finalCurrencyName = currencyName;
                context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §6--- Bank Debug Info ---"), false);
                context.getSource().sendSuccess(() -> Component.literal("§7Currency System: §f" + finalCurrencyName), false);
                context.getSource().sendSuccess(() -> Component.literal("§7Player: §f" + displayName), false);
                context.getSource().sendSuccess(() -> Component.literal("§7UUID: §f" + playerUuidStr), false);
                context.getSource().sendSuccess(() -> Component.literal("§7§6--- Player Bank ---"), false);
                context.getSource().sendSuccess(() -> Component.literal("§7Coin Balance: §e" + coinBalance), false);

                // Also display the balances of all team banks
                context.getSource().sendSuccess(() -> Component.literal("§7§6--- Team Banks ---"), false);
                // getAllTeamNames returns names only, so each team's ID is looked up again by name
                // before its balance is read.
                List<String> teamNames = LightmansCurrencyTeamBankHelper.getAllTeamNames();
                if (teamNames.isEmpty()) {
                    context.getSource().sendSuccess(() -> Component.literal("§7No teams available"), false);
                } else {
                    for (String teamName : teamNames) {
                        long teamID = LightmansCurrencyTeamBankHelper.findTeamByName(teamName);
                        String teamBalance = getLightmansCurrencyTeamBankBalance(teamID, "coins");
                        context.getSource().sendSuccess(() -> Component.literal("§7" + teamName + ": §e" + teamBalance), false);
                    }
                }
            } else if (currencyMod == CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS) {
                currencyName = "Create Numismatics";
                // A missing Numismatics account reads as 0, so this line cannot tell an empty
                // account from one that does not exist.
                long balance = getNumismaticsBalance(context.getSource().getServer(), playerUUID);
                String balanceDisplay = balance + " Spurs";

                String finalCurrencyName = currencyName;
                context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §6--- Bank Debug Info ---"), false);
                context.getSource().sendSuccess(() -> Component.literal("§7Currency System: §f" + finalCurrencyName), false);
                context.getSource().sendSuccess(() -> Component.literal("§7Player: §f" + displayName), false);
                context.getSource().sendSuccess(() -> Component.literal("§7UUID: §f" + playerUuidStr), false);
                context.getSource().sendSuccess(() -> Component.literal("§7Bank Balance: §e" + balanceDisplay), false);
            } else {
                context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] No currency mod is loaded!"));
                return 0;
            }

            return 1;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Error accessing bank data: " + e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Show bank debug information for a team
     */
    private static int showTeamBankDebugInfo(CommandContext<CommandSourceStack> context, String teamName, long teamID, CurrencyModCompat.CurrencyMod currencyMod) {
        // This repeats the caller's currency check. Under any mod other than Lightman's Currency
        // it reports that team banks need it, instead of attempting the lookup.
        try {
            if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
                // Get team bank balance
                String teamBalance = getLightmansCurrencyTeamBankBalance(teamID, "coins");

                context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §6--- Bank Debug Info ---"), false);
                context.getSource().sendSuccess(() -> Component.literal("§7Currency System: §fLightman's Currency"), false);
                context.getSource().sendSuccess(() -> Component.literal("§7Type: §fTeam Bank"), false);
                context.getSource().sendSuccess(() -> Component.literal("§7Team Name: §f" + teamName), false);
                context.getSource().sendSuccess(() -> Component.literal("§7Team ID: §f" + teamID), false);
                context.getSource().sendSuccess(() -> Component.literal("§7§6--- Balance ---"), false);
                context.getSource().sendSuccess(() -> Component.literal("§7Coin Balance: §e" + teamBalance), false);
            } else {
                context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Team banks are only available with Lightman's Currency!"));
                return 0;
            }

            return 1;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Error accessing team bank data: " + e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Get Lightman's Currency player bank balance using reflection
     * Only returns coin values (emeralds removed for compatibility)
     */
    private static String getLightmansCurrencyBalance(UUID playerUUID, String balanceType) {
        // Walks the Lightman's Currency API by reflection. PlayerBankReference.of(uuid) leads to
        // get() for the account, getStoredMoney() for its contents, and allValues() for one entry
        // per stored money type. A null at any step, or any exception, returns "0", so a missing
        // account and an empty one look the same.
        try {
            // Get the classloader for LightmansCurrency
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();

            // Get PlayerBankReference.of(UUID)
            Class<?> playerReferenceClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin.PlayerBankReference");
            Method playerOfMethod = playerReferenceClass.getMethod("of", UUID.class);
            // of is static, so invoke is given null as its target object.
            Object playerRef = playerOfMethod.invoke(null, playerUUID);

            // Get the bank account
            Method getMethod = playerRef.getClass().getMethod("get");
            Object bankAccount = getMethod.invoke(playerRef);

            if (bankAccount == null) {
                return "0";
            }

            // Get stored money view
            Method getStoredMoneyMethod = bankAccount.getClass().getMethod("getStoredMoney");
            Object moneyView = getStoredMoneyMethod.invoke(bankAccount);

            if (moneyView == null) {
                return "0";
            }

            // Get all values
            Method allValuesMethod = moneyView.getClass().getMethod("allValues");
            Object valuesListObj = allValuesMethod.invoke(moneyView);

            if (valuesListObj == null) {
                return "0";
            }

            long totalBalance = 0;
            java.util.List<?> valuesList = (java.util.List<?>) valuesListObj;

            // Filter for coins or emeralds
            if ("emeralds".equalsIgnoreCase(balanceType)) {
                // Look for emeralds
                for (Object moneyValueObj : valuesList) {
                    try {
                        // Try to determine if this is an emerald type
                        Method getUniqueNameMethod = moneyValueObj.getClass().getMethod("getUniqueName");
                        String uniqueName = (String) getUniqueNameMethod.invoke(moneyValueObj);

                        if (uniqueName != null && uniqueName.toLowerCase().contains("emerald")) {
                            Method getCoreValueMethod = moneyValueObj.getClass().getMethod("getCoreValue");
                            Object coreValue = getCoreValueMethod.invoke(moneyValueObj);
                            if (coreValue instanceof Long) {
                                totalBalance += (Long) coreValue;
                            }
                        }
                    } catch (Exception e) {
                        // Skip if we can't get the value
                        LOGGER.debug("Error getting emerald value: " + e.getMessage());
                    }
                }
                return String.valueOf(totalBalance);
            } else if ("coins".equalsIgnoreCase(balanceType)) {
                // Sum all currency types (excluding emeralds)
                for (Object moneyValueObj : valuesList) {
                    // Non-emerald entries are summed using getCoreValue, which has to come back as
                    // a Long to be counted. An entry that throws is logged at debug level and
                    // skipped, so one unreadable entry lowers the total instead of failing the
                    // whole lookup.
                    try {
                        // Check if this is emerald - skip it
                        Method getUniqueNameMethod = moneyValueObj.getClass().getMethod("getUniqueName");
                        String uniqueName = (String) getUniqueNameMethod.invoke(moneyValueObj);

                        if (uniqueName != null && uniqueName.toLowerCase().contains("emerald")) {
                            continue; // Skip emeralds
                        }

                        Method getCoreValueMethod = moneyValueObj.getClass().getMethod("getCoreValue");
                        Object coreValue = getCoreValueMethod.invoke(moneyValueObj);
                        if (coreValue instanceof Long) {
                            totalBalance += (Long) coreValue;
                        }
                    } catch (Exception e) {
                        // Skip if we can't get the value
                        LOGGER.debug("Error getting coin value: " + e.getMessage());
                    }
                }
                // Format as currency
                String formattedBalance = formatLightmansCurrencyBalance(contextLoader, totalBalance);
                // The formatted string, not the raw total, is both logged at info level and
                // returned, on every call.
                LOGGER.info("Retrieved Lightman's Currency coin balance for UUID " + playerUUID + ": " + formattedBalance);
                return formattedBalance;
            }

            return "0";
        } catch (Exception e) {
            LOGGER.error("Failed to get Lightman's Currency balance for " + playerUUID + ": " + e.getClass().getName() + " - " + e.getMessage());
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * Format Lightman's Currency balance as a readable string using CoinValue.
     * Falls back to the plain number if formatting fails.
     */
    private static String formatLightmansCurrencyBalance(ClassLoader contextLoader, long rawBalance) {
        // Zero and negative totals return "0" without any reflection. Otherwise
        // CoinValue.fromNumber builds a value on the "main" chain and the text from its
        // getString() is returned. A null, empty or failing result falls back to the plain number,
        // for example "15200".
        if (rawBalance <= 0) {
            return "0";
        }

        try {
            Class<?> coinValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue");
            Method fromNumberMethod = coinValueClass.getMethod("fromNumber", String.class, long.class);
            
            // Create CoinValue with "main" chain and the raw balance
            Object formattedMoneyValue = fromNumberMethod.invoke(null, "main", rawBalance);
            if (formattedMoneyValue != null) {
                Method getStringMethod = formattedMoneyValue.getClass().getMethod("getString");
                Object stringResult = getStringMethod.invoke(formattedMoneyValue);
                if (stringResult != null && !stringResult.toString().isEmpty()) {
                    return stringResult.toString();
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Could not format balance using CoinValue: " + e.getMessage());
        }

        // Fallback: return as plain number
        return rawBalance > 0 ? String.valueOf(rawBalance) : "0";
    }




    /**
     * Get Lightman's Currency team bank balance using reflection
     * Only returns coin values (emeralds removed for compatibility)
     */
    private static String getLightmansCurrencyTeamBankBalance(long teamID, String balanceType) {
        // Follows the same walk as the player version but starts from TeamBankReference.of. Only
        // the "coins" balance type is handled, and any other value returns "0". Failures here are
        // logged without the stack trace that the player version prints.
        try {
            // Get the classloader for LightmansCurrency
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();

            // Get TeamBankReference.of(long) - note: primitive long, not Long object
            Class<?> teamReferenceClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin.TeamBankReference");
            // getMethod has to name long.class to match the primitive parameter. Method.invoke
            // then unboxes the Long that autoboxing makes from teamID.
            Method teamOfMethod = teamReferenceClass.getMethod("of", long.class);
            Object teamRef = teamOfMethod.invoke(null, teamID);

            // Get the bank account
            Method getMethod = teamRef.getClass().getMethod("get");
            Object bankAccount = getMethod.invoke(teamRef);

            if (bankAccount == null) {
                return "0";
            }

            // Get stored money view
            Method getStoredMoneyMethod = bankAccount.getClass().getMethod("getStoredMoney");
            Object moneyView = getStoredMoneyMethod.invoke(bankAccount);

            if (moneyView == null) {
                return "0";
            }

            // Get all values
            Method allValuesMethod = moneyView.getClass().getMethod("allValues");
            Object valuesListObj = allValuesMethod.invoke(moneyView);

            if (valuesListObj == null) {
                return "0";
            }

            long totalBalance = 0;
            java.util.List<?> valuesList = (java.util.List<?>) valuesListObj;

            // Only count coins (emeralds removed for compatibility)
            if ("coins".equalsIgnoreCase(balanceType)) {
                // Sum all currency types (excluding emeralds)
                for (Object moneyValueObj : valuesList) {
                    try {
                        // Check if this is emerald - skip it
                        Method getUniqueNameMethod = moneyValueObj.getClass().getMethod("getUniqueName");
                        String uniqueName = (String) getUniqueNameMethod.invoke(moneyValueObj);

                        if (uniqueName != null && uniqueName.toLowerCase().contains("emerald")) {
                            continue; // Skip emeralds
                        }

                        Method getCoreValueMethod = moneyValueObj.getClass().getMethod("getCoreValue");
                        Object coreValue = getCoreValueMethod.invoke(moneyValueObj);
                        if (coreValue instanceof Long) {
                            totalBalance += (Long) coreValue;
                        }
                    } catch (Exception e) {
                        // Skip if we can't get the value
                        LOGGER.debug("Error getting coin value: " + e.getMessage());
                    }
                }
                // Format as currency
                return formatLightmansCurrencyBalance(contextLoader, totalBalance);
            }

            return "0";
        } catch (Exception e) {
            LOGGER.error("Failed to get Lightman's Currency team bank balance for team " + teamID + ": " + e.getClass().getName() + " - " + e.getMessage());
            return "0";
        }
    }

    /**
     * Get Numismatics bank balance using reflection
     */
    private static long getNumismaticsBalance(MinecraftServer server, UUID playerUUID) {
        // Loads Numismatics' BankSavedData through its static load(MinecraftServer), reads the
        // accounts map, and returns the account's Integer balance widened to long. No saved data,
        // no account, or any reflection failure gives 0. Missing classes and missing methods get
        // their own log lines before the general catch.
        try {
            // Get BankSavedData class
            Class<?> bankSavedDataClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankSavedData");
            Class<?> bankAccountClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankAccount");

            // Load the bank data
            Method loadMethod = bankSavedDataClass.getMethod("load", MinecraftServer.class);
            Object bankSavedDataInstance = loadMethod.invoke(null, server);

            if (bankSavedDataInstance == null) {
                return 0;
            }

            // Get accounts map
            Method getAccountsMethod = bankSavedDataClass.getMethod("getAccounts");
            // The cast is unchecked. The lookup passes a UUID object, so an account is found only
            // if the map is keyed by UUID objects and not by strings.
            Map<java.util.UUID, Object> accountsMap = (Map<java.util.UUID, Object>) getAccountsMethod.invoke(bankSavedDataInstance);

            Object playerAccount = accountsMap.get(playerUUID);
            if (playerAccount == null) {
                return 0;
            }

            // Get balance from BankAccount
            Method getBalanceMethod = bankAccountClass.getMethod("getBalance");
            Integer balance = (Integer) getBalanceMethod.invoke(playerAccount);
            return balance != null ? balance : 0;

        } catch (ClassNotFoundException e) {
            LOGGER.error("Numismatics class not found: " + e.getMessage());
            return 0;
        } catch (NoSuchMethodException e) {
            LOGGER.error("Numismatics method not found: " + e.getMessage());
            return 0;
        } catch (Exception e) {
            LOGGER.error("Error accessing Numismatics bank data: " + e.getMessage());
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Try to get player UUID from their name:
     * 1. Look through player data files for a matching stored name
     * 2. Check player data of UUIDs found in the advancements folder
     */
    private static UUID getPlayerUUIDFromName(MinecraftServer server, String playerName) {
        try {
            // Get the player data folder
            Path worldPath = server.getWorldPath(LevelResource.ROOT);
            Path playerDataPath = worldPath.resolve("playerdata");

            LOGGER.info("[Flan Rent] Looking for player '" + playerName + "' in: " + playerDataPath);

            if (Files.exists(playerDataPath)) {
                LOGGER.info("[Flan Rent] Playerdata directory exists");

                // Debug: List all files in playerdata directory
                try {
                    java.util.List<Path> allFiles = new java.util.ArrayList<>();

                    try (java.nio.file.DirectoryStream<Path> stream = Files.newDirectoryStream(playerDataPath)) {
                        for (Path file : stream) {
                            allFiles.add(file);
                        }
                    }

                    LOGGER.info("[Flan Rent] Total files in playerdata: " + allFiles.size());

                    // Iterate through playerdata files and read the Name field
                    for (Path file : allFiles) {
                        String fileName = file.getFileName().toString();
                        LOGGER.info("[Flan Rent] Found file: " + fileName);

                        if (fileName.endsWith(".dat")) {
                            String uuidStr = fileName.replace(".dat", "");
                            try {
                                UUID uuid = UUID.fromString(uuidStr);
                                LOGGER.info("[Flan Rent] Processing UUID: " + uuid);

                                // Try to read NBT with error handling (try .dat, then .dat_old)
                                net.minecraft.nbt.CompoundTag tag = null;
                                try {
                                    tag = net.minecraft.nbt.NbtIo.read(file);
                                    LOGGER.debug("[Flan Rent] Successfully read main .dat file for " + uuidStr);
                                } catch (Exception e) {
                                    LOGGER.warn("[Flan Rent] Failed to read main .dat file (" + e.getClass().getSimpleName() + "), trying .dat_old backup");

                                    // Try to read the backup .dat_old file
                                    Path oldFile = playerDataPath.resolve(uuidStr + ".dat_old");
                                    if (Files.exists(oldFile)) {
                                        try {
                                            tag = net.minecraft.nbt.NbtIo.read(oldFile);
                                            LOGGER.info("[Flan Rent] Successfully read backup .dat_old file for " + uuidStr);
                                        } catch (Exception e2) {
                                            LOGGER.error("[Flan Rent] Also failed to read .dat_old backup for " + uuidStr + ": " + e2.getClass().getSimpleName());
                                        }
                                    }
                                }

                                // Process the NBT if we successfully read it
                                if (tag != null) {
                                    LOGGER.info("[Flan Rent] NBT root keys for " + uuidStr + ": " + tag.getAllKeys());

                                    // Try to get the Name from the root NBT (not wrapped in "data")
                                    String storedName = null;
                                    if (tag.contains("Name")) {
                                        storedName = tag.getString("Name");
                                        LOGGER.info("[Flan Rent] Found Name at root level: " + storedName);
                                    } else if (tag.contains("name")) {
                                        storedName = tag.getString("name");
                                        LOGGER.info("[Flan Rent] Found name (lowercase) at root level: " + storedName);
                                    } else {
                                        LOGGER.warn("[Flan Rent] No Name or name field found in NBT root for " + uuidStr);
                                        // Print all keys if we didn't find Name
                                        for (String key : tag.getAllKeys()) {
                                            try {
                                                Object value = tag.get(key);
                                                LOGGER.debug("[Flan Rent] NBT key '" + key + "' = " + value.getClass().getSimpleName());
                                            } catch (Exception e) {
                                                // Skip
                                            }
                                        }
                                    }

                                    if (storedName != null && storedName.equalsIgnoreCase(playerName)) {
                                        LOGGER.info("[Flan Rent] MATCH! Found offline player UUID for " + playerName + ": " + uuid);
                                        return uuid;
                                    }
                                } else {
                                    LOGGER.warn("[Flan Rent] Could not read NBT data from either .dat or .dat_old for " + uuidStr);
                                }
                            } catch (IllegalArgumentException e) {
                                LOGGER.debug("[Flan Rent] Invalid UUID format: " + uuidStr);
                            }
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("[Flan Rent] Error reading playerdata directory: " + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                LOGGER.error("[Flan Rent] Player data directory does not exist at: " + playerDataPath);
            }

            // If we still haven't found it, try the advancements folder as backup
            Path advancementsPath = server.getWorldPath(LevelResource.ROOT).resolve("advancements");
            if (Files.exists(advancementsPath)) {
                LOGGER.info("[Flan Rent] Also checking advancements directory: " + advancementsPath);

                try {
                    try (java.nio.file.DirectoryStream<Path> stream = Files.newDirectoryStream(advancementsPath, "*.json")) {
                        for (Path file : stream) {
                            String uuidStr = file.getFileName().toString().replace(".json", "");
                            try {
                                UUID uuid = UUID.fromString(uuidStr);
                                LOGGER.debug("[Flan Rent] Found advancement file for UUID: " + uuid);

                                // Check if this might be our player - try to read from playerdata first
                                Path playerFile = playerDataPath.resolve(uuidStr + ".dat");
                                if (Files.exists(playerFile)) {
                                    try {
                                        net.minecraft.nbt.CompoundTag tag = net.minecraft.nbt.NbtIo.read(playerFile);
                                        if (tag != null && tag.contains("Name")) {
                                            String storedName = tag.getString("Name");
                                            if (storedName.equalsIgnoreCase(playerName)) {
                                                LOGGER.info("[Flan Rent] Found offline player UUID via advancements for " + playerName + ": " + uuid);
                                                return uuid;
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Continue
                                        LOGGER.debug("[Flan Rent] Could not read player data for advancement UUID " + uuidStr);
                                    }
                                }
                            } catch (IllegalArgumentException e) {
                                // Skip invalid UUIDs
                            }
                        }
                    }
                } catch (Exception e) {
                    LOGGER.debug("[Flan Rent] Error checking advancements: " + e.getMessage());
                }
            }

            return null;

        } catch (Exception e) {
            LOGGER.error("[Flan Rent] Error looking up player UUID from name: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * /flanrentadmin set bank <shopName> <renter|landlord> <playerName|teamName>
     * Set which bank account (player, team, or numismatics bank) rent is deducted from (renter) or added to (landlord)
     */
    private static int executeSetBank(CommandContext<CommandSourceStack> context) {
        // Sets the account that rent comes from (renter) or goes to (landlord). The target is
        // turned into a UUID, plus a team ID for a Lightman's Currency team, according to the
        // loaded mod. Which shop fields change then depends on the role.
        String shopName = StringArgumentType.getString(context, "shopName");
        String targetType = StringArgumentType.getString(context, "targetType");
        String targetName = StringArgumentType.getString(context, "targetName");

        if (!rentalShops.containsKey(shopName)) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] No shop found with the name '" + shopName + "'!"));
            return 0;
        }

        // The role is validated, case-insensitively, before the level and currency lookups, so
        // 'Landlord' is accepted.
        if (!targetType.equalsIgnoreCase("renter") && !targetType.equalsIgnoreCase("landlord")) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Target type must be 'renter' or 'landlord'!"));
            return 0;
        }

        ServerLevel serverLevel = context.getSource().getLevel();

        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] This command can only be used on a server!"));
            return 0;
        }

        RentalShopData shop = rentalShops.get(shopName);
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();

        // Try to find bank account based on currency system
        UUID targetUUID = null;
        String targetDisplayName = null;
        // -1 means no team. It stays -1 on every path except a Lightman's team lookup, and both
        // role branches below depend on its sign.
        long teamID = -1;

        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            // For Lightman's Currency, we can have player or team bank accounts
            LightmansCurrencyTeamBankHelper.BankAccount bankAccount = LightmansCurrencyTeamBankHelper.lookupBankAccount(targetName, serverLevel.getServer());

            // lookupBankAccount decides between a player and a team. Its value field holds a UUID
            // for a player and a Long team ID for a team, which is why the casts below differ by
            // type.
            if (bankAccount == null) {
                context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Player or team '" + targetName + "' not found!"));
                return 0;
            }

            if (bankAccount.type == LightmansCurrencyTeamBankHelper.BankAccount.Type.PLAYER) {
                targetUUID = (UUID) bankAccount.value;
                targetDisplayName = targetName;
            } else {
                // Team bank account
                teamID = (Long) bankAccount.value;
                // Create a synthetic UUID for the team (based on team ID)
                targetUUID = java.util.UUID.nameUUIDFromBytes(("team:" + teamID).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                // The team UUID made above is a name-based UUID built from the bytes of "team:"
                // plus the ID, so the same team always gets the same UUID; team 7 always maps to
                // the UUID of "team:7". It fills the landlord UUID slot for team accounts, and
                // executeDebugCharge refuses to run while that slot is null.
                targetDisplayName = targetName + " (Team)";
            }
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS) {
            // For Numismatics, only player UUIDs are supported
            ServerPlayer targetPlayer = serverLevel.getServer().getPlayerList().getPlayerByName(targetName);

            // The Numismatics branch looks only at the online player list. Offline players and
            // UUID text are rejected here, unlike in set renter.
            if (targetPlayer == null) {
                context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Player '" + targetName + "' not found or is not online! (Numismatics only supports player accounts)"));
                return 0;
            }

            targetUUID = targetPlayer.getUUID();
            targetDisplayName = targetPlayer.getName().getString();
        } else {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] No currency system detected!"));
            return 0;
        }

        // The renter's payment source has its own fields; the landlord's account is where rent goes
        if (targetType.equalsIgnoreCase("renter")) {
            // For a renter team, the account UUID is cleared and the team ID is kept. For a
            // player, the UUID is stored and renterTeamID becomes -1. deductFromRenter and
            // refundRenter test renterTeamID >= 0 first, so this pair of fields decides which
            // account pays.
            shop.renterBankAccountUUID = teamID >= 0 ? null : targetUUID.toString();
            shop.renterTeamID = teamID;
        } else {
            // Set the bank account UUID
            shop.setTargetBankAccount(targetUUID);

            // Store team ID if this is a team account
            if (teamID >= 0) {
                // The landlord UUID is always replaced. lightmansCurrencyTeamID is set back to -1
                // for player accounts so that an earlier team does not keep receiving rent,
                // because executeDebugCharge deposits to the team whenever this ID is 0 or more.
                shop.lightmansCurrencyTeamID = teamID;
            } else {
                shop.lightmansCurrencyTeamID = -1;
            }
        }

        final String finalTargetDisplayName = targetDisplayName;
        if (targetType.equalsIgnoreCase("renter")) {
            context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §aSet renter payment source for plot '" + shopName + "' to " + finalTargetDisplayName), false);
        } else {
            context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §aSet landlord rent collection account for plot '" + shopName + "' to " + finalTargetDisplayName), false);
        }

        // The save runs only after every lookup has succeeded and the role's fields have been set.
        // Each earlier failure returns before any field changes.
        saveData(serverLevel);
        return 1;
    }

    /**
     * /flanrentadmin set renter <shopName> <playerName>
     * Set the renter for a shop and add them as a coowner
     * This is the main way to assign renters without going through payments
     */
    private static int executeSetRenter(CommandContext<CommandSourceStack> context) {
        // Makes a player the renter. The player is resolved, the claim is checked, the previous
        // renter's Flan group is dropped, and the new renter is stored. A landlord account is
        // filled in if none is set, the Co-Owner group is granted, an ADMIN_SET transaction is
        // recorded at the purchase price, and everything is saved.
        String shopName = StringArgumentType.getString(context, "shopName");
        String playerName = StringArgumentType.getString(context, "playerName");

        if (!rentalShops.containsKey(shopName)) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] No shop found with the name '" + shopName + "'!"));
            return 0;
        }

        ServerLevel serverLevel = context.getSource().getLevel();

        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] This command can only be used on a server!"));
            return 0;
        }

        // Try to get player by name - first try online players, then use UUID if provided
        MinecraftServer server = serverLevel.getServer();
        // Unlike set bank under Numismatics, offline players are accepted here, either as UUID
        // text or through the profile cache. With UUID text the raw string is kept as the display
        // name.
        ServerPlayer targetPlayer = server.getPlayerList().getPlayerByName(playerName);
        UUID playerUUID;
        String playerDisplayName;

        if (targetPlayer != null) {
            // Player is online
            playerUUID = targetPlayer.getUUID();
            playerDisplayName = targetPlayer.getName().getString();
        } else {
            // Player is offline - try to parse as UUID first, then look up name
            UUID tempUUID;
            String tempDisplayName;
            try {
                tempUUID = UUID.fromString(playerName);
                tempDisplayName = playerName; // Use UUID as display name if we only have UUID
            } catch (IllegalArgumentException e) {
                // Not a UUID, try to look up player name from cache
                try {
                    net.minecraft.server.players.GameProfileCache profileCache = server.getProfileCache();
                    if (profileCache == null) {
                        context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Player '" + playerName + "' not found! Use player UUID if they've never joined."));
                        return 0;
                    }
                    
                    java.util.Optional<com.mojang.authlib.GameProfile> profileOptional = profileCache.get(playerName);
                    if (profileOptional.isPresent()) {
                        com.mojang.authlib.GameProfile profile = profileOptional.get();
                        tempUUID = profile.getId();
                        tempDisplayName = profile.getName();
                    } else {
                        context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Player '" + playerName + "' not found! Use player UUID if they've never joined."));
                        return 0;
                    }
                } catch (Exception ex) {
                    context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Player '" + playerName + "' not found! Use player UUID if they've never joined."));
                    return 0;
                }
            }
            // The temporaries keep playerUUID and playerDisplayName definitely assigned across the
            // try and catch branches, which Java requires before they are read below.
            playerUUID = tempUUID;
            playerDisplayName = tempDisplayName;
        }

        RentalShopData shop = rentalShops.get(shopName);

        // Get the Flan claim
        Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
        // A missing claim stops the command before any shop field changes, so the existing renter
        // data stays as it was.
        if (claim == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] The Flan claim for this shop no longer exists!"));
            return 0;
        }

        // Remove old renter from Flan permissions
        UUID previousRenterUUID = shop.getRenterUUID();
        // The old renter's group is cleared before the new renter is granted one. Setting the same
        // player again therefore still leaves them with the Co-Owner group.
        if (previousRenterUUID != null) {
            claim.setPlayerGroup(previousRenterUUID, null, false);
        }

        // Set new renter
        shop.setRenter(playerUUID, playerDisplayName);

        // If no target bank account is set, initialize it to the shop creator's default bank (or UUID for non-Lightman's Currency)
        if (shop.getTargetBankAccountUUID() == null && shop.shopCreatorUUID != null) {
            // A landlord account is filled in only when none is set and the creator's UUID is
            // known. Under Lightman's Currency, the creator's default bank name is resolved the
            // same way set bank resolves names: a team gives a name-based UUID plus the team ID,
            // and a player gives that UUID. With no default bank, or one that no longer resolves,
            // the creator's own UUID is used with no team.
            if (CurrencyModCompat.getLoadedCurrencyMod() == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
                // For Lightman's Currency, try to get shop creator's default bank
                UUID creatorUUID = UUID.fromString(shop.shopCreatorUUID);
                String defaultBankName = com.example.flan_rent.data.PlayerDefaultBankManager.getDefaultBank(creatorUUID);

                if (defaultBankName != null) {
                    // Look up the bank account
                    LightmansCurrencyTeamBankHelper.BankAccount bankAccount = LightmansCurrencyTeamBankHelper.lookupBankAccount(defaultBankName, server);
                    if (bankAccount != null) {
                        if (bankAccount.type == LightmansCurrencyTeamBankHelper.BankAccount.Type.TEAM) {
                            // Team bank account
                            long teamID = (Long) bankAccount.value;
                            java.util.UUID targetUUID = java.util.UUID.nameUUIDFromBytes(("team:" + teamID).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                            shop.setTargetBankAccount(targetUUID);
                            shop.lightmansCurrencyTeamID = teamID;
                        } else {
                            // Player bank account
                            UUID targetUUID = (UUID) bankAccount.value;
                            shop.setTargetBankAccount(targetUUID);
                            shop.lightmansCurrencyTeamID = -1;
                        }
                    } else {
                        // Fallback to creator's UUID
                        shop.setTargetBankAccount(creatorUUID);
                        shop.lightmansCurrencyTeamID = -1;
                    }
                } else {
                    // No default bank set - use creator's UUID
                    shop.setTargetBankAccount(creatorUUID);
                    shop.lightmansCurrencyTeamID = -1;
                }
            } else {
                // For Numismatics and others, use shop creator's UUID
                try {
                    // Under other mods the creator's UUID is always used. A creator UUID that does
                    // not parse is logged, and the landlord account stays unset, which then blocks
                    // debug charges for this plot.
                    shop.setTargetBankAccount(UUID.fromString(shop.shopCreatorUUID));
                    shop.lightmansCurrencyTeamID = -1;
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("Could not parse shop creator UUID for shop '" + shopName + "'");
                }
            }
        }

        // Add new renter as Flan co-owner
        claim.setPlayerGroup(playerUUID, "Co-Owner", false);

        // Record the transaction
        String currency = getCurrencyType(shop.lightmansCoinType);
        // The transaction records the purchase price, not the rent, under the ADMIN_SET type. Its
        // currency label depends only on whether the shop has a Lightman's coin type.
        shop.recordTransaction(playerUUID, playerDisplayName, shop.purchasePrice, "ADMIN_SET", currency);

        saveData(serverLevel);

        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §aSet renter for plot '" + shopName + "' to " + playerDisplayName), false);
        context.getSource().sendSuccess(() -> Component.literal("§6  §a" + playerDisplayName + " has been added as a co-owner and is now renting this plot."), false);

        return 1;
    }

    /**
     * /flanrentadmin claimasadmin <name>
     * Mark a shop as admin-claimed (rent goes nowhere - blocks player accounts)
     */
    private static int executeClaimAsAdmin(CommandContext<CommandSourceStack> context) {
        // Marks the shop as admin-claimed and clears its landlord UUID. Once that account reads as
        // null, executeDebugCharge refuses to charge the plot. The renter and any stored team IDs
        // are left as they are.
        String shopName = StringArgumentType.getString(context, "name");

        if (!rentalShops.containsKey(shopName)) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] No plot found with the name '" + shopName + "'!"));
            return 0;
        }

        RentalShopData shop = rentalShops.get(shopName);
        ServerLevel serverLevel = context.getSource().getLevel();

        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] This command can only be used on a server!"));
            return 0;
        }

        // Mark as admin-claimed
        shop.setAdminClaimed(true);
        // Clear the target bank account since admin-claimed shops don't collect rent
        shop.setTargetBankAccount(null);

        saveData(serverLevel);

        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §aMarked plot '" + shopName + "' as admin-claimed!"), false);
        context.getSource().sendSuccess(() -> Component.literal("§6  §aRent collected will not go to any player account (admin area)."), false);

        return 1;
    }

    /**
     * /flanrentadmin debug charge <plot>
     * Manually triggers a rent payment check for a specific plot
     * Useful for testing rent collection and understanding the payment process
     */
    private static int executeDebugCharge(CommandContext<CommandSourceStack> context) {
        // Runs one rent cycle for a single plot on demand. The preconditions are checked in this
        // order: the shop exists, it has a renter, the rent is above zero, a landlord account is
        // set, and a level is available. The rent is then taken from the renter's source and paid
        // into the landlord's team or player account. A failed payment into the landlord's account
        // is refunded to the renter, and a failed deduction is queued as a missed payment.
        String plotName = StringArgumentType.getString(context, "plot");

        // Validate shop exists
        if (!rentalShops.containsKey(plotName)) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] No plot found with the name '" + plotName + "'!"));
            return 0;
        }

        RentalShopData shop = rentalShops.get(plotName);

        // Validate shop has a renter
        if (shop.getRenterUUID() == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Plot '" + plotName + "' has no renter!"));
            return 0;
        }

        // Check if rent cost is configured
        if (shop.rentCost <= 0) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Plot '" + plotName + "' has no rent cost configured!"));
            return 0;
        }

        // Check if target bank account is set
        if (shop.getTargetBankAccountUUID() == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Plot '" + plotName + "' has no target bank account configured!"));
            return 0;
        }

        ServerLevel serverLevel = context.getSource().getLevel();
        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] This command can only be used on a server!"));
            return 0;
        }

        // The server is taken from the command's level for the bank calls. The saves below go
        // through server.overworld(), so data is written with the overworld whichever dimension
        // the command ran in.
        MinecraftServer server = serverLevel.getServer();

        try {
            // Get renter and target account information
            UUID renterUUID = shop.getRenterUUID();
            UUID targetAccountUUID = shop.getTargetBankAccountUUID();
            // The amount is in base units as parsed by create or set price; for example, 5g is
            // 500.
            long rentAmount = shop.rentCost;

            // Try to deduct from renter's account
            if (deductFromRenter(server, shop, rentAmount)) {
                // Successfully deducted, now add to target account (player or team depending on configuration)
                boolean depositSuccessful = false;

                // The landlord side uses lightmansCurrencyTeamID and the renter side uses
                // renterTeamID, so each side can be a team or a player independently of the other.
                if (shop.lightmansCurrencyTeamID >= 0) {
                    // Add to team bank
                    depositSuccessful = addToTeamBank(server, shop.lightmansCurrencyTeamID, rentAmount, shop.lightmansCoinType);
                } else {
                    // Add to player bank
                    depositSuccessful = addToPlayerBank(server, targetAccountUUID, rentAmount, shop.lightmansCoinType);
                }

                // Only after both the deduction and the deposit succeed are the transaction
                // recorded, the rent marked collected, the missed count reset and the data saved.
                if (depositSuccessful) {
                    String displayPrice = formatShopPriceDisplay(rentAmount, shop);
                    context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §aSuccessfully charged §e" + displayPrice + " §frent from " + shop.renterName + " for plot '" + plotName + "'"), false);

                    // Record transaction
                    String currency = getCurrencyType(shop.lightmansCoinType);
                    shop.recordTransaction(renterUUID, shop.renterName, rentAmount, "CHARGE", currency);

                    // Mark rent as collected and reset missed rents
                    shop.markRentCollected();
                    shop.resetMissedRents();

                    // Save shop data
                    saveData(server.overworld());
                    return 1;
                } else {
                    // Deduction succeeded but deposit failed - refund the renter
                    context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Failed to add rent to target account, refunding renter..."));
                    // The refund goes through refundRenter, which picks the same source
                    // deductFromRenter used. Returning 0 leaves the shop's rent dates and missed
                    // count as they were before the charge.
                    refundRenter(server, shop, rentAmount);
                    return 0;
                }
            } else {
                // Failed to deduct - renter doesn't have enough (or bank doesn't exist for Lightman's Currency)
                String displayPrice = formatShopPriceDisplay(rentAmount, shop);
                // Mark this as a missed rent
                shop.missedRents++;

                // Queue the missed payment
                addPendingPayment(renterUUID, plotName, rentAmount);

                // Save shop data
                saveData(server.overworld());

                // A failed deduction counts one missed rent and queues a pending entry under the
                // renter's UUID, even when the money was meant to come from a team. The data is
                // saved so that both changes survive a restart. Two failed charges on the same
                // plot produce two queue entries.
                context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Renter " + shop.renterName + " does not have §e" + displayPrice + " §f(or bank not created). Queued as missed payment #" + shop.missedRents));
                return 0;
            }
        } catch (Exception e) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Error charging rent: " + e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Take rent from the renter's payment source: the team or account set for the renter, else the renter's own bank
     */
    public static boolean deductFromRenter(MinecraftServer server, RentalShopData shop, long amount) {
        // A renter team ID of zero or more always wins. Otherwise the player account returned by
        // getRenterSourceUUID pays. Both paths pass the shop's Lightman's coin type, which the
        // Numismatics path does not use.
        if (shop.renterTeamID >= 0) {
            return deductFromTeamBank(server, shop.renterTeamID, amount, shop.lightmansCoinType);
        }
        return deductFromPlayerBank(server, shop.getRenterSourceUUID(), amount, shop.lightmansCoinType);
    }

    /**
     * Give rent back to the renter's payment source it was taken from
     */
    public static boolean refundRenter(MinecraftServer server, RentalShopData shop, long amount) {
        // Makes the same choice as deductFromRenter, so the refund lands in the account the rent
        // came from, as long as the renter fields did not change between the two calls.
        if (shop.renterTeamID >= 0) {
            return addToTeamBank(server, shop.renterTeamID, amount, shop.lightmansCoinType);
        }
        return addToPlayerBank(server, shop.getRenterSourceUUID(), amount, shop.lightmansCoinType);
    }

    // Deduct from player bank account in the active currency
    public static boolean deductFromPlayerBank(MinecraftServer server, UUID playerUUID, long amount, String lightmansCoinType) {
        // Dispatches on the mod detected now, not on the shop's coin type. With no currency mod
        // loaded it reports failure.
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();

        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            return deductFromLightmansCurrency(server, playerUUID, amount, lightmansCoinType);
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS) {
            return deductFromNumismatics(server, playerUUID, amount);
        }

        return false;
    }

    // Add to player bank account in the active currency
    public static boolean addToPlayerBank(MinecraftServer server, UUID playerUUID, long amount, String lightmansCoinType) {
        // Uses the same dispatch as deductFromPlayerBank. With neither mod loaded it returns
        // false, which executeDebugCharge treats as a failed deposit and answers with a refund.
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();

        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            return addToLightmansCurrency(server, playerUUID, amount, lightmansCoinType);
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS) {
            return addToNumismatics(server, playerUUID, amount);
        }

        return false;
    }

    /**
     * Deduct from player's Lightman's Currency bank account using reflection.
     */
    private static boolean deductFromLightmansCurrency(MinecraftServer server, UUID playerUUID, long amount, String coinType) {
        // Builds a money value for the amount on the chain of one of the player's stored money
        // types, withdraws it, and counts the withdrawal only if all of it came out. A player with
        // no bank account, or with nothing stored, fails before any withdrawal, because there is
        // no chain to build the value on.
        try {
            // Get the classloader for LightmansCurrency
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();

            // Get PlayerBankReference.of(UUID)
            Class<?> playerBankRefClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin.PlayerBankReference");
            Method playerOfMethod = playerBankRefClass.getMethod("of", UUID.class);
            Object playerRef = playerOfMethod.invoke(null, playerUUID);

            // Get the bank account (this might be null for new players who haven't opened a bank)
            Method getMethod = playerRef.getClass().getMethod("get");
            Object bankAccount = getMethod.invoke(playerRef);

            if (bankAccount == null) {
                // Player doesn't have a bank account yet
                LOGGER.warn("Could not find bank account for player " + playerUUID);
                return false;
            }

            // Get stored money view
            Method getStoredMoneyMethod = bankAccount.getClass().getMethod("getStoredMoney");
            Object moneyView = getStoredMoneyMethod.invoke(bankAccount);

            if (moneyView == null) {
                LOGGER.warn("Could not get money view for player " + playerUUID);
                return false;
            }

            // Get all available currency types
            Method allValuesMethod = moneyView.getClass().getMethod("allValues");
            Object valuesListObj = allValuesMethod.invoke(moneyView);
            java.util.List<?> valuesList = (java.util.List<?>) valuesListObj;

            LOGGER.info("Deducting via admin: Player " + playerUUID + " has " + valuesList.size() + " money types in bank");

            // Try to find the appropriate money type and create a MoneyValue
            Object moneyValue = null;
            boolean useEmeralds = false;

            // An empty bank cannot cover a positive amount and offers no chain to build a value
            // from, so it fails at once.
            if (valuesList.isEmpty()) {
                // Nothing to deduct from an empty bank
                LOGGER.error("Player " + playerUUID + " has no money types in bank, cannot deduct");
                return false;
            }

            // Look through available money types
            for (Object existingMoney : valuesList) {
                // Stored types are tried in order until one gives a non-empty value. The value
                // comes from that type's static fromNumber on its own chain, and the first success
                // ends the loop. A type that throws, has a null chain, or gives a null or empty
                // value is skipped and the next one is tried.
                try {
                    // Check if this is the currency type we want
                    Method getUniqueNameMethod = existingMoney.getClass().getMethod("getUniqueName");
                    String uniqueName = (String) getUniqueNameMethod.invoke(existingMoney);
                    
                    LOGGER.info("Checking money type: " + uniqueName + " (looking for coins)");
                    
                    boolean isEmerald = uniqueName != null && uniqueName.toLowerCase().contains("emerald");

                    // Determine if this is the type we're looking for
                    boolean typeMatches = (useEmeralds && isEmerald) || (!useEmeralds && !isEmerald);

                    // A non-matching named type is only tried while nothing has been created yet
                    if (!typeMatches && (moneyValue != null || uniqueName == null)) {
                        // Non-emerald types always match. A non-matching emerald type is skipped
                        // only when it has no name or when a value already exists. Because the
                        // loop breaks as soon as a value is built, a named emerald type that comes
                        // before any coin type is still tried.
                        continue;
                    }

                    try {
                        // The chain of this money type is used to create the MoneyValue
                        Method getChainMethod = existingMoney.getClass().getMethod("getChain");
                        String chain = (String) getChainMethod.invoke(existingMoney);
                        if (chain == null) {
                            LOGGER.debug("Chain is null for money type: " + uniqueName);
                            continue;
                        }
                        LOGGER.info("Using chain: " + chain + " to create MoneyValue for amount " + amount);
                        try {
                            Method fromNumberMethod = existingMoney.getClass().getMethod("fromNumber", String.class, long.class);
                            // Invoking fromNumber with a null target works because the method is
                            // static. The amount is in base units, for example 15200 for an input
                            // of 1d5e2g.
                            moneyValue = fromNumberMethod.invoke(null, chain, amount);
                            if (moneyValue == null) {
                                continue;
                            }
                            // Check if it's empty and try next type if so
                            Method isEmptyMethod = moneyValue.getClass().getMethod("isEmpty");
                            boolean isEmpty = (Boolean) isEmptyMethod.invoke(moneyValue);
                            if (isEmpty) {
                                LOGGER.debug("fromNumber(String, long) returned empty value");
                                moneyValue = null;
                                continue;
                            }
                            LOGGER.info("Successfully created MoneyValue for: " + uniqueName);
                            break;
                        } catch (Exception ex) {
                            // This type didn't work, try the next one
                            LOGGER.debug("fromNumber(String, long) failed: " + ex.getClass().getSimpleName() + " - " + ex.getMessage());
                            continue;
                        }
                    } catch (Exception createEx) {
                        LOGGER.debug("Failed to create MoneyValue for " + uniqueName + ": " + createEx.getMessage());
                        continue;
                    }
                } catch (Exception e) {
                    // Continue to next type if this one fails
                    LOGGER.debug("Error checking currency type: " + e.getMessage());
                    continue;
                }
            }

            // Reaching this point with null means no stored type produced a usable value.
            if (moneyValue == null) {
                LOGGER.error("Could not create MoneyValue for amount " + amount + " with coinType " + coinType + " (useEmeralds=" + useEmeralds + ")");
                return false;
            }

            // Verify the MoneyValue isn't empty
            Method isEmptyCheckMethod = moneyValue.getClass().getMethod("isEmpty");
            boolean isEmptyCheck = (Boolean) isEmptyCheckMethod.invoke(moneyValue);
            if (isEmptyCheck) {
                LOGGER.error("Created empty MoneyValue for amount " + amount + " with coinType " + coinType);
                return false;
            }

            // Call withdrawMoney(MoneyValue)
            Class<?> moneyValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue");
            // The MoneyValue class is loaded by name because getMethod only matches
            // withdrawMoney's declared parameter type exactly. The runtime class of moneyValue may
            // be a subclass and would not match.
            Method withdrawMethod = bankAccount.getClass().getMethod("withdrawMoney", moneyValueClass);
            Object result = withdrawMethod.invoke(bankAccount, moneyValue);

            // An empty result means nothing was withdrawn; a partial withdrawal is put back, as the rent is not paid
            Method resultIsEmptyMethod = result.getClass().getMethod("isEmpty");
            // withdrawMoney returns what was actually taken. An empty result means nothing was
            // taken. Otherwise the short-circuit OR runs putBackPartialWithdrawal, which
            // redeposits a short withdrawal. Example: rent 500 with 300 taken puts the 300 back
            // and fails; 500 taken keeps the money and succeeds.
            boolean resultIsEmpty = (Boolean) resultIsEmptyMethod.invoke(result)
                    || putBackPartialWithdrawal(bankAccount, moneyValueClass, result, amount);

            if (resultIsEmpty) {
                LOGGER.warn("Could not withdraw " + amount + " from Lightman's Currency bank for player " + playerUUID);
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            LOGGER.error("Error deducting from Lightman's Currency bank for " + playerUUID + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

 /**
 * Add to player's Lightman's Currency bank account using reflection.
 * Marks bank data dirty after deposit so changes are saved.
 */
private static boolean addToLightmansCurrency(MinecraftServer server, UUID playerUUID, long amount, String coinType) {
    // Deposits the amount into a player's Lightman's Currency account. An empty bank gets a
    // CoinValue on the "main" chain. A bank that holds money gets a value built on the chain of
    // its first non-emerald type that yields one. After depositing, the account is marked dirty,
    // or failing that the bank's saved data, and the method returns true even if neither can be
    // marked.
    try {
        // Get the classloader for LightmansCurrency
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();

        // Get PlayerBankReference.of(UUID)
        Class<?> playerBankRefClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin.PlayerBankReference");
        Method playerOfMethod = playerBankRefClass.getMethod("of", UUID.class);
        Object playerRef = playerOfMethod.invoke(null, playerUUID);

        // Get the bank account
        Method getMethod = playerRef.getClass().getMethod("get");
        Object bankAccount = getMethod.invoke(playerRef);

        // A landlord who never had an account fails here. executeDebugCharge then refunds the
        // renter.
        if (bankAccount == null) {
            LOGGER.warn("Could not find bank account for player " + playerUUID);
            return false;
        }

        // Get stored money view
        Method getStoredMoneyMethod = bankAccount.getClass().getMethod("getStoredMoney");
        Object moneyView = getStoredMoneyMethod.invoke(bankAccount);

        if (moneyView == null) {
            LOGGER.warn("Could not get money view for player " + playerUUID);
            return false;
        }

        // Get all available currency types
        Method allValuesMethod = moneyView.getClass().getMethod("allValues");
        Object valuesListObj = allValuesMethod.invoke(moneyView);
        java.util.List<?> valuesList = (java.util.List<?>) valuesListObj;

        LOGGER.info("Adding via admin: Player " + playerUUID + " has " + valuesList.size() + " money types in bank");

        // Try to find the appropriate money type and create a MoneyValue
        Object moneyValue = null;
        boolean useEmeralds = false; // Force main currency (coins) instead of emeralds

        // Check if bank is empty first
        if (valuesList.isEmpty()) {
            // Bank is empty - create a MoneyValue using the main chain with just the amount
            LOGGER.info("Bank is empty, creating initial MoneyValue for deposit");
            String chainName = "main";
            LOGGER.info("Using main chain for coins (emeralds removed)");
            Method fromNumberMethod = null;
            try {
                // Create the value via CoinValue.fromNumber
                Class<?> coinValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue");
                fromNumberMethod = coinValueClass.getMethod("fromNumber", String.class, long.class);
                // With nothing stored there is no chain to copy, so the value is built directly on
                // "main". A null or empty result fails the deposit before any money moves.
                moneyValue = fromNumberMethod.invoke(null, chainName, amount);

                if (moneyValue == null) {
                    LOGGER.error("Could not create MoneyValue for deposit to empty bank for player " + playerUUID + " using chain: " + chainName);
                    return false;
                }

                // Verify it's not empty
                Method isEmptyMethod = moneyValue.getClass().getMethod("isEmpty");
                boolean isEmpty = (Boolean) isEmptyMethod.invoke(moneyValue);
                if (isEmpty) {
                    LOGGER.error("Created empty MoneyValue for deposit to empty bank for player " + playerUUID + " using chain: " + chainName);
                    return false;
                }

                // Deposit directly into the account with our MoneyValue
                Class<?> moneyValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue");
                Method depositMethod = bankAccount.getClass().getMethod("depositMoney", moneyValueClass);
                // The return value of depositMoney is not read on this path. Success here means
                // only that no exception was thrown.
                depositMethod.invoke(bankAccount, moneyValue);

                // Mark bank account as dirty so it triggers a save
                try {
                    // setDirty is optional. If the method is missing, that is only logged at debug
                    // level and the deposit still counts.
                    Method setDirtyMethod = bankAccount.getClass().getMethod("setDirty");
                    setDirtyMethod.invoke(bankAccount);
                    LOGGER.info("Marked bank account as dirty after empty bank deposit for player " + playerUUID);
                } catch (NoSuchMethodException e) {
                    LOGGER.debug("Could not find setDirty() method on bank account for empty bank");
                }

                LOGGER.info("Successfully deposited " + amount + " to empty bank for player " + playerUUID + " using chain: " + chainName + " (coinType: " + coinType + ")");
                return true;
            } catch (Exception ex) {
                LOGGER.error("Failed to deposit to empty bank: " + ex.getMessage());
                ex.printStackTrace();
                return false;
            }
        }

        // Bank has existing currencies - find the appropriate one
        LOGGER.info("Looking for coins (emeralds removed), coinType=" + coinType);
        for (Object existingMoney : valuesList) {
            try {
                // Check if this is the currency type we want
                Method getUniqueNameMethod = existingMoney.getClass().getMethod("getUniqueName");
                String uniqueName = (String) getUniqueNameMethod.invoke(existingMoney);

                LOGGER.info("Checking money type: " + uniqueName + " (looking for coins)");

                // Check if this is an emerald type first and skip it
                boolean isEmerald = uniqueName != null && uniqueName.toLowerCase().contains("emerald");

                // Emerald types are skipped outright, unlike in the deduction loop. A bank holding
                // only emerald types therefore gets no value, and the deposit fails with the list
                // of stored types logged.
                if (isEmerald) {
                    LOGGER.info("Skipping emerald money type (emeralds removed)");
                    continue; // Skip emeralds
                }

                // Determine if this is the type we're looking for (now just coins, not emeralds)
                boolean typeMatches = true; // We already skipped emeralds, so this is always a coin

                if (typeMatches) {
                    try {
                        // The chain of this money type is used to create the MoneyValue
                        Method getChainMethod = existingMoney.getClass().getMethod("getChain");
                        // The first non-emerald type whose chain gives a non-empty value is used,
                        // and the loop stops there; the remaining types are never tried.
                        String chain = (String) getChainMethod.invoke(existingMoney);
                        if (chain == null) {
                            LOGGER.debug("Chain is null for money type: " + uniqueName);
                            continue;
                        }
                        LOGGER.info("Using chain: " + chain + " to create MoneyValue for amount " + amount);
                        try {
                            Method fromNumberMethod = existingMoney.getClass().getMethod("fromNumber", String.class, long.class);
                            moneyValue = fromNumberMethod.invoke(null, chain, amount);
                            if (moneyValue == null) {
                                continue;
                            }
                            // Check if it's empty and try next type if so
                            Method isEmptyMethod = moneyValue.getClass().getMethod("isEmpty");
                            boolean isEmpty = (Boolean) isEmptyMethod.invoke(moneyValue);
                            if (isEmpty) {
                                LOGGER.debug("fromNumber(String, long) returned empty value");
                                moneyValue = null;
                                continue;
                            }
                            LOGGER.info("Successfully created MoneyValue for: " + uniqueName);
                            break;
                        } catch (Exception ex) {
                            // This type didn't work, try the next one
                            LOGGER.debug("fromNumber(String, long) failed: " + ex.getClass().getSimpleName() + " - " + ex.getMessage());
                            continue;
                        }
                    } catch (Exception createEx) {
                        LOGGER.debug("Failed to create MoneyValue for " + uniqueName + ": " + createEx.getMessage());
                        continue;
                    }
                }
            } catch (Exception e) {
                // Continue to next type if this one fails
                LOGGER.debug("Error checking currency type: " + e.getMessage());
                continue;
            }
        }

        if (moneyValue == null) {
            LOGGER.error("Could not create MoneyValue for amount " + amount + " with coinType " + coinType + " (useEmeralds=" + useEmeralds + ")");
            // Log what currency types are available
            LOGGER.error("Failed to find matching currency type in bank. Bank has: " + valuesList.size() + " money types");
            // Logging every stored type name shows which money types were available when no value
            // could be built.
            for (Object m : valuesList) {
                try {
                    Method getUniqueNameMethod = m.getClass().getMethod("getUniqueName");
                    String uniqueName = (String) getUniqueNameMethod.invoke(m);
                    LOGGER.error("  - " + uniqueName);
                } catch (Exception ex) {
                    LOGGER.error("  - (could not get name)");
                }
            }
            return false;
        }

        // Verify the MoneyValue isn't empty
        Method isEmptyCheckMethod = moneyValue.getClass().getMethod("isEmpty");
        boolean isEmptyCheck = (Boolean) isEmptyCheckMethod.invoke(moneyValue);
        if (isEmptyCheck) {
            LOGGER.error("Created empty MoneyValue for amount " + amount + " with coinType " + coinType);
            return false;
        }

        // Call depositMoney(MoneyValue)
        Class<?> moneyValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue");
        // Uses the same exact-type lookup as withdrawMoney, so the method is found through the
        // MoneyValue class rather than the value's own class.
        Method depositMethod = bankAccount.getClass().getMethod("depositMoney", moneyValueClass);
        depositMethod.invoke(bankAccount, moneyValue);

        // Mark bank account as dirty so it triggers a save
        try {
            // If the account has no setDirty, the saved data from the BankAPI singleton is marked
            // dirty instead. A failure there is only logged at debug level and does not change the
            // result.
            Method setDirtyMethod = bankAccount.getClass().getMethod("setDirty");
            setDirtyMethod.invoke(bankAccount);
            LOGGER.info("Marked bank account as dirty after deposit for player " + playerUUID);
        } catch (NoSuchMethodException e) {
            LOGGER.debug("Could not find setDirty() method on bank account, attempting alternative save methods");
            // Try alternative methods to persist the data
            try {
                // Try calling getBankSavedData if it exists
                Class<?> bankAPIClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.bank.BankAPI");
                // getApi is static and is invoked with null; getBankSavedData is then called on
                // the instance it returns.
                Method getApiMethod = bankAPIClass.getMethod("getApi");
                Object bankAPI = getApiMethod.invoke(null);
                Method getSavedDataMethod = bankAPIClass.getMethod("getBankSavedData");
                Object savedData = getSavedDataMethod.invoke(bankAPI);

                if (savedData != null) {
                    Method setDirtyMethod = savedData.getClass().getMethod("setDirty");
                    setDirtyMethod.invoke(savedData);
                    LOGGER.info("Marked SavedData as dirty via BankAPI for player " + playerUUID);
                }
            } catch (Exception ex) {
                LOGGER.debug("Could not mark SavedData dirty via BankAPI: " + ex.getMessage());
                // The deposit itself still counts as successful
            }
        }

        return true;
    } catch (Exception e) {
        LOGGER.error("Error adding to Lightman's Currency bank for " + playerUUID + ": " + e.getMessage());
        e.printStackTrace();
        return false;
    }
}

    /**
     * Deduct from Create Numismatics bank using reflection
     */
    private static boolean deductFromNumismatics(MinecraftServer server, UUID playerUUID, long amount) {
        // Loads BankSavedData, finds the account for the UUID and calls deduct with the amount
        // passed as an int; deduct's boolean result is the answer. The saved data is marked dirty
        // only on success, so a refused deduction marks nothing. Any exception returns false
        // without a stack trace.
        try {
            Class<?> bankSavedDataClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankSavedData");
            Class<?> bankAccountClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankAccount");

            Method loadMethod = bankSavedDataClass.getMethod("load", MinecraftServer.class);
            Object bankSavedDataInstance = loadMethod.invoke(null, server);

            if (bankSavedDataInstance == null) {
                return false;
            }

            Method getAccountsMethod = bankSavedDataClass.getMethod("getAccounts");
            Map<java.util.UUID, Object> accountsMap = (Map<java.util.UUID, Object>) getAccountsMethod.invoke(bankSavedDataInstance);

            Object playerAccount = accountsMap.get(playerUUID);
            if (playerAccount == null) {
                return false;
            }

            Method deductMethod = bankAccountClass.getMethod("deduct", int.class);
            boolean success = (Boolean) deductMethod.invoke(playerAccount, (int) amount);

            if (success) {
                // Save changes
                Method setDirtyMethod = bankSavedDataClass.getMethod("setDirty");
                setDirtyMethod.invoke(bankSavedDataInstance);
            }

            return success;
        } catch (Exception e) {
            LOGGER.error("Error deducting from Numismatics bank for " + playerUUID + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Add to Create Numismatics bank using reflection
     */
    private static boolean addToNumismatics(MinecraftServer server, UUID playerUUID, long amount) {
        // Uses the same lookup as the deduct path, and a missing account fails. Otherwise deposit
        // is called with the amount as an int and the saved data is always marked dirty. deposit's
        // result is not read, so reaching the end counts as success.
        try {
            Class<?> bankSavedDataClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankSavedData");
            Class<?> bankAccountClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankAccount");

            Method loadMethod = bankSavedDataClass.getMethod("load", MinecraftServer.class);
            Object bankSavedDataInstance = loadMethod.invoke(null, server);

            if (bankSavedDataInstance == null) {
                return false;
            }

            Method getAccountsMethod = bankSavedDataClass.getMethod("getAccounts");
            Map<java.util.UUID, Object> accountsMap = (Map<java.util.UUID, Object>) getAccountsMethod.invoke(bankSavedDataInstance);

            Object targetAccount = accountsMap.get(playerUUID);
            if (targetAccount == null) {
                return false;
            }

            Method depositMethod = bankAccountClass.getMethod("deposit", int.class);
            depositMethod.invoke(targetAccount, (int) amount);

            // Save changes
            Method setDirtyMethod = bankSavedDataClass.getMethod("setDirty");
            setDirtyMethod.invoke(bankSavedDataInstance);

            return true;
        } catch (Exception e) {
            LOGGER.error("Error adding to Numismatics bank for " + playerUUID + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * /flanrentadmin currency [set <numismatics|lightmanscurrency|auto>]
     * Displays current currency configuration or sets currency preference
     */
    private static int executeCurrencyInfo(CommandContext<CommandSourceStack> context) {
        // Reports the detected mod, the configured preference and the config file path. The extra
        // hint line appears only when both currency mods are present.
        CurrencyModCompat.CurrencyMod loadedMod = CurrencyModCompat.getLoadedCurrencyMod();
        Config.CurrencyPreference preference = Config.getCurrencyPreference();

        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent] §aCurrency System Information:"), false);
        context.getSource().sendSuccess(() -> Component.literal("§7  Loaded Mod: §f" + loadedMod.name()), false);
        context.getSource().sendSuccess(() -> Component.literal("§7  Current Preference: §f" + preference.getId()), false);
        context.getSource().sendSuccess(() -> Component.literal("§7  Config File: §f" + Config.getConfigFilePath()), false);

        // Show helpful info about mod availability
        if (CurrencyModCompat.isCurrencyModLoaded(CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) &&
            CurrencyModCompat.isCurrencyModLoaded(CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS)) {
            context.getSource().sendSuccess(() -> Component.literal("§7  §6Both mods detected! Use §e/flanrentadmin currency set <system>§6 to change preference."), false);
        }

        return 1;
    }

    /**
     * /flanrentadmin currency set <numismatics|lightmanscurrency|auto>
     * Sets the currency preference in config
     */
    private static int executeSetCurrency(CommandContext<CommandSourceStack> context) {
        // fromString rejects unknown names by throwing, and any exception leads to the usage
        // message. Both mod-specific preferences are checked against what is loaded.
        String systemArg = StringArgumentType.getString(context, "system");
        Config.CurrencyPreference preference;

        try {
            preference = Config.CurrencyPreference.fromString(systemArg);
        } catch (Exception e) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Invalid currency system! Use: numismatics, lightmanscurrency, or auto"));
            return 0;
        }

        // Check if the mod is actually loaded (except when setting to auto)
        if (preference != Config.CurrencyPreference.AUTO) {
            // A preference that names a mod which is not loaded is refused, while AUTO is always
            // accepted, so the saved config never names a mod that was absent when it was set.
            if (preference == Config.CurrencyPreference.NUMISMATICS) {
                if (!CurrencyModCompat.isCurrencyModLoaded(CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS)) {
                    context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Create Numismatics is not loaded!"));
                    return 0;
                }
            } else if (preference == Config.CurrencyPreference.LIGHTMANS_CURRENCY) {
                if (!CurrencyModCompat.isCurrencyModLoaded(CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY)) {
                    context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Lightman's Currency is not loaded!"));
                    return 0;
                }
            }
        }

        // Set the preference and save to config
        Config.setCurrencyPreference(preference);

        // Only the preference is stored here. The detected mod shown by currency info comes from
        // CurrencyModCompat, and currency reload runs that detection again.
        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §aSet currency preference to: §f" + preference.getId()), false);
        context.getSource().sendSuccess(() -> Component.literal("§7  Config saved to: §f" + Config.getConfigFilePath()), false);

        return 1;
    }

    /**
     * /flanrentadmin currency reload
     * Re-detects the loaded currency system
     */
    private static int executeReloadCurrency(CommandContext<CommandSourceStack> context) {
        // Reset detection state to allow re-detection
        CurrencyModCompat.resetDetection();

        // Re-detect currency mod (no parameter needed)
        CurrencyModCompat.detectCurrencyMod();

        // The mod is read after the new detection, so the name printed reflects the fresh result.
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();

        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §aCurrency system reloaded!"), false);
        context.getSource().sendSuccess(() -> Component.literal("§7  Now using: §f" + currencyMod.name()), false);

        return 1;
    }

    /**
     * Format bank account information for display with type indicator
     */
    private static String formatBankAccountDisplay(RentalShopData shop, MinecraftServer server) {
        // A team ID of zero or more is shown by team name through TeamAPI, or by ID when that call
        // throws. If the team is not found, the code falls through to the UUID branch. A stored
        // UUID is shown by player name when that player is online, otherwise as the raw UUID
        // string. With no UUID the not-configured text is returned.
        if (shop.lightmansCurrencyTeamID >= 0) {
            // Team bank account
            try {
                TeamAPI teamAPI = TeamAPI.getApi();
                ITeam team = teamAPI.GetTeam(false, shop.lightmansCurrencyTeamID);
                if (team != null) {
                    return "§b[Team] " + team.getName();
                }
            } catch (Exception e) {
                return "§b[Team] ID: " + shop.lightmansCurrencyTeamID;
            }
        }
        if (shop.targetBankAccountUUID != null && !shop.targetBankAccountUUID.isEmpty()) {
            // Player bank account
            try {
                UUID playerUUID = UUID.fromString(shop.targetBankAccountUUID);
                ServerPlayer player = server.getPlayerList().getPlayer(playerUUID);
                if (player != null) {
                    return "§a[Player] " + player.getName().getString();
                }
                return "§a[Player] " + shop.targetBankAccountUUID;
            } catch (Exception e) {
                // Fallback
            }
            return "§a[Player] " + shop.targetBankAccountUUID;
        } else {
            return "§cNone (not configured)";
        }
    }

    /**
     * Format price display for shop information (handles different currency types)
     */
    private static String formatShopPriceDisplay(long price, RentalShopData shop) {
        // Under Lightman's Currency both branches format the price with CoinValue on the "main"
        // chain and fall back to "N Coins"; the coin type check only changes the debug log
        // message. Numismatics shows "N Spurs", and any other case shows "N Currency". The check
        // uses the mod loaded now, so a shop's display follows the current mod rather than how its
        // price was entered.
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();

        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            // For Lightman's Coins, use proper format with optional coin type suffix
            if (shop.lightmansCoinType != null && shop.lightmansCoinType.contains("coin")) {
                // Use reflection to format as LC coins with proper chain notation
                try {
                    ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
                    Class<?> coinValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue");
                    Method fromNumberMethod = coinValueClass.getMethod("fromNumber", String.class, long.class);
                    Object formattedMoneyValue = fromNumberMethod.invoke(null, "main", price);
                    if (formattedMoneyValue != null) {
                        Method getStringMethod = formattedMoneyValue.getClass().getMethod("getString");
                        Object stringResult = getStringMethod.invoke(formattedMoneyValue);
                        if (stringResult != null && !stringResult.toString().isEmpty()) {
                            return stringResult.toString();
                        }
                    }
                } catch (Exception e) {
                    // Fallback
                    LOGGER.debug("Could not format coin price: " + e.getMessage());
                }
                
                // Fallback: show with coin type indicator
                return price + " Coins";
            } else {
                // Try to format using CoinValue for regular coins
                try {
                    ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
                    Class<?> coinValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue");
                    Method fromNumberMethod = coinValueClass.getMethod("fromNumber", String.class, long.class);
                    Object formattedMoneyValue = fromNumberMethod.invoke(null, "main", price);
                    if (formattedMoneyValue != null) {
                        Method getStringMethod = formattedMoneyValue.getClass().getMethod("getString");
                        Object stringResult = getStringMethod.invoke(formattedMoneyValue);
                        if (stringResult != null && !stringResult.toString().isEmpty()) {
                            return stringResult.toString();
                        }
                    }
                } catch (Exception e) {
                    // Fallback
                    LOGGER.debug("Could not format coin price for migrated shop: " + e.getMessage());
                }
                
                // Final fallback
                return price + " Coins";
            }
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS) {
            // For Create Numismatics, show plain numbers
            return price + " Spurs";
        } else {
            // Generic fallback
            return price + " Currency";
        }
    }

    /**
     * Command: /flanrentadmin checkpayments <player>
     * Shows all pending missed payments for a player
     */
    private static int executeCheckPayments(CommandContext<CommandSourceStack> context) {
        // The player is found only among current renters. Each queued UUID key is matched against
        // shops whose renter has that UUID and whose stored renter name equals the argument,
        // ignoring case. A player who has queued payments but no longer rents a plot, or who now
        // uses a different name from the one stored, is reported as having none.
        String playerName = StringArgumentType.getString(context, "player");

        // Try to find the player by name in the rental shops
        UUID playerUUID = null;
        for (String uuidString : pendingPayments.keySet()) {
            try {
                // Keys that are not valid UUIDs throw here and are skipped by the catch below, and
                // the search goes on with the next key.
                UUID uuid = UUID.fromString(uuidString);
                // Check if this UUID matches the player name in any shop
                for (RentalShopData shop : rentalShops.values()) {
                    if (shop.getRenterUUID() != null && shop.getRenterUUID().equals(uuid)) {
                        if (shop.renterName != null && shop.renterName.equalsIgnoreCase(playerName)) {
                            playerUUID = uuid;
                            break;
                        }
                    }
                }
                if (playerUUID != null) break;
            } catch (Exception e) {
                // Continue searching
            }
        }

        if (playerUUID == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] No pending payments found for player: " + playerName));
            return 0;
        }

        List<PendingPaymentData.PendingPaymentEntry> payments = pendingPayments.get(playerUUID.toString());
        if (payments == null || payments.isEmpty()) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] No pending payments for player: " + playerName));
            return 0;
        }

        // The word payment is pluralised from the count: 1 payment, but 3 payments.
        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent] §aPending Payments for §e" + playerName + " §a(" + payments.size() + " payment" + (payments.size() == 1 ? "" : "s") + "):"), false);

        long totalAmount = 0;
        for (int i = 0; i < payments.size(); i++) {
            PendingPaymentData.PendingPaymentEntry payment = payments.get(i);
            // Amounts are shown as raw base units with a suffix, not through CoinValue, so 15200
            // under Lightman's Currency reads as "15200 Coins".
            String displayPrice = formatPaymentDisplay(payment.amount);
            final int index = i + 1;
            context.getSource().sendSuccess(() -> Component.literal("§7  [" + index + "] §fPlot: §e" + payment.plotName + " §f- Amount: §e" + displayPrice), false);
            // The total is summed as a long over all entries; two entries of 500 give 1000.
            totalAmount += payment.amount;
        }

        String totalDisplay = formatPaymentDisplay(totalAmount);
        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent] §aTotal pending: §e" + totalDisplay), false);

        return 1;
    }

    /**
     * Format payment amount for display based on currency type.
     */
    private static String formatPaymentDisplay(long amount) {
        // Unlike formatShopPriceDisplay, this never uses reflection and only picks a suffix from
        // the loaded mod.
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();

        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            return amount + " Coins";
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS) {
            return amount + " Spurs";
        } else {
            return amount + " Currency";
        }
    }

    /**
     * Add a pending payment for a player
     */
    public static void addPendingPayment(UUID playerUUID, String plotName, long amount) {
        // Entries are appended under the UUID string, and the list is created on first use.
        // Nothing is merged, so repeated calls for one plot add separate entries. Only the
        // in-memory map changes; it reaches storage on the next saveData.
        String uuidString = playerUUID.toString();
        pendingPayments.computeIfAbsent(uuidString, k -> new ArrayList<>())
            .add(new PendingPaymentData.PendingPaymentEntry(uuidString, plotName, amount));
        LOGGER.info("Added pending payment for " + playerUUID + " from plot " + plotName + ": " + amount);
    }

    /**
     * Get pending payments for a player
     */
    public static List<PendingPaymentData.PendingPaymentEntry> getPendingPayments(UUID playerUUID) {
        // When the player has no queue, a new empty list is returned and not stored, so adding to
        // it queues nothing. When a queue exists, the stored list itself is returned.
        return pendingPayments.getOrDefault(playerUUID.toString(), new ArrayList<>());
    }

    /**
     * Clear pending payments for a player
     */
    public static void clearPendingPayments(UUID playerUUID) {
        // Drops the player's whole queue, in memory only, until the next saveData writes the
        // change.
        pendingPayments.remove(playerUUID.toString());
    }

    /**
     * Remove a specific pending payment from the queue
     */
    public static void removePendingPayment(UUID playerUUID, String plotName) {
        // Removes every entry with that plot name, not just one. The key is deleted once the list
        // is empty, so later lookups see no queue at all.
        String uuidString = playerUUID.toString();
        List<PendingPaymentData.PendingPaymentEntry> payments = pendingPayments.get(uuidString);
        if (payments != null) {
            payments.removeIf(p -> p.plotName.equals(plotName));
            if (payments.isEmpty()) {
                pendingPayments.remove(uuidString);
            }
        }
    }

    /**
     * Deduct payment from a team bank account
     */
    public static boolean deductFromTeamBank(MinecraftServer server, long teamID, long amount, String coinType) {
        // Team version of deductFromLightmansCurrency. TeamBankReference.of(teamID) gives the
        // account, a value is built on the chain of a stored type and withdrawn, and a partial
        // withdrawal is put back and reported as failure. An empty team bank fails before any
        // withdrawal.
        try {
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            Class<?> teamBankRefClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin.TeamBankReference");
            Method ofMethod = teamBankRefClass.getMethod("of", long.class);
            Object teamRef = ofMethod.invoke(null, teamID);

            Method getMethod = teamRef.getClass().getMethod("get");
            Object bankAccount = getMethod.invoke(teamRef);

            if (bankAccount == null) {
                LOGGER.warn("Could not find bank account for team " + teamID);
                return false;
            }

            // Get stored money view
            Method getStoredMoneyMethod = bankAccount.getClass().getMethod("getStoredMoney");
            Object moneyView = getStoredMoneyMethod.invoke(bankAccount);

            if (moneyView == null) {
                LOGGER.warn("Could not get money view for team " + teamID);
                return false;
            }

            // Get all available currency types
            Method allValuesMethod = moneyView.getClass().getMethod("allValues");
            Object valuesListObj = allValuesMethod.invoke(moneyView);
            java.util.List<?> valuesList = (java.util.List<?>) valuesListObj;

            LOGGER.info("Deducting from team bank: Team " + teamID + " has " + valuesList.size() + " money types");

            // Find the appropriate money type
            Object moneyValue = null;
            boolean useEmeralds = false;

            if (valuesList.isEmpty()) {
                LOGGER.error("Team " + teamID + " has no money types in bank, cannot deduct");
                return false;
            }

            for (Object existingMoney : valuesList) {
                try {
                    Method getUniqueNameMethod = existingMoney.getClass().getMethod("getUniqueName");
                    String uniqueName = (String) getUniqueNameMethod.invoke(existingMoney);

                    LOGGER.info("Checking money type: " + uniqueName + " for team bank");

                    boolean isEmerald = uniqueName != null && uniqueName.toLowerCase().contains("emerald");
                    boolean typeMatches = (useEmeralds && isEmerald) || (!useEmeralds && !isEmerald);

                    // A stored type is tried when it is not an emerald type, or when it has a name
                    // and nothing has been built yet. A null from fromNumber keeps the loop going
                    // without a break.
                    if (typeMatches || (moneyValue == null && uniqueName != null)) {
                        try {
                            Method getChainMethod = existingMoney.getClass().getMethod("getChain");
                            String chain = (String) getChainMethod.invoke(existingMoney);

                            if (chain == null) continue;

                            LOGGER.info("Using chain: " + chain + " for team bank deduction");

                            try {
                                Method fromNumberMethod = existingMoney.getClass().getMethod("fromNumber", String.class, long.class);
                                moneyValue = fromNumberMethod.invoke(null, chain, amount);

                                if (moneyValue != null) {
                                    Method isEmptyMethod = moneyValue.getClass().getMethod("isEmpty");
                                    boolean isEmpty = (Boolean) isEmptyMethod.invoke(moneyValue);
                                    if (isEmpty) {
                                        moneyValue = null;
                                        continue;
                                    }
                                    LOGGER.info("Successfully created MoneyValue for team bank: " + uniqueName);
                                    break;
                                }
                            } catch (Exception ex) {
                                LOGGER.debug("fromNumber failed for team bank: " + ex.getMessage());
                                continue;
                            }
                        } catch (Exception createEx) {
                            LOGGER.debug("Failed to create MoneyValue for team: " + createEx.getMessage());
                            continue;
                        }
                    }
                } catch (Exception e) {
                    LOGGER.debug("Error checking currency type: " + e.getMessage());
                    continue;
                }
            }

            if (moneyValue == null) {
                LOGGER.error("Could not create MoneyValue for team bank deduction");
                return false;
            }

            Method isEmptyCheckMethod = moneyValue.getClass().getMethod("isEmpty");
            boolean isEmptyCheck = (Boolean) isEmptyCheckMethod.invoke(moneyValue);
            if (isEmptyCheck) {
                LOGGER.error("Created empty MoneyValue for team bank");
                return false;
            }

            Class<?> moneyValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue");
            Method withdrawMethod = bankAccount.getClass().getMethod("withdrawMoney", moneyValueClass);
            Object result = withdrawMethod.invoke(bankAccount, moneyValue);

            Method resultIsEmptyMethod = result.getClass().getMethod("isEmpty");
            // Uses the same all-or-nothing rule as the player path: with rent 500 and 300 taken,
            // the 300 goes back and the call fails.
            boolean resultIsEmpty = (Boolean) resultIsEmptyMethod.invoke(result)
                    || putBackPartialWithdrawal(bankAccount, moneyValueClass, result, amount);

            if (resultIsEmpty) {
                LOGGER.warn("Could not withdraw " + amount + " from team " + teamID + " bank");
                return false;
            }

            LOGGER.info("Successfully deducted " + amount + " from team " + teamID + " bank");
            return true;
        } catch (Exception e) {
            LOGGER.error("Error deducting from team bank " + teamID + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * When a Lightman's Currency withdrawal took less than the amount, deposit what it took back; true if it did
     */
    private static boolean putBackPartialWithdrawal(Object bankAccount, Class<?> moneyValueClass, Object withdrawn, long amount) throws Exception {
        // Compares the withdrawn core value with the requested amount. At or above the amount, it
        // returns false and the withdrawal stands. Below it, the withdrawn value is deposited back
        // and true is returned, which callers read as nothing withdrawn. Example: amount 500 and
        // 300 withdrawn; 300 < 500, so the 300 goes back. Reflection exceptions propagate to the
        // caller's catch.
        if ((Long) withdrawn.getClass().getMethod("getCoreValue").invoke(withdrawn) >= amount) {
            return false;
        }
        bankAccount.getClass().getMethod("depositMoney", moneyValueClass).invoke(bankAccount, withdrawn);
        return true;
    }

    /**
     * Add payment to a team bank account
     */
    public static boolean addToTeamBank(MinecraftServer server, long teamID, long amount, String coinType) {
        // Deposits into a team account. The chain comes from the first stored money type, or is
        // "main" when the bank is empty or reading the chain fails. The value is built with
        // CoinValue.fromNumber, falling back to the first stored type's own fromNumber. A null
        // value fails, a failed emptiness check is tolerated, and depositMoney's result decides
        // the outcome.
        try {
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            Class<?> teamBankRefClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin.TeamBankReference");
            Method ofMethod = teamBankRefClass.getMethod("of", long.class);
            Object teamRef = ofMethod.invoke(null, teamID);

            Method getMethod = teamRef.getClass().getMethod("get");
            Object bankAccount = getMethod.invoke(teamRef);

            if (bankAccount == null) {
                LOGGER.warn("Could not find bank account for team " + teamID);
                return false;
            }

            // Get stored money view
            Method getStoredMoneyMethod = bankAccount.getClass().getMethod("getStoredMoney");
            Object moneyView = getStoredMoneyMethod.invoke(bankAccount);

            if (moneyView == null) {
                LOGGER.warn("Could not get money view for team " + teamID);
                return false;
            }

            // Get all available currency types
            Method allValuesMethod = moneyView.getClass().getMethod("allValues");
            Object valuesListObj = allValuesMethod.invoke(moneyView);
            java.util.List<?> valuesList = (java.util.List<?>) valuesListObj;

            LOGGER.info("Adding to team bank: Team " + teamID + " has " + valuesList.size() + " money types");

            // Use the chain of the first stored money type if there is one, otherwise default to "main"
            Object moneyValue = null;
            String chainName = "main"; // Default fallback for main currency
            
            if (!valuesList.isEmpty()) {
                // Bank has money - try to get the chain from the first money type
                Object firstMoney = valuesList.get(0);
                try {
                    Method getChainMethod = firstMoney.getClass().getMethod("getChain");
                    Object chainObj = getChainMethod.invoke(firstMoney);
                    if (chainObj != null) {
                        chainName = chainObj.toString();
                        LOGGER.info("Found existing chain in team bank: " + chainName);
                    }
                } catch (Exception e) {
                    LOGGER.debug("Could not get chain from existing money, using default: " + e.getMessage());
                }
            } else {
                LOGGER.info("Team bank is empty, using default chain: " + chainName);
            }

            // Try to create MoneyValue using CoinValue
            try {
                Class<?> coinValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue");
                Method fromNumberMethod = coinValueClass.getMethod("fromNumber", String.class, long.class);
                moneyValue = fromNumberMethod.invoke(null, chainName, amount);
                LOGGER.info("Created MoneyValue using CoinValue.fromNumber for team " + teamID + " with chain " + chainName);
            } catch (Exception e) {
                LOGGER.debug("CoinValue.fromNumber failed: " + e.getMessage());
                
                // Fallback: Create using the first money type in the bank (if any)
                if (!valuesList.isEmpty()) {
                    Object sampleMoney = valuesList.get(0);
                    try {
                        Method fromNumberMethod = sampleMoney.getClass().getMethod("fromNumber", String.class, long.class);
                        moneyValue = fromNumberMethod.invoke(null, chainName, amount);
                        LOGGER.info("Created MoneyValue using sample money for team " + teamID);
                    } catch (Exception e2) {
                        LOGGER.error("Could not create MoneyValue for team bank deposit: " + e2.getMessage());
                    }
                }
            }

            if (moneyValue == null) {
                LOGGER.error("Could not create MoneyValue for team bank deposit to team " + teamID);
                return false;
            }

            // Check if the created MoneyValue is empty
            try {
                Method isEmptyMethod = moneyValue.getClass().getMethod("isEmpty");
                boolean isEmpty = (Boolean) isEmptyMethod.invoke(moneyValue);
                if (isEmpty) {
                    LOGGER.error("Created empty MoneyValue for team bank deposit to team " + teamID);
                    return false;
                }
            } catch (Exception e) {
                LOGGER.debug("Could not check if MoneyValue is empty: " + e.getMessage());
                // Continue anyway - let depositMoney handle it
            }

            // Deposit the money
            try {
                Class<?> moneyValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue");
                Method depositMethod = bankAccount.getClass().getMethod("depositMoney", moneyValueClass);
                Object result = depositMethod.invoke(bankAccount, moneyValue);

                // Check if deposit was successful (result should be null/empty if everything was deposited)
                if (result != null) {
                    // A non-null result is read as the part that did not go in. An empty result
                    // means the full amount was deposited, while anything left over reports
                    // failure.
                    Method resultIsEmptyMethod = result.getClass().getMethod("isEmpty");
                    boolean resultIsEmpty = (Boolean) resultIsEmptyMethod.invoke(result);
                    if (resultIsEmpty) {
                        LOGGER.info("Successfully deposited " + amount + " to team " + teamID + " bank");
                        return true;
                    } else {
                        LOGGER.warn("Could not deposit all " + amount + " to team " + teamID + " bank, some money remained");
                        return false;
                    }
                }

                // A null result, which invoke also returns for a method with no return value,
                // counts as a full deposit.
                LOGGER.info("Successfully deposited " + amount + " to team " + teamID + " bank (no remainder)");
                return true;
            } catch (Exception e) {
                LOGGER.error("Error during deposit operation to team " + teamID + ": " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        } catch (Exception e) {
            LOGGER.error("Error depositing to team bank " + teamID + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Get the string representation of a currency type
     */
    private static String getCurrencyType(String lightmansCoinType) {
        // Only whether the coin type is null matters. Null gives "spurs", and any other value,
        // gold or not, gives "coins".
        if (lightmansCoinType == null) {
            return "spurs"; // Create Numismatics
        }
        return "coins"; // Lightman's Currency
    }

    /**
     * /flanrentadmin bluemap toggle
     * Toggles BlueMap integration on/off and recreates markers
     */
    private static int executeBlueMapToggle(CommandContext<CommandSourceStack> context) {
        // Order matters here. Markers are removed while the old setting is still on, then the
        // setting flips, initialize picks up the new value, and markers are rebuilt for every shop
        // only if the integration is now enabled. Marker errors are logged at debug level and
        // never fail the command, which always returns 1.
        boolean wasEnabled = Config.isBlueMapEnabled();
        
        // If turning off, remove all markers first
        if (wasEnabled) {
            try {
                BlueMapMarkerManager.removeAllRentalMarkers();
            } catch (Exception e) {
                LOGGER.debug("Error removing BlueMap markers: {}", e.getMessage());
            }
        }
        
        Config.toggleBlueMap();
        // Pick up the new setting in the marker manager
        BlueMapMarkerManager.initialize();
        boolean newState = Config.isBlueMapEnabled();
        
        if (newState) {
            context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §aBlueMap integration is now §bENABLED"), false);
            
            // Try to recreate markers for all existing shops
            try {
                ServerLevel serverLevel = context.getSource().getLevel();
                if (serverLevel != null) {
                    BlueMapMarkerManager.resetMarkerCounters();
                    // The count includes only shops whose marker update did not throw, so it can
                    // be lower than the number of shops.
                    int count = 0;
                    for (RentalShopData shop : rentalShops.values()) {
                        try {
                            BlueMapMarkerManager.updateRentalMarker(serverLevel, shop);
                            count++;
                        } catch (Exception e) {
                            LOGGER.debug("Error recreating marker for shop '{}': {}", shop.name, e.getMessage());
                        }
                    }
                    BlueMapMarkerManager.logMarkerSummary();
                    int finalCount = count;
                    context.getSource().sendSuccess(() -> Component.literal("§7  Recreated §f" + finalCount + "§7 rental shop markers"), false);
                } else {
                    context.getSource().sendSuccess(() -> Component.literal("§7  Markers will be created for new rental shops"), false);
                }
            } catch (Exception e) {
                LOGGER.debug("Error recreating BlueMap markers: {}", e.getMessage());
                context.getSource().sendSuccess(() -> Component.literal("§7  Markers will be created for new rental shops"), false);
            }
        } else {
            context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §cBlueMap integration is now §4DISABLED"), false);
            context.getSource().sendSuccess(() -> Component.literal("§7  All BlueMap markers have been removed"), false);
        }
        
        context.getSource().sendSuccess(() -> Component.literal("§7  Config saved to: §f" + Config.getConfigFilePath()), false);
        
        return 1;
    }

    /**
     * /flanrentadmin bluemap reload
     * Deletes all BlueMap markers and recreates them for all rental shops
     */
    private static int executeBlueMapReload(CommandContext<CommandSourceStack> context) {
        // Always remove existing markers first
        try {
            // Removal is attempted before the enabled check, so a disabled integration still has
            // its markers cleared and reports success. When enabled, markers are rebuilt for every
            // shop after the counters are reset. Only an exception outside the per-shop loop fails
            // the command.
            BlueMapMarkerManager.removeAllRentalMarkers();
        } catch (Exception e) {
            LOGGER.debug("Error removing BlueMap markers: {}", e.getMessage());
        }
        
        if (!Config.isBlueMapEnabled()) {
            context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §aCleared all BlueMap markers"), false);
            context.getSource().sendSuccess(() -> Component.literal("§7  (BlueMap integration is currently disabled)"), false);
            return 1;
        }
        
        // Enabled - recreate markers
        try {
            ServerLevel serverLevel = context.getSource().getLevel();
            if (serverLevel == null) {
                context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] This command can only be used on a server!"));
                return 0;
            }
            
            // Delete all markers
            BlueMapMarkerManager.removeAllRentalMarkers();
            
            // Reset counters
            BlueMapMarkerManager.resetMarkerCounters();
            
            // Recreate markers for all shops
            int count = 0;
            // Per-shop failures are logged and skipped, so one bad shop does not stop the rest.
            // The reported count covers only successful updates.
            for (RentalShopData shop : rentalShops.values()) {
                try {
                    BlueMapMarkerManager.updateRentalMarker(serverLevel, shop);
                    count++;
                } catch (Exception e) {
                    LOGGER.debug("Error recreating marker for shop '{}': {}", shop.name, e.getMessage());
                }
            }
            
            BlueMapMarkerManager.logMarkerSummary();
            
            int finalCount = count;
            context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §aBlueMap markers reloaded!"), false);
            context.getSource().sendSuccess(() -> Component.literal("§7  Recreated §f" + finalCount + "§7 rental shop markers"), false);
            
            return 1;
        } catch (Exception e) {
            LOGGER.error("Error reloading BlueMap markers: {}", e.getMessage());
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Error reloading BlueMap markers: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * /flanrentadmin bluemap check
     * Checks BlueMap mod status and configuration
     */
    private static int executeBlueMapCheck(CommandContext<CommandSourceStack> context) {
        // Read-only: it reports whether the BlueMap API is available and whether the config
        // enables it, and changes nothing. The two can disagree; for example, the config can be
        // enabled while BlueMap is absent.
        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] BlueMap Status:"), false);
        
        // Check if mod is available
        boolean blueMapFound = BlueMapMarkerManager.isBlueMapAvailable();
        String foundStatus = blueMapFound ? "§aFound" : "§cNot Found";
        context.getSource().sendSuccess(() -> Component.literal("§7  BlueMap: " + foundStatus), false);
        
        // Check if enabled in config
        boolean blueMapEnabled = Config.isBlueMapEnabled();
        String enabledStatus = blueMapEnabled ? "§aEnabled" : "§cDisabled";
        context.getSource().sendSuccess(() -> Component.literal("§7  Status: " + enabledStatus), false);
        
        return 1;
    }
}
