// Stand-in for Minecraft's ServerPlayer: a connected player; what they are sent is printed to the server's output.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final boolean op;

    public ServerPlayer(MinecraftServer server, UUID uuid, String name, BlockPos position, boolean op) {
        super(uuid, name, position);
        this.server = server;
        this.op = op;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Operator permission level: 4 for an op, else 0. */
    public int getPermissionLevel() {
        return op ? 4 : 0;
    }

    @Override
    public void sendSystemMessage(Component message) {
        server.print("[to " + getName().getString() + "] " + message.getString());
    }
}
