/*
 * Drives /flanrentadmin through ModServer by typing console lines and player commands, then checks
 * the printed text and the static AdminCommands.rentalShops map. Each test starts from deleted
 * files and a config that selects Numismatics with BlueMap on. It then joins Bob, Alex and the
 * operator Op, makes an admin claim at 0..20 and Bob's claim at 30..50, and places Op in the first
 * claim and Bob and Alex in the second. The plot map and currency preference are static, so tests
 * that need Lightman's Currency switch to it themselves through lightmans().
 */
package com.example.flan_rent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.RentalShopData;

import net.minecraft.core.UUIDUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One happy path per /flanrentadmin subcommand, and the permission gate. */
class AdminCommandsTest {
    /**
     * JUnit creates a new test instance for each test method by default, so each test gets its own
     * server and output buffer.
     */
    private final ModServer server = new ModServer();

    @BeforeEach
    void start() {
        // Files are cleared before the config is written, and both steps run before start so that
        // the mod reads the Numismatics config when it starts.
        ModServer.clearFiles();
        ModServer.writeNumismaticsConfig();
        server.start();
        // Op stands at 5,64,5 in the admin claim, and Bob and Alex stand at 35,64,5 in Bob's
        // claim. Locations asserted later, such as "Location: 5, 64, 5", come from these
        // positions.
        server.run("join Bob", "join Alex", "join Op op", "claim admin 0 0 20 20", "claim Bob 30 0 50 20",
                "tp Op 5 64 5", "tp Bob 35 64 5", "tp Alex 35 64 5");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Op makes the admin plot mall (50 Spurs, rent 7). */
    private String mall() {
        // Depends on Op standing in the admin claim from start(). The plot takes that claim, so
        // its info reports Admin Claim as the owner.
        return server.run("Op: /flanrentadmin create mall 50 7");
    }

    /** Switches to Lightman's Currency and makes Bob's team Guild. */
    private void lightmans() {
        // Lines with no player prefix run from the console. "currency set" only records the
        // preference; "reload" is what switches the loaded system. Team Guild holds Bob and Alex.
        server.run("/flanrentadmin currency set lightmanscurrency", "/flanrentadmin currency reload", "team Guild Bob Alex");
    }

    private String info(String plot) {
        return server.run("/flanrentadmin info " + plot);
    }

    @Test
    void onlyOpsGetTheAdminCommand() {
        mall();
        // Alex joined without op, so the gate fails the command and no plot names leak into its
        // output.
        String out = server.run("Alex: /flanrentadmin list");
        assertTrue(out.contains("[FAILED]"), out);
        assertFalse(out.contains("mall"), out);
        assertTrue(server.run("Op: /flanrentadmin list").contains("mall"));
    }

    @Test
    void createMakesAnyClaimARentalPlot() {
        String out = mall();
        assertTrue(out.contains("Successfully created rental plot 'mall'"), out);
        RentalShopData shop = AdminCommands.rentalShops.get("mall");
        assertEquals(50, shop.purchasePrice);
        assertEquals(7, shop.rentCost);
        out = info("mall");
        assertTrue(out.contains("Owner: Admin Claim"), out);
        assertTrue(out.contains("Location: 5, 64, 5"), out);
    }

    @Test
    void removeDeletesThePlot() {
        mall();
        String out = server.run("Op: /flanrentadmin remove mall");
        assertTrue(out.contains("Successfully removed rental plot 'mall'"), out);
        assertFalse(AdminCommands.rentalShops.containsKey("mall"));
        assertTrue(server.run("Op: /flanrentadmin list").contains("No rental plots exist"));
    }

    @Test
    void setPriceChangesBothPrices() {
        mall();
        server.run("Op: /flanrentadmin set price mall 80 9");
        String out = info("mall");
        assertTrue(out.contains("Purchase Price: 80 Spurs"), out);
        assertTrue(out.contains("Rent Cost: 9 Spurs"), out);
    }

    @Test
    void setBankMakesATeamTheLandlordsBank() {
        lightmans();
        // Bob is standing in his own claim, so this player create succeeds. The prices use coin
        // letters because Lightman's Currency is now loaded.
        server.run("Bob: /flanrent create shop 1g 5c");
        String out = server.run("Op: /flanrentadmin set bank shop landlord Guild");
        assertTrue(out.contains("Set landlord rent collection account for plot 'shop' to Guild (Team)"), out);
        assertTrue(info("shop").contains("Landlord's Bank: [Team] Guild"));
        out = server.run("Op: /flanrentadmin set bank shop renter Alex"); // the renter's source leaves the landlord's bank alone
        assertTrue(out.contains("Set renter payment source for plot 'shop' to Alex"), out);
        assertTrue(info("shop").contains("Landlord's Bank: [Team] Guild"));
    }

    @Test
    void setRenterMakesThePlayerRenterAndCoOwner() {
        mall();
        server.run("Op: /flanrentadmin set renter mall Alex");
        // Setting the renter by admin command takes no payment; it only records the name on the
        // plot.
        assertEquals("Alex", AdminCommands.rentalShops.get("mall").renterName);
        assertTrue(info("mall").contains("Renter: Alex"));
        assertTrue(server.run("Alex: /flanrent myplots").contains("mall [RENTING]"));
        // Asks the claim at 5,5 to put Alex in Co-Owner. The refusal shows that set renter has
        // already granted that rank.
        String group = server.run("group 5 5 Alex Co-Owner");
        assertTrue(group.contains("Alex is already Co-Owner"), group);
    }

    @Test
    void infoByNameOrByPlace() {
        mall();
        String out = info("mall");
        assertTrue(out.contains("Name: mall") && out.contains("Rent Cost: 7 Spurs"), out);
    }

    @Test
    void listShowsEveryPlot() {
        // With no plots yet, the list prints its empty message instead of entries.
        assertTrue(server.run("Op: /flanrentadmin list").contains("No rental plots exist"));
        mall();
        server.run("Bob: /flanrent create shop 10 4");
        String out = server.run("Op: /flanrentadmin list");
        assertTrue(out.contains("mall at (5, 64, 5)"), out);
        assertTrue(out.contains("shop at (35, 64, 5)"), out);
    }

    @Test
    void claimAsAdminMarksThePlotAdminClaimed() {
        mall();
        String out = server.run("Op: /flanrentadmin claimasadmin mall");
        assertTrue(out.contains("Marked plot 'mall' as admin-claimed"), out);
        assertTrue(AdminCommands.rentalShops.get("mall").isAdminClaimed);
        assertTrue(info("mall").contains("Type: Admin-Claimed"));
    }

    @Test
    void debugBankShowsPlayerAndTeamBalances() {
        lightmans();
        // Balances are given in base units and printed as coins: 250 shows as 2g5i and 777 as
        // 7g7i7c, so g is 100, i is 10 and c is 1.
        server.run("coins Alex 250", "coins Guild 777");
        assertTrue(server.run("/flanrentadmin debug bank Alex").contains("Coin Balance: 2g5i"));
        // The offline-mode UUID computed from the name is the id the test expects the server to
        // have given Alex.
        String uuid = UUIDUtil.createOfflinePlayerUUID("Alex").toString();
        // Looked up by UUID, the output reports the same coin balance and, in this case, also the
        // Guild team's balance.
        String out = server.run("/flanrentadmin debug bank " + uuid);
        assertTrue(out.contains("Coin Balance: 2g5i") && out.contains("Guild: 7g7i7c"), out);
        out = server.run("/flanrentadmin debug bank Guild");
        assertTrue(out.contains("Type: Team Bank") && out.contains("Coin Balance: 7g7i7c"), out);
    }

    @Test
    void debugChargeMovesRentFromRenterToLandlord() {
        // Alex receives 500 Spurs and pays the 100 purchase price when claiming, which leaves 400
        // before the charge.
        server.run("Bob: /flanrent create shop 100 10", "spurs Alex 500", "Alex: /flanrent claim");
        String out = server.run("Op: /flanrentadmin debug charge shop");
        assertTrue(out.contains("Successfully charged 10 Spurs rent from Alex"), out);
        assertTrue(server.run("/flanrentadmin debug bank Bob").contains("Bank Balance: 10 Spurs"));
        // 500 minus the 100 purchase minus the 10 rent gives 390. Bob's 10 is exactly the one rent
        // that was charged.
        assertTrue(server.run("/flanrentadmin debug bank Alex").contains("Bank Balance: 390 Spurs"));
    }

    @Test
    void checkPaymentsListsAMissedRent() {
        // Alex becomes renter without paying and holds no Spurs, so the forced charge of 4 cannot
        // be taken and is recorded as a pending payment.
        server.run("Bob: /flanrent create shop 100 4", "Op: /flanrentadmin set renter shop Alex",
                "Op: /flanrentadmin debug charge shop");
        String out = server.run("Op: /flanrentadmin checkpayments Alex");
        assertTrue(out.contains("Pending Payments for Alex (1 payment)"), out);
        assertTrue(out.contains("[1] Plot: shop - Amount: 4 Spurs"), out);
    }

    @Test
    void currencyShowsSetsAndReloadsTheSystem() {
        // The default preference here comes from writeNumismaticsConfig in start().
        String out = server.run("/flanrentadmin currency");
        assertTrue(out.contains("Loaded Mod: CREATE_NUMISMATICS"), out);
        out = server.run("/flanrentadmin currency set lightmanscurrency");
        assertTrue(out.contains("Set currency preference to: lightmanscurrency"), out);
        out = server.run("/flanrentadmin currency reload");
        assertTrue(out.contains("Now using: LIGHTMANS_CURRENCY"), out);
        out = server.run("/flanrentadmin currency");
        assertTrue(out.contains("Loaded Mod: LIGHTMANS_CURRENCY") && out.contains("Current Preference: lightmanscurrency"), out);
        assertTrue(server.run("/flanrentadmin debug bank Alex").contains("Currency System: Lightman's Currency"));
    }

    @Test
    void blueMapToggleReloadAndCheck() {
        server.ticks(100); // the deferred BlueMap start clears the marker cache an earlier test in this JVM left
        mall();
        // A plot gets a BlueMap marker named rental_ followed by the plot name.
        assertTrue(server.run("markers").contains("rental_mall"));
        // The first toggle clears all markers, and the second toggle below rebuilds them from the
        // current plots.
        server.run("Op: /flanrentadmin bluemap toggle");
        assertTrue(server.run("markers").contains("no BlueMap markers"));
        assertTrue(server.run("Op: /flanrentadmin bluemap check").contains("Status: Disabled"));
        server.run("Op: /flanrentadmin bluemap toggle");
        assertTrue(server.run("markers").contains("rental_mall"));
        String out = server.run("Op: /flanrentadmin bluemap check");
        assertTrue(out.contains("BlueMap: Found") && out.contains("Status: Enabled"), out);
        // Reload rebuilds the markers from the changed plot, so the marker text shows the new rent
        // of 9.
        server.run("Op: /flanrentadmin set price mall 80 9", "Op: /flanrentadmin bluemap reload");
        out = server.run("markers");
        assertTrue(out.contains("rental_mall") && out.contains("Rent Cost: 9"), out);
    }
}
