// Stand-in for Minecraft's MinecraftServer: one overworld, the player list, the profile cache and the commands.
package net.minecraft.server;

import java.io.PrintStream;
import java.nio.file.Path;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldFolder;
    private final PrintStream output;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final GameProfileCache profileCache;
    private final Commands commands = new Commands();
    private boolean ready;
    private int tickCount;

    public MinecraftServer(Path worldFolder, PrintStream output) {
        this.worldFolder = worldFolder;
        this.output = output;
        this.overworld = new ServerLevel(this, new DimensionDataStorage(worldFolder.resolve("data")));
        this.profileCache = new GameProfileCache(worldFolder.resolve("usercache.json"));
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.getId()).normalize();
    }

    public Commands getCommands() {
        return commands;
    }

    /** True once the server has started, until it stops. */
    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public int getTickCount() {
        return tickCount;
    }

    public void tickCount() {
        tickCount++;
    }

    /** Prints one line of what the server shows (command feedback, chat, console). */
    public void print(String line) {
        output.println(line.replaceAll("§.", ""));
    }
}
