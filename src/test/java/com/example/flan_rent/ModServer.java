package com.example.flan_rent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.server.Main;

/**
 * The mod in the stand-in server, as the host runs it: constructed through its @Mod constructor, events posted,
 * console lines and commands typed. Collects what the server prints. Tests run in target/test-run, where the mod
 * writes config/flan_rent and the server world/.
 */
final class ModServer {
    static final long DAY = 24L * 60 * 60 * 1000;
    static final Path WORLD = Path.of("world");

    /**
     * Everything the server prints lands here; run and ticks reset it first, so each returns only
     * its own output.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Main server;

    /** Deletes the config and world that earlier tests left. */
    static void clearFiles() {
        delete(Path.of("config"));
        delete(WORLD);
    }

    /** The mod keeps its settings in static fields across the tests of a class: start each test on Numismatics. */
    static void writeNumismaticsConfig() {
        try {
            Files.createDirectories(Path.of("config/flan_rent"));
            Files.writeString(Path.of("config/flan_rent/config.json"), "{\"currency_preference\":\"numismatics\",\"bluemap_enabled\":true}");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void delete(Path folder) {
        if (!Files.exists(folder)) {
            return;
        }
        try (Stream<Path> files = Files.walk(folder)) {
            // Reverse order visits files before the folders that hold them, so each folder is
            // already empty when its turn comes.
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void start() {
        server = new Main(WORLD, new PrintStream(output, true, StandardCharsets.UTF_8));
        server.start();
    }

    /** Runs console lines (and commands typed as "Name: /..." or "/..."); returns what they printed. */
    String run(String... lines) {
        output.reset();
        for (String line : lines) {
            server.runLine(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Lets the server tick; returns what it printed meanwhile. */
    String ticks(int count) {
        output.reset();
        for (int i = 0; i < count; i++) {
            server.tick();
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Stops the server (saving as at shutdown) and starts it again on the same files. */
    void restart() {
        stop();
        start();
    }

    void stop() {
        // server is null after a stop or before any start, so the @AfterEach call after an
        // explicit stop does nothing.
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
