/*
 * Counts normal-play ticks toward a per-run eligibility tick, then turns sustained wall or corner
 * contact into random entry attempts. Each tick either triggers a floor fall after a long stretch
 * without wall contact, or requires the same contact to be held for a set time, outside a cooldown
 * and once per hold, before rolling the chance. reset or a constructor sets the counters, and tick
 * advances them once per call.
 */
package com.evtenia.backrooms.engine;

import java.util.function.DoubleSupplier;

/** Tracks when a run becomes eligible for world entry and rolls entry attempts on contact. */
public final class WorldEntryPolicy {
    public enum Contact { NONE, OWN_WALL, OWN_CORNER, OWN_FLOOR_LANDING, FLOOR_FALL, COMMAND }

    public static final int MIN_TICKS = 12_000;
    public static final int MAX_TICKS = 18_000;
    public static final int FLOOR_WAIT_TICKS = 1_200;

    private long activeTicks;
    /**
     * Always within MIN_TICKS..MAX_TICKS.
     */
    private int eligibleAt;
    private int heldTicks;
    private int retryTicks;
    private int attempts;
    /**
     * Eligible ticks since the last safe wall or corner contact, capped at FLOOR_WAIT_TICKS.
     */
    private int noWallTicks;
    private Contact held = Contact.NONE;
    /**
     * Set after an attempt so a continuous hold rolls only once; cleared when the contact breaks
     * or changes.
     */
    private boolean latched;
    private Contact trigger = Contact.NONE;

    public WorldEntryPolicy(double delayRoll) { reset(delayRoll); }

    public WorldEntryPolicy(long activeTicks, int eligibleAt) {
        this(activeTicks, eligibleAt, 0);
    }

    public WorldEntryPolicy(long activeTicks, int eligibleAt, int noWallTicks) {
        this.activeTicks = Math.max(0, Math.min(activeTicks, 630_720_000L));
        this.eligibleAt = Math.max(MIN_TICKS, Math.min(MAX_TICKS, eligibleAt));
        // Before eligibility no stall can have accrued, so a restored noWallTicks is discarded.
        this.noWallTicks = this.activeTicks < this.eligibleAt ? 0 :
                Math.max(0, Math.min(FLOOR_WAIT_TICKS, noWallTicks));
    }

    public long activeTicks() { return activeTicks; }
    public int eligibleAt() { return eligibleAt; }
    public int attempts() { return attempts; }
    public int noWallTicks() { return noWallTicks; }
    public Contact trigger() { return trigger; }

    public void reset(double roll) {
        activeTicks = 0;
        // Maps the roll onto 12000..18000 inclusive; a roll of .5 gives 12000 + floor(3000.5) =
        // 15000.
        eligibleAt = MIN_TICKS + (int) Math.floor(unit(roll) * (MAX_TICKS - MIN_TICKS + 1));
        attempts = retryTicks = heldTicks = noWallTicks = 0;
        held = Contact.NONE; latched = false; trigger = Contact.NONE;
    }

    private static double unit(double value) {
        // Non-finite input becomes .5; other values are clamped just below 1, so the scaled roll
        // tops out at 6000.
        return Double.isFinite(value)
                ? Math.max(0, Math.min(Math.nextDown(1.0), value)) : .5;
    }

    public boolean tick(boolean normalPlay, boolean safeToEnter, Contact contact,
                        DoubleSupplier random) {
        trigger = Contact.NONE;
        if (!normalPlay) {
            // Paused play breaks any hold but keeps active time, the cooldown and the stall
            // counter.
            heldTicks = 0; held = Contact.NONE;
            latched = false; return false;
        }
        activeTicks++;
        if (retryTicks > 0) retryTicks--;

        if (safeToEnter && (contact == Contact.OWN_WALL || contact == Contact.OWN_CORNER)) {
            noWallTicks = 0;
        } else if (activeTicks > eligibleAt) {
            noWallTicks = Math.min(FLOOR_WAIT_TICKS, noWallTicks + 1);
        }

        // Once the stall counter is full this returns true on every safe tick until a safe wall or
        // corner contact clears it; with eligibleAt 15000 and no walls that first happens at
        // active tick 16200.
        if (safeToEnter && noWallTicks >= FLOOR_WAIT_TICKS) {
            trigger = Contact.FLOOR_FALL;
            return true;
        }
        if (!safeToEnter || contact == Contact.NONE) {
            heldTicks = 0; held = Contact.NONE; latched = false; return false;
        }
        // Floor-fall and command contacts passed in are ignored here and leave the hold state
        // untouched.
        if (contact == Contact.FLOOR_FALL || contact == Contact.COMMAND) return false;
        if (contact != held) { held = contact; heldTicks = 0; latched = false; }
        heldTicks++;
        // Ticks the contact must be held; OWN_FLOOR_LANDING needs only one.
        int required = contact == Contact.OWN_WALL ? 30
                : contact == Contact.OWN_CORNER ? 18 : 1;
        if (activeTicks < eligibleAt || heldTicks < required || latched || retryTicks > 0) {
            return false;
        }
        // Each attempt starts a 180-tick cooldown and latches the hold, so another roll needs both
        // the cooldown to lapse and the contact to break or change.
        latched = true; retryTicks = 180; attempts++;
        double chance = contact == Contact.OWN_WALL ? .16
                : contact == Contact.OWN_CORNER ? .24 : .20;
        // A non-finite random value becomes .5, which is above every chance, so it never enters.
        boolean enter = unit(random.getAsDouble()) < chance;
        if (enter) trigger = contact;
        return enter;
    }
}
