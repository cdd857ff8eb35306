/*
 * Turns a World into a list of Detail meshes that are drawn apart from the block grid. create runs
 * the pipeline in a fixed order: authored geometry first, then one builder method for each
 * recognised prop model, then structure boxes, fixed arches, wall trim, ceiling fittings, vents
 * and fixed scene dressing. Every shape is built in a Builder, which places local-space primitives
 * using its origin and a yaw-pitch-roll matrix. The Builder stores world-space triangles as eight
 * floats per vertex and tracks their bounding box. Each add call turns one non-empty builder into
 * one Detail, tagged with an optional texture, a material number and a lightmap flag.
 */
package com.evtenia.backrooms.render;

import com.evtenia.backrooms.engine.World;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Builds small authored objects for the composed scenes as separate
 * light-receiving triangle meshes rather than block textures.
 */
public final class SceneDetails {
    /**
     * Static helpers only; no instances are made.
     */
    private SceneDetails() {
    }

    /**
     * One mesh ready to draw. vertices holds world-space triangles as interleaved x, y, z, normal
     * x, y, z, u, v groups. texture may be null for untextured materials. The centre fields are
     * the midpoint of the mesh's bounding box, as computed in add.
     */
    public record Detail(float[] vertices, ResourceLocation texture, int material,
                         float centerX, float centerY, float centerZ, boolean lightmapped) {
        /**
         * Shorthand for meshes without a lightmap; it sets lightmapped to false.
         */
        public Detail(float[] vertices, ResourceLocation texture, int material,
                      float centerX, float centerY, float centerZ) {
            this(vertices, texture, material, centerX, centerY, centerZ, false);
        }
    }

    /**
     * Resolves a detail texture in the backrooms namespace; for example, texture("plaster") gives
     * backrooms:textures/details/plaster.png.
     */
    private static ResourceLocation texture(String file) {
        return new ResourceLocation("backrooms", "textures/details/" + file + ".png");
    }

    /**
     * Returns the details in a fixed order: authored geometry, prop shapes in props order,
     * structures, then the world-wide passes below. A prop whose model matches none of the names
     * here adds nothing.
     */
    public static List<Detail> create(World world) {
        List<Detail> details = new ArrayList<>();
        // Authored meshes come first, so they lead the list; the cinematic flag picks which set is
        // loaded.
        details.addAll(AuthoredSceneGeometry.load(world.cinematic));
        for (World.Prop prop : world.props) {
            String model = prop.model();
            // Any model starting with sign_ becomes a tilted clearance sign. This check runs
            // before the exact matches, so a sign_ name never reaches them.
            if (model.startsWith("sign_")) clearance(details, world, prop);
            else if (model.equals("research_notes")) notes(details, world, prop);
            else if (model.equals("ship_wheel")) wheel(details, prop);
            else if (model.equals("research_station")) researchStation(details, prop);
            else if (model.equals("scene_opening_arch")) {
                // A yaw magnitude over 0.5 radians means the arch spans along world z, in a wall
                // plane of constant x.
                boolean byX = Math.abs(prop.yaw()) > 0.5f;
                // The arch scans two cells, the second being the prop's own cell. Example: yaw π/2
                // at x 21.4, z 17.6 gives plane 21 and cells 16 to 17 along z.
                openingArch(details, world,
                        (int) (byX ? prop.x() : prop.z()),
                        (int) (byX ? prop.z() : prop.x()) - 1,
                        (int) (byX ? prop.z() : prop.x()), byX);
            } else if (model.equals("scene_naval_rug")) navalRug(details, prop);
            else if (model.equals("scene_vertical_sale_sign")) verticalSign(details, prop);
            else if (model.equals("scene_lab_table")) laboratoryTable(details, prop);
            else if (model.equals("scene_lab_meter")) laboratoryMeter(details, prop);
            else if (model.equals("scene_sale_wall_rails")) saleWallRails(details, prop);
            else if (model.equals("scene_static_intersection")) staticIntersection(details, prop);
            else if (model.equals("scene_static_pallet")) staticPallet(details, prop);
            else if (model.equals("scene_static_ball")) staticBall(details, prop);
            else if (model.equals("scene_peeling_wallpaper")) peelingWallpaper(details, prop);
            else if (model.equals("scene_floor_leaves")) floorLeaves(details, prop);
            else if (model.equals("scene_tropical_room")) tropicalRoom(details, world);
            else if (model.equals("scene_stair_step")) stairStep(details, prop);
            else if (model.equals("scene_mezzanine")) mezzanine(details, prop);
            else if (model.equals("scene_mezzanine_rail")) mezzanineRail(details, prop);
            else if (model.equals("scene_abyss_door")) abyssDoor(details, prop);
            else if (model.equals("scene_patio_table")) patioTable(details, prop);
            else if (model.equals("scene_patio_chair")) patioChair(details, prop);
            else if (model.equals("scene_foodcourt_table")) foodCourtFurniture(details, prop, false);
            else if (model.equals("scene_foodcourt_chair")) foodCourtFurniture(details, prop, true);
            else if (model.equals("scene_pool_ladder")) poolLadder(details, prop);
            else if (model.equals("scene_pool_plant")) poolPlant(details, prop);
            else if (model.equals("scene_pool_curtain")) poolCurtain(details, prop);
            else if (model.equals("scene_lounge_curtain")) curtain(details, prop, 3.72f, 2.69f);
            else if (model.equals("scene_lounge_chair")) loungeChair(details, prop);
            else if (model.equals("scene_recessed_light")) recessedLight(details, prop);
            else if (model.equals("scene_lounge_spout")) loungeSpout(details, prop);
            else if (model.equals("scene_pool_sconce")) poolSconce(details, prop);
            else if (model.equals("scene_pool_door")) poolDoor(details, prop);
            else if (model.equals("scene_loop_high_door")) abyssDoor(details, prop);
            else if (model.equals("scene_purple_throne")) purpleThrone(details, prop);
            else if (model.equals("scene_loop_stop")) stopSign(details, prop);
            else if (model.equals("scene_vertical_crack")) verticalCrack(details, prop);
            else if (model.equals("scene_furniture_pile")) furniturePile(details, prop);
            else if (model.equals("scene_storage_cabinet"))
                cabinet(details, (float) prop.x(), (float) prop.y(), (float) prop.z(),
                        2.0f, 1.1f, 1.6f, 0.0f, 0.0f, 0.0f, true);
            else if (model.equals("scene_abyss_wall_light")) abyssWallLight(details, prop);
            else if (model.equals("scene_abyss_services")) abyssServices(details, prop);
            else if (model.equals("scene_fridge")) refrigerator(details, prop);
            else if (model.equals("scene_sideboard")) sideboard(details, prop);
            else if (model.equals("table") && Math.abs(prop.x() - 27.0) < 0.01
                    && Math.abs(prop.z() - 11.2) < 0.01) diningSettings(details, prop);
        }
        // Each world structure becomes one or more meshes, depending on its kind; see structure.
        for (World.Structure structure : world.structures) structure(details, structure);
        // Fixed wall openings. Each call draws an arch only if at least one scanned cell is air at
        // y 1, so in a world where all those cells are solid it adds nothing.
        openingArch(details, world, 21, 16, 19, true);
        openingArch(details, world, 23, 12, 15, false);
        openingArch(details, world, 23, 26, 29, false);
        openingArch(details, world, 14, 16, 18, false);
        openingArch(details, world, 15, 26, 28, false);
        openingArch(details, world, 12, 18, 19, true);
        openingArch(details, world, 25, 27, 28, true);
        openingArch(details, world, 30, 29, 30, false);
        // World-wide passes that scan the block grid rather than the props: skirting and cove
        // trim, ceiling light fittings, and vents at four fixed columns.
        architecturalTrim(details, world);
        ceilingFixtures(details, world);
        ventilation(details, world, 13, 17);
        ventilation(details, world, 27, 10);
        ventilation(details, world, 15, 54);
        ventilation(details, world, 44, 65);
        // The tripod and power strip go in at fixed world coordinates whatever the cinematic flag;
        // the bench instruments are added only in the cinematic world.
        laboratoryEquipment(details, world);
        if (world.cinematic) openingInstruments(details);
        // Exit signs take a second pass over the props; they are matched only here, not in the
        // loop above.
        exitSign(details, world);

        // Two wavy cables laid side by side on the floor.
        Builder cable = new Builder(10f, 1.018f, 46f, 0f);
        // The builder's origin is (10, 1.018, 46) with no yaw, so local x 0 to 8 covers world x 10
        // to 18.
        for (int strand = 0; strand < 2; strand++) {
            for (int i = 0; i < 64; i++) {
                float a = i / 64f, b = (i + 1) / 64f;
                // Each of the 64 segments follows z = 0.25 + 0.16 sin(10a), with a running from 0
                // to 1; strand 1 is shifted 0.035 in z. Example: segment 0 starts at local (0, 0,
                // 0.25) and ends at x 0.125, z ≈ 0.275.
                cable.rod(a * 8f, 0f, 0.25f + 0.16f * (float) Math.sin(a * 10f) + strand * 0.035f,
                          b * 8f, 0f, 0.25f + 0.16f * (float) Math.sin(b * 10f) + strand * 0.035f,
                          0.004f, 5);
            }
        }
        // Both strands share one builder, so together they form a single untextured mesh with
        // material 14.
        add(details, cable, null, 14);
        // Three note sheets on the floor near the cable; the arguments after the position are yaw,
        // width and depth.
        paper(details, 15.1f, 1.022f, 47.8f, 0.35f, 0.24f, 0.34f);
        paper(details, 16.6f, 1.025f, 47.2f, -0.4f, 0.24f, 0.34f);
        paper(details, 12.2f, 1.023f, 49.1f, 1.2f, 0.26f, 0.37f);
        openingFloorSubjects(details);
        // The returned list is unmodifiable, so callers cannot add to it or reorder it.
        return List.copyOf(details);
    }

    /**
     * Lays three cables along a fixed polyline on the floor at y 1.018, each leg split into short
     * rod segments.
     */
    private static void openingFloorSubjects(List<Detail> details) {
        // Route points are world (x, z) pairs. Consecutive points must differ, because each leg's
        // perpendicular is divided by the leg's length.
        float[][] route = {{35.5f, 49.15f}, {30f, 49.13f}, {29.4f, 48.5f},
            {27.2f, 48.5f}, {26.4f, 49.0f}, {25f, 49.0f}, {23.5f, 48.5f},
            {18f, 48.5f}, {17.7f, 46.28f}};
        Builder cables = new Builder(0f, 1.018f, 0f, 0f);
        for (int strand = 0; strand < 3; strand++)
            for (int i = 1; i < route.length; i++) {
                float[] a = route[i - 1], b = route[i];
                float dx = b[0] - a[0], dz = b[1] - a[1];
                // The unit perpendicular is the leg direction turned a quarter turn in the floor
                // plane; the strands are displaced along it.
                float length = (float) Math.hypot(dx, dz), perpendicularX = -dz / length,
                        perpendicularZ = dx / length;
                // Segments are about 0.18 long, with at least two per leg. Example: the first leg
                // is about 5.5 long, so it gets ceil(5.5 / 0.18) = 31 segments.
                int segments = Math.max(2, (int) Math.ceil(length / 0.18f));
                for (int j = 0; j < segments; j++) {
                    float t0 = j / (float) segments, t1 = (j + 1f) / segments;
                    // Strands 0, 1 and 2 sit at -0.035, 0 and +0.035 from the route. The wobble
                    // term is scaled by sin(tπ), which is zero at both ends of a leg, so at each
                    // leg end a strand lies exactly at its fixed offset.
                    float sag0 = (strand - 1) * 0.035f + 0.035f * (float) Math.sin(t0 * Math.PI) * (float) Math.sin(t0 * 8f + strand);
                    float sag1 = (strand - 1) * 0.035f + 0.035f * (float) Math.sin(t1 * Math.PI) * (float) Math.sin(t1 * 8f + strand);
                    cables.rod(a[0] + dx * t0 + perpendicularX * sag0, 0f,
                            a[1] + dz * t0 + perpendicularZ * sag0,
                            a[0] + dx * t1 + perpendicularX * sag1, 0f,
                            a[1] + dz * t1 + perpendicularZ * sag1, 0.0065f, 5);
                }
            }
        // All three strands of every leg go into one mesh.
        add(details, cables, null, 14);
    }

    /**
     * Stacked boards, an upright and three blocks. The prop's yaw is ignored, so the group is
     * always axis-aligned.
     */
    private static void staticIntersection(List<Detail> details, World.Prop prop) {
        Builder box = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), 0f);
        // Eleven boards 0.146 tall at 0.150 spacing leave a 0.004 gap between neighbours; the top
        // board's centre is at 0.07 + 10 × 0.15 = 1.57.
        for (int i = 0; i < 11; i++)
            box.box(1.0f, 0.07f + i * 0.150f, -0.03f, 3.00f, 0.146f, 0.06f);
        box.box(-0.45f, 0.825f, -0.057f, 0.10f, 1.65f, 0.068f);
        box.box(1.85f, 0.01f, -0.47f, 0.80f, 0.38f, 0.88f);
        box.box(0.85f, -0.10f, -0.31f, 0.74f, 0.36f, 0.54f);
        box.box(2.10f, 0.25f, -0.16f, 0.28f, 0.50f, 0.16f);
        add(details, box, null, 19);
    }

    /**
     * Builds a pallet as two meshes: the wooden parts with material 4, then the nail heads with
     * material 14, in a second builder with the same transform.
     */
    private static void staticPallet(List<Detail> details, World.Prop prop) {
        Builder pallet = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        // Seven deck boards 0.12 wide at 0.18 spacing, centred from -0.54 to 0.54; their tops sit
        // at 0.1325 + 0.0125 = 0.145.
        for (int i = 0; i < 7; i++) pallet.box(-0.54f + i * 0.18f, 0.1325f, 0.0f, 0.12f, 0.025f, 0.80f);
        // Three bottom runners at local x -0.5, 0 and 0.5, each carrying three blocks at local z
        // -0.32, 0 and 0.32.
        for (float z : new float[]{-0.50f, 0.0f, 0.50f}) {
            pallet.box(z, 0.0125f, 0.0f, 0.14f, 0.025f, 0.80f);
            for (float x : new float[]{-0.32f, 0.0f, 0.32f})
                pallet.box(z, 0.071f, x, 0.14f, 0.092f, 0.14f);
        }
        // Three cross boards run the full 1.20 length in x over the blocks, at the same z
        // positions.
        for (float x : new float[]{-0.32f, 0.0f, 0.32f}) pallet.box(0.0f, 0.109f, x, 1.20f, 0.022f, 0.14f);
        add(details, pallet, null, 4);
        Builder nails = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        // One nail head where each deck board crosses each block column, 21 in all. They sit at
        // 0.1452, just over the board tops at 0.145.
        for (int i = 0; i < 7; i++)
            for (float x : new float[]{-0.32f, 0.0f, 0.32f})
                nails.box(-0.54f + i * 0.18f, 0.1452f, x, 0.004f, 0.001f, 0.004f);
        add(details, nails, null, 14);
    }

    /** Faceted ball of black pentagonal and white hexagonal panels. */
    private static void staticBall(List<Detail> details, World.Prop prop) {
        // The golden ratio. The twelve points (±1, ±φ, 0) and their cyclic permutations are the
        // corners of an icosahedron with edge length 2.
        float phi = (float) ((1 + Math.sqrt(5)) / 2);
        float[][] base = {{-1,phi,0},{1,phi,0},{-1,-phi,0},{1,-phi,0},{0,-1,phi},{0,1,phi},
            {0,-1,-phi},{0,1,-phi},{phi,0,-1},{phi,0,1},{-phi,0,-1},{-phi,0,1}};
        // Two corners are neighbours when their squared distance is 4, meaning they share an
        // icosahedron edge; each corner has five. A corner is never its own neighbour, since its
        // distance to itself is 0.
        boolean[][] neighbour = new boolean[12][12];
        for (int a = 0; a < 12; a++) for (int b = 0; b < 12; b++) {
            float distance = 0f;
            for (int k = 0; k < 3; k++) distance += (base[a][k] - base[b][k]) * (base[a][k] - base[b][k]);
            neighbour[a][b] = Math.abs(distance - 4f) < 0.001;
        }
        Builder ivory = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        Builder dark = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        // Around each corner, a dark pentagon is built from the points one third of the way along
        // its five edges. Ivory hexagons are then built for the faces in which this corner has the
        // lowest index.
        for (int a = 0; a < 12; a++) {
            List<float[]> ring = new ArrayList<>();
            // Each ring point lies one third of the way from corner a towards neighbour b; see
            // ballEdge.
            for (int b = 0; b < 12; b++) if (neighbour[a][b]) ring.add(ballEdge(base[a], base[b]));
            float axisX = base[a][0], axisY = base[a][1], axisZ = base[a][2];
            float normal = (float) Math.sqrt(dot(base[a], base[a]));
            axisX /= normal; axisY /= normal; axisZ /= normal;
            // The reference axis must not lie close to the panel axis, or the cross product below
            // would shrink towards zero.
            float[] reference = Math.abs(axisY) < 0.9f ? new float[]{0, 1, 0} : new float[]{1, 0, 0};
            float[] tangent = unit(cross(new float[]{axisX, axisY, axisZ}, reference));
            float[] bitangent = cross(new float[]{axisX, axisY, axisZ}, tangent);
            // Sorting by angle in the tangent plane orders the five points around the axis, so
            // ballPanel fans them into a convex pentagon.
            ring.sort(Comparator.comparingDouble(p -> Math.atan2(dot(p, bitangent), dot(p, tangent))));
            ballPanel(dark, ring);
            // Requiring a < b < c finds each of the 20 icosahedron faces exactly once. Taken in
            // this order, its six edge points walk round the hexagon.
            for (int b = a + 1; b < 12; b++) for (int c = b + 1; c < 12; c++) {
                if (neighbour[a][b] && neighbour[b][c] && neighbour[c][a]) ballPanel(ivory,
                        List.of(ballEdge(base[a], base[b]), ballEdge(base[b], base[a]),
                                ballEdge(base[b], base[c]), ballEdge(base[c], base[b]),
                                ballEdge(base[c], base[a]), ballEdge(base[a], base[c])));
            }
        }
        // The twelve pentagons and twenty hexagons end up as two meshes: ivory with material 33
        // and dark with material 34.
        add(details, ivory, null, 33);
        add(details, dark, null, 34);
    }

    /**
     * Returns the unit direction of 2a + b, which is three times the point one third of the way
     * from a to b.
     */
    private static float[] ballEdge(float[] a, float[] b) {
        return unit(new float[]{2 * a[0] + b[0], 2 * a[1] + b[1], 2 * a[2] + b[2]});
    }

    /**
     * Dot and cross products of 3-vectors held in float[3] arrays.
     */
    private static float dot(float[] a, float[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }
    private static float[] cross(float[] a, float[] b) {
        return new float[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
    /**
     * Scales a vector to unit length; it expects a non-zero vector.
     */
    private static float[] unit(float[] n) {
        float length = (float) Math.sqrt(dot(n, n));
        return new float[]{n[0] / length, n[1] / length, n[2] / length};
    }

    /**
     * Fans a ring of unit vectors into triangles around their normalised mean, scaling every point
     * to radius 0.115. Each vertex's normal is its own unit direction, so the panels shade like a
     * sphere. Texture coordinates are all zero.
     */
    private static void ballPanel(Builder builder, List<float[]> ring) {
        float[] centre = new float[3];
        for (float[] p : ring) for (int k = 0; k < 3; k++) centre[k] += p[k];
        centre = unit(centre);
        float radius = 0.115f;
        for (int i = 0; i < ring.size(); i++) {
            float[] a = ring.get(i), b = ring.get((i + 1) % ring.size());
            // Each triangle is emitted as centre, a, b, with a and b consecutive ring points; the
            // last pair wraps back to the first point.
            for (float[] p : new float[][]{centre, a, b}) {
                float[] outward = p;
                builder.vertex(new float[]{outward[0] * radius, outward[1] * radius, outward[2] * radius},
                        outward, 0f, 0f);
            }
        }
    }

    /**
     * A red rug slab with a white pattern layered 0.014 above it; both use the prop's yaw.
     */
    private static void navalRug(List<Detail> details, World.Prop prop) {
        Builder red = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        // The slab is 0.018 thick and centred at 0.004, so its top is at 0.013. The white lines,
        // centred 0.014 up and 0.003 thick, stand just above it.
        red.box(0, 0.004f, 0, 2.20f, 0.018f, 1.48f);
        add(details, red, null, 9);
        Builder white = new Builder((float) prop.x(), (float) prop.y() + 0.014f, (float) prop.z(), prop.yaw());
        for (int side : new int[]{-1, 1}) {
            white.box(side * 0.99f, 0, 0, 0.045f, 0.003f, 1.34f);
            white.box(0, 0, side * 0.63f, 2.00f, 0.003f, 0.045f);
            // Fringe: 23 short rods beyond each end, from ±1.10 to ±1.16 in x, spaced 0.06 in z
            // from -0.66 to 0.66.
            for (int i = 0; i < 23; i++) white.rod(side * 1.10f, 0, -0.66f + i * 0.06f,
                    side * 1.16f, 0, -0.65f + i * 0.06f, 0.004f, 4);
        }
        // Nine zigzag peaks along each long border, 0.20 apart in x from -0.80 to 0.80. Each peak
        // is two rods rising from z ±0.51 to ±0.56 and back.
        for (int i = 0; i < 9; i++) {
            float x = -0.80f + i * 0.20f;
            for (int side : new int[]{-1, 1}) {
                white.rod(x - 0.05f, 0, side * 0.51f, x, 0.001f, side * 0.56f, 0.008f, 4);
                white.rod(x, 0.001f, side * 0.56f, x + 0.05f, 0, side * 0.51f, 0.008f, 4);
            }
        }
        add(details, white, null, 4);
    }

    /**
     * A textured panel on a thin backing box. Both get an extra half turn, so the plane's +z face
     * points the opposite way to the prop's yaw.
     */
    private static void verticalSign(List<Detail> details, World.Prop prop) {
        Builder frame = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(),
                prop.yaw() + (float) Math.PI);
        // The backing is the same 0.63 by 1.89 as the face and sits 0.010 behind it.
        frame.box(0, 0, -0.010f, 0.63f, 1.89f, 0.012f);
        add(details, frame, null, 19);
        Builder face = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(),
                prop.yaw() + (float) Math.PI);
        // The face plane spans the same half-extents as the backing, 0.315 by 0.945, and is
        // one-sided.
        face.plane(-0.315f, -0.945f, 0.315f, 0.945f, 0f, false);
        add(details, face, texture("no_credit"), 1);
    }

    /** Laboratory bench with a rounded top on a steel frame. */
    private static void laboratoryTable(List<Detail> details, World.Prop prop) {
        // The top (material 30) and the frame (material 25) are separate meshes sharing the prop's
        // transform.
        Builder top = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        // roundedPanel rounds its outline in local XY and extrudes it along Z. Here the 1.90 by
        // 0.035 profile gets rounded corners, and 0.78 is the depth. The top spans y 0.735 to
        // 0.770, so the legs below end at its underside.
        top.roundedPanel(0, 0.7525f, 0, 1.90f, 0.035f, 0.78f, 0.012f);
        add(details, top, null, 30);
        Builder frame = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        // Four legs at x ±0.72, z ±0.26 rise from 0.018 to 0.735; each end also gets a low
        // stretcher across z at 0.130.
        for (float x : new float[]{-0.72f, 0.72f}) {
            for (float z : new float[]{-0.26f, 0.26f}) frame.rod(x, 0.018f, z, x, 0.735f, z, 0.013f, 7);
            frame.rod(x, 0.130f, -0.26f, x, 0.130f, 0.26f, 0.012f, 7);
            // A diagonal brace runs from low on each end up and inward to 40 % of the leg's x.
            frame.rod(x, 0.200f, 0f, x * 0.4f, 0.715f, 0f, 0.009f, 6);
        }
        // A long rail along x joins the two ends under the top.
        frame.rod(-0.72f, 0.710f, 0, 0.72f, 0.710f, 0, 0.012f, 7);
        add(details, frame, null, 25);
    }

    /**
     * Draws three horizontal rails in each of four bays along world x, ignoring the prop's yaw;
     * each bay is its own mesh.
     */
    private static void saleWallRails(List<Detail> details, World.Prop prop) {
        // Three stacked rails in each wall bay: {offset along the wall, bay width}.
        for (float[] wall : new float[][]{{0, 3.72f}, {3.80f, 3.72f}, {6.77f, 2.06f}, {12.15f, 3.30f}}) {
            // box centres on the builder origin, so each bay is centred at prop.x plus its offset;
            // for example, the second bay spans 3.80 ± 1.86 along x.
            Builder rails = new Builder((float) prop.x() + wall[0], (float) prop.y(), (float) prop.z(), 0f);
            for (float y : new float[]{0.80f, 1.40f, 2.00f}) rails.box(0, y, 0, wall[1], 0.025f, 0.036f);
            add(details, rails, null, 19);
        }
    }

    /**
     * Builds a bench meter from four meshes sharing one transform: body (material 31), faces (20),
     * adjusters (25) and glass (32).
     */
    private static void laboratoryMeter(List<Detail> details, World.Prop prop) {
        float x = (float) prop.x(), y = (float) prop.y(), z = (float) prop.z();
        float yaw = prop.yaw();
        Builder body = new Builder(x, y, z, yaw);
        body.box(-0.12f, 0.185f, -0.03f, 0.55f, 0.37f, 0.29f);
        add(details, body, null, 31);
        Builder adjusters = new Builder(x, y, z, yaw), faces = new Builder(x, y, z, yaw), glass = new Builder(x, y, z, yaw);
        // Two gauges at local x -0.265 and 0.025. Each has a face plate, glass 0.006 in front of
        // it, a needle rod and six tick rods.
        for (float mx : new float[]{-0.265f, 0.025f}) {
            faces.box(mx, 0.267f, 0.119f, 0.20f, 0.126f, 0.009f);
            glass.box(mx, 0.267f, 0.125f, 0.171f, 0.093f, 0.003f);
            adjusters.rod(mx - 0.054f, 0.235f, 0.130f, mx + 0.035f, 0.295f, 0.130f, 0.002f, 4);
            for (int i = 0; i < 6; i++) adjusters.rod(
                    mx - 0.063f + i * 0.025f, 0.295f, 0.130f,
                    mx - 0.063f + i * 0.025f, 0.310f, 0.130f, 0.001f, 4);
        }
        // Round dial: a short, wide rod along z, with a smaller knob and a pointer in front of it.
        faces.rod(-0.120f, 0.095f, 0.120f, -0.120f, 0.095f, 0.145f, 0.055f, 24);
        adjusters.rod(-0.120f, 0.095f, 0.145f, -0.120f, 0.095f, 0.160f, 0.043f, 24);
        faces.rod(-0.120f, 0.100f, 0.162f, -0.100f, 0.124f, 0.162f, 0.003f, 5);
        for (float cx : new float[]{-0.320f, 0.080f})
            faces.rod(cx, 0.083f, 0.119f, cx, 0.083f, 0.145f, 0.016f, 12);
        // A side box with a panel, two round knobs, five keys and eight slots.
        adjusters.box(0.490f, 0.043f, 0.100f, 0.380f, 0.086f, 0.270f);
        faces.box(0.490f, 0.088f, 0.070f, 0.240f, 0.006f, 0.115f);
        for (float ky : new float[]{0.420f, 0.560f})
            adjusters.cylinder(ky, 0.091f, 0.070f, 0.029f, 0.004f, 20);
        for (int i = 0; i < 5; i++) faces.box(0.380f + i * 0.045f, 0.092f, 0.192f, 0.031f, 0.012f, 0.028f);
        for (int i = 0; i < 8; i++) faces.box(0.620f, 0.091f, -0.006f + i * 0.009f, 0.060f, 0.003f, 0.003f);
        faces.rod(-0.380f, 0.070f, -0.080f, -0.720f, 0.005f, -0.220f, 0.004f, 6);
        // Coiled lead: 64 segments of π/16 each make two full turns of a 0.12 by 0.16 ellipse
        // around (-0.72, -0.11). It rises 0.00015 per segment, so consecutive turns sit at
        // different heights.
        for (int i = 0; i < 64; i++) {
            float t0 = i * (float) Math.PI / 16f, t1 = (i + 1f) * (float) Math.PI / 16f;
            faces.rod(-0.720f + 0.120f * (float) Math.cos(t0), 0.006f + i * 0.00015f,
                    -0.110f + 0.160f * (float) Math.sin(t0),
                    -0.720f + 0.120f * (float) Math.cos(t1), 0.006f + (i + 1f) * 0.00015f,
                    -0.110f + 0.160f * (float) Math.sin(t1), 0.003f, 5);
        }
        add(details, faces, null, 20);
        add(details, adjusters, null, 25);
        add(details, glass, null, 32);
    }

    /**
     * The backing sheet and the curling strips both get a half turn from the prop's yaw, so their
     * +z side faces away from the prop's facing.
     */
    private static void peelingWallpaper(List<Detail> details, World.Prop prop) {
        // A torn, non-rectangular backing sheet with strips curling off the wall.
        Builder sheet = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(),
                prop.yaw() + (float) Math.PI);
        // Eight (x, y) corners of the torn outline, in local units around the prop origin.
        float[][] boundary = {{-0.47f,0.70f},{-0.17f,0.79f},{0.38f,0.66f},
            {0.47f,0.18f},{0.39f,-0.51f},{0.13f,-0.76f},{-0.29f,-0.62f},{-0.51f,-0.16f}};
        // Fans triangles from the origin through each boundary edge; the origin must lie inside
        // the outline for the fan to cover it without folding.
        for (int i = 0; i < boundary.length; i++) {
            float[] a = boundary[i], b = boundary[(i + 1) % boundary.length];
            // Texture coordinates map local x and y straight onto the texture (u = x + 0.5, v =
            // 0.5 - y). The origin therefore samples the texture's centre, and the sheet shows a
            // cut-out of the plaster texture.
            sheet.vertex(new float[]{0,0,0.004f}, new float[]{0,0,1}, 0.5f, 0.5f);
            sheet.vertex(new float[]{b[0],b[1],0.004f}, new float[]{0,0,1}, b[0] + 0.5f, 0.5f - b[1]);
            sheet.vertex(new float[]{a[0],a[1],0.004f}, new float[]{0,0,1}, a[0] + 0.5f, 0.5f - a[1]);
        }
        add(details, sheet, texture("plaster"), 5);
        Builder strips = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(),
                prop.yaw() + (float) Math.PI);
        // Five strips 0.17 apart. Odd strips are 0.135 wide and even ones 0.09, and each hangs
        // 0.04 further than the one before, from 0.32 to 0.48.
        for (int strip = 0; strip < 5; strip++) {
            float x = -0.37f + strip * 0.17f, width = 0.09f + (strip % 2) * 0.045f;
            float drop = 0.32f + strip * 0.04f;
            for (int i = 0; i < 9; i++) {
                float t0 = i / 9f, t1 = (i + 1f) / 9f;
                float y0 = 0.68f - drop * t0, y1 = 0.68f - drop * t1;
                // Distance from the wall grows as 0.12 t², so a strip leaves the wall flat and
                // curls out to 0.13 at its lower end.
                float z0 = 0.010f + 0.12f * t0 * t0, z1 = 0.010f + 0.12f * t1 * t1;
                // The normal is (0, -slope, 1) normalised, where slope is dz/dy over the segment.
                // Example: on strip 0's first segment, y falls 0.0356 while z rises 0.0015, so
                // slope ≈ -0.042 and the normal ≈ (0, 0.042, 0.999).
                float slope = (z1 - z0) / (y1 - y0), normal = (float) Math.sqrt(1 + slope * slope);
                strips.quad(new float[]{x, y1, z1}, new float[]{x + width, y1, z1},
                        new float[]{x + width, y0, z0}, new float[]{x, y0, z0},
                        0, -slope / normal, 1 / normal);
                // A back face 0.002 behind, with reversed winding and a negated normal, so the
                // strip shows from both sides.
                strips.quad(new float[]{x, y0, z0 - 0.002f}, new float[]{x + width, y0, z0 - 0.002f},
                        new float[]{x + width, y1, z1 - 0.002f}, new float[]{x, y1, z1 - 0.002f},
                        0, slope / normal, -1 / normal);
            }
        }
        add(details, strips, null, 1);
    }

    /**
     * Each leaf is built in its own builder with its own yaw, then appended to one of two
     * collectors at the origin. append copies world-space vertices, so the collectors' own
     * transform never applies.
     */
    private static void floorLeaves(List<Detail> details, World.Prop prop) {
        Builder mottled = new Builder(0, 0, 0, 0);
        Builder darker = new Builder(0, 0, 0, 0);
        for (int i = 0; i < 19; i++) {
            // Scatter comes from sines and cosines of the index, so leaf positions are the same on
            // every call: within 0.72 in x and 1.12 in z of the prop.
            float x = (float) prop.x() + (float) Math.sin(i * 2.41) * 0.72f;
            float z = (float) prop.z() + (float) Math.cos(i * 1.79) * 1.12f;
            // Each leaf is lifted 0.0001 more than the one before, so overlapping leaves never lie
            // in one plane; yaw is i × 1.71 radians.
            Builder leaf = new Builder(x, (float) prop.y() + i * 0.0001f, z, i * 1.71f);
            // Length cycles through four sizes (0.090 to 0.147) and width through three (0.042 to
            // 0.070), so leaf shapes vary by index.
            float length = 0.090f + (i % 4) * 0.019f, width = 0.042f + (i % 3) * 0.014f;
            // A kite with side points at ±width and tips at +length and -length, the tips raised
            // slightly; one up-facing quad.
            leaf.quad(new float[]{-width,0,0}, new float[]{0,0.018f,length},
                    new float[]{width,0,0}, new float[]{0,0.009f,-length}, 0,1,0);
            // A midrib runs past the rear tip, out to 1.28 times the leaf's length.
            leaf.rod(0,0.020f,length, 0,0.011f,-length * 1.28f, 0.002f, 4);
            (i % 3 == 0 ? darker : mottled).append(leaf);
        }
        // Every third leaf (indexes 0, 3, …, 18, seven in all) goes to the darker mesh with
        // material 12; the other twelve get material 4.
        add(details, mottled, null, 4);
        add(details, darker, null, 12);
    }

    /**
     * Bench instruments at a fixed world position; create calls this only when the world is
     * cinematic.
     */
    private static void openingInstruments(List<Detail> details) {
        // Brass (material 25) and ink (material 20) share the origin (17.60, 1.775, 46.0) with no
        // yaw.
        Builder brass = new Builder(17.60f, 1.775f, 46.0f, 0f), ink = new Builder(17.60f, 1.775f, 46.0f, 0f);
        brass.box(-0.58f, 0.038f, 0.130f, 0.29f, 0.076f, 0.24f);
        ink.box(-0.58f, 0.079f, 0.100f, 0.19f, 0.006f, 0.10f);
        for (float hx : new float[]{-0.64f, -0.52f})
            brass.cylinder(hx, 0.084f, 0.10f, 0.023f, 0.004f, 16);
        for (int i = 0; i < 5; i++) ink.box(-0.68f + i * 0.047f, 0.082f, 0.218f, 0.033f, 0.008f, 0.022f);
        brass.box(0.57f, 0.012f, 0.070f, 0.26f, 0.024f, 0.22f);
        brass.rod(0.57f, 0.024f, 0.070f, 0.57f, 0.400f, 0.070f, 0.009f, 8);
        brass.rod(0.49f, 0.360f, 0.070f, 0.63f, 0.360f, 0.070f, 0.008f, 8);
        ink.rod(0.49f, 0.280f, 0.070f, 0.49f, 0.410f, 0.070f, 0.025f, 10);
        // Wavy cable lying on the bench.
        for (int i = 0; i < 36; i++) {
            // A cable of 36 segments over 0.35 in x, with z = 0.21 + 0.07 sin(12a).
            float a = i / 36f, b = (i + 1f) / 36f;
            ink.rod(0.40f + a * 0.35f, 0.010f, 0.21f + 0.07f * (float) Math.sin(a * 12f),
                    0.40f + b * 0.35f, 0.010f, 0.21f + 0.07f * (float) Math.sin(b * 12f), 0.003f, 5);
        }
        add(details, brass, null, 25);
        add(details, ink, null, 20);
        // A note sheet beside the instruments, 0.006 above the builders' origin height.
        paper(details, 18.35f, 1.781f, 45.88f, 0.14f, 0.20f, 0.28f);
    }

    /**
     * Puts murals on the four walls of a room spanning cells x 9 to 19 and z 72 to 76, one mesh
     * per wall. It then adds door details in the cinematic world, and sky tiles on the ceiling.
     * Every coordinate is shifted by a fixed offset in the cinematic world.
     */
    private static void tropicalRoom(List<Detail> details, World world) {
        // In the cinematic world the room lies 12 cells further in x and 26 in z. The builders
        // take this offset as their origin, but world.get calls must add it by hand.
        int offsetX = world.cinematic ? 12 : 0, offsetZ = world.cinematic ? 26 : 0;
        for (int side = 0; side < 4; side++) {
            // Sides 0 and 1 run along x with 11 cells; sides 2 and 3 run along z with 5.
            int count = side < 2 ? 11 : 5;
            Builder mural = new Builder(offsetX, 0, offsetZ, 0);
            for (int i = 0; i < count; i++) {
                // The wall cells: sides 0 and 1 sit in rows z 71 and 77, sides 2 and 3 in columns
                // x 8 and 20, just outside the room.
                int x = side < 2 ? 9 + i : side == 2 ? 8 : 20;
                int z = side < 2 ? (side == 0 ? 71 : 77) : 72 + i;
                for (int y = 1; y < 4; y++) {
                    // A tile is drawn only where the wall cell is not air, so openings in the wall
                    // leave gaps in the mural.
                    if (world.get(x + offsetX, y, z + offsetZ) == 0) continue;
                    // u spreads the whole texture across the wall's cells, and v across the three
                    // rows y 1 to 3. Example: side 2, i 0, y 1 gives u 0 to 0.2 and v 1 to 0.667.
                    float u0 = i / (float) count, u1 = (i + 1f) / count;
                    float v0 = 1.0f - (y - 1) / 3.0f, v1 = 1.0f - y / 3.0f;
                    // Each face sits 0.009 in front of the wall surface, with its normal pointing
                    // into the room.
                    if (side == 0) mural.quadUV(new float[]{x,y,72.009f},
                        new float[]{x + 1,y,72.009f}, new float[]{x + 1,y + 1,72.009f},
                        new float[]{x,y + 1,72.009f}, 0,0,1, u0,v0,u1,v0,u1,v1,u0,v1);
                    if (side == 1) mural.quadUV(new float[]{x + 1,y,76.991f},
                        new float[]{x,y,76.991f}, new float[]{x,y + 1,76.991f},
                        new float[]{x + 1,y + 1,76.991f}, 0,0,-1, u1,v0,u0,v0,u0,v1,u1,v1);
                    if (side == 2) mural.quadUV(new float[]{9.009f,y,z + 1},
                        new float[]{9.009f,y,z}, new float[]{9.009f,y + 1,z},
                        new float[]{9.009f,y + 1,z + 1}, 1,0,0, u1,v0,u0,v0,u0,v1,u1,v1);
                    if (side == 3) mural.quadUV(new float[]{19.991f,y,z},
                        new float[]{19.991f,y,z + 1}, new float[]{19.991f,y + 1,z + 1},
                        new float[]{19.991f,y + 1,z}, -1,0,0, u0,v0,u1,v0,u1,v1,u0,v1);
                }
            }
            // Each wall becomes its own textured mesh with material 1; add drops a wall whose
            // cells were all air.
            add(details, mural, texture("tropical_mural"), 1);
        }
        // The door seams, handle and thumb turn are placed only in the cinematic world.
        if (world.cinematic) {
            // Door seams, lock plate and handle on the east wall.
            Builder exitPortal = new Builder(offsetX, 0, offsetZ, 0);
            // Two vertical seams at z 74.04 and 74.96, and a head seam at 3.30, all on the wall
            // plane at local x 19.978.
            for (float z : new float[]{74.040f, 74.960f})
                exitPortal.box(19.978f, 2.150f, z, 0.012f, 2.30f, 0.010f);
            exitPortal.box(19.978f, 3.30f, 74.50f, 0.012f, 0.010f, 0.93f);
            add(details, exitPortal, null, 20);
            Builder handle = new Builder(offsetX, 0, offsetZ, 0);
            handle.box(19.945f, 1.910f, 74.860f, 0.033f, 0.180f, 0.055f);
            handle.rod(19.945f, 1.940f, 74.860f, 19.875f, 1.940f, 74.860f, 0.018f, 10);
            add(details, handle, null, 32);
            Builder thumb = new Builder(offsetX, 0, offsetZ, 0);
            thumb.rod(19.865f, 1.940f, 74.860f, 19.865f, 1.940f, 74.700f, 0.018f, 10);
            add(details, thumb, null, 30);
        }
        // Sky panels on the ceiling cells, batched in strips six cells wide.
        for (int x0 = 9; x0 < 20; x0 += 6) {
            Builder sky = new Builder(offsetX, 0, offsetZ, 0);
            // Strips start at x 9 and 15; the bound of 20 makes the second strip end at x 19.
            for (int x = x0; x < Math.min(x0 + 6, 20); x++) for (int z = 72; z < 77; z++) {
                // Only ceiling cells at y 4 whose block id is 3 get a sky tile.
                if (world.get(x + offsetX, 4, z + offsetZ) != 3) continue;
                // Each cell samples a 0.059 by 0.049 window of the mural texture, offset by the
                // cell's position. Example: cell (19, 76) reads u 0.90 to 0.959 and v 0.211 to
                // 0.26.
                float u0 = 0.31f + (x - 9) * 0.059f, v0 = 0.015f + (z - 72) * 0.049f;
                sky.quadUV(new float[]{x,3.993f,z}, new float[]{x + 1,3.993f,z},
                    new float[]{x + 1,3.993f,z + 1}, new float[]{x,3.993f,z + 1},
                    0,-1,0, u0,v0,u0+0.059f,v0,u0+0.059f,v0+0.049f,u0,v0+0.049f);
            }
            add(details, sky, texture("tropical_mural"), 3);
        }
    }

    /**
     * A step block from floor level 1.0 up to the prop's y, with a thin tread on top.
     */
    private static void stairStep(List<Detail> details, World.Prop prop) {
        // Example: prop.y 1.4 gives height 0.4 and a box centred at 1.2, spanning 1.0 to 1.4.
        float height = (float) prop.y() - 1.0f;
        Builder step = new Builder((float) prop.x(), 1.0f + height * 0.5f, (float) prop.z(), prop.yaw());
        step.box(0, 0, 0, 0.40f, height, 1.80f);
        add(details, step, null, 12);
        // The tread is 0.014 thick with its top at prop.y. It is 0.412 wide and shifted by -0.007,
        // so it projects about 0.013 past the step on the local -x side.
        Builder tread = new Builder((float) prop.x(), (float) prop.y() - 0.007f, (float) prop.z(), prop.yaw());
        tread.box(-0.007f, 0, 0, 0.412f, 0.014f, 1.80f);
        add(details, tread, null, 4);
    }
    /**
     * A slab 0.15 thick with its top at prop.y. It ignores the prop's yaw, so it is always 2.80 in
     * x by 2.20 in z.
     */
    private static void mezzanine(List<Detail> details, World.Prop prop) {
        Builder slab = new Builder((float) prop.x(), (float) prop.y() - 0.075f, (float) prop.z(), 0f);
        slab.box(0, 0, 0, 2.80f, 0.150f, 2.20f);
        add(details, slab, null, 4);
    }

    /** Open protection rail with vertical supports. */
    private static void mezzanineRail(List<Detail> details, World.Prop prop) {
        // A rail turned more than 0.5 radians runs along z and takes the slab's 2.20 side;
        // otherwise it takes the 2.80 side. Height is 0.95 and material is 12.
        rail(details, (float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw(),
                Math.abs(prop.yaw()) > 0.5f ? 2.20f : 2.80f, 0.95f, 12);
    }
    /**
     * Two jambs at x ±1.035 and a head at 2.79 make a frame 2.14 wide; it is also used for
     * scene_loop_high_door.
     */
    private static void abyssDoor(List<Detail> details, World.Prop prop) {
        Builder frame = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        for (int side : new int[]{-1, 1}) frame.box(side * 1.035f, 1.400f, 0, 0.07f, 2.80f, 0.14f);
        frame.box(0, 2.79f, 0, 2.14f, 0.08f, 0.14f);
        add(details, frame, null, 4);
    }

    /**
     * A guard plate with material 14, and a glowing strip with material 8 set 0.032 further out.
     */
    private static void abyssWallLight(List<Detail> details, World.Prop prop) {
        Builder guard = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        guard.box(0, 0, 0.012f, 1.30f, 0.220f, 0.044f);
        add(details, guard, null, 14);
        Builder glow = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        glow.box(0, 0, 0.044f, 1.20f, 0.160f, 0.024f);
        add(details, glow, null, 8);
    }

    /**
     * The cabinet body and two rounded doors share the plaster texture with material 5. The dark
     * panel and base, the metal handles and the slats are separate meshes.
     */
    private static void refrigerator(List<Detail> details, World.Prop prop) {
        Builder enamel = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        enamel.box(0, 0.903f, 0.035f, 0.90f, 1.794f, 0.628f);
        // Refrigerator and freezer doors.
        enamel.roundedPanel(0, 0.648f, -0.334f, 0.874f, 1.185f, 0.028f, 0.030f);
        enamel.roundedPanel(0, 1.517f, -0.334f, 0.874f, 0.514f, 0.028f, 0.030f);
        add(details, enamel, texture("plaster"), 5);
        Builder detail = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        // A thin dark panel sits between the body's front and the doors' back faces.
        detail.box(0, 0.922f, -0.310f, 0.879f, 1.718f, 0.012f);
        detail.box(0, 0.017f, -0.005f, 0.820f, 0.034f, 0.590f);
        add(details, detail, null, 14);
        Builder metal = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        // Each handle is {centre height, length}: two standoffs run out from the door to z -0.390,
        // joined by a vertical grip.
        for (float[] handle : new float[][]{{0.840f,0.430f},{1.510f,0.230f}}) {
            float y = handle[0], length = handle[1];
            metal.rod(-0.315f, y - length * 0.5f, -0.349f, -0.315f, y - length * 0.5f, -0.390f, 0.014f, 8);
            metal.rod(-0.315f, y + length * 0.5f, -0.349f, -0.315f, y + length * 0.5f, -0.390f, 0.014f, 8);
            metal.rod(-0.315f, y - length * 0.5f, -0.390f, -0.315f, y + length * 0.5f, -0.390f, 0.018f, 10);
        }
        // Nine small slats along the front of the base, 0.055 apart.
        for (int i = 0; i < 9; i++) metal.box(-0.220f + i * 0.055f, 0.038f, -0.352f, 0.030f, 0.009f, 0.008f);
        add(details, metal, null, 14);
    }

    /** Sideboard with three drawer fronts on short feet. */
    private static void sideboard(List<Detail> details, World.Prop prop) {
        // The carcass, top and four feet form one mesh with material 12; the drawer fronts and
        // handles follow as separate meshes.
        Builder body = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        body.box(0, 0.515f, 0.014f, 1.60f, 0.720f, 0.620f);
        body.box(0, 0.882f, 0.000f, 1.60f, 0.036f, 0.650f);
        // Feet at the four combinations of x ±0.670 and z ±0.250.
        for (int x = -1; x <= 1; x += 2) for (int z = -1; z <= 1; z += 2)
            body.box(x * 0.670f, 0.085f, z * 0.250f, 0.100f, 0.170f, 0.100f);
        add(details, body, null, 12);
        Builder doors = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        // Three drawer fronts centred at the listed heights, each 1.50 wide and 0.212 tall,
        // standing proud of the carcass front.
        for (float y : new float[]{0.275f,0.510f,0.745f}) doors.roundedPanel(0, y, -0.314f, 1.50f, 0.212f, 0.014f, 0.018f);
        add(details, doors, null, 4);
        Builder handles = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        // Each drawer gets two standoffs at x ±0.130, joined by a bar at z -0.362.
        for (float y : new float[]{0.275f,0.510f,0.745f}) {
            handles.rod(-0.130f, y, -0.332f, -0.130f, y, -0.362f, 0.009f, 6);
            handles.rod( 0.130f, y, -0.332f,  0.130f, y, -0.362f, 0.009f, 6);
            handles.rod(-0.130f, y, -0.362f,  0.130f, y, -0.362f, 0.014f, 8);
        }
        add(details, handles, null, 14);
    }

    /**
     * Builds a food-court chair or table from a wood mesh and a metal mesh. The flag picks both
     * the shape and the wood material: 38 for chairs, 37 for tables.
     */
    private static void foodCourtFurniture(List<Detail> details, World.Prop prop, boolean chair) {
        Builder wood = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        Builder metal = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        if (chair) {
            wood.box(0, 0.470f, 0, 0.460f, 0.055f, 0.450f);
            wood.box(0, 0.750f, -0.225f, 0.460f, 0.350f, 0.045f);
            for (int side : new int[]{-1, 1}) {
                // The rear legs run up to form the back posts, the front legs stop at the seat,
                // and a side rail joins them under the seat.
                metal.rod(side * 0.220f, 0.035f, -0.230f, side * 0.210f, 0.900f, -0.250f, 0.015f, 8);
                metal.rod(side * 0.240f, 0.035f, 0.240f, side * 0.210f, 0.455f, 0.190f, 0.015f, 8);
                metal.rod(side * 0.210f, 0.440f, -0.230f, side * 0.210f, 0.440f, 0.220f, 0.015f, 8);
            }
        } else {
            wood.box(0, 0.770f, 0, 2.0f, 0.070f, 1.3f);
            // Four legs at x ±0.850, z ±0.510 reach the underside of the 0.070 top at 0.735, with
            // an apron box below it.
            for (int x = -1; x <= 1; x += 2) for (int z = -1; z <= 1; z += 2)
                metal.rod(x * 0.850f, 0.025f, z * 0.510f, x * 0.850f, 0.735f, z * 0.510f, 0.029f, 10);
            metal.box(0, 0.680f, 0, 1.76f, 0.100f, 1.04f);
        }
        add(details, wood, null, chair ? 38 : 37);
        add(details, metal, null, 25);
    }

    /**
     * A round top and a pedestal with four splayed feet, all in one plaster-textured mesh.
     */
    private static void patioTable(List<Detail> details, World.Prop prop) {
        Builder table = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        table.cylinder(0, 0.716f, 0, 0.550f, 0.026f, 40);
        table.cylinder(0, 0.050f, 0, 0.070f, 0.670f, 12);
        // Feet point at 0, 90, 180 and 270 degrees in the local frame. Each is a sloping rod out
        // to radius 0.440, with a short pad beyond it.
        for (int i = 0; i < 4; i++) {
            float a = (float)(i * Math.PI / 2);
            float rx = (float)Math.cos(a), rz = (float)Math.sin(a);
            table.rod(0, 0.120f, 0, rx * 0.440f, 0.045f, rz * 0.440f, 0.026f, 8);
            table.rod(rx * 0.400f, 0.045f, rz * 0.400f, rx * 0.460f, 0.037f, rz * 0.460f, 0.031f, 8);
        }
        add(details, table, texture("plaster"), 5);
    }

    /**
     * Lays four place settings at the one table that create matches by position. Every place's
     * napkin, plate and cutlery are appended into three shared collectors, so the whole setting
     * becomes three meshes.
     */
    private static void diningSettings(List<Detail> details, World.Prop prop) {
        Builder cloth = new Builder(0, 0, 0, 0), china = new Builder(0, 0, 0, 0), steel = new Builder(0, 0, 0, 0);
        // Each entry is {x offset, z offset, yaw}: two places at x ±0.85 and two at z ±0.30, each
        // with its own yaw. The offsets are added straight to world x and z, so the table's own
        // yaw is not applied to them.
        float[][] place = {{-0.850f,0.000f,(float)Math.PI/2},{0.850f,0.000f,-(float)Math.PI/2},{0,-0.300f,0},{0,0.300f,(float)Math.PI}};
        for (float[] p : place) {
            // The napkin's origin is 0.884 above the table prop's y, turned by the place's yaw.
            Builder napkin = new Builder((float) prop.x() + p[0], (float) prop.y() + 0.884f, (float) prop.z() + p[1], p[2]);
            napkin.quad(new float[]{-0.220f,0,-0.170f}, new float[]{-0.220f,0,0.170f},
                    new float[]{0.220f,0,0.170f}, new float[]{0.220f,0,-0.170f}, 0,1,0);
            // Napkin standing as an open ring beside the plate.
            for (int i = 0; i < 20; i++) {
                // Twenty steps of π/10 make a full circle for the napkin ring.
                float a0 = (float)(i * Math.PI / 10), a1 = (float)((i + 1) * Math.PI / 10);
                float c0 = (float)Math.cos(a0), s0 = (float)Math.sin(a0);
                float c1 = (float)Math.cos(a1), s1 = (float)Math.sin(a1);
                float cx = 0.167f, cz = -0.087f;
                // The ring's outer wall widens from radius 0.038 at its base to 0.045 at its top,
                // with outward normals.
                napkin.quadWithNormals(
                    new float[]{cx + c0 * 0.038f, 0.003f, cz + s0 * 0.038f},
                    new float[]{cx + c0 * 0.045f, 0.132f, cz + s0 * 0.045f},
                    new float[]{cx + c1 * 0.045f, 0.132f, cz + s1 * 0.045f},
                    new float[]{cx + c1 * 0.038f, 0.003f, cz + s1 * 0.038f},
                    new float[]{c0,0,s0}, new float[]{c0,0,s0}, new float[]{c1,0,s1}, new float[]{c1,0,s1});
                // The inner wall runs from radius 0.033 to 0.040, wound the other way with inward
                // normals, which gives the ring its thickness.
                napkin.quadWithNormals(
                    new float[]{cx + c1 * 0.040f, 0.131f, cz + s1 * 0.040f},
                    new float[]{cx + c0 * 0.040f, 0.131f, cz + s0 * 0.040f},
                    new float[]{cx + c0 * 0.033f, 0.014f, cz + s0 * 0.033f},
                    new float[]{cx + c1 * 0.033f, 0.014f, cz + s1 * 0.033f},
                    new float[]{-c1,0,-s1}, new float[]{-c0,0,-s0}, new float[]{-c0,0,-s0}, new float[]{-c1,0,-s1});
                // A rod along the top edge, at the midpoint radius 0.0425.
                napkin.rod(cx + c0 * 0.0425f, 0.132f, cz + s0 * 0.0425f,
                           cx + c1 * 0.0425f, 0.132f, cz + s1 * 0.0425f, 0.003f, 5);
            }
            // A disc at the ring's base.
            napkin.cylinder(0.167f, 0.005f, -0.087f, 0.034f, 0.004f, 20);
            cloth.append(napkin);
            // The plate's origin sits 0.006 above the napkin's, so the plate lies over the napkin.
            Builder plate = new Builder((float) prop.x() + p[0], (float) prop.y() + 0.890f, (float) prop.z() + p[1], p[2]);
            plate.cylinder(0, 0, 0, 0.099f, 0.008f, 32);
            // Raised rim as a low-poly solid of revolution.
            for (int i = 0; i < 32; i++) {
                float a0 = (float)(i * Math.PI / 16), a1 = (float)((i + 1) * Math.PI / 16);
                float c0 = (float)Math.cos(a0), s0 = (float)Math.sin(a0);
                float c1 = (float)Math.cos(a1), s1 = (float)Math.sin(a1);
                // (0.56, 0.8284933) has unit length, so every rim normal is unit length. The
                // normals tilt inward as the rim rises outward from radius 0.099 to 0.125.
                float slope = 0.56f, up = 0.8284933f;
                plate.quadWithNormals(new float[]{c0*0.099f,0.008f,s0*0.099f}, new float[]{c1*0.099f,0.008f,s1*0.099f},
                    new float[]{c1*0.125f,0.025f,s1*0.125f}, new float[]{c0*0.125f,0.025f,s0*0.125f},
                    new float[]{-c0*slope,up,-s0*slope}, new float[]{-c1*slope,up,-s1*slope},
                    new float[]{-c1*slope,up,-s1*slope}, new float[]{-c0*slope,up,-s0*slope});
            }
            china.append(plate);
            // Cutlery at 0.891 up: a fork stem with three tines on one side, and a flat knife on
            // the other.
            Builder metalware = new Builder((float) prop.x() + p[0], (float) prop.y() + 0.891f, (float) prop.z() + p[1], p[2]);
            metalware.rod(-0.160f,0,-0.090f,-0.160f,0,0.090f, 0.005f, 6);
            for (int i = 0; i < 3; i++) metalware.rod(-0.168f+i*0.008f,0,-0.070f,-0.168f+i*0.008f,0,-0.115f,0.002f,4);
            metalware.box(0.148f,0,0.015f,0.012f,0.006f,0.190f);
            steel.append(metalware);
        }
        // Napkins take the blue curtain texture and plates the plaster texture; the cutlery is
        // untextured, with material 14.
        add(details, cloth, texture("curtain_blue"), 1);
        add(details, china, texture("plaster"), 5);
        add(details, steel, null, 14);
    }

    /**
     * A patio chair built entirely as one plaster-textured mesh.
     */
    private static void patioChair(List<Detail> details, World.Prop prop) {
        Builder frame = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        // Seven seat slats, 0.058 deep, at 0.066 spacing across z.
        for (int i = 0; i < 7; i++) frame.box(0, 0.425f, -0.205f + i * 0.066f, 0.470f, 0.030f, 0.058f);
        for (int side : new int[]{-1, 1}) {
            frame.rod(side * 0.235f, 0.420f, -0.205f, side * 0.250f, 0.035f, -0.260f, 0.019f, 8);
            frame.rod(side * 0.235f, 0.420f,  0.205f, side * 0.260f, 0.035f,  0.260f, 0.019f, 8);
            frame.rod(side * 0.235f, 0.405f, -0.225f, side * 0.235f, 0.800f, -0.280f, 0.025f, 8);
            frame.rod(side * 0.225f, 0.600f, -0.250f, side * 0.225f, 0.600f,  0.140f, 0.020f, 8);
            frame.rod(side * 0.225f, 0.600f,  0.140f, side * 0.225f, 0.420f,  0.205f, 0.017f, 8);
        }
        // Eighteen steps of π/18 trace a half ellipse 0.235 wide and 0.100 high across the back at
        // z -0.280. It starts and ends on the tops of the back posts.
        for (int i = 0; i < 18; i++) {
            float a = (float)(i * Math.PI / 18), b = (float)((i + 1) * Math.PI / 18);
            frame.rod(0.235f * (float)Math.cos(a), 0.800f + 0.100f * (float)Math.sin(a), -0.280f,
                      0.235f * (float)Math.cos(b), 0.800f + 0.100f * (float)Math.sin(b), -0.280f, 0.024f, 8);
        }
        for (int i = 0; i < 7; i++) {
            float x = -0.180f + i * 0.060f;
            // Seven spindles rise to the arch, topping out at 0.81 + 0.05(1 - |x| / 0.2): 0.86 at
            // the centre and 0.815 at x ±0.18.
            frame.rod(x, 0.490f, -0.240f, x, 0.810f + 0.050f * (1 - Math.abs(x) / 0.20f), -0.280f, 0.015f, 6);
        }
        add(details, frame, texture("plaster"), 5);
    }

    /**
     * Two handrails and three treads in one mesh with material 25.
     */
    private static void poolLadder(List<Detail> details, World.Prop prop) {
        Builder rail = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        for (int side : new int[]{-1, 1}) {
            float z = side * 0.290f;
            // An upright rises from the deck at local x 0.330 up to 0.560.
            rail.rod(0.330f, 0.015f, z, 0.330f, 0.560f, z, 0.031f, 12);
            for (int i = 0; i < 18; i++) {
                float a = (float)(i * Math.PI / 18), b = (float)((i + 1) * Math.PI / 18);
                // A half ellipse centred at x -0.085 with half-widths 0.415 and 0.350. At angle 0
                // it joins the upright at x 0.330; at angle π it reaches x -0.500, where the
                // descending leg starts.
                rail.rod(-0.085f + 0.415f * (float)Math.cos(a), 0.560f + 0.350f * (float)Math.sin(a), z,
                         -0.085f + 0.415f * (float)Math.cos(b), 0.560f + 0.350f * (float)Math.sin(b), z, 0.031f, 12);
            }
            // The leg goes down to 0.880 below the prop's y.
            rail.rod(-0.500f, 0.560f, z, -0.500f, -0.880f, z, 0.031f, 12);
            rail.cylinder(0.330f, 0.004f, z, 0.062f, 0.020f, 16);
        }
        // Treads at 0.17, 0.46 and 0.75 below the prop's y. Each is a round bar across the two
        // legs, with a flat plate on top.
        for (float y : new float[]{-0.170f,-0.460f,-0.750f}) {
            rail.rod(-0.500f,y,-0.290f,-0.500f,y,0.290f,0.035f,10);
            rail.box(-0.500f,y+0.021f,0,0.110f,0.018f,0.510f);
        }
        add(details, rail, null, 25);
    }

    /**
     * A flared pot, a soil disc and fronds, as three meshes.
     */
    private static void poolPlant(List<Detail> details, World.Prop prop) {
        Builder pot = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        // Twenty-four segments of π/12 go all the way round the pot.
        for (int i = 0; i < 24; i++) {
            float a = (float)(i * Math.PI / 12), b = (float)((i+1) * Math.PI / 12);
            float c0=(float)Math.cos(a), s0=(float)Math.sin(a), c1=(float)Math.cos(b), s1=(float)Math.sin(b);
            // The pot widens from radius 0.20 at y 0.030 to 0.28 at y 0.530, moving 0.08 out over
            // 0.5 up, so its outward normal is (c, -0.16, s). Dividing by √1.0256 makes that unit
            // length, since c² + s² = 1.
            pot.quadWithNormals(new float[]{c0*0.20f,0.030f,s0*0.20f}, new float[]{c1*0.20f,0.030f,s1*0.20f},
                new float[]{c1*0.28f,0.530f,s1*0.28f}, new float[]{c0*0.28f,0.530f,s0*0.28f},
                new float[]{c0/ (float)Math.sqrt(1.0255999565124512),-0.160f/(float)Math.sqrt(1.0255999565124512),s0/(float)Math.sqrt(1.0255999565124512)},
                new float[]{c1/(float)Math.sqrt(1.0255999565124512),-0.160f/(float)Math.sqrt(1.0255999565124512),s1/(float)Math.sqrt(1.0255999565124512)},
                new float[]{c1/(float)Math.sqrt(1.0255999565124512),-0.160f/(float)Math.sqrt(1.0255999565124512),s1/(float)Math.sqrt(1.0255999565124512)},
                new float[]{c0/(float)Math.sqrt(1.0255999565124512),-0.160f/(float)Math.sqrt(1.0255999565124512),s0/(float)Math.sqrt(1.0255999565124512)});
            // A bead along the top rim.
            pot.rod(c0*0.280f,0.530f,s0*0.280f, c1*0.280f,0.530f,s1*0.280f,0.019f,6);
        }
        add(details, pot, texture("plaster"), 5);
        // The soil disc uses yaw 0; a disc is unchanged by yaw.
        Builder soil = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), 0);
        soil.cylinder(0, 0.493f, 0, 0.264f, 0.007f, 24); add(details, soil, null, 12);
        Builder plant = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        for (int i = 0; i < 11; i++) {
            // Frond i points along angle i × 2.39996 radians in the local horizontal plane.
            float ang = i * 2.39996f;
            float x = (float)Math.cos(ang), z = (float)Math.sin(ang);
            // reach cycles through four heights, 0.850 to 1.480; spread cycles through three
            // outward distances, 0.320 to 0.480.
            float reach = 0.850f + (i % 4) * 0.210f, spread = 0.320f + (i % 3) * 0.080f;
            // A stem from the soil to 72 % of spread, at the reach height.
            plant.rod(0,0.500f,0,x*spread*0.720f,reach,z*spread*0.720f,0.007f,5);
            for (int j = 0; j < 5; j++) {
                float t0 = j / 5f, t1 = (j + 1f) / 5f;
                // Along the blade, the radius grows from 20 % to 100 % of spread and the height
                // drops by 0.18 t². The half-width, 0.110 sin(tπ), is zero at both tips.
                float r0 = spread * (0.20f + 0.80f*t0), r1 = spread * (0.20f + 0.80f*t1);
                float y0 = reach - 0.180f*t0*t0, y1 = reach - 0.180f*t1*t1;
                float w0 = 0.110f * (float)Math.sin(t0*Math.PI), w1 = 0.110f * (float)Math.sin(t1*Math.PI);
                // Blade edges are offset sideways along (-z, x), the perpendicular to the frond's
                // direction.
                float[] p0={x*r0-z*w0,y0,z*r0+x*w0}, pA={x*r0+z*w0,y0,z*r0-x*w0};
                float[] p1={x*r1+z*w1,y1,z*r1-x*w1}, pB={x*r1-z*w1,y1,z*r1+x*w1};
                // Each blade segment is drawn twice, with reversed winding and opposite normals,
                // so it shows from above and below.
                plant.quad(p0,pA,p1,pB,0,1,0); plant.quad(pB,p1,pA,p0,0,-1,0);
            }
        }
        add(details, plant, null, 13);
    }

    /**
     * Builds a railing centred on (x, z) at base y, running along local x for the given length;
     * texel is passed on as the material.
     */
    private static void rail(List<Detail> details, float x, float y, float z, float yaw,
                             float length, float height, int texel) {
        Builder rail = new Builder(x, y, z, yaw);
        // The top rail is 0.070 tall and centred so that its top lies exactly at height; it
        // overruns the length by 0.055.
        rail.box(0, height - 0.035f, 0, length + 0.055f, 0.070f, 0.100f);
        rail.box(0, 0.110f, 0, length, 0.055f, 0.055f);
        // Posts are about 0.18 apart with at least two intervals, and posts + 1 uprights run from
        // end to end. Example: length 2.80 gives 16 intervals, so 17 uprights 0.175 apart.
        int posts = Math.max(2, (int) Math.ceil(length / 0.18f));
        for (int i = 0; i <= posts; i++)
            rail.box(-length * 0.5f + i * length / posts, height * 0.5f, 0, 0.035f, height, 0.035f);
        add(details, rail, null, texel);
    }

    /**
     * Hangs ducts, pipes, brackets and cables under a ceiling level, along two fixed rows of world
     * z, in four sections 4.25 long covering x 104 to 121.
     */
    private static void abyssServices(List<Detail> details, World.Prop prop) {
        float level = (float) prop.y();
        for (int side = 0; side < 2; side++) {
            for (int section = 0; section < 4; section++) {
                float x0 = 104f + section * 4.25f, x1 = x0 + 4.25f;
                float z = side == 0 ? 51.75f : 69.25f;
                // inward is -1 for the row at z 51.75 and +1 for the row at 69.25, so the offsets
                // in one row mirror those in the other.
                float inward = side == 0 ? -1f : 1f;
                Builder duct = new Builder(x0, level, z, 0);
                // A duct box, a pipe and three clamps per section, in one mesh with material 5.
                duct.box(2.125f, -0.440f, inward * 0.240f, 4.25f, 0.280f, 0.340f);
                duct.rod(0, -0.620f, 0, 4.25f, -0.620f, 0, 0.085f, 10);
                for (float ix : new float[]{0.35f, 2.05f, 3.75f}) {
                    duct.box(ix, -0.440f, inward * 0.240f, 0.028f, 0.302f, 0.360f);
                    duct.rod(ix, -0.620f, 0, ix + 0.06f, -0.620f, 0, 0.098f, 10);
                }
                add(details, duct, null, 5);
                Builder support = new Builder(x0, level, z, 0);
                // Brackets and cables share a mesh with material 14.
                support.box(2.125f, -0.245f, inward * 0.100f, 4.25f, 0.100f, 0.070f);
                for (float ix : new float[]{0.35f, 2.05f, 3.75f}) {
                    // Each bracket drops from the level and turns under the duct and pipe.
                    support.rod(ix, -0.170f, inward * 0.390f, ix, -0.680f, inward * 0.390f, 0.012f, 5);
                    support.rod(ix, -0.680f, inward * 0.390f, ix, -0.680f, -inward * 0.120f, 0.012f, 5);
                }
                // Two cables sagging between the supports.
                for (int strand = 0; strand < 2; strand++) for (int i = 0; i < 12; i++) {
                    // Cables sag as sin(tπ) across the section; strand 1 sags 0.120 more and hangs
                    // 0.060 further out.
                    float t0 = i / 12f, t1 = (i + 1f) / 12f;
                    float lift = 0.290f + strand * 0.120f;
                    float y0 = -0.330f - lift * (float) Math.sin(t0 * Math.PI);
                    float y1 = -0.330f - lift * (float) Math.sin(t1 * Math.PI);
                    support.rod(t0 * 4.25f, y0, -inward * (0.120f + strand * 0.060f),
                                t1 * 4.25f, y1, -inward * (0.120f + strand * 0.060f), 0.009f, 5);
                }
                // A drop pipe appears on sections where section + side + the level's integer part
                // is a multiple of 3. Example: level 4, side 0, section 2 gives 6, so it is drawn.
                if ((section + side + (int) level) % 3 == 0) {
                    for (int i = 0; i < 8; i++) {
                        // Eight steps of π/16 bend a quarter circle of radius 0.300 down from the
                        // pipe. The bend ends at x 3.100, y -0.890, where the straight drop
                        // continues.
                        float a = (float) (i * Math.PI / 16), b = (float) ((i + 1) * Math.PI / 16);
                        support.rod(2.80f + 0.300f * (float) Math.sin(a), -0.590f - 0.300f * (1 - (float) Math.cos(a)), inward * 0.080f,
                                    2.80f + 0.300f * (float) Math.sin(b), -0.590f - 0.300f * (1 - (float) Math.cos(b)), inward * 0.080f, 0.046f, 8);
                    }
                    support.rod(3.100f, -0.890f, inward * 0.080f, 3.100f, -1.100f, inward * 0.080f, 0.046f, 8);
                }
                add(details, support, null, 14);
            }
        }
    }

    /**
     * Turns one World structure box into meshes by kind: sloped ramps, railings, or boxes split
     * into a grid, with extra edging for decks and partitions.
     */
    private static void structure(List<Detail> details, World.Structure structure) {
        float x0 = (float) structure.minX(), x1 = (float) structure.maxX();
        float y0 = (float) structure.minY(), y1 = (float) structure.maxY();
        float z0 = (float) structure.minZ(), z1 = (float) structure.maxZ();
        // A ramp_x rises from y0 at x0 to y1 at x1. x1 must exceed x0, because the slope divides
        // by the run.
        if (structure.kind().equals("ramp_x")) {
            float slope = (y1 - y0) / (x1 - x0);
            float length = (float) Math.sqrt(1 + slope * slope);
            // The ramp is split into pieces no longer than 4 in x, each its own mesh. Example: a
            // run of 10 with a rise of 2 gives slope 0.2 and three pieces of 3.33.
            int samples = Math.max(1, (int)Math.ceil((x1 - x0) / 4.0f));
            for (int i = 0; i < samples; i++) {
                float xa = x0 + (x1 - x0) * i / samples;
                float xb = x0 + (x1 - x0) * (i + 1) / samples;
                float ya = y0 + (xa - x0) * slope, yb = y0 + (xb - x0) * slope;
                Builder sloped = new Builder(0,0,0, 0);
                // The sloped top has normal (-slope, 1, 0) normalised, pointing up and back
                // against the rise.
                sloped.quad(new float[]{xa,ya,z1}, new float[]{xb,yb,z1}, new float[]{xb,yb,z0}, new float[]{xa,ya,z0},
                    -slope / length, 1.0f / length, 0);
                // Side walls at z1 and z0 close the wedge under the slope. No face is needed at
                // x0, because the height there is zero.
                sloped.quad(new float[]{xa,y0,z1}, new float[]{xb,y0,z1}, new float[]{xb,yb,z1}, new float[]{xa,ya,z1},
                    0,0,1);
                sloped.quad(new float[]{xb,y0,z0}, new float[]{xa,y0,z0}, new float[]{xa,ya,z0}, new float[]{xb,yb,z0},
                    0,0,-1);
                // Only the last piece gets the vertical end face at x1, where the full rise is
                // reached.
                if (i == samples - 1) sloped.quad(new float[]{xb,y0,z1}, new float[]{xb,y0,z0},
                    new float[]{xb,yb,z0}, new float[]{xb,yb,z1}, 1,0,0);
                add(details, sloped, null, structure.material());
            }
            return;
        }
        // A rail runs along whichever horizontal extent is longer, with y1 - y0 as its height.
        if (structure.kind().equals("rail")) {
            boolean alongX = x1 - x0 > z1 - z0;
            float length = alongX ? x1 - x0 : z1 - z0;
            // The rail is split into runs of at most 5, each centred (s + 0.5) run lengths along
            // the axis. Example: length 12 gives three runs of 4, centred at 2, 6 and 10.
            int segments = Math.max(1, (int)Math.ceil(length / 5.0f));
            for (int s = 0; s < segments; s++) {
                float along = (s + 0.5f) * length / segments;
                rail(details, alongX ? x0 + along : (x0 + x1) * 0.5f,
                    y0, alongX ? (z0 + z1) * 0.5f : z0 + along, alongX ? 0 : (float) Math.PI / 2,
                    length / segments, y1 - y0, structure.material());
            }
            return;
        }
        // Any other kind is split into cells of at most 6 units per axis, each cell a separate box
        // mesh with the structure's material. Example: a 13 by 2 by 4 box gives 3 × 1 × 1 cells of
        // 4.33 by 2 by 4.
        int nx = Math.max(1, (int) Math.ceil((x1 - x0) / 6.0f));
        int ny = Math.max(1, (int) Math.ceil((y1 - y0) / 6.0f));
        int nz = Math.max(1, (int) Math.ceil((z1 - z0) / 6.0f));
        for (int x = 0; x < nx; x++) for (int y = 0; y < ny; y++) for (int z = 0; z < nz; z++) {
            float fx0 = (x1 - x0) / nx, fy0 = (y1 - y0) / ny, fz0 = (z1 - z0) / nz;
            Builder part = new Builder(x0 + (x + 0.5f) * fx0, y0 + (y + 0.5f) * fy0,
                    z0 + (z + 0.5f) * fz0, 0);
            part.box(0, 0, 0, fx0, fy0, fz0);
            add(details, part, null, structure.material());
            // A deck adds thin boards just outside the outer faces of its edge cells, 80 % of a
            // cell's height, with material 14.
            if (structure.kind().equals("deck")) {
                float cx = x0 + (x + 0.5f) * fx0, cy = (y0 + y1) * 0.5f, cz = z0 + (z + 0.5f) * fz0;
                Builder edge = new Builder(cx, cy, cz, 0);
                // The boards sit 0.002 clear of the box, so they never share its surface.
                if (x == 0) edge.box(-fx0 * 0.5f - 0.002f, 0, 0, 0.008f, fy0 * 0.80f, fz0);
                if (x == nx - 1) edge.box(fx0 * 0.5f + 0.002f, 0, 0, 0.008f, fy0 * 0.80f, fz0);
                if (z == 0) edge.box(0, 0, -fz0 * 0.5f - 0.002f, fx0, fy0 * 0.80f, 0.008f);
                if (z == nz - 1) edge.box(0, 0, fz0 * 0.5f + 0.002f, fx0, fy0 * 0.80f, 0.008f);
                add(details, edge, null, 14);
            }
            // A partition adds a band 72 % wide on both z faces of every cell, and a 0.036 band
            // along the top of both x faces, with material 12.
            if (structure.kind().equals("partition")) {
                float cx = x0 + (x + 0.5f) * fx0, cy = y0 + (y + 0.5f) * fy0, cz = z0 + (z + 0.5f) * fz0;
                Builder cuts = new Builder(cx, cy, cz, 0);
                for (int side : new int[]{-1, 1}) {
                    cuts.box(0,0,side * (fz0 * 0.5f + 0.002f), fx0 * 0.72f, fy0, 0.008f);
                    cuts.box(side * (fx0 * 0.5f + 0.002f), fy0 * 0.5f - 0.018f, 0, 0.008f, 0.036f, fz0);
                }
                add(details, cuts, null, 12);
            }
        }
    }

    /**
     * A square textured sign, rolled 0.285 radians in its own plane and hung from the ceiling
     * above it by two wires.
     */
    private static void clearance(List<Detail> details, World world, World.Prop prop) {
        // The side length and centre height come from World's sign helpers for this prop.
        float size = World.signSide(prop), centre = World.signCenterY(prop), roll = 0.285f;
        // The front and the dark core share the same yaw and roll, so their faces stay aligned.
        Builder panel = new Builder((float) prop.x(), centre, (float) prop.z(),
                prop.yaw(), 0.0f, roll);
        // A front face at local z +0.005 and a back quad at -0.005 facing -z, both textured.
        panel.plane(-size * 0.5f, -size * 0.5f, size * 0.5f, size * 0.5f, 0.005f, false);
        panel.quad(new float[]{size / 2,size / 2,-0.005f}, new float[]{size / 2,-size / 2,-0.005f},
                new float[]{-size / 2,-size / 2,-0.005f}, new float[]{-size / 2,size / 2,-0.005f},
                0, 0, -1);
        add(details, panel, texture("clearance"), 0);
        Builder dark = new Builder((float) prop.x(), centre, (float) prop.z(),
                prop.yaw(), 0.0f, roll);
        // A dark core 0.008 thick and 0.002 smaller, filling the gap between the two faces.
        dark.box(0.0f, 0.0f, 0.0f, size - 0.002f, size - 0.002f, 0.008f);
        add(details, dark, null, 19);
        // Two wires run from the tilted sign's top edge straight up to the
        // first solid block above it.
        Builder wires = new Builder((float) prop.x(), centre, (float) prop.z(), prop.yaw());
        // The wires builder has no roll, so the panel's roll is applied to the anchor points by
        // hand.
        float cosine = (float) Math.cos(roll), sine = (float) Math.sin(roll);
        // Searches upward for a solid block, starting from the first whole cell at or above the
        // sign's top edge and stopping at H - 1. Example: centre 2.3 and size 1 start the search
        // at 3.
        int ceilingY = (int) Math.ceil(centre + size * 0.5f);
        while (ceilingY < World.H - 1 && !world.solid((int) prop.x(), ceilingY, (int) prop.z())) ceilingY++;
        for (float side : new float[]{-size * 0.36f, size * 0.36f}) {
            // Rotating the top-edge points (±0.36 size, size / 2) by the roll angle gives anchors
            // on the tilted top edge; the formula matches the builder's roll matrix.
            float fixedX = side * cosine - size * 0.5f * sine;
            float fixedY = side * sine + size * 0.5f * cosine;
            // Each wire runs straight up in local y, from its anchor to the base of the ceiling
            // block.
            wires.rod(fixedX, fixedY, 0, fixedX, ceilingY - centre, 0, 0.0035f, 5);
        }
        add(details, wires, null, 14);
    }

    /**
     * Lays a sheet of research notes on the first solid block at or below the prop, in the prop's
     * column.
     */
    private static void notes(List<Detail> details, World world, World.Prop prop) {
        int cellX = (int) Math.floor(prop.x());
        int cellZ = (int) Math.floor(prop.z());
        float supportY = 1.015f;
        // Scans down from floor(prop.y), capped at H - 1, to the first solid cell; the sheet rests
        // 0.015 above that block's top. If no cell is solid, the default 1.015 stays.
        for (int y = Math.min(World.H - 1, (int) Math.floor(prop.y())); y >= 0; y--) {
            if (world.solid(cellX, y, cellZ)) {
                supportY = y + 1.015f;
                break;
            }
        }
        // Above y 1.5 the sheet never lies lower than 0.012 over the prop's own y. Example: prop.y
        // 1.8 over a block top at 1.0 gives max(1.015, 1.812) = 1.812.
        if (prop.y() > 1.5) supportY = Math.max(supportY, (float) prop.y() + 0.012f);
        paper(details, (float) prop.x(), supportY, (float) prop.z(),
                prop.yaw(), 0.46f, 0.64f);
    }

    /**
     * One up-facing textured quad, with width along local x and depth along local z, centred on
     * (x, y, z) and turned by yaw.
     */
    private static void paper(List<Detail> details, float x, float y, float z,
                              float yaw, float width, float depth) {
        Builder sheet = new Builder(x, y, z, yaw);
        sheet.quad(new float[]{-width / 2,0,-depth / 2}, new float[]{-width / 2,0,depth / 2},
                new float[]{width / 2,0,depth / 2}, new float[]{width / 2,0,-depth / 2},
                0, 1, 0);
        add(details, sheet, texture("field_notes"), 0);
    }

    /** Ship's wheel: a torus rim with eight spokes ending in handles. */
    private static void wheel(List<Detail> details, World.Prop prop) {
        // The rim, spokes, handles and hub form one wood mesh with material 12; the column is
        // separate, with material 14.
        Builder oak = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        // The rim radius and tube thickness scale with the prop; 40 × 7 steps give 280 quads for
        // the torus.
        float major = 0.61f * prop.scale();
        int majorSteps = 40, minorSteps = 7;
        float tubeRadius = 0.065f * prop.scale();

        for (int major_i = 0; major_i < majorSteps; major_i++) for (int minor_i = 0; minor_i < minorSteps; minor_i++) {
            float a0 = (float) (major_i * Math.PI * 2.0 / majorSteps);
            float a1 = (float) ((major_i + 1) * Math.PI * 2.0 / majorSteps);
            float b0 = (float) (minor_i * Math.PI * 2.0 / minorSteps);
            float b1 = (float) ((minor_i + 1) * Math.PI * 2.0 / minorSteps);
            float[] p0 = torus(major, tubeRadius, a0, b0);
            float[] p1 = torus(major, tubeRadius, a1, b0);
            float[] p2 = torus(major, tubeRadius, a1, b1);
            float[] p3 = torus(major, tubeRadius, a0, b1);
            oak.quadWithNormals(p0, p1, p2, p3, torusNormal(a0, b0), torusNormal(a1, b0),
                    torusNormal(a1, b1), torusNormal(a0, b1));
        }

        // Eight spokes 45 degrees apart run past the rim to 1.32 times its radius; the thicker
        // handles span 1.20 to 1.40.
        for (int spoke = 0; spoke < 8; spoke++) {
            float yaw = (float) (spoke * Math.PI / 4.0);
            float ux = (float) Math.cos(yaw), uy = (float) Math.sin(yaw);
            oak.rod(0, 0, 0, ux * major * 1.32f, uy * major * 1.32f, 0,
                    0.035f * prop.scale(), 7);
            oak.rod(ux * major * 1.20f, uy * major * 1.20f, 0,
                    ux * major * 1.40f, uy * major * 1.40f, 0, 0.055f * prop.scale(), 7);
        }
        // A hub along z, the wheel's axis, since the torus lies in local XY.
        oak.rod(0, 0, -0.12f, 0, 0, 0.12f, 0.14f * prop.scale(), 12);
        add(details, oak, null, 12);

        // The column's size does not follow the prop's scale.
        Builder column = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        column.rod(0, 0, 0.12f, 0, -0.85f, 0.22f, 0.060f, 8);
        add(details, column, null, 14);
    }

    /** Point on a torus lying in the XY plane. */
    private static float[] torus(float major, float tube, float majorAngle, float minorAngle) {
        // The distance from the wheel's axis is major + tube cos(minor); the z coordinate is tube
        // sin(minor).
        float radialDistance = major + tube * (float) Math.cos(minorAngle);
        return new float[]{radialDistance * (float) Math.cos(majorAngle),
                radialDistance * (float) Math.sin(majorAngle), tube * (float) Math.sin(minorAngle)};
    }

    /**
     * The unit surface normal at the same angles; it depends on neither radius.
     */
    private static float[] torusNormal(float majorAngle, float minorAngle) {
        return new float[]{(float) (Math.cos(majorAngle) * Math.cos(minorAngle)),
                (float) (Math.sin(majorAngle) * Math.cos(minorAngle)),
                (float) Math.sin(minorAngle)};
    }

    /**
     * Draws an arch through a wall one cell thick. plane is the wall's fixed coordinate, and start
     * to end are the cells scanned along it at y 1.
     */
    private static void openingArch(List<Detail> details, World world, int plane,
                                    int start, int end, boolean xPlane) {
        int fillStart = -1, fillEnd = -1;
        // Only the first and last air cells count, so any solid cells between them are spanned by
        // the same arch.
        for (int cross = start; cross <= end; cross++) {
            int x = xPlane ? plane : cross, z = xPlane ? cross : plane;
            if (world.get(x, 1, z) != 0) continue;
            if (fillStart < 0) fillStart = cross;
            fillEnd = cross;
        }
        // No air cell in the range means no arch.
        if (fillStart < 0) return;
        // Example: air at cells 17 and 18 gives centre 18.0 and halfWidth 1.0.
        float centre = (fillStart + fillEnd + 1) * 0.5f, halfWidth = (fillEnd - fillStart + 1) * 0.5f;
        // The local origin sits 0.015 beyond the cell's higher face, so local z 0 and -1.030 land
        // on the two wall faces with 0.015 to spare. With xPlane, yaw π/2 carries local x along
        // world -z and local z along world x.
        float basePlane = xPlane ? plane + 1.015f : centre;
        float baseCross = xPlane ? centre : plane + 1.015f;
        float yaw = xPlane ? (float) Math.PI / 2 : 0;
        // The arch springs at 1.60 and rises at most 0.76, less in narrow openings; halfWidth 1.0
        // gives 0.72. The infill runs up to local 3.0, which is world 4.0.
        float spring = 1.60f, rise = Math.min(0.76f, halfWidth * 0.72f), top = 3.0f;
        Builder lintel = new Builder(basePlane, 1.0f, baseCross, yaw);
        Builder reveal = new Builder(basePlane, 1.0f, baseCross, yaw);
        // Mouldings on both faces, at depths 0.026 and -1.056, each 0.026 outside a lintel face.
        for (float depth : new float[]{0.026f, -1.056f}) {
            for (int side : new int[]{-1, 1}) {
                // A jamb strip and a thin bead on each side, up to the spring height.
                reveal.box(side * halfWidth, spring * 0.5f, depth, 0.068f, spring, 0.046f);
                reveal.rod(side * (halfWidth + 0.045f), 0, depth, side * (halfWidth + 0.045f), spring, depth, 0.016f, 6);
            }
            // Forty steps of π/40 trace the arch's half ellipse, plus an outer bead 0.045 further
            // out.
            for (int i = 0; i < 40; i++) {
                float a0 = (float) (i * Math.PI / 40), a1 = (float) ((i + 1) * Math.PI / 40);
                reveal.rod(halfWidth * (float) Math.cos(a0), spring + rise * (float) Math.sin(a0), depth,
                           halfWidth * (float) Math.cos(a1), spring + rise * (float) Math.sin(a1), depth, 0.034f, 7);
                reveal.rod((halfWidth + 0.045f) * (float) Math.cos(a0), spring + (rise + 0.045f) * (float) Math.sin(a0), depth,
                           (halfWidth + 0.045f) * (float) Math.cos(a1), spring + (rise + 0.045f) * (float) Math.sin(a1), depth, 0.013f, 5);
            }
        }
        // Wall infill between the arch curve and the ceiling, in local coordinates.
        for (int i = 0; i < 40; i++) {
            float lx0 = -halfWidth + 2 * halfWidth * i / 40.0f;
            float lx1 = -halfWidth + 2 * halfWidth * (i + 1) / 40.0f;
            // The height of the ellipse x²/halfWidth² + (y - spring)²/rise² = 1 at each column
            // edge; max(0, …) keeps float rounding at the ends from going below zero.
            float ly0 = spring + rise * (float) Math.sqrt(Math.max(0, 1 - lx0 * lx0 / (halfWidth * halfWidth)));
            float ly1 = spring + rise * (float) Math.sqrt(Math.max(0, 1 - lx1 * lx1 / (halfWidth * halfWidth)));
            // The infill's front face, from the curve up to top, at local z 0.
            lintel.quad(new float[]{lx0,ly0,0}, new float[]{lx1,ly1,0}, new float[]{lx1,top,0}, new float[]{lx0,top,0},
                0, 0, 1);
            // The back face at -1.030, with reversed winding and a -z normal.
            lintel.quad(new float[]{lx1,ly1,-1.030f}, new float[]{lx0,ly0,-1.030f}, new float[]{lx0,top,-1.030f}, new float[]{lx1,top,-1.030f},
                0, 0, -1);
            // A soffit under the curve, between the two faces; its normal, (slope, -1) normalised,
            // points down and away from the rise.
            float slope = (ly1 - ly0) / (lx1 - lx0), invLength = 1.0f / (float) Math.sqrt(1 + slope * slope);
            lintel.quad(new float[]{lx0,ly0,-1.030f}, new float[]{lx1,ly1,-1.030f}, new float[]{lx1,ly1,0}, new float[]{lx0,ly0,0},
                slope * invLength, -invLength, 0);
        }
        // The infill takes the material of the block at y 2 in the cell just before the opening
        // along the scan; if that block is not solid, it uses material 5.
        int material = world.get(xPlane ? plane : fillStart - 1, 2, xPlane ? fillStart - 1 : plane);
        add(details, lintel, null, World.isSolid(material) ? material : 5, true);
        // The mouldings are added only when the local origin's world z is below 44; the infill
        // always is. Both are lightmapped.
        if (baseCross < 44.0f) add(details, reveal, texture("plaster"), 5, true);
    }

    /**
     * Adds skirting, wainscot and cove moulding to wall faces in two areas of the grid, batching
     * the runs in tiles of 8 by 8 cells.
     */
    private static void architecturalTrim(List<Detail> details, World world) {
        Map<Integer, Builder> trim = new LinkedHashMap<>();
        Map<Integer, Builder> wainscot = new LinkedHashMap<>();
        int[][] directions = {{1,0},{-1,0},{0,1},{0,-1}};
        // Scans cells x 6 to 60 and z 6 to 77, keeping only those with x ≤ 33, z ≤ 43, or with x ≥
        // 8, z ≥ 44.
        for (int x = 6; x <= 60; x++) for (int z = 6; z <= 77; z++) {
            boolean inTrimArea = (x <= 33 && z <= 43) || (x >= 8 && z >= 44);
            if (!inTrimArea) continue;
            int wall = world.get(x, 1, z);
            // Only wall blocks with id 5, 1 or 9 at y 1 get trim.
            if (wall != 5 && wall != 1 && wall != 9) continue;
            for (int[] direction : directions) {
                int airX = x + direction[0], airZ = z + direction[1];
                // A face is trimmed where its neighbour is air at y 1, over a non-air floor at y
                // 0.
                if (world.get(airX, 1, airZ) != 0 || world.get(airX, 0, airZ) == 0) continue;
                // Tile key: x / 8 stays below 16, so every tile gets a distinct key. Example: cell
                // (20, 30) goes to tile 2 + 3 × 16 = 50.
                int region = x / 8 + (z / 8) * 16;
                // LinkedHashMap keeps tiles in first-seen order, so the mesh order is the same on
                // every run.
                Builder runs = trim.computeIfAbsent(region, ignored -> new Builder(0, 0, 0, 0));
                // 0.002 in front of the wall face, on the air side.
                float px = x + 0.5f + direction[0] * 0.502f;
                float pz = z + 0.5f + direction[1] * 0.502f;
                // The skirting profile as {height, depth} pairs: 0.032 deep, vertical up to 0.105,
                // then chamfered back to the wall at 0.140.
                profileTrim(runs, px, pz, direction[0], direction[1], 1.0f,
                        new float[][]{{0,0},{0,0.032f},{0.105f,0.032f},{0.125f,0.022f},{0.140f,0.012f},{0.140f,0f}});
                // Where x ≤ 33 and z < 37, on wall id 5, a flat panel from 0.140 to 0.910 and a
                // chair rail from 0.905 to 0.965 are added.
                if (x <= 33 && z < 37 && wall == 5) {
                    Builder panel = wainscot.computeIfAbsent(region, ignored -> new Builder(0, 0, 0, 0));
                    profileTrim(panel, px, pz, direction[0], direction[1], 1.0f,
                            new float[][]{{0.140f,0.012f},{0.910f,0.012f}});
                    profileTrim(runs, px, pz, direction[0], direction[1], 1.0f,
                            new float[][]{{0.905f,0.015f},{0.918f,0.034f},{0.946f,0.034f},{0.965f,0.014f},{0.965f,0f}});
                }
                // Cove moulding where the wall meets a ceiling block.
                int height = 2;
                while (height < 7 && world.get(airX, height, airZ) == 0) height++;
                // The search above finds the first non-air cell over the neighbour, climbing from
                // y 2 and stopping at 7. A cove is added only for z < 44, when that cell is a
                // ceiling block (id 3) at height 3 to 5; the cove's profile hangs 0.095 below it.
                if (z < 44 && height >= 3 && height <= 5 && world.get(airX, height, airZ) == 3)
                    profileTrim(runs, px, pz, direction[0], direction[1], height - 0.095f,
                            new float[][]{{0,0},{0,0.018f},{0.018f,0.018f},{0.047f,0.058f},{0.095f,0.058f},{0.095f,0f}});
            }
        }
        // Trim runs are plaster-textured with material 5, and wainscot panels use the wood albedo
        // with material 4; all are lightmapped.
        for (Builder runs : trim.values()) add(details, runs, texture("plaster"), 5, true);
        for (Builder panel : wainscot.values())
            add(details, panel, new ResourceLocation("backrooms", "textures/materials/wood/albedo.png"), 4, true);
    }

    /**
     * Sweeps a 2D profile of {height above baseY, depth out from the wall} along one cell face,
     * one quad per profile step.
     */
    private static void profileTrim(Builder builder, float centreX, float centreZ,
                                    int outX, int outZ, float baseY, float[][] profile) {
        // Half a cell along the face, slightly over 0.5, so runs on neighbouring cells overlap by
        // 0.0002.
        float along1X = -outZ * 0.5001f, along1Z = outX * 0.5001f;
        for (int i = 0; i + 1 < profile.length; i++) {
            float y0=baseY+profile[i][0], y1=baseY+profile[i+1][0];
            float d0=profile[i][1], d1=profile[i+1][1];
            // The quad normal, (out × dy, -dd, out × dy) normalised, is perpendicular to the step
            // in the height-depth plane; steps of zero length are skipped. Example: a step
            // straight out from depth 0 to 0.032 at one height gives normal (0, -1, 0).
            float dy=y1-y0, dd=d1-d0, length=(float)Math.sqrt(dy*dy+dd*dd);
            if (length < 1e-5f) continue;
            builder.quad(
                new float[]{centreX-along1X+outX*d0, y0, centreZ-along1Z+outZ*d0},
                new float[]{centreX+along1X+outX*d0, y0, centreZ+along1Z+outZ*d0},
                new float[]{centreX+along1X+outX*d1, y1, centreZ+along1Z+outZ*d1},
                new float[]{centreX-along1X+outX*d1, y1, centreZ-along1Z+outZ*d1},
                outX*dy/length, -dd/length, outZ*dy/length);
        }
    }

    /**
     * A ceiling vent over a fixed column. The ceiling is found by climbing from y 2 to the first
     * non-air block, and the vent is drawn only if that block is id 3 at y 3 or above.
     */
    private static void ventilation(List<Detail> details, World world, int cellX, int cellZ) {
        int ceiling = 2;
        while (ceiling < World.H - 1 && world.get(cellX, ceiling, cellZ) == 0) ceiling++;
        if (ceiling < 3 || world.get(cellX, ceiling, cellZ) != 3) return;
        // A collar 0.032 thick with its top 0.026 below the ceiling, then a grille frame with
        // eleven louvres 0.048 apart just beneath it.
        Builder collar = new Builder(cellX + 0.5f, ceiling - 0.026f, cellZ + 0.5f, 0f);
        collar.box(0, -0.016f, 0, 0.550f, 0.032f, 0.550f);
        add(details, collar, null, 14, true);

        Builder grille = new Builder(cellX + 0.5f, ceiling - 0.055f, cellZ + 0.5f, 0f);
        for (int side : new int[]{-1, 1}) {
            grille.box(side * 0.276f, 0, 0, 0.023f, 0.018f, 0.580f);
            grille.box(0, 0, side * 0.276f, 0.580f, 0.018f, 0.023f);
        }
        for (int i = 0; i < 11; i++) grille.box(0, -0.010f, -0.240f + i * 0.048f, 0.520f, 0.016f, 0.020f);
        add(details, grille, texture("plaster"), 5, true);
    }

    /**
     * Scans every interior cell from y 3 upward for light blocks (id 8) with air below and a
     * ceiling block (id 3) beside them, and frames each one with a fitting and a lens.
     */
    private static void ceilingFixtures(List<Detail> details, World world) {
        // Troffer frames and diffusers under ceiling light cells.
        for (int y = 3; y < World.H - 1; y++)
            for (int z = 1; z < World.D - 1; z++)
                for (int x = 1; x < World.W - 1; x++) {
                    if (world.get(x,y,z) != 8 || world.get(x,y-1,z) != 0) continue;
                    // At least one of the four horizontal neighbours must be ceiling block id 3.
                    boolean beside = world.get(x-1,y,z) == 3 || world.get(x+1,y,z) == 3
                            || world.get(x,y,z-1) == 3 || world.get(x,y,z+1) == 3;
                    if (!beside) continue;
                    // A light whose left neighbour is also a light starts no fitting. A fitting
                    // starts at a light whose left neighbour is not one, and also covers its right
                    // neighbour if that is a light.
                    if (world.get(x - 1, y, z) == 8) continue;
                    // Two horizontally adjacent light cells share one fitting.
                    int cells = world.get(x + 1, y, z) == 8 ? 2 : 1;
                    // The width leaves 0.04 at each end. Example: two cells give width 1.92 and a
                    // fitting centred at x + 1.
                    float width = cells - 0.08f;
                    Builder fitting = new Builder(x + cells * 0.5f, y - 0.035f, z + 0.5f, 0);
                    for (int side : new int[]{-1, 1}) {
                        fitting.box(side * width * 0.5f, -0.015f, 0, 0.042f, 0.065f, 0.97f);
                        fitting.box(0, -0.015f, side * 0.464f, width, 0.065f, 0.042f);
                    }
                    // Cells inside these fixed regions get a frame with material 19 and no
                    // louvres; elsewhere the frame has material 14 and cross louvres.
                    boolean partOfNeon = x>=63 && x<97 && z>=30 && z<42 || x>=97 && z>=7 && z<41
                        || x>=8 && x<=61 && z>=44 && z<78 || x>=64 && x<=81 && z>=53 && z<=64
                        || z>=114;
                    // cells × 8 - 1 louvres at equal spacing: 15 for a two-cell fitting, 0.12
                    // apart.
                    if (!partOfNeon) for (int i=1;i<cells*8;i++)
                        fitting.box(-width*0.5f+i*width/(cells*8), -0.014f, 0, 0.006f,0.012f,0.89f);
                    add(details, fitting, null, partOfNeon ? 19 : 14, true);
                    Builder lens = new Builder(x + cells * 0.5f, y - 0.012f, z + 0.5f, 0);
                    lens.box(0, 0, 0, width - 0.048f, 0.014f, 0.878f);
                    // The lens, with material 8, is added without the lightmap flag, unlike the
                    // frame.
                    add(details, lens, null, 8);
                }
    }

    /**
     * A tripod and a power strip at fixed world positions, each one mesh with material 14.
     */
    private static void laboratoryEquipment(List<Detail> details, World world) {
        // A tripod and a power strip with a coiled cable.
        Builder brass = new Builder(13.40f, 1.0f, 45.65f, 0f);
        // Three legs 120 degrees apart run from radius 0.32 up to a point at 1.10, each with a
        // brace.
        for (int i = 0; i < 3; i++) {
            float a = (float) (i * Math.PI * 2 / 3);
            brass.rod((float) Math.cos(a) * 0.32f, 0.025f, (float) Math.sin(a) * 0.32f, 0.00f, 1.10f, 0.00f, 0.016f, 7);
            brass.rod((float) Math.cos(a) * 0.18f, 0.060f, (float) Math.sin(a) * 0.18f, 0.00f, 0.50f, 0.00f, 0.006f, 5);
        }
        brass.rod(0.00f, 0.700f, 0.00f, 0.00f, 1.28f, 0.00f, 0.025f, 8);
        brass.box(0.00f, 1.31f, 0.00f, 0.22f, 0.085f, 0.17f);
        brass.box(0.02f, 1.42f, -0.01f, 0.14f, 0.12f, 0.24f);
        brass.rod(0.02f, 1.42f, -0.12f, 0.02f, 1.42f, -0.19f, 0.047f, 12);
        brass.rod(0.06f, 1.28f, 0.015f, 0.20f, 1.18f, 0.22f, 0.011f, 6);
        add(details, brass, null, 14);

        Builder power = new Builder(10.10f, 1.032f, 47.00f, 0f);
        power.box(0, 0, 0, 0.110f, 0.048f, 0.340f); // housing
        for (int i = 0; i < 3; i++) power.box(0, 0.028f, -0.090f + i * 0.090f, 0.045f, 0.028f, 0.038f);
        // A cable coiled three times round (0.5, 0.4), at radii 0.260, 0.281 and 0.302, each loop
        // in 28 segments.
        for (int coil = 0; coil < 3; coil++) for (int i = 0; i < 28; i++) {
            float a0 = (float) (i * Math.PI * 2 / 28), a1 = (float) ((i + 1) * Math.PI * 2 / 28);
            float r = 0.260f + coil * 0.021f;
            power.rod(0.500f + r * (float) Math.cos(a0), -0.013f, 0.400f + r * (float) Math.sin(a0),
                      0.500f + r * (float) Math.cos(a1), -0.013f, 0.400f + r * (float) Math.sin(a1), 0.009f, 5);
        }
        // A lead runs from the strip towards the coil, then up to 0.700.
        power.rod(0,0.010f,-0.180f,0.320f,0.015f,-0.300f,0.009f,5);
        power.rod(0.320f,0.015f,-0.300f,0.640f,0.008f,-0.820f,0.009f,5);
        power.rod(0.640f,0.008f,-0.820f,0.670f,0.700f,-0.960f,0.009f,5);
        add(details, power, null, 14);
    }

    /**
     * A high-backed chair in two meshes. The wood frame, turned rings, arched top rail, crest and
     * scrolls form one mesh with material 27; the cushions form a second, with material 26.
     */
    private static void purpleThrone(List<Detail> details, World.Prop prop) {
        Builder oak = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        for (int side : new int[]{-1, 1}) {
            // The front legs end at 0.560; the back legs rise to 1.730 as back posts.
            oak.rod(side * 0.420f, 0.080f, -0.360f, side * 0.400f, 0.560f, -0.340f, 0.034f, 10);
            oak.rod(side * 0.420f, 0.080f,  0.360f, side * 0.400f, 1.730f,  0.340f, 0.034f, 10);
            // Turned rings on each back post, at six heights.
            for (float y : new float[]{0.130f,0.270f,0.530f,1.170f,1.550f,1.700f})
                oak.cylinder(side * 0.400f, y, 0.340f, 0.055f, 0.050f, 10);
            oak.rod(side * 0.430f, 0.800f, -0.320f, side * 0.430f, 0.830f, 0.320f, 0.036f, 12);
            oak.rod(side * 0.430f, 0.550f, -0.310f, side * 0.430f, 0.800f, -0.310f, 0.025f, 10);
        }
        oak.box(0, 0.470f, 0, 0.860f, 0.130f, 0.800f);
        // A half ellipse across the back in 24 steps of π/24, 0.400 wide and 0.160 high above
        // 1.540.
        for (int i = 0; i < 24; i++) {
            float a0 = (float) (i * Math.PI / 24), a1 = (float) ((i + 1) * Math.PI / 24);
            oak.rod(0.400f * (float) Math.cos(a0), 1.540f + 0.160f * (float) Math.sin(a0), 0.340f,
                    0.400f * (float) Math.cos(a1), 1.540f + 0.160f * (float) Math.sin(a1), 0.340f, 0.031f, 8);
        }
        // Crest ring plus a pair of spiral scrolls.
        for (int i = 0; i < 32; i++) {
            // A full ellipse in 32 steps, 0.180 by 0.074, centred at 1.735.
            float a0 = (float) (i * Math.PI * 2 / 32), a1 = (float) ((i + 1) * Math.PI * 2 / 32);
            oak.rod(0.180f * (float) Math.cos(a0),1.735f+0.074f*(float)Math.sin(a0),0.330f,
                    0.180f * (float) Math.cos(a1),1.735f+0.074f*(float)Math.sin(a1),0.330f,0.014f,8);
        }
        // Over 28 steps, each scroll's radius shrinks from 0.055 to zero while its angle reaches 8
        // radians, giving a spiral on each side at x ±0.245.
        for (int side:new int[]{-1,1}) for(int i=0;i<28;i++){
            float t0=i/28f,t1=(i+1)/28f,r0=0.055f*(1-t0),r1=0.055f*(1-t1);
            oak.rod(side*(0.245f+r0*(float)Math.cos(t0*8f)),1.680f+r0*(float)Math.sin(t0*8f),0.325f,
             side*(0.245f+r1*(float)Math.cos(t1*8f)),1.680f+r1*(float)Math.sin(t1*8f),0.325f,0.010f,6);
        }
        add(details, oak, null, 27);

        Builder upholstery = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        upholstery.box(0, 0.575f, -0.020f, 0.760f, 0.110f, 0.690f);
        // The back cushion and the crest cushion, both built by pillow.
        upholstery.pillow(0, 1.160f, 0.320f, 0.730f, 0.800f, 0.070f, 0.045f);
        upholstery.pillow(0, 1.735f, 0.330f, 0.315f, 0.115f, 0.030f, 0.012f);
        add(details, upholstery, null, 26);
    }

    /**
     * A pole with a base disc, an octagonal face with edge rods, and glyphs made of small boxes.
     */
    private static void stopSign(List<Detail> details, World.Prop prop) {
        Builder pole = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        pole.rod(0,0,0,0,1.720f,0,0.025f,8); pole.cylinder(0,0,0,0.180f,0.028f,16);
        add(details, pole, null, 14);
        Builder octagon = new Builder((float) prop.x(), (float) prop.y()+1.650f, (float) prop.z(), prop.yaw());
        Builder border = new Builder((float) prop.x(), (float) prop.y()+1.650f, (float) prop.z(), prop.yaw());
        // Corners sit at odd multiples of π/8 on radius 0.390, so the top and bottom edges are
        // level. Each triangle fans from the centre, and its outer edge gets a border rod.
        for (int i=0;i<8;i++){float a0=(float)((i+0.5)*Math.PI/4),a1=(float)((i+1.5)*Math.PI/4),r=0.390f,c0=r*(float)Math.cos(a0),s0=r*(float)Math.sin(a0),c1=r*(float)Math.cos(a1),s1=r*(float)Math.sin(a1);
            octagon.vertex(new float[]{0,0,0.025f},new float[]{0,0,1},0.5f,0.5f);octagon.vertex(new float[]{c0,s0,0.025f},new float[]{0,0,1},0,0);octagon.vertex(new float[]{c1,s1,0.025f},new float[]{0,0,1},1,0);
            border.rod(c0,s0,0.030f,c1,s1,0.030f,0.012f,6);}
        // The octagonal face has material 28; the border rods and glyphs share material 19.
        add(details, octagon, null, 28);
        // Chunky 3x5 "STOP" glyphs.
        String[] g={"111100111001111","111010010010010","111101101101111","110101110100100"};
        // Each glyph string holds a 3-wide, 5-tall grid, read row by row. A '1' places a 0.032
        // square on a 0.034 pitch; glyphs are 0.142 apart, starting at x -0.255.
        for(int ch=0;ch<4;ch++)for(int y=0;y<5;y++)for(int x=0;x<3;x++)if(g[ch].charAt(y*3+x)=='1')
            border.box(-0.255f+ch*0.142f+x*0.034f,0.085f-y*0.034f,0.042f,0.032f,0.032f,0.010f);
        add(details, border, null, 19);
    }

    /**
     * Two jagged crack edges at z ±0.340, each made of 16 slices over a height of 3.0; the prop's
     * yaw is ignored.
     */
    private static void verticalCrack(List<Detail> details, World.Prop prop) {
        Builder crack = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), 0f);
        for (int side:new int[]{-1,1}) for(int i=0;i<16;i++){
            // Here z is the slice's base height and h its height. depth wanders with sin(2.1i +
            // side), between 0.006 and 0.038.
            float z=i*3.0f/16,h=3.0f/16,depth=0.022f+0.016f*(float)Math.sin(i*2.1+side);
            // A sloped sliver on the -x face at each slice, and a box on the +x side.
            crack.quad(new float[]{-0.356f,z,side*(0.340f+depth)},new float[]{-0.365f,z,side*0.340f},
             new float[]{-0.365f,z+h,side*0.340f},new float[]{-0.356f,z+h,side*(0.340f+depth)},-1,0,0);
            crack.box(0.351f,z+h/2,side*(0.340f+depth/2),0.018f,h-0.004f,depth);
        }
        add(details, crack, null, 5);
    }

    /** Heap of cabinets, chairs, a table, a rolled rug and a lamp. */
    private static void furniturePile(List<Detail> details, World.Prop prop) {
        // Stacks five cabinets, seven chairs, a tilted table, a rolled rug and a lamp around the
        // prop position, each piece with its own tilt.
        float x=(float)prop.x(), y=(float)prop.y(), z=(float)prop.z();
        // After the position, the cabinet arguments are width, height, depth, yaw, pitch, roll,
        // and whether it has drawers.
        cabinet(details,x-0.25f,y,z,1.40f,2.20f,0.72f,0.08f,0,0,false);
        cabinet(details,x-1.35f,y,z+0.50f,1.15f,1.30f,0.85f,-0.35f,0,0,true);
        cabinet(details,x+1.02f,y,z+0.50f,0.85f,2.80f,0.72f,0.10f,0,0.04f,false);
        cabinet(details,x+0.20f,y,z+1.13f,1.00f,0.80f,0.65f,0.30f,0,0,true);
        cabinet(details,x-0.78f,y+1.30f,z+0.55f,0.85f,1.12f,0.70f,-0.30f,0.12f,0.23f,true);
        // Each chair entry is {dx, dy, dz, yaw, pitch, roll} relative to the prop.
        float[][] chairs={{-0.40f,2.70f,0,0.30f,0,2.80f},{-1.20f,2.05f,0.80f,-0.50f,0.65f,1.10f},
         {0.65f,2.85f,0.55f,0.70f,-0.50f,1.80f},{1.20f,0.10f,1.15f,-0.90f,0,0.15f},
         {1.20f,1.10f,1.18f,-0.85f,0,0.12f},{-1.45f,0.12f,-0.80f,0.40f,0.80f,0.90f},
         {-0.90f,2.25f,-0.50f,1.60f,1.40f,0.40f}};
        for(float[] c:chairs) heapChair(details,x+c[0],y+c[1],z+c[2],c[3],c[4],c[5]);
        // A table top and a shelf on four legs, tilted by yaw 0.60, pitch 0.35 and roll -0.32.
        Builder board=new Builder(x-0.25f,y+2.40f,z-0.18f,0.60f,0.35f,-0.32f);
        board.box(0,0,0,2.30f,0.055f,0.68f); board.box(0.35f,0.10f,0,1.45f,0.032f,0.70f);
        for(int side:new int[]{-1,1}) for(int e:new int[]{-1,1})
            board.box(side*0.96f,0.45f,e*0.24f,0.070f,0.90f,0.070f);
        add(details,board,null,12);
        // The rug is one thick rod, radius 0.17 and 1.90 long, lying along the turned local x.
        Builder rug=new Builder(x-1.30f,y+0.12f,z+1.22f,0.35f,0f,0f);
        rug.rod(0,0.17f,0,1.90f,0.17f,0,0.17f,18); add(details,rug,null,18);
        // A lamp stem with a shade disc, tipped by pitch 0.70 and roll -0.80.
        Builder lamp=new Builder(x+0.40f,y+2.30f,z-0.15f,0,0.70f,-0.80f);
        lamp.rod(0,0,0,0,1.10f,0,0.018f,8); lamp.cylinder(0,1.080f,0,0.180f,0.045f,16);
        add(details,lamp,null,14);
    }

    /**
     * Builds one cabinet as three meshes: shell and cap, framed fronts, and handles. With drawers
     * it gets one column of three drawers; otherwise two doors side by side.
     */
    private static void cabinet(List<Detail> details,float x,float y,float z,float w,float h,
                                float d,float yaw,float pitch,float roll,boolean drawers){
        // Adding π turns local -z, where the fronts are built, towards world +z when yaw is 0.
        yaw+=(float)Math.PI;
        Builder shell=new Builder(x,y,z,yaw,pitch,roll);
        // The shell stands on y with height h; the cap overhangs it by 0.0275 on each side.
        shell.box(0,h*0.5f,0,w,h,d);
        shell.box(0,h+0.025f,0,w+0.055f,0.050f,d+0.055f);
        add(details,shell,null,12);
        Builder fronts=new Builder(x,y,z,yaw,pitch,roll), metal=new Builder(x,y,z,yaw,pitch,roll);
        int cx=drawers?1:2, cy=drawers?3:1;
        for(int ix=0;ix<cx;ix++) for(int iy=0;iy<cy;iy++){
            // cxw and cyw are the centre of each front; each front is 0.026 narrower and 0.035
            // shorter than its cell.
            float cxw=-w*0.5f+(ix+0.5f)*w/cx, cyw=(iy+0.5f)*h/cy;
            float fw=w/cx-0.026f, fh=h/cy-0.035f;
            fronts.box(cxw,cyw,-d*0.5f-0.018f,fw,fh,0.034f);
            for(int side:new int[]{-1,1}){
                // Frame strips sit 0.035 in from each edge, standing 0.022 out from the front.
                fronts.box(cxw+side*(fw/2-0.035f),cyw,-d*0.5f-0.040f,0.038f,fh,0.014f);
                fronts.box(cxw,cyw+side*(fh/2-0.035f),-d*0.5f-0.040f,fw-0.050f,0.038f,0.014f);
            }
            // Drawer handles are centred; door handles sit 0.075 in from the edge where the doors
            // meet. Example: width 2.0 gives doors centred at ±0.5 with fw 0.974, and handles at
            // about ±0.088.
            float hx=drawers?cxw:cxw+(ix==0?1:-1)*(fw*0.5f-0.075f);
            metal.rod(hx-0.065f,cyw,-d*0.5f-0.062f,hx+0.065f,cyw,-d*0.5f-0.062f,0.009f,8);
            for(int side:new int[]{-1,1})
                metal.rod(hx+side*0.065f,cyw,-d*0.5f-0.018f,hx+side*0.065f,cyw,-d*0.5f-0.062f,0.008f,6);
        }
        add(details,fronts,null,4);
        add(details,metal,null,14);
    }

    /**
     * A wooden chair with a cushion, which can be built at any tilt for the heap.
     */
    private static void heapChair(List<Detail> details,float x,float y,float z,float yaw,float pitch,float roll){
        Builder wood=new Builder(x,y,z,yaw,pitch,roll);
        wood.box(0,0.460f,0,0.570f,0.085f,0.580f);
        for(int side:new int[]{-1,1}){
            wood.rod(side*0.230f,0.040f,-0.240f,side*0.220f,0.480f,-0.220f,0.025f,8);
            // The rear legs continue up to 1.140 as back posts.
            wood.rod(side*0.230f,0.040f, 0.240f,side*0.220f,1.140f, 0.300f,0.025f,8);
            wood.rod(side*0.230f,0.230f,-0.220f,side*0.230f,0.230f, 0.240f,0.015f,8);
        }
        wood.box(0,1.100f,0.300f,0.600f,0.110f,0.045f);
        for(int i=-2;i<=2;i++) wood.rod(i*0.075f,0.500f,0.245f,i*0.075f,1.080f,0.300f,0.013f,7);
        add(details,wood,null,4);
        Builder cushion=new Builder(x,y,z,yaw,pitch,roll);
        cushion.box(0,0.513f,-0.015f,0.530f,0.045f,0.500f); add(details,cushion,null,18);
    }

    /**
     * A taller pool curtain: 3.70 wide and 5.08 high.
     */
    private static void poolCurtain(List<Detail> details,World.Prop prop){curtain(details,prop,3.70f,5.08f);}
    /**
     * A pleated curtain of 120 vertical strips with a rod on top, both lightmapped.
     */
    private static void curtain(List<Detail> details,World.Prop prop,float width,float height){
        Builder fabric=new Builder((float)prop.x(),(float)prop.y(),(float)prop.z(),prop.yaw());
        for(int i=0;i<120;i++){
            float t0=i/120f,t1=(i+1)/120f;
            float x0=t0*width-width/2,x1=t1*width-width/2;
            // Depth follows 0.065 cos(30πt): fifteen full waves across the width.
            float z0=0.065f*(float)Math.cos(t0*Math.PI*30),z1=0.065f*(float)Math.cos(t1*Math.PI*30);
            // dz0 is minus the depth's slope with respect to x = t × width, so (dz0, 0, 1)
            // normalised is the surface normal of z = 0.065 cos(30πt).
            float dz0=0.065f*(float)(30*Math.PI/width*Math.sin(t0*Math.PI*30));
            float dz1=0.065f*(float)(30*Math.PI/width*Math.sin(t1*Math.PI*30));
            float l0=(float)Math.sqrt(1+dz0*dz0),l1=(float)Math.sqrt(1+dz1*dz1);
            float[] n0={dz0/l0,0,1/l0},n1={dz1/l1,0,1/l1};
            // The hem rises and dips by 0.012 cos(30πt), following the pleats.
            fabric.quadWithNormals(new float[]{x0,0.012f*(float)Math.cos(t0*Math.PI*30),z0},new float[]{x1,0.012f*(float)Math.cos(t1*Math.PI*30),z1},
             new float[]{x1,height,z1},new float[]{x0,height,z0},n0,n1,n1,n0);
        }
        add(details,fabric,null,23,true);
        Builder rod=new Builder((float)prop.x(),(float)prop.y()+height,(float)prop.z(),prop.yaw());
        // A rod box 0.160 wider than the curtain, at the top height.
        rod.box(0,0.030f,0,width+0.160f,0.055f,0.075f); add(details,rod,null,14,true);
    }

    /** Low-relief circular ceiling fitting. */
    private static void recessedLight(List<Detail> details, World.Prop prop) {
        // A trim ring with material 30, and a smaller lens 0.009 lower with material 8; yaw is
        // ignored, since both are round.
        Builder trim = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), 0f);
        trim.cylinder(0, 0, 0, 0.130f, 0.025f, 24);
        add(details, trim, null, 30);
        Builder lens = new Builder((float) prop.x(), (float) prop.y() - 0.009f, (float) prop.z(), 0f);
        lens.cylinder(0, 0, 0, 0.100f, 0.013f, 24);
        add(details, lens, null, 8);
    }

    /**
     * An escutcheon, an outward arm and a short downturn, in one mesh with material 25.
     */
    private static void loungeSpout(List<Detail> details, World.Prop prop) {
        Builder spout = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        spout.box(0,0,0.015f,0.170f,0.095f,0.040f); // wall escutcheon
        spout.rod(0,0,0.020f,0,0,0.190f,0.025f,10);
        spout.rod(0,0,0.190f,0,-0.045f,0.190f,0.025f,10);
        add(details, spout, null, 25);
    }

    /** Low armchair with a slatted seat and a ribbed, arched back. */
    private static void loungeChair(List<Detail> details, World.Prop prop) {
        // One mesh with material 30: slats, legs, arms, back posts, spindles, an arched top rail
        // and a rear seat rail.
        Builder b = new Builder((float)prop.x(),(float)prop.y(),(float)prop.z(),prop.yaw());
        for(int i=0;i<8;i++) b.box(-0.226f+i*0.0645f,0.430f,0,0.055f,0.044f,0.480f); // seat slats
        for(int side:new int[]{-1,1}){
            b.rod(side*0.265f,0.025f,-0.275f,side*0.215f,0.445f,-0.200f,0.032f,6); // front leg
            b.rod(side*0.265f,0.025f, 0.285f,side*0.225f,0.445f, 0.230f,0.032f,6);
            b.box(side*0.275f,0.635f,0.005f,0.074f,0.042f,0.520f); // arm
            b.rod(side*0.272f,0.625f,-0.220f,side*0.225f,0.425f,-0.210f,0.027f,8);
            b.rod(side*0.275f,0.610f,0.245f,side*0.270f,0.860f,0.330f,0.034f,8); // back post
        }
        // Seven spindles whose tops rise towards the middle: 0.910 at i 0, 0.870 at i ±3.
        for(int i=-3;i<=3;i++){float x=i*0.073f;b.rod(x,0.460f,0.225f,x,0.870f+0.040f*(1-Math.abs(i)/3f),0.320f,0.026f,8);}
        // A half ellipse across the back in 24 steps, 0.275 wide and 0.090 high above 0.850.
        for(int i=0;i<24;i++){float a=(float)(i*Math.PI/24),c=(float)((i+1)*Math.PI/24);b.rod(0.275f*(float)Math.cos(a),0.850f+0.090f*(float)Math.sin(a),0.325f,0.275f*(float)Math.cos(c),0.850f+0.090f*(float)Math.sin(c),0.325f,0.035f,8);}
        b.box(0,0.455f,0.237f,0.500f,0.070f,0.045f);
        add(details,b,null,30);
    }

    /** Wall sconce with a lit panel. */
    private static void poolSconce(List<Detail> details, World.Prop prop) {
        // The housing and shade use material 14; the lit panel, with material 8, sits in front of
        // the housing.
        Builder fitting = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        fitting.box(0, 0.0f, 0.0f, 0.220f, 0.360f, 0.090f);
        fitting.box(0, 0.140f, 0.100f, 0.260f, 0.070f, 0.200f);
        add(details, fitting, null, 14);
        Builder lamp = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(), prop.yaw());
        lamp.box(0, -0.030f, 0.060f, 0.160f, 0.200f, 0.055f);
        add(details, lamp, null, 8);
    }

    /** Door frame with one leaf swung open and its handle. */
    private static void poolDoor(List<Detail> details, World.Prop prop) {
        // A frame of two posts and a head, plus one leaf 1.760 deep standing open along local z at
        // x -0.910; the handle is a separate mesh.
        Builder frame = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(),
                prop.yaw());
        frame.box(-0.940f, 1.450f, 0.000f, 0.100f, 2.900f, 0.140f);
        frame.box( 0.940f, 1.450f, 0.000f, 0.100f, 2.900f, 0.140f);
        frame.box(0.000f, 2.880f, 0.000f, 1.980f, 0.100f, 0.140f);
        frame.box(-0.910f, 1.410f, 0.900f, 0.070f, 2.800f, 1.760f);
        add(details, frame, null, 24);
        Builder handle = new Builder((float) prop.x(), (float) prop.y(), (float) prop.z(),
                prop.yaw());
        handle.rod(-0.855f, 1.320f, 1.500f, -0.855f, 1.120f, 1.500f, 0.015f, 8);
        add(details, handle, null, 14);
    }

    /**
     * Window dressing at a fixed position: pleated curtains on each side, a rod with two brackets,
     * and a frame with mullions and rails.
     */
    private static void domesticWindow(List<Detail> details) {
        // Pleated curtain panels on either side of the window.
        Builder curtain = new Builder(32.820f, 1.080f, 12.000f, -(float) Math.PI / 2);
        // Yaw -π/2 turns local x onto world +z. The left panel starts at local x -3.18 and the
        // right one at 2.34, each 0.84 wide.
        for (int side : new int[]{-1, 1}) {
            float x0 = side < 0 ? -3.18f : 2.34f;
            for (int i = 0; i < 48; i++) {
                float u0 = i / 48f, u1 = (i + 1f) / 48f;
                float xa = x0 + u0 * 0.84f, xb = x0 + u1 * 0.84f;
                // Six pleats per panel: depth 0.052 cos(12πu).
                float za = 0.052f * (float) Math.cos(u0 * Math.PI * 12.0);
                float zb = 0.052f * (float) Math.cos(u1 * Math.PI * 12.0);
                // 44.8798… equals 12π / 0.84, the change of phase per unit of x. za2 is therefore
                // minus the depth's slope, and (za2, 0, 1) normalised is the normal.
                float za2 = 0.052f * (float)(44.87989505128276 * Math.sin(u0 * Math.PI * 12.0));
                float zb2 = 0.052f * (float)(44.87989505128276 * Math.sin(u1 * Math.PI * 12.0));
                float la = (float) Math.sqrt(1 + za2 * za2), lb = (float) Math.sqrt(1 + zb2 * zb2);
                float[] norma = {za2 / la, 0, 1 / la}, normb = {zb2 / lb, 0, 1 / lb};
                // The hem waves by 0.008 cos(12πu), and the bottom edge sits 0.014 further out
                // than the top.
                float hema = 0.008f * (float) Math.cos(u0 * Math.PI * 12.0);
                float hemb = 0.008f * (float) Math.cos(u1 * Math.PI * 12.0);
                curtain.quadWithNormals(
                    new float[]{xa, hema, za + 0.014f}, new float[]{xb, hemb, zb + 0.014f},
                    new float[]{xb, 2.700f, zb}, new float[]{xa, 2.700f, za}, norma, normb, normb, norma);
            }
        }
        add(details, curtain, texture("curtain_blue"), 1, true);

        // A rod with two brackets returning 0.180 towards the wall.
        Builder rod = new Builder(32.780f, 3.860f, 12.000f, -(float) Math.PI / 2);
        rod.rod(-3.270f, 0f, 0f, 3.270f, 0f, 0f, 0.017f, 10);
        rod.rod(-3.150f, 0f, 0f, -3.150f, 0f, -0.180f, 0.015f, 8);
        rod.rod(3.150f, 0f, 0f, 3.150f, 0f, -0.180f, 0.015f, 8);
        add(details, rod, null, 14, true);

        // Four mullions, a sill, a head and a middle rail, plaster-textured and lightmapped.
        Builder recess = new Builder(32.985f, 2.000f, 12.000f, -(float) Math.PI / 2);
        for (float x : new float[]{-3.000f, -1.000f, 1.000f, 3.000f})
            recess.box(x, 0.950f, 0f, 0.065f, 1.910f, 0.055f);
        recess.box(0f, 0.025f, 0.025f, 6.140f, 0.085f, 0.220f);
        recess.box(0f, 1.890f, 0f, 6.100f, 0.063f, 0.055f);
        recess.box(0f, 0.920f, 0f, 6.100f, 0.055f, 0.055f);
        add(details, recess, texture("plaster"), 5, true);
    }

    /**
     * Finds every prop with model exit and hangs a two-sided textured sign 2.400 above it.
     */
    private static void exitSign(List<Detail> details, World world) {
        for (World.Prop prop : world.props) {
            if (!prop.model().equals("exit")) continue;
            // The front plane is offset 0.052 towards +z; the offset is in world z and is not
            // turned by the yaw.
            Builder sign = new Builder((float) prop.x(), (float) prop.y() + 2.400f,
                    (float) prop.z() + 0.052f, prop.yaw());
            sign.plane(-0.635f, -0.157f, 0.635f, 0.157f, 0f, false);
            add(details, sign, texture("exit"), 8);
            // The back plane is offset 0.052 towards -z and turned a half turn, so its face points
            // the opposite way.
            Builder back = new Builder((float) prop.x(), (float) prop.y() + 2.400f,
                    (float) prop.z() - 0.052f, prop.yaw() + (float) Math.PI);
            back.plane(-0.635f, -0.157f, 0.635f, 0.157f, 0f, false);
            add(details, back, texture("exit"), 8);
        }
    }

    /**
     * A desk setup: a brass cable across the floor and up to the desk, a note sheet, and a
     * keyboard with its keys.
     */
    private static void researchStation(List<Detail> details, World.Prop prop) {
        // The origin is on the floor at y 1.0, not at the prop's y, so the cable lies on the
        // floor.
        Builder brass = new Builder((float) prop.x(), 1.0f, (float) prop.z(), prop.yaw());
        // Cable winding across the floor, then rising to the desk.
        float[][] arm = {{0, 0, 0}, {0.40f, 0, 0.40f}, {1.20f, 0, 0.25f},
                {1.80f, 0, 1.20f}, {2.70f, 0, 1.10f}, {3.50f, 0, 1.70f}};
        // Joins consecutive arm points with rods 0.020 above the floor.
        for (int i = 0; i + 1 < arm.length; i++)
            brass.rod(arm[i][0], 0.020f, arm[i][2], arm[i + 1][0], 0.020f, arm[i + 1][2],
                    0.018f, 6);
        // A riser from the floor up to the prop's y, 0.18 back in local z.
        brass.rod(0, 0.020f, 0, 0, (float) prop.y() - 1.0f, -0.18f, 0.012f, 6);
        add(details, brass, null, 14);

        // A note sheet left of the keyboard, turned 0.15 further.
        paper(details, (float) prop.x() - 0.70f, (float) prop.y() + 0.006f,
                (float) prop.z() - 0.16f, prop.yaw() + 0.15f, 0.24f, 0.32f);
        Builder keyboard = new Builder((float) prop.x(), (float) prop.y() + 0.006f,
                (float) prop.z() + 0.06f, prop.yaw());
        keyboard.box(0, 0.015f, 0, 0.430f, 0.030f, 0.170f);
        add(details, keyboard, null, 5);
        Builder keys = new Builder((float) prop.x(), (float) prop.y() + 0.031f,
                (float) prop.z() + 0.06f, prop.yaw());
        // Four rows of twelve keys, 0.0335 apart across and 0.030 apart in depth.
        for (int row = 0; row < 4; row++) for (int i = 0; i < 12; i++)
            keys.box(-0.184f + i * 0.0335f, 0, -0.053f + row * 0.030f, 0.025f, 0.009f, 0.022f);
        add(details, keys, null, 14);
    }

    /**
     * Adds a mesh without the lightmap flag.
     */
    private static void add(List<Detail> details, Builder builder,
                            ResourceLocation texture, int material) {
        add(details, builder, texture, material, false);
    }

    /**
     * Copies the builder's vertices into a new Detail, so later changes to the builder do not
     * reach the detail.
     */
    private static void add(List<Detail> details, Builder builder,
                            ResourceLocation texture, int material, boolean lightmapped) {
        // Empty builders add nothing, so a shape whose conditions skipped all its geometry leaves
        // no empty mesh.
        if (builder.count == 0) return;
        // copyOf drops the unused capacity. The centre is the midpoint of the world-space bounding
        // box; for example, x from 10 to 18 gives centreX 14.
        details.add(new Detail(Arrays.copyOf(builder.data, builder.count), texture, material,
                (builder.minX + builder.maxX) / 2.0f,
                (builder.minY + builder.maxY) / 2.0f,
                (builder.minZ + builder.maxZ) / 2.0f, lightmapped));
    }

    /**
     * Accumulates triangles in world space. Each primitive takes local coordinates, which vertex
     * rotates by the builder's matrix and shifts by its origin.
     */
    private static final class Builder {
        /**
         * Eight floats per vertex: position, normal, then u and v. It starts with room for 256
         * vertices and grows by doubling.
         */
        float[] data = new float[2048];
        /**
         * The number of floats in use, always a multiple of 8.
         */
        int count;
        final float x, y, z;
        /**
         * A row-major 3 × 3 matrix applied to both points and normals.
         */
        final float[] rotation;
        /**
         * The bounds start empty (+∞ and -∞) and widen with each vertex, in world space.
         */
        float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
        float maxX = Float.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;

        /**
         * Yaw only, about world y.
         */
        Builder(float x, float y, float z, float yaw) {
            this(x, y, z, yaw, 0.0f, 0.0f);
        }

        /**
         * The matrix equals Ry(yaw) · Rx(pitch) · Rz(roll): a point is rolled about local z, then
         * pitched about x, then turned by yaw about y. Example: yaw π/2 with no pitch or roll maps
         * local x to world -z and local z to world +x.
         */
        Builder(float x, float y, float z, float yaw, float pitchX, float rollZ) {
            this.x=x; this.y=y; this.z=z;
            float cosY=(float)Math.cos(yaw), sinY=(float)Math.sin(yaw);
            float cosX=(float)Math.cos(pitchX), sinX=(float)Math.sin(pitchX);
            float cosZ=(float)Math.cos(rollZ), sinZ=(float)Math.sin(rollZ);
            rotation=new float[]{
             cosY*cosZ+sinY*sinX*sinZ,-cosY*sinZ+sinY*sinX*cosZ,sinY*cosX,
             cosX*sinZ,cosX*cosZ,-sinX,
             -sinY*cosZ+cosY*sinX*sinZ,sinY*sinZ+cosY*sinX*cosZ,cosY*cosX};}

        /**
         * Copies another builder's finished world-space vertices and merges its bounds; this
         * builder's origin and rotation are not applied to them.
         */
        void append(Builder other) {
            while (count + other.count > data.length) data = Arrays.copyOf(data, data.length * 2);
            System.arraycopy(other.data, 0, data, count, other.count);
            count += other.count;
            minX = Math.min(minX, other.minX); minY = Math.min(minY, other.minY);
            minZ = Math.min(minZ, other.minZ); maxX = Math.max(maxX, other.maxX);
            maxY = Math.max(maxY, other.maxY); maxZ = Math.max(maxZ, other.maxZ);
        }

        void vertex(float[] point, float[] normal, float u, float v) {
            // One doubling is enough here, because the array always holds at least eight floats.
            if (count + 8 > data.length) data = Arrays.copyOf(data, data.length * 2);
            float[] r=rotation;
            float worldX=x+r[0]*point[0]+r[1]*point[1]+r[2]*point[2];
            float worldY=y+r[3]*point[0]+r[4]*point[1]+r[5]*point[2];
            float worldZ=z+r[6]*point[0]+r[7]*point[1]+r[8]*point[2];
            data[count++] = worldX;
            data[count++] = worldY;
            data[count++] = worldZ;
            // Normals get only the rotation, not the offset; the matrix is a rotation, so unit
            // normals stay unit.
            data[count++] = r[0]*normal[0]+r[1]*normal[1]+r[2]*normal[2];
            data[count++] = r[3]*normal[0]+r[4]*normal[1]+r[5]*normal[2];
            data[count++] = r[6]*normal[0]+r[7]*normal[1]+r[8]*normal[2];
            data[count++] = u;
            data[count++] = v;
            minX = Math.min(minX, worldX); minY = Math.min(minY, worldY);
            minZ = Math.min(minZ, worldZ); maxX = Math.max(maxX, worldX);
            maxY = Math.max(maxY, worldY); maxZ = Math.max(maxZ, worldZ);
        }

        /**
         * A flat quad with one normal shared by all four corners.
         */
        void quad(float[] p0, float[] p1, float[] p2, float[] p3,
                  float nx, float ny, float nz) {
            float[] normal = {nx, ny, nz};
            quadWithNormals(p0, p1, p2, p3, normal, normal, normal, normal);
        }

        void quadWithNormals(float[] p0, float[] p1, float[] p2, float[] p3,
                             float[] normal0, float[] normal1, float[] normal2,
                             float[] normal3) {
            // Two triangles, p0-p1-p2 and p0-p2-p3, with fixed texture corners (0,0), (0,1), (1,1)
            // and (1,0); the points must go in order round the quad.
            vertex(p0, normal0, 0, 0); vertex(p1, normal1, 0, 1); vertex(p2, normal2, 1, 1);
            vertex(p0, normal0, 0, 0); vertex(p2, normal2, 1, 1); vertex(p3, normal3, 1, 0);
        }

        /**
         * Like quadWithNormals, but with caller-given texture coordinates and a single normal.
         */
        void quadUV(float[] p0, float[] p1, float[] p2, float[] p3,
                    float nx, float ny, float nz, float u0, float v0,
                    float u1, float v1, float u2, float v2, float u3, float v3) {
            float[] n={nx,ny,nz};
            vertex(p0,n,u0,v0); vertex(p1,n,u1,v1); vertex(p2,n,u2,v2);
            vertex(p0,n,u0,v0); vertex(p2,n,u2,v2); vertex(p3,n,u3,v3);
        }

        /**
         * A quad in the plane local z = const, facing +z; with reverse, a second face 0.002 behind
         * faces -z.
         */
        void plane(float minX, float minY, float maxX, float maxY, float z, boolean reverse) {
            float[] p0 = {minX, maxY, z}, p1 = {minX, minY, z};
            float[] p2 = {maxX, minY, z}, p3 = {maxX, maxY, z};
            quad(p0, p1, p2, p3, 0, 0, 1);
            if (reverse) quad(new float[]{maxX, maxY, z - 0.002f}, new float[]{maxX, minY, z - 0.002f},
                    new float[]{minX, minY, z - 0.002f}, new float[]{minX, maxY, z - 0.002f}, 0, 0, -1);
        }

        /**
         * An axis-aligned box in local space, given by its centre and full sizes: six faces with
         * outward normals.
         */
        void box(float cx, float cy, float cz, float sx, float sy, float sz) {
            float x0 = cx - sx / 2, x1 = cx + sx / 2;
            float y0 = cy - sy / 2, y1 = cy + sy / 2;
            float z0 = cz - sz / 2, z1 = cz + sz / 2;
            quad(new float[]{x0,y0,z1}, new float[]{x1,y0,z1}, new float[]{x1,y1,z1}, new float[]{x0,y1,z1}, 0, 0, 1);
            quad(new float[]{x1,y0,z0}, new float[]{x0,y0,z0}, new float[]{x0,y1,z0}, new float[]{x1,y1,z0}, 0, 0, -1);
            quad(new float[]{x1,y0,z1}, new float[]{x1,y0,z0}, new float[]{x1,y1,z0}, new float[]{x1,y1,z1}, 1, 0, 0);
            quad(new float[]{x0,y0,z0}, new float[]{x0,y0,z1}, new float[]{x0,y1,z1}, new float[]{x0,y1,z0}, -1, 0, 0);
            quad(new float[]{x0,y1,z1}, new float[]{x1,y1,z1}, new float[]{x1,y1,z0}, new float[]{x0,y1,z0}, 0, 1, 0);
            quad(new float[]{x0,y0,z0}, new float[]{x1,y0,z0}, new float[]{x1,y0,z1}, new float[]{x0,y0,z1}, 0, -1, 0);
        }

        /**
         * The side wall comes from rod; the top and bottom caps are fan triangles whose texture
         * coordinates map the circle into the unit square.
         */
        void cylinder(float cx, float y, float cz, float radius, float height, int sides) {
            rod(cx, y, cz, cx, y + height, cz, radius, sides);
            for (int i = 0; i < sides; i++) {
                float a0 = (float)(i * Math.PI * 2 / sides);
                float a1 = (float)((i + 1) * Math.PI * 2 / sides);
                float x0 = cx + radius * (float)Math.cos(a0); float z0 = cz + radius * (float)Math.sin(a0);
                float x1 = cx + radius * (float)Math.cos(a1); float z1 = cz + radius * (float)Math.sin(a1);
                float[] top={0,1,0}, bottom={0,-1,0};
                vertex(new float[]{cx,y+height,cz},top,.5f,.5f);
                vertex(new float[]{x1,y+height,z1},top,.5f+.5f*(float)Math.cos(a1),.5f+.5f*(float)Math.sin(a1));
                vertex(new float[]{x0,y+height,z0},top,.5f+.5f*(float)Math.cos(a0),.5f+.5f*(float)Math.sin(a0));
                vertex(new float[]{cx,y,cz},bottom,.5f,.5f);
                vertex(new float[]{x0,y,z0},bottom,.5f+.5f*(float)Math.cos(a0),.5f+.5f*(float)Math.sin(a0));
                vertex(new float[]{x1,y,z1},bottom,.5f+.5f*(float)Math.cos(a1),.5f+.5f*(float)Math.sin(a1));
            }
        }

        /**
         * Extrudes a rounded rectangle, drawn in local XY, along z by sz: fan-filled faces at cz ±
         * sz/2, plus side quads.
         */
        void roundedPanel(float cx, float cy, float cz, float sx, float sy, float sz, float radius) {
            float[] px=new float[24], py=new float[24];
            for(int corner=0;corner<4;corner++) for(int n=0;n<6;n++){
             // Six points per corner span a quarter arc, going counter-clockwise from the top
             // right: corner 0 at (+,+), 1 at (-,+), 2 at (-,-), 3 at (+,-).
             float a=(float)((corner+n/5f)*Math.PI/2), ox=corner==0||corner==3?1:-1, oy=corner<2?1:-1;
             int p=corner*6+n; px[p]=cx+ox*(sx/2-radius)+radius*(float)Math.cos(a); py[p]=cy+oy*(sy/2-radius)+radius*(float)Math.sin(a);}
            for(int i=0;i<24;i++){int j=(i+1)%24; float dx=px[j]-px[i], dy=py[j]-py[i], length=(float)Math.sqrt(dx*dx+dy*dy);
             // Coincident neighbours are skipped; this happens when a side equals twice the
             // radius, so two corners touch.
             if(length<1e-6f) continue; float[] front={0,0,-1},back={0,0,1};
             // Face texture coordinates scale the outline into the range 0 to 1, with v flipped.
             vertex(new float[]{cx,cy,cz-sz/2},front,.5f,.5f); vertex(new float[]{px[j],py[j],cz-sz/2},front,(px[j]-cx)/sx+.5f,.5f-(py[j]-cy)/sy);
             vertex(new float[]{px[i],py[i],cz-sz/2},front,(px[i]-cx)/sx+.5f,.5f-(py[i]-cy)/sy);
             vertex(new float[]{cx,cy,cz+sz/2},back,.5f,.5f); vertex(new float[]{px[i],py[i],cz+sz/2},back,(px[i]-cx)/sx+.5f,.5f-(py[i]-cy)/sy);
             vertex(new float[]{px[j],py[j],cz+sz/2},back,(px[j]-cx)/sx+.5f,.5f-(py[j]-cy)/sy);
             // For this counter-clockwise outline, the side normal (dy, -dx) points outward.
             quad(new float[]{px[i],py[i],cz-sz/2},new float[]{px[j],py[j],cz-sz/2},new float[]{px[j],py[j],cz+sz/2},new float[]{px[i],py[i],cz+sz/2},dy/length,-dx/length,0);}
        }

        /** Rounded cushion that bulges out on both faces. */
        void pillow(float cx, float cy, float cz, float sx, float sy, float sz, float puff) {
            // The front (side 1) and back (side -1) faces are each 10 rings by 64 segments,
            // puffing out from the rim; the front's outer ring also gets a band joining it to the
            // back rim.
            int rings = 10, segments = 64;
            for (int side : new int[]{-1,1}) for (int ring=0; ring<rings; ring++) for (int i=0; i<segments; i++) {
                float a0=(float)(i*Math.PI*2/segments), a1=(float)((i+1)*Math.PI*2/segments);
                float r0=(float)ring/rings, r1=(ring+1f)/rings;
                float[][] p={pillowPoint(a0,r0,cx,cy,cz,sx,sy,sz,puff,side),pillowPoint(a0,r1,cx,cy,cz,sx,sy,sz,puff,side),
                 pillowPoint(a1,r1,cx,cy,cz,sx,sy,sz,puff,side),pillowPoint(a1,r0,cx,cy,cz,sx,sy,sz,puff,side)};
                float[][] normal=new float[4][];
                // An approximate surface normal: its in-plane part grows with distance from the
                // centre and with puff, and its z part is the side.
                for(int n=0;n<4;n++){float nx=(p[n][0]-cx)*8*puff/(sx*sx),ny=(p[n][1]-cy)*8*puff/(sy*sy),nz=side,length=(float)Math.sqrt(nx*nx+ny*ny+nz*nz); normal[n]=new float[]{nx/length,ny/length,nz/length};}
                // The back face reverses the corner order, so both faces wind outward.
                if(side==1) quadWithNormals(p[0],p[1],p[2],p[3],normal[0],normal[1],normal[2],normal[3]);
                else quadWithNormals(p[3],p[2],p[1],p[0],normal[3],normal[2],normal[1],normal[0]);
                // An edge band quad, with a radial normal at the middle of the segment's angle.
                if(ring==rings-1&&side==1){float[] e1=pillowPoint(a0,1,cx,cy,cz,sx,sy,sz,puff,-1),e2=pillowPoint(a1,1,cx,cy,cz,sx,sy,sz,puff,-1);float ax=(float)Math.cos((a0+a1)/2),ay=(float)Math.sin((a0+a1)/2);quad(p[1],e1,e2,p[2],ax,ay,0);}
            }
        }

        /**
         * Returns a point on a rounded-square outline, scaled by ring (0 at the centre, 1 at the
         * rim) and pushed out along z.
         */
        float[] pillowPoint(float angle,float ring,float cx,float cy,float cz,float sx,float sy,float sz,float puff,int side){
            float c=(float)Math.cos(angle), s=(float)Math.sin(angle);
            // Raising |cos| and |sin| to the power 0.42 keeps their sign but pulls the outline
            // towards a square; ring 1 reaches ±sx/2 and ±sy/2.
            float x=(float)Math.copySign(Math.pow(Math.abs(c),.42),c)*sx*.5f*ring;
            float y=(float)Math.copySign(Math.pow(Math.abs(s),.42),s)*sy*.5f*ring;
            // The bulge is puff(1 - ring²): full puff at the centre and zero at the rim, where the
            // two faces are sz apart.
            return new float[]{cx+x,cy+y,cz+side*(sz*.5f+puff*(1-ring*ring))};
        }

        /**
         * An open-ended prism of sides quads around the segment from (x0, y0, z0) to (x1, y1, z1);
         * a zero-length segment draws nothing.
         */
        void rod(float x0, float y0, float z0, float x1, float y1, float z1,
                 float radius, int sides) {
            float fx = x1 - x0, fy = y1 - y0, fz = z1 - z0;
            float length = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
            if (length < 1e-5f) return;
            fx /= length; fy /= length; fz /= length;
            float upX, upY, upZ;
            // Picks a unit vector perpendicular to the direction: a horizontal one for directions
            // that are not near vertical, otherwise one in the XY plane. Both choices are
            // orthogonal to the direction.
            if (Math.abs(fy) < 0.9f) { upX = -fz; upY = 0; upZ = fx; }
            else { upX = fy; upY = -fx; upZ = 0; }
            float upLength = (float) Math.sqrt(upX * upX + upY * upY + upZ * upZ);
            upX /= upLength; upY /= upLength; upZ /= upLength;
            // side = direction × up completes an orthonormal frame, so radius is the true distance
            // from the axis.
            float sideX = fy * upZ - fz * upY, sideY = fz * upX - fx * upZ, sideZ = fx * upY - fy * upX;
            // Each side quad spans two angles, with smooth normals along its two long edges.
            for (int i = 0; i < sides; i++) {
                float a0 = (float)(i * Math.PI * 2 / sides);
                float a1 = (float)((i + 1) * Math.PI * 2 / sides);
                float n2x = (float)Math.cos(a0) * upX + (float)Math.sin(a0) * sideX;
                float n2y = (float)Math.cos(a0) * upY + (float)Math.sin(a0) * sideY;
                float n2z = (float)Math.cos(a0) * upZ + (float)Math.sin(a0) * sideZ;
                float n3x = (float)Math.cos(a1) * upX + (float)Math.sin(a1) * sideX;
                float n3y = (float)Math.cos(a1) * upY + (float)Math.sin(a1) * sideY;
                float n3z = (float)Math.cos(a1) * upZ + (float)Math.sin(a1) * sideZ;
                float[] p0 = {x0 + n2x * radius, y0 + n2y * radius, z0 + n2z * radius};
                float[] p1 = {x1 + n2x * radius, y1 + n2y * radius, z1 + n2z * radius};
                float[] p2 = {x1 + n3x * radius, y1 + n3y * radius, z1 + n3z * radius};
                float[] p3 = {x0 + n3x * radius, y0 + n3y * radius, z0 + n3z * radius};
                quadWithNormals(p0, p1, p2, p3, new float[]{n2x,n2y,n2z}, new float[]{n2x,n2y,n2z},
                        new float[]{n3x,n3y,n3z}, new float[]{n3x,n3y,n3z});
            }
        }
    }
}
