// Stand-in for Flan's DisplayBox: what a claim shows of itself, here just its box.
package io.github.flemmli97.flan.claim;

public record DisplayBox(ClaimBox box) {
}
