/*
 * Chooses the blend time between two clip indices. Listed transitions cut instantly, leaving
 * certain clips into pose clips take longer, and everything else uses a default.
 */
package com.evtenia.backrooms.engine;

/** Cross-fade duration between Clark's animation clips, chosen by clip index. */
public final class ClarkAnimationBlend {
    private ClarkAnimationBlend() {}

    /**
     * For example, 0→5 returns 0, 12→4 returns 0.28, and 2→3 returns 0.16.
     */
    public static float seconds(int previous, int next) {
        if (previous == 0 && (next == 1 || next == 5 || next == 6)
                || previous == 11 && (next == 12 || next == 13 || next == 14)) {
            return 0.0F;
        }
        boolean vocalEntry = previous == 1 || previous == 5 || previous == 6
                || previous == 12 || previous == 13 || previous == 14;
        boolean continuousPose = next == 3 || next == 4 || next == 7 || next == 8 || next == 9 || next == 10;
        return vocalEntry && continuousPose ? 0.28F : 0.16F;
    }
}
