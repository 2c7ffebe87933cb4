/*
 * Checks how typed prices become the base-unit integers in RentalShopData.purchasePrice and
 * rentCost, and which inputs are refused, for admin create, admin set price and player create.
 * Each test first picks its currency with currency(), because the preference persists in static
 * fields between tests. Under Lightman's Currency, prices need coin letters, and a trailing
 * "emeralds" argument on player create stores plain numbers with the emerald coin type. Under
 * Numismatics, only plain numbers are accepted. Refused inputs leave the plot map or the existing
 * prices unchanged.
 */
package com.example.flan_rent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.RentalShopData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Prices typed into /flanrentadmin create|set price and /flanrent create, under each currency system. */
class PriceParsingTest {
    private final ModServer server = new ModServer();

    @BeforeEach
    void start() {
        ModServer.clearFiles();
        server.start();
        // Alex (admin) stands in his claim at 0,0; Bob stands in his own claim.
        server.run("join Alex op", "join Bob", "claim Alex 0 0 20 20", "claim Bob 100 0 120 20", "tp Bob 110 64 10");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Config keeps the preference in static fields, so each test picks its system itself. */
    private void currency(String system) {
        String out = server.run("/flanrentadmin currency set " + system, "/flanrentadmin currency reload");
        // A failed switch would make every later price assertion misleading, so it is checked
        // here.
        assertTrue(out.contains("Now using: " + (system.equals("numismatics") ? "CREATE_NUMISMATICS" : "LIGHTMANS_CURRENCY")), out);
    }

    private static RentalShopData plot(String name) {
        return AdminCommands.rentalShops.get(name);
    }

    @Test
    void adminMixedCoinsStoredAsBaseUnits() {
        currency("lightmanscurrency");
        // The stored numbers show d is 10000, e is 1000 and g is 100: 1d5e2g is 10000 + 5000 + 200
        // = 15200, and 5g is 500.
        String out = server.run("Alex: /flanrentadmin create P 1d5e2g 5g");
        assertTrue(out.contains("stored as 15200 base units"), out);
        assertEquals(15200, plot("P").purchasePrice);
        assertEquals(500, plot("P").rentCost);

        // 3i is 30 (i = 10), and 2n1c is 200000 + 1 = 200001 (n = 100000, c = 1).
        server.run("Alex: /flanrentadmin set price P 3i 2n1c");
        assertEquals(30, plot("P").purchasePrice);
        assertEquals(200001, plot("P").rentCost);
    }

    @Test
    void adminCoinErrors() {
        currency("lightmanscurrency");
        // The admin path rejects a bare number with no coin letter under Lightman's Currency.
        String missingSuffix = server.run("Alex: /flanrentadmin create Q 5 5g");
        assertTrue(missingSuffix.contains("[FAILED] [Flan Rent Admin] Invalid price format: For Lightman's Currency, use denomination format"), missingSuffix);
        String unknownCoin = server.run("Alex: /flanrentadmin create Q 5g 7x");
        assertTrue(unknownCoin.contains("[FAILED] [Flan Rent Admin] Invalid price format: Unknown coin type 'x'"), unknownCoin);
        // Both refused creates store nothing under the name Q.
        assertFalse(AdminCommands.rentalShops.containsKey("Q"));

        server.run("Alex: /flanrentadmin create P 1g 1g");
        // A number after the last letter has no denomination and is rejected, so P keeps the 100
        // from 1g.
        String trailingNumber = server.run("Alex: /flanrentadmin set price P 1d5 1g");
        assertTrue(trailingNumber.contains("[FAILED] [Flan Rent Admin] Invalid price format: Expected coin type (c, i, g, e, d, or n) after number in '1d5'"), trailingNumber);
        assertEquals(100, plot("P").purchasePrice);
    }

    @Test
    void playerSingleSuffixAndEmeralds() {
        currency("lightmanscurrency");
        server.run("Bob: /flanrent create B 5g 3i");
        assertEquals(500, plot("B").purchasePrice);
        assertEquals(30, plot("B").rentCost);

        // With "emeralds", the prices are kept as the plain numbers typed, and the plot records
        // the emerald coin item.
        server.run("claim Bob 200 0 220 20", "tp Bob 210 64 10", "Bob: /flanrent create E 640 64 emeralds");
        assertEquals(640, plot("E").purchasePrice);
        assertEquals(64, plot("E").rentCost);
        assertEquals("lightmanscurrency:emerald_coin", plot("E").lightmansCoinType);
    }

    @Test
    void playerCoinErrors() {
        currency("lightmanscurrency");
        // The player path words its errors differently from the admin path, here requiring a coin
        // letter.
        String out = server.run("Bob: /flanrent create B 5 1g");
        assertTrue(out.contains("[FAILED] [Flan Rent] Invalid price format: Coin denomination is required!"), out);
        out = server.run("Bob: /flanrent create B 5g 1x");
        assertTrue(out.contains("[FAILED] [Flan Rent] Invalid price format: Unknown coin type 'x'"), out);
        out = server.run("Bob: /flanrent create B 5g 1g emeralds");
        assertTrue(out.contains("[FAILED] [Flan Rent] Invalid price format: Emeralds do not have denominations"), out);
        out = server.run("Bob: /flanrent create B 5g 1g rubies");
        assertTrue(out.contains("[FAILED] [Flan Rent] Invalid currency type! Use: coins or emeralds"), out);
        assertTrue(AdminCommands.rentalShops.isEmpty());
    }

    @Test
    void numismaticsTakesPlainSpursOnly() {
        currency("numismatics");
        // The output of both creates is collected together, so the Spurs line can come from either
        // of them.
        String out = server.run("Alex: /flanrentadmin create A 500 50", "Bob: /flanrent create B 70 7");
        assertTrue(out.contains("Currency: Spurs"), out);
        assertEquals(500, plot("A").purchasePrice);
        assertEquals(50, plot("A").rentCost);
        assertEquals(70, plot("B").purchasePrice);
        assertEquals(7, plot("B").rentCost);

        // Coin letters are refused under Numismatics; the admin and player paths name the mod
        // differently in their messages.
        out = server.run("Alex: /flanrentadmin set price A 5g 50");
        assertTrue(out.contains("[FAILED] [Flan Rent Admin] Invalid price format: For Numismatics, use plain numbers only"), out);
        server.run("claim Bob 200 0 220 20", "tp Bob 210 64 10");
        out = server.run("Bob: /flanrent create C 10 1g");
        assertTrue(out.contains("[FAILED] [Flan Rent] Invalid price format: For Create Numismatics, use plain numbers only"), out);
        // The failed set price leaves A at its original 500.
        assertEquals(500, plot("A").purchasePrice);
        assertFalse(AdminCommands.rentalShops.containsKey("C"));
    }
}
