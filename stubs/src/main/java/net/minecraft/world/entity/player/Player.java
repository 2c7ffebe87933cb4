// Stand-in for Minecraft's Player: a named player with a UUID, a block position and a chat.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public abstract class Player {
    private final UUID uuid;
    private final String name;
    private BlockPos position;

    protected Player(UUID uuid, String name, BlockPos position) {
        this.uuid = uuid;
        this.name = name;
        this.position = position;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public BlockPos blockPosition() {
        return position;
    }

    /** What /teleport does. */
    public void teleportTo(double x, double y, double z) {
        position = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public abstract void sendSystemMessage(Component message);
}
