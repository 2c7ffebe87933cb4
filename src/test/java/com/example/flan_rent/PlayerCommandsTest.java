/*
 * Runs each /flanrent subcommand once as a player and checks the printed text, the static
 * AdminCommands.rentalShops map, and balances reported by /flanrentadmin debug bank. Every test
 * starts from cleared files with a Numismatics config, Bob's claim at 0..20, and Bob and Alex both
 * at 5,64,5 inside it. Creates therefore act on Bob's claim, and info, claim and unclaim act on
 * the plot there. rentOut() and lightmans() build the two shared states: a plot Alex has rented
 * for 100 of his 500 Spurs, and Lightman's Currency with team Guild holding Bob and Alex.
 */
package com.example.flan_rent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.RentalShopData;

import net.minecraft.core.UUIDUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One happy path per /flanrent subcommand. */
class PlayerCommandsTest {
    private final ModServer server = new ModServer();

    @BeforeEach
    void start() {
        ModServer.clearFiles();
        ModServer.writeNumismaticsConfig();
        server.start();
        // Op joins as an operator so that console-style admin lines and Op-prefixed commands pass
        // the permission gate.
        server.run("join Bob", "join Alex", "join Op op", "claim Bob 0 0 20 20", "tp Bob 5 64 5", "tp Alex 5 64 5");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Bob offers shop1 (100 Spurs, rent 10) in his claim; Alex, holding 500 Spurs, rents it. */
    private String rentOut() {
        // The order matters: the plot must exist and Alex must hold funds before his claim can pay
        // the 100 purchase price.
        return server.run("Bob: /flanrent create shop1 100 10", "spurs Alex 500", "Alex: /flanrent claim");
    }

    /** Switches to Lightman's Currency and makes Bob's team Guild. */
    private void lightmans() {
        server.run("/flanrentadmin currency set lightmanscurrency", "/flanrentadmin currency reload", "team Guild Bob Alex");
    }

    @Test
    void createMakesOwnClaimARentalPlot() {
        String out = server.run("Bob: /flanrent create shop1 100 10");
        assertTrue(out.contains("Successfully created rental plot 'shop1'"), out);
        RentalShopData shop = AdminCommands.rentalShops.get("shop1");
        assertEquals(100, shop.purchasePrice);
        assertEquals(10, shop.rentCost);
        assertFalse(shop.isAdminClaimed);
        assertEquals(UUIDUtil.createOfflinePlayerUUID("Bob").toString(), shop.shopCreatorUUID);
        // With no bank chosen, the landlord's bank account defaults to the creator's own UUID.
        assertEquals(UUIDUtil.createOfflinePlayerUUID("Bob"), shop.getTargetBankAccountUUID());
    }

    @Test
    void infoDescribesThePlotYouStandIn() {
        server.run("Bob: /flanrent create shop1 100 10");
        String out = server.run("Alex: /flanrent info");
        // The "[to Alex]" prefix shows the reply was sent to the player who ran the command.
        assertTrue(out.contains("[to Alex] Name: shop1"), out);
        assertTrue(out.contains("Renter: None"), out);
        assertTrue(out.contains("Purchase Price: 100 Spurs"), out);
        assertTrue(out.contains("Rent Cost: 10 Spurs"), out);
        assertTrue(out.contains("Landlord's Bank: [Player] Bob"), out);
    }

    @Test
    void claimPaysThePriceAndMakesTheRenterCoOwner() {
        String out = rentOut();
        assertTrue(out.contains("Successfully claimed rental plot 'shop1'"), out);
        // 500 Spurs minus the 100 purchase price.
        assertTrue(server.run("Op: /flanrentadmin debug bank Alex").contains("Bank Balance: 400 Spurs"));
        assertEquals("Alex", AdminCommands.rentalShops.get("shop1").renterName);
        assertTrue(server.run("Alex: /flanrent info").contains("Renter: Alex"));
        String group = server.run("group 5 5 Alex Co-Owner");
        assertTrue(group.contains("Alex is already Co-Owner"), group);
    }

    @Test
    void claimPaysInCoinsUnderLightmansCurrency() {
        lightmans();
        // Alex holds 50 (5i) while the price of 1g is 100, so the claim below must fail.
        server.run("Bob: /flanrent create shop1 1g 5c", "coins Alex 50");
        assertTrue(server.run("Alex: /flanrent claim").contains("Failed to deduct purchase price"));
        assertTrue(server.run("/flanrentadmin debug bank Alex").contains("Coin Balance: 5i")); // nothing taken from a short bank
        // The coins line adds to what Alex already holds: 50 plus 100 is 150, and paying the 1g
        // (100) price leaves 50, which prints as 5i again.
        String out = server.run("coins Alex 100", "Alex: /flanrent claim");
        assertTrue(out.contains("Deducted 1g from your account"), out);
        assertTrue(server.run("/flanrentadmin debug bank Alex").contains("Coin Balance: 5i"));
    }

    @Test
    void unclaimGivesThePlotBack() {
        rentOut();
        String out = server.run("Alex: /flanrent unclaim");
        assertTrue(out.contains("Successfully unclaimed rental plot 'shop1'"), out);
        // Unclaiming clears the renter's UUID but keeps the plot in the map.
        assertNull(AdminCommands.rentalShops.get("shop1").getRenterUUID());
        assertTrue(server.run("Alex: /flanrent info").contains("Renter: None"));
        // Alex is in no group at the plot's claim, which shows that unclaim also removed the
        // Co-Owner rank.
        String group = server.run("group 5 5 Alex none");
        assertTrue(group.contains("Alex is in no group"), group);
    }

    @Test
    void myPlotsListsTheRentedPlots() {
        rentOut();
        String out = server.run("Alex: /flanrent myplots");
        assertTrue(out.contains("shop1 [RENTING] at (5, 64, 5)"), out);
    }

    @Test
    void myRentalsListsThePlotsInYourClaims() {
        rentOut();
        String out = server.run("Bob: /flanrent myrentals");
        // The owner of the claim sees the plot marked RENTED, while the renter's myplots marks it
        // RENTING.
        assertTrue(out.contains("shop1 [RENTED] at (5, 64, 5)"), out);
    }

    @Test
    void historyShowsThePurchase() {
        rentOut();
        String out = server.run("Alex: /flanrent history");
        assertTrue(out.contains("PURCHASE | shop1 | 100 Spurs"), out);
    }

    @Test
    void setBankMakesATeamTheLandlordsBank() {
        lightmans();
        server.run("Bob: /flanrent create shop1 1g 5c");
        assertTrue(server.run("Bob: /flanrent info").contains("Landlord's Bank: [Player] Bob"));
        // Run by the landlord, setbank sets where rent goes. The next test shows the same command
        // sets the rent source when the renter runs it.
        String out = server.run("Bob: /flanrent setbank Guild");
        assertTrue(out.contains("Bank set as rent destination"), out);
        assertTrue(server.run("Bob: /flanrent info").contains("Landlord's Bank: [Team] Guild"));
    }

    @Test
    void setBankTeamNeedsMembershipForRenterAndAdminForLandlord() {
        // The + marks Bob as an admin of Admins. He is only a plain member of Members and is not
        // in Others, while Alex belongs to Members only.
        server.run("/flanrentadmin currency set lightmanscurrency", "/flanrentadmin currency reload",
                "team Members Op Bob Alex", "team Admins Op +Bob", "team Others Op");
        // Alex becomes renter through an admin console line, so he pays nothing up front.
        server.run("Bob: /flanrent create shop1 1g 5c", "/flanrentadmin set renter shop1 Alex");
        // A landlord may direct rent only to a team they administer or own, so Members is refused
        // and Admins is accepted.
        assertTrue(server.run("Bob: /flanrent setbank Members").contains("must be an admin or owner of this team"));
        assertTrue(server.run("Bob: /flanrent setbank Admins").contains("rent destination"));
        assertTrue(server.run("Alex: /flanrent setbank Others").contains("must be a member of this team"));
        assertTrue(server.run("Alex: /flanrent setbank Members").contains("rent source"));
        assertTrue(server.run("Bob: /flanrent info").contains("Landlord's Bank: [Team] Admins"));
        server.run("coins Members 3", "/flanrentadmin debug charge shop1"); // rent is 5c: a team short of it keeps its coins
        assertTrue(server.run("/flanrentadmin debug bank Members").contains("Coin Balance: 3c"));
        // 3c plus 2c makes the 5c rent, so this charge succeeds and the 5c arrives in the Admins
        // team bank.
        server.run("coins Members 2", "/flanrentadmin debug charge shop1");
        assertTrue(server.run("/flanrentadmin debug bank Admins").contains("Coin Balance: 5c"));
        // A renter may pay from a team they belong to, but not from another player's account.
        assertTrue(server.run("Alex: /flanrent setbank Bob").contains("only pay rent from your own bank account"));
        assertTrue(server.run("Alex: /flanrent setbank Nobody").contains("Bank account 'Nobody' not found"));
    }

    @Test
    void setDefaultBankIsUsedByTheNextCreate() {
        lightmans();
        // The default is stored per player and applied by the next create, so this plot starts
        // with Guild as its bank.
        String out = server.run("Bob: /flanrent setdefaultbank Guild");
        assertTrue(out.contains("Default bank set to: Guild"), out);
        server.run("Bob: /flanrent create shop1 1g 5c");
        out = server.run("Bob: /flanrent info");
        assertTrue(out.contains("Landlord's Bank: [Team] Guild"), out);
    }
}
