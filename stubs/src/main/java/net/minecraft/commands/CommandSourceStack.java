// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the console) and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    private CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    /** The console: permission 4, no player. */
    public static CommandSourceStack console(MinecraftServer server) {
        return new CommandSourceStack(server, null, 4);
    }

    /** A player: permission 4 for an op, else 0, at the player's position. */
    public static CommandSourceStack of(ServerPlayer player) {
        return new CommandSourceStack(player.getServer(), player, player.getPermissionLevel());
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /**
     * Always the overworld here, while Minecraft gives the level the source is in.
     */
    public ServerLevel getLevel() {
        return server.overworld();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * The broadcastToAdmins flag is ignored here; in Minecraft a true value also relays the
     * message to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        send(message.get().getString());
    }

    public void sendFailure(Component message) {
        send("[FAILED] " + message.getString());
    }

    private void send(String text) {
        for (String line : text.split("\n")) {
            if (player != null) {
                player.sendSystemMessage(Component.literal(line));
            } else {
                server.print(line);
            }
        }
    }
}
