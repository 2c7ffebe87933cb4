// Stand-in for Create: Numismatics' BankSavedData: the server's bank accounts by player UUID, plus the console line spurs.
package dev.ithundxr.createnumismatics.content.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class BankSavedData extends SavedData {
    private final Map<UUID, BankAccount> accounts = new HashMap<>();

    /** The server's one bank data; every player who has been online has an account. */
    public static BankSavedData load(MinecraftServer server) {
        BankSavedData data = server.overworld().getDataStorage().computeIfAbsent(BankSavedData::fromJson, BankSavedData::new, "numismatics_bank");
        server.getPlayerList().getPlayers().forEach(player -> data.getOrCreateAccount(player.getUUID()));
        return data;
    }

    private static BankSavedData fromJson(JsonElement json) {
        BankSavedData data = new BankSavedData();
        json.getAsJsonObject().entrySet().forEach(entry ->
                data.accounts.put(UUID.fromString(entry.getKey()), new BankAccount(entry.getValue().getAsInt())));
        return data;
    }

    /**
     * This stub saves its accounts as JSON; Minecraft's SavedData, which the Numismatics class
     * extends, writes NBT.
     */
    @Override
    public JsonElement save() {
        JsonObject json = new JsonObject();
        accounts.forEach((uuid, account) -> json.addProperty(uuid.toString(), account.getBalance()));
        return json;
    }

    public Map<UUID, BankAccount> getAccounts() {
        return accounts;
    }

    /** The player's account, opened (empty) if there is none. */
    public BankAccount getOrCreateAccount(UUID player) {
        return accounts.computeIfAbsent(player, uuid -> {
            setDirty();
            return new BankAccount(0);
        });
    }

    /** Console line: spurs <name> <amount> deposits into the player's account. */
    public static boolean consoleLine(MinecraftServer server, String[] words) {
        if (!words[0].equals("spurs")) {
            return false;
        }
        int amount;
        try {
            amount = words.length == 3 ? Integer.parseInt(words[2]) : 0;
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0) {
            server.print("Usage: spurs <name> <amount> (amount > 0)");
            return true;
        }
        BankSavedData data = load(server);
        BankAccount account = data.getOrCreateAccount(UUIDUtil.createOfflinePlayerUUID(words[1]));
        account.deposit(amount);
        data.setDirty();
        server.print(words[1] + " now has " + account.getBalance() + " spurs");
        return true;
    }
}
