/*
 * Sweeps an axis-aligned box along a segment and reports the earliest contact fraction, its unit
 * normal and whether that surface may take a mark. trace either hands the sweep to the imported
 * collision, or widens each nearby solid block, obstacle and ramp by the box's half-extents. It
 * then clips the segment against their half-spaces through begin, plane and finish, which share
 * the running entry/exit interval and keep the nearest hit in the public fields. supportsMark
 * reuses trace with zero extents to probe eight rim points, so it overwrites those public fields.
 */
package com.evtenia.backrooms.engine;

import com.evtenia.backrooms.engine.imported.ImportedCollision;

import java.util.List;

/** Sweeps an axis-aligned body along a segment against world blocks, obstacles and ramps. */
public final class SurfaceSweep {
    /** Segment fraction where the body first touches a surface. */
    public double fraction;
    /** Outward surface normal of the first contact. */
    public double nx, ny, nz;
    /**
     * True only when the first contact is a block, a ramp or a light-occluding obstacle that can
     * retain a mark. Imported geometry and non-occluding obstacles report false.
     */
    public boolean stainable;
    /**
     * Segment start, segment delta and half-extents of the current sweep, read by plane for every
     * shape.
     */
    private double ax, ay, az, dx, dy, dz, rx, ry, rz;
    /**
     * Clip interval of the shape being tested, plus the unnormalized normal of the plane that last
     * raised lo.
     */
    private double lo, hi, cx, cy, cz;
    private boolean hit;
    private final ImportedCollision.Hit importedHit = new ImportedCollision.Hit();

    /** Sweeps through the collision scene, using the imported collision when the world has one. */
    public boolean trace(World world, double ax, double ay, double az, double bx, double by,
                         double bz, double rx, double ry, double rz,
                         World.Obstacle ignoredObstacle) {
        this.ax = ax; this.ay = ay; this.az = az;
        dx = bx - ax; dy = by - ay; dz = bz - az;
        this.rx = rx; this.ry = ry; this.rz = rz;
        // Defaults describe a clear path: full segment, zero normal, no hit.
        fraction = 1; nx = ny = nz = 0; stainable = false; hit = false;
        if (world.imported()) {
            hit = world.importedCollision.sweep(ax, ay, az, bx, by, bz, rx, ry, rz,
                    2, importedHit);
            fraction = importedHit.fraction; nx = importedHit.nx; ny = importedHit.ny;
            // Imported surfaces never take marks, so supportsMark always fails in an imported
            // world.
            nz = importedHit.nz; stainable = false;
            return hit;
        }
        // Cell range covering the swept box; for example ax 3, bx 7 and rx .5 give cells 2 through
        // 7.
        int x0 = (int) Math.floor(Math.min(ax, bx) - rx);
        int x1 = (int) Math.floor(Math.max(ax, bx) + rx);
        int y0 = (int) Math.floor(Math.min(ay, by) - ry);
        int y1 = (int) Math.floor(Math.max(ay, by) + ry);
        int z0 = (int) Math.floor(Math.min(az, bz) - rz);
        int z1 = (int) Math.floor(Math.max(az, bz) + rz);
        for (int z = z0; z <= z1; z++) for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) if (world.solid(x, y, z)) {
                box(x, y, z, x + 1, y + 1, z + 1, true);
            }
            // Obstacles are bucketed by column, so each touched (x, z) column supplies its own
            // list; null means none there.
            List<World.Obstacle> bucket = world.obstaclesAt(x, z);
            if (bucket == null) continue;
            for (World.Obstacle o : bucket) if (o != ignoredObstacle) {
                box(o.minX(), o.minY(), o.minZ(), o.maxX(), o.maxY(), o.maxZ(), o.occludesLight());
            }
        }
        for (World.Structure r : world.ramps) {
            // Cheap reject of the ramp's footprint against the cell range before any clipping.
            if (r.maxX() < x0 || r.minX() > x1 + 1 || r.maxZ() < z0 || r.minZ() > z1 + 1) continue;
            double slope = (r.maxY() - r.minY()) / (r.maxX() - r.minX());
            begin();
            // A ramp is a wedge: box sides in x and z, a floor at minY, and a top that rises with
            // x, y <= minY + slope * (x - minX).
            if (!plane(-1, 0, 0, -r.minX()) || !plane(1, 0, 0, r.maxX())
                    || !plane(0, 0, -1, -r.minZ()) || !plane(0, 0, 1, r.maxZ())
                    || !plane(0, -1, 0, -r.minY())
                    || !plane(-slope, 1, 0, r.minY() - slope * r.minX())) continue;
            finish(true);
        }
        return hit;
    }

    private void box(double x0, double y0, double z0, double x1, double y1, double z1,
                     boolean visible) {
        begin();
        if (!plane(-1, 0, 0, -x0) || !plane(1, 0, 0, x1)
                || !plane(0, -1, 0, -y0) || !plane(0, 1, 0, y1)
                || !plane(0, 0, -1, -z0) || !plane(0, 0, 1, z1)) return;
        finish(visible);
    }

    /**
     * Each shape starts with the whole segment and no entry plane.
     */
    private void begin() { lo = 0; hi = 1; cx = cy = cz = 0; }

    /**
     * Clips against the half-space n·p <= limit, widened by the box support |n|·r; a is the slack
     * at the start and delta its rate along the segment, so the body is inside while a + t*delta
     * >= 0. Example: face x >= 5 given as (-1, 0, 0, -5), start x 3, rx .5, dx 4 gives a = -1.5,
     * delta = 4 and entry t = .375, where the body's right side reaches x 5. Returning false once
     * the interval empties or starts beyond the best hit lets callers stop early.
     */
    private boolean plane(double x, double y, double z, double limit) {
        double a = limit + Math.abs(x) * rx + Math.abs(y) * ry + Math.abs(z) * rz
                - x * ax - y * ay - z * az;
        double delta = -x * dx - y * dy - z * dz;
        // Motion parallel to the plane is either inside it for the whole segment or never.
        if (Math.abs(delta) < 1e-12) return a > 0;
        double t = -a / delta;
        // Entering planes raise lo and record their normal; on a tie the later plane's normal
        // wins.
        if (delta > 0) { if (t >= lo) { lo = t; cx = x; cy = y; cz = z; } }
        else hi = Math.min(hi, t);
        return lo <= hi && lo <= fraction;
    }

    private void finish(boolean visible) {
        // Rejects shapes exited before the segment starts, entered after the current best, or
        // entered past the end.
        if (hi <= 0 || lo > fraction || lo > 1) return;
        hit = true;
        fraction = lo;
        // A body already overlapping at the start keeps lo 0 and a zero normal, so it reports a
        // zero normal and no stain.
        double d = Math.sqrt(cx * cx + cy * cy + cz * cz);
        nx = d > 0 ? cx / d : 0; ny = d > 0 ? cy / d : 0; nz = d > 0 ? cz / d : 0;
        stainable = visible && d > 0;
    }

    /** True only if all eight rim samples touch the same one-sided collision normal. */
    public boolean supportsMark(World world, double x, double y, double z,
                                double nx, double ny, double nz, double radius) {
        double ux, uy, uz;
        // Picks a vector perpendicular to n that cannot vanish: (-nz, 0, nx) for non-vertical
        // normals, (ny, -nx, 0) for near-vertical ones.
        if (Math.abs(ny) < 0.9) { ux = -nz; uy = 0; uz = nx; }
        else { ux = ny; uy = -nx; uz = 0; }
        double m = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= m; uy /= m; uz /= m;
        // v = n × u completes the in-plane basis; with a unit n both axes have length 1.
        double vx = ny * uz - nz * uy, vy = nz * ux - nx * uz, vz = nx * uy - ny * ux;
        // Each probe is .04 long, so a fraction within .5 ± .025 means the surface lies within
        // .001 of the sample along the normal.
        for (int i = 0; i < 8; i++) {
            // Eight samples 45 degrees apart on a circle of the given radius in the surface plane.
            double a = i * Math.PI / 4, c = Math.cos(a) * radius, s = Math.sin(a) * radius;
            double px = x + ux * c + vx * s, py = y + uy * c + vy * s, pz = z + uz * c + vz * s;
            // Each rim point must hit a stainable face at the segment midpoint with the same normal.
            if (!trace(world, px + nx * .02, py + ny * .02, pz + nz * .02,
                    px - nx * .02, py - ny * .02, pz - nz * .02, 0, 0, 0, null)
                    || !stainable || Math.abs(fraction - .5) > .025
                    || this.nx * nx + this.ny * ny + this.nz * nz < .999) return false;
        }
        return true;
    }
}
