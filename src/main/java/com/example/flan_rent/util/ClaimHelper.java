package com.example.flan_rent.util;

import io.github.flemmli97.flan.claim.Claim;
import io.github.flemmli97.flan.claim.ClaimStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Finds the Flan claim or subclaim at a position (the plot a player stands in, or a rental plot's claim).
 */
public class ClaimHelper {

    /**
     * The subclaim at the position, else the main claim, else null.
     */
    public static Claim getClaimOrSubclaim(ServerLevel serverLevel, BlockPos pos) {
        Claim claim = getMainClaim(serverLevel, pos);
        if (claim == null) {
            return null;
        }
        // A subclaim is only looked up inside a main claim; with no main claim there is none.
        Claim subClaim = claim.getSubClaim(pos);
        // The subclaim takes precedence over the main claim containing it.
        return subClaim != null ? subClaim : claim;
    }

    /**
     * The main claim at the position, or null.
     */
    public static Claim getMainClaim(ServerLevel serverLevel, BlockPos pos) {
        return ClaimStorage.get(serverLevel).getClaimAt(pos);
    }

    /**
     * Whether the position lies in a subclaim.
     */
    public static boolean isInSubclaim(ServerLevel serverLevel, BlockPos pos) {
        Claim claim = getMainClaim(serverLevel, pos);
        return claim != null && claim.getSubClaim(pos) != null;
    }
}
