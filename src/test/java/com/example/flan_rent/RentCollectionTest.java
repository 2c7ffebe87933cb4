/*
 * Checks rent collection by driving a ModServer through scripted text commands. Each test
 * back-dates a plot's last payment with paidAgo and lets one tick or a restart run the check.
 * Results are read from the live AdminCommands.rentalShops, the pending-payment list and the text
 * of the debug bank command. The static helpers read AdminCommands' static state, so they see
 * whichever server is running, and ServerJobsTest imports them.
 */
package com.example.flan_rent;

import static com.example.flan_rent.ModServer.DAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.RentalShopData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules of rent collection, overdue rent at start included, and of pending payments. Each start checks once; restarts give more checks. */
class RentCollectionTest {
    /**
     * One minute in milliseconds: the margin around DAY, so a back-dated payment lies clearly on
     * one side of the due point despite the time the test itself takes.
     */
    static final long MIN = 60_000;
    private final ModServer server = new ModServer();

    @BeforeEach
    void start() {
        // Files are cleared before the config is written, and both happen before start, so no
        // plots or pending payments from an earlier test are read.
        ModServer.clearFiles();
        ModServer.writeNumismaticsConfig();
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Lana's plot p (price 100, rent 10) in her claim 0..20, rented by Ren, who has {@code left} Spurs after paying. */
    static void renRentsLanasPlot(ModServer server, int left) {
        // Ren gets 100 + left Spurs and pays the price of 100, so left 50 gives 150 and leaves 50.
        // Both players stand at (5,5), inside the claim.
        server.run("join Lana", "join Ren", "claim Lana 0 0 20 20", "tp Lana 5 64 5", "Lana: /flanrent create p 100 10",
                "spurs Ren " + (100 + left), "tp Ren 5 64 5", "Ren: /flanrent claim");
        assertEquals("Ren", shop("p").renterName);
    }

    static RentalShopData shop(String name) {
        return AdminCommands.rentalShops.get(name);
    }

    /** Sets the plot's last rent payment to {@code ms} ago. */
    static void paidAgo(String name, long ms) {
        // Writes straight into the live plot object. Tests that back-date and then restart expect
        // the value to last into the next start.
        shop(name).lastRentPaymentTime = System.currentTimeMillis() - ms;
    }

    static List<Long> pending(String player) {
        // The offline-mode UUID of the name is the same on every start, so this works after a
        // restart. Only the amounts are kept, in list order.
        return AdminCommands.getPendingPayments(UUIDUtil.createOfflinePlayerUUID(player)).stream().map(p -> p.amount).toList();
    }

    /** The balance shown by /flanrentadmin debug bank (by UUID: players may be offline after a restart), e.g. "40 Spurs", "5g". */
    static String bank(ModServer server, String who) {
        String out = server.run("/flanrentadmin debug bank " + (who.equals("Guild") ? who : UUIDUtil.createOfflinePlayerUUID(who)));
        // 9 is the length of "Balance: ". lastIndexOf picks the last balance line if the output
        // holds more than one.
        int at = out.lastIndexOf("Balance: ");
        assertTrue(at >= 0, out);
        // A newline must follow the balance; otherwise indexOf gives -1 and substring throws.
        return out.substring(at + 9, out.indexOf('\n', at)).trim();
    }

    private String bank(String who) {
        return bank(server, who);
    }

    @Test
    void rentIsDueAfterADayAndNotBefore() {
        renRentsLanasPlot(server, 50);
        paidAgo("p", DAY - MIN);
        // One minute before due, the tick must leave the 50 untouched.
        server.ticks(1);
        assertEquals("50 Spurs", bank("Ren"));
        paidAgo("p", DAY + MIN);
        // One minute past due, the check at start takes the rent of 10: Ren has 50 - 10 = 40 and
        // Lana 10.
        server.restart();
        assertEquals("40 Spurs", bank("Ren"));
        assertEquals("10 Spurs", bank("Lana"));
    }

    @Test
    void missQueuesPendingThenDoubleRentPaysItOnce() {
        // Ren keeps 5, less than the rent of 10, so the overdue tick takes nothing, records a miss
        // and queues 10.
        renRentsLanasPlot(server, 5);
        paidAgo("p", DAY + MIN);
        server.ticks(1);
        assertEquals(1, shop("p").missedRents);
        assertEquals(List.of(10L), pending("Ren"));
        assertEquals("5 Spurs", bank("Ren"));

        server.run("spurs Ren 100");
        paidAgo("p", 2 * DAY + MIN);
        // Ren has 105 and two DAY periods have passed. The start takes 20 in all (105 - 20 = 85,
        // Lana 20) and clears the miss.
        server.restart();
        assertEquals("85 Spurs", bank("Ren"));
        assertEquals("20 Spurs", bank("Lana"));
        assertEquals(0, shop("p").missedRents);
        server.ticks(1); // the tick's pending run must find nothing left of the missed day
        assertEquals(List.of(), pending("Ren"));
        assertEquals("85 Spurs", bank("Ren"));
        assertEquals("20 Spurs", bank("Lana"));
    }

    @Test
    void secondMissEvictsTheRenter() {
        // With nothing left and two DAY periods overdue, the tick alone must not evict; only the
        // check at restart does.
        renRentsLanasPlot(server, 0);
        paidAgo("p", 2 * DAY + MIN);
        server.ticks(1);
        assertEquals("Ren", shop("p").renterName);
        server.restart();
        // Eviction clears the renter and removes Ren's group in Lana's claim. The pending list
        // then holds 10 and 20, in that order.
        assertNull(shop("p").renterUUID);
        assertTrue(server.run("/flanrentadmin info p").contains("Renter: None"));
        assertTrue(server.run("group 5 5 Ren none").contains("Ren is in no group"));
        assertEquals(List.of(10L, 20L), pending("Ren"));
    }

    @Test
    void adminClaimedPlotSinksTheRent() {
        renRentsLanasPlot(server, 50);
        // Once the admin holds the plot, Ren still pays 10 (50 - 10 = 40), but Lana gets nothing.
        // The rent counts as paid, and its time moves to now.
        server.run("/flanrentadmin claimasadmin p");
        paidAgo("p", DAY + MIN);
        server.ticks(1);
        assertEquals("40 Spurs", bank("Ren"));
        assertEquals("0 Spurs", bank("Lana"));
        assertEquals(0, shop("p").missedRents);
        assertTrue(shop("p").lastRentPaymentTime > System.currentTimeMillis() - MIN);
    }

    @Test
    void renterRefundedWhenTheLandlordCannotBePaid() {
        renRentsLanasPlot(server, 50);
        shop("p").targetBankAccountUUID = UUID.randomUUID().toString(); // a player without a bank account
        paidAgo("p", DAY + MIN);
        // The landlord cannot be paid, so Ren ends at 50, with no miss and nothing pending.
        server.ticks(1);
        assertEquals("50 Spurs", bank("Ren"));
        assertEquals(0, shop("p").missedRents);
        assertEquals(List.of(), pending("Ren"));
    }

    @Test
    void plotWithoutLandlordAccountRefundsTheRenter() {
        // An op creates the plot in an admin claim with the admin command, so no landlord account
        // is set. Ren pays 100 of his 150.
        server.run("join Alex op", "join Ren", "claim admin 0 0 20 20", "tp Alex 5 64 5", "Alex: /flanrentadmin create p 100 10",
                "spurs Ren 150", "tp Ren 5 64 5", "Ren: /flanrent claim");
        paidAgo("p", DAY + MIN);
        server.restart();
        server.ticks(1);
        assertEquals("50 Spurs", bank("Ren"));
    }

    /** Lightman's Currency: Lana's plot p (rent 10c) pays into her team Guild; Ren, the renter, pays from his own bank. */
    @Test
    void teamPlotRentGoesFromTheRenterIntoTheTeam() {
        // Guild, the first team created, is expected to hold team ID 0. Balances in this test are
        // compared as the bank command prints them.
        server.run("/flanrentadmin currency set lightmanscurrency", "/flanrentadmin currency reload", "join Lana", "join Ren",
                "team Guild Lana", "Lana: /flanrent setdefaultbank Guild", "claim Lana 0 0 20 20", "tp Lana 5 64 5",
                "Lana: /flanrent create p 1g 10c", "/flanrentadmin set renter p Ren", "coins Ren 5");
        assertEquals(0, shop("p").lightmansCurrencyTeamID);
        paidAgo("p", DAY + MIN);
        server.ticks(1);
        // Ren's 5 coins do not cover the rent, so 10 is queued.
        assertEquals(List.of(10L), pending("Ren"));

        server.run("coins Ren 500");
        server.restart();
        server.ticks(1); // the pending payment settles into the team
        assertEquals(List.of(), pending("Ren"));
        assertEquals(0, shop("p").missedRents);
        assertEquals("1i", bank("Guild"));

        paidAgo("p", DAY + MIN);
        server.restart(); // the daily rent, collected at start
        // The team balance goes from 1i after one payment to 2i after two.
        assertEquals("2i", bank("Guild"));
        assertEquals("4g8i5c", bank("Ren"));
    }

    /** Ren rents p and Lana's second plot q with no Spurs left, then misses a day's rent of each. */
    private void missBothRents() {
        renRentsLanasPlot(server, 0);
        // q covers 30..40 by 0..10, outside p's claim. Ren gets exactly its price, so he again has
        // nothing left.
        server.run("claim Lana 30 0 40 10", "tp Lana 35 64 5", "Lana: /flanrent create q 100 10", "spurs Ren 100", "tp Ren 35 64 5",
                "Ren: /flanrent claim");
        paidAgo("p", DAY + MIN);
        paidAgo("q", DAY + MIN);
        server.ticks(1);
        assertEquals(List.of(10L, 10L), pending("Ren"));
    }

    @Test
    void partlyPaidPendingPaymentsAreSaved() throws IOException {
        missBothRents();
        // 10 Spurs cover only one of the two pending payments of 10.
        server.run("spurs Ren 10");
        server.restart();
        server.ticks(1); // p's payment settles, q's stays
        assertEquals(List.of(10L), pending("Ren"));
        // The path is relative to the working directory. The saved file must still name q but no
        // longer p.
        String saved = Files.readString(Path.of("config/flan_rent/pending_payments.json"));
        assertTrue(saved.contains("\"q\"") && !saved.contains("\"p\""), saved);
    }

    @Test
    void pendingDroppedWhenRenterChangedOrPlotGone() {
        missBothRents();
        // Max becomes p's renter and q is removed, so neither pending payment still applies: Ren
        // keeps 100 and Lana gets nothing.
        server.run("spurs Ren 100", "join Max", "/flanrentadmin set renter p Max", "/flanrentadmin remove q");
        server.restart();
        server.ticks(1);
        assertEquals(List.of(), pending("Ren"));
        assertEquals("100 Spurs", bank("Ren"));
        assertEquals("0 Spurs", bank("Lana"));
    }
}
