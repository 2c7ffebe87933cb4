/*
 * Covers how a player's position maps to a Flan claim or subclaim, and the rules for creating
 * plots there: at most one plot per claim or subclaim, no mixing of main-claim and subclaim plots
 * under one claim, unique names, and ownership for player creates. Each test starts from cleared
 * files, with Alex as operator owning 0..20 and Bob owning 100..140 with two subclaims. at()
 * teleports a player and then runs a command as that player. Assertions check both the messages
 * and the keys of AdminCommands.rentalShops.
 */
package com.example.flan_rent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.flan_rent.commands.AdminCommands;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Which Flan claim or subclaim a plot belongs to, and the rules on creating plots there. */
class PlotLookupTest {
    // Bob's claim 100..140 with subclaims SUB (120..130, 20..30) and SUB2 (105..115, 25..35); Alex's claim 0..20.
    private static final String MAIN = "64 5", SUB = "64 25", SUB2 = "64 30";
    private final ModServer server = new ModServer();

    @BeforeEach
    void start() {
        ModServer.clearFiles();
        server.start();
        // The claim lines take x1 z1 x2 z2. Bob's second and third claims lie inside his first and
        // so become the SUB and SUB2 subclaims.
        server.run("join Alex op", "join Bob", "claim Alex 0 0 20 20", "claim Bob 100 0 140 40",
                "claim Bob 120 20 130 30", "claim Bob 105 25 115 35");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Moves the player to x and "y z", then runs the command as that player. */
    private String at(String player, int x, String yz, String command) {
        // Teleporting first matters because plot lookup uses the player's position at the moment
        // the command runs.
        return server.run("tp " + player + " " + x + " " + yz, player + ": " + command);
    }

    @Test
    void subclaimIsFoundBeforeClaim() {
        at("Bob", 125, SUB, "/flanrent create S 10 1");
        // 128,28 is a different point in the same subclaim (120..130), so lookup finds S there.
        String inSub = at("Bob", 128, "64 28", "/flanrent info");
        assertTrue(inSub.contains("Name: S") && inSub.contains("Claim Type: Subclaim"), inSub);
        // 105,5 lies in Bob's main claim outside both subclaims, so the subclaim's plot is not
        // found there.
        String inMain = at("Bob", 105, MAIN, "/flanrent info");
        assertTrue(inMain.contains("[FAILED] [Flan Rent] There is no rental plot in this location!"), inMain);
    }

    @Test
    void mainClaimAndSubclaimPlotsDoNotMix() {
        // A plot on the main claim blocks subclaim plots beneath it; the second claim below checks
        // the reverse order.
        at("Bob", 105, MAIN, "/flanrent create M 10 1");
        String out = at("Bob", 125, SUB, "/flanrent create S 10 1");
        assertTrue(out.contains("[FAILED] [Flan Rent] You cannot mix rental plots at different hierarchy levels!"), out);

        server.run("claim Bob 200 0 240 40", "claim Bob 220 20 230 30");
        at("Bob", 225, SUB, "/flanrent create S2 10 1");
        out = at("Bob", 205, MAIN, "/flanrent create M2 10 1");
        assertTrue(out.contains("[FAILED] [Flan Rent] You cannot mix rental plots at different hierarchy levels!"), out);
        // Only the first plot under each claim survives.
        assertEquals(Set.of("M", "S2"), AdminCommands.rentalShops.keySet());
    }

    @Test
    void onePlotPerClaimOrSubclaim() {
        at("Bob", 125, SUB, "/flanrent create S 10 1");
        // S already takes this subclaim, so any other point inside it is refused.
        String out = at("Bob", 128, "64 28", "/flanrent create T 10 1");
        assertTrue(out.contains("[FAILED] [Flan Rent] This Flan plot already has a rental plot!"), out);
        // 110,30 lies in SUB2, a sibling subclaim, which can hold its own plot.
        at("Bob", 110, SUB2, "/flanrent create U 10 1");

        at("Alex", 0, MAIN, "/flanrentadmin create A 10 1");
        // 15,15 is in the same claim as 0,5, so the admin path enforces the same one-plot rule.
        out = at("Alex", 15, "64 15", "/flanrentadmin create A2 10 1");
        assertTrue(out.contains("[FAILED] [Flan Rent Admin] This Flan plot already has a rental plot!"), out);
        assertEquals(Set.of("S", "U", "A"), AdminCommands.rentalShops.keySet());
    }

    @Test
    void duplicateNamesRefused() {
        at("Bob", 105, MAIN, "/flanrent create X 10 1");
        server.run("claim Bob 200 0 240 40");
        // Names are unique across all claims, and the refused creates leave X's price at 10.
        String out = at("Bob", 205, MAIN, "/flanrent create X 20 2");
        assertTrue(out.contains("[FAILED] [Flan Rent] A plot with the name 'X' already exists!"), out);
        out = at("Alex", 5, MAIN, "/flanrentadmin create X 30 3");
        assertTrue(out.contains("[FAILED] [Flan Rent Admin] A plot with the name 'X' already exists!"), out);
        assertEquals(10, AdminCommands.rentalShops.get("X").purchasePrice);
        assertEquals(1, AdminCommands.rentalShops.size());
    }

    @Test
    void createOnlyInAClaimAndPlayersOnlyInTheirOwn() {
        // 5,5 is in Alex's claim, so Bob is refused for ownership rather than for location.
        String out = at("Bob", 5, MAIN, "/flanrent create X 10 1");
        assertTrue(out.contains("[FAILED] [Flan Rent] You must own this Flan plot to create a rental plot!"), out);
        // x 500 lies outside every claim.
        out = at("Bob", 500, MAIN, "/flanrent create X 10 1");
        assertTrue(out.contains("[FAILED] [Flan Rent] You must be in a Flan plot to create a rental plot!"), out);
        out = at("Alex", 500, MAIN, "/flanrentadmin create X 10 1");
        assertTrue(out.contains("[FAILED] [Flan Rent Admin] This command must be used in an existing Flan plot!"), out);
        assertTrue(AdminCommands.rentalShops.isEmpty());
    }

    @Test
    void adminInfoWithoutNameUsesWhereTheAdminStands() {
        at("Alex", 5, MAIN, "/flanrentadmin create A 10 1");
        at("Bob", 125, SUB, "/flanrent create S 10 1");
        // 122,22 is inside SUB, so the admin sees the subclaim plot and not the main-claim plot A.
        String out = at("Alex", 122, "64 22", "/flanrentadmin info");
        assertTrue(out.contains("Name: S") && !out.contains("Name: A"), out);
        out = at("Alex", 10, "64 10", "/flanrentadmin info");
        assertTrue(out.contains("Name: A") && !out.contains("Name: S"), out);
        // 105,5 is Bob's main claim, which has no plot of its own.
        out = at("Alex", 105, MAIN, "/flanrentadmin info");
        assertTrue(out.contains("[FAILED] [Flan Rent Admin] No rental plot in this Flan location!"), out);
    }
}
