package com.example.flan_rent.util;

import com.mojang.authlib.GameProfile;

import io.github.lightman314.lightmanscurrency.api.teams.ITeam;
import io.github.lightman314.lightmanscurrency.api.teams.TeamAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Looks up Lightman's Currency bank accounts by name: a player's bank or a team's bank.
 */
public class LightmansCurrencyTeamBankHelper {

    /**
     * A bank account found by name: a player's (value is the player's UUID)
     * or a team's (value is the team ID as a Long).
     */
    public static class BankAccount {
        public enum Type { PLAYER, TEAM }

        public final Type type;
        /**
         * Callers cast by type: a UUID for PLAYER, a Long (boxed from the long ID) for TEAM.
         */
        public final Object value;

        public BankAccount(Type type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * Find the bank account with this name: a known player (online or in the profile cache) first, then a team.
     * Returns null if there is neither.
     */
    public static BankAccount lookupBankAccount(String name, MinecraftServer server) {
        // Player names are checked first, so a team that shares a name with a known player cannot
        // be found by that name.
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player != null) {
            return new BankAccount(BankAccount.Type.PLAYER, player.getUUID());
        }

        // Covers players who are not online but are in the server's profile cache.
        Optional<GameProfile> profile = server.getProfileCache().get(name);
        if (profile.isPresent()) {
            return new BankAccount(BankAccount.Type.PLAYER, profile.get().getId());
        }

        long teamID = findTeamByName(name);
        // -1 means not found; any ID of 0 or more is accepted.
        if (teamID >= 0) {
            return new BankAccount(BankAccount.Type.TEAM, teamID);
        }
        return null;
    }

    /**
     * Find a team's ID by its name (case-insensitive), or -1 if there is no such team.
     */
    public static long findTeamByName(String name) {
        // The first match wins when team names differ only in case.
        for (ITeam team : TeamAPI.getApi().GetAllTeams(false)) {
            if (team.getName().equalsIgnoreCase(name)) {
                return team.getID();
            }
        }
        return -1;
    }

    /**
     * The names of all teams.
     */
    public static List<String> getAllTeamNames() {
        List<String> names = new ArrayList<>();
        for (ITeam team : TeamAPI.getApi().GetAllTeams(false)) {
            names.add(team.getName());
        }
        return names;
    }

    /**
     * Whether the player may use the team's bank: a renter (paying from it) must belong to the team,
     * a landlord (receiving into it) must be an admin or the owner of the team.
     */
    public static boolean validateTeamBankAccess(ServerPlayer player, long teamID, boolean isRenter) {
        ITeam team = TeamAPI.getApi().GetTeam(false, teamID);
        if (team == null) {
            return false;
        }
        UUID playerUUID = player.getUUID();
        // A renter only needs to be a member, while a landlord must pass isAdmin.
        return isRenter ? team.isMember(playerUUID) : team.isAdmin(playerUUID);
    }

    /**
     * A description of the team's bank (team name and ID), or null if there is no such team.
     */
    public static String getTeamBankDescription(long teamID) {
        ITeam team = TeamAPI.getApi().GetTeam(false, teamID);
        if (team == null) {
            return null;
        }
        // Example: "Team: Builders (ID: 3)".
        return "Team: " + team.getName() + " (ID: " + teamID + ")";
    }
}
