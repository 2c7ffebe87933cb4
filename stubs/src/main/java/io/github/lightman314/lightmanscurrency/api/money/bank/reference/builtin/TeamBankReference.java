// Stand-in for Lightman's Currency's TeamBankReference: points at a team's bank account.
package io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin;

import io.github.lightman314.lightmanscurrency.api.money.bank.BankAccount;
import io.github.lightman314.lightmanscurrency.api.teams.Team;
import io.github.lightman314.lightmanscurrency.api.teams.TeamSaveData;

import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class TeamBankReference {
    private final long teamID;

    private TeamBankReference(long teamID) {
        this.teamID = teamID;
    }

    public static TeamBankReference of(long teamID) {
        return new TeamBankReference(teamID);
    }

    /** The team's account on the running server, or null if there is no such team. */
    public BankAccount get() {
        Team team = TeamSaveData.get(ServerLifecycleHooks.getCurrentServer()).getTeam(teamID);
        return team == null ? null : team.getBankAccount();
    }
}
