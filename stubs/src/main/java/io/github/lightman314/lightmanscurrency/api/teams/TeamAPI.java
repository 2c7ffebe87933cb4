// Stand-in for Lightman's Currency's TeamAPI: the running server's teams, plus the console lines team and coins.
package io.github.lightman314.lightmanscurrency.api.teams;

import com.mojang.authlib.GameProfile;

import io.github.lightman314.lightmanscurrency.api.money.bank.BankAccount;
import io.github.lightman314.lightmanscurrency.api.money.bank.PlayerBankData;
import io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue;
import io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class TeamAPI {
    private static final TeamAPI API = new TeamAPI();

    public static TeamAPI getApi() {
        return API;
    }

    /** The team with this id, or null. (The stand-in only has the server side.) */
    public ITeam GetTeam(boolean isClient, long id) {
        return data(ServerLifecycleHooks.getCurrentServer()).getTeam(id);
    }

    /**
     * isClient is ignored here as in GetTeam, so this always reads the server's teams; Lightman's
     * Currency reads the client's copy when it is true.
     */
    public List<ITeam> GetAllTeams(boolean isClient) {
        return new ArrayList<>(data(ServerLifecycleHooks.getCurrentServer()).getTeams());
    }

    private static TeamSaveData data(MinecraftServer server) {
        return TeamSaveData.get(server);
    }

    private static Team teamByName(MinecraftServer server, String name) {
        for (Team team : data(server).getTeams()) {
            if (team.getName().equalsIgnoreCase(name)) {
                return team;
            }
        }
        return null;
    }

    /** Console lines: team <name> <owner> [member|+admin ...], coins <player|team> <base units>. */
    public static boolean consoleLine(MinecraftServer server, String[] words) {
        switch (words[0]) {
            case "team" -> {
                if (words.length < 3) {
                    server.print("Usage: team <name> <owner> [member|+admin ...]");
                } else if (teamByName(server, words[1]) != null) {
                    server.print("A team named " + words[1] + " already exists");
                } else {
                    Team team = data(server).createTeam(words[1], UUIDUtil.createOfflinePlayerUUID(words[2]));
                    for (int i = 3; i < words.length; i++) {
                        if (words[i].startsWith("+")) {
                            team.getAdmins().add(UUIDUtil.createOfflinePlayerUUID(words[i].substring(1)));
                        } else {
                            team.getMembers().add(UUIDUtil.createOfflinePlayerUUID(words[i]));
                        }
                    }
                    server.print("Team " + team.getName() + " created with id " + team.getID() + " (owner " + words[2] + ", "
                            + team.getAdmins().size() + " admin(s), " + team.getMembers().size() + " member(s))");
                }
                return true;
            }
            case "coins" -> {
                long amount;
                try {
                    amount = words.length == 3 ? Long.parseLong(words[2]) : 0;
                } catch (NumberFormatException e) {
                    amount = 0;
                }
                if (amount <= 0) {
                    server.print("Usage: coins <player|team> <base units> (amount > 0)");
                    return true;
                }
                BankAccount account = null;
                ServerPlayer online = server.getPlayerList().getPlayerByName(words[1]);
                Optional<GameProfile> profile = server.getProfileCache().get(words[1]);
                UUID player = online != null ? online.getUUID() : profile.map(GameProfile::getId).orElse(null);
                if (player != null) {
                    account = PlayerBankData.get(server).getAccount(server, player);
                } else {
                    Team team = teamByName(server, words[1]);
                    if (team != null) {
                        account = team.getBankAccount();
                    }
                }
                if (account == null) {
                    server.print("No player (who has joined) or team named " + words[1]);
                    return true;
                }
                account.depositMoney(CoinValue.fromNumber("main", amount));
                long total = account.getStoredMoney().allValues().stream().mapToLong(MoneyValue::getCoreValue).sum();
                server.print(words[1] + " now has " + CoinValue.fromNumber("main", total).getString() + " (" + total + " base units)");
                return true;
            }
            default -> {
                return false;
            }
        }
    }
}
