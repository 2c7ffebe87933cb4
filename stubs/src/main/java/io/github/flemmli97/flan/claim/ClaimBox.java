// Stand-in for Flan's ClaimBox: a claim's x/z bounds (inclusive), over the full height.
package io.github.flemmli97.flan.claim;

public record ClaimBox(int minX, int maxX, int minZ, int maxZ) {
    boolean contains(int x, int z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    boolean contains(ClaimBox other) {
        return other.minX >= minX && other.maxX <= maxX && other.minZ >= minZ && other.maxZ <= maxZ;
    }

    boolean overlaps(ClaimBox other) {
        return other.minX <= maxX && other.maxX >= minX && other.minZ <= maxZ && other.maxZ >= minZ;
    }

    @Override
    public String toString() {
        return "(" + minX + "," + minZ + ")-(" + maxX + "," + maxZ + ")";
    }
}
