/*
 * Holds the collision geometry of an imported map as convex solids, each given by slab axes (a
 * unit normal plus a min and max extent along it), with an optional triangle collision set loaded
 * from a sibling file. A SpatialIndex built from the solids' bounding boxes narrows every query to
 * candidate solids. The candidates are written into a per-thread scratch array, filtered by mask,
 * tested with separating axes and finally passed to the triangle set. load parses and validates
 * the file, and withAdditions returns a new instance with axis-aligned boxes appended. overlaps
 * tests a static box, sweep moves a box along a segment, and support uses sweep to find a floor
 * height.
 */
package com.evtenia.backrooms.engine.imported;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Collision data of an imported map: convex solids plus optional triangle collision. */
public final class ImportedCollision {
   /**
    * Collision layer bits; load accepts masks that use only these three low bits.
    */
   public static final int DEFAULT = 1;
   public static final int PLAYER_RIG = 2;
   public static final int NPC = 4;
   /**
    * The order matches the bounds handed to the SpatialIndex, so the indices it returns point
    * straight into this array.
    */
   private final ImportedCollision.Solid[] solids;
   private final SpatialIndex spatial;
   /**
    * Holds the solid indices written by a spatial query; it is sized to the solid count so it can
    * hold every solid, and each thread gets its own array.
    */
   private final ThreadLocal<int[]> candidates;
   private final TriangleCollision triangles;
   public final int deferredCount;
   /**
    * True only when the file marks the map ready and its deferred list is empty.
    */
   public final boolean readyForGameplay;
   public final String geometryHash;

   private ImportedCollision(final ImportedCollision.Solid[] solids, final TriangleCollision triangles, final int deferred, final boolean ready, final String geometryHash) {
      this.triangles = triangles;
      this.solids = solids;
      this.deferredCount = deferred;
      this.readyForGameplay = ready && deferred == 0;
      this.geometryHash = geometryHash;
      // Each Solid's bounds hold min x, y, z followed by max x, y, z.
      this.spatial = new SpatialIndex(Arrays.stream(solids).map(ImportedCollision.Solid::bounds).toArray(double[][]::new));
      this.candidates = ThreadLocal.withInitial(() -> new int[solids.length]);
   }

   /**
    * Expects schema 1 and at most 100000 solids with unique source_id values. bounds_m is a [min,
    * max] pair of xyz arrays, and each solid has 3 to 16384 axes of five numbers: nx, ny, nz, min,
    * max. A triangle hash, if present, must match map.rbtri next to this file.
    */
   public static ImportedCollision load(final Path path) throws IOException {
      try (Reader reader = Files.newBufferedReader(path)) {
         JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
         if (root.get("schema").getAsInt() != 1) {
            throw new IOException("Unsupported collision schema");
         }

         JsonArray source = root.getAsJsonArray("solids");
         if (source.size() > 100000) {
            throw new IOException("Excessive solid count");
         }

         ImportedCollision.Solid[] solids = new ImportedCollision.Solid[source.size()];
         Set<Integer> ids = new HashSet();

         for(int i = 0; i < solids.length; ++i) {
            JsonObject s = source.get(i).getAsJsonObject();
            int id = s.get("source_id").getAsInt();
            if (!ids.add(id)) {
               throw new IOException("Duplicate source collider");
            }

            JsonArray b = s.getAsJsonArray("bounds_m");
            double[] bounds = new double[6];

            // Flattens [[minx,miny,minz],[maxx,maxy,maxz]] into the six-value min-then-max layout.
            for(int a = 0; a < 3; ++a) {
               bounds[a] = b.get(0).getAsJsonArray().get(a).getAsDouble();
               bounds[a + 3] = b.get(1).getAsJsonArray().get(a).getAsDouble();
            }

            JsonArray data = s.getAsJsonArray("axes");
            if (data.size() >= 3 && data.size() <= 16384) {
               double[][] axes = new double[data.size()][5];

               for(int a = 0; a < axes.length; ++a) {
                  JsonArray axis = data.get(a).getAsJsonArray();
                  if (axis.size() != 5) {
                     throw new IOException("Invalid axis layout");
                  }

                  for(int k = 0; k < 5; ++k) {
                     axes[a][k] = axis.get(k).getAsDouble();
                     if (!Double.isFinite(axes[a][k])) {
                        throw new IOException("Non-finite collision data");
                     }
                  }

                  // Squared length of the normal, which must be 1 within 1e-5; for example (0.6,
                  // 0.8, 0) gives 0.36 + 0.64 = 1.0, and the slab's min may not exceed its max.
                  double length = axes[a][0] * axes[a][0] + axes[a][1] * axes[a][1] + axes[a][2] * axes[a][2];
                  if (Math.abs(length - 1.0) > 1.0E-5 || axes[a][3] > axes[a][4]) {
                     throw new IOException("Invalid collision axis");
                  }
               }

               int mask = s.get("mask").getAsInt();
               // -8 has every bit set except the low three, so a mask of 5 passes and a mask of 8
               // fails.
               if ((mask & -8) != 0) {
                  throw new IOException("Invalid collision mask");
               }

               solids[i] = new ImportedCollision.Solid(id, mask, bounds, axes);
            } else {
               throw new IOException("Invalid separating-axis count");
            }
         }

         TriangleCollision triangles = null;
         if (root.has("triangle_sha256")) {
            Path file = path.resolveSibling("map.rbtri");
            // The triangle file is only parsed after its hash matches the value recorded in this
            // file.
            if (!ImportedMap.sha256(file).equals(root.get("triangle_sha256").getAsString())) {
               throw new IOException("Triangle collision hash mismatch");
            }

            triangles = TriangleCollision.load(file);
         }

         return new ImportedCollision(solids, triangles, root.getAsJsonArray("deferred").size(), root.get("ready_for_gameplay").getAsBoolean(), root.get("geometry_sha256").getAsString());
      } catch (IllegalArgumentException | IllegalStateException | NullPointerException | JsonParseException
               | UnsupportedOperationException | ClassCastException | IndexOutOfBoundsException ex) {
         // Gson reports missing or wrongly typed fields through these runtime exceptions; wrapping
         // them turns every malformed file into an IOException for the caller.
         throw new IOException("Invalid imported collision file", ex);
      }
   }

   public int solidCount() {
      return this.solids.length;
   }

   /**
    * Returns this unchanged when there are no boxes; otherwise returns a new instance with the
    * boxes appended after the existing solids, keeping the triangles, deferred count, readiness
    * and geometry hash.
    */
   public ImportedCollision withAdditions(final ImportedMapAdditions additions) {
      if (additions.boxes.isEmpty()) {
         return this;
      } else {
         ImportedCollision.Solid[] combined = Arrays.copyOf(this.solids, this.solids.length + additions.boxes.size());
         int index = this.solids.length;

         for(ImportedMapAdditions.Box box : additions.boxes) {
            double[] b = box.bounds();
            // A box becomes three unit axes whose slabs are its bounds; for example, bounds
            // {0,0,0,2,3,4} give x 0 to 2, y 0 to 3 and z 0 to 4.
            combined[index++] = new ImportedCollision.Solid(box.id(), box.collisionMask(), b.clone(), new double[][]{{1.0, 0.0, 0.0, b[0], b[3]}, {0.0, 1.0, 0.0, b[1], b[4]}, {0.0, 0.0, 1.0, b[2], b[5]}});
         }

         return new ImportedCollision(combined, this.triangles, this.deferredCount, this.readyForGameplay, this.geometryHash);
      }
   }

   public int triangleCount() {
      return this.triangles == null ? 0 : this.triangles.triangleCount();
   }

   /**
    * The union of the solids' extent and, when present, the triangles' extent, in the same
    * min-then-max layout.
    */
   public double[] bounds() {
      double[] b = this.spatial.bounds();
      if (this.triangles != null) {
         double[] t = this.triangles.bounds();

         for(int i = 0; i < 3; ++i) {
            b[i] = Math.min(b[i], t[i]);
            b[i + 3] = Math.max(b[i + 3], t[i + 3]);
         }
      }

      return b;
   }

   /**
    * For each candidate, the box's center is projected onto every axis, with a radius equal to the
    * sum of each half extent times the matching absolute normal component. One gap is enough to
    * rule a solid out, and merely touching counts as separated. For example, with axis (1,0,0) and
    * slab 0 to 2, a box spanning x 2 to 3 has center 2.5 and radius 0.5, so 2.0 >= 2 separates it.
    */
   public boolean overlaps(final double x0, final double y0, final double z0, final double x1, final double y1, final double z1, final int mask) {
      int[] out = this.candidates.get();
      int count = this.spatial.query(x0, y0, z0, x1, y1, z1, out);
      double x = (x0 + x1) * 0.5;
      double y = (y0 + y1) * 0.5;
      double z = (z0 + z1) * 0.5;
      double rx = (x1 - x0) * 0.5;
      double ry = (y1 - y0) * 0.5;
      double rz = (z1 - z0) * 0.5;

      for(int i = 0; i < count; ++i) {
         ImportedCollision.Solid s = this.solids[out[i]];
         if ((s.mask & mask) != 0) {
            boolean separated = false;

            for(double[] a : s.axes) {
               double center = x * a[0] + y * a[1] + z * a[2];
               double r = rx * Math.abs(a[0]) + ry * Math.abs(a[1]) + rz * Math.abs(a[2]);
               if (center + r <= a[3] || center - r >= a[4]) {
                  separated = true;
                  break;
               }
            }

            if (!separated) {
               return true;
            }
         }
      }

      return this.triangles != null && this.triangles.overlaps(x0, y0, z0, x1, y1, z1, mask);
   }

   /**
    * Moves a box with half extents rx, ry, rz from a to b. Each slab is widened by the box's
    * projected radius, so the box can be treated as a point, and the code keeps the latest entry
    * lo and earliest exit hi along the path as fractions from 0 to 1. hit is reset and then holds
    * the nearest contact, whose normal comes from the axis that set lo; negative or non-finite
    * extents throw.
    */
   public boolean sweep(final double ax, final double ay, final double az, final double bx, final double by, final double bz, final double rx, final double ry, final double rz, final int mask, final ImportedCollision.Hit hit) {
      if (Double.isFinite(rx) && Double.isFinite(ry) && Double.isFinite(rz) && !(rx < 0.0) && !(ry < 0.0) && !(rz < 0.0)) {
         hit.reset();
         int[] out = this.candidates.get();
         // The query box covers the whole swept volume, start and end padded by the extents.
         int count = this.spatial.query(Math.min(ax, bx) - rx, Math.min(ay, by) - ry, Math.min(az, bz) - rz, Math.max(ax, bx) + rx, Math.max(ay, by) + ry, Math.max(az, bz) + rz, out);

         for(int i = 0; i < count; ++i) {
            ImportedCollision.Solid s = this.solids[out[i]];
            if ((s.mask & mask) != 0) {
               double lo = 0.0;
               double hi = 1.0;
               double nx = 0.0;
               double ny = 0.0;
               double nz = 0.0;
               boolean separated = false;

               for(double[] a : s.axes) {
                  double p = ax * a[0] + ay * a[1] + az * a[2];
                  double d = (bx - ax) * a[0] + (by - ay) * a[1] + (bz - az) * a[2];
                  double r = rx * Math.abs(a[0]) + ry * Math.abs(a[1]) + rz * Math.abs(a[2]);
                  double min = a[3] - r;
                  double max = a[4] + r;
                  // With almost no motion along this axis, the start point either stays inside the
                  // widened slab the whole way or never touches it.
                  if (Math.abs(d) < 1.0E-12) {
                     if (p <= min || p >= max) {
                        separated = true;
                        break;
                     }
                  } else {
                     // For example, with a widened slab from 1 to 3, p = 0 and d = 2, the box
                     // enters at 0.5 and leaves at 1.5. A positive d keeps sign -1, so the normal
                     // points back against the motion.
                     double enter = (min - p) / d;
                     double leave = (max - p) / d;
                     double sign = -1.0;
                     if (d < 0.0) {
                        double swap = enter;
                        enter = leave;
                        leave = swap;
                        sign = 1.0;
                     }

                     // Because lo starts at 0, a sweep that begins strictly inside a solid reports
                     // fraction 0 with a zero normal; on equal entries the later axis supplies the
                     // normal.
                     if (enter >= lo) {
                        lo = enter;
                        nx = sign * a[0];
                        ny = sign * a[1];
                        nz = sign * a[2];
                     }

                     hi = Math.min(hi, leave);
                     // Stops early once the interval is empty or starts after the best hit found
                     // so far.
                     if (lo > hi || lo > hit.fraction) {
                        separated = true;
                        break;
                     }
                  }
               }

               // hi > 0 drops solids that are left at or before the start. The lo != fraction test
               // keeps the first solid found when two tie.
               if (!separated && hi > 0.0 && lo <= hit.fraction && lo <= 1.0 && (!hit.hit || lo != hit.fraction)) {
                  hit.hit = true;
                  hit.fraction = lo;
                  hit.nx = nx;
                  hit.ny = ny;
                  hit.nz = nz;
                  hit.sourceId = s.sourceId;
               }
            }
         }

         if (this.triangles != null) {
            // The triangle set receives the Hit already filled from the solids, and the result
            // below reads the Hit after that call.
            this.triangles.sweep(ax, ay, az, bx, by, bz, rx, ry, rz, mask, hit);
         }

         return hit.hit;
      } else {
         throw new IllegalArgumentException("Invalid swept body");
      }
   }

   /**
    * Sweeps a flat square of half-width radius straight down from reference + rise to reference -
    * drop, each end padded by 1e-6. It returns the contact height when the surface normal's y is
    * at least 0.55, otherwise NaN. For example, reference 10, rise 2, drop 6 and fraction 0.25
    * give 12.000001 - 8.000002 * 0.25 = 10.0000005.
    */
   public double support(final double x, final double z, final double reference, final double rise, final double drop, final double radius, final int mask, final ImportedCollision.Hit scratch) {
      double top = reference + rise + 1.0E-6;
      double bottom = reference - drop - 1.0E-6;
      return this.sweep(x, top, z, x, bottom, z, radius, 0.0, radius, mask, scratch) && !(scratch.ny < 0.55) ? top + (bottom - top) * scratch.fraction : Double.NaN;
   }

   /**
    * A mutable result passed into sweep: fraction is the share of the path travelled before
    * contact, n is the contact normal, and sourceId is -1 when nothing was hit.
    */
   public static final class Hit {
      public double fraction;
      public double nx;
      public double ny;
      public double nz;
      public int sourceId;
      public boolean hit;

      public void reset() {
         this.fraction = 1.0;
         this.nz = 0.0;
         this.ny = 0.0;
         this.nx = 0.0;
         this.sourceId = -1;
         this.hit = false;
      }
   }

   /**
    * axes rows are nx, ny, nz, min, max; bounds is min xyz then max xyz.
    */
   public static record Solid(int sourceId, int mask, double[] bounds, double[][] axes) {
   }
}
