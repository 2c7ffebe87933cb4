// Stand-in for Flan's ClaimStorage: a level's claims, saved as JSON world data, plus console lines to edit them.
package io.github.flemmli97.flan.claim;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class ClaimStorage extends SavedData {
    private final List<Claim> claims = new ArrayList<>();

    public static ClaimStorage get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(ClaimStorage::load, ClaimStorage::new, "flan_claims");
    }

    private static ClaimStorage load(JsonElement json) {
        ClaimStorage storage = new ClaimStorage();
        for (JsonElement claim : json.getAsJsonObject().getAsJsonArray("claims")) {
            storage.claims.add(Claim.fromJson(storage, claim.getAsJsonObject(), null));
        }
        return storage;
    }

    @Override
    public JsonElement save() {
        JsonArray array = new JsonArray();
        claims.forEach(claim -> array.add(claim.toJson()));
        JsonObject json = new JsonObject();
        json.add("claims", array);
        return json;
    }

    /** The main claim containing the position's x/z, or null. */
    public Claim getClaimAt(BlockPos pos) {
        for (Claim claim : claims) {
            if (claim.box().contains(pos.getX(), pos.getZ())) {
                return claim;
            }
        }
        return null;
    }

    /** Console lines: claim <owner|admin> x1 z1 x2 z2, unclaim x z, group x z name group|none. */
    public static boolean consoleLine(MinecraftServer server, String[] words) {
        String usage = switch (words[0]) {
            case "claim" -> "claim <owner|admin> <x1> <z1> <x2> <z2>";
            case "unclaim" -> "unclaim <x> <z>";
            case "group" -> "group <x> <z> <name> <group|none>";
            default -> null;
        };
        if (usage == null) {
            return false;
        }
        if (words.length != usage.split(" ").length) {
            server.print("Usage: " + usage);
            return true;
        }
        try {
            ClaimStorage storage = get(server.overworld());
            server.print(switch (words[0]) {
                case "claim" -> storage.claim(words);
                case "unclaim" -> storage.unclaim(new BlockPos(Integer.parseInt(words[1]), 0, Integer.parseInt(words[2])));
                default -> storage.group(new BlockPos(Integer.parseInt(words[1]), 0, Integer.parseInt(words[2])), words[3], words[4]);
            });
        } catch (NumberFormatException e) {
            server.print("Usage: " + usage);
        }
        return true;
    }

    private String claim(String[] words) {
        UUID owner = words[1].equals("admin") ? null : UUIDUtil.createOfflinePlayerUUID(words[1]);
        int x1 = Integer.parseInt(words[2]), z1 = Integer.parseInt(words[3]), x2 = Integer.parseInt(words[4]), z2 = Integer.parseInt(words[5]);
        ClaimBox box = new ClaimBox(Math.min(x1, x2), Math.max(x1, x2), Math.min(z1, z2), Math.max(z1, z2));
        Claim parent = null;
        for (Claim claim : claims) {
            if (claim.box().contains(box)) {
                parent = claim;
            } else if (claim.box().overlaps(box)) {
                return "Cannot claim " + box + ": it overlaps the claim " + claim.box();
            }
        }
        // No cost is charged here, unlike Flan, where a player's claim is paid for in claim
        // blocks.
        if (parent == null) {
            claims.add(new Claim(this, owner, box, null));
            setDirty();
            return (owner == null ? "Admin claim created: " : "Claim created for " + words[1] + ": ") + box;
        }
        for (Claim sub : parent.subClaims) {
            if (sub.box().overlaps(box)) {
                return "Cannot claim " + box + ": it overlaps the subclaim " + sub.box();
            }
        }
        parent.subClaims.add(new Claim(this, null, box, parent));
        setDirty();
        return "Subclaim created in claim " + parent.box() + ": " + box + (Objects.equals(owner, parent.getOwner()) ? "" : " (owned by the claim's owner)");
    }

    private String unclaim(BlockPos pos) {
        Claim claim = getClaimAt(pos);
        if (claim == null) {
            return "No claim at " + pos.getX() + " " + pos.getZ();
        }
        Claim sub = claim.getSubClaim(pos);
        if (sub != null) {
            claim.subClaims.remove(sub);
            sub.remove();
        } else {
            claims.remove(claim);
            claim.remove();
        }
        setDirty();
        return sub != null ? "Subclaim removed: " + sub.box() : "Claim removed: " + claim.box() + (claim.subClaims.isEmpty() ? "" : " with its " + claim.subClaims.size() + " subclaim(s)");
    }

    private String group(BlockPos pos, String name, String group) {
        Claim claim = getClaimAt(pos);
        if (claim == null) {
            return "No claim at " + pos.getX() + " " + pos.getZ();
        }
        Claim sub = claim.getSubClaim(pos);
        Claim target = sub != null ? sub : claim;
        String where = (sub != null ? "subclaim " : "claim ") + target.box();
        UUID player = UUIDUtil.createOfflinePlayerUUID(name);
        if (player.equals(target.getOwner())) {
            return name + " owns the " + where + " and gets no group";
        }
        boolean changed = target.setPlayerGroup(player, group.equals("none") ? null : group, true);
        if (group.equals("none")) {
            return changed ? name + " is no longer in a group in " + where : name + " is in no group in " + where;
        }
        return changed ? name + " is now " + group + " in " + where : name + " is already " + group + " in " + where;
    }
}
