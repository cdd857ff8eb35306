/*
 * Drives WorldEntryPolicy one tick at a time with a fixed roll. The first tick argument, when
 * false, freezes the policy's clock. The tests check the window in which entry becomes eligible
 * and the hold lengths for a wall and a corner. They also check the latch after a failed roll, the
 * floor fall that comes after 1200 eligible ticks, and how activeTicks and eligibleAt behave.
 */
package com.evtenia.backrooms.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WorldEntryPolicyTest {
    private static final WorldEntryPolicy.Contact WALL = WorldEntryPolicy.Contact.OWN_WALL;
    private static final WorldEntryPolicy.Contact NONE = WorldEntryPolicy.Contact.NONE;

    /** Ticks until the policy enters, or -1 when it does not within the limit. */
    private static int ticksToEnter(WorldEntryPolicy policy, WorldEntryPolicy.Contact contact, double roll, int limit) {
        // Counting starts at 1, so the value returned is the tick on which tick first reported
        // entry. The supplier returns the same roll every time.
        for (int i = 1; i <= limit; i++) if (policy.tick(true, true, contact, () -> roll)) return i;
        return -1;
    }

    @Test
    void delayRollSpansTheEligibleWindow() {
        // The roll maps linearly onto 12 000 to 18 000 ticks: 0 gives 12 000, .5 gives 15 000 and
        // 1 gives 18 000. NaN falls to the middle, 15 000.
        assertEquals(12_000, new WorldEntryPolicy(0).eligibleAt());
        assertEquals(15_000, new WorldEntryPolicy(.5).eligibleAt());
        assertEquals(18_000, new WorldEntryPolicy(1).eligibleAt());
        assertEquals(15_000, new WorldEntryPolicy(Double.NaN).eligibleAt());
    }

    @Test
    void wallMustBeHeldThirtyTicksOnceEligible() {
        // With 0 active ticks against 12 000 needed, 100 ticks are far too few to enter.
        WorldEntryPolicy early = new WorldEntryPolicy(0, 12_000);
        assertEquals(-1, ticksToEnter(early, WALL, 0, 100));
        WorldEntryPolicy eligible = new WorldEntryPolicy(12_000, 12_000);
        assertEquals(30, ticksToEnter(eligible, WALL, 0, 100));
        assertEquals(WALL, eligible.trigger());
        WorldEntryPolicy corner = new WorldEntryPolicy(12_000, 12_000);
        // A corner held with a roll of .2 enters after 18 ticks, sooner than the 30 ticks a wall
        // needs.
        assertEquals(18, ticksToEnter(corner, WorldEntryPolicy.Contact.OWN_CORNER, .2, 100));
    }

    @Test
    void aFailedRollLatchesUntilTheHoldIsReleasedAndTheRetryPasses() {
        WorldEntryPolicy policy = new WorldEntryPolicy(12_000, 12_000);
        // A roll of .16 fails, and holding the wall for 400 more ticks does not roll again:
        // attempts stays at 1.
        assertEquals(-1, ticksToEnter(policy, WALL, .16, 400));
        assertEquals(1, policy.attempts());
        // A single tick without contact releases the hold, which clears the latch.
        policy.tick(true, true, NONE, () -> 0);
        // The retry with a passing roll again needs a full 30 ticks of hold, and it counts as the
        // second attempt.
        assertEquals(30, ticksToEnter(policy, WALL, 0, 400));
        assertEquals(2, policy.attempts());
    }

    @Test
    void floorFallFollowsTwelveHundredEligibleTicksWithoutAWall() {
        WorldEntryPolicy policy = new WorldEntryPolicy(12_000, 12_000);
        // With no wall contact at all, entry comes as a floor fall after 1200 eligible ticks.
        assertEquals(1_200, ticksToEnter(policy, NONE, 0, 2_000));
        assertEquals(WorldEntryPolicy.Contact.FLOOR_FALL, policy.trigger());
    }

    @Test
    void timeStandsStillOutsideNormalPlay() {
        // 11 999 active ticks is one short of eligibility, and 50 ticks outside normal play leave
        // it there. Once play resumes, entry comes within 100 ticks.
        WorldEntryPolicy policy = new WorldEntryPolicy(11_999, 12_000);
        for (int i = 0; i < 50; i++) assertFalse(policy.tick(false, true, WALL, () -> 0));
        assertEquals(11_999, policy.activeTicks());
        assertTrue(ticksToEnter(policy, WALL, 0, 100) > 0);
    }
}
