package com.evtenia.backrooms.engine;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SurfaceNavigationTest {
    @Test
    void routesAcrossTheBuiltInWorldFollowItsEdits() {
        World world = new World();
        SurfaceNavigation navigation = new SurfaceNavigation(world);
        double x = world.spawnX, y = world.spawnY, z = world.spawnZ;
        assertTrue(navigation.canStand(x, y, z));
        assertTrue(navigation.findPath(x, y, z, x + 6, y, z, 20_000).reachedRequestedPosition());
        // Wall the target in; the cached graph must see the edit.
        for (int dz = -4; dz <= 4; dz++) for (int dy = 0; dy < 4; dy++) world.set((int) x + 4, (int) y + dy, (int) z + dz, World.WALL);
        for (int dx = 4; dx <= 9; dx++) for (int dy = 0; dy < 4; dy++) {
            world.set((int) x + dx, (int) y + dy, (int) z - 4, World.WALL);
            world.set((int) x + dx, (int) y + dy, (int) z + 4, World.WALL);
            world.set((int) x + 9, (int) y + dy, (int) z + dx - 6, World.WALL);
        }
        assertFalse(navigation.findPath(x, y, z, x + 6, y, z, 20_000).reachedRequestedPosition());
        assertFalse(navigation.canStand(x + 4.5, y, z));
    }
}
