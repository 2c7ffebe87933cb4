// Stand-in for Lightman's Currency's PlayerBankReference: points at a player's bank account.
package io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin;

import io.github.lightman314.lightmanscurrency.api.money.bank.BankAccount;
import io.github.lightman314.lightmanscurrency.api.money.bank.PlayerBankData;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class PlayerBankReference {
    private final UUID player;

    private PlayerBankReference(UUID player) {
        this.player = player;
    }

    public static PlayerBankReference of(UUID player) {
        return new PlayerBankReference(player);
    }

    /** The player's account on the running server, or null if the player never joined. */
    public BankAccount get() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return PlayerBankData.get(server).getAccount(server, player);
    }
}
