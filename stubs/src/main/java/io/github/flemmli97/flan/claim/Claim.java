// Stand-in for Flan's Claim: an owner's box over the full height, with player groups and subclaims.
package io.github.flemmli97.flan.claim;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public class Claim {
    private final ClaimStorage storage;
    private final UUID owner;
    private final ClaimBox box;
    private final Claim parent;
    final List<Claim> subClaims = new ArrayList<>();
    private final Map<UUID, String> playerGroups = new HashMap<>();
    private boolean removed;

    Claim(ClaimStorage storage, UUID owner, ClaimBox box, Claim parent) {
        this.storage = storage;
        this.owner = owner;
        this.box = box;
        this.parent = parent;
    }

    /** The owner (a subclaim's is its parent's); null for an admin claim. */
    public UUID getOwner() {
        return parent != null ? parent.getOwner() : owner;
    }

    /** The subclaim containing the position, or null. */
    public Claim getSubClaim(BlockPos pos) {
        for (Claim sub : subClaims) {
            if (sub.box.contains(pos.getX(), pos.getZ())) {
                return sub;
            }
        }
        return null;
    }

    /** Puts a player in a group (null takes them out); without force a player already in another group keeps it. True if changed. */
    public boolean setPlayerGroup(UUID player, String group, boolean force) {
        String current = playerGroups.get(player);
        if (player.equals(getOwner()) || Objects.equals(group, current) || (group != null && current != null && !force)) {
            return false;
        }
        if (group == null) {
            playerGroups.remove(player);
        } else {
            playerGroups.put(player, group);
        }
        storage.setDirty();
        return true;
    }

    /** The player's group in this claim, or null. */
    public String groupForPlayer(UUID player) {
        return playerGroups.get(player);
    }

    /** True once this claim, or its parent, was deleted. */
    public boolean isRemoved() {
        return removed || (parent != null && parent.isRemoved());
    }

    public DisplayBox display() {
        return new DisplayBox(box);
    }

    ClaimBox box() {
        return box;
    }

    void remove() {
        removed = true;
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        if (owner != null) {
            json.addProperty("owner", owner.toString());
        }
        json.addProperty("minX", box.minX());
        json.addProperty("maxX", box.maxX());
        json.addProperty("minZ", box.minZ());
        json.addProperty("maxZ", box.maxZ());
        JsonObject groups = new JsonObject();
        playerGroups.forEach((player, group) -> groups.addProperty(player.toString(), group));
        json.add("groups", groups);
        JsonArray subs = new JsonArray();
        subClaims.forEach(sub -> subs.add(sub.toJson()));
        json.add("subclaims", subs);
        return json;
    }

    static Claim fromJson(ClaimStorage storage, JsonObject json, Claim parent) {
        UUID owner = json.has("owner") ? UUID.fromString(json.get("owner").getAsString()) : null;
        ClaimBox box = new ClaimBox(json.get("minX").getAsInt(), json.get("maxX").getAsInt(), json.get("minZ").getAsInt(), json.get("maxZ").getAsInt());
        Claim claim = new Claim(storage, owner, box, parent);
        for (Map.Entry<String, JsonElement> group : json.getAsJsonObject("groups").entrySet()) {
            claim.playerGroups.put(UUID.fromString(group.getKey()), group.getValue().getAsString());
        }
        for (JsonElement sub : json.getAsJsonArray("subclaims")) {
            claim.subClaims.add(fromJson(storage, sub.getAsJsonObject(), claim));
        }
        return claim;
    }
}
