package com.example.flan_rent.commands;

import com.example.flan_rent.CurrencyModCompat;
import com.example.flan_rent.data.PlayerDefaultBankManager;
import com.example.flan_rent.data.RentTransaction;
import com.example.flan_rent.data.RentalShopData;
import com.example.flan_rent.events.BlueMapEventListener;
import com.example.flan_rent.util.ClaimHelper;
import com.example.flan_rent.util.LightmansCurrencyTeamBankHelper;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.github.flemmli97.flan.claim.Claim;
import io.github.lightman314.lightmanscurrency.api.teams.ITeam;
import io.github.lightman314.lightmanscurrency.api.teams.TeamAPI;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerCommands {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");
    /**
     * Brigadier merges sibling nodes that share a name, so the second create chain reuses the
     * name, purchasePrice and rentCost nodes of the first. It only adds an optional currencyType
     * child under rentCost. Both ends run executeCreate, which tells them apart by whether
     * currencyType was typed.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // /flanrent create <name> <purchasePrice> <rentCost> - Create a new rental plot
        LiteralArgumentBuilder<CommandSourceStack> baseCreateCommand = Commands.literal("create")
            .then(Commands.argument("name", StringArgumentType.word())
                .then(Commands.argument("purchasePrice", StringArgumentType.word())
                    .then(Commands.argument("rentCost", StringArgumentType.word())
                        .executes(PlayerCommands::executeCreate))));
            
        // Variant with optional 4th parameter for currency type (suggestions only with Lightman's Currency)
        baseCreateCommand = baseCreateCommand.then(Commands.argument("name", StringArgumentType.word())
            .then(Commands.argument("purchasePrice", StringArgumentType.word())
                .then(Commands.argument("rentCost", StringArgumentType.word())
                    .then(Commands.argument("currencyType", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            if (CurrencyModCompat.getLoadedCurrencyMod() == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
                                builder.suggest("coins");
                                builder.suggest("emeralds");
                            }
                            return builder.buildFuture();
                        })
                        .executes(PlayerCommands::executeCreate)))));
        
        // history, setbank and setdefaultbank are chained on the flanrent literal, not under
        // myrentals, despite their deeper indentation. They run as /flanrent history, /flanrent
        // setbank and /flanrent setdefaultbank.
        dispatcher.register(
            Commands.literal("flanrent")
                .then(baseCreateCommand)
                // /flanrent info - Get information about a plot
                .then(Commands.literal("info")
                    .executes(PlayerCommands::executeInfo))
                // /flanrent claim - Claim an unclaimed plot
                .then(Commands.literal("claim")
                    .executes(PlayerCommands::executeClaim))
                // /flanrent unclaim - Unclaim a plot
                .then(Commands.literal("unclaim")
                    .executes(PlayerCommands::executeUnclaim))
                // /flanrent myplots - List all plots the player rents
                .then(Commands.literal("myplots")
                    .executes(PlayerCommands::executeMyPlots))
                // /flanrent myrentals - List all owned plots for rent
                .then(Commands.literal("myrentals")
                    .executes(PlayerCommands::executeMyRentals))
                    .then(Commands.literal("history")
                        .executes(PlayerCommands::executeHistory))
                    // /flanrent setbank <bankName> - Set the bank account for rent collection (landlord) or payments (renter)
                    .then(Commands.literal("setbank")
                        .then(Commands.argument("bankName", StringArgumentType.greedyString())
                            .executes(PlayerCommands::executeSetBank)))
                    // /flanrent setdefaultbank <bankName> - Set your default bank account for all new rentals
                    .then(Commands.literal("setdefaultbank")
                        .then(Commands.argument("bankName", StringArgumentType.greedyString())
                            .executes(PlayerCommands::executeSetDefaultBank)))
            );
    }

    /**
     * Parses a currency value string with optional denomination suffix.
     * For Lightman's Currency (coins): "5g" = 5 gold coins = 500 base units, "2d" = 2 diamond coins = 20000 base units
     * For Create Numismatics: "2" = 2 spurs (plain whole numbers only)
     * For Emeralds: "640" = 640 emeralds
     * 
     * @param input The string to parse (e.g., "5g", "2d", "640")
     * @param currencyType "coins" for Lightman's Currency, "emeralds" for emeralds, null for Create Numismatics
     * @return The value in base units (lowest denomination)
     */
    private static long parseCurrencyValue(String input, String currencyType) throws NumberFormatException {
        if (input == null || input.isEmpty()) {
            throw new NumberFormatException("Input cannot be null or empty");
        }
        
        // The input is trimmed and lower-cased first, so " 5G " parses like "5g". The minus check
        // runs after trimming, so a leading space cannot hide a sign.
        input = input.trim().toLowerCase();
        if (input.startsWith("-")) {
            throw new NumberFormatException("Currency amount cannot be negative");
        }
        
        // Handle emeralds - no denominations
        if ("emeralds".equalsIgnoreCase(currencyType)) {
            // Emeralds and Spurs take plain whole numbers only. A suffixed value such as "5g" is
            // rejected rather than scaled.
            try {
                return Long.parseLong(input);
            } catch (NumberFormatException e) {
                throw new NumberFormatException("Emeralds do not have denominations. Use plain numbers only (e.g., '1000' for 1000 emeralds)");
            }
        }
        
        // Handle Create Numismatics (no denominations)
        if (currencyType == null) {
            // A null type means Lightman's Currency is not loaded. That covers both Create
            // Numismatics and the case with no currency mod at all.
            try {
                return Long.parseLong(input);
            } catch (NumberFormatException e) {
                throw new NumberFormatException("For Create Numismatics, use plain numbers only (e.g., '500' for 500 spurs)");
            }
        }
        
        // Handle Lightman's Currency coins - require denomination suffix
        if ("coins".equalsIgnoreCase(currencyType)) {
            // A single character cannot hold both a count and a suffix, so "5" and "g" are both
            // rejected here.
            if (input.length() < 2) {
                throw new NumberFormatException("Coin denomination is required! Use format like '5g' for 5 gold coins, '1d' for 1 diamond coin, etc. " + 
                    "Valid denominations: c (copper), i (iron), g (gold), e (emerald), d (diamond), n (netherite)");
            }
            
            // The last character is the denomination and the rest is the count. "25g" gives 25 ×
            // 100 = 2500 base units, and "2d" gives 2 × 10000 = 20000.
            char coinType = input.charAt(input.length() - 1);
            String numberPart = input.substring(0, input.length() - 1).trim();
            
            long amount;
            try {
                amount = Long.parseLong(numberPart);
            } catch (NumberFormatException e) {
                throw new NumberFormatException("Invalid number in currency value: " + numberPart);
            }
            
            if (amount < 0) {
                throw new NumberFormatException("Currency amount cannot be negative");
            }
            
            // LightmansCurrency conversion rates (base unit = 1)
            // c = 1, i = 10, g = 100, e = 1000, d = 10000, n = 100000
            long coinValue = switch (coinType) {
                // These rates must match denomValues in formatCurrencyDisplay, or a parsed price
                // is displayed as a different amount.
                case 'c' -> 1L;         // Copper
                case 'i' -> 10L;        // Iron = 10 copper
                case 'g' -> 100L;       // Gold = 100 copper
                case 'e' -> 1000L;      // Emerald = 1000 copper
                case 'd' -> 10000L;     // Diamond = 10000 copper
                case 'n' -> 100000L;    // Netherite = 100000 copper
                default -> throw new NumberFormatException("Unknown coin type '" + coinType + 
                    "'. Use: c (copper), i (iron), g (gold), e (emerald), d (diamond), or n (netherite)");
            };
            
            return amount * coinValue;
        }
        
        // Reached for any currency type other than null, "coins" or "emeralds".
        throw new NumberFormatException("Invalid currency type");
    }
    
    /**
     * Formats a currency value with denomination suffixes for LightmansCurrency display
     * Shows the greatest valid denomination rather than "smashing" high denominations
     * Uses proper singular/plural forms of money words
     */
    private static String formatCurrencyDisplay(long value, String currencyType) {
        // Spurs and emeralds have a single denomination. The value is printed as is, with a plural
        // unless it is exactly 1.
        if (currencyType == null) {
            // Create Numismatics or generic
            return value + " Spur" + (value != 1 ? "s" : "");
        }
        
        if ("emeralds".equalsIgnoreCase(currencyType)) {
            return value + " Emerald" + (value != 1 ? "s" : "");
        }
        
        // The loop below appends nothing for 0, so zero gets its own text.
        if (value == 0) return "0 Copper Coins";
        
        StringBuilder result = new StringBuilder();
        long remaining = value;
        
        // Denomination breakdown for LightmansCurrency
        // Copper = 1, Iron = 10, Gold = 100, Emerald = 1000, Diamond = 10000, Netherite = 100000
        long[] denomValues = {100000, 10000, 1000, 100, 10, 1};
        // denomValues and denomNames are parallel arrays ordered largest first, which the greedy
        // breakdown depends on.
        String[] denomNames = {"Netherite Coin", "Diamond Coin", "Emerald Coin", "Gold Coin", "Iron Coin", "Copper Coin"};
        
        boolean first = true;
        for (int i = 0; i < denomValues.length; i++) {
            // This is a greedy breakdown. 12345 becomes "1 Diamond Coin + 2 Emerald Coins + 3 Gold
            // Coins + 4 Iron Coins + 5 Copper Coins", and denominations with a count of 0 are
            // skipped.
            if (remaining >= denomValues[i]) {
                long amount = remaining / denomValues[i];
                remaining %= denomValues[i];
                
                if (!first) {
                    result.append(" + ");
                }
                result.append(amount).append(" ").append(denomNames[i]);
                // Add plural 's' if amount is not 1
                if (amount != 1) {
                    result.append("s");
                }
                first = false;
            }
        }
        
        return result.toString();
    }

    /**
     * Creates a rental plot on the claim or subclaim the player stands in. The player must own the
     * main claim. The name must be unused, that claim must have no rental yet, and the plot must
     * be at the same level as the player's other rentals in that main claim. Returns 1 on success,
     * or 0 after a failure message.
     */
    private static int executeCreate(CommandContext<CommandSourceStack> context) {
        String shopName = StringArgumentType.getString(context, "name");
        String purchasePriceStr = StringArgumentType.getString(context, "purchasePrice");
        String rentCostStr = StringArgumentType.getString(context, "rentCost");
        
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        ServerLevel serverLevel = context.getSource().getLevel();
        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be used on a server!"));
            return 0;
        }

        // Determine currency type and coin type if LightmansCurrency is available
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        String currencyType;
        String coinType;
        
        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            // Try to get the currency type argument (optional 4th parameter)
            String tempCurrencyType = null;
            String tempCoinType = null;
            try {
                // Brigadier throws IllegalArgumentException when the argument is absent from the
                // parsed command. The three-argument form therefore lands in the catch below and
                // defaults to coins.
                String currencyChoice = StringArgumentType.getString(context, "currencyType");
                if (currencyChoice == null || currencyChoice.isEmpty()) {
                    currencyChoice = "coins";
                }
                
                if (currencyChoice.equalsIgnoreCase("coins")) {
                    tempCurrencyType = "coins";
                    // The stored coin item id carries the currency choice for the life of the
                    // shop. getCurrencyType and formatShopPriceDisplay treat any id containing
                    // "emerald" as emeralds, any other id as coins, and a null id as Spurs. Both
                    // ids chosen here must keep to that substring rule.
                    tempCoinType = "lightmanscurrency:gold_coin";
                } else if (currencyChoice.equalsIgnoreCase("emeralds")) {
                    tempCurrencyType = "emeralds";
                    tempCoinType = "lightmanscurrency:emerald_coin";
                } else {
                    context.getSource().sendFailure(Component.literal("§c[Flan Rent] Invalid currency type! Use: coins or emeralds"));
                    return 0;
                }
            } catch (IllegalArgumentException e) {
                // Parameter not provided, default to coins
                tempCurrencyType = "coins";
                tempCoinType = "lightmanscurrency:gold_coin";
            }
            currencyType = tempCurrencyType;
            coinType = tempCoinType;
        } else {
            // No currency mod detected
            currencyType = null;
            coinType = null;
        }

        // Parse prices with denomination support
        long purchasePrice, rentCost;
        // Both prices are parsed with the same currency type, so a coin plot needs a denomination
        // suffix on both values.
        try {
            // Parse the string as base units 
            purchasePrice = parseCurrencyValue(purchasePriceStr, currencyType);
            rentCost = parseCurrencyValue(rentCostStr, currencyType);
        } catch (NumberFormatException e) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] Invalid price format: " + e.getMessage()));
            return 0;
        }

        // Get the block position and find the Flan plot
        BlockPos pos = player.blockPosition();
        Claim claim = ClaimHelper.getMainClaim(serverLevel, pos);
        if (claim == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] You must be in a Flan plot to create a rental plot!"));
            return 0;
        }

        // Check if the player is the owner of the plot
        UUID playerUUID = player.getUUID();
        UUID claimOwner = claim.getOwner();
        // Claims with a null owner, such as admin claims, are refused here.
        if (claimOwner == null || !claimOwner.equals(playerUUID)) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] You must own this Flan plot to create a rental plot!"));
            return 0;
        }

        // Determine whether player is in main claim or subclaim
        Claim claimAtPlayerPos = ClaimHelper.getClaimOrSubclaim(serverLevel, pos);
        // The player stands in a subclaim exactly when the claim at their position differs from
        // its main claim.
        boolean creatingSubclaim = !claimAtPlayerPos.equals(claim);
        
        // Check if any existing rental shops are at a different hierarchy level
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            // Get both main and sub-claims for this shop
            Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
            if (shopClaim != null) {
                Claim mainClaimOfShop = ClaimHelper.getMainClaim(serverLevel, shop.getPosition());
                
                // Only check shops in the same main claim
                if (mainClaimOfShop != null && mainClaimOfShop.equals(claim)) {
                    // Check if shop is at different hierarchy level (main claim vs subclaim)
                    boolean shopIsSubclaim = !shopClaim.equals(claim);
                    
                    // All rental plots inside one main claim must be at the same level. Either the
                    // main claim itself is rented, or its subclaims are, never a mix of both.
                    if (creatingSubclaim != shopIsSubclaim) {
                        context.getSource().sendFailure(Component.literal("§c[Flan Rent] You cannot mix rental plots at different hierarchy levels! Either all rentals must be in the main claim, or all in subclaims."));
                        return 0;
                    }
                }
            }
        }

        // Check if shop name is available
        if (AdminCommands.rentalShops.containsKey(shopName)) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] A plot with the name '" + shopName + "' already exists!"));
            return 0;
        }

        // Check if this Flan plot (main claim or subclaim) already has a rental plot
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
            // Each claim or subclaim holds at most one rental plot. Stored shops are matched by
            // resolving their saved position to a claim.
            if (shopClaim != null && shopClaim.equals(claimAtPlayerPos)) {
                context.getSource().sendFailure(Component.literal("§c[Flan Rent] This Flan plot already has a rental plot!"));
                return 0;
            }
        }

        // Create the rental shop data with currency type
        RentalShopData shop;
        if (coinType != null) {
            // LightmansCurrency
            shop = new RentalShopData(shopName, pos, System.currentTimeMillis(), purchasePrice, rentCost, null, coinType);
        } else {
            // Create Numismatics or generic (null coin type)
            shop = new RentalShopData(shopName, pos, System.currentTimeMillis(), purchasePrice, rentCost);
        }

        // Set as player shop (not admin-claimed)
        shop.setAdminClaimed(false);
        shop.setShopCreator(playerUUID);
        
        // Set default target bank account to use player's configured default bank, or fall back to shop creator
        String defaultBank = PlayerDefaultBankManager.getDefaultBank(playerUUID);
        // A default bank is applied only with Lightman's Currency. In every other case, including
        // a failed lookup or a missing server, rent goes to the creating player and the team id is
        // -1.
        if (defaultBank != null && currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            MinecraftServer server = context.getSource().getServer();
            if (server != null) {
                LightmansCurrencyTeamBankHelper.BankAccount bankAccount = 
                        LightmansCurrencyTeamBankHelper.lookupBankAccount(defaultBank, server);
                if (bankAccount != null) {
                    if (bankAccount.type == LightmansCurrencyTeamBankHelper.BankAccount.Type.TEAM) {
                        long teamID = (long) bankAccount.value;
                        // A team account is stored as a name-based UUID built from "team:" plus
                        // the team id, so team 7 always yields the same marker from the bytes of
                        // "team:7". executeSetBank builds the marker the same way. It is
                        // lightmansCurrencyTeamID, not the marker, that identifies the account as
                        // a team.
                        UUID bankAccountUUID = UUID.nameUUIDFromBytes(("team:" + teamID).getBytes(StandardCharsets.UTF_8));
                        shop.setTargetBankAccount(bankAccountUUID);
                        // A team id of 0 or more marks a team destination, and -1 marks a player
                        // destination. formatBankAccountDisplay tests this sign first, so every
                        // branch of this block sets the field.
                        shop.lightmansCurrencyTeamID = teamID;
                    } else {
                        shop.setTargetBankAccount((UUID) bankAccount.value);
                        shop.lightmansCurrencyTeamID = -1;
                    }
                } else {
                    // If the default bank lookup fails, fall back to shop creator
                    shop.setTargetBankAccount(playerUUID);
                    shop.lightmansCurrencyTeamID = -1;
                }
            } else {
                shop.setTargetBankAccount(playerUUID);
                shop.lightmansCurrencyTeamID = -1;
            }
        } else {
            // No default bank configured, use shop creator (the player creating the shop)
            shop.setTargetBankAccount(playerUUID);
            shop.lightmansCurrencyTeamID = -1;
        }

        // Save the shop
        AdminCommands.rentalShops.put(shopName, shop);
        AdminCommands.saveData(serverLevel);

        // Notify BlueMap of new shop
        BlueMapEventListener.onShopCreated(shop, serverLevel);

        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent] §aSuccessfully created rental plot '" + shopName + "'!"), false);
        
        
        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent] §aRent will be collected to your account."), false);
        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent] §7Location: §f" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), false);
        // The raw base-unit number is shown first, then its breakdown; a purchase price of 500 in
        // coins prints as "500 (5 Gold Coins)".
        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent] §7Purchase Price: §e" + purchasePrice + " §f(" + formatCurrencyDisplay(purchasePrice, currencyType) + ")"), false);
        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent] §7Rent Cost: §e" + rentCost + " §f(" + formatCurrencyDisplay(rentCost, currencyType) + ")"), false);
        
        return 1;
    }

    /**
     * Shows the rental plot on the claim or subclaim the player stands in, with its prices and
     * bank accounts. Rent status is shown only while the plot has a renter.
     */
    private static int executeInfo(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        ServerLevel serverLevel = context.getSource().getLevel();
        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be used on a server!"));
            return 0;
        }

        // Get the block position and find the rental shop
        BlockPos playerPos = player.blockPosition();
        Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, playerPos);
        if (claim == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] You are not in a Flan plot!"));
            return 0;
        }

        RentalShopData shop = null;
        for (RentalShopData s : AdminCommands.rentalShops.values()) {
            Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, s.getPosition());
            if (shopClaim != null && shopClaim.equals(claim)) {
                shop = s;
                break;
            }
        }

        if (shop == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] There is no rental plot in this location!"));
            return 0;
        }

        // The owner is shown as the raw UUID string. A null owner is labelled as an admin claim.
        final RentalShopData finalShop = shop;
        // Get plot owner display name
        final String plotOwnerName = claim.getOwner() != null ? claim.getOwner().toString() : "Admin Claim";

        // Format the creation date
        final String formattedDate = finalShop.getFormattedCreatedDate();
        final String shopType = finalShop.isAdminClaimed ? "§cAdmin-Claimed" : "§aPlayer-Owned";
        final boolean isInSubclaim = ClaimHelper.isInSubclaim(serverLevel, finalShop.getPosition());
        final String claimType = isInSubclaim ? "§bSubclaim" : "§dMain Claim";

        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent] §6--- Rental Plot Info ---"), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Name: §f" + finalShop.name), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Type: " + shopType), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Claim Type: " + claimType), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Location: §f" + finalShop.posX + ", " + finalShop.posY + ", " + finalShop.posZ), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Owner: §f" + plotOwnerName), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Renter: §f" + (finalShop.renterName != null ? finalShop.renterName : "None")), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Purchase Price: §e" + formatShopPriceDisplay(finalShop.purchasePrice, finalShop) + " §f"), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Rent Cost: §e" + formatShopPriceDisplay(finalShop.rentCost, finalShop) + " §f"), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Created: §f" + formattedDate), false);

        // Show bank account information
        MinecraftServer server = context.getSource().getServer();
        context.getSource().sendSuccess(() -> Component.literal("§6--- Bank Accounts ---"), false);
        
        // Landlord's bank account (where rent payments go)
        context.getSource().sendSuccess(() -> Component.literal("§7Landlord's Bank: " + formatBankAccountDisplay(finalShop, server)), false);
        
        // Renter's payment source (if occupied)
        if (finalShop.renterName != null) {
            context.getSource().sendSuccess(() -> Component.literal("§7Renter's Bank: §a[Player] " + finalShop.renterName), false);
        }

        // Show rent payment information if the plot is rented
        if (finalShop.renterName != null) {
            context.getSource().sendSuccess(() -> Component.literal("§6--- Rent Payment Info ---"), false);
            context.getSource().sendSuccess(() -> Component.literal("§7Rent Due Amount: §e" + formatShopPriceDisplay(finalShop.rentCost, finalShop) + " §f"), false);
            context.getSource().sendSuccess(() -> Component.literal("§7Last Payment: §f" + finalShop.getFormattedLastRentPaymentDate()), false);
            context.getSource().sendSuccess(() -> Component.literal("§7Next Due Date: §f" + finalShop.getFormattedNextRentDueDate()), false);
            
            // Show payment status warning if behind
            if (finalShop.isBehindOnPayments()) {
                context.getSource().sendSuccess(() -> Component.literal("§c§lBehind on Payments: Yes - " + finalShop.getMissedRentCount() + " missed rent(s)"), false);
            } else {
                context.getSource().sendSuccess(() -> Component.literal("§a§lBehind on Payments: No"), false);
            }
        }

        return 1;
    }

    /**
     * Rents the vacant plot the player stands in. It checks that the plot is free and not the
     * player's own, takes the purchase price, then records the renter, a PURCHASE transaction and
     * Flan co-owner membership.
     */
    private static int executeClaim(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        ServerLevel serverLevel = context.getSource().getLevel();
        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be used on a server!"));
            return 0;
        }

        // Get the block position and find the rental shop
        BlockPos playerPos = player.blockPosition();
        Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, playerPos);
        if (claim == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] You are not in a Flan plot!"));
            return 0;
        }

        RentalShopData shop = null;
        for (RentalShopData s : AdminCommands.rentalShops.values()) {
            Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, s.getPosition());
            if (shopClaim != null && shopClaim.equals(claim)) {
                shop = s;
                break;
            }
        }

        if (shop == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] There is no rental plot in this location!"));
            return 0;
        }

        // Occupancy is decided by renterUUID alone; renterName is used only in the message.
        if (shop.renterUUID != null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This plot has already been claimed by " + shop.renterName + "!"));
            return 0;
        }

        // Check if player is the plot owner
        UUID playerUUID = player.getUUID();
        UUID claimOwner = claim.getOwner();
        // A null owner never matches the player, so any player may claim a plot whose claim has no
        // owner.
        if (claimOwner != null && claimOwner.equals(playerUUID)) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] You cannot claim your own plot!"));
            return 0;
        }

        // Check if player has enough numismatics balance (Lightman's Currency checks the balance as it withdraws)
        boolean lightmans = CurrencyModCompat.getLoadedCurrencyMod() == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY;
        // With Lightman's Currency the balance is taken to be exactly the price, so the comparison
        // below always passes. A shortfall then shows up only as a failed deduction.
        long playerBalance = lightmans ? shop.purchasePrice : getNumismaticBalance(player);
        // The deduction runs before any change to the shop or the claim. A refused payment
        // therefore leaves the plot vacant and the claim membership as it was.
        if (playerBalance < shop.purchasePrice) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] You don't have enough Spurs! Required: " + shop.purchasePrice + ", You have: " + playerBalance));
            return 0;
        }

        // Deduct the purchase price from player's bank account
        if (!AdminCommands.deductFromPlayerBank(context.getSource().getServer(), playerUUID, shop.purchasePrice, shop.lightmansCoinType)) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] Failed to deduct purchase price from your bank. Please try again."));
            return 0;
        }

        // Set the player as the renter and co-owner
        shop.setRenter(playerUUID, player.getName().getString());
        
        // Record the purchase transaction
        String currency = getCurrencyType(shop.lightmansCoinType);
        // The transaction's currency is derived from the shop's coin type, using the same rule as
        // the price display.
        shop.recordTransaction(playerUUID, player.getName().getString(), shop.purchasePrice, "PURCHASE", currency);
        
        // Add player as co-owner to the Flan claim
        claim.setPlayerGroup(playerUUID, "Co-Owner", false);
        
        // Save the data
        AdminCommands.saveData(serverLevel);

        // Notify BlueMap of shop status change
        BlueMapEventListener.onShopStatusChanged(shop, serverLevel);

        final RentalShopData finalShop = shop;
        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent] §aSuccessfully claimed rental plot '" + finalShop.name + "'!"), false);
        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent] §aDeducted §e" + formatShopPriceDisplay(finalShop.purchasePrice, finalShop) + " §ffrom your account."), false);
        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent] §aYou have been added as a co-owner of this plot."), false);

        return 1;
    }

    /**
     * Ends the caller's rental on the plot they stand in. Only the current renter may do this.
     */
    private static int executeUnclaim(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        ServerLevel serverLevel = context.getSource().getLevel();
        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be used on a server!"));
            return 0;
        }

        // Get the block position and find the rental shop
        BlockPos playerPos = player.blockPosition();
        Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, playerPos);
        if (claim == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] You are not in a Flan plot!"));
            return 0;
        }

        RentalShopData shop = null;
        for (RentalShopData s : AdminCommands.rentalShops.values()) {
            Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, s.getPosition());
            if (shopClaim != null && shopClaim.equals(claim)) {
                shop = s;
                break;
            }
        }

        if (shop == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] There is no rental plot in this location!"));
            return 0;
        }

        if (shop.renterUUID == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This plot is not claimed!"));
            return 0;
        }

        // Check if player is the renter
        UUID playerUUID = player.getUUID();
        if (!shop.getRenterUUID().equals(playerUUID)) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] You are not the renter of this plot!"));
            return 0;
        }

        // Remove player as co-owner and clear renter
        claim.setPlayerGroup(playerUUID, null, false);
        shop.clearRenter();
        
        // Save the data
        AdminCommands.saveData(serverLevel);

        // Notify BlueMap of shop status change
        BlueMapEventListener.onShopStatusChanged(shop, serverLevel);

        final RentalShopData finalShop = shop;
        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent] §aSuccessfully unclaimed rental plot '" + finalShop.name + "'!"), false);
        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent] §aYou have been removed as a co-owner of this plot."), false);

        return 1;
    }

    /**
     * Lists the plots whose renter UUID is the player's, each with a click-to-teleport entry. An
     * empty list still counts as success and returns 1.
     */
    private static int executeMyPlots(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        UUID playerUUID = player.getUUID();
        List<RentalShopData> playerShops = new ArrayList<>();
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            if (shop.getRenterUUID() != null && shop.getRenterUUID().equals(playerUUID)) {
                playerShops.add(shop);
            }
        }

        if (playerShops.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent] You have not claimed any rental shops."), false);
            return 1;
        }

        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent] §6--- Your Claimed Plots ---"), false);
        for (RentalShopData shop : playerShops) {
            BlockPos pos = shop.getPosition();
            String statusShort = "§a[RENTING]";
            String hoverStatus = "§aRenting this shop";
            String hoverDetails = "§7Purchase Price: §e" + shop.purchasePrice + " §fSpurs\n§7Rent Cost: §e" + shop.rentCost + " §fSpurs/day";
            
            final String plotLine = "§b  • " + shop.name + " " + statusShort + " §7at (" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + ")";
            // Clicking sends this command as the clicking player, so it works only for players who
            // are allowed to use /teleport.
            final String tpCommand = "/teleport @s " + pos.getX() + " " + pos.getY() + " " + pos.getZ();
            
            Component shopComponent = Component.literal(plotLine)
                .withStyle(style -> style
                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, tpCommand))
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("§eClick to teleport\n" + hoverStatus + "\n" + hoverDetails))));
            context.getSource().sendSuccess(() -> shopComponent, false);
        }

        return 1;
    }

    /**
     * Lists rental plots whose claim, resolved from the stored position, is owned by the player.
     * The shop creator field is not consulted.
     */
    private static int executeMyRentals(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        ServerLevel serverLevel = context.getSource().getLevel();
        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be used on a server!"));
            return 0;
        }

        UUID playerUUID = player.getUUID();
        List<RentalShopData> ownedShops = new ArrayList<>();

        // Find all shops owned by this player
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
            if (shopClaim != null && shopClaim.getOwner() != null && shopClaim.getOwner().equals(playerUUID)) {
                ownedShops.add(shop);
            }
        }

        if (ownedShops.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent] You do not own any rental plots."), false);
            return 1;
        }

        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent] §6--- Your Rental Plots ---"), false);
        for (RentalShopData shop : ownedShops) {
            BlockPos pos = shop.getPosition();
            String rentalStatus = shop.getRenterUUID() != null ? "§a✓ Rented by " + shop.renterName : "§cVacant";
            String rentalStatusShort = shop.getRenterUUID() != null ? "§a[RENTED]" : "§c[VACANT]";
            
            final String plotLine = "§7  • " + shop.name + " " + rentalStatusShort + " §7at (" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + ")";
            final String tpCommand = "/teleport @s " + pos.getX() + " " + pos.getY() + " " + pos.getZ();
            
            Component propertyComponent = Component.literal(plotLine)
                .withStyle(style -> style
                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, tpCommand))
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("§eClick to teleport\n" + rentalStatus + "\n§7Rent: §e" + shop.rentCost + " §fSpurs/day"))));
            context.getSource().sendSuccess(() -> propertyComponent, false);
        }

        return 1;
    }

    /**
     * Reads the player's Create Numismatics bank balance by reflection, so this class has no
     * compile-time link to that mod. Returns 0 when there is no saved bank data or no account for
     * the player. Throws RuntimeException when the classes are absent or any reflective step
     * fails.
     */
    private static long getNumismaticBalance(ServerPlayer player) {
        try {
            Class<?> bankSavedDataClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankSavedData");
            Class<?> bankAccountClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankAccount");
            
            Method loadMethod = bankSavedDataClass.getMethod("load", MinecraftServer.class);
            Object bankSavedDataInstance = loadMethod.invoke(null, player.getServer());
            if (bankSavedDataInstance == null) return 0;
            
            Method getAccountsMethod = bankSavedDataClass.getMethod("getAccounts");
            @SuppressWarnings("unchecked")
            Map<UUID, Object> accountsMap = (Map<UUID, Object>) getAccountsMethod.invoke(bankSavedDataInstance);
            
            Object playerAccount = accountsMap.get(player.getUUID());
            if (playerAccount == null) return 0;
            
            Method getBalanceMethod = bankAccountClass.getMethod("getBalance");
            // The balance must come back as an Integer. Any other type fails this cast and is
            // rethrown by the general catch below.
            Integer balance = (Integer) getBalanceMethod.invoke(playerAccount);
            return balance != null ? balance : 0;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Create: Numismatics is not installed or not available in the classpath.");
        } catch (Exception e) {
            throw new RuntimeException("Error accessing Numismatics bank data: " + e.getMessage());
        }
    }

    /**
     * /flanrent history - Show the player's transaction history across all rentals
     */
    private static int executeHistory(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        UUID playerUUID = player.getUUID();
        List<RentTransaction> allTransactions = new ArrayList<>();

        // Collect all transactions for this player from all shops
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            allTransactions.addAll(shop.getPlayerTransactions(playerUUID));
        }

        // Unlike myplots and myrentals, an empty result here is reported as a failure and returns
        // 0.
        if (allTransactions.isEmpty()) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] You have no transaction history!"));
            return 0;
        }

        // Sort by timestamp (most recent first)
        allTransactions.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));

        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent] §6--- Your Rent History ---"), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Most recent first:"), false);

        // Display each transaction
        for (RentTransaction transaction : allTransactions) {
            // Only CHARGE is styled as money going out. Every other type, PURCHASE included, gets
            // the green income style.
            String typeColor = "CHARGE".equals(transaction.type) ? "§c" : "§a";
            String typeSymbol = "CHARGE".equals(transaction.type) ? "💸" : "💰";
            
            final String shopName = transaction.shopName;
            final long amount = transaction.amount;
            final String time = transaction.getFormattedTimestamp();
            // Transactions with no stored currency are treated as Spurs.
            final String currency = transaction.currency != null ? transaction.currency : "spurs";
            
            // The amount is the raw base-unit number followed only by the currency name, with no
            // denomination breakdown.
            final String line = "  " + typeColor + typeSymbol + " " + transaction.type + " §7| §f" + shopName + " §7| §e" + amount + " §f" + formatCurrencyDisplay(currency) + " §7| §8" + time;
            
            context.getSource().sendSuccess(() -> Component.literal(line), false);
        }

        context.getSource().sendSuccess(() -> Component.literal("§6--- End of History ---"), false);

        return 1;
    }

    /**
     * Formats a price display based on the shop's currency type.
     * For LightmansCurrency coins, uses LightmansCurrency's own coin value formatting.
     * For other currencies, shows simple format.
     * 
     * @param price The price in base units
     * @param shop The RentalShopData containing currency info
     * @return A formatted string representation
     */
    private static String formatShopPriceDisplay(long price, RentalShopData shop) {
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        
        // The label is chosen from the mod loaded right now. The only part taken from the shop is
        // its coin type.
        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            // Check if this shop uses coins or emeralds
            if (shop.lightmansCoinType != null && !shop.lightmansCoinType.contains("emerald")) {
                // Use LightmansCurrency's CoinValue formatter via fromNumber with base unit
                try {
                    // Load the class through the context class loader
                    ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
                    // CoinValue is loaded by name through the context class loader. Any failure in
                    // the lookup, the call or getString falls back to "<price> Coins".
                    Class<?> coinValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue");
                    
                    // Try to call fromNumber with "main" chain name
                    Method fromNumberMethod = coinValueClass.getMethod("fromNumber", String.class, long.class);
                    // "main" is passed as the coin chain. The price is in base units, as produced
                    // by parseCurrencyValue.
                    Object formattedMoneyValue = fromNumberMethod.invoke(null, "main", price);
                    
                    if (formattedMoneyValue != null) {
                        // MoneyValue has getString() method
                        Method getStringMethod = formattedMoneyValue.getClass().getMethod("getString");
                        Object stringResult = getStringMethod.invoke(formattedMoneyValue);
                        if (stringResult != null && !stringResult.toString().isEmpty()) {
                            return stringResult.toString();
                        }
                    }
                } catch (Exception e) {
                    // Silently fall through to simple format if reflection fails
                }
                // Fallback to simple format
                return price + " Coins";
            } else {
                // Emeralds - simple format
                return price + " Emeralds";
            }
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS) {
            // Create Numismatics - use Spur terminology
            return price + " Spurs";
        } else {
            // No currency mod detected - generic display
            return price + " Currency";
        }
    }

    /**
     * Helper method to determine currency type from lightmansCoinType
     */
    private static String getCurrencyType(String lightmansCoinType) {
        // This must agree with formatShopPriceDisplay: null means Spurs, an id containing
        // "emerald" means emeralds, and anything else means coins.
        if (lightmansCoinType == null) return "spurs";
        if (lightmansCoinType.contains("emerald")) return "emeralds";
        return "coins";
    }

    /**
     * Helper method to format currency type display
     * Returns the formatted currency type name (e.g., "Coins", "Emeralds")
     */
    private static String formatCurrencyDisplay(String currency) {
        if (currency == null) return "Spurs";
        return switch (currency.toLowerCase()) {
            case "coins" -> "Coins";
            case "emeralds" -> "Emeralds";
            case "spurs" -> "Spurs";
            // Currency names outside the three known ones are shown exactly as stored.
            default -> currency;
        };
    }

    /**
     * Formats the landlord's bank account display. Shows team name if team bank is configured,
     * or player name if a player is set as the bank target.
     */
    private static String formatBankAccountDisplay(RentalShopData shop, MinecraftServer server) {
        // Check if team bank is configured using the stored team ID
        if (shop.lightmansCurrencyTeamID >= 0) {
            // Team bank is configured
            try {
                // A team destination takes precedence over both the target account and the
                // creator. If the team API throws, the raw team id is shown instead.
                TeamAPI teamAPI = TeamAPI.getApi();
                ITeam team = teamAPI.GetTeam(false, shop.lightmansCurrencyTeamID);
                
                // A team that is not found falls through to the target-account checks below.
                if (team != null) {
                    return "§b[Team] " + team.getName();
                }
            } catch (Exception e) {
                return "§b[Team] ID: " + (shop.lightmansCurrencyTeamID);
            }
        }
        
        // Check if a specific player is set as the target bank account
        if (shop.targetBankAccountUUID != null && !shop.targetBankAccountUUID.isEmpty()) {
            try {
                UUID playerUUID = UUID.fromString(shop.targetBankAccountUUID);
                // Names are resolved only for players who are online. Offline players and
                // unparsable strings are shown as the stored UUID text.
                ServerPlayer player = server.getPlayerList().getPlayer(playerUUID);
                if (player != null) {
                    return "§a[Player] " + player.getName().getString();
                }
                return "§a[Player] " + shop.targetBankAccountUUID;
            } catch (Exception e) {
                return "§a[Player] " + shop.targetBankAccountUUID;
            }
        }
        
        // Fall back to showing the landlord (shop creator) if no specific account is set
        if (shop.shopCreatorUUID != null && !shop.shopCreatorUUID.isEmpty()) {
            // The creator is shown only when no target account is stored.
            try {
                UUID landlordUUID = UUID.fromString(shop.shopCreatorUUID);
                ServerPlayer landlord = server.getPlayerList().getPlayer(landlordUUID);
                if (landlord != null) {
                    return "§a[Player] " + landlord.getName().getString();
                }
                return "§a[Player] " + shop.shopCreatorUUID;
            } catch (Exception e) {
                return "§a[Player] " + shop.shopCreatorUUID;
            }
        }
        
        // If nothing is set, show none
        return "§cNone (not configured)";
    }
    /**
     * /flanrent setbank <bankName> - Set the bank account for rent payments
     * Can be run by the landlord (for rent collection) or renter (for payment source)
     * The bank name must be a player name or a team name; for a team, the renter must be a member
     * and the landlord must be an admin or owner of that team
     */
    private static int executeSetBank(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        // Check if Lightman's Currency is installed
        if (CurrencyModCompat.getLoadedCurrencyMod() != CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] Bank accounts are only supported with Lightman's Currency!"));
            return 0;
        }

        String bankName = StringArgumentType.getString(context, "bankName");

        BlockPos pos = player.blockPosition();
        ServerLevel serverLevel = context.getSource().getLevel();
        
        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be used on a server!"));
            return 0;
        }

        // Look up the bank account (player or team)
        MinecraftServer server = context.getSource().getServer();
        LightmansCurrencyTeamBankHelper.BankAccount bankAccount = 
                LightmansCurrencyTeamBankHelper.lookupBankAccount(bankName, server);

        // The account is resolved before the plot is located, so an unknown name fails even when
        // the player is outside any claim.
        if (bankAccount == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] Bank account '" + bankName + "' not found! (Must be a player name or team name)"));
            return 0;
        }

        // Find the rental plot at this location
        Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, pos);
        if (claim == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] You must be in a Flan plot to set a bank account!"));
            return 0;
        }

        RentalShopData shop = null;
        for (RentalShopData s : AdminCommands.rentalShops.values()) {
            Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, s.getPosition());
            if (shopClaim != null && shopClaim.equals(claim)) {
                shop = s;
                break;
            }
        }

        if (shop == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] There is no rental plot in this location!"));
            return 0;
        }

        // Check if player is the renter or landlord
        UUID playerUUID = player.getUUID();
        UUID renterUUID = shop.getRenterUUID();
        boolean isRenter = renterUUID != null && renterUUID.equals(playerUUID);
        // The landlord is the stored shop creator, not the current owner of the claim.
        boolean isLandlord = shop.shopCreatorUUID != null && UUID.fromString(shop.shopCreatorUUID).equals(playerUUID);
        
        if (!isRenter && !isLandlord) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] You must be the landlord or renter of this plot!"));
            return 0;
        }

        // Handle team banks vs player banks
        if (bankAccount.type == LightmansCurrencyTeamBankHelper.BankAccount.Type.TEAM) {
            // For a TEAM account the value is the team id as a long. For a player account it is
            // the player's UUID, as cast in the other branch.
            long teamID = (long) bankAccount.value;
            
            // Verify Lightman's Currency is available
            if (CurrencyModCompat.getLoadedCurrencyMod() != CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
                context.getSource().sendFailure(Component.literal("§c[Flan Rent] Lightman's Currency must be installed to use team banks!"));
                return 0;
            }
            
            // Validate the player has access to this team
            if (!LightmansCurrencyTeamBankHelper.validateTeamBankAccess(player, teamID, isRenter)) {
                // Renters need team membership, while landlords need admin or owner rank; the flag
                // passed in selects which rule applies.
                if (isRenter) {
                    context.getSource().sendFailure(Component.literal("§c[Flan Rent] You must be a member of this team to set it as your rent source!"));
                } else {
                    context.getSource().sendFailure(Component.literal("§c[Flan Rent] You must be an admin or owner of this team to set it as the rent destination!"));
                }
                return 0;
            }
            
            // Get team name for display
            String teamDescription = LightmansCurrencyTeamBankHelper.getTeamBankDescription(teamID);
            if (teamDescription == null) {
                context.getSource().sendFailure(Component.literal("§c[Flan Rent] Failed to set team bank!"));
                return 0;
            }
            
            // When the caller is both renter and landlord, this renter branch wins and the rent
            // destination stays unchanged.
            if (isRenter) {
                // The renter's payment source: the landlord's destination stays as it is
                shop.renterBankAccountUUID = null;
                // The renter's team source is kept apart from the landlord's destination. It is
                // stored in renterTeamID here, while the landlord's team goes in
                // lightmansCurrencyTeamID.
                shop.renterTeamID = teamID;
            } else {
                // Create a UUID-like marker for the team and store it as the target bank account
                // We use a special format to identify team banks
                UUID teamBankMarker = UUID.nameUUIDFromBytes(("team:" + teamID).getBytes(StandardCharsets.UTF_8));
                shop.setTargetBankAccount(teamBankMarker);
                
                // Store the team ID for later use by the payment handler
                shop.lightmansCurrencyTeamID = teamID;
            }
            
            AdminCommands.saveData(serverLevel);
            String roleText = isRenter ? "rent source (money taken FROM)" : "rent destination (money goes TO)";
            
            // The broadcast flag is true, so server operators are also told about the change.
            context.getSource().sendSuccess(() -> Component.literal("§a[Flan Rent] Bank set as " + roleText + ":\n§e" + teamDescription), true);
        } else {
            // Player bank account
            UUID targetPlayerUUID = (UUID) bankAccount.value;
            
            if (isRenter) {
                // A renter pays from their own account (or a team they are a member of), not from another player's
                if (!targetPlayerUUID.equals(playerUUID)) {
                    context.getSource().sendFailure(Component.literal("§c[Flan Rent] You can only pay rent from your own bank account or a team you are a member of!"));
                    return 0;
                }
                // A renter may only name their own player account, so both renter fields go back
                // to their defaults, null and -1, instead of storing an id.
                shop.renterBankAccountUUID = null;
                shop.renterTeamID = -1;
            } else {
                // Set the target bank account
                shop.setTargetBankAccount(targetPlayerUUID);
                
                // Clear any team ID when setting a player
                shop.lightmansCurrencyTeamID = -1;
            }
            
            AdminCommands.saveData(serverLevel);
            String roleText = isRenter ? "rent source (money taken FROM)" : "rent destination (money goes TO)";
            // Only an online player's name can be looked up here. An offline target prints as
            // "Unknown Player", although the account has still been set.
            String targetPlayerName = server.getPlayerList().getPlayer(targetPlayerUUID) != null 
                ? server.getPlayerList().getPlayer(targetPlayerUUID).getName().getString()
                : "Unknown Player";
                
            context.getSource().sendSuccess(() -> Component.literal("§a[Flan Rent] Bank set as " + roleText + ":\n§e" + targetPlayerName), true);
        }
        return 1;
    }

    /**
     * /flanrent setdefaultbank <bankName> - Set your default bank account for new rentals
     * This is used whenever you create a new rental plot - it automatically becomes its rent destination.
     */
    private static int executeSetDefaultBank(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        String bankName = StringArgumentType.getString(context, "bankName");

        // The greedy argument may contain spaces. Blank names are refused, and surrounding spaces
        // are trimmed before the lookup and before storage.
        if (bankName == null || bankName.trim().isEmpty()) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] Bank name cannot be empty!"));
            return 0;
        }

        bankName = bankName.trim();

        // Check if Lightman's Currency is installed
        if (CurrencyModCompat.getLoadedCurrencyMod() != CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] Lightman's Currency must be installed to set a default bank!"));
            return 0;
        }

        // Get the server instance from the context
        MinecraftServer server = context.getSource().getServer();
        if (server == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] Server error!"));
            return 0;
        }

        // Try to lookup player or team by name
        LightmansCurrencyTeamBankHelper.BankAccount bankAccount =
                LightmansCurrencyTeamBankHelper.lookupBankAccount(bankName, server);

        if (bankAccount == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] Bank account '" + bankName + "' not found! (Must be a player name or team name)"));
            return 0;
        }

        UUID playerUUID = player.getUUID();
        // The typed name is stored, not the resolved account. executeCreate looks the name up
        // again for each new plot and falls back to the creating player if it no longer resolves.
        PlayerDefaultBankManager.setDefaultBank(playerUUID, bankName);
        final String finalBankName = bankName;
        context.getSource().sendSuccess(() -> Component.literal("§a[Flan Rent] Default bank set to: §e" + finalBankName), true);
        return 1;
    }
}
