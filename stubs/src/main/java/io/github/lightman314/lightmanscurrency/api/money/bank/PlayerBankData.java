// Stand-in for Lightman's Currency's player bank storage: every player's bank account, saved as world data.
package io.github.lightman314.lightmanscurrency.api.money.bank;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class PlayerBankData extends SavedData {
    private final Map<UUID, BankAccount> accounts = new HashMap<>();

    public static PlayerBankData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(PlayerBankData::fromJson, PlayerBankData::new, "lightmanscurrency_player_banks");
    }

    private static PlayerBankData fromJson(JsonElement json) {
        PlayerBankData data = new PlayerBankData();
        json.getAsJsonObject().entrySet().forEach(entry -> {
            BankAccount account = new BankAccount(data);
            account.getStoredMoney().load(entry.getValue());
            data.accounts.put(UUID.fromString(entry.getKey()), account);
        });
        return data;
    }

    @Override
    public JsonElement save() {
        JsonObject json = new JsonObject();
        accounts.forEach((uuid, account) -> json.add(uuid.toString(), account.getStoredMoney().toJson()));
        return json;
    }

    /** The player's account, opened on first use for a player who has joined; null for anyone else. */
    public BankAccount getAccount(MinecraftServer server, UUID player) {
        BankAccount account = accounts.get(player);
        if (account == null && server.getProfileCache().get(player).isPresent()) {
            account = new BankAccount(this);
            accounts.put(player, account);
            setDirty();
        }
        return account;
    }
}
