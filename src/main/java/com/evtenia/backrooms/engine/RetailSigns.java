/*
 * Lists three retail-clearance props at x −99.04 facing π/2, with scales 1.44, 1.13 and 0.66, as
 * an unmodifiable list built on each call.
 */
package com.evtenia.backrooms.engine;

import java.util.List;

/** Placements of the three retail clearance signs. */
public final class RetailSigns {
    public static final String MODEL = "retail_clearance";

    private RetailSigns() {}

    public static List<World.Prop> placements() {
        double floor = BackroomsExit.FLOOR;
        // Height offset factor for the signs' tilt.
        double cosine = Math.cos(World.SIGN_ROLL);
        double sine = Math.sin(World.SIGN_ROLL);
        // The lift is scaled by each sign's size; the smallest sign omits it and sits a fixed 0.04
        // above the floor.
        double selfFootprint = (cosine + sine) * 0.5;
        return List.of(
                new World.Prop(MODEL, -99.04,
                        floor + 0.30 + 1.44 * selfFootprint, 101.50, (float) (Math.PI / 2), 1.44F),
                new World.Prop(MODEL, -99.04,
                        floor - 0.12 + 1.13 * selfFootprint, 104.97, (float) (Math.PI / 2), 1.13F),
                new World.Prop(MODEL, -99.04, floor + 0.04, 108.23, (float) (Math.PI / 2), 0.66F));
    }
}
