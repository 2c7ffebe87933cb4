// Stand-in for Minecraft's dedicated server: starts the world, constructs the mod the way NeoForge does
// (its @Mod constructor with a mod bus and a ModContainer), posts the server events, ticks 20 times a second
// and runs console lines on the tick thread between ticks.
package net.minecraft.server;

import de.bluecolored.bluemap.api.BlueMapAPI;
import dev.ithundxr.createnumismatics.content.backend.BankSavedData;
import io.github.flemmli97.flan.claim.ClaimStorage;
import io.github.lightman314.lightmanscurrency.api.teams.TeamAPI;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiPredicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class Main {
    private static final String MOD_CLASS = "com.example.flan_rent.FlanRentMod";
    private static final long TICK_NANOS = 50_000_000L;
    private static final BlockPos SPAWN = new BlockPos(0, 64, 0);
    private static final String USAGE = "Console lines: join <name> [op] | leave <name> | tp <name> <x> <y> <z> | <name>: /<command> | /<command>"
            + " | wait <ticks> | stop | claim <owner|admin> <x1> <z1> <x2> <z2> | unclaim <x> <z> | group <x> <z> <name> <group|none>"
            + " | spurs <name> <amount> | team <name> <owner> [member|+admin ...] | coins <player|team> <amount> | markers";

    /** The stand-in mods' own console lines. */
    private static final List<BiPredicate<MinecraftServer, String[]>> STAND_IN_LINES =
            List.of(ClaimStorage::consoleLine, BankSavedData::consoleLine, TeamAPI::consoleLine, BlueMapAPI::consoleLine);

    private final MinecraftServer server;
    private boolean running;
    private int waitUntilTick;

    public Main(Path worldFolder, PrintStream output) {
        this.server = new MinecraftServer(worldFolder, output);
    }

    public static void main(String[] args) {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.err.println("Console input failed: " + e.getMessage());
            }
            lines.add("stop");
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        new Main(Path.of(args.length > 0 ? args[0] : "world"), System.out).run(lines);
    }

    private void run(BlockingQueue<String> lines) {
        start();
        while (running) {
            long begin = System.nanoTime();
            while (running && server.getTickCount() >= waitUntilTick && !lines.isEmpty()) {
                runLine(lines.poll());
            }
            if (!running) {
                break;
            }
            tick();
            long left = TICK_NANOS - (System.nanoTime() - begin);
            if (left > 0) {
                try {
                    Thread.sleep(left / 1_000_000L);
                } catch (InterruptedException e) {
                    runLine("stop");
                }
            }
        }
    }

    /** Loads the mod, registers its commands and posts ServerStartedEvent. */
    public void start() {
        server.print("Starting stand-in Minecraft server");
        NeoForge.resetEventBus();
        ServerLifecycleHooks.setCurrentServer(server);
        try {
            Class<?> modClass = Class.forName(MOD_CLASS);
            // The mod bus built here gets no events afterwards, so listeners for NeoForge loading
            // events such as FMLCommonSetupEvent never run, unlike under NeoForge.
            modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(BusBuilder.builder().build(), new ModContainer());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load the mod " + MOD_CLASS, e);
        }
        // Commands are registered once at start; NeoForge posts RegisterCommandsEvent again when
        // data packs are reloaded.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        server.setReady(true);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        running = true;
        server.print("Done! Type console lines (\"help\" lists them)");
    }

    /** One server tick. */
    public void tick() {
        // Only ServerTickEvent.Post is posted; NeoForge also posts ServerTickEvent.Pre before each
        // tick, so Pre listeners never run here.
        server.tickCount();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    /** Runs one console line. */
    public void runLine(String line) {
        line = line.trim();
        String[] words = line.split(" +");
        if (line.isEmpty()) {
            return;
        }
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(CommandSourceStack.console(server), line);
            return;
        }
        int colon = line.indexOf(": /");
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            ServerPlayer player = server.getPlayerList().getPlayerByName(line.substring(0, colon));
            if (player == null) {
                server.print("No player named " + line.substring(0, colon) + " is online");
            } else {
                server.print("<" + player.getName().getString() + "> " + line.substring(colon + 2));
                server.getCommands().performPrefixedCommand(CommandSourceStack.of(player), line.substring(colon + 2));
            }
            return;
        }
        try {
            switch (words[0]) {
                case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
                case "leave" -> leave(words[1]);
                case "tp" -> teleport(words[1], Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                case "wait" -> waitUntilTick = server.getTickCount() + Integer.parseInt(words[1]);
                case "stop" -> stop();
                case "help" -> server.print(USAGE);
                default -> {
                    if (STAND_IN_LINES.stream().noneMatch(handler -> handler.test(server, words))) {
                        server.print("Unknown console line: " + line + " (\"help\" lists them)");
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            server.print("Incomplete or malformed console line: " + line + " (\"help\" lists them)");
        }
    }

    private void join(String name, boolean op) {
        if (server.getPlayerList().getPlayerByName(name) != null) {
            server.print(name + " is already online");
            return;
        }
        ServerPlayer player = new ServerPlayer(server, UUIDUtil.createOfflinePlayerUUID(name), name, SPAWN, op);
        server.getProfileCache().add(new GameProfile(player.getUUID(), name));
        server.getPlayerList().placeNewPlayer(player);
        server.print(name + " joined the game" + (op ? " (op)" : ""));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private void leave(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            server.print("No player named " + name + " is online");
            return;
        }
        // No PlayerLoggedOutEvent is posted here, while NeoForge posts one when a player
        // disconnects.
        server.getPlayerList().remove(player);
        server.print(name + " left the game");
    }

    private void teleport(String name, double x, double y, double z) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            server.print("No player named " + name + " is online");
            return;
        }
        player.teleportTo(x, y, z);
        BlockPos pos = player.blockPosition();
        server.print("Teleported " + name + " to " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
    }

    /** Posts ServerStoppingEvent and saves the world. */
    public void stop() {
        server.print("Stopping server");
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.print("Saving worlds");
        // World data is written only here, when the server stops; Minecraft also autosaves on a
        // timer while running, so a process ended without stop keeps none of its changes.
        server.overworld().getDataStorage().save();
        server.getProfileCache().save();
        server.setReady(false);
        ServerLifecycleHooks.setCurrentServer(null);
        running = false;
    }
}
