// Stand-in for Lightman's Currency's team storage: all teams of the server, saved as world data.
package io.github.lightman314.lightmanscurrency.api.teams;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class TeamSaveData extends SavedData {
    private final Map<Long, Team> teams = new LinkedHashMap<>();
    private long nextID = 0;

    public static TeamSaveData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TeamSaveData::fromJson, TeamSaveData::new, "lightmanscurrency_teams");
    }

    private static TeamSaveData fromJson(JsonElement json) {
        TeamSaveData data = new TeamSaveData();
        data.nextID = json.getAsJsonObject().get("nextID").getAsLong();
        for (JsonElement team : json.getAsJsonObject().getAsJsonArray("teams")) {
            Team loaded = Team.fromJson(team.getAsJsonObject(), data);
            data.teams.put(loaded.getID(), loaded);
        }
        return data;
    }

    @Override
    public JsonElement save() {
        JsonArray array = new JsonArray();
        teams.values().forEach(team -> array.add(team.toJson()));
        JsonObject json = new JsonObject();
        json.addProperty("nextID", nextID);
        json.add("teams", array);
        return json;
    }

    public Team getTeam(long id) {
        return teams.get(id);
    }

    public List<Team> getTeams() {
        return new ArrayList<>(teams.values());
    }

    public Team createTeam(String name, UUID owner) {
        Team team = new Team(nextID++, name, owner, this);
        teams.put(team.getID(), team);
        setDirty();
        return team;
    }
}
