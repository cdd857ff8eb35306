/*
 * Builds and answers queries about a game world in one of two modes. The first is a procedural
 * 128×24×144 voxel grid with props, box obstacles, ramps and point lights. The second is an
 * imported map whose collision, gameplay and additions come from supplied objects. generate()
 * fills the grid with stone and carves rooms with the fill helpers, and it registers every
 * collision box in a per-column index that lightSegmentBlocked and intersectsObstacle read. set()
 * records sparse edits, keeps lights tied to LIGHT cells, marks 16×16 chunks dirty and bumps the
 * revision counters that renderers poll. drainDirtyChunks hands the dirty set over and clears it,
 * and restoreEdits regenerates the grid before replaying saved edits. In imported mode the voxel
 * queries short-circuit: get reports AIR and set refuses.
 */
package com.evtenia.backrooms.engine;

import com.evtenia.backrooms.engine.imported.ImportedCollision;
import com.evtenia.backrooms.engine.imported.ImportedGameplay;
import com.evtenia.backrooms.engine.imported.ImportedMapAdditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/** Voxel world with props, obstacles, lights and sparse edits, or an imported collision map. */
public final class World {
    /**
     * Material ids are stored as unsigned bytes in cells. set accepts only AIR through GREEN_TILE
     * (0–15), isSolid treats everything except AIR and WATER as solid, and materialName turns an
     * id into a display name.
     */
    public static final int AIR = 0, WALL = 1, FLOOR = 2, CEILING = 3, WOOD = 4;
    public static final int CONCRETE = 5, STONE = 6, TILE = 7, LIGHT = 8, RED = 9;
    public static final int GLASS = 10, WATER = 11, DARK_WOOD = 12, GRASS = 13, METAL = 14, GREEN_TILE = 15;

    /**
     * The colour components and intensity feed lighting. The radius also decides which chunks
     * invalidateLighting marks dirty.
     */
    public record PointLight(double x, double y, double z, float r, float g, float b, float intensity, float radius) {}

    /**
     * Placement only: yaw is in radians and scale is uniform. Collision for a prop is added
     * separately through obstacle or furnitureBox.
     */
    public record Prop(String model, double x, double y, double z, float yaw, float scale) {}

    /** Roll of the product sign models, in radians. */
    public static final float SIGN_ROLL = 0.285f;

    /**
     * The side of a sign's square is 1.44 times its scale. saleSign passes width / 1.44 as the
     * scale, so the side comes back equal to the requested width; for example, width 1.13 gives
     * scale ≈0.785 and side 1.13.
     */
    public static float signSide(Prop prop) { return 1.44f * prop.scale(); }

    /**
     * The extent is half the vertical span of the square once it is rolled by SIGN_ROLL,
     * side·0.5·(cos+sin). For sign_1 at scale 1: cos 0.285 ≈ 0.9597 and sin ≈ 0.2812, so extent ≈
     * 1.44·0.5·1.2409 ≈ 0.893 and the centre sits ≈1.19 above prop.y. sign_2 lowers its centre by
     * 0.12 below the extent, and any other model sits only 0.04 above the attachment height.
     */
    public static float signCenterY(Prop prop) {
        float extent = signSide(prop) * 0.5f * ((float) Math.cos(SIGN_ROLL) + (float) Math.sin(SIGN_ROLL));
        float attachment = (float) prop.y();
        return switch (prop.model()) {
            case "sign_1" -> attachment + (0.30f + extent);
            case "sign_2" -> attachment + (extent - 0.12f);
            default -> attachment + 0.04f;
        };
    }

    /** Places a wall-mounted sale sign and a thin collision slab covering its rolled square. */
    private void saleSign(String name, double x, double z, float width) {
        // Yaw π/2 turns the sign to face along X, and y = 1 is the top of the floor layer. A scale
        // of width / 1.44 makes signSide equal to width.
        Prop prop = new Prop(name, x, 1, z, 1.5707964f, width / 1.44f);
        props.add(prop);
        // This repeats signCenterY's extent in double precision, so the slab matches the rendered
        // rolled square.
        double extent = width * 0.5 * (Math.cos(SIGN_ROLL) + Math.sin(SIGN_ROLL));
        double centerY = signCenterY(prop);
        // The slab is 0.012 thick in X around x and spans ±extent in Y and Z around the centre,
        // and its bottom is clamped to 1 so it never dips into the floor. For sign_4 (width 0.43):
        // extent ≈ 0.267 and the default case puts the centre at 1.04, so the slab runs from y 1
        // to ≈1.307.
        obstacle(x - .006, Math.max(1, centerY - extent), z - extent, x + .006, centerY + extent, z + extent);
    }

    /**
     * Adds the table top and four legs in the table's local frame at floor height 1. furnitureBox
     * turns each one into a world-axis box for the given yaw.
     */
    private void laboratoryTable(double x, double z, float yaw) {
        props.add(new Prop("scene_lab_table", x, 1, z, yaw, 1));
        furnitureBox(x, 1, z, yaw, -.95, .735, -.39, .95, .77, .39);
        // Legs sit at ±0.72 in X and ±0.26 in Z and are 0.03 square. They rise from the floor to
        // 0.735, the underside of the top.
        for (double legX : new double[]{-.72, .72}) for (double legZ : new double[]{-.26, .26})
            furnitureBox(x, 1, z, yaw, legX - .015, 0, legZ - .015, legX + .015, .735, legZ + .015);
    }

    /**
     * structure() sends the kind "ramp_x" to the ramps list and turns every other kind into a box
     * obstacle; material is stored as given and not checked.
     */
    public record Structure(String kind, double minX, double minY, double minZ,
                            double maxX, double maxY, double maxZ, int material) {}
    /** An axis-aligned box that blocks movement and, optionally, light. */
    public record Obstacle(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                           boolean occludesLight) {
        /**
         * Obstacles built through this constructor block light as well as movement.
         */
        public Obstacle(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            this(minX, minY, minZ, maxX, maxY, maxZ, true);
        }
        /**
         * Every comparison is strict, so boxes that only share a face do not intersect; for
         * example, x0 == maxX returns false.
         */
        public boolean intersects(double x0, double y0, double z0, double x1, double y1, double z1) {
            return x0 < maxX && x1 > minX && y0 < maxY && y1 > minY && z0 < maxZ && z1 > minZ;
        }
    }
    public record Objective(String id, double x, double y, double z, String label) {}
    /**
     * index is the flattened y-major position produced by index(); material is the value last
     * written there by set.
     */
    public record Edit(int index, int material) {}

    /**
     * The instance sizes below carry the same values and are what the methods read.
     */
    public static final int W = 128, H = 24, D = 144;
    public final int sizeX = 128, sizeY = 24, sizeZ = 144;
    /**
     * One byte per voxel, 128·24·144 = 442,368 cells, addressed through index().
     */
    private final byte[] cells = new byte[sizeX * sizeY * sizeZ];
    /**
     * Maps each cell index to the material last written by set(). Being a TreeMap, edits() lists
     * entries in ascending index order. generate, restoreEdits and retainOpeningSet clear it.
     */
    private final Map<Integer, Integer> edits = new TreeMap<>();
    /**
     * Maps the cell index of each LIGHT voxel to the PointLight it feeds. fluorescent registers
     * both of its cells against one shared light, so set() checks for a remaining entry before
     * dropping that light from lights.
     */
    private final Map<Integer, PointLight> addedLights = new TreeMap<>();
    /**
     * Holds chunk ids x + z·8 of 16×16 XZ chunks. The LinkedHashSet keeps first-marked order and
     * ignores duplicates.
     */
    private final Set<Integer> dirtyChunks = new LinkedHashSet<>();
    public final List<PointLight> lights = new ArrayList<>();
    public final List<Prop> props = new ArrayList<>();
    public final List<Obstacle> obstacles = new ArrayList<>();
    public final List<Structure> structures = new ArrayList<>();
    public final List<Structure> ramps = new ArrayList<>();
    /**
     * For each XZ column (index z·sizeX + x), this lists every obstacle whose footprint touches
     * that column, or holds null when none does. A box spanning several columns appears in each of
     * them, so queries over an area can test the same obstacle more than once.
     */
    private final List<Obstacle>[] obstacleCells = new List[sizeX * sizeZ];
    public final List<Objective> objectives = List.of();
    public final double spawnX, spawnY, spawnZ;
    /** True for the reduced opening-cinematic set. */
    public final boolean cinematic;
    public final ImportedCollision importedCollision;
    public final ImportedGameplay importedGameplay;
    /** Extra boxes, lights, regions and water carried by an imported map. */
    public final ImportedMapAdditions importedAdditions;
    /**
     * Each thread gets its own Hit scratch object, so concurrent imported light tests do not write
     * into a shared result.
     */
    private final ThreadLocal<ImportedCollision.Hit> importedRay = ThreadLocal.withInitial(ImportedCollision.Hit::new);
    /**
     * Filled only by the imported constructor. It is read as [minX, minY, minZ, maxX, maxY, maxZ],
     * and only behind imported() checks.
     */
    private double[] importedBounds;
    /** Incremented when cells or lighting change; occlusionRevision only when solidity changes. */
    public long revision = 0, occlusionRevision = 0;

    /**
     * Builds the full procedural map with the default spawn point.
     */
    public World() {
        this(false);
    }

    /**
     * The order matters: generate must build the whole map before retainOpeningSet can trim it
     * down to the opening set.
     */
    private World(boolean cinematic) {
        this.cinematic = cinematic;
        importedCollision = null;
        importedGameplay = ImportedGameplay.EMPTY;
        importedAdditions = ImportedMapAdditions.EMPTY;
        // The cinematic spawn lies inside the opening set; the normal spawn lies in the house.
        spawnX = cinematic ? 39.5 : 14.5;
        spawnY = 1;
        spawnZ = cinematic ? 50.5 : 18.5;
        generate();
        if (cinematic) retainOpeningSet();
    }

    /** The startup shot simulates and renders only the opening set, not the whole procedural map. */
    public static World openingCinematic() { return new World(true); }

    /**
     * The rectangle x 8–60, z 44–78 with its corner at x ≥ 52, z ≥ 72 removed. For example, (55,
     * 75) returns false, and retainOpeningSet rebuilds that corner as a separate small room.
     */
    private boolean originalOpeningSet(double x, double z) {
        return (x >= 8 && x <= 60 && z >= 44 && z <= 78) && !(x >= 52 && z >= 72);
    }

    /** The opening set plus the descent toward the tropical room. */
    public boolean openingDetailVisible(double x, double z) {
        // Adds the strip x 12–33, z 78–104, which covers the corridor and relocated room that
        // openingRunSet carves.
        return originalOpeningSet(x, z) || (x >= 12 && x <= 33 && z >= 78 && z <= 104);
    }

    private void retainOpeningSet() {
        // Every voxel outside the plain rectangle, and every voxel above y 4 anywhere, becomes
        // stone. The cut-out corner is not excluded here; the room() call further down re-carves
        // it.
        for (int y = 0; y < sizeY; y++) for (int z = 0; z < sizeZ; z++) for (int x = 0; x < sizeX; x++)
            if (!(x >= 8 && x <= 60 && z >= 44 && z <= 78) || y > 4) raw(x, y, z, STONE);
        // Props and lights are kept by position. Structures and obstacles are kept by the centre
        // of their XZ footprint, so a box straddling the boundary survives or goes as a whole.
        props.removeIf(prop -> !originalOpeningSet(prop.x(), prop.z()));
        for (int i = 0; i < props.size(); i++) {
            Prop p = props.get(i);
            // The lab CRT is placed in generate at scale 0.68, and here it is enlarged to 1. Exact
            // double equality works because both sides come from the same literals.
            if (p.model().equals("crt") && p.x() == 17.6 && p.z() == 46) {
                props.set(i, new Prop("crt", p.x(), p.y(), p.z(), p.yaw(), 1));
            }
        }
        lights.removeIf(light -> !originalOpeningSet(light.x(), light.z()));
        structures.removeIf(structure -> !originalOpeningSet((structure.minX() + structure.maxX()) * 0.5,
                                                             (structure.minZ() + structure.maxZ()) * 0.5));
        // The obstacles are re-added through obstacle() after the column index is wiped.
        // obstacleCells still referenced the dropped boxes, so clearing the index and
        // re-registering rebuilds every column list from the kept ones only.
        List<Obstacle> retained = obstacles.stream()
            .filter(b -> originalOpeningSet((b.minX() + b.maxX()) * 0.5, (b.minZ() + b.maxZ()) * 0.5)).toList();
        obstacles.clear();
        Arrays.fill(obstacleCells, null);
        for (Obstacle p : retained) {
            obstacle(p.minX(), p.minY(), p.minZ(), p.maxX(), p.maxY(), p.maxZ(), p.occludesLight());
        }
        // No ramps remain after this, so the ramp collision in lightSegmentBlocked and
        // intersectsObstacle has nothing to test in cinematic mode.
        ramps.clear();
        openingRunSet();
        // Re-carves the cut-out corner (x 52–59, z 72–78) as a dark-wood room holding a table, a
        // CRT and a dim blue light.
        room(52, 72, 59, 78, 3, DARK_WOOD, DARK_WOOD);
        props.add(new Prop("table", 55.2, 1, 73.6, 0, 1));
        props.add(new Prop("crt", 55.2, 1.97, 73.6, 3.1415927f, 1));
        lights.add(new PointLight(55.2, 2.3, 74.02, .08f, .20f, 1, .65f, 3.5f));
        // Drops the addedLights entries whose light was removed above. PointLight is a record, so
        // contains compares by value.
        addedLights.entrySet().removeIf(entry -> !lights.contains(entry.getValue()));
        // Both the edits and the dirty chunks are discarded. The counter bumps make any cached
        // meshes and lighting rebuild from the trimmed set.
        edits.clear();
        dirtyChunks.clear();
        revision++;
        occlusionRevision++;
    }

    /** Replaces the tropical anteroom with a corridor descending to a relocated tropical room. */
    private void openingRunSet() {
        // Removes the tropical scene prop and the light that generate placed at exactly (15, 75),
        // before the room is relocated.
        props.removeIf(prop -> prop.model().equals("scene_tropical_room"));
        lights.removeIf(light -> light.x() == 15 && light.z() == 75);

        // Seal the old anteroom, then carve the descent.
        fill(8, 0, 71, 20, 4, 78, STONE);
        // Each hall() writes walls one cell outside its interior, and these can seal part of the
        // previous hall. The opening() calls below re-clear those overlaps, for example x 13–15, z
        // 89–92 where the first two halls meet.
        hall(13, 71, 15, 91, 3, WALL, FLOOR);
        hall(14, 91, 26, 93, 3, WALL, FLOOR);
        hall(25, 92, 27, 98, 3, WALL, FLOOR);
        room(20, 97, 32, 103, 3, WALL, FLOOR);
        // Cuts through the old opening-set wall at z 70–72 so the descent starts from the naval
        // junction.
        opening(13, 70, 14, 72, 3);
        opening(13, 89, 15, 92, 3);
        opening(14, 91, 27, 93, 3);
        opening(25, 92, 27, 98, 3);
        fill(25, 0, 97, 27, 0, 98, FLOOR); // Floor under the doorway into the room.

        // The relocated room's centre prop and its three tinted lights sit over the room interior
        // (x 21–31, z 98–102).
        props.add(new Prop("scene_tropical_room", 26.5, 1, 100.5, 0, 1));
        lights.add(new PointLight(26.5, 3.55, 100.5, .79f, .88f, .74f, 1.4f, 10));
        lights.add(new PointLight(23.0, 3.4, 99.1, .71f, .85f, .83f, .75f, 8));
        lights.add(new PointLight(30.0, 3.4, 101.0, .76f, .85f, .76f, .70f, 8));

        // Fluorescents along the descent.
        for (int z : new int[]{74, 80, 86, 91}) fluorescent(13, 4, z, 0.90f, 8.0f);
        fluorescent(20, 4, 92, 0.90f, 8.0f);
        fluorescent(26, 4, 95, 0.90f, 8.0f);
    }

    /** Loads an imported map with collision only. */
    public World(ImportedCollision collision, double spawnX, double spawnY, double spawnZ) {
        // Delegates with empty gameplay and additions.
        this(collision, ImportedGameplay.EMPTY, spawnX, spawnY, spawnZ);
    }

    /** Loads an imported map with gameplay props. */
    public World(ImportedCollision collision, ImportedGameplay gameplay,
                 double spawnX, double spawnY, double spawnZ) {
        this(collision, gameplay, ImportedMapAdditions.EMPTY, spawnX, spawnY, spawnZ);
    }

    /** Loads an imported map with gameplay props and map additions. */
    public World(ImportedCollision collision, ImportedGameplay gameplay,
                 ImportedMapAdditions additions,
                 double spawnX, double spawnY, double spawnZ) {
        // A null collision or a non-finite spawn coordinate throws IllegalArgumentException. A
        // null gameplay or additions fails in requireNonNull instead.
        if (collision == null || !Double.isFinite(spawnX)
            || !Double.isFinite(spawnY) || !Double.isFinite(spawnZ))
            throw new IllegalArgumentException("Invalid imported world");
        cinematic = false;
        importedCollision = collision;
        // The voxel grid is never generated in this mode; all geometry questions go to collision,
        // gameplay and additions.
        importedBounds = collision.bounds();
        importedGameplay = Objects.requireNonNull(gameplay);
        importedAdditions = Objects.requireNonNull(additions);
        this.spawnX = spawnX;
        this.spawnY = spawnY;
        this.spawnZ = spawnZ;
        props.addAll(gameplay.props);
        // The poster and the retail signs are added only when the additions contain a box with
        // this exact name.
        if (additions.boxes.stream().anyMatch(b -> b.name().equals("film_retail_gallery_floor"))) {
            props.add(CavemanPoster.retailPlacement());
            props.addAll(RetailSigns.placements());
        }
        lights.addAll(additions.lights);
    }

    public boolean imported() { return importedCollision != null; }
    /**
     * An imported map counts as below the world once y drops 4 units under the bounds' minimum Y.
     * The voxel grid does so just under y 0, with 0.1 of slack.
     */
    public boolean belowWorld(double y) { return imported() ? y < importedBounds[1] - 4 : y < -0.1; }

    /** Whether a spawn, player, or NPC remains inside the navigation volume. */
    public boolean navigationBounds(double x, double y, double z, double height, double radius) {
        // Non-finite positions are always rejected. In imported mode the footprint widened by
        // radius must fit the bounds and the feet point y must lie between the minimum and maximum
        // Y, with height ignored. On the grid, x and z must lie in [radius, size − radius) and
        // y..y+height must lie in [0, sizeY]; for example, radius 0.3 at x = 0.2 fails.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return false;
        if (imported()) return x - radius >= importedBounds[0] && x + radius <= importedBounds[3] &&
            z - radius >= importedBounds[2] && z + radius <= importedBounds[5] &&
            y >= importedBounds[1] && y <= importedBounds[4];
        return x >= radius && z >= radius && x < sizeX - radius && z < sizeZ - radius &&
            y >= 0 && y + height <= sizeY;
    }

    /** Whether a column of the given radius lies inside the horizontal navigation bounds. */
    public boolean navigationColumn(double x, double z, double radius) {
        // This is the horizontal half of navigationBounds and applies the same rules without any Y
        // test.
        return imported()
            ? x - radius >= importedBounds[0] && x + radius <= importedBounds[3] &&
              z - radius >= importedBounds[2] && z + radius <= importedBounds[5]
            : x >= radius && z >= radius && x < sizeX - radius && z < sizeZ - radius;
    }

    public int get(int x, int y, int z) {
        // Imported maps have no voxels. Outside the grid get reports STONE, which makes the grid
        // edges act as solid.
        if (imported()) return AIR;
        if (!inside(x, y, z)) return STONE;
        return Byte.toUnsignedInt(cells[index(x, y, z)]);
    }

    public boolean inside(int x, int y, int z) {
        return x >= 0 && x < sizeX && y >= 0 && y < sizeY && z >= 0 && z < sizeZ;
    }

    public static boolean isSolid(int material) {
        // Because water is not solid, it blocks neither movement nor light in the voxel tests.
        return material != AIR && material != WATER; // Water is not solid.
    }

    public boolean solid(int x, int y, int z) { return isSolid(get(x, y, z)); }

    /** Prop boxes indexed by horizontal voxel column (null when none enter that column). */
    List<Obstacle> obstaclesAt(int x, int z) {
        // Coordinates outside the grid return null, the same as a column with no obstacles.
        if (x < 0 || x >= sizeX || z < 0 || z >= sizeZ) return null;
        return obstacleCells[z * sizeX + x];
    }

    /**
     * Whether the segment between two points is blocked by solid voxels, light-occluding
     * obstacles or ramps.
     */
    public boolean lightSegmentBlocked(double ax, double ay, double az,
                                       double bx, double by, double bz) {
        // Imported maps delegate the test to importedCollision.sweep, reusing this thread's Hit
        // object.
        if (imported()) return importedCollision.sweep(ax, ay, az, bx, by, bz, 0, 0, 0,
            1, importedRay.get());
        // Visits every cell of the segment's bounding box, so the cost grows with that volume. For
        // example, (0.5,1.5,0.5)→(3.5,1.5,2.5) covers x 0–3, y 1, z 0–2, which is 12 cells.
        int x0 = (int) Math.floor(Math.min(ax, bx)), x1 = (int) Math.floor(Math.max(ax, bx));
        int y0 = (int) Math.floor(Math.min(ay, by)), y1 = (int) Math.floor(Math.max(ay, by));
        int z0 = (int) Math.floor(Math.min(az, bz)), z1 = (int) Math.floor(Math.max(az, bz));
        for (int z = z0; z <= z1; z++) for (int x = x0; x <= x1; x++) {
            // A solid cell blocks only if the segment passes through its exact unit cube. Cells
            // outside the grid read as STONE, so a segment leaving the grid counts as blocked.
            for (int y = y0; y <= y1; y++) if (solid(x, y, z) &&
                segmentBox(ax, ay, az, bx, by, bz, x, y, z, x + 1, y + 1, z + 1)) return true;
            // Obstacle lists exist only for columns inside the grid. The voxel test above still
            // ran for columns outside it.
            if (x < 0 || x >= sizeX || z < 0 || z >= sizeZ) continue;
            List<Obstacle> obstacles = obstacleCells[z * sizeX + x];
            if (obstacles == null) continue;
            // Boxes built with occludesLight false never block here; lamp shades, the cavern piers
            // and the cavern ceiling boxes are examples.
            for (Obstacle obstacle : obstacles) if (obstacle.occludesLight &&
                segmentBox(ax, ay, az, bx, by, bz, obstacle.minX(), obstacle.minY(), obstacle.minZ(),
                    obstacle.maxX(), obstacle.maxY(), obstacle.maxZ())) return true;
        }
        // Ramps are tested at the segment midpoint and, through rampBlocksLine, along the segment.
        double mx = (ax + bx) * 0.5, my = (ay + by) * 0.5, mz = (az + bz) * 0.5;
        for (Structure ramp : ramps) {
            // Asks rampTop for the surface height under a 0.002-wide square around the midpoint;
            // the result is NaN when the midpoint lies outside the ramp footprint.
            double surface = rampTop(ramp, mx - .001, mz - .001, mx + .001, mz + .001);
            // The midpoint blocks when it lies under the ramp surface and above the ramp base,
            // each within 0.001; so does a segment that crosses the wedge anywhere else.
            if (Double.isFinite(surface) && my - .001 < surface && my + .001 > ramp.minY()
                || rampBlocksLine(ramp, ax, ay, az, bx, by, bz)) return true;
        }
        return false;
    }

    /**
     * A slab test on the segment a + t(b − a), t in [0, 1]. Each axis narrows [enter, exit] to the
     * t range inside that axis's slab, and the test rejects as soon as the range is empty. An axis
     * with a near-zero direction (under 1e-10) cannot narrow the range and rejects only if the
     * fixed coordinate lies outside the slab. For example, (0,.5,.5)→(2,.5,.5) against the unit
     * cube gives enter 0 and exit 0.5, so the segment blocks.
     */
    private static boolean segmentBox(double ax, double ay, double az, double bx, double by, double bz,
                                      double x0, double y0, double z0, double x1, double y1, double z1) {
        double enter = 0, exit = 1, a, b;
        double d = bx - ax;
        if (Math.abs(d) < 1.0e-10) { if (ax < x0 || ax > x1) return false; }
        else { a = (x0 - ax) / d; b = (x1 - ax) / d; enter = Math.max(enter, Math.min(a, b));
            exit = Math.min(exit, Math.max(a, b)); if (enter > exit) return false; }
        d = by - ay; if (Math.abs(d) < 1.0e-10) { if (ay < y0 || ay > y1) return false; }
        else { a = (y0 - ay) / d; b = (y1 - ay) / d; enter = Math.max(enter, Math.min(a, b));
            exit = Math.min(exit, Math.max(a, b)); if (enter > exit) return false; }
        d = bz - az; if (Math.abs(d) < 1.0e-10) { if (az < z0 || az > z1) return false; }
        else { a = (z0 - az) / d; b = (z1 - az) / d; enter = Math.max(enter, Math.min(a, b));
            exit = Math.min(exit, Math.max(a, b)); if (enter > exit) return false; }
        // Overlaps touching only an endpoint do not count as blocking.
        return exit > 1.0e-6 && enter < .999999;
    }

    /**
     * Only obstacle boxes and ramps are tested here; solid voxels are not. Imported maps delegate
     * the whole test to the collision's overlaps.
     */
    public boolean intersectsObstacle(double x0, double y0, double z0, double x1, double y1, double z1) {
        if (imported()) return importedCollision.overlaps(x0, y0, z0, x1, y1, z1, 2);
        // The column range is clamped to the grid, so a box reaching past the edge is tested only
        // against columns that exist.
        int minX = Math.max(0, (int) Math.floor(x0)), maxX = Math.min(sizeX - 1, (int) Math.floor(x1));
        int minZ = Math.max(0, (int) Math.floor(z0)), maxZ = Math.min(sizeZ - 1, (int) Math.floor(z1));
        for (int z = minZ; z <= maxZ; z++) for (int x = minX; x <= maxX; x++) {
            List<Obstacle> obstacles = obstacleCells[z * sizeX + x];
            if (obstacles == null) continue;
            for (Obstacle obstacle : obstacles) if (obstacle.intersects(x0, y0, z0, x1, y1, z1)) return true;
        }
        for (Structure ramp : ramps) {
            double surface = rampTop(ramp, x0, z0, x1, z1);
            // A ramp blocks when the box bottom is under the surface at the box's position and the
            // box top is above the ramp base.
            if (Double.isFinite(surface) && y0 < surface && y1 > ramp.minY()) return true;
        }
        return false;
    }

    /**
     * Returns NaN when the footprints do not overlap; merely touching edges counts as no overlap.
     * Otherwise it returns the height of a slope that rises along +X, taken at the box's highest x
     * inside the ramp, min(x1, maxX); z only matters for the overlap test. For example, ramp x
     * 79–90, y 3–5 with a box at x 84–85 gives fraction 6/11 and height ≈4.09.
     */
    public static double rampTop(Structure ramp, double x0, double z0, double x1, double z1) {
        if (x0 >= ramp.maxX() || x1 <= ramp.minX() || z0 >= ramp.maxZ() || z1 <= ramp.minZ()) return Double.NaN;
        double fraction = (Math.min(x1, ramp.maxX()) - ramp.minX()) / (ramp.maxX() - ramp.minX());
        return ramp.minY() + fraction * (ramp.maxY() - ramp.minY());
    }

    /**
     * Whether a line segment passes through the ramp's solid wedge, clipped against its six
     * bounding planes.
     */
    public static boolean rampBlocksLine(Structure ramp, double ax, double ay, double az,
                                         double bx, double by, double bz) {
        // grade is the rise per unit of x. Each of the six entries is a signed distance that is
        // positive inside the wedge: x ≥ minX, x ≤ maxX, z ≥ minZ, z ≤ maxZ, y ≥ minY and y ≤
        // surface. There is no separate top plane, because the slope plane caps the wedge.
        double grade = (ramp.maxY() - ramp.minY()) / (ramp.maxX() - ramp.minX());
        double[] a = {ax - ramp.minX(), ramp.maxX() - ax, az - ramp.minZ(), ramp.maxZ() - az,
            ay - ramp.minY(), ramp.minY() + grade * (ax - ramp.minX()) - ay};
        double[] b = {bx - ramp.minX(), ramp.maxX() - bx, bz - ramp.minZ(), ramp.maxZ() - bz,
            by - ramp.minY(), ramp.minY() + grade * (bx - ramp.minX()) - by};
        double enter = 0, exit = 1;
        // Each distance changes linearly along the segment. A plane the segment runs parallel to
        // rejects if the segment lies outside it. Otherwise t = −a/delta is where the segment
        // crosses the plane: a growing distance marks an entry and a shrinking one marks an exit.
        for (int plane = 0; plane < 6; plane++) {
            double delta = b[plane] - a[plane];
            if (Math.abs(delta) < 1.0e-12) {
                if (a[plane] <= 0) return false;
            } else {
                double t = -a[plane] / delta;
                if (delta > 0) enter = Math.max(enter, t); else exit = Math.min(exit, t);
                if (enter >= exit) return false;
            }
        }
        // For example, ramp x 79–90, y 3–5, z 32.05–34.55 and a vertical segment at x 84.5, z 33
        // from y 3.5 to y 6. The slope plane goes from 0.5 to −2 and exits at t = 0.2, and the
        // base plane keeps enter at 0, so the segment blocks. The last term rejects clipped pieces
        // shorter than 1e-7.
        return exit > 1.0e-6 && enter < .999999 && exit - enter > 1.0e-7;
    }

    /**
     * Returns false, with no edit, dirty mark or revision change, in imported mode, out of range,
     * for a material outside 0–15, or when the cell already holds that material. The stored edit
     * is the last material written even when it matches the generated one.
     */
    public boolean set(int x, int y, int z, int material) {
        if (imported()) return false;
        if (!inside(x, y, z) || material < AIR || material > GREEN_TILE) return false;
        int index = index(x, y, z);
        if (Byte.toUnsignedInt(cells[index]) == material) return false;
        // occlusionRevision moves only when solidity flips. AIR→WALL bumps it, but AIR→WATER does
        // not, because water is not solid.
        if (isSolid(Byte.toUnsignedInt(cells[index])) != isSolid(material)) occlusionRevision++;
        cells[index] = (byte) material;
        edits.put(index, material);
        // Overwriting a LIGHT cell detaches its light. The light leaves lights only when no other
        // cell still maps to it, so clearing one cell of a two-cell fluorescent keeps the fixture
        // lit.
        PointLight removed = addedLights.remove(index);
        if (removed != null) {
            if (!addedLights.containsValue(removed)) lights.remove(removed);
            invalidateLighting(removed);
        }
        // A new LIGHT cell gets its own lamp centred in X and Z just under the cell, with radius
        // 9, plus the matching chunk invalidation.
        if (material == LIGHT) {
            PointLight light = new PointLight(x + 0.5, y - 0.08, z + 0.5,
                                              1, .92f, .72f, .90f, 9);
            addedLights.put(index, light);
            lights.add(light);
            invalidateLighting(light);
        }
        // Besides the chunks near the lights, the chunk that holds the cell is queued, together
        // with neighbours sharing its edge.
        markDirty(x, z);
        revision++;
        return true;
    }

    /** Returns and clears the chunks marked dirty since the previous call. */
    public Set<Integer> drainDirtyChunks() {
        // Copying before clearing gives the caller its own snapshot, while marks made later start
        // a fresh set.
        Set<Integer> result = new LinkedHashSet<>(dirtyChunks);
        dirtyChunks.clear();
        return result;
    }

    /**
     * Decodes each id back to a chunk origin, (id % 8)·16 and (id / 8)·16, and tests the square of
     * half-size radius around (x, z) against the chunk, edges included. For example, id 11 is
     * chunk (3, 1), covering x 48–64 and z 16–32.
     */
    public boolean dirtyIntersects(Set<Integer> dirty, double x, double z, double radius) {
        for (int chunk : dirty) {
            double minX = (chunk % 8) * 16.0;
            double minZ = (chunk / 8) * 16.0;
            if (x + radius >= minX && x - radius <= minX + 16 &&
                z + radius >= minZ && z - radius <= minZ + 16) return true;
        }
        return false;
    }

    /** Queue only the horizontal XZ chunks whose baked colors the lamp can influence. */
    public void invalidateLighting(PointLight light) {
        // A non-finite or non-positive radius, or a non-finite position, does nothing, not even a
        // revision bump.
        double radius = light.radius();
        if (!Double.isFinite(radius) || radius <= 0
            || !Double.isFinite(light.x()) || !Double.isFinite(light.z())) return;
        // Only the chunks overlapping the light's bounding square are visited, and each then gets
        // an exact circle–rectangle test against the point of the chunk nearest the light. For
        // example, a light at (20, 30) with radius 9 visits chunks x 0–1, z 1–2. Chunk (0,2) has
        // nearest point (16, 32), giving distance² 20 < 81, so it is marked.
        int chunksX = 8, chunksZ = (sizeZ + 15) / 16;
        int minX = Math.max(0, (int) Math.floor((light.x() - radius) / 16.0));
        int maxX = Math.min(chunksX - 1, (int) Math.floor((light.x() + radius) / 16.0));
        int minZ = Math.max(0, (int) Math.floor((light.z() - radius) / 16.0));
        int maxZ = Math.min(chunksZ - 1, (int) Math.floor((light.z() + radius) / 16.0));
        for (int cz = minZ; cz <= maxZ; cz++) for (int cx = minX; cx <= maxX; cx++) {
            double nearestX = Math.max(cx * 16, Math.min((cx + 1) * 16, light.x()));
            double nearestZ = Math.max(cz * 16, Math.min((cz + 1) * 16, light.z()));
            double dx = light.x() - nearestX, dz = light.z() - nearestZ;
            // Strict intersection avoids a lamp tangent to a boundary rebuilding all adjacent chunks.
            if (dx * dx + dz * dz < radius * radius) markChunk(cx, cz);
        }
        // The revision bumps even when no chunk was marked.
        revision++;
    }

    /**
     * Marks the cell's chunk, and for a cell in a chunk's first or last row or column also the
     * neighbour across that edge, including the diagonal one. For example, (x 16, z 31) marks
     * chunks (1,1), (0,1), (1,2) and (0,2). markChunk drops neighbours outside the grid.
     */
    private void markDirty(int x, int z) {
        int cx = x / 16, cz = z / 16;
        markChunk(cx, cz);
        int dx = x % 16 == 0 ? -1 : x % 16 == 15 ? 1 : 0;
        int dz = z % 16 == 0 ? -1 : z % 16 == 15 ? 1 : 0;
        if (dx != 0) markChunk(cx + dx, cz);
        if (dz != 0) markChunk(cx, cz + dz);
        if (dx != 0 && dz != 0) markChunk(cx + dx, cz + dz);
    }

    /**
     * The grid has 8 chunks along X and (144 + 15) / 16 = 9 along Z; ids outside that range are
     * ignored.
     */
    private void markChunk(int x, int z) {
        int chunksX = 8, chunksZ = (sizeZ + 15) / 16;
        if (x >= 0 && z >= 0 && x < chunksX && z < chunksZ)
            dirtyChunks.add(x + z * chunksX);
    }

    /**
     * Returns a snapshot in ascending cell index order that callers cannot modify.
     */
    public List<Edit> edits() {
        List<Edit> result = new ArrayList<>(edits.size());
        edits.forEach((index, material) -> result.add(new Edit(index, material)));
        return Collections.unmodifiableList(result);
    }

    /** Applies a saved sparse diff over freshly generated baseline geometry. */
    public void restoreEdits(List<Edit> saved) {
        // An imported map accepts only an empty save.
        if (imported()) {
            if (!saved.isEmpty()) throw new IllegalArgumentException("Voxel saves cannot be applied to an imported map");
            return;
        }
        // Every edit is validated before generate runs, so invalid input throws and leaves the
        // current world as it was.
        for (Edit edit : saved) if (edit.index < 0 || edit.index >= cells.length ||
            edit.material < AIR || edit.material > GREEN_TILE) throw new IllegalArgumentException("Invalid voxel edit");
        generate();
        for (Edit edit : saved) {
            // This inverts index(): for example, 38149 decodes to x = 38149 % 128 = 5, z = (38149
            // / 128) % 144 = 10, y = 38149 / 18432 = 2. Replaying through set re-records each edit
            // and recreates a lamp for each LIGHT cell. Entries that already match the regenerated
            // cell are skipped by set and therefore not re-recorded.
            int x = edit.index % sizeX, z = edit.index / sizeX % sizeZ, y = edit.index / (sizeX * sizeZ);
            set(x, y, z, edit.material);
        }
        // This bump happens even if every replayed edit was skipped.
        revision++;
    }

    /**
     * The rectangles are checked in order and the first match wins, so earlier ones shadow later
     * overlapping ones. For example, (50, 65) matches the column hall, while (20, 100) falls
     * through to the z ≥ 80, x < 40 case and gets "Service Caverns".
     */
    public String region(double x, double z) {
        if (imported()) return "Backrooms";
        if (z >= 113) return x < 85 ? "The Empty Food Court" : "The Retail Gallery";
        if (x >= 106 && z >= 84) return "The Sunken Lounge";
        if (x >= 36 && x < 60 && z >= 60 && z < 78) return "The Column Hall";
        if (x >= 96 && z >= 7 && z <= 41) return "The Storage Expanse";
        if (x >= 63 && x < 97 && z >= 30 && z < 42) return "The Loop Room";
        if (x >= 93 && z >= 44 && z < 79) return x < 98 ? "The Return Stairwell" : "The Furniture Abyss";
        if (z >= 80) return x < 40 ? "Service Caverns" : "Poolrooms";
        if (x >= 9 && x < 25 && z >= 45 && z < 54) return "The Research Station";
        if (x >= 9 && x < 21 && z >= 61 && z < 65) return "The Naval Junction";
        if (x >= 9 && x < 20 && z >= 72 && z < 77) return "The Tropical Room";
        if (x >= 13 && x < 15 && z >= 65 && z < 72) return "The Clearance Passage";
        if (z >= 43) return x >= 63 ? "Everything Must Go · Furniture Store" : "Level 0 · Yellow Corridors";
        if (x >= 39 && z < 30) return "The Indoor Street";
        if (x >= 42 && z >= 29) return "Changing Rooms · Green Tile";
        if (x <= 25 && z >= 29) return "The Christmas Room";
        if (x >= 29 && z >= 35) return "Maintenance Ducts";
        return "The House";
    }

    public String region(double x, double y, double z) {
        // The voxel map ignores height. An imported map prefers an additions region and otherwise
        // falls back to the gameplay region.
        if (!imported()) return region(x, z);
        String addition = importedAdditions.region(x, y, z);
        return addition != null ? addition : importedGameplay.region(x, y, z);
    }

    /** Returns the top surface of water in the queried cell, or NaN when there is none. */
    public double waterSurface(double x, double y, double z) {
        if (imported()) return importedAdditions.waterSurface(x, y, z);
        // The 1e-6 nudge puts a height just below an integer into the upper cell. Pool water lives
        // at y 0, so at y 0.5 over water the result is 1.0, while at y 1.0 the cell above is
        // queried and the result is NaN.
        int cellY = (int) Math.floor(y + 1.0e-6);
        return get((int) Math.floor(x), cellY, (int) Math.floor(z)) == WATER
            ? cellY + 1 : Double.NaN;
    }

    public static String materialName(int material) {
        return switch (material) {
            case WALL -> "Yellow Wallpaper";
            case FLOOR -> "Carpet";
            case CEILING -> "Ceiling Tile";
            case WOOD -> "Wood";
            case CONCRETE -> "Concrete";
            case STONE -> "Stone";
            case TILE -> "White Tile";
            case LIGHT -> "Fluorescent Light";
            case RED -> "Red Wall";
            case GLASS -> "Glass";
            case WATER -> "Water";
            case DARK_WOOD -> "Dark Wood";
            case GRASS -> "Artificial Grass";
            case METAL -> "Metal";
            case GREEN_TILE -> "Green Tile";
            // Both AIR and unknown ids fall through to "Empty".
            default -> "Empty";
        };
    }

    /** Coordinates are y-major so a horizontal slice occupies contiguous memory. */
    private int index(int x, int y, int z) { return (y * sizeZ + z) * sizeX + x; }

    /**
     * A silent write for generation: it records no edit, marks nothing dirty, bumps no revision
     * and ignores coordinates outside the grid.
     */
    private void raw(int x, int y, int z, int material) {
        if (inside(x, y, z)) cells[index(x, y, z)] = (byte) material;
    }

    /**
     * Both corners are inclusive; for example, fill(21,1,7,21,3,28,…) writes a wall 1 cell wide, 3
     * high and 22 long.
     */
    private void fill(int x0, int y0, int z0, int x1, int y1, int z1, int material) {
        for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++)
            for (int x = x0; x <= x1; x++) raw(x, y, z, material);
    }

    /**
     * The room's outer cells become walls and its floor and ceiling span the full rectangle. For
     * example, room(8,44,25,54,3,…) leaves an interior of x 9–24, z 45–53, y 1–3 with a ceiling at
     * y 4. Later calls overwrite earlier ones, so call order decides overlaps.
     */
    private void room(int x0, int z0, int x1, int z1, int height, int wall, int floor) {
        fill(x0, 0, z0, x1, 0, z1, floor);
        fill(x0, 1, z0, x1, height, z1, wall);
        fill(x0 + 1, 1, z0 + 1, x1 - 1, height, z1 - 1, AIR);
        fill(x0, height + 1, z0, x1, height + 1, z1, CEILING);
    }

    /** A corridor whose walls lie one cell outside its open interior. */
    private void hall(int x0, int z0, int x1, int z1, int height, int wall, int floor) {
        // Walls are written first and the interior is cleared afterwards. Floor and ceiling cover
        // only the interior. For example, hall(13,55,14,60,3,…) places walls at x 12–15, z 54–61
        // and clears x 13–14, z 55–60.
        fill(x0 - 1, 1, z0 - 1, x1 + 1, height, z1 + 1, wall);
        fill(x0, 1, z0, x1, height, z1, AIR);
        fill(x0, 0, z0, x1, 0, z1, floor);
        fill(x0, height + 1, z0, x1, height + 1, z1, CEILING);
    }

    /**
     * Clears y 1 to height and leaves the floor and ceiling layers untouched.
     */
    private void opening(int x0, int z0, int x1, int z1, int height) { fill(x0, 1, z0, x1, height, z1, AIR); }

    /**
     * Every lamp placed this way has intensity 1 and no voxel of its own.
     */
    private void light(double x, double y, double z, float r, float g, float b, float radius) {
        lights.add(new PointLight(x, y, z, r, g, b, 1, radius));
    }

    /**
     * The defaults are intensity 1 and radius 11.
     */
    private void fluorescent(int x, int y, int z) { fluorescent(x, y, z, 1, 11); }

    /**
     * A fixture takes two LIGHT cells, x and x+1. Its single lamp sits at their shared edge, 0.12
     * below the cell base. Both cells map to that lamp, so set keeps it lit until both cells are
     * overwritten.
     */
    private void fluorescent(int x, int y, int z, float intensity, float radius) {
        raw(x, y, z, LIGHT); raw(x + 1, y, z, LIGHT);
        PointLight light = new PointLight(x + 1, y - 0.12, z + 0.5, 1, .92f, .74f, intensity, radius);
        lights.add(light); addedLights.put(index(x, y, z), light); addedLights.put(index(x + 1, y, z), light);
    }
    private void obstacle(double x0, double y0, double z0, double x1, double y1, double z1) {
        obstacle(x0, y0, z0, x1, y1, z1, true);
    }
    /**
     * The box is registered in every column from floor(min) to floor(max), clamped to the grid.
     * For example, the fridge box x 22.55–23.45, z 7.15–7.85 goes into columns (22,7) and (23,7).
     * A maximum lying exactly on an integer also registers the next column.
     */
    private void obstacle(double x0, double y0, double z0, double x1, double y1, double z1,
                          boolean occludesLight) {
        Obstacle obstacle = new Obstacle(x0, y0, z0, x1, y1, z1, occludesLight);
        obstacles.add(obstacle);
        for (int z = Math.max(0, (int) Math.floor(z0)); z <= Math.min(sizeZ - 1, (int) Math.floor(z1)); z++)
            for (int x = Math.max(0, (int) Math.floor(x0)); x <= Math.min(sizeX - 1, (int) Math.floor(x1)); x++) {
                int cell = z * sizeX + x;
                if (obstacleCells[cell] == null) obstacleCells[cell] = new ArrayList<>();
                obstacleCells[cell].add(obstacle);
            }
    }

    /** Adds a box given in a prop's local frame, rotated about Y by the prop's yaw. */
    private void furnitureBox(double x, double y, double z, double yaw,
                              double x0, double y0, double z0, double x1, double y1, double z1) {
        // These furniture boxes block light by default.
        furnitureBox(x, y, z, yaw, x0, y0, z0, x1, y1, z1, true);
    }

    /**
     * The rotated local box is enclosed by a world-axis-aligned box; occludesLight decides
     * whether it casts shadows.
     */
    private void furnitureBox(double x, double y, double z, double yaw,
                              double x0, double y0, double z0, double x1, double y1, double z1,
                              boolean occludesLight) {
        // The local box centre is rotated by yaw and offset by the prop position, and the
        // enclosing box's half-extents are |cos|·halfX + |sin|·halfZ and the reverse. For example,
        // a 2.3 × 1.05 table top at yaw π/2 swaps to 1.05 × 2.3, while at 45° both half-extents
        // become ≈1.18, which overstates the footprint. Y is offset but never rotated.
        double cosine = Math.cos(yaw), sine = Math.sin(yaw);
        double centerX = (x0 + x1) * .5, centerZ = (z0 + z1) * .5;
        double halfX = (x1 - x0) * .5, halfZ = (z1 - z0) * .5;
        double extentX = Math.abs(cosine) * halfX + Math.abs(sine) * halfZ;
        double extentZ = Math.abs(sine) * halfX + Math.abs(cosine) * halfZ;
        double worldX = x + centerX * cosine + centerZ * sine;
        double worldZ = z - centerX * sine + centerZ * cosine;
        obstacle(worldX - extentX, y + y0, worldZ - extentZ, worldX + extentX,
            y + y1, worldZ + extentZ, occludesLight);
    }

    private void structure(String kind, double x0, double y0, double z0,
                           double x1, double y1, double z1, int material) {
        // Every shape, ramps included, is listed in structures.
        Structure shape = new Structure(kind, x0, y0, z0, x1, y1, z1, material);
        structures.add(shape);
        if (kind.equals("ramp_x")) ramps.add(shape);
        // Every other shape is a plain box obstacle.
        else obstacle(x0, y0, z0, x1, y1, z1);
    }

    private void deck(double x0, double z0, double x1, double z1, double top) {
        // A deck is a 0.18-thick concrete slab whose top surface is at top.
        structure("deck", x0, top - .18, z0, x1, top, z1, CONCRETE);
    }

    private void rail(double x0, double z0, double x1, double z1, double base) {
        structure("rail", x0, base, z0, x1, base + .95, z1, METAL);
    }

    /** Adds a furniture prop scaled to its model height, with collision boxes for known models. */
    private void furniture(String model, double x, double y, double z, float yaw) {
        // The scale is height / 1.65, so unlisted models keep scale 1 and the recliner gets
        // ≈0.851. The collision boxes below are in world units and do not depend on this scale.
        float height = switch (model) {
            case "house_coffee_table" -> .4575f;
            case "house_fringe_lamp" -> 1.964f;
            case "house_recliner" -> 1.404474f;
            case "house_floral_sofa" -> 1.032438f;
            case "house_curtained_window" -> 2.025f;
            default -> 1.65f;
        };
        props.add(new Prop(model, x, y, z, yaw, height / 1.65f));
        switch (model) {
            case "desk" -> {
                furnitureBox(x, y, z, yaw, -1.15, .76, -.525, 1.15, .88, .525);
                for (int ox : new int[]{-1, 1}) for (int oz : new int[]{-1, 1})
                    furnitureBox(x, y, z, yaw, ox * .95 - .04, 0, oz * .4 - .04,
                        ox * .95 + .04, .80, oz * .4 + .04);
            }
            case "chair" -> {
                furnitureBox(x, y, z, yaw, -.325, .42, -.325, .325, .54, .325);
                furnitureBox(x, y, z, yaw, -.325, .515, .23, .325, 1.365, .33);
                for (int ox : new int[]{-1, 1}) for (int oz : new int[]{-1, 1})
                    furnitureBox(x, y, z, yaw, ox * .25 - .035, 0, oz * .25 - .035,
                        ox * .25 + .035, .445, oz * .25 + .035);
            }
            case "table" -> {
                furnitureBox(x, y, z, yaw, -1.15, .76, -.525, 1.15, .88, .525);
                for (int ox : new int[]{-1, 1}) for (int oz : new int[]{-1, 1})
                    furnitureBox(x, y, z, yaw, ox * .95 - .04, 0, oz * .4 - .04,
                        ox * .95 + .04, .80, oz * .4 + .04);
            }
            // The shade box from y 1.4 to 1.964 lets light through, so the lamp's own light is not
            // shadowed by it.
            case "lamp", "house_fringe_lamp" -> { // Base, post, and a shade that lets light through.
                furnitureBox(x, y, z, yaw, -.25, 0, -.25, .25, .12, .25);
                furnitureBox(x, y, z, yaw, -.02, .12, -.02, .02, 1.6, .02);
                furnitureBox(x, y, z, yaw, -.4, 1.4, -.4, .4, 1.964, .4, false);
            }
            // Both model names share one box, 1.1 × 0.8 × 0.65.
            case "flight_case", "crate" -> furnitureBox(x, y, z, yaw, -.55, 0, -.325, .55, .80, .325);
            case "sofa" -> {
                furnitureBox(x, y, z, yaw, -1.05, 0, -.45, 1.05, .60, .45);
                furnitureBox(x, y, z, yaw, -1.05, .50, .30, 1.05, 1.10, .50);
                furnitureBox(x, y, z, yaw, -1.11, .35, -.50, -.89, .95, .50);
                furnitureBox(x, y, z, yaw, .89, .35, -.50, 1.11, .95, .50);
            }
            case "house_floral_sofa" -> { // Base, back, and arms.
                furnitureBox(x, y, z, yaw, -1.31, .065, -.44, 1.31, .60, .465);
                furnitureBox(x, y, z, yaw, -1.25, .53, -.49, 1.25, 1.033, -.13);
                for (int side : new int[]{-1, 1})
                    furnitureBox(x, y, z, yaw, side * 1.22 - .18, .31, -.495,
                        side * 1.22 + .18, .85, .495);
            }
            case "house_recliner" -> { // Seat, back, and arms.
                furnitureBox(x, y, z, yaw, -.405, .20, -.40, .405, .61, .455);
                furnitureBox(x, y, z, yaw, -.395, .50, -.485, .395, 1.405, -.10);
                for (int side : new int[]{-1, 1})
                    furnitureBox(x, y, z, yaw, side * .455 - .085, .02, -.475,
                        side * .455 + .085, .79, .46);
            }
            // The twelve strips split z −0.46 to 0.46. Each strip's half-width comes from the
            // ellipse with semi-axes 0.91 and 0.46 (0.46² = 0.2116), taken at the strip edge
            // nearest the centre, so each strip is at least as wide as the ellipse within it. For
            // example, strip 0 (z −0.46 to −0.383) uses 0.383 and gets half-width ≈0.503.
            case "house_coffee_table" -> { // Elliptical top approximated by 12 strips.
                for (int slat = 0; slat < 12; slat++) {
                    double z0 = -.46 + slat * .92 / 12, z1 = z0 + .92 / 12;
                    double nearest = Math.max(0, Math.max(z0, -z1));
                    double half = .91 * Math.sqrt(Math.max(0, 1 - nearest * nearest / .2116));
                    furnitureBox(x, y, z, yaw, -half, .4025, z0, half, .4575, z1);
                }
                for (int ox : new int[]{-1, 1}) for (int oz : new int[]{-1, 1})
                    furnitureBox(x, y, z, yaw, ox * .66 - .037, 0, oz * .24 - .037,
                        ox * .66 + .037, .40, oz * .24 + .037);
            }
            // Other models get the prop only, with no collision.
            default -> {}
        }
    }

    /**
     * Resets every generated list and the column index, then fills the whole grid with stone, so
     * every space exists only where later calls carve it. Later carving overwrites earlier
     * carving, which makes the call order part of the layout.
     */
    private void generate() {
        Arrays.fill(cells, (byte) STONE);
        edits.clear();
        addedLights.clear();
        lights.clear();
        props.clear();
        obstacles.clear();
        structures.clear();
        ramps.clear();
        Arrays.fill(obstacleCells, null);

        // The house and the Christmas room.
        room(6, 6, 33, 36, 3, CONCRETE, FLOOR);
        room(8, 29, 25, 43, 3, RED, DARK_WOOD);

        // Main rooms.
        room(39, 6, 91, 29, 9, CONCRETE, CONCRETE);
        room(43, 29, 59, 43, 4, GREEN_TILE, TILE);
        room(8, 44, 60, 77, 3, WALL, FLOOR);
        room(64, 42, 91, 77, 4, CONCRETE, CONCRETE);
        room(6, 81, 38, 108, 7, STONE, STONE);
        room(42, 82, 88, 108, 6, TILE, TILE);

        // House partitions and furnishings.
        fill(21, 1, 7, 21, 3, 28, CONCRETE);
        opening(21, 17, 21, 18, 3);
        fill(7, 1, 23, 32, 3, 23, CONCRETE);
        opening(13, 23, 14, 23, 3);
        opening(27, 23, 28, 23, 3);
        fill(7, 1, 14, 20, 3, 14, CONCRETE);
        opening(16, 14, 17, 14, 3);
        fill(12, 1, 15, 12, 3, 22, CONCRETE);
        opening(12, 18, 12, 19, 3);
        fill(22, 1, 15, 32, 3, 15, CONCRETE);
        opening(27, 15, 28, 15, 3);
        fill(25, 1, 24, 25, 3, 32, CONCRETE);
        opening(25, 27, 25, 28, 3);
        fill(26, 1, 30, 32, 3, 30, CONCRETE);
        opening(29, 30, 30, 30, 3);
        furniture("house_floral_sofa", 14.2, 1, 20.5, 1.5707964f);
        furniture("house_coffee_table", 16.2, 1, 20.5, -1.5707964f);
        furniture("house_recliner", 18.6, 1, 21.1, 3.1415927f);
        furniture("house_fringe_lamp", 13.65, 1, 22.4, 0);
        light(13.65, 2.72, 22.4, 1, .60f, .27f, 6);
        fill(16, 2, 23, 18, 3, 23, GLASS);
        furniture("house_curtained_window", 17.0, 1.72, 22.9, 3.1415927f);
        furniture("desk", 9.5, 1, 16.2, 0); furniture("chair", 9.5, 1, 17.7, 3.1415927f);
        furniture("house_floral_sofa", 9.5, 1, 21.3, 3.1415927f);
        furniture("table", 27, 1, 11.2, 0); furniture("chair", 25.4, 1, 11.2, -1.5707964f);
        furniture("chair", 28.6, 1, 11.2, 1.5707964f); furniture("chair", 27, 1, 9.9, 0);
        furniture("chair", 27, 1, 12.5, 3.1415927f); furniture("desk", 9, 1, 8.3, 0);
        furniture("flight_case", 7.8, 1, 12.6, 0);
        furniture("house_fringe_lamp", 31.8, 1, 13.4, 0);
        light(31.8, 2.72, 13.4, 1, .62f, .30f, 7);
        furniture("house_floral_sofa", 30.5, 1, 26.8, -1.5707964f);
        furniture("house_coffee_table", 28.5, 1, 26.8, 1.5707964f);
        furniture("flight_case", 22.8, 1, 25.5, 0); furniture("flight_case", 30.9, 1, 33.8, 1.5707964f);
        fill(33, 2, 10, 33, 3, 12, GLASS);
        furniture("house_curtained_window", 32.9, 1.72, 11.5, -1.5707964f);
        lights.add(new PointLight(16.5, 3.7, 18, 1, .70f, .45f, .22f, 10));
        light(27, 3.7, 11, 1, .65f, .31f, 8); light(28, 3.7, 27, 1, .56f, .25f, 8);
        light(16.5, 3.7, 10.5, 1, .64f, .35f, 8);

        // Kitchen appliances.
        props.add(new Prop("scene_fridge", 23, 1, 7.5, 3.1415927f, 1));
        obstacle(22.55, 1, 7.15, 23.45, 2.80, 7.85);
        props.add(new Prop("scene_sideboard", 30.5, 1, 7.6, 3.1415927f, 1));
        obstacle(29.70, 1, 7.275, 31.30, 1.90, 7.925);
        props.add(new Prop("human_sculpture", 10.5, 1, 26.5, 0.8f, 1));
        // The Christmas room.
        opening(14, 28, 15, 30, 3);
        obstacle(17.25, 1, 37.25, 17.75, 2.2, 37.75);
        light(17.5, 3.4, 35.5, 1, .17f, .05f, 8);
        light(12, 3.7, 40, 1, .50f, .22f, 7);
        props.add(new Prop("christmas_tree", 17.5, 1, 37.5, 0, 1));
        props.add(new Prop("archibald", 19.7, 1, 37.2, -.6f, 1));
        furniture("sofa", 10.3, 1, 34.2, -1.5707964f);
        furniture("lamp", 10.2, 1, 41.3, 0);
        furniture("table", 22.6, 1, 39.5, 1.5707964f);
        furniture("chair", 22.6, 1, 37.8, 0);

        // A concrete floor strip under the street at x 41–89, z 17–22.
        for (int x = 41; x <= 89; x++) for (int z = 17; z <= 22; z++) raw(x, 0, z, CONCRETE);

        // The indoor street: storefront rooms on both sides.
        for (int x = 45; x <= 81; x += 12) {
            room(x, 11, x + 9, 15, 3, CONCRETE, WOOD);
            opening(x + 3, 15, x + 5, 15, 3);

            room(x, 25, x + 9, 28, 3, CONCRETE, WOOD);

            // Remove the room ceilings where the street soffits cover them.
            fill(x, 4, 11, x + 9, 4, 15, AIR);
            fill(x, 4, 25, x + 9, 4, 28, AIR);
            structure("street_soffit", x, 4.02, 11, x + 10.0, 4.10, 16, 40);
            structure("street_soffit", x, 4.02, 25, x + 10.0, 4.10, 29, 40);

            // A low sill box along each north storefront front.
            obstacle(x - .025, 1, 16.09, x + 9.025, 1.13, 16.265);
            // Only the three gaps between storefronts get these boxes; x = 81 has no gap beyond
            // it. sideX is +1 on the north side (z 16.10) and −1 on the south side (24.90), which
            // mirrors the offsets so both boxes sit on the storefront side of the line.
            if (x < 81) for (double z : new double[]{16.10, 24.90}) {
                double sideX = z < 20 ? 1 : -1;
                obstacle(x + 9.4, 1, z - sideX * .02 - .08, x + 11.6, 2.22,
                    z - sideX * .02 + .08);
                obstacle(x + 9.675, 1, z - sideX * .36 - .31, x + 11.325, 1.93,
                    z - sideX * .36 + .31);
            }
            light(x + 4, 3.7, 11, 1, .62f, .32f, 8);
        }
        // Ten columns of fixtures (x 43–88) by three rows (z 16, 20, 24) give 30 dim wide-radius
        // fixtures at the top of the street.
        for (int x = 43; x <= 89; x += 5) for (int z = 16; z <= 24; z += 4)
            fluorescent(x, 10, z, 0.42f, 18);

        // The sidewalk slabs are 0.97 deep and 0.11 high, and a curb box runs along z 17 on the
        // north side and z 23 on the south.
        for (double z : new double[]{16.5, 23.5}) {
            // Sidewalk and curb.
            obstacle(41, 1, z - .485, 91, 1.11, z + .485);
            double x = z < 20 ? 17 : 23;
            obstacle(41, 1, x - .07, 90.98, 1.13, x + .07);
        }

        // The changing-room stalls are three green-tile partitions, each with a white tile cell
        // behind it.
        for (int z = 32; z <= 39; z += 3) {
            fill(44, 1, z, 48, 3, z, GREEN_TILE);
            raw(45, 1, z + 1, TILE);
        }
        fill(56, 1, 32, 58, 1, 40, TILE);
        for (int z = 33; z <= 39; z += 3) raw(57, 2, z, METAL);
        fluorescent(50, 5, 33); fluorescent(50, 5, 39);
        // Each grid point gets a pillar plus a five-cell wall offset by 3 in both X and Z;
        // sketchfabPartitions later replaces three of each with props.
        for (int x = 18; x <= 48; x += 10) for (int z = 49; z <= 70; z += 10) {
            fill(x, 1, z, x, 3, z, WALL);
            fill(x + 3, 1, z + 3, x + 7, 3, z + 3, WALL);
        }
        fill(10, 1, 59, 15, 3, 59, WALL);
        fill(34, 1, 61, 34, 3, 72, WALL); opening(34, 66, 34, 69, 3);
        fill(15, 1, 45, 15, 3, 50, WALL);
        fill(9, 1, 54, 25, 3, 54, WALL); opening(13, 54, 14, 54, 3);
        fill(9, 1, 64, 23, 3, 64, WALL); opening(20, 64, 21, 64, 3);
        fill(40, 1, 45, 40, 3, 63, WALL); opening(40, 56, 40, 57, 3);

        fill(39, 1, 72, 58, 3, 72, WALL); opening(50, 72, 51, 72, 3);
        // Clears x 36–59, z 60–76 back to air after the walls above, leaving open space for the
        // column pairs that follow.
        fill(36, 1, 60, 59, 3, 76, AIR);
        for (int x : new int[]{39, 47, 55}) for (int z : new int[]{62, 69}) fill(x, 1, z, x + 1, 3, z + 1, WALL);

        // The research station, naval junction and tropical room are re-laid after the grid walls,
        // so their shells win over anything placed there earlier.
        room(8, 44, 25, 54, 3, WALL, FLOOR);
        hall(13, 55, 14, 60, 3, WALL, FLOOR);
        room(8, 60, 21, 65, 3, WALL, FLOOR);
        hall(13, 65, 14, 71, 3, WALL, FLOOR);
        room(8, 71, 20, 77, 3, WALL, FLOOR);
        opening(13, 54, 14, 61, 3); opening(13, 64, 14, 72, 3);
        opening(25, 48, 25, 49, 3); opening(20, 74, 21, 75, 3);
        for (int x = 33; x < 58; x += 10) for (int z = 48; z < 76; z += 9)
            fluorescent(x, 4, z);
        fluorescent(13, 4, 48);
        fluorescent(20, 4, 50);
        props.add(new Prop("scene_opening_arch", 14, 1, 54, 0, 1));
        props.add(new Prop("scene_opening_arch", 25, 1, 49, 1.5707964f, 1));
        // The meter and CRT sit at 1.77, on top of the 0.77 table tops.
        laboratoryTable(11, 46, 0); props.add(new Prop("scene_lab_meter", 11, 1.77, 46, 0, 1));
        furniture("flight_case", 9.65, 1, 47.2, 0); furniture("flight_case", 9.65, 1, 48.1, 0);
        fluorescent(10, 4, 46); fluorescent(17, 4, 46);
        laboratoryTable(17.6, 46, 0); props.add(new Prop("crt", 17.6, 1.77, 46, 3.1415927f, .68f));
        laboratoryTable(23.1, 51.5, 1.5707964f); props.add(new Prop("scene_lab_meter", 23.1, 1.77, 51.5, 1.5707964f, 1));
        furniture("flight_case", 9.7, 1, 51.7, 0); furniture("flight_case", 9.7, 1.8, 51.7, 0);
        furniture("flight_case", 11.1, 1, 52.6, 0);
        props.add(new Prop("ship_wheel", 20.96, 2.3, 62.5, 1.5707964f, .90f));
        furniture("lamp", 19.8, 1, 63.7, 0);
        light(19.8, 2.7, 63.7, 1, .49f, .24f, 6);
        props.add(new Prop("scene_naval_rug", 18.2, 1.015, 62.7, 0, 1));
        props.add(new Prop("scene_vertical_sale_sign", 14.985, 2.2, 68.0, 1.5707964f, 1));
        fluorescent(13, 4, 68);
        props.add(new Prop("scene_peeling_wallpaper", 13.012, 2.1, 69.5, -1.5707964f, 1));
        props.add(new Prop("scene_floor_leaves", 13.8, 1.015, 68.4, 0, 1));
        furniture("sofa", 12.8, 1, 68.9, -1.5707964f);
        props.add(new Prop("scene_tropical_room", 14.5, 1, 74.5, 0, 1));
        light(15, 3.7, 75, .51f, .75f, 1, 6);

        // The furniture store's inner room, with a door on three of its sides.
        room(64, 53, 81, 64, 3, WALL, FLOOR);
        opening(70, 53, 71, 53, 3); opening(75, 64, 76, 64, 3); opening(81, 59, 81, 60, 3);
        props.add(new Prop("scene_sale_wall_rails", 67, 1, 63.982, 0, 1));
        for (int x = 69; x <= 83; x += 7) {
            for (int z : new int[]{49, 66}) {
                furniture("table", x, 1, z, 0);
                furniture("chair", x - 1.7, 1, z, -1.5707964f);
                furniture("sofa", x, 1, z + 3.2, 0);
                furniture("flight_case", x + 2.2, 1, z + 3.1, 0);
            }
        }
        fluorescent(67, 5, 46); fluorescent(86, 5, 73);
        // Industrial ceiling bays: two side beams and five cross members each.
        for (double x : new double[]{73, 85}) for (double z : new double[]{47.5, 71.5}) {
            props.add(new Prop("industrial_ceiling_bay", x, 4.45, z, 0, 0.3151515f));
            for (double side : new double[]{-3.65, 3.65})
                obstacle(x + side - .08, 4.45, z - 4, x + side + .08, 4.73, z + 4);
            for (double transverse : new double[]{-3.8, -1.9, 0, 1.9, 3.8})
                obstacle(x - 3.725, 4.71, z + transverse - .07, x + 3.725, 4.97,
                    z + transverse + .07);
        }
        light(88, 4.6, 63, 1, .14f, .06f, 9);
        props.add(new Prop("human_sculpture", 66.5, 1, 67.5, 1.5f, 1));
        fill(65, 0, 54, 90, 0, 63, FLOOR);
        fluorescent(68, 4, 55);
        fluorescent(74, 4, 60); fluorescent(79, 4, 56);
        // The four sale signs use widths 1.44, 1.13, 0.66 and 0.43 along z 58.5.
        saleSign("sign_1", 68, 58.5, 1.44f); saleSign("sign_2", 71.47, 58.5, 1.13f);
        saleSign("sign_3", 74.73, 58.5, 0.66f);
        fill(77, 1, 55, 77, 3, 61, WALL); opening(77, 61, 77, 61, 3);
        saleSign("sign_4", 78.1, 58.5, .43f);
        props.add(new Prop("human_sculpture", 78.4, 1, 60.5, 1.57f, .85f));

        furniture("desk", 83.5, 1, 44.5, 0); props.add(new Prop("tv", 83.5, 1.88, 44.5, 3.14f, .72f));
        props.add(new Prop("research_notes", 82.8, 1.89, 44.5, 0, 1));
        furniture("chair", 83.5, 1, 46, 3.1415927f); furniture("flight_case", 80.8, 1, 44.5, 0);
        furniture("flight_case", 80.8, 1.8, 44.5, 0); props.add(new Prop("ship_wheel", 84.2, 2, 72.5, 0, .9f));
        // Eight 0.4-deep steps rising 0.2 each, with tops from 1.2 to 2.6. The last top matches
        // the mezzanine slab below, which spans 2.45–2.6.
        for (int i = 0; i < 8; i++) {
            double x = 66 + i * .4, top = 1 + (i + 1) * .20;
            obstacle(x, 1, 44.1, x + .40, top, 45.9);
            props.add(new Prop("scene_stair_step", x + .2, top, 45, 0, 1));
        }
        obstacle(69.2, 2.45, 44.1, 72.0, 2.6, 46.3);
        props.add(new Prop("scene_mezzanine", 70.6, 2.6, 45.2, 0, 1));
        // Mezzanine railings on the two long sides and the far end.
        obstacle(69.2, 2.6, 44.06, 72.04, 3.55, 44.14);
        obstacle(69.2, 2.6, 46.26, 72.04, 3.55, 46.34);
        obstacle(71.96, 2.6, 44.10, 72.04, 3.55, 46.30);
        props.add(new Prop("scene_mezzanine_rail", 70.6, 2.6, 44.1, 0, 1));
        props.add(new Prop("scene_mezzanine_rail", 70.6, 2.6, 46.3, 0, 1));
        props.add(new Prop("scene_mezzanine_rail", 72, 2.6, 45.2, 1.5707964f, 1));

        // Service caverns: stone ceiling slab and piers.
        fill(6, 8, 81, 38, 8, 108, STONE);
        fill(16, 1, 88, 18, 7, 91, STONE);
        fill(26, 1, 96, 28, 7, 99, STONE);
        fill(31, 1, 84, 33, 7, 86, STONE);
        cavernClearance();
        light(15, 4, 86, .40f, .55f, 1, 10);
        light(22, 4, 97, .65f, .72f, 1, 12);
        light(33, 4, 104, 1, .42f, .13f, 9);
        // Pool water fills the floor layer, and since water is not solid, waterSurface reports a
        // surface at 1.
        fill(47, 0, 87, 68, 0, 103, WATER);
        fill(73, 0, 88, 83, 0, 102, WATER);
        // Tile walkways are written after the water so they cross the pools.
        fill(47, 0, 94, 83, 0, 96, TILE);
        fill(58, 0, 84, 60, 0, 105, TILE);
        for (int x = 48; x <= 80; x += 8) fill(x, 1, 86, x + 1, 6, 87, TILE);
        for (int x = 47; x <= 80; x += 11) fluorescent(x, 7, 99);
        light(65, 5, 89, .52f, .82f, 1, 17); light(77, 5, 103, .48f, .80f, 1, 14);
        // Two patio sets, each with a table top, a post and a chair on both sides. The chair boxes
        // cover only the seat and back.
        for (double z : new double[]{90.5, 100.5}) {
            props.add(new Prop("scene_patio_table", 70.5, 1, z, 0, 1));
            obstacle(69.95, 1.69, z - .55, 71.05, 1.74, z + .55);
            obstacle(70.42, 1, z - .08, 70.58, 1.7, z + .08);
            for (int side : new int[]{-1, 1}) {
                double zc = z + side * 1.15;
                props.add(new Prop("scene_patio_chair", 70.5, 1, zc,
                    side < 0 ? 0 : 3.1415927f, 1));
                obstacle(70.25, 1.4, zc - .25, 70.75, 1.46, zc + .25);
                double backZ = zc + side * .23;
                obstacle(70.25, 1.44, backZ - .025, 70.75, 1.90, backZ + .025);
            }
        }
        props.add(new Prop("scene_pool_ladder", 69, 1, 92, 0, 1));
        // Two thin rails for the pool ladder.
        for (double z : new double[]{91.71, 92.29}) obstacle(69.299, 1, z - .031, 69.361, 1.56, z + .031);
        for (double[] plant : new double[][]{{44.8, 85.2}, {86.3, 104.3}}) {
            props.add(new Prop("scene_pool_plant", plant[0], 1, plant[1], 0, 1));
            obstacle(plant[0] - .28, 1, plant[1] - .28, plant[0] + .28, 1.55, plant[1] + .28);
        }
        for (double z : new double[]{89, 96, 103}) {
            props.add(new Prop("scene_pool_curtain", 87.78, 1.08, z, -1.5707964f, 1));
            props.add(new Prop("scene_pool_sconce", 87.86, 4.6, z - 2.1, -1.5707964f, 1));
            light(86.7, 4.5, z - 2.1, 1, .77f, .46f, 8);
        }
        props.add(new Prop("scene_pool_door", 76, 1, 83, 0, 1));

        // Each connecting hall is followed by an opening one cell longer at both ends. That cuts
        // through the walls of the rooms the hall joins; for example, hall x 32–40 gets opening x
        // 31–41.
        hall(32, 18, 40, 19, 3, CONCRETE, WOOD);
        opening(31, 18, 41, 19, 3);
        hall(51, 27, 52, 31, 3, GREEN_TILE, TILE);
        opening(51, 26, 52, 32, 3);
        hall(27, 34, 28, 46, 3, WALL, FLOOR);
        opening(27, 33, 28, 47, 3);
        hall(51, 41, 52, 46, 3, WALL, FLOOR);
        opening(51, 40, 52, 47, 3);
        hall(58, 56, 63, 57, 3, WALL, FLOOR);
        opening(57, 56, 65, 57, 3);
        hall(22, 75, 23, 84, 3, STONE, STONE);
        opening(22, 74, 23, 85, 3); opening(20, 74, 23, 75, 3);
        hall(50, 75, 51, 85, 3, TILE, TILE);
        opening(50, 74, 51, 86, 3);
        hall(75, 75, 76, 85, 3, CONCRETE, TILE);
        opening(75, 74, 76, 86, 3);
        hall(36, 95, 44, 96, 3, STONE, STONE);
        opening(35, 95, 45, 96, 3);
        // The maintenance ducts have height 1, so the interior is only y 1 with the ceiling at y
        // 2.
        hall(31, 34, 35, 38, 1, METAL, METAL);
        opening(30, 34, 31, 35, 1);
        hall(33, 37, 36, 46, 1, METAL, METAL);
        opening(33, 36, 35, 47, 1);
        light(34.5, 1.6, 40, 1, .13f, .04f, 5);
        props.add(new Prop("generator", 85.5, 1.5, 70.5, 0, 1));
        fill(85, 1, 69, 86, 2, 69, METAL); raw(85, 2, 69, RED);

        // The larger areas are built after the main rooms, so their carving overrides what lies in
        // their footprint.
        furnitureAbyss();
        loopRoom();
        storageExpanse();
        sunkenLounge();
        sketchfabPartitions();
        staticIntersection();
        retailGallery();
        // Marks all 8 × 9 chunks dirty so the whole map rebuilds.
        for (int z = 0; z < 9; z++) for (int x = 0; x < 8; x++) markChunk(x, z);
        revision++;
        occlusionRevision++;
    }
    /**
     * Collision for the service caverns: three tapered stone piers and a boxed approximation
     * of the uneven ceiling. Neither occludes light.
     */
    private void cavernClearance() {
        // Each pier is stacked from 14 bands that swell toward the floor.
        for (double[] column : new double[][]{{17.5, 90.0, 1.6, 2.1}, {27.5, 98.0, 1.6, 2.1}, {32.5, 85.5, 1.6, 1.6}}) {
            // Each pier is [x, z, half-width X, half-width Z] split into 14 bands of ≈0.418 from y
            // 1 to 6.85. The swell is 1.13 + 0.16·e^(−band/2): 1.29 at band 0, giving a half-width
            // of ≈2.06 for the first pier, and ≈1.13 by band 13.
            for (int band = 0; band < 14; band++) {
                double lower = 1.0 + 5.85 * band / 14.0;
                double upper = 1.0 + 5.85 * (band + 1) / 14.0;
                double swell = 1.13 + 0.16 * Math.exp(-band * 0.5);
                double halfX = column[2] * swell;
                double halfZ = column[3] * swell;
                obstacle(column[0] - halfX, lower, column[1] - halfZ,
                    column[0] + halfX, upper, column[1] + halfZ, false);
            }
        }
        // Each ceiling cell reaches down to its lowest corner.
        for (int iz = 0; iz < 40; iz++) for (int ix = 0; ix < 48; ix++) {
            // A 48 × 40 grid of cells about 0.65 square over x 7–38, z 82–108, 1920 boxes in all.
            // Each box runs from the lowest of its four corner heights up to 8, so the collision
            // never lies above the curved surface at any corner.
            double minX = 7.0 + 31.0 * ix / 48, maxX = 7.0 + 31.0 * (ix + 1) / 48;
            double minZ = 82.0 + 26.0 * iz / 40, maxZ = 82.0 + 26.0 * (iz + 1) / 40;
            double lowest = Math.min(Math.min(cavernCeilingY(minX, minZ), cavernCeilingY(maxX, minZ)),
                Math.min(cavernCeilingY(minX, maxZ), cavernCeilingY(maxX, maxZ)));
            obstacle(minX, lowest, minZ, maxX, 8.0, maxZ, false);
        }
    }

    private static double cavernCeilingY(double x, double z) {
        // The bowl term is 0.30·cos((x − 22.5)/15.5·π/2): it peaks at x 22.5 and falls to 0 at x 7
        // and 38, so within the cavern it stays between 0 and 0.30. With the three ripples of
        // total amplitude 0.48, heights stay between 6.00 and 7.26.
        return 6.48 + 0.23 * Math.sin(x * 0.47 + z * 0.22)
            + 0.17 * Math.sin(z * 0.78 - x * 0.31)
            + 0.08 * Math.sin(x * 1.62 + Math.sin(z * 0.70))
            + 0.30 * Math.cos((x - 22.5) / 15.5 * Math.PI / 2.0);
    }

    /** The retail gallery and the empty food court. */
    private void retailGallery() {
        // The room's ceiling is at y 5, which is where the recessed props and LIGHT cells below
        // are placed.
        room(42, 114, 124, 140, 4, CONCRETE, TILE);
        hall(59, 107, 61, 117, 3, CONCRETE, TILE);
        opening(59, 106, 61, 119, 3);
        hall(114, 107, 116, 117, 3, CONCRETE, TILE);
        opening(114, 106, 116, 119, 3);
        // Six storefronts, each a prop plus a 6-wide, 0.48-deep box, with a recessed light in
        // front of each.
        for (int x : new int[]{49, 73, 85, 97, 109, 121}) {
            props.add(new Prop("arcade_storefront", x, 1, 116, 0, 2.1212122f));
            obstacle(x - 3.0, 1, 115.76, x + 3.0, 4.5, 116.24);
            props.add(new Prop("scene_recessed_light", x, 4.965, 121, 0, 1));
            light(x, 4.7, 121, 1, .85f, .58f, 9);
        }
        structure("soffit", 43, 4.64, 116.3, 124, 4.92, 117, CONCRETE);
        for (int x : new int[]{49, 61, 73}) {
            props.add(new Prop("arcade_banquette", x, 1, 136, 0, 0.8303031f));
            obstacle(x - 1.55, 1, 135.55, x + 1.55, 2.37, 136.45);
            props.add(new Prop("scene_foodcourt_table", x, 1, 133.95, 0, 1));
            obstacle(x - 1.0, 1, 133.30, x + 1.0, 1.81, 134.60);
            for (int side : new int[]{-1, 1}) {
                props.add(new Prop("scene_foodcourt_chair", x + side * 1.35, 1, 133.95,
                    (float) (-side * Math.PI / 2), 1));
                obstacle(x + side * 1.35 - .27, 1, 133.68, x + side * 1.35 + .27, 1.93, 134.22);
            }
            props.add(new Prop("scene_recessed_light", x, 4.965, 131, 0, 1));
            light(x, 4.7, 131, 1, .84f, .61f, 9);
        }
        for (int x : new int[]{55, 79, 103}) {
            structure("column", x - .27, 1, 126.73, x + .27, 4.95, 127.27, CONCRETE);
            structure("plinth", x - .4, 1, 126.6, x + .4, 1.17, 127.4, CONCRETE);
        }
        // Five columns (x 46–78) by three rows (z 121–137) of ceiling LIGHT cells, each with a
        // lamp centred under it.
        for (int x = 46; x <= 78; x += 8) for (int z = 121; z <= 137; z += 8) {
            raw(x, 5, z, LIGHT); light(x + .5, 4.88, z + .5, 1, .93f, .78f, 11);
        }
        for (int x : new int[]{91, 115}) {
            props.add(new Prop("scene_pool_plant", x, 1, 135, 0, 1));
            obstacle(x - .35, 1, 134.65, x + .35, 1.80, 135.35);
            props.add(new Prop("scene_recessed_light", x, 4.965, 132, 0, 1));
            light(x, 4.7, 132, 1, .82f, .58f, 9);
        }
        light(60, 3.6, 111, 1, .86f, .66f, 6);
        light(115, 3.6, 111, 1, .83f, .60f, 6);
    }

    /** Replaces voxel partitions with wall panels and columns from the architecture set. */
    private void sketchfabPartitions() {
        // Clears the five-cell wall runs at z 52 (x 31–35, 41–45 and 51–55) that generate laid
        // down, and puts wall-panel props in their place.
        String[] walls = {"sketchfab_wall_fine", "sketchfab_wall_striped", "sketchfab_wall_motif"};
        for (int i = 0; i < walls.length; i++) {
            int x = 31 + i * 10;
            fill(x, 1, 52, x + 4, 3, 52, AIR);
            architecture(walls[i], x + 2.5, 1, 52.5);
        }
        // The single pillar cells at z 49 are replaced by column props in the same way.
        for (int x : new int[]{28, 38, 48}) {
            fill(x, 1, 49, x, 3, 49, AIR);
            architecture("sketchfab_column", x + .5, 1, 49.5);
        }
    }

    private void architecture(String model, double x, double y, double z) {
        props.add(new Prop(model, x, y, z, 0, 1.8181819f));
        // Each bounds entry is a local box [minX, minY, minZ, maxX, maxY, maxZ] offset by the
        // model position.
        for (double[] b : SketchfabArchitecture.bounds(model))
            obstacle(x + b[0], y + b[1], z + b[2], x + b[3], y + b[4], z + b[5]);
    }

    private void staticIntersection() {
        // A backdrop, a pallet and a ball; each prop gets its own boxes, and the backdrop gets
        // three.
        props.add(new Prop("scene_static_intersection", 31.5, 1, 71.94, 0, 1));
        obstacle(31, 1, 71.85, 34, 2.65, 72);
        obstacle(32.92, 1, 71.03, 33.72, 1.20, 71.91);
        obstacle(31.98, 1, 71.34, 32.72, 1.08, 71.88);
        props.add(new Prop("scene_static_pallet", 31.1, 1, 70.15, 0, 1));
        obstacle(30.5, 1, 69.75, 31.7, 1.145, 70.55);
        props.add(new Prop("scene_static_ball", 32.5, 0.975, 70.1, 0.35f, 1));
        obstacle(32.385, 1, 69.985, 32.615, 1.09, 70.215);
    }

    /** The loop room: a raised floor with a pit, an entry stair, a ramp and a return stair. */
    private void loopRoom() {
        room(63, 30, 91, 41, 7, WALL, FLOOR);
        // Raises the floor to a walking surface at y 3, because y 1–2 become solid floor.
        fill(64, 1, 31, 90, 2, 40, FLOOR);

        // Pit with steps back up to the raised floor.
        fill(77, 1, 35, 79, 2, 37, AIR);
        for (int i = 0; i < 10; i++) {
            double z = 37.3 - (i + 1) * 0.23;
            double top = 1.0 + (i + 1) * 0.2;
            structure("pit_exit_step", 77, 1.0, z, 77.95, top, z + 0.23, FLOOR);
        }
        furniture("chair", 78.3, 1, 36.5, 0.3f);

        // Entry stair from the south.
        fill(65, 1, 38, 67, 5, 42, AIR);
        opening(65, 41, 67, 43, 5);
        for (int i = 0; i < 20; i++) {
            double z = 42.0 - (i + 1) * 0.2;
            double top = 1.0 + (i + 1) * 0.1;
            structure("loop_entry_step", 65, 1, z, 68, top, z + 0.2, FLOOR);
        }
        // Ramp up to the high landing.
        structure("ramp_x", 79, 3, 32.05, 90, 5, 34.55, FLOOR);
        structure("deck", 90, 4.82, 32.0, 94.9, 5.0, 34.6, FLOOR);
        fill(92, 3, 31, 96, 7, 41, WALL);
        fill(92, 2, 31, 96, 2, 41, FLOOR);

        // Stairwell descending from the high landing back to the raised floor.
        fill(91, 5, 32, 95, 7, 35, AIR);
        fill(92, 3, 35, 95, 7, 40, AIR);
        fill(91, 3, 39, 95, 5, 40, AIR);
        fill(91, 2, 39, 95, 2, 40, FLOOR);
        fill(92, 8, 31, 96, 8, 41, CEILING);
        // Twenty 0.1-thick slabs step down 0.1 each, from top 4.9 at z 35 to top 3.0 at z 38.8,
        // reaching the landing whose floor layer is y 2.
        for (int i = 0; i < 20; i++) {
            double z = 35.0 + i * 0.2;
            double top = 5.0 - (i + 1) * 0.1;
            structure("loop_return_step", 93, top - 0.1, z, 94.8, top, z + 0.2, FLOOR);
        }
        props.add(new Prop("scene_loop_high_door", 91.05, 5.0, 33.3, 1.5707964f, 1));
        props.add(new Prop("scene_loop_high_door", 91.05, 3.0, 39.9, 1.5707964f, 1));
        props.add(new Prop("scene_purple_throne", 70.4, 3, 35.5, 3.4415927f, 1));
        obstacle(69.91, 3, 35.03, 70.89, 4.75, 35.97);

        // Ten two-cell fixtures in the loop room's ceiling at y 8.
        for (int x : new int[]{66, 72, 78, 84, 88}) for (int z : new int[]{32, 38})
            fluorescent(x, 8, z);
        light(93.5, 7.65, 33.5, 1, .87f, .57f, 8);
        light(94, 6.4, 38, 1, .84f, .52f, 7);
        props.add(new Prop("scene_loop_stop", 65, 3, 34, 1.5707964f, 1));
    }

    /** A large storage hall with furniture piles under a fluorescent grid. */
    private void storageExpanse() {
        // A five-high hall with a 4 × 5 grid of fixtures, two furniture piles each modelled as a
        // wide base box under a narrower upper box, and a stacked sofa and cabinets.
        room(97, 7, 125, 40, 5, WALL, FLOOR);
        hall(90, 19, 99, 20, 3, CONCRETE, CONCRETE);
        opening(89, 19, 100, 20, 3);
        hall(111, 39, 112, 46, 3, WALL, FLOOR);
        opening(111, 38, 112, 47, 3);
        for (int x : new int[]{101, 107, 113, 119}) for (int z : new int[]{11, 18, 25, 33, 37})
            fluorescent(x, 6, z);
        for (double[] pile : new double[][]{{107, 1.0, 15}, {117, 1.0, 28}}) {
            props.add(new Prop("scene_furniture_pile", pile[0], pile[1], pile[2], 0, 1));
            obstacle(pile[0] - 2.0, pile[1], pile[2] - 1.2, pile[0] + 1.8, pile[1] + 1.35,
                pile[2] + 1.7);
            obstacle(pile[0] - 1.6, pile[1] + 1.35, pile[2] - 0.85, pile[0] + 1.45,
                pile[1] + 3.45, pile[2] + 1.15);
        }
        furniture("sofa", 103, 1, 31.5, 0); furniture("sofa", 107, 1, 31.5, 0);
        furniture("sofa", 105, 2.05, 34, 0);
        props.add(new Prop("scene_storage_cabinet", 103.5, 1, 34, 0, 1));
        props.add(new Prop("scene_storage_cabinet", 106.5, 1, 34, 0, 1));
        obstacle(102.5, 1, 33.2, 104.5, 2.1, 34.8);
        obstacle(105.5, 1, 33.2, 107.5, 2.1, 34.8);
        props.add(new Prop("scene_storage_cabinet", 120.5, 1, 11, 0, 1));
        obstacle(119.5, 1, 10.2, 121.5, 2.1, 11.8);
    }

    /** A tiled lounge with a sunken floor, soffits, curtains and patio seating. */
    private void sunkenLounge() {
        // The lounge room plus its entry hall from the west.
        room(106, 85, 122, 109, 3, CONCRETE, TILE);
        hall(87, 106, 108, 107, 3, CONCRETE, TILE);
        opening(86, 106, 109, 107, 3);
        for (double x : new double[]{92, 99, 104}) {
            props.add(new Prop("scene_recessed_light", x, 3.985, 106.6, 0, 1));
            light(x, 3.88, 106.6, 1, .83f, .60f, 7);
        }
        // Removes the floor cells so the structure boxes define the walking surface: 0.6 inside
        // the sunken area and a 0.6-wide rim at 0.8, below the surrounding floor top of 1.0.
        fill(109, 0, 91, 116, 0, 102, AIR);
        structure("lounge_floor", 109, 0, 91, 117, 0.6, 103, TILE);
        structure("lounge_step", 109, 0.6, 91, 109.6, 0.8, 103, TILE);
        structure("lounge_step", 116.4, 0.6, 91, 117, 0.8, 103, TILE);
        structure("lounge_step", 109.6, 0.6, 91, 116.4, 0.8, 91.6, TILE);
        structure("lounge_step", 109.6, 0.6, 102.4, 116.4, 0.8, 103, TILE);
        // Four soffits ring the ceiling edge just under the ceiling at y 4.
        structure("lounge_soffit", 107, 3.72, 86, 108.1, 4.0, 109, 19);
        structure("lounge_soffit", 120.9, 3.72, 86, 122, 4.0, 109, 19);
        structure("lounge_soffit", 108.1, 3.72, 86, 120.9, 4.0, 87.1, 19);
        structure("lounge_soffit", 108.1, 3.72, 107.9, 120.9, 4.0, 109, 19);
        for (double z : new double[]{88.5, 92.5, 96.5, 100.5, 105.5}) {
            props.add(new Prop("scene_lounge_curtain", 121.78, 1.025, z, -1.5707964f, 1));
            for (double shaftX : new double[]{107.6, 121.4}) {
                props.add(new Prop("scene_recessed_light", shaftX, 3.708, z, 0, 1));
                light(shaftX, 3.61, z, 1, .86f, .64f, 6.8f);
            }
            props.add(new Prop("scene_lounge_spout", 107.025, 2.08, z, 1.5707964f, 1));
        }
        // Recessed lights along both short ends of the room.
        for (double shaftX : new double[]{111, 115, 119}) for (double z : new double[]{86.6, 108.4}) {
            props.add(new Prop("scene_recessed_light", shaftX, 3.708, z, 0, 1));
            light(shaftX, 3.61, z, 1, .86f, .64f, 6.8f);
        }
        structure("lounge_shelf", 107, 1, 89, 107.58, 1.75, 101, TILE);
        structure("lounge_shelf_cap", 107, 1.75, 89, 107.64, 1.80, 101, 19);
        for (double z : new double[]{90.0, 99.0, 105.5}) {
            props.add(new Prop("scene_patio_table", 119.6, 1, z, 0, 1));
            obstacle(119.05, 1.69, z - 0.55, 120.15, 1.742, z + 0.55);
            obstacle(119.52, 1, z - 0.08, 119.68, 1.7, z + 0.08);
            // A chair on each side of the table, facing it.
            for (int side : new int[]{-1, 1}) {
                double zc = z + side * 1.15;
                // A chair at side −1 is turned by π so it faces the table like the one opposite.
                double yaw = side < 0 ? Math.PI : 0;
                props.add(new Prop("scene_lounge_chair", 119.6, 1, zc, (float) yaw, 1));
                // Seat, back, and four legs.
                furnitureBox(119.6, 1, zc, yaw, -.26, .40, -.25, .26, .46, .25);
                furnitureBox(119.6, 1, zc, yaw, -.28, .44, .20, .28, .94, .35);
                for (int ox : new int[]{-1, 1}) for (int oz : new int[]{-1, 1})
                    furnitureBox(119.6, 1, zc, yaw, ox * .235 - .03, 0, oz * .24 - .03,
                        ox * .235 + .03, .42, oz * .24 + .03);
            }
        }
        for (double z : new double[]{87.2, 94.6, 103.0, 107.8}) {
            props.add(new Prop("scene_pool_plant", 121, 1, z, 0, 1));
            obstacle(120.72, 1, z - .28, 121.28, 1.55, z + .28);
        }
        props.add(new Prop("scene_pool_door", 107.1, 1, 107, 1.5707964f, 1));
    }

    /** A tall atrium of stacked decks joined by alternating stairs, with a side stairwell. */
    private void furnitureAbyss() {
        // The atrium has its ceiling at y 22. The side stairwell room at x 93–97 rises to y 14.
        room(97, 44, 125, 77, 21, CONCRETE, CONCRETE);
        room(93, 46, 97, 70, 13, CONCRETE, CONCRETE);

        // Four deck levels with tops at 5, 9, 13 and 17. Levels 5 and 13 leave a stair hole at x
        // 99.1–100.9, z 49–57 on the west and have a crossbar at z 60–62. Levels 9 and 17 leave a
        // hole at x 121.3–123.1, z 62–70 on the east and have a spine along x 111–113. This
        // alternation lets each flight climb through the level above.
        for (double topY : new double[]{5.0, 9.0, 13.0, 17.0}) {
            boolean west = topY == 5 || topY == 13;
            if (west) {
                deck(98, 47, 99.1, 74, topY);
                deck(100.9, 47, 104, 74, topY);
                deck(99.1, 47, 100.9, 49, topY);
                deck(99.1, 57, 100.9, 74, topY);
            } else {
                deck(98, 47, 104, 74, topY);
            }
            deck(104, 47, 121, 52, topY);
            deck(104, 69, 121, 74, topY);
            if (!west) {
                deck(121, 47, 121.3, 74, topY);
                deck(123.1, 47, 124, 74, topY);
                deck(121.3, 47, 123.1, 62, topY);
                deck(121.3, 70, 123.1, 74, topY);
            } else {
                deck(121, 47, 124, 74, topY);
            }
            if (west) deck(104, 60, 121, 62, topY);
            else deck(111, 52, 113, 69, topY);
            // Three thin partitions stand at each end of every deck level.
            for (double x : new double[]{106, 112, 118}) {
                structure("partition", x - .055, topY, 47.1, x + .055, topY + 3.58, 50, CONCRETE);
                structure("partition", x - .055, topY, 71, x + .055, topY + 3.58, 73.9, CONCRETE);
            }
            props.add(new Prop("scene_abyss_services", 112.5, topY, 61, 0, 1));
            furniture("chair", 108.2, topY, 48.6, 3.1415927f);
            furniture("flight_case", 116.5, topY, 72.7, .2f);
        }
        // Bases 0 and 8 give two west flights and two east flights. The west flights rise at z
        // 49–57 from top 1.2 to 5.0 (and 9.2 to 13); the east flights rise from z 69.6 back to 62
        // from top 5.2 to 9.0 (and 13.2 to 17).
        for (double base : new double[]{0, 8}) {
            for (int i = 0; i < 20; i++) {
                double z = 49 + i * .4, top = 1 + (i + 1) * .2;
                structure("step", 99.1, top + base - .2, z, 100.9, top + base, z + .4, CONCRETE);
                double eastZ = 69.6 - i * .4, eastTop = 5 + (i + 1) * .2;
                structure("step", 121.3, eastTop + base - .2, eastZ, 123.1, eastTop + base, eastZ + .4, CONCRETE);
            }
        }
        // Side stairwell descending from the upper door.
        deck(94, 47, 99, 49, 9);
        deck(94, 57, 97, 58, 5);
        // Forty steps descend 0.2 each from top 8.8 at z 49. After step 19 (top 5.0, ending at z
        // 57) the z jumps by 1, leaving z 57–58 for the landing deck at 5. The flight continues
        // down to top 1.0 at z 65.6–66.
        for (int i = 0; i < 40; i++) {
            double z = 49 + i * .4 + (i >= 20 ? 1 : 0), top = 9 - (i + 1) * .2;
            structure("step", 94, top - .2, z, 97, top, z + .4, CONCRETE);
        }
        // Opens the upper doorway at y 9–11 and caps it with a ceiling at y 12.
        fill(94, 9, 47, 99, 11, 48, AIR);
        fill(94, 12, 47, 99, 12, 48, CEILING);
        hall(90, 57, 99, 58, 3, CONCRETE, CONCRETE);
        opening(88, 57, 100, 58, 3); opening(94, 56, 96, 57, 3);
        fill(94, 4, 57, 96, 4, 58, AIR);
        hall(90, 67, 99, 68, 3, CONCRETE, CONCRETE);
        opening(88, 67, 100, 68, 3); opening(94, 65, 96, 69, 3);
        fill(92, 2, 67, 92, 3, 68, CONCRETE);
        props.add(new Prop("scene_escape_slit", 92.5, 1, 68, 1.5707964f, 1));
        // A narrow vertical crack between two jambs.
        hall(90, 72, 99, 73, 3, CONCRETE, CONCRETE);
        opening(88, 72, 100, 73, 3);
        // Two jambs leave a 0.68-wide gap from z 72.16 to 72.84.
        structure("slit_jamb", 92.1, 1, 72, 92.8, 4, 72.16, CONCRETE);
        structure("slit_jamb", 92.1, 1, 72.84, 92.8, 4, 74, CONCRETE);
        props.add(new Prop("scene_vertical_crack", 92.45, 1, 72.5, 0, 1));
        light(95.5, 3.6, 72.5, 1, .72f, .36f, 6);

        for (double x : new double[]{103.4, 121.6}) for (double z : new double[]{51.4, 69.6})
            structure("column", x - .22, 1, z - .22, x + .22, 17, z + .22, CONCRETE);
        furniture("sofa", 112.3, 1, 60.5, 0); furniture("sofa", 112.3, 2.1, 60.5, 0);
        furniture("sofa", 115, 1, 62.5, 1.5707964f); furniture("chair", 114.2, 1, 59, 2.5f);
        furniture("table", 108, 1, 70.7, .4f); furniture("flight_case", 116.8, 1, 62.5, .7f);
        props.add(new Prop("scene_abyss_door", 97.5, 9, 48, 1.5707964f, 1));
        // A 9 × 11 grid of ceiling LIGHT cells at y 22 gives surface glow only; they get no lamps
        // of their own.
        for (int x = 99; x <= 123; x += 3) for (int z = 46; z <= 76; z += 3) raw(x, 22, z, LIGHT);
        // Nine two-cell fixtures override grid cells. Their lamps, with radius 28, are registered
        // for both cells like fluorescent's, so set keeps each lit until both of its cells are
        // replaced.
        for (int x : new int[]{102, 110, 118}) for (int z : new int[]{49, 59, 69}) {
            raw(x, 22, z, LIGHT); raw(x + 1, 22, z, LIGHT);
            PointLight light = new PointLight(x + 1, 21.88, z + 0.5, 1, .96f, .86f, 1.10f, 28);
            lights.add(light); addedLights.put(index(x, 22, z), light); addedLights.put(index(x + 1, 22, z), light);
        }
        // Wall lights on both long walls at every deck level.
        for (double y : new double[]{3.5, 7.5, 11.5, 15.5, 19.5}) {
            for (double z : new double[]{53.0, 65.0}) {
                props.add(new Prop("scene_abyss_wall_light", 98.025, y, z, 1.5707964f, 1));
                props.add(new Prop("scene_abyss_wall_light", 124.975, y, z, -1.5707964f, 1));
                light(98.2, y, z, 1, .95f, .82f, 12.0f);
                light(124.8, y, z, 1, .95f, .82f, 12.0f);
            }
        }
        light(101, 11.6, 48, 1, .73f, .44f, 14); light(122, 15, 72, 1, .65f, .33f, 16);
        light(113, 3.2, 61, 0.36f, 0.43f, 0.53f, 8);
        light(95.5, 11.7, 47.7, 1, .69f, .37f, 9);
        light(95.5, 7.7, 57, 1, .64f, .31f, 8); light(95.5, 3.7, 67, 1, .61f, .30f, 7);
    }
}
