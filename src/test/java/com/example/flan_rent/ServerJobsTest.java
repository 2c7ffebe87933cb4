/*
 * Checks what the server does without a player command, using the same scripted ModServer and the
 * RentCollectionTest helpers. The covered jobs are: settling pending payments on a tick, placing
 * BlueMap markers, reading plots, pending payments and default banks back after a restart, and
 * setting an unreadable plot file aside. It also covers reacting to Flan unclaims, to group
 * changes and to logins. Each test starts a fresh server from cleared files. Many wait a set
 * number of ticks before checking, so those counts are part of what is tested.
 */
package com.example.flan_rent;

import static com.example.flan_rent.ModServer.DAY;
import static com.example.flan_rent.RentCollectionTest.MIN;
import static com.example.flan_rent.RentCollectionTest.paidAgo;
import static com.example.flan_rent.RentCollectionTest.pending;
import static com.example.flan_rent.RentCollectionTest.renRentsLanasPlot;
import static com.example.flan_rent.RentCollectionTest.shop;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.flan_rent.commands.AdminCommands;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What the server does by itself: pending payments, BlueMap markers, saved data and the Flan and login listeners. Helpers are shared with {@link RentCollectionTest}. */
class ServerJobsTest {
    private final ModServer server = new ModServer();

    @BeforeEach
    void start() {
        ModServer.clearFiles();
        ModServer.writeNumismaticsConfig();
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private String bank(String who) {
        return RentCollectionTest.bank(server, who);
    }

    @Test
    void pendingPaymentSettledOnTheTickOnceRenterCanPay() {
        // Ren keeps 5, short of the rent of 10, so the overdue tick queues 10.
        renRentsLanasPlot(server, 5);
        paidAgo("p", DAY + MIN);
        server.ticks(1);
        assertEquals(List.of(10L), pending("Ren"));
        server.run("spurs Ren 100");
        server.restart(); // rent not due again: only the pending payment is charged
        // Ren has 105, and the tick takes the 10 pending: Ren ends at 95, Lana at 10, and the miss
        // count is cleared.
        server.ticks(1);
        assertEquals(List.of(), pending("Ren"));
        assertEquals("95 Spurs", bank("Ren"));
        assertEquals("10 Spurs", bank("Lana"));
        assertEquals(0, shop("p").missedRents);
    }

    @Test
    void blueMapMarkersFrom100TicksAfterStartAndForNewPlots() {
        server.run("join Lana", "claim Lana 0 0 20 20", "tp Lana 5 64 5", "Lana: /flanrent create p 100 10");
        // After a restart no markers exist until the 100th tick: 99 ticks still give none, and one
        // more places them.
        server.restart();
        assertTrue(server.run("markers").contains("no BlueMap markers"));
        server.ticks(99);
        assertTrue(server.run("markers").contains("no BlueMap markers"));
        server.ticks(1);
        String markers = server.run("markers");
        // Each plot gives two markers, the area rental_p and the point poi_rental_p. The claim
        // 0..20 covers blocks 0 through 20, so its outline ends at 21.
        assertTrue(markers.contains("set rentals \"Rental Shops\": 2 markers"), markers);
        assertTrue(markers.contains("  rental_p \"p\":") && markers.contains("corners (0,0) (21,0) (21,21) (0,21)"), markers);
        assertTrue(markers.contains("  poi_rental_p "), markers);
        // Lana must join again after the restart. A plot made later gets its two markers at once,
        // bringing the set to 4 with no wait.
        markers = server.run("join Lana", "claim Lana 30 0 40 10", "tp Lana 35 64 5", "Lana: /flanrent create q 100 10", "markers");
        assertTrue(markers.contains("set rentals \"Rental Shops\": 4 markers") && markers.contains("  rental_q \"q\":")
                && markers.contains("  poi_rental_q "), markers);
    }

    @Test
    void restartGivesBackPlotsPendingPaymentsAndDefaultBanks() throws IOException {
        // Guild is created before Hall, and the test expects them as team IDs 0 and 1.
        server.run("/flanrentadmin currency set lightmanscurrency", "/flanrentadmin currency reload", "join Lana", "join Ren",
                "team Guild Lana", "team Hall Lana", "claim Lana 0 0 20 20", "tp Lana 5 64 5", "Lana: /flanrent setdefaultbank Guild",
                "Lana: /flanrent create p 1g 10c", "/flanrentadmin set renter p Ren");
        paidAgo("p", DAY + MIN);
        server.ticks(1); // the team bank is empty: one missed rent, one pending payment
        Gson gson = new Gson();
        // A Gson snapshot of every serialized field of p. Before the restart it holds the renter,
        // team 0, one miss and the ADMIN_SET value from the admin command.
        String before = gson.toJson(shop("p"));
        assertTrue(before.contains("\"renterName\":\"Ren\"") && before.contains("\"lightmansCurrencyTeamID\":0")
                && before.contains("\"missedRents\":1") && before.contains("ADMIN_SET"), before);
        server.stop();
        Path banks = Path.of("config/flan_rent/default_banks.json"); // the default bank is read back from its file
        Files.writeString(banks, Files.readString(banks).replace("Guild", "Hall"));
        server.start();
        // p still matches its snapshot, so an existing plot keeps its team ID. Only q, made
        // afterwards, takes Hall from the edited file.
        assertEquals(before, gson.toJson(shop("p")));
        assertEquals(List.of(10L), pending("Ren"));
        server.run("join Lana", "claim Lana 30 0 40 10", "tp Lana 35 64 5", "Lana: /flanrent create q 1g 10c");
        assertEquals(1, shop("q").lightmansCurrencyTeamID); // Hall
    }

    @Test
    void unreadablePlotFileIsKeptAside() throws IOException {
        server.stop();
        Path shops = Path.of("config/flan_rent/rental_shops.json");
        // An unfinished JSON object, written while the server is stopped, so it cannot be parsed
        // at start.
        Files.writeString(shops, "{\"p\": {");
        server.start();
        server.run("join Lana", "claim Lana 0 0 20 20", "tp Lana 5 64 5", "Lana: /flanrent create q 100 10");
        // After the start and a new plot, the unparsable text must sit unchanged in
        // rental_shops.json.broken.
        assertEquals("{\"p\": {", Files.readString(Path.of(shops + ".broken")));
    }

    @Test
    void unclaimingAPlotsClaimInFlanRemovesThePlot() {
        // The main claim is 0..40 by 0..20, with subclaims 0..15 and 20..35. Plot a is made at
        // (5,5) in the first subclaim and b at (25,5) in the second.
        server.run("join Lana", "claim Lana 0 0 40 20", "claim Lana 0 0 15 15", "claim Lana 20 0 35 15", "tp Lana 5 64 5",
                "Lana: /flanrent create a 100 10", "tp Lana 25 64 5", "Lana: /flanrent create b 100 10");
        assertEquals(Set.of("a", "b"), AdminCommands.rentalShops.keySet());
        // Twenty ticks pass between steps before each check.
        server.ticks(20);
        server.run("unclaim 5 5"); // the subclaim: its spot now falls in the main claim
        server.ticks(20);
        assertEquals(Set.of("b"), AdminCommands.rentalShops.keySet());
        // x = 38 lies past the second subclaim's edge at 35, so this spot is in the main claim
        // only.
        server.run("unclaim 38 18"); // the main claim with the other subclaim
        server.ticks(20);
        assertTrue(server.run("/flanrentadmin list").contains("No rental plots exist"));
    }

    @Test
    void renterNoLongerCoOwnerEndsTheRental() {
        renRentsLanasPlot(server, 50);
        server.ticks(20);
        assertEquals("Ren", shop("p").renterName);
        // Removing Ren's group in the claim must end his rental within 20 ticks.
        server.run("group 5 5 Ren none");
        server.ticks(20);
        assertNull(shop("p").renterUUID);
        assertTrue(server.run("/flanrentadmin info p").contains("Renter: None"));
    }

    @Test
    void renterWhoKeptAnEarlierGroupKeepsThePlot() {
        // Gus is made a Member of the claim before he rents, and after 100 ticks he must still be
        // the renter.
        server.run("join Lana", "join Gus", "claim Lana 0 0 20 20", "group 5 5 Gus Member", "tp Lana 5 64 5",
                "Lana: /flanrent create p 50 10", "spurs Gus 100", "tp Gus 5 64 5", "Gus: /flanrent claim");
        server.ticks(100);
        assertEquals("Gus", shop("p").renterName);
    }

    @Test
    void joiningPlayerToldOfPendingPaymentsAndMissedRents() {
        renRentsLanasPlot(server, 5);
        paidAgo("p", DAY + MIN);
        server.ticks(1);
        // Rejoining sends Ren the pending count, plot p with its 10 Spurs, and p's missed-rent
        // count.
        String ren = server.run("leave Ren", "join Ren");
        assertTrue(ren.contains("[to Ren] [Flan Rent] You have 1 pending rent payment(s):")
                && ren.contains("[to Ren] [Flan Rent] - Plot p: 10 Spurs")
                && ren.contains("[to Ren] [Flan Rent] Your plot 'p' is behind on rent: 1 missed payment(s)"), ren);
        // Lana owes nothing, so her rejoin must send her no message at all.
        String lana = server.run("leave Lana", "join Lana");
        assertFalse(lana.contains("[to Lana]"), lana);
    }
}
