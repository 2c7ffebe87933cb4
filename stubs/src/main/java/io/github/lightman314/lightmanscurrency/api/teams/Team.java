// Stand-in for Lightman's Currency's Team: name, id, owner, admins, members and the team's bank account.
package io.github.lightman314.lightmanscurrency.api.teams;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.lightman314.lightmanscurrency.api.money.bank.BankAccount;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.saveddata.SavedData;

public class Team implements ITeam {
    private final long id;
    private final String name;
    private final UUID owner;
    private final Set<UUID> admins = new LinkedHashSet<>();
    private final Set<UUID> members = new LinkedHashSet<>();
    private final BankAccount bankAccount;

    public Team(long id, String name, UUID owner, SavedData data) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.bankAccount = new BankAccount(data);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public boolean isOwner(UUID player) {
        return owner.equals(player);
    }

    @Override
    public boolean isAdmin(UUID player) {
        return isOwner(player) || admins.contains(player);
    }

    @Override
    public boolean isMember(UUID player) {
        return isAdmin(player) || members.contains(player);
    }

    public Set<UUID> getAdmins() {
        return admins;
    }

    public Set<UUID> getMembers() {
        return members;
    }

    public BankAccount getBankAccount() {
        return bankAccount;
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", name);
        json.addProperty("owner", owner.toString());
        json.add("admins", toJson(admins));
        json.add("members", toJson(members));
        json.add("bank", bankAccount.getStoredMoney().toJson());
        return json;
    }

    static Team fromJson(JsonObject json, SavedData data) {
        Team team = new Team(json.get("id").getAsLong(), json.get("name").getAsString(), UUID.fromString(json.get("owner").getAsString()), data);
        json.getAsJsonArray("admins").forEach(uuid -> team.admins.add(UUID.fromString(uuid.getAsString())));
        json.getAsJsonArray("members").forEach(uuid -> team.members.add(UUID.fromString(uuid.getAsString())));
        team.bankAccount.getStoredMoney().load(json.get("bank"));
        return team;
    }

    private static JsonElement toJson(Set<UUID> players) {
        JsonArray array = new JsonArray();
        players.forEach(uuid -> array.add(uuid.toString()));
        return array;
    }
}
