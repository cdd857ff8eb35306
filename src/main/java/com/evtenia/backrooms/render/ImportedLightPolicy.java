/*
 * Ranks imported lights by a lower-is-better distance score and keeps up to 24 in numbered slots
 * that fade in and out. Selection.update sorts candidates, favours lights already in a slot, fills
 * the budget, steps gains and returns each occupied slot. A slot's gain only rises after ready has
 * been called for its light, and invalidateDepth clears every ready flag and gain, so lights must
 * be marked ready again.
 */
package com.evtenia.backrooms.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Multi-light selection and slot-table ownership.
 */
final class ImportedLightPolicy {
    private ImportedLightPolicy() {}
    /** Distance beyond the light radius, plus a small share of the full distance. */
    static double distanceScore(double cx, double cy, double cz, double radius, double px, double py, double pz) {
        double dx = cx - px, dy = cy - py, dz = cz - pz;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A light 10 away with radius 4 scores 6 + 1 = 7.
        return Math.max(0.0, distance - radius) + distance * 0.10;
    }

    /** Low quality also scores a point eight blocks ahead along the view; high quality uses distance only. */
    static double score(double cx, double cy, double cz, double radius, double px, double py, double pz,
            double forwardX, double forwardY, double forwardZ, int quality) {
        double physical = distanceScore(cx, cy, cz, radius, px, py, pz);
        if (quality >= 2) return physical;
        double length = Math.sqrt(forwardX * forwardX + forwardY * forwardY + forwardZ * forwardZ);
        if (length < 1.0e-6) return physical;
        double view = distanceScore(cx, cy, cz,
                radius, px + forwardX * 8.0 / length, py + forwardY * 8.0 / length,
                pz + forwardZ * 8.0 / length);
        // Capped at the physical score, so looking ahead can only improve a light's rank.
        return Math.min(physical, physical * 0.35 + view * 0.65);
    }

    static final class Selection {
        record Candidate(int id, double score) {}
        record Entry(int id, int slot, float gain) {}

        private final int[] lights = new int[24];
        private final float[] gains = new float[24];
        private final boolean[] ready = new boolean[24];
        /**
         * Only slots below budget are active; -1 in lights marks a free slot.
         */
        private int budget;

        Selection() {
            Arrays.fill(lights, -1);
        }

        private int slot(int light) {
            for (int i = 0; i < budget; i++) if (lights[i] == light) return i;
            return -1;
        }

        void ready(int light) {
            int slot = slot(light);
            if (slot >= 0) ready[slot] = true;
        }

        void invalidateDepth() {
            Arrays.fill(ready, false);
            Arrays.fill(gains, 0.0F);
        }

        float gain(int light) {
            int slot = slot(light);
            return slot < 0 ? 0.0F : gains[slot];
        }

        List<Entry> update(List<Candidate> candidates, int requestedBudget, double deltaSeconds) {
            // Clamped to 0..24; slots cut off by a shrink are cleared at once, without fading.
            int nextBudget = Math.max(0, Math.min(lights.length, requestedBudget));
            if (nextBudget < budget) {
                for (int i = nextBudget; i < budget; i++) {
                    lights[i] = -1;
                    gains[i] = 0.0F;
                    ready[i] = false;
                }
            }
            budget = nextBudget;
            // The step is clamped to 0..0.1 seconds, and NaN or infinite deltas count as zero.
            double dt = Math.max(0.0, Math.min(0.1, Double.isFinite(deltaSeconds) ? deltaSeconds : 0.0));
            List<Candidate> ranked = new ArrayList<>(candidates);
            ranked.removeIf(candidate -> candidate.id() < 0 || !Double.isFinite(candidate.score()));
            // A light already in a slot has its score lowered by the larger of 0.35 and 12 percent
            // of its size, so a newcomer must beat it clearly; ties go to the lower id.
            ranked.sort(Comparator
                    .comparingDouble((Candidate candidate) -> candidate.score()
                            - (slot(candidate.id()) >= 0
                                    ? Math.max(0.35, Math.abs(candidate.score()) * 0.12) : 0.0))
                    .thenComparingInt(Candidate::id));

            Set<Integer> wanted = new LinkedHashSet<>();
            for (Candidate candidate : ranked) {
                // The set drops repeated ids, so the budget counts distinct lights.
                if (wanted.size() >= budget) break;
                wanted.add(candidate.id());
            }
            for (int slot = 0; slot < budget; slot++) {
                if (lights[slot] < 0) continue;
                if (wanted.contains(lights[slot])) {
                    // At the 0.1 s step a ready light gains a third per update and is full after
                    // 0.30 s; unwanted lights fade over 0.22 s and free their slot at zero.
                    if (ready[slot]) gains[slot] = Math.min(1.0F, gains[slot] + (float) (dt / 0.30));
                } else {
                    gains[slot] = Math.max(0.0F, gains[slot] - (float) (dt / 0.22));
                    if (gains[slot] == 0.0F) {
                        lights[slot] = -1;
                        ready[slot] = false;
                    }
                }
            }
            for (int light : wanted) {
                // A new light takes the first free slot at zero gain; if fading lights fill every
                // slot it waits for a later update.
                if (slot(light) >= 0) continue;
                for (int slot = 0; slot < budget; slot++) {
                    if (lights[slot] < 0) {
                        lights[slot] = light;
                        gains[slot] = 0.0F;
                        ready[slot] = false;
                        break;
                    }
                }
            }
            List<Entry> entries = new ArrayList<>(budget);
            for (int slot = 0; slot < budget; slot++) {
                if (lights[slot] >= 0) entries.add(new Entry(lights[slot], slot, gains[slot]));
            }
            // Unmodifiable, ordered by slot.
            return List.copyOf(entries);
        }
    }
}
