/*
 * Classifies a push of a 0.6 × 1.8 body against unit blocks that it owns. One face in the push
 * direction counts as a wall, and two touching faces count as a corner.
 */
package com.evtenia.backrooms.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class WorldEntryContactTest {
    private static final WorldEntryContact.Box BODY = new WorldEntryContact.Box(-.3, 0, -.3, .3, 1.8, .3);

    private static WorldEntryContact.Surface block(double x, double z, boolean owned) {
        return new WorldEntryContact.Surface(new WorldEntryContact.Box(x, 0, z, x + 1, 1, z + 1), owned);
    }

    @Test
    void pushAgainstAnOwnBlockIsAWallAndTwoFacesAreACorner() {
        // This block's face at x = .32 lies .02 beyond the body's east side at .3, and the block
        // spans z from -.5 to .5.
        var east = block(.32, -.5, true);
        assertEquals(WorldEntryPolicy.Contact.OWN_WALL, WorldEntryContact.classify(BODY, 1, 0, List.of(east)));
        // Adding a block at z = .32 and pushing mostly east with a small +z part brings both faces
        // into contact.
        assertEquals(WorldEntryPolicy.Contact.OWN_CORNER,
                WorldEntryContact.classify(BODY, .3, .05, List.of(east, block(-.5, .32, true))));
    }
}
