package com.evtenia.backrooms.engine;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SurfaceNavigationTest {
    /** Searches as Simulation does for Clark: begin, then advance in steps of 40 nodes until done. */
    private static SurfaceNavigation.Route route(SurfaceNavigation navigation, double x, double y, double z, double toX) {
        SurfaceNavigation.Search search = navigation.begin(x, y, z, toX, y, z, 12_000);
        while (!search.done()) search.advance(40);
        return search.result();
    }

    @Test
    void clarksRoutesAcrossTheBuiltInWorldFollowItsEdits() {
        World world = new World();
        // Clark's body, as Simulation builds his navigation.
        SurfaceNavigation navigation = new SurfaceNavigation(world, Simulation.CLARK_CROUCH_HEIGHT, Simulation.CLARK_RADIUS,
                Simulation.CLARK_LEADING_OFFSET, Simulation.CLARK_FORWARD_YAW);
        double x = world.spawnX, y = world.spawnY, z = world.spawnZ;
        assertTrue(navigation.canStand(x, y, z));
        assertTrue(route(navigation, x, y, z, x + 4).reachedRequestedPosition());
        // Wall the target in; the cached graph must see the edit.
        for (int d = -2; d <= 2; d++) for (int dy = 0; dy < 4; dy++) {
            world.set((int) x + 2, (int) y + dy, (int) z + d, World.WALL);
            world.set((int) x + 6, (int) y + dy, (int) z + d, World.WALL);
            world.set((int) x + 4 + d, (int) y + dy, (int) z - 2, World.WALL);
            world.set((int) x + 4 + d, (int) y + dy, (int) z + 2, World.WALL);
        }
        assertFalse(route(navigation, x, y, z, x + 4).reachedRequestedPosition());
        assertFalse(navigation.canStand(x + 2.5, y, z));
    }
}
